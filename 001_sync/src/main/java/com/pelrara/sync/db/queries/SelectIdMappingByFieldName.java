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
 * cloudscape compatible The select statement for SelectIdMappingByFieldName
 */

public final class SelectIdMappingByFieldName
    extends
      AbstractListSelectStatement<SelectIdMappingByFieldName.ResultRow> {
  // database specific implementation
  private static final String s_SQLDB2 =
      "SELECT TS_FIELD_NAME_ID FROM ts_field_name WHERE TS_FIELD_NAME=?";
  private static final String s_SQLServer = 
      "SELECT TS_FIELD_NAME_ID FROM ts_field_name WHERE TS_FIELD_NAME=?";
  /**
   * The Derby hint sits in a "--" comment that the \r closes, so that WHERE is still parsed.
   */
  private static final String s_SQLCloudscape = 
      "SELECT TS_FIELD_NAME_ID FROM ts_field_name  --DERBY-PROPERTIES index=IDX_TS_FIELD_NAME_2 \r"+
      " WHERE TS_FIELD_NAME=?";
  private static final String s_MySQL =
      "SELECT TS_FIELD_NAME_ID FROM ts_field_name WHERE TS_FIELD_NAME=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_field_name_id from @tab(ts_field_name)@derbyindex(IDX_TS_FIELD_NAME_2)where ts_field_name=?");

  @Override
  public String getSqlString() {
    // SQL Server is checked first, then MySQL. The rest choose between the Cloudscape and DB2
    // text.
    if (isSQLServer()) {
      return s_SQLServer;
    }
    if (isMySQL()) {
      return s_MySQL;
    
	}
    return (isCloudscape() ?  s_SQLCloudscape  : s_SQLDB2);
  }

  // the iterator and related methods
  private Iterator<SelectIdMappingByFieldName.ResultRow> s_it = null;

  /** Row object containing results from query */
  public static final class ResultRow implements Cloneable {

    /** TS_FIELD_NAME.TS_FIELD_NAME_ID */
    public long tsFieldNameId;

    /** returns string describing row values */
    @Override
    public String toString() {
      return "tsFieldNameId=" + tsFieldNameId;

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
  protected SelectIdMappingByFieldName.ResultRow buildResultRowObject(ResultSet rs)
      throws SQLException {
    SelectIdMappingByFieldName.ResultRow rrow = new SelectIdMappingByFieldName.ResultRow();
    // A null result set gives null rather than an id of 0.
    if (null == rs)
      return null;

    // Retrieve data from the result set.

    rrow.tsFieldNameId = rs.getLong(1);  // result set column index
    return rrow;
  }

  // ------------ execution methods ------------------------
  /** 
   * SelectIdMappingByFieldName.getOneRow runs the statement and returns the first row of results.
   * 
   * @param m_tsFieldName Property String value for sql
   * @return SelectIdMappingByFieldName.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIdMappingByFieldName.ResultRow getOneRow(
      String m_tsFieldName)
      throws PersistenceException {
    // connect to database, do any work necessary and disconnect
    SelectIdMappingByFieldName q = new SelectIdMappingByFieldName(m_tsFieldName);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // Only the first id for the field name is returned. With no match, the result is null.
    return q.nextRow();
  }

  /** 
   * SelectIdMappingByFieldName.getOneRowEnterpriseMigration runs the statement and returns the first row of
   * results using the Enterprise Migration database connection.
   *
   * @param m_tsFieldName Property String value for sql
   * @return SelectIdMappingByFieldName.ResultRow or null if no rows returned
   * @throws PersistenceException
   */
  public static SelectIdMappingByFieldName.ResultRow getOneRowEnterpriseMigration(
      String m_tsFieldName)
      throws PersistenceException {
    // The override must be in place before executeStatement picks its connection.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    // connect to database, do any work necessary and disconnect
    SelectIdMappingByFieldName q = new SelectIdMappingByFieldName(m_tsFieldName);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // The reset happens in finally so this thread goes back to its normal executor even if the
      // query fails.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /** 
   * getArray SelectIdMappingByFieldName runs the statement and returns the results as an array.
   * 
   * @param m_tsFieldName Property String value for sql
   * @return ResultRow[] array of returned rows
   * @throws PersistenceException
   */
  public static SelectIdMappingByFieldName.ResultRow[] getArray(
      String m_tsFieldName)
      throws PersistenceException {
    List<SelectIdMappingByFieldName.ResultRow> v = getArrayList(m_tsFieldName);
    // The pre-sized array is filled and returned by toArray.
    return v.toArray(new SelectIdMappingByFieldName.ResultRow[v.size()]);
  }

  /** 
   * getArrayList SelectIdMappingByFieldName runs the statement and returns the results as a list .
   * 
   * @param m_tsFieldName Property String value for sql
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIdMappingByFieldName.ResultRow> getArrayList(
      String m_tsFieldName)
      throws PersistenceException {
    SelectIdMappingByFieldName q = new SelectIdMappingByFieldName(m_tsFieldName);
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
   * getArrayListEnterpriseMigration SelectIdMappingByFieldName runs the statement and returns the results as a
   * list using the Enterprise Migration database connection.
   * 
   * @param m_tsFieldName Property String value for sql
   * @return List<ResultRow> array of returned rows
   * @throws PersistenceException
   */
  public static List<SelectIdMappingByFieldName.ResultRow> getArrayListEnterpriseMigration(
      String m_tsFieldName)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectIdMappingByFieldName q = new SelectIdMappingByFieldName(m_tsFieldName);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  // ------------ the constructor(s) ------------------------
  // property name: p_tsFieldName
  private final String m_tsFieldName;

  public SelectIdMappingByFieldName(
      String pTsFieldName) {
    // The name is kept as given. A null name binds SQL NULL, which "=" never matches.
    m_tsFieldName = pTsFieldName;
  }

  /**
   * There is one placeholder, TS_FIELD_NAME, at index 1.
   */
  protected void setParameters(PreparedStatement s) throws SQLException {
    // set in where for statement
    s.setString(1, m_tsFieldName);
  }

  // ------------ instance methods ------------------------
  /**
   * call nextRow()to get one ResultRow object at a time caller is responsible for calling
   * reset() or executeStatement()before  using nextRow()
   * 
   * @return one row object of resutls or null if done
   */
  public SelectIdMappingByFieldName.ResultRow nextRow() {
    // The iterator is created once from the cached results. Repeated calls walk on and return null
    // at the end.
    if (s_it == null) {
      //Gets resutls in in NTS list format
      s_it = getResults().iterator();
    }
    if (!s_it.hasNext())
      return null;
    return s_it.next();
  }
}
