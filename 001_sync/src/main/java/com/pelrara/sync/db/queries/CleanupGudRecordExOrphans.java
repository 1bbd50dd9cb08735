/*
 * Removes, across all accounts, every ts_gud_record_ex row whose account id and gud record id pair
 * has no matching row in ts_record_mapping. Each static execute and executeEnterpriseMigration
 * method builds an argument-free instance and calls the inherited executeStatement, which gets the
 * dialect text from getSqlString and calls the empty setParameters. The migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for that one call and reset
 * it in finally.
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

public final class CleanupGudRecordExOrphans extends AbstractUpdateStatement {
    /**
     * Both columns must match for a row to survive. An extension row for account 5, record 10 is
     * kept only if ts_record_mapping holds account 5 with record 10. A mapping of account 5 with
     * record 11, or of account 6 with record 10, does not keep it.
     */
    private static final String s_SQLDB2 = "DELETE FROM ts_gud_record_ex  X WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping  T WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
    /**
     * Only SQL Server gets DELETE X FROM, which is its form for deleting from an aliased table.
     * The other three dialects share one text.
     */
    private static final String s_SQLServer = "DELETE X FROM ts_gud_record_ex  X WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping  T WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
    private static final String s_SQLCloudscape = "DELETE FROM ts_gud_record_ex  X WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping  T WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
    private static final String s_MySQL = "DELETE FROM ts_gud_record_ex  X WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM ts_record_mapping  T WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE @sql(X)FROM @tab(ts_gud_record_ex;X)WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM @tab(ts_record_mapping;T)WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)");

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
        // Products other than SQL Server, MySQL and Cloudscape get the DB2 text.
        return s_SQLDB2;
    }
    
    /**
     * 
     * @return number of rows deleted
     * @throws PersistenceException
     */
    	    
    public static int execute() throws PersistenceException {
        CleanupGudRecordExOrphans q = new CleanupGudRecordExOrphans();
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudRecordExOrphans q = new CleanupGudRecordExOrphans();
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset is in finally so that the thread default is reset even when the delete
            // throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;	    
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        CleanupGudRecordExOrphans q = new CleanupGudRecordExOrphans();
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CleanupGudRecordExOrphans q = new CleanupGudRecordExOrphans();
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

	    
    /**
     * The class holds no state. setParameters binds nothing because none of the four statements
     * has a placeholder.
     */
    public CleanupGudRecordExOrphans() {
	    
    }
    
	  

    
     /**
      * Setup the statement input parameters
      * @param statement
      * @throws SQLException
      */
     @Override
     protected void setParameters(PreparedStatement statement) throws SQLException {

    }
    
}
