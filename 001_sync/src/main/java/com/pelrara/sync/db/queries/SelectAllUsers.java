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
 * 	SELECT username,account_id,orgid,fullname,ustate,fmailserver,fmailfile 
 * 	  FROM @tab(USERS) 
 * </pre>
 **/
public final class SelectAllUsers
   extends AbstractListSelectStatement<SelectAllUsers.ResultRow> {

   /** This provides access to result data values. **/
   public static final class ResultRow
      implements Cloneable {

      /** column USERNAME **/
      public String user_name;
      /** column ACCOUNT_ID **/
      public long account_id;
      /** column ORGID **/
      public long orgid;
      /** column FULLNAME **/
      public String full_name;
      /** column USTATE **/
      public int ustate;
      /** column FMAILSERVER **/
      public String fmail_server;
      /** column FMAILFILE **/
      public String fmail_file;

      public String toString() {
         return "user_name=" + user_name +
                "\naccount_id=" + account_id +
                "\norgid=" + orgid +
                "\nfull_name=" + full_name +
                "\nustate=" + ustate +
                "\nfmail_server=" + fmail_server +
                "\nfmail_file=" + fmail_file;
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

      // Columns are read by position, so this order must match the select list in s_SQL: username,
      // account_id, orgid, fullname, ustate, fmailserver, fmailfile.
      rrow.user_name = rs.getString(1);
      // A SQL NULL in a numeric column is read as 0, so a null and a real zero look the same here.
      rrow.account_id = rs.getLong(2);
      rrow.orgid = rs.getLong(3);
      rrow.full_name = rs.getString(4);
      rrow.ustate = rs.getInt(5);
      rrow.fmail_server = rs.getString(6);
      rrow.fmail_file = rs.getString(7);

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

      SelectAllUsers q = new SelectAllUsers();
      // The second argument is true in every entry point of this class; only the first argument
      // comes from configuration.
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
      // Only the first row is kept and any further rows are dropped; on an empty table this
      // returns null.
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

         // The executer is set before the query runs and reset in the finally block, so an
         // exception during execution cannot leave it installed on this thread.
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         
   		  SelectAllUsers q = new SelectAllUsers();
         try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
         } finally
         {
            StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         
   		  // The reset happens before rows are read, so nextRow must work only from results already
   		  // held in memory.
   		  return q.nextRow();
   		  
   }

   /**
    * This is used to get the result data as an array.
    * It is suitable for queries that yield a small number of rows.
    * It is effectivly the same as 
    *  <tt>getArrayList().toArray(new SelectAllUsers.ResultRow[v.size()]);</tt>
    **/
   public static ResultRow[] getArray()
      throws PersistenceException {
      List<ResultRow> v = getArrayList();
      // Passing an array of the exact size lets toArray fill it in place; an empty result gives an
      // array of length zero.
      return v.toArray(new ResultRow[v.size()]);
   }

   /**
    * This is used to get the result data as an ArrayList.
    * It is suitable for queries that yield a small number of rows.
    **/
   public static List<ResultRow> getArrayList()
      throws PersistenceException {

      SelectAllUsers q = new SelectAllUsers();
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
      // Every row of the users table is loaded into memory at once, because the query has no WHERE
      // clause.
      return q.getResults();
   }




   /**
    * This is used to execute the statement.
    * Each result row can be iterated through the nextRow() method.
    *
    * The example below shows howto use it.
    *  
    * <pre>
    *       SelectAllUsers q = new SelectAllUsers();
    *       q.execute();
    *       SelectAllUsers.ResultRow rrow = null;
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
         
   		  SelectAllUsers q = new SelectAllUsers();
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


   private static final String s_SQL = "SELECT USERNAME,ACCOUNT_ID,ORGID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE FROM users ";
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT username,account_id,orgid,fullname,ustate,fmailserver,fmailfile FROM @tab(USERS)");

	public String getSqlString()
	{
      return s_SQL;
	}

   /**
    * This iterator belongs to one instance, so each query object can be iterated only once; later
    * calls keep returning null.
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
      // The iterator is created lazily on the first call, so execute must already have run or the
      // results will be empty.
      if(s_it == null) {
         s_it = this.getResults().iterator();
      }
      if(!s_it.hasNext()) {
         return null;
      } 
      return s_it.next();
   }

}
