/*
 * Reads the sendmail rows of one account, each as device ID, mail ID and send time, for callers
 * that want the first row, a list or an array. Each static helper builds a query object bound to
 * the account ID, runs it with the configured auto-commit flag, and then reads the collected rows
 * through getResults or nextRow. The EnterpriseMigration variants install a migration statement
 * executer as the thread default only around the run, and reset it in a finally block.
 */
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

public final class SendMailListForUser
  extends AbstractListSelectStatement<SendMailListForUser.ResultRow>
{
  //  This query returns all rows from the sendmail table for a given account ID.
  //  @dynamic-sql
  private static final String s_SQL = "SELECT TS_DEVICE_ID,MAIL_ID,TIMESENT FROM sendmail WHERE TS_ACCOUNT_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_DEVICE_ID,MAIL_ID,TIMESENT from @tab(SENDMAIL)where TS_ACCOUNT_ID=?");

  public String getSqlString()
  {
    return "SELECT TS_DEVICE_ID,MAIL_ID,TIMESENT FROM sendmail WHERE TS_ACCOUNT_ID=?";
  }

  /**
   * Instance cursor over getResults, despite the s_ prefix; it is created on the first nextRow
   * call and shared by later calls on the same object.
   */
  private Iterator<ResultRow> s_it = null;

  /**
   * One fetched row; its public fields are filled by buildResultRowObject.
   */
  public static final class ResultRow
    implements Cloneable
  {

    public long      deviceId;

    public String      mailId;

    public Timestamp   timesent;


    @Override
    public String toString()
    {
      return "deviceId" + "=" + deviceId + "\n" + "mailId" + "=" + mailId + "\n" + "timesent" + "=" + timesent;
    }
    /**
     * Object.clone is shallow, so the copy shares the same Timestamp instance. The catch returns
     * null, but it cannot be reached while the class implements Cloneable.
     */
    public ResultRow copy()
    {
      try
      {
        return (ResultRow) this.clone();
      }
      catch (CloneNotSupportedException e)
      {
        return null;
      }
    }

  }

  /**
   * Maps the current result set row by column position, so the order must match the SELECT list: 1
   * is the device ID, 2 the mail ID and 3 the send time. A null result set yields null.
   */
  protected ResultRow buildResultRowObject (ResultSet rs) throws SQLException
  {
    ResultRow rrow = new ResultRow();
    if (null == rs) return null;

    rrow.deviceId = rs.getLong(1);
    rrow.mailId = rs.getString(2);
    // Reads the timestamp with the calendar chosen for this table instead of the JVM default one.
    rrow.timesent = rs.getTimestamp(3,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
    return rrow;
  }

  /**
   * Returns the first row, or null when the account has no sendmail rows.
   */
  public static ResultRow getOneRow(long accountId)
    throws PersistenceException
  {
    SendMailListForUser q = new SendMailListForUser(accountId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    return q.nextRow();
  }

  public static ResultRow getOneRowEnterpriseMigration(long accountId)
    throws PersistenceException
  {
    // Set before the query is built and run. The finally reset keeps the migration executer from
    // staying the default for later statements on this thread, even if execution throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailListForUser q = new SendMailListForUser(accountId);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /**
   * toArray with a presized array: an empty list gives a zero-length array, not null.
   */
  public static ResultRow[] getArray(long accountId)
    throws PersistenceException
  {
    List<ResultRow> v = getArrayList(accountId);
    return v.toArray(new ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList(long accountId)
    throws PersistenceException
  {
    SendMailListForUser q = new SendMailListForUser(accountId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    return q.getResults();
  }

  public void execute()
    throws PersistenceException
  {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
  }

  public static List<ResultRow> getArrayListEnterpriseMigration(long accountId)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailListForUser q = new SendMailListForUser(accountId);
    try
    {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  private final long m_accountId;

  public SendMailListForUser(long accountId)
  {
    m_accountId = accountId;
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setLong(1,m_accountId);
  }

  public ResultRow nextRow()
  {
    // Starts the cursor lazily, so each call advances by one row; once the rows are exhausted,
    // every later call returns null.
    if (s_it == null) s_it = getResults().iterator();
    if (!s_it.hasNext()) return null;
    return s_it.next();
  }

}
