/*
 * Runs the folder-id repointing UPDATE on ts_record_mapping, using the same statement text as
 * UpdateRecordMappingMigrateFolderGudRec, and offers three execution modes. Plain execute uses
 * whatever executer is already the thread default. executeMoveManager installs the executer
 * returned by MoveManagerStatementExecuter.getExecuter(). executeEnterpriseMigration installs a
 * new EnterpriseMigrationStatementExecutor. Each mode also has a variant taking an
 * ISQLExceptionFilter, and both installing modes reset the thread default in finally once
 * executeStatement returns or throws.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL executed when user is moving folders. All the TS_FOLDER_GUD_RECORD_ID in the ts_record_mapping
 * table for this folder must get updated to 'new value'.
 */
public final class UpdateRecordMappingMigrateFolderGudRecMove extends AbstractUpdateStatement 
{
	/**
	 * Placeholder order is new folder id, account, type field, old folder id. setParameters and
	 * every constructor call must follow that order.
	 */
	private static final String s_SQL = 
		"UPDATE ts_record_mapping SET TS_FOLDER_GUD_RECORD_ID=? " +
		"WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";
	
	/**
	 * Declared protected here, whereas the sibling statements widen it to public. Outside
	 * subclasses and this package the SQL text cannot be read through this method.
	 */
	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * The value written by SET. m_oldTsFolderGudRecordId is the value matched in WHERE; both are
	 * plain longs, so the compiler will not catch a mix-up.
	 */
	private final long m_newTsFolderGudRecordId;
	private final long m_accountId;
	private final long m_typeFieldId;
	private final long m_oldTsFolderGudRecordId;
	
    public static int execute(
		long newTsFolderGudRecordId, 
		long accountId, 
		long typeFieldId, 
		long oldTsFolderGudRecordId)
	 throws PersistenceException
	 {
			UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
					newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
			// Runs on the thread's current default executer. Nothing is installed or reset here,
			// so a default left by another caller applies.
			return q.executeStatement(false, false);
	 } // execute

	
    public static int execute(
    	long newTsFolderGudRecordId, 
    	long accountId, 
    	long typeFieldId, 
    	long oldTsFolderGudRecordId,
    	ISQLExceptionFilter filter) 
     throws PersistenceException
     {
		   UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
				   newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
		   return q.executeStatement(filter, false, false);
     } // execute


	public static int executeMoveManager(
		long newTsFolderGudRecordId, 
		long accountId, 
		long typeFieldId, 
		long oldTsFolderGudRecordId)
	 throws PersistenceException
	 {
			// The executer comes from getExecuter rather than being constructed per call, as the
			// enterprise path does. It is placed before the try, so the finally below always
			// restores the thread default.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

			UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
					newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
			int ret;
			try {
			    ret = q.executeStatement(false, false);
			} finally {
			    StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return ret;
	 } // executeMoveManager

	   public static int executeMoveManager(
			   long newTsFolderGudRecordId, 
			   long accountId, 
			   long typeFieldId, 
			   long oldTsFolderGudRecordId,
			   ISQLExceptionFilter filter) 
	    throws PersistenceException
	    {
	       // Same sequence as the unfiltered move-manager variant, with the filter forwarded to
	       // executeStatement.
	       StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		       UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
				       newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
		       int ret;
		       try {
       		        ret = q.executeStatement(filter, false, false);
               } finally {
                   StatementExecuter.resetThreadDefaultStatementExecuter();
               }
		       return ret;
	    } // executeMoveManager

    public static int executeEnterpriseMigration(
             long newTsFolderGudRecordId, 
             long accountId, 
             long typeFieldId, 
             long oldTsFolderGudRecordId)
      throws PersistenceException
      {
         // A fresh EnterpriseMigrationStatementExecutor is created for every call and removed in
         // finally.
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

         UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
                 newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
         int ret;
         try {
             ret = q.executeStatement(false, false);
         } finally {
             StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         return ret;
      } // executeEnterpriseMigration

     public static int executeEnterpriseMigration(
            long newTsFolderGudRecordId, 
            long accountId, 
            long typeFieldId, 
            long oldTsFolderGudRecordId,
            ISQLExceptionFilter filter) 
     throws PersistenceException
     {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateRecordMappingMigrateFolderGudRecMove q = new UpdateRecordMappingMigrateFolderGudRecMove(
                newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
     } // executeEnterpriseMigration

	
	/**
	 * The new id comes first and the old id last, matching positions 1 and 4 in s_SQL.
	 */
	public UpdateRecordMappingMigrateFolderGudRecMove(
		long newTsFolderGudRecordId, 
		long accountId, 
		long typeFieldId, 
		long oldTsFolderGudRecordId) 
	{
		super();
		m_newTsFolderGudRecordId = newTsFolderGudRecordId;
		m_accountId = accountId;
		m_typeFieldId = typeFieldId;
		m_oldTsFolderGudRecordId = oldTsFolderGudRecordId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// For example, executeMoveManager(20, 1, 5, 10) repoints rows with account 1, type field 5
		// and folder 10 to folder 20, running through the move-manager executer.
		statement.setLong(1, m_newTsFolderGudRecordId);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_typeFieldId);
		statement.setLong(4, m_oldTsFolderGudRecordId);
	}
}
