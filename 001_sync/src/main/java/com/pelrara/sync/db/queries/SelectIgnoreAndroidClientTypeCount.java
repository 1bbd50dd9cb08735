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
 * cloudscape compatible The select statement for SelectIgnoreAndroidClientTypeCount
 */

public final class SelectIgnoreAndroidClientTypeCount
    extends
      AbstractListSelectStatement<SelectIgnoreAndroidClientTypeCount.ResultRow> {
  // database specific implementation
  private static final String s_SQLDB2 =
      "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 WITH UR ";
  /**
   * NOLOCK on SQL Server and WITH UR on DB2 and Cloudscape both read uncommitted rows, so the
   * count may include uncommitted changes. The MySQL text has no such hint.
   */
  private static final String s_SQLServer = 
      "SELECT COUNT(*)FROM client_versions WITH (NOLOCK) WHERE CLIENTTYPE>100 ";
  private static final String s_SQLCloudscape = 
      "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 WITH UR ";
  private static final String s_MySQL = 
      "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 ";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(CLIENT_VERSIONS)@sql(WITH)@sql((NOLOCK))WHERE CLIENTTYPE>100 @notsql(WITH UR)");

  @Override
  public String getSqlString() {
    // SQL Server is checked first, then MySQL. Otherwise the choice is Cloudscape or DB2.
    if (isSQLServer()) {
      return s_SQLServer;
    }
    if (isMySQL()) {
      return s_MySQL;
    
	}
    return (isCloudscape() ?  s_SQLCloudscape  : s_SQLDB2);
  }

  // the iterator and related methods
  private Iterator<SelectIgnoreAndroidClientTypeCount.ResultRow> s_it = null;

  /** Row object containing results from query */
  public static final class ResultRow implements Cloneable {

    /** COUNT(*) */
    public long count;

    /** returns string describing row values */
    @Override
    public String toString() {
      return "count=" + count;

    }

    /** shallow clone of row */
    public ResultRow copy() {
      try {
        return (ResultRow)this.clone();
      } catch (CloneNotSupportedException e) {
        // This branch is not reached, because ResultRow implements Cloneable.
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
  protected SelectIgnoreAndroidClientTypeCount.ResultRow buildResultRowObject(ResultSet rs)
      throws SQLException {
    SelectIgnoreAndroidClientTypeCount.ResultRow rrow = new SelectIgnoreAndroidClientTypeCount.ResultRow();
    // A null result set gives null rather than a count of 0.
    if (null == rs)
      return null;

    // Retrieve data from the result set.

    rrow.count = rs.getLong(1);  // result set column index
    return rrow;
  }

  // ------------ execution methods ------------------------
  /** 
   * SelectIgnoreAndroidClientTypeCount.getOneRow runs the statement and returns the first row of results.
   * 
   * @return SelectIgnoreAndroidClientTypeCount.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIgnoreAndroidClientTypeCount.ResultRow getOneRow()
      throws PersistenceException {
    // connect to database, do any work necessary and disconnect
    SelectIgnoreAndroidClientTypeCount q = new SelectIgnoreAndroidClientTypeCount();
    // COUNT(*) with no GROUP BY always yields exactly one row, so a successful query returns a row
    // here.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.nextRow();
  }

  /** 
   * SelectIgnoreAndroidClientTypeCount.getOneRowEnterpriseMigration runs the statement and returns the first row of
   * results using the Enterprise Migration database connection.
   *
   * @return SelectIgnoreAndroidClientTypeCount.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIgnoreAndroidClientTypeCount.ResultRow getOneRowEnterpriseMigration()
      throws PersistenceException {
    // The executor is set before the statement runs so the count comes from the migration
    // connection.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    // connect to database, do any work necessary and disconnect
    SelectIgnoreAndroidClientTypeCount q = new SelectIgnoreAndroidClientTypeCount();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      // The reset happens in finally so the thread's default executor is restored on every path.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /** 
   * getArray SelectIgnoreAndroidClientTypeCount runs the statement and returns the results as an array.
   * 
   * @return ResultRow[] array of returned rows
   * @throws PersistenceException
   */
  public static SelectIgnoreAndroidClientTypeCount.ResultRow[] getArray()
      throws PersistenceException {
    List<SelectIgnoreAndroidClientTypeCount.ResultRow> v = getArrayList();
    // The pre-sized array is returned directly by toArray.
    return  v.toArray(new SelectIgnoreAndroidClientTypeCount.ResultRow[v.size()]);
  }

  /** 
   * getArrayList SelectIgnoreAndroidClientTypeCount runs the statement and returns the results as a list .
   * 
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIgnoreAndroidClientTypeCount.ResultRow> getArrayList()
      throws PersistenceException {
    SelectIgnoreAndroidClientTypeCount q = new SelectIgnoreAndroidClientTypeCount();
    // Every caller in this class passes true as the second argument, where the other queries pass
    // false.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    return q.getResults();
  }

  /** 
   * execute the statement with the set parameter;s
   * 
   * @throws PersistenceException
   */
  public void execute() throws PersistenceException {
    this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
  }

  /** 
   * getArrayListEnterpriseMigration SelectIgnoreAndroidClientTypeCount runs the statement and returns the results as a
   * list using the Enterprise Migration database connection.
   * 
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIgnoreAndroidClientTypeCount.ResultRow> getArrayListEnterpriseMigration()
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectIgnoreAndroidClientTypeCount q = new SelectIgnoreAndroidClientTypeCount();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  /**
   * The SQL has no placeholders. The 100 threshold is written into the query text.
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
  public SelectIgnoreAndroidClientTypeCount.ResultRow nextRow() {
    // The iterator is made on the first call. For this query the second call already returns null.
    if (s_it == null) {
      //Gets resutls in in NTS list format
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext())
      return null;
    return s_it.next();
  }
}
