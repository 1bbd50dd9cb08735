/*
 * Deletes the sec_records rows that match a user id and a device id. Each static helper builds an
 * instance, whose setParameters binds both strings in order, and the inherited executeStatement
 * then returns the update count. The migration overloads set a thread-default executor before
 * building the statement and reset it in finally, while the filter overloads route SQLExceptions
 * through a caller-supplied ISQLExceptionFilter.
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

public final class MigrateDeleteSecRecord extends AbstractUpdateStatement
{
	/**
	 * Both columns must match, so the other devices of the same user keep their rows.
	 */
	private static final String s_SQL = "DELETE FROM sec_records WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String tableName;
	static {
		// Template in @tab notation, used only for tableName.
		String origSql = "delete from @tab(SEC_RECORDS)where USER_ID=? and DEVICE_ID=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(origSql);
	}

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	private final String m_userId ;
	private final String m_deviceId ;

	/**
	 * Runs with false as both flags and no filter, and returns the number of rows deleted.
	 */
	public static int execute(String userId, String deviceId) throws PersistenceException
	{
		MigrateDeleteSecRecord q = new MigrateDeleteSecRecord(userId,deviceId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param userId User Id
	 * @param deviceId Device Id
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String userId, String deviceId)  throws PersistenceException 
	{
        // Set before construction so the whole execution runs while the migration executor is the
        // thread default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateDeleteSecRecord q = new MigrateDeleteSecRecord(userId,deviceId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // The finally reset restores the thread's default executor even when the delete fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
	}

	/**
	 * The filter is passed straight through to executeStatement.
	 */
	public static int execute(String userId, String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		MigrateDeleteSecRecord q = new MigrateDeleteSecRecord(userId,deviceId);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Executes the prepared statement for Enterprise migration.
	 * 
	 * @param userId User Id
	 * @param deviceId Device Id
	 * @param filter SQLException filter to process. It may be null.
	 * @return Update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String userId, String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
        // Same as the filter-less migration overload, with the filter forwarded to
        // executeStatement.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MigrateDeleteSecRecord q = new MigrateDeleteSecRecord(userId,deviceId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
	}

	public MigrateDeleteSecRecord(String userId, String deviceId)
	{
		// Bound to the executor returned by SimpleDerbyStatementExecuter.getExecuter().
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_userId = userId;
		m_deviceId = deviceId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement)throws SQLException
	{
		// With setString, a null user id or device id binds SQL NULL, so that condition matches no
		// rows and nothing is deleted.
		statement.setString(1, m_userId);
		statement.setString(2, m_deviceId);
	}

}
