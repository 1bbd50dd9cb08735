/*
 * Deletes the ts_record_mapping rows that tie one GUD record of an account to one particular
 * device, and leaves that record's mappings on other devices. The static execute overloads
 * construct an instance with the three IDs and delegate to executeStatement inherited from
 * AbstractUpdateStatement, which uses getSqlString and setParameters. The
 * executeEnterpriseMigration overloads wrap the same call between setting and resetting the
 * thread's default StatementExecuter, with the reset in finally.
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

public final class DeleteRecordMappingByGUDRecordIDAndDevice extends AbstractUpdateStatement {

    /**
     * All three columns must match. With account 7, GUD record 42 and device 3, a mapping for
     * record 42 on device 5 stays. The returned count is the number of rows removed, and it is
     * zero if no mapping matches.
     */
    private final static String s_SQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

   /* (non-Javadoc)
    * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
    */
   @Override
   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long accountId, 
      long gudRecordId, long deviceId) throws PersistenceException {
      DeleteRecordMappingByGUDRecordIDAndDevice q = new DeleteRecordMappingByGUDRecordIDAndDevice(accountId,gudRecordId, deviceId);
      return q.executeStatement(false, false);
   }
   
   
   public static int executeEnterpriseMigration(long accountId, 
      long gudRecordId, long deviceId) throws PersistenceException {
        // Installing the migration executer affects the whole thread, so the reset in finally is
        // what keeps statements run later on this thread from using it too.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteRecordMappingByGUDRecordIDAndDevice q = new DeleteRecordMappingByGUDRecordIDAndDevice(accountId, gudRecordId, deviceId);
        int ret;
        try 
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
   }
   
    /**
     * @param accountId
     * @param gudRecordId
     * @param deviceId 
     * @param filter 
     * @return number of records affected. 
     * @throws PersistenceException
     */
    public static int execute(long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteRecordMappingByGUDRecordIDAndDevice q = new DeleteRecordMappingByGUDRecordIDAndDevice(accountId, gudRecordId, deviceId);
        // Runs the same delete, with the caller's ISQLExceptionFilter passed to executeStatement.
        return q.executeStatement(filter, false, false);
    }   
    

    /**
     * @param accountId
     * @param gudRecordId
     * @param deviceId
     * @param filter
     * @return number of records affected.
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long accountId, long gudRecordId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteRecordMappingByGUDRecordIDAndDevice q = new DeleteRecordMappingByGUDRecordIDAndDevice(accountId, gudRecordId, deviceId);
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
   private final long m_gudRecordId;
   private final long m_deviceId;

/**
  * Construct a new statement for deleting the record mapping of a GUD record on a device.
  * 
  * @param accountId        
  * @param gudRecordId        
  * @param deviceId        
  */
   public DeleteRecordMappingByGUDRecordIDAndDevice(long accountId, long gudRecordId, long deviceId) {
      m_accountId = accountId;
      m_gudRecordId = gudRecordId;
      m_deviceId = deviceId;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
      // Parameter indexes 1 to 3 follow the placeholders in s_SQL in order, so adding a column
      // condition means renumbering here as well.
      statement.setLong(1, m_accountId);
      statement.setLong(2, m_gudRecordId);
      statement.setLong(3, m_deviceId);

   }  
   
   /**
    * Computed once at class initialization from a tagged form of the same delete.
    */
   private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
}
