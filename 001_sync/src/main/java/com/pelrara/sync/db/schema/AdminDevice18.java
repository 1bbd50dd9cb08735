/*
 * Adds the REGISTRATION_TIME column to the device table, using a timestamp type whose name depends
 * on the database. getSqlString picks the dialect text, and the static entry points build an
 * instance and run it through the inherited executeStatement. The enterprise-migration variants
 * set an EnterpriseMigrationStatementExecutor as the thread's default executer and reset it in
 * finally, whether or not the statement fails.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice18
				extends AbstractUpdateStatement {
	
	/**
	 * DB2 and Cloudscape use timestamp, SQL Server uses datetime2, and MySQL uses datetime(6).
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD REGISTRATION_TIME timestamp ";
	private static final String s_SQLServer = "ALTER TABLE device ADD REGISTRATION_TIME datetime2 ";
	private static final String s_MySQL = "ALTER TABLE device ADD REGISTRATION_TIME datetime(6) ";
	private static final String s_SQLCloudscape = "ALTER TABLE device ADD REGISTRATION_TIME timestamp ";

	@Override
	public String getSqlString() {
		// This file has no AS/400 branch, so the branch an AS/400 database takes depends only on
		// isDB2, isCloudscape and isMySQL. Anything unmatched gets the datetime2 statement.
		if (isDB2()) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else if (isMySQL()) {
		    return s_MySQL;
	    }
		
		return s_SQLServer;
	}
	
    /**
     * Runs on the thread's current default executer, with no swap.
     */
    public static int execute() throws PersistenceException {
    	AdminDevice18 stmt = new AdminDevice18();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Installed before the try; the finally restores the default even if the ALTER fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice18 stmt = new AdminDevice18();
        int ret = 0;
        try
        {
        	ret = stmt.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The filter is forwarded to executeStatement together with the same two flags the unfiltered
     * execute passes.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AdminDevice18 stmt = new AdminDevice18();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice18 stmt = new AdminDevice18();
        int ret = 0;
        try
        {
        	ret = stmt.executeStatement(filter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The ALTER TABLE has no placeholders, so no binding is needed.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {}
    
}
