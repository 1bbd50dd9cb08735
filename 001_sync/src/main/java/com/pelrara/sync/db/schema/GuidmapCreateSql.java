/*
 * Builds and runs the DDL that creates the guidmap table, choosing the CREATE TABLE text per
 * database backend. Each static entry point constructs a fresh statement and hands it to the
 * inherited executeStatement, which obtains its text from getSqlString. setParameters binds
 * nothing because none of the variants has placeholders. The two migration entry points wrap that
 * call with a temporary default executor from StatementExecuter.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidmapCreateSql extends AbstractUpdateStatement {
	/**
	 * The DB2 variant places the table in the TRAVELER8KTS tablespace, while the other variants
	 * leave placement to the database default.
	 */
	private static final String	s_SQLDB2			= "CREATE TABLE guidmap (CAF_GUID BIGINT NOT NULL,BACKEND_GUID VARCHAR(200),TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,FOLDER VARCHAR(150),PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0) IN TRAVELER8KTS ";
	/**
	 * FOLDER is NVARCHAR here so SQL Server stores it as Unicode, whereas every other variant uses
	 * VARCHAR(150).
	 */
	private static final String	s_SQLServer			= "CREATE TABLE guidmap (CAF_GUID BIGINT NOT NULL,BACKEND_GUID VARCHAR(200),TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,FOLDER NVARCHAR(150),PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0)";
	private static final String	s_MySQL				= "CREATE TABLE guidmap (CAF_GUID BIGINT NOT NULL,BACKEND_GUID VARCHAR(200),TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,FOLDER VARCHAR(150),PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0)";
	private static final String	s_SQLCloudscape		= "CREATE TABLE guidmap (CAF_GUID BIGINT NOT NULL,BACKEND_GUID VARCHAR(200),TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,FOLDER VARCHAR(150),PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0)";
	/**
	 * The AS/400 variant tags BACKEND_GUID and FOLDER with CCSID 1208 and, unlike the DB2 one,
	 * names no tablespace.
	 */
	private static final String	s_SQLDB2AS400		= "CREATE TABLE guidmap (CAF_GUID BIGINT NOT NULL,BACKEND_GUID VARCHAR(200)  CCSID 1208 ,TS_ACCOUNT_ID BIGINT NOT NULL,TYPE INTEGER DEFAULT 0 NOT NULL,FOLDER VARCHAR(150)  CCSID 1208 ,PCOUNT INTEGER DEFAULT 0,FCOUNT INTEGER DEFAULT 0)";
	
	public String getSqlString() {
		// AS/400 is tested before plain DB2, so if both predicates hold the AS/400 text wins; any
		// backend matching none of the checks gets the SQL Server text.
		if( isAS400DB2() ) {
			return s_SQLDB2AS400;
		} else if( isDB2() ) {
			return s_SQLDB2;
		} else if( isCloudscape() ) {
			return s_SQLCloudscape;
		} else if( isMySQL() ) {
			return s_MySQL;
		} else {
			return s_SQLServer;
		}
	}
	
	public static int execute() throws PersistenceException {
		GuidmapCreateSql stmt = new GuidmapCreateSql();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		// The executor set here is reset in the finally, so it is cleared even when
		// executeStatement throws. This overload passes false as the second flag, while execute()
		// passes true.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidmapCreateSql stmt = new GuidmapCreateSql();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		GuidmapCreateSql stmt = new GuidmapCreateSql();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidmapCreateSql stmt = new GuidmapCreateSql();	
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
