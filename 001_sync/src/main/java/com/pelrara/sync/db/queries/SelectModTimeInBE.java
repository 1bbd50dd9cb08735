/*
 * Looks up the ts_gud_timestamp row for one account and one record id and returns its four long
 * columns as ResultRow objects. The query text is chosen by database dialect, and only the
 * Cloudscape form differs, by forcing a specific index. Static helpers construct a query, execute
 * it with the configured NTS_DB_AUTO_COMMIT flag and return the first row, a list or an array. The
 * EnterpriseMigration variants install a thread-default executor only while executing and reset it
 * in a finally block. nextRow iterates one instance's results through an iterator created on first
 * use.
 */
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

/*
select
	TS_MOD_TIME_IN_BE, TS_MOD_TIME_IN_GUD, TS_FOLDER_GUD_RECORD_ID, TS_CACHE2
from
	ts_gud_timestamp @derbyindex(IDX_TS_GUD_TSTAMP_2)
where ( ts_account_id=? ) and ( ts_gud_record_id=? )
*/
public final class SelectModTimeInBE extends AbstractListSelectStatement<SelectModTimeInBE.ResultRow>
{
  // SQL code for DB2 server
	private static final String s_SQLDB2 = "SELECT TS_MOD_TIME_IN_BE,TS_MOD_TIME_IN_GUD,TS_FOLDER_GUD_RECORD_ID,TS_CACHE2 FROM ts_gud_timestamp WHERE(TS_ACCOUNT_ID=?)AND(TS_GUD_RECORD_ID=?)";
	// SQL code for Microsoft SQL Server
	private static final String s_SQLServer = "SELECT TS_MOD_TIME_IN_BE,TS_MOD_TIME_IN_GUD,TS_FOLDER_GUD_RECORD_ID,TS_CACHE2 FROM ts_gud_timestamp WHERE(TS_ACCOUNT_ID=?)AND(TS_GUD_RECORD_ID=?)";
	// SQL code for Cloudscape
	private static final String s_SQLCloudscape = "SELECT TS_MOD_TIME_IN_BE,TS_MOD_TIME_IN_GUD,TS_FOLDER_GUD_RECORD_ID,TS_CACHE2 FROM ts_gud_timestamp  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE(TS_ACCOUNT_ID=?)AND(TS_GUD_RECORD_ID=?)";
	// SQL code for MySQL
	private static final String s_MySQL = "SELECT TS_MOD_TIME_IN_BE,TS_MOD_TIME_IN_GUD,TS_FOLDER_GUD_RECORD_ID,TS_CACHE2 FROM ts_gud_timestamp WHERE(TS_ACCOUNT_ID=?)AND(TS_GUD_RECORD_ID=?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_mod_time_in_be,ts_mod_time_in_gud,ts_folder_gud_record_id,ts_cache2 from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_2)where(ts_account_id=?)and(ts_gud_record_id=?)");

    @Override
    public String getSqlString() {
		// The --DERBY-PROPERTIES comment in the Cloudscape text pins index IDX_TS_GUD_TSTAMP_2,
		// and the \r ends that comment line so the WHERE clause is still parsed as SQL. The SQL
		// Server, MySQL and DB2 texts are identical.
		if ( isSQLServer() ) {
			return s_SQLServer;
		}
		if ( isMySQL() ) {
			return s_MySQL;
		}
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

  /**
   * Set on the first nextRow call and reused, so repeated calls return rows in order and then null
   * on every later call.
   */
  private Iterator<ResultRow> s_it = null;
  /**
   * Held for setParameters, which binds these two values in WHERE-clause order.
   */
  private final long m_ACCOUNTID;
  private final long m_gudRecordID;
  
  public static final class ResultRow implements Cloneable
  {
    public long  tsModTimeInBe;
    public long  tsModTimeInGud;
    public long  tsFolderGudRecordID;
    public long  tsCache2;
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("tsModTimeInBe=").append(tsModTimeInBe).append("\n");
      buf.append("tsModTimeInGud=").append(tsModTimeInGud).append("\n");
      buf.append("tsFolderGudRecordID=").append(tsFolderGudRecordID).append("\n");
      buf.append("tsCache2=").append(tsCache2);
      return buf.toString();
    }
    
    /**
     * Every field is a primitive long, so the shallow clone is already fully independent of the
     * original.
     */
    public ResultRow copy()
    {
      try {
        return (ResultRow)clone();
      }
      catch(CloneNotSupportedException e) {
      }
      // Should never come here since there implemented the cloneable interface
      return null;
    }
  }

  /**
   * Columns are read by position in SELECT order; a null result set yields null instead of a row.
   */
  protected ResultRow buildResultRowObject(ResultSet rs) throws java.sql.SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) {
      return null;
    }
    // getLong returns 0 for an SQL NULL, so a missing value cannot be told apart from a stored 0
    // here.
    rrow.tsModTimeInBe = rs.getLong(1);
    rrow.tsModTimeInGud = rs.getLong(2);
    rrow.tsFolderGudRecordID = rs.getLong(3);
    rrow.tsCache2 = rs.getLong(4);
    return rrow;
  }
  
  public static ResultRow getOneRow(long ACCOUNTID, long gudRecordID)
    throws PersistenceException
  {
    SelectModTimeInBE q = new SelectModTimeInBE(ACCOUNTID, gudRecordID);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    // Returns the first matching row, or null when the account has no row for this record id.
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long gudRecordID) throws PersistenceException
  {
    // Set before the try, reset in finally, so a failed execution still leaves the thread's
    // default executor restored; nextRow then reads the executed query after the reset.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectModTimeInBE q = new SelectModTimeInBE(ACCOUNTID, gudRecordID);

    try {
      q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  public static ResultRow[] getArray(long ACCOUNTID, long gudRecordID)
    throws PersistenceException 
  {
    List<ResultRow> v = getArrayList( ACCOUNTID, gudRecordID);
    // The array is sized from the list, so an empty result gives a zero-length array.
    return v.toArray(new ResultRow[v.size()]);
  }
  
  public static List<ResultRow> getArrayList(long ACCOUNTID, long gudRecordID)
    throws PersistenceException
  {
    SelectModTimeInBE q = new SelectModTimeInBE(ACCOUNTID, gudRecordID);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    return q.getResults();
  }
  
    public void execute() throws PersistenceException
    {

         executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );

    }

  public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long gudRecordID)
    throws PersistenceException
    {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SelectModTimeInBE q = new SelectModTimeInBE(ACCOUNTID, gudRecordID);

      try {
       q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
      } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.getResults();
    }

  public SelectModTimeInBE(long ACCOUNTID, long gudRecordID)
  {
    m_ACCOUNTID = ACCOUNTID;
    m_gudRecordID = gudRecordID;
  }
  
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Account id goes to placeholder 1 and record id to placeholder 2; swapping them would quietly
    // match other rows.
    statement.setLong(1,m_ACCOUNTID);
    statement.setLong(2,m_gudRecordID);
  }
  
  public ResultRow nextRow()
  {
    if (s_it == null) {
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext()) {
      return null;
    }

    return s_it.next();
  }
}
