/*
 * Runs ALTER TABLE guidmap VOLATILE, a DB2 statement that marks the table's size as changing often
 * so the optimizer leans toward index access. Unlike its sibling schema statements it has one SQL
 * text for every backend, and it needs guidmap to exist already.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidmapDB2VolatileSql extends AbstractUpdateStatement {
	private static final String	s_SQL		= "ALTER TABLE guidmap VOLATILE";
	
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute() throws PersistenceException {
		GuidmapDB2VolatileSql stmt = new GuidmapDB2VolatileSql();
		return stmt.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration() throws PersistenceException {
		// Installs a migration executor as the default for this one call and resets it in the
		// finally even on failure; the filterless form passes false as its second flag where
		// execute() passes true.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidmapDB2VolatileSql stmt = new GuidmapDB2VolatileSql();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}
	
	public static int execute( ISQLExceptionFilter filter ) throws PersistenceException {
		GuidmapDB2VolatileSql stmt = new GuidmapDB2VolatileSql();	
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration( ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		int ret;
		GuidmapDB2VolatileSql stmt = new GuidmapDB2VolatileSql();	
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();		
		}
		return ret;
	}

	/**
	 * The statement has no placeholders, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
