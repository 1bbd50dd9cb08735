/*
 * Inserts one change_history row for an account, holding a device name and a byte payload, while
 * the database fills the TIME column from its own clock. Each static execute method builds an
 * instance and calls the inherited executeStatement, which takes the dialect text from
 * getSqlString and binds values through setParameters. The executeEnterpriseMigration variants
 * make an EnterpriseMigrationStatementExecutor the thread's default executer for that one call.
 * Overloads taking an ISQLExceptionFilter pass it on to executeStatement.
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
public final class ChangeHistoryInsert extends AbstractUpdateStatement {
    /**
     * The four texts differ only in the timestamp keyword: DB2 and Cloudscape write current
     * timestamp with a space, and SQL Server and MySQL write current_timestamp, so the caller
     * never supplies the time.
     */
    private static final String s_SQLDB2 = "INSERT INTO change_history (TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,current timestamp ,?,?)";
    private static final String s_SQLServer = "INSERT INTO change_history (TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,current_timestamp ,?,?)";
    private static final String s_SQLCloudscape = "INSERT INTO change_history (TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,current timestamp ,?,?)";
    private static final String s_MySQL = "INSERT INTO change_history (TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,current_timestamp ,?,?)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(CHANGE_HISTORY)(TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,@sysdate,?,?)");

    /**
     * (Sub-)class instances must implement this method
     */
    @Override
    public String getSqlString() {
        // The checks run in a fixed order: SQL Server, then MySQL, then Cloudscape. Any product
        // that none of them matches gets the DB2 text.
        if (isSQLServer()) {
           return s_SQLServer;
        }
        else if (isMySQL()) {
           return s_MySQL;
        }
        else if (isCloudscape()) {
           return s_SQLCloudscape;
        }
        return s_SQLDB2;
    }
    
    /**
     * 
     * @param accountId
     * @param ts_Device_Name
     * @param data
     * @return number of rows inserted (0 or 1)
     * @throws PersistenceException
     */
    	    
    public static int execute(long accountId
	     , String ts_Device_Name
	     , byte[] data) throws PersistenceException {
        ChangeHistoryInsert q = new ChangeHistoryInsert(accountId
	     , ts_Device_Name
	     , data);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long accountId
	     , String ts_Device_Name
	     , byte[] data) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // The executer is set before the try, and the reset sits in finally, so the thread default
        // is reset even when executeStatement throws.
        ChangeHistoryInsert q = new ChangeHistoryInsert(accountId
	     , ts_Device_Name
	     , data);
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

    public static int execute(long accountId
	     , String ts_Device_Name
	     , byte[] data, ISQLExceptionFilter filter) throws PersistenceException {
        ChangeHistoryInsert q = new ChangeHistoryInsert(accountId
	     , ts_Device_Name
	     , data);
        // This works like the three-argument execute, but it hands the filter to executeStatement
        // along with the same two false flags.
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId
	     , String ts_Device_Name
	     , byte[] data, ISQLExceptionFilter filter) throws PersistenceException {
        // Use the enterprise migration executor for this thread while the statement runs
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ChangeHistoryInsert q = new ChangeHistoryInsert(accountId
	     , ts_Device_Name
	     , data);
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
	  
         private final String m_ts_Device_Name;
	  
         private final byte[] m_data;
	  
    /**
     * The arguments are kept as given. The byte array is held by reference, so any change the
     * caller makes to it before execution reaches the bound value.
     */
    public ChangeHistoryInsert(long accountId
	     , String ts_Device_Name
	     , byte[] data) {
        m_accountId = accountId;
	  
        m_ts_Device_Name = ts_Device_Name;
	  
        m_data = data;
	  
    }
    
	  
	  

    
     /**
      * Setup the statement input parameters
      * @param statement
      * @throws SQLException
      */
     @Override
     protected void setParameters(PreparedStatement statement) throws SQLException {
                // The parameter indexes follow the placeholder order of every dialect text: 1 is
                // the account id, 2 the device name and 3 the payload. TIME has no placeholder
                // because the SQL fills it.
                statement.setLong(1,
		m_accountId	    );
                statement.setString(2,
		m_ts_Device_Name	    );
                statement.setBytes(3,
		m_data	    );

    }
    
}
