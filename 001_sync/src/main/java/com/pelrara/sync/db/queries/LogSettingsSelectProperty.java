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

 /**  Select statement for table LOGSETTINGS  where pname = ?
 */
public final class LogSettingsSelectProperty extends AbstractListSelectStatement<LogSettingsSelectProperty.ResultRow>
{
  /**
   * Only PVALUE is selected, so column 1 in buildResultRowObject is the value and the name is not
   * returned.
   */
  private static final String s_SQL = "SELECT PVALUE" +
      " FROM logsettings WHERE PNAME=?";

  /**
   * Initialised at class load and not referenced again in this class.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select pvalue from @tab(LOGSETTINGS)where pname=?");

  @Override
public String getSqlString()
  {
    return s_SQL;
  }
  // -----------------------------------------------------------------------------
  // Inner Class definitions
  // -----------------------------------------------------------------------------

	/** Result row for LogSettingsSelectProperty statement. */
	public static final class ResultRow implements Cloneable
	{
		public String pvalue;

	  @Override
public String toString()
		{
			return
				"pvalue=" + pvalue;
		}

		public ResultRow copy()
		{
			try {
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
		// Null result set means null row; the ResultRow created above is then discarded.
		if (null == rs)
		  return null;

		rrow.pvalue = rs.getString(1);
		return rrow;
	}


  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow getOneRow(String pname)
      throws PersistenceException
  {
    LogSettingsSelectProperty q = new LogSettingsSelectProperty(pname);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // If several rows share the same PNAME, only the first is returned and which one comes first
    // is not fixed; null means no match.
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow getOneRowEnterpriseMigration(String pname)
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsSelectProperty q = new LogSettingsSelectProperty(pname);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // Always reset, even on failure, before the rows are taken from the finished query.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow[] getArray(String pname)
      throws PersistenceException
  {
    List<ResultRow> v = getArrayList(pname);
    return v.toArray(new ResultRow[v.size()]);
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static List<ResultRow> getArrayList(String pname)
      throws PersistenceException
  {
    LogSettingsSelectProperty q = new LogSettingsSelectProperty(pname);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }


  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public void execute()
      throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectProperty}
  *   with the enterprise migration statement executor.
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static List<ResultRow> getArrayListEnterpriseMigration(String pname)
      throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(
        new EnterpriseMigrationStatementExecutor());
    LogSettingsSelectProperty q = new LogSettingsSelectProperty(pname);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  // -----------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------

  // variable declarations
  private final String m_pname;

  /** Construct an instance of this class.
  * @param pname The <code>pname</code> parameter.
  *
  */
  public  LogSettingsSelectProperty(String pname)
  {
    super();

    m_pname = pname;
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Exact match on pname; binding a null sets a SQL NULL parameter.
    statement.setString(1,m_pname);
  }

  private Iterator<ResultRow> s_it = null;

  /** Returns the rows of the already executed query one at a time.
    * <b>Note:</b> Calling this method does not re-run any queries.
    * @return The next row from the database matching the query logic, or null when there are no more rows.
    */
  public ResultRow nextRow()
  {
    // Lazily created and never rewound; returns null once the rows are exhausted.
    if (s_it == null)
      s_it = getResults().iterator();

    if (!s_it.hasNext())
      return null;

    return s_it.next();
  }

}
