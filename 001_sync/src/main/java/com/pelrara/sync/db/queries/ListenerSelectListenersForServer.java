package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ListenerResultSet;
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
 * @see com.pelrara.sync.db.AbstractListSelectStatement
 *
 * This class is ListSelect style
 * 
 */
public final class ListenerSelectListenersForServer
    extends AbstractListSelectStatement<ListenerSelectListenersForServer.ResultRow> {
  
  /**
   * Basic DB2 SQL Text
   */
  final private static String s_SQLDB2 =
    "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION FROM push WHERE SERVER_ID=?";

  /**
   * Basic SQLServer SQL Text
   */
  final private static String s_SQLServer =
    "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION FROM push WHERE SERVER_ID=?";

  /**
   * Basic Cloudscape SQL Text
   */
  final private static String s_SQLCloudscape =
    "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION FROM push  --DERBY-PROPERTIES index=IDX_PUSH_3 \r WHERE SERVER_ID=?";

  /**
   * Basic MySQL SQL Text
   */
  final private static String s_MySQL =
    "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION FROM push WHERE SERVER_ID=?";

  private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION from @tab(push)@derbyindex(IDX_PUSH_3)where SERVER_ID=?");

  /**
   * @see com.pelrara.sync.db.AbstractListSelectStatement#getSqlString()
   */
  @Override
  public String getSqlString() {
    // SQL Server, MySQL and Cloudscape are checked first. Any other database type gets the DB2
    // text.
    String sqlText = null;
    if (isSQLServer()) {
      sqlText = s_SQLServer;
    }
    else if (isMySQL()) {
      sqlText = s_MySQL;
    }
    else if (isCloudscape()) {
      // The Cloudscape text carries a Derby properties comment that picks index IDX_PUSH_3. The \r
      // after it ends the -- comment, so WHERE SERVER_ID=? is still part of the statement. Without
      // that line break, the filter would be commented out.
      sqlText = s_SQLCloudscape;
    }
    else {
      sqlText = s_SQLDB2;
    }
    return sqlText;
  }

  /**
   * @see com.pelrara.sync.db.ListenerResultSet
   * 
   */
  public final static class ResultRow extends ListenerResultSet {
  }
  
  /**
   * Returns a row holding the values of the current row of the <code>ResultSet</code>.
   * @param rs The <code>ResultSet</code> to get the current row from.
   * 
   * @return A row holding the values of the current row of the <code>ResultSet</code>.
   * 
   * @throws SQLException if the is a database error
   * 
   * @see com.pelrara.sync.db.AbstractListSelectStatement#buildResultRowObject(java.sql.ResultSet)
   */
  @Override
  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
  {
    // When rs is null, null is returned and the new row is dropped.
    ResultRow rrow = new ResultRow();
    if(null == rs)
      return null;
    // This query does not select SERVER_ID, so reads start at TS_ACCOUNT_ID as column 1, and
    // serverId keeps its default. There are fourteen columns in total.
    int i=1;
    
    // A NULL numeric column reads as 0. A NULL text or binary column reads as null.
    rrow.tsAccountId = (long)rs.getLong(i++);
    rrow.tsDeviceId = (long)rs.getLong(i++);
    rrow.smsAddress = (String)rs.getString(i++);
    rrow.notificationType = (short)rs.getShort(i++);
    rrow.changeFlags = (byte[])rs.getBytes(i++);
    rrow.offlineTime = (long)rs.getLong(i++);
    rrow.lastOptimalInterval = (int)rs.getInt(i++);
    // Here SEQ comes before APPSTOSYNC, as columns 7 and 8, which matches the SELECT order.
    rrow.seq = (long)rs.getLong(i++);
    rrow.appsToSync = (String)rs.getString(i++);
    rrow.firstRuns = (int)rs.getInt(i++);
    rrow.manufacturerProviderId = (short)rs.getShort(i++);
    rrow.manufacturerAddress = (String)rs.getString(i++);
    rrow.clientUUID = (String)rs.getString(i++);
    // PROTOCOL_VERSION is column 14. All four SQL texts must keep the same column list, because
    // one reader serves them all.
    rrow.protocolVersion = (short)rs.getShort(i++);

    return rrow;
  }
  
  /**
   * 
   * This method executes the SQL query and returns the first row from the results.
   * The returned <code>ResultRow</code> object contains the values of the current row of the
   * <code>ResultSet</code> that
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * 
   * @param serverId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRow(long serverId)
  throws PersistenceException {
    // The server id is the only filter, so many rows can match.
    ListenerSelectListenersForServer q = new ListenerSelectListenersForServer(serverId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // Only the first matching row is returned, or null when none match.
    return q.nextRow();
  }
  
  /**
   * 
   * This method executes the SQL query and returns the first row from the results.
   * The returned <code>ResultRow</code> object contains the values of the current row of the
   * <code>ResultSet</code> that
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * 
   * This is the same as getOneRow(long) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   * 
   * @param serverId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRowEnterpriseMigration(long serverId)
  throws PersistenceException {
    // The migration executor is installed for this thread before the statement is built and run.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenersForServer q = new ListenerSelectListenersForServer(serverId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      // The reset runs whether execute succeeds or fails.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // The row is read from results already collected.
    return q.nextRow();
  }
  
  /**
   * 
   * This method executes the SQL query and returns an array of results.
   * The returned <code>ResultRow</code> object contains the values of the current row of the
   * <code>ResultSet</code> that
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * 
   * @param serverId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as an array
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static ResultRow[] getArray(long serverId)
  throws PersistenceException {
    List<ResultRow> v = ListenerSelectListenersForServer.getArrayList(serverId);
    // An empty result gives a zero-length array.
    return (ResultRow[])v.toArray(new ResultRow[v.size()]);
  }
  
  /**
   * 
   * This method executes the SQL query and returns an List of results.
   * The returned <code>ResultRow</code> object contains the values of the current row of the
   * <code>ResultSet</code> that
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * 
   * @param serverId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as a List
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static List<ResultRow> getArrayList(long serverId)
  throws PersistenceException {
    ListenerSelectListenersForServer q = new ListenerSelectListenersForServer(serverId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // Each call runs the dialect-specific query again.
    return q.getResults();
  }

  /**
   * 
   * This method executes the SQL query
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   * 
   */
  public void execute() throws PersistenceException {
    // This runs the query. Rows are then read through nextRow or getResults.
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  /**
   * This is the same as getArrayList(long) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long serverId)
  throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenersForServer q = new ListenerSelectListenersForServer(serverId);
    try {
      // An exception here still reaches the finally block first.
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }
  
  /**
   * Iterator used by nextRow() to obtain all the rows from the result set.
   */
  private Iterator<ResultRow> s_it = null;
  
  /**
   * Data Members
   */
  private final long m_serverId;
  
  /**
   * Constructs a new statement.
   *  
   * @param serverId  - this input parameter is used in the WHERE condition of the SQL statement
   */  
  public ListenerSelectListenersForServer(long serverId) {
    // The id is bound to SERVER_ID=?, which all four SQL texts share.
    m_serverId = serverId;
  }

  /**
   * Used to set the input parameters
   * 
   * @see com.pelrara.sync.db.AbstractListSelectStatement#setParameters(java.sql.PreparedStatement)
   * 
   * @throws SQLException on database error
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    int paramId = 1;

    // This is the only placeholder in every dialect's text.
    statement.setLong(paramId++, m_serverId);
  }
  
  /**
   * Returns each row one at a time from the result set of the LIST Select statement.
   * Each time the method is called, the next row is returned.
   * 
   * @return Next row in the result set.
   */
  public ResultRow nextRow()
  {
    // The iterator is created lazily on the first call.
    if(s_it==null)
    {
      s_it = getResults().iterator();
    }
    // Once the rows are used up, every later call returns null.
    if(!s_it.hasNext())
      return null;

    return (ResultRow)s_it.next();
  }
  
}
