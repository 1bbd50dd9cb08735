/*
 * Updates the VERSION column of approvedapps for the row matching an app, an OS type and an
 * organization, using the AbstractUpdateStatement base class. Each static entry point builds an
 * instance holding the four values and calls executeStatement, which uses getSqlString for the
 * statement text and setParameters to bind the values. The EnterpriseMigration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for that one call and
 * reset it afterwards. The filter variants pass an ISQLExceptionFilter on to the base class along
 * with the same flags.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateApprovedAppWithVersion extends AbstractUpdateStatement {

	private static final String s_SQL = "UPDATE approvedapps SET VERSION=? WHERE APPID=? AND OSTYPE=? AND ORGID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(APPROVEDAPPS)SET version=? where appId=? AND osType=? AND orgId=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(String version, String appId, String osType, long orgId) throws PersistenceException {
		UpdateApprovedAppWithVersion q = new UpdateApprovedAppWithVersion(version, appId, osType, orgId);
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String version, String appId, String osType, long orgId)
			throws PersistenceException {
		// The executor is set before the statement runs so that executeStatement on this thread
		// uses the migration executor; the reset in finally restores the default even when the
		// update throws.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateApprovedAppWithVersion q = new UpdateApprovedAppWithVersion(version, appId, osType, orgId);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(String version, String appId, String osType, long orgId, ISQLExceptionFilter filter)
			throws PersistenceException {
		UpdateApprovedAppWithVersion q = new UpdateApprovedAppWithVersion(version, appId, osType, orgId);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(String version, String appId, String osType, long orgId,
			ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateApprovedAppWithVersion q = new UpdateApprovedAppWithVersion(version, appId, osType, orgId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final String m_version;

	private final String m_appId;

	private final String m_osType;

	private final long m_orgId;

	public UpdateApprovedAppWithVersion(String version, String appId, String osType, long orgId)

	{
		m_version = version;

		m_appId = appId;

		m_osType = osType;

		m_orgId = orgId;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// Indexes must follow the placeholder order in s_SQL: execute("2.1", "app", "ios", 7)
		// binds VERSION='2.1', APPID='app', OSTYPE='ios' and ORGID=7.
		statement.setString(1, m_version);

		statement.setString(2, m_appId);

		statement.setString(3, m_osType);

		statement.setLong(4, m_orgId);

	}

}
