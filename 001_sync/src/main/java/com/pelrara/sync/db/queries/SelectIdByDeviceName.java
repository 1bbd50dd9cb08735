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
 * cloudscape compatible The select statement for SelectIdByDeviceName
 */

public final class SelectIdByDeviceName extends AbstractListSelectStatement<SelectIdByDeviceName.ResultRow> {
  // database specific implementation
  private static final String s_SQLDB2 =
      "SELECT TS_DEVICE_ID FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_NAME=?";
  /**
   * The SQL Server and MySQL strings are the same as the DB2 one. Only Cloudscape differs.
   */
  private static final String s_SQLServer = 
      "SELECT TS_DEVICE_ID FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_NAME=?";
  /**
   * The Derby index hint is an SQL line comment, so the \r must end it. Without the \r, the WHERE
   * clause would be commented out and every device row would match.
   */
  private static final String s_SQLCloudscape = 
      "SELECT TS_DEVICE_ID FROM ts_sync_timestamp  --DERBY-PROPERTIES index=IDX_TS_SYNC_TSTMP_3 \r"+
      " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_NAME=?";

  private static final String s_MySQL =
      "SELECT TS_DEVICE_ID FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_NAME=?";
  /**
   * The table name is taken from the template SQL with its Derby index marker.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_device_id from @tab(ts_sync_timestamp)@derbyindex(IDX_TS_SYNC_TSTMP_3)where ts_account_id=? and ts_device_name=?");

  @Override
  public String getSqlString() {
    // SQL Server is tested first, then MySQL. Any other database gets the Cloudscape or DB2 text,
    // depending on isCloudscape().
    if (isSQLServer()) {
      return s_SQLServer;
    }
    if (isMySQL()) {
      return s_MySQL;
    
	}
    return (isCloudscape() ?  s_SQLCloudscape  : s_SQLDB2);
  }

  // the iterator and related methods
  private Iterator<SelectIdByDeviceName.ResultRow> s_it = null;

  /** Row object containing results from query */
  public static final class ResultRow implements Cloneable {

    /** TS_SYNC_TIMESTAMP.TS_DEVICE_ID */
    public long deviceId;

    /** returns string describing row values */
    @Override
    public String toString() {
      return "deviceId=" + deviceId;

    }

    /** shallow clone of row */
    public ResultRow copy() {
      try {
        return (ResultRow)this.clone();
      } catch (CloneNotSupportedException e) {
        // The class implements Cloneable, so this branch is not reached in practice.
        return null;
      }
    }
  }

  // ------------ build return object ------------------------
  /**
   * build result row handle conversion from result set return result row handle exceptions in
   * calling routine
   * 
   * @param rs valid result set
   * @return ResultRow oject representing row
   */
  protected SelectIdByDeviceName.ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
    SelectIdByDeviceName.ResultRow rrow = new SelectIdByDeviceName.ResultRow();
    // A null result set gives null rather than a row with deviceId 0.
    if (null == rs)
      return null;

    // Retrieve data from the result set.

    rrow.deviceId = rs.getLong(1);  // result set column index
    return rrow;
  }

  // ------------ execution methods ------------------------
  /** 
   * SelectIdByDeviceName.getOneRow runs the statement and returns the first row of results.
   * 
   * @param m_accountid Property long value for sql
   * @param m_deviceName Property String value for sql
   * @return SelectIdByDeviceName.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIdByDeviceName.ResultRow getOneRow(
      long m_accountid,
      String m_deviceName)
      throws PersistenceException {
    // connect to database, do any work necessary and disconnect
    SelectIdByDeviceName q = new SelectIdByDeviceName(m_accountid, m_deviceName);
    // Only the first matching device id is returned. If no row matches, the result is null.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.nextRow();
  }

  /** 
   * SelectIdByDeviceName.getOneRowEnterpriseMigration runs the statement and returns the first row of
   * results using the Enterprise Migration database connection.
   *
   * @param m_accountid Property long value for sql
   * @param m_deviceName Property String value for sql
   * @return SelectIdByDeviceName.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIdByDeviceName.ResultRow getOneRowEnterpriseMigration(
      long m_accountid,
      String m_deviceName)
      throws PersistenceException {
    // The thread default executor must be set before executeStatement so the query runs on the
    // migration connection.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    // connect to database, do any work necessary and disconnect
    SelectIdByDeviceName q = new SelectIdByDeviceName(m_accountid, m_deviceName);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // The reset happens in finally so the override never outlives this call, even when the query
      // throws.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /** 
   * getArray SelectIdByDeviceName runs the statement and returns the results as an array.
   * 
   * @param m_accountid Property long value for sql
   * @param m_deviceName Property String value for sql
   * @return ResultRow[] array of returned rows
   * @throws PersistenceException
   */
  public static SelectIdByDeviceName.ResultRow[] getArray(
      long m_accountid,
      String m_deviceName)
      throws PersistenceException {
    List<SelectIdByDeviceName.ResultRow> v = getArrayList(m_accountid, m_deviceName);
    // The target array is pre-sized, so toArray returns it directly.
    return  v.toArray(new SelectIdByDeviceName.ResultRow[v.size()]);
  }

  /** 
   * getArrayList SelectIdByDeviceName runs the statement and returns the results as a list .
   * 
   * @param m_accountid Property long value for sql
   * @param m_deviceName Property String value for sql
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIdByDeviceName.ResultRow> getArrayList(
      long m_accountid,
      String m_deviceName)
      throws PersistenceException {
    SelectIdByDeviceName q = new SelectIdByDeviceName(m_accountid, m_deviceName);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }

  /** 
   * execute the statement with the set parameter;s
   * 
   * @throws PersistenceException
   */
  public void execute() throws PersistenceException {
    this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  /** 
   * getArrayListEnterpriseMigration SelectIdByDeviceName runs the statement and returns the results as a
   * list using the Enterprise Migration database connection.
   * 
   * @param m_accountid Property long value for sql
   * @param m_deviceName Property String value for sql
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIdByDeviceName.ResultRow> getArrayListEnterpriseMigration(
      long m_accountid,
      String m_deviceName)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectIdByDeviceName q = new SelectIdByDeviceName(m_accountid, m_deviceName);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  // ------------ the constructor(s) ------------------------
  // property name: p_accountid
  private final long m_accountid;

  // property name: p_deviceName
  private final String m_deviceName;

  public SelectIdByDeviceName(
      long pAccountid,
      String pDeviceName) {
    // The values are stored as given. A null device name is bound as-is, and SQL "=" never matches
    // NULL.
    m_accountid = pAccountid;
    m_deviceName = pDeviceName;
  }

  /**
   * The bind order must follow the placeholders: account id first, then device name.
   */
  protected void setParameters(PreparedStatement s) throws SQLException {
    // set in where for statement
    s.setLong(1, m_accountid);

    // set in where for statement
    s.setString(2, m_deviceName);
  }

  // ------------ instance methods ------------------------
  /**
   * call nextRow()to get one ResultRow object at a time caller is responsible for calling
   * reset() or executeStatement()before  using nextRow()
   * 
   * @return one row object of resutls or null if done
   */
  public SelectIdByDeviceName.ResultRow nextRow() {
    // The iterator is built lazily from the cached results. Once it is exhausted, null is returned
    // on every call.
    if (s_it == null) {
      //Gets resutls in in NTS list format
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext())
      return null;
    return s_it.next();
  }
}
