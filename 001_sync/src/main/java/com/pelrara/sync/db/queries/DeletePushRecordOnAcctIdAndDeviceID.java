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
 * DeletePushRecordOnAcctIdAndDeviceID is an AbstractUpdateStatement subclass
 * for deleting a record from the push table.
 * 
 */
public final class DeletePushRecordOnAcctIdAndDeviceID extends AbstractUpdateStatement
{
    /**
     * Both placeholders are bound in setParameters, in the order account ID then device ID, so a
     * change to this string must keep that order.
     */
    private final static String s_SQL = "DELETE FROM push WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

   /* (non-Javadoc)
    * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
    */
   @Override
   public String getSqlString()
   {
      return s_SQL;
   }
    
   /**
    * Execute the delete push record  SQL with the given parameters on the database. 
    * 
    * @param accountId The Traveler internal account ID.
    * @param deviceId The Traveler internal device ID.
    * 
    * @return The number of rows deleted.
    * 
    * @throws PersistenceException
    */
   public static int execute(
      long accountId, 
      long deviceId) throws PersistenceException
   {
      DeletePushRecordOnAcctIdAndDeviceID q = new DeletePushRecordOnAcctIdAndDeviceID(accountId, deviceId);
      return q.executeStatement(false, false);
   }
   
   public static int executeEnterpriseMigration(
      long accountId, 
      long deviceId) throws PersistenceException
      {
        // The migration executor is set per thread before the statement runs, so only this call
        // and others on the same thread see it until the reset below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeletePushRecordOnAcctIdAndDeviceID q = new DeletePushRecordOnAcctIdAndDeviceID(accountId, deviceId);
        int ret;
        try 
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset is in a finally block so a PersistenceException cannot leave the migration
            // executor in place for later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
   }

    /**
     * @param accountId
     * @param deviceId
     * @param filter
     * @return number of records affected. 
     * @throws PersistenceException
     */
    public static int execute(long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        DeletePushRecordOnAcctIdAndDeviceID q = new DeletePushRecordOnAcctIdAndDeviceID(accountId, deviceId);
        return q.executeStatement(filter, false, false);
    }
    
    
    /**
     * @param accountId
     * @param deviceId
     * @param filter
     * @return number of records affected. 
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeletePushRecordOnAcctIdAndDeviceID q = new DeletePushRecordOnAcctIdAndDeviceID(accountId, deviceId);
        int ret;
        try 
        {
            ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
   }
      
   
   private final long m_accountId;
   private final long m_deviceId;

/**
  * Construct a new statement for deleting a push record.
  * 
  * @param accountId        The Traveler internal account ID.
  * @param deviceId         The Traveler internal device ID.
  */
   public DeletePushRecordOnAcctIdAndDeviceID(long accountId, long deviceId) 
   {
      m_accountId = accountId;
      m_deviceId = deviceId;
   }

   /* (non-Javadoc)
    * @see com.pelrara.sync.db.AbstractStatement#setParameters(java.sql.PreparedStatement)
    */
   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException 
   {
      // JDBC parameter indexes start at 1 and match the order of the ? markers in s_SQL.
      statement.setLong(1, m_accountId);
      statement.setLong(2, m_deviceId);
   }
   
   /**
    * This string differs in form from s_SQL and is not read by any code in this class, so editing
    * s_SQL leaves it unchanged.
    */
   private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(push)where ts_account_id=? and ts_device_id=?");
}
