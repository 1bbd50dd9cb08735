package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * 	SELECT devpNotifyAddress 
 * 	  FROM @tab(approvalnotifynames) 
 * </pre>
 **/
public final class SelectApprovalNotifyNames
   extends AbstractListSelectStatement<SelectApprovalNotifyNames.ResultRow> {

   /** This provides access to result data values. **/
   public static final class ResultRow
      implements Cloneable {

      /** column DEVPNOTIFYADDRESS **/
      public String approval_notify_name;

      public String toString() {
         return "approval_notify_name=" + approval_notify_name;
      }

      public ResultRow copy() {
         try {
            // Cloneable is implemented, so this shallow copy should always succeed; the null
            // return is reached only if that interface is removed.
            return (ResultRow)clone();
         } catch (CloneNotSupportedException ex) {
            return null;
         }
      }
   }

   /**
    * This builds result objects from the jdbc resultset.
    **/
   protected ResultRow buildResultRowObject(ResultSet rs)
      throws SQLException {
      ResultRow rrow = new ResultRow();
      if(null == rs) {
         return null;
      }

      // Position 1 is the only column in the select list; a SQL NULL address stays null.
      rrow.approval_notify_name = rs.getString(1);

      return rrow;
   }

   /**
    * This is used to get the result data set as one row,
    * It is suitable for queries that yield either no data or 
    * a single row.
    * Extraneous data is effectivly discarded.
    * 
    **/
   public static ResultRow getOneRow()
      throws PersistenceException {

      SelectApprovalNotifyNames q = new SelectApprovalNotifyNames();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
      // Only the first address is returned; the table may hold more, and those are dropped.
      return q.nextRow();
   }

   /**
    * This is used to get the result data set as one row,
    * It is suitable for queries that yield either no data or 
    * a single row.
    * Extraneous data is effectively discarded.
    *
    * The query runs with the EnterpriseMigrationStatementExecutor as the
    *    thread's default statement executer.
    *
    **/
   public static ResultRow getOneRowEnterpriseMigration()
      throws PersistenceException {

         // The executer is set before the query runs and reset in the finally block, so a failure
         // cannot leave it installed on this thread.
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         
   		  SelectApprovalNotifyNames q = new SelectApprovalNotifyNames();
         try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
         } finally
         {
            StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         
   		  // The reset happens before rows are read, so nextRow must serve results already held in
   		  // memory.
   		  return q.nextRow();
   		  
   }

   /**
    * This is used to get the result data as an array.
    * It is suitable for queries that yield a small number of rows.
    * It is effectivly the same as 
    *  <tt>getArrayList().toArray(new SelectApprovalNotifyNames.ResultRow[v.size()]);</tt>
    **/
   public static ResultRow[] getArray()
      throws PersistenceException {
      List<ResultRow> v = getArrayList();
      // Passing an array of the exact size lets toArray fill it in place; no rows gives an array
      // of length zero.
      return v.toArray(new ResultRow[v.size()]);
   }

   /**
    * This is used to get the result data as an ArrayList.
    * It is suitable for queries that yield a small number of rows.
    **/
   public static List<ResultRow> getArrayList()
      throws PersistenceException {

      SelectApprovalNotifyNames q = new SelectApprovalNotifyNames();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
      return q.getResults();
   }




   /**
    * This is used to execute the statement.
    * Each result row can be iterated through the nextRow() method.
    *
    * The example below shows howto use it.
    *  
    * <pre>
    *       SelectApprovalNotifyNames q = new SelectApprovalNotifyNames();
    *       q.execute();
    *       SelectApprovalNotifyNames.ResultRow rrow = null;
    *       while((rrow = q.nextRow()) != null) {
    *         // each row is processed here;
    *       }
    * </pre>
    *
    * @see #nextRow()
    **/
   public void execute()
      throws PersistenceException {
      executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
   }


   /**
    * This is used to get the result data as an ArrayList.
    * It is best used for queries that yield a small number of rows.
    *
    * The query runs with the EnterpriseMigrationStatementExecutor as the
    *    thread's default statement executer.
    *
    **/
   public static List<ResultRow> getArrayListEnterpriseMigration()
      throws PersistenceException {

         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         
   		  SelectApprovalNotifyNames q = new SelectApprovalNotifyNames();
         try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
         } finally
         {
            StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         
   		  return q.getResults();
   }


   /**
    * The statement has no placeholders, so there is nothing to bind.
    */
   protected void setParameters(PreparedStatement statement)
      throws SQLException {
   }


   /**
    * The column DEVPNOTIFYADDRESS is mapped to the field approval_notify_name.
    */
   private static final String s_SQL = "SELECT DEVPNOTIFYADDRESS FROM approvalnotifynames ";
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT devpnotifyaddress FROM @tab(APPROVALNOTIFYNAMES)");

	public String getSqlString()
	{
      return s_SQL;
	}

   /**
    * This iterator belongs to one instance, so each query object can be iterated only once.
    */
   private Iterator<ResultRow> s_it = null;

   /**
    * This is used to iterate through each result row.
    *
    * This method will return each database row sequentially starting when it
    * is first called.
    * When there are no more rows it will return null.
    * 
    * @see #execute()
    **/
   public ResultRow nextRow() {
      // The iterator is created lazily on the first call, so execute must already have run.
      if(s_it == null) {
         s_it = this.getResults().iterator();
      }
      if(!s_it.hasNext()) {
         return null;
      } 
      return s_it.next();
   }

}
