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
public final class ListenerSelectListenerWithManufacturerAddress
    extends AbstractListSelectStatement<ListenerSelectListenerWithManufacturerAddress.ResultRow> {
  /**
   * Basic SQL Text
   */
  final private static String s_SQL =
    "SELECT SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,"
    + "OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,APPSTOSYNC,SEQ,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,"
    + "MANUFACTURER_ADDRESS FROM push WHERE MANUFACTURER_ADDRESS=?";
  /**
   * This template lists the same columns and the same MANUFACTURER_ADDRESS filter as s_SQL. Keep
   * both strings in step.
   */
  private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,"
    + "OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,APPSTOSYNC,SEQ,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,"
    + "MANUFACTURER_ADDRESS from @tab(push)where MANUFACTURER_ADDRESS=?");

  /**
   * @see com.pelrara.sync.db.AbstractListSelectStatement#getSqlString()
   */
  @Override
  public String getSqlString() {
    // There is a single SQL text for all database types.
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
    // When rs is null, the new row is discarded and null is returned.
    ResultRow rrow = new ResultRow();
    if(null == rs)
      return null;
    // Reads follow the column order of s_SQL, starting at index 1. This query selects thirteen
    // columns, with no CLIENT_UUID or PROTOCOL_VERSION, so those fields keep their defaults.
    int i=1;
    
    // A NULL numeric column reads as 0. A NULL text or binary column reads as null.
    rrow.serverId = (long)rs.getLong(i++);
    rrow.tsAccountId = (long)rs.getLong(i++);
    rrow.tsDeviceId = (long)rs.getLong(i++);
    rrow.smsAddress = (String)rs.getString(i++);
    rrow.notificationType = (short)rs.getShort(i++);
    rrow.changeFlags = (byte[])rs.getBytes(i++);
    rrow.offlineTime = (long)rs.getLong(i++);
    rrow.lastOptimalInterval = (int)rs.getInt(i++);
    // In this query APPSTOSYNC comes before SEQ, so column 9 is appsToSync and column 10 is seq.
    // The other listener queries have the opposite order. Do not copy their read order here.
    rrow.appsToSync = (String)rs.getString(i++);
    rrow.seq = (long)rs.getLong(i++);
    rrow.firstRuns = (int)rs.getInt(i++);
    rrow.manufacturerProviderId = (short)rs.getShort(i++);
    // MANUFACTURER_ADDRESS is column 13, the last one selected.
    rrow.manufacturerAddress = (String)rs.getString(i++);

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
   * @param manufacturerAddress  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRow(String manufacturerAddress)
  throws PersistenceException {
    // The address is kept as given and bound to the only placeholder when the statement runs.
    ListenerSelectListenerWithManufacturerAddress q = new ListenerSelectListenerWithManufacturerAddress(manufacturerAddress);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // This returns null when no row has this address. Only the first match is returned.
    return q.nextRow();
  }
  
  /**
   * 
   * This method executes the SQL query and returns the first row from the results.
   * The returned <code>ResultRow</code> object contains the values of the current row of the
   * <code>ResultSet</code> that
   * Is generated based on the SQL statement.  This method uses the current
   * connection and a default number of reties.
   * This is the same as getOneRow(String) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   * 
   * @param manufacturerAddress  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return the first row from the results
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  public static ResultRow getOneRowEnterpriseMigration(String manufacturerAddress)
  throws PersistenceException {
    // The migration executor applies only to this thread, and only until the reset below.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenerWithManufacturerAddress q = new ListenerSelectListenerWithManufacturerAddress(manufacturerAddress);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      // The reset runs even when execute throws, so the thread is never left on the migration
      // executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // The row comes from results already collected before the reset.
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
   * @param manufacturerAddress  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as an array
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static ResultRow[] getArray(String manufacturerAddress)
  throws PersistenceException {
    List<ResultRow> v = ListenerSelectListenerWithManufacturerAddress.getArrayList(manufacturerAddress);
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
   * @param manufacturerAddress  - this input parameter is used in the WHERE condition of the SQL statement
   * 
   * @return all rows from the results as a List
   * 
   * @throws PersistenceException if there was an error executing the statement.  Use
   * <code>PersistenceException.getCause()</code> for the actual <code>SQLException</code>.
   */
  
  public static List<ResultRow> getArrayList(String manufacturerAddress)
  throws PersistenceException {
    ListenerSelectListenerWithManufacturerAddress q = new ListenerSelectListenerWithManufacturerAddress(manufacturerAddress);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    // Each call builds and runs a new statement, so the list reflects the table at that time.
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
    // This runs the query, and the rows are then available through nextRow or getResults.
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  /**
   * This is the same as getArrayList(String) but always uses an 
   * Alternate datasource for Enterprise Data Migration. 
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(String manufacturerAddress)
  throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    ListenerSelectListenerWithManufacturerAddress q = new ListenerSelectListenerWithManufacturerAddress(manufacturerAddress);
    try {
      // A failure here still passes through the finally block before reaching the caller.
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
  private final String m_manufacturerAddress;
  
  /**
   * Constructs a new statement.
   *  
   * @param manufacturerAddress  - this input parameter is used in the WHERE condition of the SQL statement
   */  
  public ListenerSelectListenerWithManufacturerAddress(String manufacturerAddress) {
    // The address is stored as given. A null here is bound as the parameter value unchanged.
    m_manufacturerAddress = manufacturerAddress;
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

    // This is the single placeholder, MANUFACTURER_ADDRESS=?.
    statement.setString(paramId++, m_manufacturerAddress);
  }
  
  /**
   * Returns each row one at a time from the result set of the LIST Select statement.
   * Each time the method is called, the next row is returned.
   * 
   * @return Next row in the result set.
   */
  public ResultRow nextRow()
  {
    // The iterator is created on the first call and then shared by later calls on this instance.
    if(s_it==null)
    {
      s_it = getResults().iterator();
    }
    // After the last row, every call returns null.
    if(!s_it.hasNext())
      return null;

    return (ResultRow)s_it.next();
  }
  
}
