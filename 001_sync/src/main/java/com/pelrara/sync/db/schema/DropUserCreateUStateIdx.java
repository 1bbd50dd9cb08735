package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Schema statement that drops index IDX_USERS_U; the trailing space in the SQL has no effect on
 * the statement.
 */
public final class DropUserCreateUStateIdx extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	private static final String s_SQL = "DROP INDEX IDX_USERS_U " ;

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute()
		throws PersistenceException {

		DropUserCreateUStateIdx stmt = new DropUserCreateUStateIdx();

		// The second flag is true here and false only on the unfiltered migration path.
		int shouldBeOne = stmt.executeStatement(false, true);
		return shouldBeOne;
	}

	/**
	 * Sets the thread default executer to the migration one for this call, and the finally block
	 * restores it even if the drop throws.
	 */
	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateUStateIdx stmt = new DropUserCreateUStateIdx();
        int ret = 0;
        try{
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

		DropUserCreateUStateIdx stmt = new DropUserCreateUStateIdx();

		int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropUserCreateUStateIdx stmt = new DropUserCreateUStateIdx();
        int ret = 0;
        try{
        // The filtered migration call keeps the second flag true.
        ret = stmt.executeStatement(sqlFiter, false, true);
	}
	finally {
        // reset the default statement executer
        StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return ret;
	}




	/**
	 * Nothing to bind, since the statement has no placeholders.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
		throws SQLException {

	}
}
