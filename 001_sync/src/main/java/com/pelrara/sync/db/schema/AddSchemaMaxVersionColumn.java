/*
 * Adds a MAXVERSION VARCHAR(50) column to SCHEMAVERSION, choosing the SQL text per database type
 * at run time. getSqlString relies on inherited checks such as isAS400DB2 and isDB2 to pick one of
 * several constant strings. The statement binds no parameters. Static helpers build an instance
 * and run it through executeStatement, optionally with an ISQLExceptionFilter. The
 * enterprise-migration helpers install an EnterpriseMigrationStatementExecutor as the thread
 * default before building the statement and reset it in finally once the run ends.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AddSchemaMaxVersionColumn extends AbstractUpdateStatement
{
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape strings hold identical text, and only the AS400
	 * variant differs.
	 */
	private final static String s_SQLDB2 =
		"ALTER TABLE SCHEMAVERSION ADD MAXVERSION VARCHAR(50)";

	private final static String s_SQLServer =
		"ALTER TABLE SCHEMAVERSION ADD MAXVERSION VARCHAR(50)";

	private final static String s_MySQL =
		"ALTER TABLE SCHEMAVERSION ADD MAXVERSION VARCHAR(50)";

	private final static String s_SQLCloudscape =
		"ALTER TABLE SCHEMAVERSION ADD MAXVERSION VARCHAR(50)";

	/**
	 * The AS400 form appends a CCSID clause to the column definition, and the trailing spaces keep
	 * the concatenated parts separated.
	 */
	private final static String s_SQLDB2AS400 =
		"ALTER TABLE SCHEMAVERSION ADD MAXVERSION VARCHAR(50)  " +
		"CCSID 1208 ";

	/**
	 * The branches are tried in order and the first true check wins, so AS400 is tested before
	 * plain DB2.
	 */
	@Override
	public String getSqlString()
	{												   
		if (isAS400DB2()) { return s_SQLDB2AS400; }
	  	if (isDB2()) { return s_SQLDB2; }
		if (isCloudscape()) { return s_SQLCloudscape; }
		if (isMySQL()) { return s_MySQL; }
		
		// A database that matches none of the four checks falls through to this string.
		return s_SQLServer;
	}
			
	/**
	 * The body is empty because no variant of the SQL has placeholders.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException { }
	
	public static int execute() throws PersistenceException {
		AddSchemaMaxVersionColumn stmt = new AddSchemaMaxVersionColumn();
		return stmt.executeStatement(false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddSchemaMaxVersionColumn stmt = new AddSchemaMaxVersionColumn();
		int ret = 0;
		
		try {
			// Only this helper passes false as the second flag, while the others pass true.
			ret = stmt.executeStatement(false, false);
		}
		finally {
			// The reset sits in finally so the migration executor never outlives this call on the
			// current thread, even when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AddSchemaMaxVersionColumn stmt = new AddSchemaMaxVersionColumn();
		return stmt.executeStatement(filter, false, true);
	}
	
	/**
	 * Execute a statement as an enterprise migration.
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AddSchemaMaxVersionColumn stmt = new AddSchemaMaxVersionColumn();
		int ret = 0;
		
		try {
			ret = stmt.executeStatement(filter, false, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

}
