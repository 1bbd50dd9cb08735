/*
 * Creates the one-column guidnext table, with getSqlString picking the CREATE TABLE text by
 * database backend. The table has to exist before the unique index on GUIDNEXT and the seeding
 * insert of 100 can run. Each static method builds a new statement and runs it through
 * executeStatement, and the migration forms swap in a migration executor for the duration of the
 * call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidnextCreateSql extends AbstractUpdateStatement {
	/**
	 * Only the DB2 text names a tablespace, TRAVELERTS; the AS/400 and the other variants let the
	 * database choose.
	 */
	private static final String	s_SQLDB2			= "CREATE TABLE guidnext (GUIDNEXT BIGINT NOT NULL) IN TRAVELERTS ";
	private static final String	s_SQLServer			= "CREATE TABLE guidnext (GUIDNEXT BIGINT NOT NULL)";
	private static final String	s_MySQL				= "CREATE TABLE guidnext (GUIDNEXT BIGINT NOT NULL)";
	private static final String	s_SQLCloudscape		= "CREATE TABLE guidnext (GUIDNEXT BIGINT NOT NULL)";
	private static final String	s_SQLDB2AS400		= "CREATE TABLE guidnext (GUIDNEXT BIGINT NOT NULL)";
	
	public String getSqlString() {
		// AS/400 is checked ahead of plain DB2, and anything unmatched falls through to the SQL
		// Server text.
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
		GuidnextCreateSql stmt = new GuidnextCreateSql();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidnextCreateSql stmt = new GuidnextCreateSql();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		GuidnextCreateSql stmt = new GuidnextCreateSql();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		// Resetting in the finally keeps the migration executor from outliving this call when
		// executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidnextCreateSql stmt = new GuidnextCreateSql();	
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
