/*
 * Creates the index IDX_CV_CLIENTTYPES on the CLIENTTYPE column of client_versions. getSqlString
 * picks the CREATE INDEX text for the database in use. The static methods run that text through
 * the inherited executeStatement with no bound values. Migration variants install an
 * EnterpriseMigrationStatementExecutor as the default executer around the call and reset it in
 * finally.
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

public final class ClientVersionsCreateIDXSql extends AbstractUpdateStatement 
{
	// DB2 SQL statement
	private static final String s_SQLDB2 = "CREATE INDEX IDX_CV_CLIENTTYPES ON client_versions (CLIENTTYPE) PCTFREE 10 ";
	// MS SQL Server statement
	private static final String s_SQLServer = "CREATE INDEX IDX_CV_CLIENTTYPES ON client_versions (CLIENTTYPE) with fillfactor = 90";
	// Cloudscape SQL statement
	private static final String s_SQLCloudscape = "CREATE INDEX IDX_CV_CLIENTTYPES ON client_versions (CLIENTTYPE)";
	// MySQL statement
	private static final String s_MySQL = "CREATE INDEX IDX_CV_CLIENTTYPES ON client_versions (CLIENTTYPE)";
	// DB2/AS400 statement
	private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_CV_CLIENTTYPES ON client_versions (CLIENTTYPE)";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "CREATE INDEX @index(IDX_CV_CLIENTTYPES)ON @tab(CLIENT_VERSIONS)(CLIENTTYPE)@PCTFREE(10)" );

	public String getSqlString() 
	{
		// Any database not matched by an earlier branch falls through to the DB2 text. AS/400 and
		// Cloudscape therefore need their own branches to get the plain form without a free-space
		// clause.
		if(isSQLServer()) 
		{
			return s_SQLServer;
		}
		else if(isMySQL()) 
		{
			return s_MySQL;
		}
		else if(isAS400DB2()) 
		{
			return s_SQLDB2AS400;
		}
		else if(isCloudscape()) 
		{
			return s_SQLCloudscape;
		}
		else 
		{
			// PCTFREE 10 keeps 10 percent of each index page free, the same room that fillfactor =
			// 90 leaves on SQL Server.
			return s_SQLDB2;
		}
	}

	public static int execute()
		throws PersistenceException {
		final ClientVersionsCreateIDXSql q = new ClientVersionsCreateIDXSql();
		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration()
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionsCreateIDXSql q = new ClientVersionsCreateIDXSql();
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The filter overloads pass an ISQLExceptionFilter to executeStatement together with the same
	 * two false flags.
	 */
	public static int execute(
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		final ClientVersionsCreateIDXSql q = new ClientVersionsCreateIDXSql();
		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(
		final ISQLExceptionFilter filter	)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final ClientVersionsCreateIDXSql q = new ClientVersionsCreateIDXSql();
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Empty because none of the CREATE INDEX texts has a placeholder.
	 */
	protected void setParameters(final PreparedStatement statement)
		throws SQLException
	{
	}
}
