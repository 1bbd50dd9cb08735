/*
 * Drops the index IDX_USERS_F. Four static methods share one pattern: build a fresh instance, then
 * call the inherited executeStatement, which takes its SQL from getSqlString. The two
 * enterprise-migration methods install an EnterpriseMigrationStatementExecutor as the thread's
 * default executer before that call and reset it in finally. The two filter overloads pass their
 * ISQLExceptionFilter through to executeStatement.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropUserCreateFMailFileIdx extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	/**
	 * Fixed text without placeholders, so setParameters has nothing to set.
	 */
	private static final String s_SQL = "DROP INDEX IDX_USERS_F " ;

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute()
		throws PersistenceException {

		DropUserCreateFMailFileIdx stmt = new DropUserCreateFMailFileIdx();

		int shouldBeOne = stmt.executeStatement(false, true);
		return shouldBeOne;
	}

	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateFMailFileIdx stmt = new DropUserCreateFMailFileIdx();
        int ret = 0;
        try{
        // Flags are false, false; execute(), execute(ISQLExceptionFilter) and the migration method
        // that takes a filter all pass false, true.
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

		DropUserCreateFMailFileIdx stmt = new DropUserCreateFMailFileIdx();

		int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateFMailFileIdx stmt = new DropUserCreateFMailFileIdx();
        int ret = 0;
        try{
        // Even if this throws, finally resets the thread's default executer before the exception
        // leaves the method, so the 0 in ret is never returned.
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
