/*
 * Drops the index IDX_TS_SYNC_TSP_F_2 by running fixed DDL through AbstractUpdateStatement. Every
 * entry point creates a new instance and calls executeStatement, passing false first and a local
 * named useSavepoints second. Both enterprise-migration methods install an
 * EnterpriseMigrationStatementExecutor as this thread's default executer before the call and reset
 * it in finally. Later statements on the same thread are therefore unaffected, even when the call
 * throws.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropTsTspF2 extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	/**
	 * No placeholders appear in this text, so the empty setParameters is sufficient.
	 */
	private static final String s_SQL = "DROP INDEX IDX_TS_SYNC_TSP_F_2";

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute()
		throws PersistenceException {

		DropTsTspF2 stmt = new DropTsTspF2();

		boolean useSavepoints = true;
		int shouldBeOne = stmt.executeStatement(false, useSavepoints);
		return shouldBeOne;
	}

	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTsTspF2 stmt = new DropTsTspF2();
        // Only this migration path without a filter sets the flag to false; the other three entry
        // points set it to true.
        boolean useSavepoints =false;
        // Never seen by a caller: an exception from executeStatement leaves through the finally
        // block before the return.
        int ret = 0;
        try{
        ret = stmt.executeStatement(false, useSavepoints);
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

		DropTsTspF2 stmt = new DropTsTspF2();

		boolean useSavepoints = true;
		int shouldBeOne = stmt.executeStatement(sqlFiter, false, useSavepoints);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTsTspF2 stmt = new DropTsTspF2();
        boolean useSavepoints =true;
        int ret = 0;
        try{
        ret = stmt.executeStatement(sqlFiter, false, useSavepoints);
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
