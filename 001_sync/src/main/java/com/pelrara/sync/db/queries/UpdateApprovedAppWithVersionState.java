/*
 * Writes a new VERSIONSTATE value into approvedapps for the row identified by app id, OS type and
 * organization id. The static methods build an instance carrying those values, and the base
 * class's executeStatement reads the SQL from getSqlString and binds the values through
 * setParameters. The EnterpriseMigration overloads swap in an EnterpriseMigrationStatementExecutor
 * as this thread's default executor only while the update runs. Overloads that take an
 * ISQLExceptionFilter hand it to executeStatement; the others use its two-flag form.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateApprovedAppWithVersionState extends AbstractUpdateStatement {

	private static final String s_SQL = "UPDATE approvedapps SET VERSIONSTATE=? WHERE APPID=? AND OSTYPE=? AND ORGID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(APPROVEDAPPS)SET versionState=? where appId=? AND osType=? AND orgId=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(String versionState, String appId, String osType, long orgId) throws PersistenceException {
		UpdateApprovedAppWithVersionState q = new UpdateApprovedAppWithVersionState(versionState, appId, osType, orgId);
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String versionState, String appId, String osType, long orgId)
			throws PersistenceException {
		// Installed before the try block and cleared in finally, so a PersistenceException from
		// the update still leaves the thread without the migration executor.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateApprovedAppWithVersionState q = new UpdateApprovedAppWithVersionState(versionState, appId, osType, orgId);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Same update as the four-argument execute, with the filter passed on to the base class.
	 */
	public static int execute(String versionState, String appId, String osType, long orgId, ISQLExceptionFilter filter)
			throws PersistenceException {
		UpdateApprovedAppWithVersionState q = new UpdateApprovedAppWithVersionState(versionState, appId, osType, orgId);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(String versionState, String appId, String osType, long orgId,
			ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateApprovedAppWithVersionState q = new UpdateApprovedAppWithVersionState(versionState, appId, osType, orgId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final String m_versionState;

	private final String m_appId;

	private final String m_osType;

	private final long m_orgId;

	public UpdateApprovedAppWithVersionState(String versionState, String appId, String osType, long orgId)

	{
		m_versionState = versionState;

		m_appId = appId;

		m_osType = osType;

		m_orgId = orgId;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// Binding order matches the placeholders: versionState goes to VERSIONSTATE, then APPID,
		// OSTYPE, and finally the organization id as a long.
		statement.setString(1, m_versionState);

		statement.setString(2, m_appId);

		statement.setString(3, m_osType);

		statement.setLong(4, m_orgId);

	}

}
