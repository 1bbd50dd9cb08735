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

 /**  finds all rows from the LOGSETTINGS table
 */
public final class LogSettingsSelectAll extends AbstractListSelectStatement<LogSettingsSelectAll.ResultRow>
{
  /**
   * No WHERE clause and no ORDER BY, so every row is returned in whatever order the database
   * yields.
   */
  private static final String s_SQL = "SELECT PNAME,PVALUE" +
      " FROM logsettings ";

  /**
   * Loaded once with the class and not used by any method shown here.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select pname,pvalue from @tab(LOGSETTINGS)");

  @Override
public String getSqlString()
  {
    return s_SQL;
  }
  // -----------------------------------------------------------------------------
  // Inner Class definitions
  // -----------------------------------------------------------------------------

	/** Result row for LogSettingsSelectAll statement. */
	public static final class ResultRow implements Cloneable
	{
		public String pname;
		public String pvalue;

	  @Override
public String toString()
		{
			return
				"pname=" + pname + '\n' +
				"pvalue=" + pvalue;
		}

		public ResultRow copy()
		{
			try {
				// The class implements Cloneable, so clone is supported; the copy is shallow,
				// which is fine because both fields are immutable Strings.
				return (ResultRow)clone();
			} catch (CloneNotSupportedException e) {
				// this will never happen
				return null;
			}
		}
	}

	@Override
protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		// The row object is created before this check, and a null result set yields null rather
		// than an empty row.
		if (null == rs)
		  return null;

		rrow.pname = rs.getString(1);
		rrow.pvalue = rs.getString(2);
		return rrow;
	}


  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow getOneRow()
      throws PersistenceException
  {
    LogSettingsSelectAll q = new LogSettingsSelectAll();
    // Reads use the configured auto-commit setting, while the update statements in this package
    // always pass false.
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // Returns the first row only, or null when the table is empty; any remaining rows are dropped.
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}
  *   with the enterprise migration statement executor.
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow getOneRowEnterpriseMigration()
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsSelectAll q = new LogSettingsSelectAll();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // Reset happens right after execution; nextRow below only reads results already fetched and
      // needs no executer.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow[] getArray()
      throws PersistenceException
  {
    List<ResultRow> v = getArrayList();
    return v.toArray(new ResultRow[v.size()]);
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static List<ResultRow> getArrayList()
      throws PersistenceException
  {
    LogSettingsSelectAll q = new LogSettingsSelectAll();
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }


  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public void execute()
      throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectAll}
  *   with the enterprise migration statement executor.
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static List<ResultRow> getArrayListEnterpriseMigration()
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsSelectAll q = new LogSettingsSelectAll();
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // this query takes no parameters
  }

  /**
   * Cursor over getResults; created lazily on the first nextRow call and never rewound, so each
   * instance can be walked only once.
   */
  private Iterator<ResultRow> s_it = null;

  /** Returns the rows of the already executed query one at a time.
    * <b>Note:</b> Calling this method does not re-run any queries.
    * @return The next row from the database matching the query logic, or null when there are no more rows.
    */
  public ResultRow nextRow()
  {
    // Requires the statement to have been executed already; this method never runs the query
    // itself.
    if (s_it == null)
      s_it = getResults().iterator();

    if (!s_it.hasNext())
      return null;

    return s_it.next();
  }

}
