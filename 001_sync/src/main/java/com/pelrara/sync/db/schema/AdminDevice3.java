/*
 * Adds the column DEVCDEVICEENCRYPTIONSUPPORT, a VARCHAR(2) with a DEFAULT clause, to the device
 * table. getSqlString maps the detected database to one of the strings below. The static entry
 * points each build a fresh instance and run it through the inherited executeStatement. The
 * enterprise-migration entry points set an EnterpriseMigrationStatementExecutor as the thread's
 * default executer around that call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDevice3
				extends AbstractUpdateStatement {
	
	/**
	 * Non-AS/400 dialects share this exact text. The AS/400 form adds a CCSID clause after the
	 * type and before DEFAULT.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE device ADD DEVCDEVICEENCRYPTIONSUPPORT VARCHAR(2)DEFAULT''";
	private static final String s_SQLServer = "ALTER TABLE device ADD DEVCDEVICEENCRYPTIONSUPPORT VARCHAR(2)DEFAULT''";
	private static final String s_MySQL = "ALTER TABLE device ADD DEVCDEVICEENCRYPTIONSUPPORT VARCHAR(2)DEFAULT''";
	private static final String s_SQLCloudscape = "ALTER TABLE device ADD DEVCDEVICEENCRYPTIONSUPPORT VARCHAR(2)DEFAULT''";
    private static final String s_SQLDB2AS400 = "ALTER TABLE device ADD DEVCDEVICEENCRYPTIONSUPPORT VARCHAR(2)  CCSID 1208 DEFAULT''";

	@Override
	public String getSqlString() {
		// Checking AS/400 before isDB2 makes the CCSID form win whenever both checks hold. Any
		// unrecognized database receives the SQL Server text.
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
     * No executer swap; the thread's existing default runs the ALTER.
     */
    public static int execute() throws PersistenceException {
    	AdminDevice3 stmt = new AdminDevice3();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Changed before the try and reset in finally, so an exception from the ALTER does not
        // leave the thread on the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice3 stmt = new AdminDevice3();
        // The 0 is only a starting value; the method either returns the call's result or
        // propagates its exception.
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
     * executeStatement receives the filter along with the statement and decides how it is used.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
    	AdminDevice3 stmt = new AdminDevice3();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDevice3 stmt = new AdminDevice3();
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
     * There are no placeholders in the ALTER TABLE, so nothing is bound.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {}
    
}
