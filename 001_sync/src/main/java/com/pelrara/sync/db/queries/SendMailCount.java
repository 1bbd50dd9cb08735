/*
 * Counts sendmail rows that match one account id, device id and mail id. An instance holds the
 * three keys, and setParameters binds them to the placeholders in getSqlString's text. The
 * inherited executeStatement runs that text, and buildResultRowObject maps a result row into a
 * ResultRow holding the count. The static helpers build an instance, execute it, and return either
 * the first row through nextRow or the whole result list. The EnterpriseMigration variants set an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for the run and reset it
 * afterwards.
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
import java.util.Iterator;
import java.util.List;

/**
 * Statement: SELECT COUNT(*) FROM sendmail WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND MAIL_ID=?
 */
public final class SendMailCount extends AbstractListSelectStatement<SendMailCount.ResultRow>
{
    /**
     * One result row. The query is an ungrouped COUNT(*), so it yields a single row, and mailCount
     * is 0 when nothing matches.
     */
    public static final class ResultRow implements Cloneable
    {
        public int mailCount;

        @Override
		public String toString()
        {
            return
              "mailCount=" + mailCount;
        }

        /**
         * Makes a shallow copy through Object.clone. The class implements Cloneable, so the catch
         * branch that returns null is not reached.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e)
            {
                // should never happen
                return null;
            }
        }
    }

    @Override
	protected ResultRow buildResultRowObject(
      final ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        // The row object is created before this check, yet a null result set still yields null
        // rather than an empty row.
        if (null == rs)
        {
            return null;
        }
        // Column indexes are 1-based, so the pre-increment reads column 1, which holds the
        // COUNT(*) value.
        int c = 0;
        rrow.mailCount = rs.getInt(++c);
        return rrow;
    }

    /**
     * Runs the count for one account/device/mail key and returns the first row from nextRow, or
     * null if the result list is empty.
     */
    public static ResultRow getOneRow( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
        SendMailCount q = new SendMailCount( accountId,
						       deviceId,
						       mailId );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    /**
     * Returns a single row for this statement using an Enterprise SQL Executer.
     */
    public static ResultRow getOneRowEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
        // The executor is put on the thread before the statement is built and run. The finally
        // block resets the thread default even if execution throws, so later statements on this
        // thread do not pick it up. nextRow is read after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailCount q = new SendMailCount( accountId,
							     deviceId,
							     mailId );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
    /**
     * Returns the statement results as an array.
     * Returns an empty array if no results.
     */
    public static ResultRow[] getArray( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
        // Delegates to getArrayList. toArray with a presized array returns a zero-length array for
        // an empty list.
        List<ResultRow> v = getArrayList(accountId, deviceId, mailId);
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * Returns the statement results as a list.
     * Returns an empty list if no results.
     */
    public static List<ResultRow> getArrayList( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
        SendMailCount q = new SendMailCount( accountId,
						       deviceId,
						       mailId );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Executes the statement. See also nextRow().
     */
    public void execute() throws PersistenceException
    {
        // Instance form for callers that built the statement themselves. Read the rows afterwards
        // with nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    /**
     * Returns the statement results as a list, using an Enterprise SQL Executer.
     * Returns an empty list if no results.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      String mailId )
    throws  PersistenceException
    {
    	// Same set, execute and reset sequence as getOneRowEnterpriseMigration, but it returns the
    	// full result list.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailCount q = new SendMailCount( accountId,
						       deviceId,
						       mailId );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    public SendMailCount( 
      final long accountId,
      final long deviceId,
      String mailId )
    {
        this.m_accountId = accountId;
        this.m_deviceId = deviceId;
        this.m_mailId = mailId;
    }
    
    /**
     * The bind order must match the placeholders in s_SQL: account id, then device id, then mail
     * id, starting at index 1.
     */
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        int c = 0;
        statement.setLong(++c, this.m_accountId);
        statement.setLong(++c, this.m_deviceId);
        statement.setString(++c, this.m_mailId);
    }

    /**
     * Cursor over getResults(), kept per instance so that each nextRow call continues where the
     * last one stopped.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Returns the statement results next row.
     */
    public ResultRow nextRow()
    {
       // Created lazily on the first call. After the last row, each further call returns null.
       if (s_it == null) s_it = getResults().iterator();
       if (!s_it.hasNext()) return null;
       return s_it.next();
    }

    private final long m_accountId;
    private final long m_deviceId;
    private final String m_mailId;

    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * The three placeholders are filled by setParameters in this order.
     */
    private static final String s_SQL =
      "SELECT COUNT(*)"
    + "FROM sendmail "
    + "WHERE TS_ACCOUNT_ID=? "
    + "AND TS_DEVICE_ID=? "
    + "AND MAIL_ID=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"select COUNT(*)"
        + "from @tab(SENDMAIL)"
        + "where TS_ACCOUNT_ID=? "
        + "and TS_DEVICE_ID=? "
        + "and MAIL_ID=?");


}
