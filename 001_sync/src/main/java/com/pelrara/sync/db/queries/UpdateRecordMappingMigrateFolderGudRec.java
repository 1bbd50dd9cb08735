/*
 * Repoints ts_record_mapping rows from one folder record id to another. Every row for a given
 * account and TS_TYPE_FIELD_ID whose TS_FOLDER_GUD_RECORD_ID equals the old value receives the new
 * value. Each static entry point builds an instance holding both folder ids and the two key
 * columns, then calls the inherited executeStatement, which binds them through setParameters. The
 * executeEnterpriseMigration forms make an EnterpriseMigrationStatementExecutor the thread default
 * for that one call and reset it in finally. The filter forms pass their ISQLExceptionFilter
 * along.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateRecordMappingMigrateFolderGudRec extends AbstractUpdateStatement {

	/**
	 * The folder column appears twice: the first placeholder is the value written and the last is
	 * the value matched. A single execution can therefore repoint any number of rows, including
	 * none.
	 */
	private static final String s_SQL = 
		"UPDATE ts_record_mapping SET TS_FOLDER_GUD_RECORD_ID=? " +
		"WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"update @tab(ts_record_mapping)" +
		"set ts_folder_gud_record_id=? " +
		"where " +
		"ts_account_id=? and " +
		"ts_type_field_id=? and " +
		"ts_folder_gud_record_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Written by SET. m_oldtsFolderGudRecordId is only compared in WHERE, so the two must not be
	 * confused even though both are plain longs.
	 */
	private final long m_newtsFolderGudRecordId;
	private final long m_accountId;
	private final long m_typeFieldId;
	private final long m_oldtsFolderGudRecordId;
	
    public static int execute(
		long newtsFolderGudRecordId, 
		long accountId, 
		long typeFieldId, 
		long oldtsFolderGudRecordId)
	 throws PersistenceException
	 {
			UpdateRecordMappingMigrateFolderGudRec q = new UpdateRecordMappingMigrateFolderGudRec(
					newtsFolderGudRecordId, accountId, typeFieldId, oldtsFolderGudRecordId);
			return q.executeStatement(false, false);
	 } // execute

    public static int executeEnterpriseMigration(
             long newtsFolderGudRecordId, 
             long accountId, 
             long typeFieldId, 
             long oldtsFolderGudRecordId)
      throws PersistenceException
      {
         // The executer is set before the try and reset in finally, so a failing update still
         // restores this thread's default executer.
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         UpdateRecordMappingMigrateFolderGudRec q = new UpdateRecordMappingMigrateFolderGudRec(
                 newtsFolderGudRecordId, accountId, typeFieldId, oldtsFolderGudRecordId);
         int ret;
         try {
             ret = q.executeStatement(false, false);
         } finally {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         return ret;
      } // executeEnterpriseMigration

    
	   public static int execute(
			   long newtsFolderGudRecordId, 
			   long accountId, 
			   long typeFieldId, 
			   long oldtsFolderGudRecordId,
			   ISQLExceptionFilter filter) 
	    throws PersistenceException
	    {
			   UpdateRecordMappingMigrateFolderGudRec q = new UpdateRecordMappingMigrateFolderGudRec(
					   newtsFolderGudRecordId, accountId, typeFieldId, oldtsFolderGudRecordId);
			   return q.executeStatement(filter, false, false);
	    } // execute

	   public static int executeEnterpriseMigration(
            long newtsFolderGudRecordId, 
            long accountId, 
            long typeFieldId, 
            long oldtsFolderGudRecordId,
            ISQLExceptionFilter filter) 
     throws PersistenceException
     {
        // Same pattern as the unfiltered migration variant, with the filter forwarded to
        // executeStatement.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingMigrateFolderGudRec q = new UpdateRecordMappingMigrateFolderGudRec(
                newtsFolderGudRecordId, accountId, typeFieldId, oldtsFolderGudRecordId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
     } // executeEnterpriseMigration

	
	/**
	 * Takes the new id first and the old id last, matching placeholder positions 1 and 4. Swapping
	 * them would move rows in the opposite direction.
	 */
	public UpdateRecordMappingMigrateFolderGudRec(
		long newtsFolderGudRecordId, 
		long accountId, 
		long typeFieldId, 
		long oldtsFolderGudRecordId) {
		super();
		m_newtsFolderGudRecordId = newtsFolderGudRecordId;
		m_accountId = accountId;
		m_typeFieldId = typeFieldId;
		m_oldtsFolderGudRecordId = oldtsFolderGudRecordId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// For example, execute(20, 1, 5, 10) changes rows with account 1, type field 5 and folder
		// 10 so that their folder becomes 20. If new equals old, rows still match but keep their
		// value; rows already at 20 are not selected.
		statement.setLong(1, m_newtsFolderGudRecordId);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_typeFieldId);
		statement.setLong(4, m_oldtsFolderGudRecordId);
	}
}
