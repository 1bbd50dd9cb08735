/*
 * Adds primary key PK_INVMAP over (TS_ACCOUNT_ID, DEVUID) to the inv_map table, choosing the ALTER
 * TABLE text per backend. The table and both columns must already exist, and the statement fails
 * if any existing pair of those values repeats. As in the sibling schema classes, each static
 * entry point makes a new instance and calls executeStatement, the migration ones inside a
 * temporarily installed migration executor.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InvMapCreateConstraintSql extends AbstractUpdateStatement {
	/**
	 * PCTFREE 10 on DB2 and fillfactor = 90 on SQL Server both leave about 10% of each key page
	 * free for later inserts.
	 */
	private static final String	s_SQLDB2			= "ALTER TABLE inv_map ADD CONSTRAINT PK_INVMAP PRIMARY KEY(TS_ACCOUNT_ID,DEVUID) PCTFREE 10 ";
	private static final String	s_SQLServer			= "ALTER TABLE inv_map ADD CONSTRAINT PK_INVMAP PRIMARY KEY(TS_ACCOUNT_ID,DEVUID) with fillfactor = 90";
	private static final String	s_MySQL				= "ALTER TABLE inv_map ADD CONSTRAINT PK_INVMAP PRIMARY KEY(TS_ACCOUNT_ID,DEVUID)";
	private static final String	s_SQLCloudscape		= "ALTER TABLE inv_map ADD CONSTRAINT PK_INVMAP PRIMARY KEY(TS_ACCOUNT_ID,DEVUID)";
	private static final String	s_SQLDB2AS400		= "ALTER TABLE inv_map ADD CONSTRAINT PK_INVMAP PRIMARY KEY(TS_ACCOUNT_ID,DEVUID)";
	
	public String getSqlString() {
		// Order matters here: the AS/400 check precedes DB2, and every other backend gets the SQL
		// Server form with its fillfactor clause.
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
		InvMapCreateConstraintSql stmt = new InvMapCreateConstraintSql();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		// Unlike execute(), this form passes false as the second flag to executeStatement; the
		// finally resets the default executor even on failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		InvMapCreateConstraintSql stmt = new InvMapCreateConstraintSql();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		InvMapCreateConstraintSql stmt = new InvMapCreateConstraintSql();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		InvMapCreateConstraintSql stmt = new InvMapCreateConstraintSql();	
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
