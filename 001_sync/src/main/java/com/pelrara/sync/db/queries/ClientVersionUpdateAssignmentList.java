/*
 * Updates the ASSIGNMENTLIST column of the client_versions row matching a client type and version.
 * Each static entry point builds an instance holding the three values and calls the inherited
 * executeStatement. That method takes the SQL from getSqlString and has setParameters bind the
 * values. The EnterpriseMigration variants install an EnterpriseMigrationStatementExecutor as the
 * default StatementExecuter for the call and reset it afterwards. The filter variants pass an
 * ISQLExceptionFilter through to executeStatement.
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

public final class ClientVersionUpdateAssignmentList extends AbstractUpdateStatement 
{
	/**
	 * Placeholder order is the new list first, then the two key columns, so setParameters must
	 * bind in this same order. If no row matches the key, the update changes nothing.
	 */
	private static final String s_SQL = "UPDATE client_versions SET ASSIGNMENTLIST=? WHERE CLIENTTYPE=? AND VERSION=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "UPDATE @tab(CLIENT_VERSIONS)SET ASSIGNMENTLIST=? where CLIENTTYPE=? and VERSION=?" );

	public String getSqlString() 
	{
		return s_SQL;
	}

	/**
	 * Plain entry point: runs the update with the current default executer and returns the int
	 * that executeStatement reports.
	 */
	public static int execute(
		final String assignmentList, 
		final int clientType, 
		final String version	)
			throws PersistenceException {
		final ClientVersionUpdateAssignmentList q = new ClientVersionUpdateAssignmentList(assignmentList, clientType, version);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(
		final String assignmentList, 
		final int clientType, 
		final String version	)
			throws PersistenceException {
		// The migration executer is installed before the instance is built and removed in finally,
		// so it is reset even when executeStatement throws a PersistenceException.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionUpdateAssignmentList q = new ClientVersionUpdateAssignmentList(assignmentList, clientType, version);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Same update, but the filter goes to executeStatement along with the two false flags.
	 */
	public static int execute(
		final String assignmentList, 
		final int clientType, 
		final String version, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		final ClientVersionUpdateAssignmentList q = new ClientVersionUpdateAssignmentList(assignmentList, clientType, version);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		final String assignmentList, 
		final int clientType, 
		final String version, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionUpdateAssignmentList q = new ClientVersionUpdateAssignmentList(assignmentList, clientType, version);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}


	// Internal Data members
	private final String m_assignmentList;
	private final int m_clientType;
	private final String m_version;

	public ClientVersionUpdateAssignmentList(
		final String assignmentList, 
		final int clientType, 
		final String version)
	{
		super();
		m_assignmentList = assignmentList;
		m_clientType = clientType;
		m_version = version;
	}

	/**
	 * Index 1 fills SET ASSIGNMENTLIST and indexes 2 and 3 fill the WHERE clause. For example,
	 * ("a,b", 3, "2.1") sets the list on the row with CLIENTTYPE 3 and VERSION 2.1.
	 */
	protected void setParameters(final PreparedStatement statement)
		throws SQLException
	{
			statement.setString(1, m_assignmentList);
			statement.setInt(2, m_clientType);
			statement.setString(3, m_version);
	}
}
