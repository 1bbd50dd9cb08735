/*
 * Deletes the account row with a given ACCOUNT_ID. Each static helper builds an instance, which
 * binds the id in setParameters and runs through the inherited executeStatement. The four helpers
 * differ only in whether they pass an ISQLExceptionFilter and whether they wrap the call with the
 * thread-level enterprise-migration executor, which is reset in a finally block.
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

/**
 * A single-parameter DELETE whose result is the update count from executeStatement.
 */
public final class MigrateDeleteAccount extends AbstractUpdateStatement
{
	private static final String s_SQL = "DELETE FROM account WHERE ACCOUNT_ID=?";
	private static final String tableName;
	static {
		// Template in @tab notation, used only to derive tableName.
		String origSql = "delete from @tab(account)where account_id=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(origSql);
	}

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	private final long m_accountId ;

	/**
	 * Passes false as the first flag, where the select queries pass the configured auto-commit
	 * setting. A returned count of 0 means no account had that id.
	 */
	public static int execute(long accountId) throws PersistenceException
	{
		MigrateDeleteAccount q = new MigrateDeleteAccount(accountId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param accountId The account id of the record to delete
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long accountId) throws PersistenceException 
	{
        // Installed before construction so the statement is built and run while the thread default
        // is in place.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateDeleteAccount q = new MigrateDeleteAccount(accountId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Reset in finally so an exception from the delete cannot leave the migration executor
            // set on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
	}

	/**
	 * The filter goes straight to executeStatement, which decides how each SQLException is
	 * handled.
	 */
	public static int execute(long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		MigrateDeleteAccount q = new MigrateDeleteAccount(accountId);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param accountId The account id of the record to delete
	 * @param filter SQLException filter to process. It may be null.
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MigrateDeleteAccount q = new MigrateDeleteAccount(accountId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
	}

	/**
	 * Each instance is bound to the executor returned by
	 * SimpleDerbyStatementExecuter.getExecuter().
	 */
	public MigrateDeleteAccount(long accountId)
	{
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_accountId = accountId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement)throws SQLException
	{
		// Index 1 matches the single ? in s_SQL.
		statement.setLong(1, m_accountId);
	}

}
