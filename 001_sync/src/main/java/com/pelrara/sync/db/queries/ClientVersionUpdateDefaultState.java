/*
 * Sets the DEFAULTSTATE integer of the client_versions row matching a client type and version.
 * Static methods wrap the values in an instance and run the inherited executeStatement, which
 * takes the SQL from getSqlString and has setParameters bind the three values. Migration variants
 * switch the default StatementExecuter to an EnterpriseMigrationStatementExecutor only for the
 * duration of the call. Filter variants forward an ISQLExceptionFilter.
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

public final class ClientVersionUpdateDefaultState extends AbstractUpdateStatement 
{
	/**
	 * All three placeholders take values: DEFAULTSTATE first, then CLIENTTYPE and VERSION as the
	 * row key.
	 */
	private static final String s_SQL = "UPDATE client_versions SET DEFAULTSTATE=? WHERE CLIENTTYPE=? AND VERSION=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "UPDATE @tab(CLIENT_VERSIONS)SET DEFAULTSTATE=? where CLIENTTYPE=? and VERSION=?" );

	public String getSqlString() 
	{
		return s_SQL;
	}

	/**
	 * Arguments follow placeholder order, with the new state before the key. The int result is
	 * whatever executeStatement returns.
	 */
	public static int execute(
		final int defaultState, 
		final int clientType, 
		final String version	)
			throws PersistenceException {
		final ClientVersionUpdateDefaultState q = new ClientVersionUpdateDefaultState(defaultState, clientType, version);
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(
		final int defaultState, 
		final int clientType, 
		final String version	)
			throws PersistenceException {
		// The executer is swapped before execution and put back in finally, whether the update
		// succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionUpdateDefaultState q = new ClientVersionUpdateDefaultState(defaultState, clientType, version);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * This overload differs only in handing the filter to executeStatement.
	 */
	public static int execute(
		final int defaultState, 
		final int clientType, 
		final String version, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		final ClientVersionUpdateDefaultState q = new ClientVersionUpdateDefaultState(defaultState, clientType, version);
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		final int defaultState, 
		final int clientType, 
		final String version, 
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionUpdateDefaultState q = new ClientVersionUpdateDefaultState(defaultState, clientType, version);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}


	// Internal Data members
	private final int m_defaultState;
	private final int m_clientType;
	private final String m_version;

	public ClientVersionUpdateDefaultState(
		final int defaultState, 
		final int clientType, 
		final String version)
	{
		super();
		m_defaultState = defaultState;
		m_clientType = clientType;
		m_version = version;
	}

	protected void setParameters(final PreparedStatement statement)
		throws SQLException
	{
			// The two leading parameters are both ints, so swapping defaultState and clientType
			// still compiles but writes the wrong value or row. For example, (1, 5, "3.0") sets
			// state 1 on client type 5, version 3.0.
			statement.setInt(1, m_defaultState);
			statement.setInt(2, m_clientType);
			statement.setString(3, m_version);
	}
}
