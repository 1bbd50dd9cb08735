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
public final class ListenerSelectListenerAllServers
    extends AbstractListSelectStatement<ListenerSelectListenerAllServers.ResultRow> {
  
  /**
   * Basic SQL Text
   */
  final private static String s_SQL =
    "SELECT SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,"
    + "LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,"
    + "CLIENT_UUID,PROTOCOL_VERSION FROM push WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
  private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,"
    + "OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,"
    + "MANUFACTURER_ADDRESS,CLIENT_UUID,PROTOCOL_VERSION from @tab(push)where TS_ACCOUNT_ID=? AND "
    + "TS_DEVICE_ID=?");

  /**
   * @see com.pelrara.sync.db.AbstractListSelectStatement#getSqlString()
   */
  @Override
  public String getSqlString() {
    // There is a single SQL text for every database type, so no dialect check is made here.
    String sqlText = s_SQL;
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
    // A row object is created before the null check. When rs is null that object is dropped and
    // null is returned instead.
    ResultRow rrow = new ResultRow();
    if(null == rs)
      return null;
    // JDBC column indexes start at 1. Each read advances i, so the fields below must follow the
    // exact column order of s_SQL: SERVER_ID is 1, TS_ACCOUNT_ID is 2, and so on up to
    // PROTOCOL_VERSION at 15.
    int i=1;
    
    // A SQL NULL in a numeric column reads as 0 through getLong, getShort or getInt. A NULL in a
    // text or binary column reads as null through getString or getBytes.
    rrow.serverId = (long)rs.getLong(i++);
    rrow.tsAccountId = (long)rs.getLong(i++);
    rrow.tsDeviceId = (long)rs.getLong(i++);
    rrow.smsAddress = (String)rs.getString(i++);
    rrow.notificationType = (short)rs.getShort(i++);
    // CHANGE_FLAGS is read as raw bytes, so the column value is stored unchanged.
    rrow.changeFlags = (byte[])rs.getBytes(i++);
    rrow.offlineTime = (long)rs.getLong(i++);
    rrow.lastOptimalInterval = (int)rs.getInt(i++);
    rrow.seq = (long)rs.getLong(i++);
    rrow.appsToSync = (String)rs.getString(i++);
    rrow.firstRuns = (int)rs.getInt(i++);
    rrow.manufacturerProviderId = (short)rs.getShort(i++);
    rrow.manufacturerAddress = (String)rs.getString(i++);
    rrow.clientUUID = (String)rs.getString(i++);
    // PROTOCOL_VERSION is column 15, the last one selected. Adding a column to s_SQL means adding
    // a read here at the matching position.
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
   * @param tsAccountId  - this input parameter is used in the WHERE condition of the SQL statement
   * @param tsDeviceId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRow(long tsAccountId,
                                    long tsDeviceId)
  throws PersistenceException {
    // Account and device are bound in this order to the two placeholders, in setParameters.
    ListenerSelectListenerAllServers q = new ListenerSelectListenerAllServers(tsAccountId,
                                 tsDeviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // This returns null when no row matches. If several rows match, only the first is returned and
    // the rest are ignored.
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
   * This is the same as getOneRow(long, long) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   * 
   * @param tsAccountId  - this input parameter is used in the WHERE condition of the SQL statement
   * @param tsDeviceId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRowEnterpriseMigration(long tsAccountId,
                                    long tsDeviceId)
  throws PersistenceException {
    // The migration executor is installed as the thread default before the statement is built and
    // run. It affects only this thread.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenerAllServers q = new ListenerSelectListenerAllServers(tsAccountId,
                                 tsDeviceId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      // The thread default is reset in finally, so a failed execute does not leave later
      // statements on this thread using the migration executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // Rows are read after the reset, from results this statement has already collected.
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
   * @param tsAccountId  - this input parameter is used in the WHERE condition of the SQL statement
   * @param tsDeviceId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as an array
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static ResultRow[] getArray(long tsAccountId,
                                     long tsDeviceId)
  throws PersistenceException {
    List<ResultRow> v = ListenerSelectListenerAllServers.getArrayList(tsAccountId,
                                           tsDeviceId);
    // The array is sized to the list, so an empty result gives an empty array, not null.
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
   * @param tsAccountId  - this input parameter is used in the WHERE condition of the SQL statement
   * @param tsDeviceId  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as a List
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static List<ResultRow> getArrayList(long tsAccountId,
                                             long tsDeviceId)
  throws PersistenceException {
    ListenerSelectListenerAllServers q = new ListenerSelectListenerAllServers(tsAccountId,
                                 tsDeviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // The returned list comes from this statement's own results. Each call runs a fresh query.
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
    // This runs the query without returning rows. Read them afterwards through nextRow or
    // getResults.
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  /**
   * This is the same as getArrayList(long, long) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountId,
                                             long tsDeviceId)
  throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenerAllServers q = new ListenerSelectListenerAllServers(tsAccountId,
                                 tsDeviceId);
    try {
      // If execute throws, the finally block still restores the thread default before the
      // exception reaches the caller.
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
  private final long m_tsAccountId;
  
  private final long m_tsDeviceId;
  
  /**
   * Constructs a new statement.
   *  
   * @param tsAccountId  - this input parameter is used in the WHERE condition of the SQL statement
   * @param tsDeviceId  - this input parameter is used in the WHERE condition of the SQL statement
   */  
  public ListenerSelectListenerAllServers(long tsAccountId, long tsDeviceId) {
    // Both keys are fixed at construction, so one instance always repeats the same query.
    m_tsAccountId = tsAccountId;
    m_tsDeviceId = tsDeviceId;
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

    // The order must match the placeholders in s_SQL: TS_ACCOUNT_ID first, then TS_DEVICE_ID.
    statement.setLong(paramId++, m_tsAccountId);
    statement.setLong(paramId++, m_tsDeviceId);
  }
  
  /**
   * Returns each row one at a time from the result set of the LIST Select statement.
   * Each time the method is called, the next row is returned.
   * 
   * @return Next row in the result set.
   */
  public ResultRow nextRow()
  {
    // The iterator is created on the first call. Calling this before the statement has executed
    // iterates whatever getResults holds at that moment.
    if(s_it==null)
    {
      s_it = getResults().iterator();
    }
    // When the rows run out, this keeps returning null on every later call, with no exception.
    if(!s_it.hasNext())
      return null;

    return (ResultRow)s_it.next();
  }
  
}
