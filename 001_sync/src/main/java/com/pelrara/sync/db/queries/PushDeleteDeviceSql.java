/*
 * Deletes the push rows for one account and device pair. Both ids are held in final fields and
 * bound in setParameters. The static execute methods construct an instance and return the result
 * of executeStatement. The EnterpriseMigration variants set an
 * EnterpriseMigrationStatementExecutor as the thread default for the run and reset it in finally.
 * The filter overloads pass an ISQLExceptionFilter to executeStatement.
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

public final class PushDeleteDeviceSql extends AbstractUpdateStatement
{
	/**
	 * Both conditions must hold, so only rows for that device under that account go. For example,
	 * account 7 and device 3 leave account 7's rows for device 4 untouched.
	 */
	private static final String s_SQL = 
          "DELETE FROM push " +
          "WHERE TS_ACCOUNT_ID=? "+
          "AND TS_DEVICE_ID=?" ;
    
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(PUSH)where ts_account_id=? and ts_device_id=?");

	public String getSqlString() 
    {
	      return s_SQL; 
    }

	/**
     * 
     * @param accountid
     * @param deviceid 
     */
	public static int execute(long accountid, long deviceid) throws PersistenceException 
    {
		PushDeleteDeviceSql q = new  PushDeleteDeviceSql(accountid, deviceid);
        return q.executeStatement(false, true);
    }

	/**
     * 
     * @param accountid
     * @param deviceid 
     */
	public static int executeEnterpriseMigration(long accountid, long deviceid) throws PersistenceException 
    {
        // Set before the statement is created and run, so this delete goes through the migration
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
        
		PushDeleteDeviceSql q = new  PushDeleteDeviceSql(accountid, deviceid);
        int ret;
        try
        {
        	ret = q.executeStatement(false, true);
        } finally
        {
	        // In finally so the thread default is reset whether the delete succeeds or throws.
	        StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    
    /**
     * 
     * @param accountid
     * @param deviceid 
     */
	public static int execute(long accountid, long deviceid, ISQLExceptionFilter filter) throws PersistenceException 
    {
		  PushDeleteDeviceSql q = new  PushDeleteDeviceSql(accountid, deviceid);
          // Unlike the plain overload, this passes the filter to executeStatement.
          return q.executeStatement(filter, false, true);
    }

    
	/**
     * 
     * @param accountid
     * @param deviceid 
     */
	public static int executeEnterpriseMigration(long accountid, long deviceid, ISQLExceptionFilter filter) throws PersistenceException 
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
        
		PushDeleteDeviceSql q = new  PushDeleteDeviceSql(accountid, deviceid);
        int ret;
        try
        {
        	ret = q.executeStatement(filter, false, true);
        } finally
        {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    private final long m_accountid;
    
    private final long m_deviceid;
  
    /**
     * Constructor.
     * @param accountid
     * @param deviceid
     */
    public PushDeleteDeviceSql(long accountid, long deviceid)
    {
    	  m_accountid = accountid;
          m_deviceid = deviceid;
    }

	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		      // The bind order follows the placeholders: index 1 is the account id and index 2 is
		      // the device id. Swapping them would match a different pair.
		      statement.setLong( 1,  m_accountid);
		      statement.setLong( 2,  m_deviceid);

	}


}
