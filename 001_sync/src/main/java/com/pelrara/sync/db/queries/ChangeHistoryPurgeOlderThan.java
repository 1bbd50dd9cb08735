package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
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
public final class ChangeHistoryPurgeOlderThan extends AbstractUpdateStatement {
    /**
     * One statement serves every dialect: it deletes every history row, for all accounts, whose
     * TIME is strictly earlier than the bound time.
     */
    private static final String s_SQL = "DELETE FROM change_history WHERE TIME<?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(CHANGE_HISTORY)where TIME<?");

    /**
     * (Sub-)class instances must implement this method
     */
    @Override
    public String getSqlString() {
       return s_SQL;
    }
    
    /**
     * 
     * @param purgeTime
     * @return number of rows deleted
     * @throws PersistenceException
     */
    	    
    public static int execute(java.sql.Timestamp purgeTime) throws PersistenceException {
        ChangeHistoryPurgeOlderThan q = new ChangeHistoryPurgeOlderThan(purgeTime);
        // Returns how many rows were deleted; zero when nothing is older than the cutoff.
        return q.executeStatement(false, false);
    }

    /**
     * Installs the migration executor for this thread and removes it in finally even if the delete
     * throws.
     */
    public static int executeEnterpriseMigration(java.sql.Timestamp purgeTime) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        ChangeHistoryPurgeOlderThan q = new ChangeHistoryPurgeOlderThan(purgeTime);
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

    public static int execute(java.sql.Timestamp purgeTime, ISQLExceptionFilter filter) throws PersistenceException {
        ChangeHistoryPurgeOlderThan q = new ChangeHistoryPurgeOlderThan(purgeTime);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(java.sql.Timestamp purgeTime, ISQLExceptionFilter filter) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        ChangeHistoryPurgeOlderThan q = new ChangeHistoryPurgeOlderThan(purgeTime);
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

         private final java.sql.Timestamp m_purgeTime;
	  
    public ChangeHistoryPurgeOlderThan(java.sql.Timestamp purgeTime) {
        m_purgeTime = purgeTime;
	  
    }
    
	  

    
     /**
      * Setup the statement input parameters
      * @param statement
      * @throws SQLException
      */
     @Override
     protected void setParameters(PreparedStatement statement) throws SQLException {
                // A row stamped exactly at the purge time survives, because the comparison is
                // strict.
                statement.setTimestamp(1,
		m_purgeTime	    );

    }
    
}
