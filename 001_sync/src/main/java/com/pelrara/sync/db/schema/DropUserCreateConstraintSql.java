/*
 * Drops the PK_USERS constraint from the users table, issuing the same ALTER TABLE text as
 * DropUserPKConstraint apart from that class's trailing space. Each static entry point
 * instantiates the statement and calls the inherited executeStatement; getSqlString supplies the
 * text and setParameters binds nothing. The migration entry points swap in an
 * EnterpriseMigrationStatementExecutor as this thread's default executer for the call and reset it
 * in finally. The filter overloads forward their ISQLExceptionFilter unchanged.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final 
class DropUserCreateConstraintSql extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	private static final String s_SQL =
		"ALTER TABLE users DROP CONSTRAINT PK_USERS";	

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute() 
		throws PersistenceException {

		DropUserCreateConstraintSql stmt = new DropUserCreateConstraintSql();

		// Passes false, true and hands back the executeStatement result untouched.
		int shouldBeOne = stmt.executeStatement(false, true);
		return shouldBeOne;
	}

	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateConstraintSql stmt = new DropUserCreateConstraintSql();
        // Only read after a normal return; a thrown exception skips the return once finally has
        // reset the executer.
        int ret = 0;
        try{
        // Differs from the migration call that takes a filter, which passes false, true.
        ret = stmt.executeStatement(false, false);
	}
	finally {
        // reset the default statement executer
        StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return ret;
	}


	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute(ISQLExceptionFilter sqlFiter) 
		throws PersistenceException {

		DropUserCreateConstraintSql stmt = new DropUserCreateConstraintSql();

		int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateConstraintSql stmt = new DropUserCreateConstraintSql();
        int ret = 0;
        try{
        ret = stmt.executeStatement(sqlFiter, false, true);
	}
	finally {
        // reset the default statement executer
        StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return ret;
	}


	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {

	}
}
