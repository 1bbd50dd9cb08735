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

/**
 * calendar capable The select statement for SelectHeartbeats
 */

public final class SelectHeartbeats extends AbstractListSelectStatement<SelectHeartbeats.ResultRow> {
  // database specific implementation
  private static final String s_SQL =
      "SELECT DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,HEART_BEAT,START_UP_TIME,DBVERSION,AI,NUM_USERS,NUM_DEVICES,STATUS,BUILD_LEVEL,SITE FROM ts_global ";

  /**
   * The table name is taken from the template SQL and is used only to choose the calendar for the
   * timestamp columns.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,HEART_BEAT,START_UP_TIME,DBVERSION,AI,NUM_USERS,NUM_DEVICES,STATUS,BUILD_LEVEL,SITE from @tab(TS_GLOBAL)");

  /**
   * This query has no WHERE clause, so the same SQL serves every database type and every row of
   * ts_global is returned.
   */
  @Override
  public String getSqlString() {
    return s_SQL;
  }

  // the iterator and related methods
  private Iterator<SelectHeartbeats.ResultRow> s_it = null;

  /** Row object containing results from query */
  public static final class ResultRow implements Cloneable {

    /** TS_GLOBAL.DOMNAME */
    public String name;

    /** TS_GLOBAL.HOSTNAME */
    public String hostname;

    /** TS_GLOBAL.IP */
    public String ip;

    /** TS_GLOBAL.PORT */
    public int port;

    /** TS_GLOBAL.SERVLET_PORT */
    public int servletPort;

    /** TS_GLOBAL.LID */
    public long lid;

    /** TS_GLOBAL.HEART_BEAT */
    public Timestamp heartBeat;

    /** TS_GLOBAL.START_UP_TIME */
    public Timestamp startUp;

    /** TS_GLOBAL.DBVERSION */
    public long version;

    /** TS_GLOBAL.AI */
    public int ai;

    /** TS_GLOBAL.NUM_USERS */
    public long numberUsers;

    /** TS_GLOBAL.NUM_DEVICES */
    public long numberDevices;

    /** TS_GLOBAL.STATUS */
    public long status;

    /** TS_GLOBAL.BUILD_LEVEL */
    public String buildLevel;

    /** TS_GLOBAL.SITE */
    public int site;

    /** returns string describing row values */
    @Override
    public String toString() {
      // Each field goes on its own line so the output can be logged as one readable block.
      return "name=" + name
            + "\nhostname=" + hostname
            + "\nip=" + ip
            + "\nport=" + port
            + "\nservletPort=" + servletPort
            + "\nlid=" + lid
            + "\nheartBeat=" + heartBeat
            + "\nstartUp=" + startUp
            + "\nversion=" + version
            + "\nai=" + ai
            + "\nnumberUsers=" + numberUsers
            + "\nnumberDevices=" + numberDevices
            + "\nstatus=" + status
            + "\nbuildLevel=" + buildLevel
            + "\nsite=" + site;

    }

    /** shallow clone of row */
    public ResultRow copy() {
      // ResultRow implements Cloneable, so clone() does not throw here and the null branch is not
      // reached. The two Timestamp fields are shared with the original, not copied.
      try {
        return (ResultRow)this.clone();
      } catch (CloneNotSupportedException e) {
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
  @Override
  protected SelectHeartbeats.ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
    // A null result set gives null rather than an empty row.
    SelectHeartbeats.ResultRow rrow = new SelectHeartbeats.ResultRow();
    if (null == rs)
      return null;

    // Retrieve data from the result set.

    rrow.name = rs.getString(1);  // result set column index

    // The column indexes follow the order of the SELECT list, 1 being DOMNAME and 15 being SITE.
    // Reordering the SELECT without renumbering these calls would put values in the wrong fields.
    rrow.hostname = rs.getString(2);  // result set column index

    rrow.ip = rs.getString(3);  // result set column index

    // A SQL NULL in a numeric column is read as 0 by getInt and getLong, so a row cannot tell NULL
    // from zero.
    rrow.port = rs.getInt(4);  // result set column index

    rrow.servletPort = rs.getInt(5);  // result set column index

    rrow.lid = rs.getLong(6);  // result set column index

    // The timestamp is read in the calendar configured for TS_GLOBAL, so stored times are read in
    // that table's zone rather than the JVM default.
    rrow.heartBeat = rs.getTimestamp(7, SqlCalendarUtils.getCalendarInstanceForTable(tableName));  // result set column index

    rrow.startUp = rs.getTimestamp(8, SqlCalendarUtils.getCalendarInstanceForTable(tableName));  // result set column index

    rrow.version = rs.getLong(9);  // result set column index

    rrow.ai = rs.getInt(10);  // result set column index

    rrow.numberUsers = rs.getLong(11);  // result set column index

    rrow.numberDevices = rs.getLong(12);  // result set column index

    rrow.status = rs.getLong(13);  // result set column index

    rrow.buildLevel = rs.getString(14);  // result set column index

    rrow.site = rs.getInt(15);  // result set column index
    return rrow;
  }

  // ------------ execution methods ------------------------
  /** 
   * SelectHeartbeats.getOneRow runs the statement and returns the first row of results.
   * 
   * @return SelectHeartbeats.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectHeartbeats.ResultRow getOneRow() throws PersistenceException {
    // connect to database, do any work necessary and disconnect
    SelectHeartbeats q = new SelectHeartbeats();
    // Only the first row is handed back. Any further heartbeat rows are dropped.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.nextRow();
  }

  /** 
   * SelectHeartbeats.getOneRowEnterpriseMigration runs the statement and returns the first row of
   * results using the Enterprise Migration database connection.
   * 
   * @return SelectHeartbeats.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectHeartbeats.ResultRow getOneRowEnterpriseMigration()
      throws PersistenceException {
    // The executor is set for this thread before the statement runs, so executeStatement uses the
    // migration connection.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    // connect to database, do any work necessary and disconnect
    SelectHeartbeats q = new SelectHeartbeats();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // The executor is reset in finally so a failed query does not leave this thread on the
      // migration connection.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // The results are already held by q, so reading them after the reset does not touch the
    // database again.
    return q.nextRow();
  }

  /** 
   * getArray SelectHeartbeats runs the statement and returns the results as an array.
   * 
   * @return ResultRow[] array of returned rows
   * @throws PersistenceException
   */
  public static SelectHeartbeats.ResultRow[] getArray() throws PersistenceException {
    List<SelectHeartbeats.ResultRow> v = getArrayList();
    // The array is sized to the list, so toArray fills it and returns it without allocating
    // another.
    return v.toArray(new SelectHeartbeats.ResultRow[v.size()]);
  }

  /** 
   * getArrayList SelectHeartbeats runs the statement and returns the results as a list .
   * 
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectHeartbeats.ResultRow> getArrayList()
      throws PersistenceException {
    SelectHeartbeats q = new SelectHeartbeats();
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
   * getArrayListEnterpriseMigration SelectHeartbeats runs the statement and returns the results as a
   * list using the Enterprise Migration database connection.
   * 
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectHeartbeats.ResultRow> getArrayListEnterpriseMigration()
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectHeartbeats q = new SelectHeartbeats();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  /**
   * The SQL has no placeholders, so there is nothing to bind.
   */
  protected void setParameters(PreparedStatement s) throws SQLException {
  }

  // ------------ instance methods ------------------------
  /**
   * call nextRow()to get one ResultRow object at a time caller is responsible for calling
   * reset() or executeStatement()before  using nextRow()
   * 
   * @return one row object of resutls or null if done
   */
  public SelectHeartbeats.ResultRow nextRow() {
    // The iterator is made once, on first use. Later calls continue from where the last one
    // stopped, and null is returned for good once it is exhausted.
    if (s_it == null) {
      //Gets resutls in in NTS list format
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext())
      return null;
    return s_it.next();
  }
}
