/*
 * Deletes the ts_record_mapping row identified by an account id and a record id. Callers use one
 * of four static helpers, with or without an ISQLExceptionFilter and with or without the
 * enterprise-migration executor. Each helper builds an instance, and setParameters supplies both
 * ids for the inherited executeStatement, which returns the update count. In the migration
 * variants, the thread-level executor is set before construction and cleared in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class MigrateDeleteRecordMap extends AbstractUpdateStatement
{
	/**
	 * A mapping is identified by the pair of ids, so the same record id under a different account
	 * is left untouched.
	 */
	private static final String s_SQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	private static final String tableName;
	static {
		// Template in @tab notation, read only to derive tableName.
		String origSql = "delete from @tab(TS_RECORD_MAPPING)where ts_account_id=? and ts_gud_record_id=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(origSql);
	}

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	private final long m_accountId ;
	private final long m_gudRecordId ;

	/**
	 * Unfiltered delete with false as both flags; a returned count of 0 means no mapping had that
	 * id pair.
	 */
	public static int execute(long accountId, long gudRecordId) throws PersistenceException
	{
		MigrateDeleteRecordMap q = new MigrateDeleteRecordMap(accountId,gudRecordId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param accountId Account Id
	 * @param gudRecordId GUD Record Id
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long accountId, long gudRecordId) throws PersistenceException 
	{
        // The executor is installed thread-wide before construction and execution.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateDeleteRecordMap q = new MigrateDeleteRecordMap(accountId,gudRecordId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Clearing it in finally prevents a failed delete from leaving the migration executor
            // active for the thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
	}

	/**
	 * The caller's filter is handed to executeStatement unchanged.
	 */
	public static int execute(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException
	{
		MigrateDeleteRecordMap q = new MigrateDeleteRecordMap(accountId,gudRecordId);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param accountId Account Id
	 * @param gudRecordId GUD Record Id
	 * @param filter SQLException filter to process. It may be null.
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException
	{
        // Mirrors the unfiltered migration overload, with the filter passed through.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MigrateDeleteRecordMap q = new MigrateDeleteRecordMap(accountId,gudRecordId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
	}

	public MigrateDeleteRecordMap(long accountId, long gudRecordId)
	{
		// The statement is tied to the executor from SimpleDerbyStatementExecuter.getExecuter().
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement)throws SQLException
	{
		// The account id must go to index 1 and the record id to index 2, matching the order of
		// the WHERE clause.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_gudRecordId);
	}

}
