package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates the two-column primary key on replicas, so no two rows may share the same ACCOUNT_ID and
 * FMAILSERVER pair. The table must exist and hold no duplicate pairs before this runs.
 */
public final class ReplicasCreatePK extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "ALTER TABLE replicas ADD CONSTRAINT PK_REPLICAS PRIMARY KEY(ACCOUNT_ID,FMAILSERVER) PCTFREE 10 ";
    private static final String s_SQLServer = "ALTER TABLE replicas ADD CONSTRAINT PK_REPLICAS PRIMARY KEY(ACCOUNT_ID,FMAILSERVER) with fillfactor = 90";
    private static final String s_MySQL = "ALTER TABLE replicas ADD CONSTRAINT PK_REPLICAS PRIMARY KEY(ACCOUNT_ID,FMAILSERVER)";
    private static final String s_SQLCloudscape = "ALTER TABLE replicas ADD CONSTRAINT PK_REPLICAS PRIMARY KEY(ACCOUNT_ID,FMAILSERVER)";
    private static final String s_SQLDB2AS400 = "ALTER TABLE replicas ADD CONSTRAINT PK_REPLICAS PRIMARY KEY(ACCOUNT_ID,FMAILSERVER)";

    public String getSqlString() {
        // The AS/400 check comes before the general DB2 check, so an AS/400 connection gets the
        // variant without PCTFREE.
        if (isAS400DB2()) {
            return s_SQLDB2AS400 + "";
        }
        else
    	if (isDB2()) {
    		return s_SQLDB2 + "";
    	} else {
	        if (isCloudscape()) {
	            return s_SQLCloudscape + "";
	        }
	        else if (isMySQL()) {
	            return s_MySQL + "";
	        }
	        else {
	            // Any database that is not DB2, Cloudscape or MySQL falls through to the SQL
	            // Server text, including its fillfactor clause.
	            return s_SQLServer + "";
	        }
    	}
    }

    /**
     * The DDL has no placeholders, so there is nothing to bind.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException{
    }
    
    /**
     * Executes the statement.
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute() throws PersistenceException {
        ReplicasCreatePK stmt = new ReplicasCreatePK();
        return stmt.executeStatement(false, true);
    }
    
    /**
     * Executes the statement with an EnterpriseMigrationStatementExecutor set as
     * the thread's default statement executer, resetting the default afterwards.
     * @see com.pelrara.sync.db.StatementExecuter#setThreadDefaultStatementExecuter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int executeEnterpriseMigration() throws PersistenceException {
        // The default executer is set for this thread only, so it must be reset on every path; the
        // finally block below does that even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        ReplicasCreatePK stmt = new ReplicasCreatePK();
        int ret;
        try
        {
            // Unlike the other three entry points, this one passes false as the second flag.
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Executes the statement, passing the given filter to the statement executer.
     * @param filter the ISQLExceptionFilter passed to the statement executer.
     * @see com.pelrara.sync.db.ISQLExceptionFilter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
        ReplicasCreatePK stmt = new ReplicasCreatePK();
        return stmt.executeStatement( filter, false, true );
    }
    
    /**
     * Executes the statement with an EnterpriseMigrationStatementExecutor set as
     * the thread's default statement executer, passing the given filter, and
     * resets the default afterwards.
     * @param filter the ISQLExceptionFilter passed to the statement executer.
     * @see com.pelrara.sync.db.ISQLExceptionFilter
     * @see com.pelrara.sync.db.StatementExecuter#setThreadDefaultStatementExecuter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        ReplicasCreatePK stmt = new ReplicasCreatePK();
        
        int ret;
        try
        {
            // Here the second flag is true, unlike the no-filter migration variant above.
            ret = stmt.executeStatement( filter, false, true );
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
}
