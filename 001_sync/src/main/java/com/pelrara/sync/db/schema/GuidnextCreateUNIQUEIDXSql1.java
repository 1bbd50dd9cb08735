/*
 * Adds the unique index IDX_GUIDNEXT_1 on guidnext.GUIDNEXT, with the DDL chosen per backend. The
 * guidnext table must exist first. Once the index is in place, a second row with the same GUIDNEXT
 * value, such as from running the seed insert of 100 twice, is rejected. Execution follows the
 * same pattern as the other schema statements: a fresh instance, a call to executeStatement, and
 * an optional migration executor around that call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidnextCreateUNIQUEIDXSql1 extends AbstractUpdateStatement {
	/**
	 * PCTFREE 10 leaves 10% of each DB2 index page free, the same headroom that fillfactor = 90
	 * gives on SQL Server, where pages are filled to 90%.
	 */
	private static final String	s_SQLDB2			= "CREATE UNIQUE INDEX IDX_GUIDNEXT_1 ON guidnext (GUIDNEXT ASC) PCTFREE 10 ";
	private static final String	s_SQLServer			= "CREATE UNIQUE INDEX IDX_GUIDNEXT_1 ON guidnext (GUIDNEXT ASC) with fillfactor = 90";
	/**
	 * The MySQL, Cloudscape and AS/400 texts carry no fill setting and use the database default.
	 */
	private static final String	s_MySQL				= "CREATE UNIQUE INDEX IDX_GUIDNEXT_1 ON guidnext (GUIDNEXT ASC)";
	private static final String	s_SQLCloudscape		= "CREATE UNIQUE INDEX IDX_GUIDNEXT_1 ON guidnext (GUIDNEXT ASC)";
	private static final String	s_SQLDB2AS400		= "CREATE UNIQUE INDEX IDX_GUIDNEXT_1 ON guidnext (GUIDNEXT ASC)";
	
	public String getSqlString() {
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
		GuidnextCreateUNIQUEIDXSql1 stmt = new GuidnextCreateUNIQUEIDXSql1();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidnextCreateUNIQUEIDXSql1 stmt = new GuidnextCreateUNIQUEIDXSql1();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		GuidnextCreateUNIQUEIDXSql1 stmt = new GuidnextCreateUNIQUEIDXSql1();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		// The filter overload passes the same flags as execute(filter), false then true; only the
		// executor differs.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidnextCreateUNIQUEIDXSql1 stmt = new GuidnextCreateUNIQUEIDXSql1();	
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
