/*
 * Removes an account's ts_record_mapping rows for a GUD record that have no device record ID, and
 * keeps the rows that do have one. The static execute overloads wrap the IDs in an instance and
 * run it through the inherited executeStatement, with setParameters binding the two values. The
 * executeEnterpriseMigration overloads run the same statement with an
 * EnterpriseMigrationStatementExecutor installed as the thread default, then reset it in finally.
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

public final class DeleteRecordMappingGudRecordIdIfFake extends AbstractUpdateStatement {

    /**
     * The IS NULL test is fixed in the SQL rather than bound. For account 7 and GUD record 42, a
     * row with a null TS_DEVICE_RECORD_ID is deleted, while a row for the same record with device
     * record ID 900 remains. The result counts only the rows with a null ID.
     */
    private final static String s_SQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND(TS_DEVICE_RECORD_ID IS NULL)";

   /* (non-Javadoc)
    * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
    */
   @Override
   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long accountId, 
      long gudRecordId) throws PersistenceException {
      DeleteRecordMappingGudRecordIdIfFake q = new DeleteRecordMappingGudRecordIdIfFake(accountId,gudRecordId);
      return q.executeStatement(false, false);
   }
   
   
   public static int executeEnterpriseMigration(long accountId, 
      long gudRecordId) throws PersistenceException {
        // The executer is installed on the current thread before the statement is built, and the
        // reset in finally runs whether executeStatement returns or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteRecordMappingGudRecordIdIfFake q = new DeleteRecordMappingGudRecordIdIfFake(accountId,gudRecordId);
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
     * @param filter 
     * @return number of records affected. 
     * @throws PersistenceException
     */
    public static int execute(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteRecordMappingGudRecordIdIfFake q = new DeleteRecordMappingGudRecordIdIfFake(accountId, gudRecordId);
        // Identical to the two-argument execute except that the filter is passed to
        // executeStatement.
        return q.executeStatement(filter, false, false);
    }   
    

    /**
     * @param accountId
     * @param gudRecordId
     * @param filter
     * @return number of records affected.
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteRecordMappingGudRecordIdIfFake q = new DeleteRecordMappingGudRecordIdIfFake(accountId, gudRecordId);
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
   

/**
  * Construct a new statement for deleting the record mappings of a GUD record
  * that have no device record ID.
  * 
  * @param accountId        
  * @param gudRecordId        
  */
   public DeleteRecordMappingGudRecordIdIfFake(long accountId, long gudRecordId) {
      m_accountId = accountId;
      m_gudRecordId = gudRecordId;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
      // Only two placeholders exist because the null check needs no parameter, so binding a third
      // index would not match s_SQL.
      statement.setLong(1, m_accountId);
      statement.setLong(2, m_gudRecordId);

   }  
   
   private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=? and(ts_device_record_id is null)");
}
