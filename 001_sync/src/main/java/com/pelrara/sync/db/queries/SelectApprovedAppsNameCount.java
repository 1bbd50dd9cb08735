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
 * 	SELECT count(*) 
 * 	  FROM @tab(approvedapps) 
 * 	 WHERE upper(name) LIKE upper(?) 
 * 	   AND orgid = ? 
 * 	   AND ostype LIKE ?
 * </pre>
 **/
public final class SelectApprovedAppsNameCount
   extends AbstractListSelectStatement<SelectApprovedAppsNameCount.ResultRow> {

   /** This provides access to result data values. **/
   public static final class ResultRow
      implements Cloneable {

      public long count;

      public String toString() {
         return "count=" + count;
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

      // COUNT(*) always returns exactly one row, and the value is 0 when nothing matches.
      rrow.count = rs.getLong(1);

      return rrow;
   }

   /**
    * This is used to get the result data set as one row,
    * It is suitable for queries that yield either no data or 
    * a single row.
    * Extraneous data is effectivly discarded.
    * 
    **/
   public static ResultRow getOneRow(final String name,final long orgID,final String osType)
      throws PersistenceException {

      SelectApprovedAppsNameCount q = new SelectApprovedAppsNameCount(name,orgID,osType);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
      // A count query yields exactly one row, so the null "no rows" result should not occur here.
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
   public static ResultRow getOneRowEnterpriseMigration(final String name,final long orgID,final String osType)
      throws PersistenceException {

         // The executer is set before the query runs and reset in the finally block, so a failure
         // cannot leave it installed on this thread.
         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         
   		  SelectApprovedAppsNameCount q = new SelectApprovedAppsNameCount(name,orgID,osType);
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
    *  <tt>getArrayList().toArray(new SelectApprovedAppsNameCount.ResultRow[v.size()]);</tt>
    **/
   public static ResultRow[] getArray(final String name,final long orgID,final String osType)
      throws PersistenceException {
      List<ResultRow> v = getArrayList(name,orgID,osType);
      // The returned array holds the single count row.
      return v.toArray(new ResultRow[v.size()]);
   }

   /**
    * This is used to get the result data as an ArrayList.
    * It is suitable for queries that yield a small number of rows.
    **/
   public static List<ResultRow> getArrayList(final String name,final long orgID,final String osType)
      throws PersistenceException {

      SelectApprovedAppsNameCount q = new SelectApprovedAppsNameCount(name,orgID,osType);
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
    *       SelectApprovedAppsNameCount q = new SelectApprovedAppsNameCount(name,orgID,osType);
    *       q.execute();
    *       SelectApprovedAppsNameCount.ResultRow rrow = null;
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
   public static List<ResultRow> getArrayListEnterpriseMigration(final String name,final long orgID,final String osType)
      throws PersistenceException {

         StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
         
   		  SelectApprovedAppsNameCount q = new SelectApprovedAppsNameCount(name,orgID,osType);
         try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
         } finally
         {
            StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         
   		  return q.getResults();
   }

   /**
    * name is used as a LIKE pattern compared in upper case, so "%" and "_" in a plain name act as
    * wildcards rather than literal characters.
    */
   public SelectApprovedAppsNameCount(final String name,final long orgID,final String osType) 
   {
      m_name = name;
      m_orgID = orgID;
      m_osType = osType;
   }


   /**
    * The bind order must follow the placeholders in s_SQL: name pattern, orgid, ostype pattern.
    */
   protected void setParameters(PreparedStatement statement)
      throws SQLException {
		statement.setString(1,m_name);
		statement.setLong(2,m_orgID);
		// ostype is matched with LIKE without UPPER, so its case follows the database collation,
		// and "%" matches every ostype.
		statement.setString(3,m_osType);
   }


   /**
    * Placeholder order: 1 is the name pattern, 2 is orgid, 3 is the ostype pattern.
    */
   private static final String s_SQL = "SELECT COUNT(*)FROM approvedapps WHERE UPPER(NAME)LIKE UPPER(?)AND ORGID=? AND OSTYPE LIKE ?";
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(APPROVEDAPPS)WHERE UPPER(NAME)LIKE UPPER(?)AND ORGID=? AND OSTYPE LIKE ?");

	public String getSqlString()
	{
      return s_SQL;
	}

   /**
    * This iterator belongs to one instance, so each query object can be iterated only once.
    */
   private Iterator<ResultRow> s_it = null;
   private final String m_name;
   private final long m_orgID;
   private final String m_osType;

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
