/*
 * Seeds guidnext with one row whose GUIDNEXT is 100, using the same INSERT text on every backend.
 * It needs the guidnext table to exist, and with IDX_GUIDNEXT_1 in place a repeat run fails on the
 * duplicate value.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertValGuidNextSql extends AbstractUpdateStatement {
	/**
	 * The value is a literal in the SQL, which is why setParameters has nothing to bind.
	 */
	private static final String	s_SQL		= "INSERT INTO guidnext (GUIDNEXT)VALUES(100)";
	
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute() throws PersistenceException {
		InsertValGuidNextSql stmt = new InsertValGuidNextSql();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		// The migration executor is set for this call only; the finally resets it whether or not
		// the insert succeeds.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		InsertValGuidNextSql stmt = new InsertValGuidNextSql();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		InsertValGuidNextSql stmt = new InsertValGuidNextSql();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		InsertValGuidNextSql stmt = new InsertValGuidNextSql();	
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
