package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates the replicas table with three NOT NULL columns. ReplicasCreatePK adds its key later, so
 * this must run first.
 */
public final class ReplicasCreateSql extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "CREATE TABLE replicas (ACCOUNT_ID BIGINT NOT NULL,FMAILSERVER VARCHAR(257)NOT NULL,FMAILFILE VARCHAR(257)NOT NULL) IN TRAVELERTS ";
    private static final String s_SQLServer = "CREATE TABLE replicas (ACCOUNT_ID BIGINT NOT NULL,FMAILSERVER NVARCHAR(257)NOT NULL,FMAILFILE NVARCHAR(257)NOT NULL)";
    private static final String s_MySQL = "CREATE TABLE replicas (ACCOUNT_ID BIGINT NOT NULL,FMAILSERVER VARCHAR(257)NOT NULL,FMAILFILE VARCHAR(257)NOT NULL)";
    private static final String s_SQLCloudscape = "CREATE TABLE replicas (ACCOUNT_ID BIGINT NOT NULL,FMAILSERVER VARCHAR(257)NOT NULL,FMAILFILE VARCHAR(257)NOT NULL)";
    /**
     * The AS/400 variant tags both text columns with CCSID 1208, and the DB2 variant places the
     * table in the TRAVELERTS tablespace.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE replicas (ACCOUNT_ID BIGINT NOT NULL,FMAILSERVER VARCHAR(257)  CCSID 1208 NOT NULL,FMAILFILE VARCHAR(257)  CCSID 1208 NOT NULL)";
    public String getSqlString() {
        // The AS/400 test must stay ahead of isDB2, or AS/400 would receive the tablespace clause.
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
	            // Every unmatched database gets the SQL Server text, which uses NVARCHAR instead
	            // of VARCHAR.
	            return s_SQLServer + "";
	        }
    	}
    }

    /**
     * There is nothing to bind, because the statement has no parameters.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException{
    }
    
    /**
     * Executes the statement.
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute() throws PersistenceException {
        ReplicasCreateSql stmt = new ReplicasCreateSql();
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
        // This sets the executer per thread. The finally block restores the default even on
        // failure, so later statements on this thread do not keep using the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        ReplicasCreateSql stmt = new ReplicasCreateSql();
        int ret;
        try
        {
            // The second flag is false here, while the filtered variant passes true.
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
        ReplicasCreateSql stmt = new ReplicasCreateSql();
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
        
        ReplicasCreateSql stmt = new ReplicasCreateSql();
        
        int ret;
        try
        {
            ret = stmt.executeStatement( filter, false, true );
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
}
