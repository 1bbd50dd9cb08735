/*
 * Deletes, for one account, the ts_gud_timestamp rows that have a non-zero TS_LOGICAL_DEL and no
 * ts_record_mapping row for the same account and gud record id. Each static execute and
 * executeEnterpriseMigration method builds an instance around the account id and calls the
 * inherited executeStatement, which takes the dialect text from getSqlString and binds the id
 * through setParameters. The migration variants make an EnterpriseMigrationStatementExecutor the
 * thread default for one call and reset it in finally. Overloads with an ISQLExceptionFilter pass
 * the filter on to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * IMPLEMENTATION NOTE: This statement is FINAL. 
 * Do not write Java code that extends this statement.
 * 
 */
public final class CleanupGudTimestampCompletedDeletes extends AbstractUpdateStatement {
    /**
     * Example for account 7: a row for record 3 with TS_LOGICAL_DEL 1 is deleted when
     * ts_record_mapping has no account 7, record 3 row, and it stays if that mapping exists. A row
     * with TS_LOGICAL_DEL 0 never matches, so it stays.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS(SELECT 1 FROM ts_record_mapping  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_gud_timestamp .TS_GUD_RECORD_ID)";
    private static final String s_SQLServer = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS(SELECT 1 FROM ts_record_mapping  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_gud_timestamp .TS_GUD_RECORD_ID)";
    /**
     * The Cloudscape text carries a Derby optimizer override that names constraint
     * PK_TS_RECORD_MAP. A -- comment runs to the end of the line, so the carriage return after it
     * is needed to keep the subquery's WHERE clause part of the statement.
     */
    private static final String s_SQLCloudscape = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS(SELECT 1 FROM ts_record_mapping  B  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_gud_timestamp .TS_GUD_RECORD_ID)";
    private static final String s_MySQL = "DELETE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_LOGICAL_DEL<>0 AND NOT EXISTS(SELECT 1 FROM ts_record_mapping  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=ts_gud_timestamp .TS_GUD_RECORD_ID)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_logical_del<>0 and not exists(select 1 from @tab(ts_record_mapping;b)@derbyconstraint(PK_TS_RECORD_MAP)where b.ts_account_id=? and b.ts_gud_record_id=@tab(ts_gud_timestamp).ts_gud_record_id)");

    /**
     * (Sub-)class instances must implement this method
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
           return s_SQLServer;
        }
        else if (isMySQL()) {
           return s_MySQL;
        }
        else if (isCloudscape()) {
           return s_SQLCloudscape;
        }
        // Any product not matched above gets the DB2 text.
        return s_SQLDB2;
    }
    
    /**
     * 
     * @param accountId
     * @return number of rows deleted
     * @throws PersistenceException
     */
    	    
    public static int execute(long accountId) throws PersistenceException {
        CleanupGudTimestampCompletedDeletes q = new CleanupGudTimestampCompletedDeletes(accountId);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long accountId) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudTimestampCompletedDeletes q = new CleanupGudTimestampCompletedDeletes(accountId);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;	    
    }

    public static int execute(long accountId, ISQLExceptionFilter filter) throws PersistenceException {
        CleanupGudTimestampCompletedDeletes q = new CleanupGudTimestampCompletedDeletes(accountId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudTimestampCompletedDeletes q = new CleanupGudTimestampCompletedDeletes(accountId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;	    
    }

         private final long m_accountId;
	  
    /**
     * The account id is the only state, and it feeds both placeholders.
     */
    public CleanupGudTimestampCompletedDeletes(long accountId) {
        m_accountId = accountId;
	  
    }
    
	  

    
     /**
      * Setup the statement input parameters
      * @param statement
      * @throws SQLException
      */
     @Override
     protected void setParameters(PreparedStatement statement) throws SQLException {
                // The account id is bound twice: once for the outer filter at index 1 and once
                // inside the subquery at index 2. Dropping either binding leaves a placeholder
                // without a value.
                statement.setLong(1,
		m_accountId	    );
                statement.setLong(2,
		m_accountId	    );

    }
    
}
