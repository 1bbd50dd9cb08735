package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates an index on ts_gud_timestamp over account, type field and
 * descending TS_CACHE3.
 * 
 */
public final class TsGudTstampCreateIDXSql6 extends AbstractUpdateStatement {
	/**
	 * Non-unique index; TS_CACHE3 is descending, so within one account and type field, the highest
	 * TS_CACHE3 values come first. Rows where TS_CACHE3 is still at its column default of -1 sort
	 * last.
	 */
	private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_GUD_TSTAMP_6 "
			+ "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_CACHE3 DESC) "
			+ "PCTFREE 10 ";

	/**
	 * fillfactor = 90 on SQL Server corresponds to PCTFREE 10 on DB2 LUW.
	 */
	private static final String s_SQLServer = "CREATE INDEX IDX_TS_GUD_TSTAMP_6 "
			+ "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_CACHE3 DESC) "
			+ "with fillfactor = 90";
	/**
	 * MySQL, Cloudscape and AS/400 share the key and the DESC order but have no fill setting.
	 */
	private static final String s_MySQL = "CREATE INDEX IDX_TS_GUD_TSTAMP_6 "
			+ "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_CACHE3 DESC)";
	private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_GUD_TSTAMP_6 "
			+ "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_CACHE3 DESC)";

	private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_GUD_TSTAMP_6 "
			+ "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_CACHE3 DESC)";

	/**
	 * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
	 */

	public String getSqlString() {
		// AS/400 is tested before generic DB2 so it avoids the PCTFREE clause. Any other database
		// gets the SQL Server text.
		return isAS400DB2() ? s_SQLDB2AS400
				: (isDB2() ? s_SQLDB2 : (isCloudscape() ? s_SQLCloudscape
						: (isMySQL() ? s_MySQL : s_SQLServer)));
	}

	/**
	 * @see com.pelrara.sync.db.AbstractStatement#setParameters(PreparedStatement)
	 */
	protected void setParameters(PreparedStatement p_statement)
			throws SQLException {

	}

	/**
	 * Convenience method to do most common execution of the statement.
	 * 
	 * @return int number of rows updated.
	 * @exception PersistenceException
	 */

	public static int execute() throws PersistenceException {
		TsGudTstampCreateIDXSql6 stmt = new TsGudTstampCreateIDXSql6();
		return stmt.executeStatement(false, true);
	}

	/**
	 * The migration executor is thread-scoped; it is installed here and removed in finally. The
	 * second flag is false here.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();

		StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);

		TsGudTstampCreateIDXSql6 stmt = new TsGudTstampCreateIDXSql6();

		int ret;

		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	/**
	 * Convenience method to do most common execution of the statement with a
	 * filter of exceptions to ignore. This intended to be used in cases
	 * where the statement should succeed but is expected to throw certain SQL
	 * Exceptions that can be ignored.
	 * 
	 * @param p_filter
	 *            filter deciding which SQL exceptions are ignored.
	 * @return int number of rows updated.
	 * @exception PersistenceException
	 */

	public static int execute(com.pelrara.sync.db.ISQLExceptionFilter p_filter)
			throws PersistenceException {
		TsGudTstampCreateIDXSql6 stmt = new TsGudTstampCreateIDXSql6();
		return stmt.executeStatement(p_filter, false, true);
	}

	/**
	 * Filtered migration variant: passes true as the second flag, like execute(p_filter), and
	 * restores the thread default executor in finally.
	 */
	public static int executeEnterpriseMigration(
			com.pelrara.sync.db.ISQLExceptionFilter p_filter)
			throws PersistenceException {
		StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();

		StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);

		TsGudTstampCreateIDXSql6 stmt = new TsGudTstampCreateIDXSql6();

		int ret;

		try {
			ret = stmt.executeStatement(p_filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

}
