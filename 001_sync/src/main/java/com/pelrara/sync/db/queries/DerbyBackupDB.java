/*
 * Backs up the Derby database by calling the SYSCS_UTIL.SYSCS_BACKUP_DATABASE system procedure,
 * with the backup location bound as its only parameter. Each static helper builds a fresh instance
 * and runs it through the inherited executeStatement, with or without an ISQLExceptionFilter. The
 * EnterpriseMigration variants first install an EnterpriseMigrationStatementExecutor as the
 * thread's default executor. They reset it in a finally block, so a failing backup cannot leave
 * that executor on the thread. Every path returns executeStatement's int result unchanged.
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

public final class DerbyBackupDB extends AbstractUpdateStatement
{
	private static final String s_SQL;
	private static final String tableName;
	static {
		// The single placeholder is filled by setParameters from m_backupLocation, so the location
		// is bound as a value rather than spliced into the SQL text.
		s_SQL = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
		tableName = SqlCalendarUtils.getTableNameFromSQL("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
	}

	@Override
	public String getSqlString() { return s_SQL; }

	public static int execute(String backupLocation)
	  throws PersistenceException
	{
		DerbyBackupDB q = new DerbyBackupDB(backupLocation);
		return q.executeStatement(false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(String backupLocation) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DerbyBackupDB q = new DerbyBackupDB(backupLocation);
		// ret is declared outside the try so the result can be returned after the finally block
		// has restored the thread default.
		int ret;
		try    {
			ret = q.executeStatement(false, false);
		}
		finally    {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(String backupLocation, ISQLExceptionFilter filter)
	  throws PersistenceException
	{
		DerbyBackupDB q = new DerbyBackupDB(backupLocation);
		return q.executeStatement(filter, false, false); // autocommit, prepare
	}

	public static int executeEnterpriseMigration(String backupLocation, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DerbyBackupDB q = new DerbyBackupDB(backupLocation);
		int ret;
		try    {
			ret = q.executeStatement(filter, false, false);
		}
		finally    {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * The location is stored exactly as given, with no check for null or empty here, and goes
	 * straight to the procedure parameter.
	 */
	public DerbyBackupDB(String backupLocation) { m_backupLocation = backupLocation; }
	private final String m_backupLocation;

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Index 1 binds the only "?" in s_SQL.
		statement.setString(1,m_backupLocation);
	}

}
