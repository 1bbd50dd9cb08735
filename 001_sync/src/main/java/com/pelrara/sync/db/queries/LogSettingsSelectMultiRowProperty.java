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

 /**  Select statement for table LOGSETTINGS  where pname like ?
 */
public final class LogSettingsSelectMultiRowProperty extends AbstractListSelectStatement<LogSettingsSelectMultiRowProperty.ResultRow>
{
  /**
   * With LIKE, pname is a pattern: the caller must supply any wildcards, for example "trace%"
   * matches every name starting with "trace". Without wildcards, it behaves like an equality test.
   */
  private static final String s_SQL = "SELECT PNAME,PVALUE" +
      " FROM logsettings WHERE PNAME LIKE ?";

  /**
   * Computed when the class loads and not read in this class.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "select pname,pvalue from @tab(LOGSETTINGS)where pname LIKE ?");

  @Override
public String getSqlString()
  {
    return s_SQL;
  }
  // -----------------------------------------------------------------------------
  // Inner Class definitions
  // -----------------------------------------------------------------------------

	/** Result row for LogSettingsSelectMultiRowProperty statement. */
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
		// A null result set gives a null row, even though a fresh row object has already been
		// built.
		if (null == rs)
		  return null;

		rrow.pname = rs.getString(1);
		rrow.pvalue = rs.getString(2);
		return rrow;
	}


  // -----------------------------------------------------------------------------
  // Static Method definitions
  // -----------------------------------------------------------------------------


  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static ResultRow getOneRow(String pname)
      throws PersistenceException
  {
    LogSettingsSelectMultiRowProperty q = new LogSettingsSelectMultiRowProperty(pname);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // Returns only the first matching row, or null when nothing matches; which row comes first is
    // not fixed because the query has no ORDER BY.
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}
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
    LogSettingsSelectMultiRowProperty q = new LogSettingsSelectMultiRowProperty(pname);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // Restored in finally so an exception cannot leave this thread on the migration executer;
      // the rows are read afterwards from memory.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}.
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



  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}.
  *
  * @param pname The <code>pname</code> parameter.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public static List<ResultRow> getArrayList(String pname)
      throws PersistenceException
  {
    LogSettingsSelectMultiRowProperty q = new LogSettingsSelectMultiRowProperty(pname);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }


  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}.
  *
  * @exception PersistenceException Represents several kinds of errors that can occur while
  *            communicating with the RDBMS.
  */
  public void execute()
      throws PersistenceException
  {
    // Runs on the instance and keeps the results, so nextRow can then walk them.
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }



  /** Convenience method for executing an instance of {@link LogSettingsSelectMultiRowProperty}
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
    LogSettingsSelectMultiRowProperty q = new LogSettingsSelectMultiRowProperty(pname);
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
  public  LogSettingsSelectMultiRowProperty(String pname)
  {
    super();

    m_pname = pname;
  }

 @Override
protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Bound as a string, so SQL wildcard characters in pname are interpreted as a pattern and not
    // escaped.
    statement.setString(1,m_pname);
  }

  /**
   * Per-instance cursor, never reset, so a second pass over the results needs a new instance.
   */
  private Iterator<ResultRow> s_it = null;

  /** Returns the rows of the already executed query one at a time.
    * <b>Note:</b> Calling this method does not re-run any queries.
    * @return The next row from the database matching the query logic, or null when there are no more rows.
    */
  public ResultRow nextRow()
  {
    // Built on first use from the executed results; calling this before execute reads whatever
    // getResults holds at that point.
    if (s_it == null)
      s_it = getResults().iterator();

    if (!s_it.hasNext())
      return null;

    return s_it.next();
  }

}
