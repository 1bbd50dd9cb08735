/*
 * Deletes every ts_record_mapping row of one account that points at a given GUD record, on all
 * devices. Each static entry point builds an instance holding the two IDs, and the inherited
 * executeStatement runs s_SQL after setParameters binds them. The executeEnterpriseMigration
 * variants first install an EnterpriseMigrationStatementExecutor as the thread's default executer
 * and restore the default in a finally block, so it does not carry over to later statements on the
 * same thread.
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

public final class DeleteRecordMappingByGUDRecordID extends AbstractUpdateStatement {

    /**
     * There is no device condition, so with account 7 and GUD record 42 every mapping row for that
     * record on any device of account 7 is removed. The returned count can therefore exceed one,
     * and zero means nothing matched.
     */
    private final static String s_SQL = "DELETE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";

   /* (non-Javadoc)
    * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
    */
   @Override
   public String getSqlString() {
      return s_SQL;
   }

   public static int execute(long accountId, 
      long gudRecordId) throws PersistenceException {
      DeleteRecordMappingByGUDRecordID q = new DeleteRecordMappingByGUDRecordID(accountId,gudRecordId);
      return q.executeStatement(false, false);
   }
   
   
   public static int executeEnterpriseMigration(long accountId, 
      long gudRecordId) throws PersistenceException {
        // The executer is set before the try and reset in finally, so it applies only to this one
        // statement, even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteRecordMappingByGUDRecordID q = new DeleteRecordMappingByGUDRecordID(accountId,gudRecordId);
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
        DeleteRecordMappingByGUDRecordID q = new DeleteRecordMappingByGUDRecordID(accountId, gudRecordId);
        // The filter is passed to executeStatement along with the same two flags as the unfiltered
        // overload.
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
        DeleteRecordMappingByGUDRecordID q = new DeleteRecordMappingByGUDRecordID(accountId, gudRecordId);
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
  * Construct a new statement for deleting the record mappings of a GUD record.
  * 
  * @param accountId        
  * @param gudRecordId        
  */
   public DeleteRecordMappingByGUDRecordID(long accountId, long gudRecordId) {
      m_accountId = accountId;
      m_gudRecordId = gudRecordId;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
      // Bind positions must follow the placeholder order in s_SQL: account first, GUD record
      // second.
      statement.setLong(1, m_accountId);
      statement.setLong(2, m_gudRecordId);

   }  
   
   private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=?");
}
