/*
 * Adds the column DEVPAPPLEVELPWEXPIRATION, a VARCHAR(5), to the device table. getSqlString
 * chooses the ALTER TABLE text for the database the base class detects. Each static entry point
 * builds a fresh instance and passes it to the inherited executeStatement. The two
 * enterprise-migration entry points replace the calling thread's default statement executer with
 * an EnterpriseMigrationStatementExecutor, then reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice15
				extends AbstractUpdateStatement {
	
	/**
	 * The four non-AS/400 dialects use identical text; only the AS/400 form appends a CCSID clause
	 * to the column.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVPAPPLEVELPWEXPIRATION VARCHAR(5)";
	private static final String s_SQLServer = "ALTER TABLE device ADD DEVPAPPLEVELPWEXPIRATION VARCHAR(5)";
	private static final String s_MySQL = "ALTER TABLE device ADD DEVPAPPLEVELPWEXPIRATION VARCHAR(5)";
	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVPAPPLEVELPWEXPIRATION VARCHAR(5)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVPAPPLEVELPWEXPIRATION VARCHAR(5)  CCSID 1208 ";

	@Override
	public String getSqlString() {
		// AS/400 is tested before plain DB2 so that its variant wins if both checks hold. A
		// database that none of the checks recognize falls through to the SQL Server text.
		if (isAS400DB2()) {
		    return s_SQLDB2AS400;
		} else if (isDB2()) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else if (isMySQL()) {
		    return s_MySQL;
	    }
		return s_SQLServer;
	}
	
    /**
     * Runs with whatever statement executer is the thread's default at the moment of the call.
     */
    public static int execute() throws PersistenceException {
    	AdminDevice15 stmt = new AdminDevice15();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The default is swapped before the try. The finally resets it even when executeStatement
        // throws, so later statements on this thread do not keep the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice15 stmt = new AdminDevice15();
        // ret is read only after executeStatement returns normally, so the initial 0 never reaches
        // a caller.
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
     * The filter goes straight to executeStatement, which decides how it is applied to SQL
     * exceptions.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AdminDevice15 stmt = new AdminDevice15();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice15 stmt = new AdminDevice15();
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
     * The statement text has no placeholders, so there is nothing to bind.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {}
    
}
