/*
 * Looks up TS_DEVICE_NAME in ts_sync_timestamp for one pair of account id and device id, choosing
 * the SQL text by database dialect. setParameters binds the account id to the first placeholder
 * and the device id to the second, and buildResultRowObject copies the name into a ResultRow.
 * Static helpers run a new query with the configured auto-commit flag and return the first row, an
 * array or the full list. The EnterpriseMigration helpers install a new
 * EnterpriseMigrationStatementExecutor for the run and reset it in a finally block.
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

public final class SelectNameByDeviceId extends AbstractListSelectStatement<SelectNameByDeviceId.ResultRow>
{

  public String getSqlString()
  {
    // Checks SQL Server, then MySQL, then Cloudscape; any other database falls through to the DB2
    // text. The four texts differ only in the Cloudscape hint.
    if(isSQLServer())
      return s_SQLServer;
    else if(isMySQL())
      return s_MySQL;
    else if(isCloudscape())
      return s_SQLCloudscape;
    else
      return s_SQLDB2;
  }

  static private final String s_SQLDB2 = "SELECT " + "TS_DEVICE_NAME" + " FROM " + "ts_sync_timestamp" + " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

  static private final String s_SQLServer = "SELECT " + "TS_DEVICE_NAME" + " FROM " + "ts_sync_timestamp" + " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

  /**
   * The DERBY-PROPERTIES comment is a Derby optimizer hint that makes the scan use the
   * PK_TS_SYNC_TSTMP constraint. The trailing \r ends that SQL line comment; without it, the WHERE
   * clause would be commented out along with the hint.
   */
  static private final String s_SQLCloudscape = "SELECT " + "TS_DEVICE_NAME" + " FROM " + "ts_sync_timestamp  --DERBY-PROPERTIES constraint=PK_TS_SYNC_TSTMP \r" + " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

  static private final String s_MySQL = "SELECT " + "TS_DEVICE_NAME" + " FROM " + "ts_sync_timestamp" + " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

  static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_device_name from @tab(ts_sync_timestamp)@derbyconstraint(PK_TS_SYNC_TSTMP)where ts_account_id=? and ts_device_id=?");

  private Iterator<ResultRow> s_it = null;

  static public final class ResultRow implements Cloneable
  {
    public String deviceName;

    public String toString()
    {
       return "deviceName=" + deviceName;
    }

    public ResultRow copy()
    {
      try {
        return (ResultRow) clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

  }

  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) {
      return null;
    }
    // Column 1 is TS_DEVICE_NAME.
    rrow.deviceName = rs.getString(1);
    return rrow;
  }

  /**
   * Returns the first matching row, or null when no row matches the pair.
   */
  public static ResultRow getOneRow (long accountid, long deviceId) throws PersistenceException
  {
    SelectNameByDeviceId q = new SelectNameByDeviceId(accountid, deviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration (long accountid, long deviceId) throws PersistenceException
  {
    // Installed before the try block, so only execution and the reset are guarded. nextRow then
    // reads the stored results after the executer has been reset.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectNameByDeviceId q = new SelectNameByDeviceId(accountid, deviceId);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  public static ResultRow[] getArray (long accountid, long deviceId) throws PersistenceException
  {
    List<ResultRow> v = getArrayList(accountid, deviceId);
    return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList (long accountid, long deviceId) throws PersistenceException
  {
    SelectNameByDeviceId q = new SelectNameByDeviceId(accountid, deviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }

  public void execute() throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  public static List<ResultRow> getArrayListEnterpriseMigration (long accountid, long deviceId) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
    SelectNameByDeviceId q = new SelectNameByDeviceId(accountid, deviceId);
    try
    {     
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }
     
  private final long m_accountid;
  private final long m_deviceId;

  public SelectNameByDeviceId(long accountid, long deviceId)
  {
    m_accountid = accountid;
    m_deviceId = deviceId;
  }

  /**
   * Order matters: placeholder 1 is TS_ACCOUNT_ID and placeholder 2 is TS_DEVICE_ID, matching the
   * WHERE clause in every dialect's text.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    statement.setLong(1, m_accountid);
    statement.setLong(2, m_deviceId);
  }

  /**
   * Takes an iterator lazily from getResults on the first call and advances it afterward; it
   * returns null when no rows remain.
   */
  public ResultRow nextRow()
  {
    if (s_it == null)
      s_it = getResults().iterator();

    if (!s_it.hasNext())
      return null;
    else
      return (ResultRow)s_it.next();
  }  
}
