/*
 * Reads every row of sendmail, with no filter, into ResultRow objects of account id, device id,
 * mail id and sent time. The query has no placeholders, so setParameters binds nothing. The
 * inherited executeStatement runs getSqlString's text, and buildResultRowObject maps a result row
 * into a ResultRow, reading TIMESENT with a calendar chosen for the table named by tableName.
 * Static helpers return the first row through nextRow, or the full list or array. The
 * EnterpriseMigration forms set an EnterpriseMigrationStatementExecutor as the thread default for
 * the run and reset it in finally.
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

/**
 * Statement: SELECT TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT FROM sendmail
 */
public final class SendMailList extends AbstractListSelectStatement<SendMailList.ResultRow>
{
    /**
     * Mutable holder for one sendmail row. Its fields are public and are filled in column order by
     * buildResultRowObject.
     */
    public static final class ResultRow implements Cloneable
    {
        public long accountId;
        public long deviceId;
        public String mailId;
        public Timestamp timesent;

        @Override
		public String toString()
        {
            return
              "accountId=" + accountId + "\n"
              + "deviceId=" + deviceId + "\n"
              + "mailId=" + mailId + "\n"
              + "timesent=" + timesent;
        }

        /**
         * Makes a shallow copy through Object.clone. The copy shares the same mailId String and
         * the same Timestamp object, so changing the Timestamp through one row changes it in the
         * other.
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
        // A null result set gives null, and the ResultRow created just above is then dropped.
        if (null == rs)
        {
            return null;
        }
        // Indexes 1 to 4 follow the SELECT list order. If the columns in s_SQL are reordered,
        // these reads must be reordered to match.
        int c = 0;
        rrow.accountId = rs.getLong(++c);
        rrow.deviceId = rs.getLong(++c);
        rrow.mailId = rs.getString(++c);
        // The calendar comes from SqlCalendarUtils for tableName, which is computed at class load.
        // The timestamp is therefore read with that table's calendar rather than the JVM default.
        rrow.timesent = rs.getTimestamp(++c, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        return rrow;
    }

    /**
     * Runs the full-table query and returns only the first row through nextRow, or null if the
     * table is empty. The query has no ORDER BY, so the database decides which row comes first.
     */
    public static ResultRow getOneRow() throws  PersistenceException
    {
        SendMailList q = new SendMailList();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    /**
     * Returns a single row for this statement using an Enterprise SQL Executer.
     */
    public static ResultRow getOneRowEnterpriseMigration()
    throws  PersistenceException
    {
        // Set before construction and reset in finally, even if the query throws. nextRow reads
        // the results after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailList q = new SendMailList();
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
    public static ResultRow[] getArray() throws  PersistenceException
    {
        // An empty table gives a zero-length array.
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * Returns the statement results as a list.
     * Returns an empty list if no results.
     */
    public static List<ResultRow> getArrayList() throws  PersistenceException
    {
        SendMailList q = new SendMailList();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Executes the statement. See also nextRow().
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    /**
     * Returns the statement results as a list.
     * Uses an Enterprise SQL Executer.
     * Returns an empty list if no results.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration()
    throws  PersistenceException
    {
        // Same set, execute and reset sequence as getOneRowEnterpriseMigration, but it returns the
        // whole list.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailList q = new SendMailList();
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    /**
     * Empty because s_SQL has no placeholders.
     */
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {}

    private Iterator<ResultRow> s_it = null;

    /**
     * Returns the statement results next row.
     */
    public ResultRow nextRow()
    {
       // The iterator is created on the first call and reused, so each call returns the next row,
       // and null after the last.
       if (s_it == null) s_it = getResults().iterator();
       if (!s_it.hasNext()) return null;
       return s_it.next();
    }

    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * There is no WHERE clause, so each call reads the whole table.
     */
    private static final String s_SQL =
      "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT "
    + "FROM sendmail ";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"select TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT"
            + " from @tab(SENDMAIL)");


}
