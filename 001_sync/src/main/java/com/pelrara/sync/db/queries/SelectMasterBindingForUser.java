/*
 * Reads the bind rows for one account whose device id is 1, locking them for update, and maps each
 * to a ResultRow of server id, version, lock time and lock type. Static helpers build a query, run
 * executeStatement with the configured NTS_DB_AUTO_COMMIT flag, then return the first row, a list
 * or an array. The EnterpriseMigration variants install a thread-default executor around execution
 * and restore it in a finally block. nextRow walks one instance's results through an iterator
 * created on first use.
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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/*
select
	SERVER_ID, SERVER_VERSION, LOCKED, LOCK_TYPE
from
	@tab(BIND)@forupdate(
where
	ACCOUNT_ID=? AND DEVICE_ID=1
)
*/
public final class SelectMasterBindingForUser extends AbstractListSelectStatement<SelectMasterBindingForUser.ResultRow>
{
  // SQL code for DB2 server
	private static final String s_SQLDB2 = "SELECT SERVER_ID,SERVER_VERSION,LOCKED,LOCK_TYPE FROM bind WHERE ACCOUNT_ID=? AND DEVICE_ID=1 FOR UPDATE";
	// SQL code for Microsoft SQL Server
	private static final String s_SQLServer = "SELECT SERVER_ID,SERVER_VERSION,LOCKED,LOCK_TYPE FROM bind with(rowlock, updlock) WHERE ACCOUNT_ID=? AND DEVICE_ID=1";
	// SQL code for Cloudscape
	private static final String s_SQLCloudscape = "SELECT SERVER_ID,SERVER_VERSION,LOCKED,LOCK_TYPE FROM bind WHERE ACCOUNT_ID=? AND DEVICE_ID=1 FOR UPDATE";
	// SQL code for MySQL
	private static final String s_MySQL = "SELECT SERVER_ID,SERVER_VERSION,LOCKED,LOCK_TYPE FROM bind WHERE ACCOUNT_ID=? AND DEVICE_ID=1 FOR UPDATE";
	/**
	 * Derived once at class load from the template form of the query; buildResultRowObject uses it
	 * to pick the calendar for the lock timestamp.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select server_id,server_version,locked,lock_type from @tab(BIND)@forupdate(where ACCOUNT_ID=? AND DEVICE_ID=1)");

    public String getSqlString() {
		// SQL Server is tested first, then MySQL; any dialect that is none of these nor Cloudscape
		// gets the DB2 text. SQL Server takes its row locks through a table hint instead of a
		// trailing FOR UPDATE.
		if ( isSQLServer() ) {
			return s_SQLServer;
		}
		if ( isMySQL() ) {
			return s_MySQL;
		}
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

  /**
   * Created by the first nextRow call and kept, so later calls advance through the same rows
   * instead of restarting.
   */
  private Iterator<ResultRow> s_it = null;
  private final long m_accountid;
  
  public static final class ResultRow implements Cloneable
  {
    public long  serverId;
    public long  version;
    public Timestamp  locked;
    public int   lockType;
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("serverId=").append(serverId).append("\n");
      buf.append("version=").append(version).append("\n");
      buf.append("locked=").append(locked).append("\n");
      buf.append("lockType=").append(lockType);
      return buf.toString();
    }
    
    /**
     * Object.clone is shallow, so the copy shares the original's Timestamp object.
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
   * Columns are read by position in SELECT order: 1 server id, 2 version, 3 lock time, 4 lock
   * type. A null result set yields null rather than a row.
   */
  protected ResultRow buildResultRowObject(ResultSet rs) throws java.sql.SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) {
      return null;
    }
    rrow.serverId = rs.getLong(1);
    rrow.version = rs.getLong(2);
    // The timestamp is read in the time zone of the calendar SqlCalendarUtils gives for this
    // table, not the JVM default that the one-argument getTimestamp would use.
    rrow.locked = rs.getTimestamp(3, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
    rrow.lockType = rs.getInt(4);
    return rrow;
  }
  
  public static ResultRow getOneRow(long accountid)
    throws PersistenceException
  {
    SelectMasterBindingForUser q = new SelectMasterBindingForUser(accountid);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    // First row, or null when the account has no matching row; any further rows are left unread.
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration(long accountid) throws PersistenceException
  {
    // The executor is set before the try but reset in finally, so the thread's default is restored
    // even if execution throws; nextRow runs after the reset, on the already executed query.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectMasterBindingForUser q = new SelectMasterBindingForUser(accountid);

    try {
      q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  public static ResultRow[] getArray(long accountid)
    throws PersistenceException 
  {
    List<ResultRow> v = getArrayList(accountid);
    // The array is sized from the list, so an empty result gives a zero-length array.
    return v.toArray(new ResultRow[v.size()]);
  }
  
  public static List<ResultRow> getArrayList(long accountid)
    throws PersistenceException
  {
    SelectMasterBindingForUser q = new SelectMasterBindingForUser(accountid);
    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
    return q.getResults();
  }
  
    public void execute() throws PersistenceException
    {

         executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );

    }

  public static List<ResultRow> getArrayListEnterpriseMigration(long accountid)
    throws PersistenceException
    {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      SelectMasterBindingForUser q = new SelectMasterBindingForUser(accountid);

      try {
       q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
      } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.getResults();
    }

  public SelectMasterBindingForUser(long accountid)
  {
    m_accountid = accountid;
  }
  
  protected void setParameters(PreparedStatement statement) throws SQLException 
  {
    // Index 1 binds the single ACCOUNT_ID placeholder; DEVICE_ID is a literal in the SQL text.
    statement.setLong(1,m_accountid);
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
