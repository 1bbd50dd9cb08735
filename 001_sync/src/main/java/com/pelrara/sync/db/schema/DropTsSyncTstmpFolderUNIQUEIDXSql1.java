/*
 * Drops the index IDX_TS_SYNC_TSP_F_1. Each static entry point builds a fresh instance and calls
 * the inherited executeStatement, which takes the DDL from getSqlString and binds nothing through
 * setParameters. The enterprise-migration variants first make an
 * EnterpriseMigrationStatementExecutor the thread's default executer and reset it in a finally
 * block, so the swap lasts only for that call. The filter overloads hand their ISQLExceptionFilter
 * straight to executeStatement.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropTsSyncTstmpFolderUNIQUEIDXSql1 extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {

		return s_SQL;
	}

	private static final String s_SQL = "DROP INDEX IDX_TS_SYNC_TSP_F_1" ;

	/**
	 * Execute the update
	 * @return number of records updated
	 */
	public static int execute()
		throws PersistenceException {

		DropTsSyncTstmpFolderUNIQUEIDXSql1 stmt = new DropTsSyncTstmpFolderUNIQUEIDXSql1();

		// Passes false, true and returns whatever count executeStatement reports, unchanged.
		int shouldBeOne = stmt.executeStatement(false, true);
		return shouldBeOne;
	}

	public static int executeEnterpriseMigration() throws PersistenceException{
	        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTsSyncTstmpFolderUNIQUEIDXSql1 stmt = new DropTsSyncTstmpFolderUNIQUEIDXSql1();
        // The 0 is never returned: if executeStatement throws, the finally block still resets the
        // executer and the exception propagates.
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

		DropTsSyncTstmpFolderUNIQUEIDXSql1 stmt = new DropTsSyncTstmpFolderUNIQUEIDXSql1();

		int shouldBeOne = stmt.executeStatement(sqlFiter, false, true);
		return shouldBeOne;
	}


	public static int executeEnterpriseMigration(ISQLExceptionFilter sqlFiter)   throws PersistenceException {
        // set the default sql statement executer for this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DropTsSyncTstmpFolderUNIQUEIDXSql1 stmt = new DropTsSyncTstmpFolderUNIQUEIDXSql1();
        int ret = 0;
        try{
        // Flags are false, true here, as in execute(ISQLExceptionFilter), while the migration call
        // without a filter passes false, false.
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
