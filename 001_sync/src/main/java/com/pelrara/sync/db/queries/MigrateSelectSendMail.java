/*
 * Reads the sendmail rows for one account id and turns each into a ResultRow holding the device
 * id, mail id and send time. The account id is bound to the only placeholder, and TIMESENT is read
 * with a calendar that SqlCalendarUtils picks for this table's name, which is taken from the @tab
 * template. The static helpers build a fresh query, execute it with the auto-commit flag from
 * Configuration, and return the list or its first row; the EnterpriseMigration variants set a
 * thread-default executor only while execution runs.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

// Selects the sent mail entries of a given account for migration
public final class MigrateSelectSendMail extends AbstractListSelectStatement<MigrateSelectSendMail.ResultRow>
{
    public static final class ResultRow implements Cloneable
    {
		public long deviceID;
		public String mailID;
		public Timestamp timeSent;

		
        public String toString()
        {
        	return "deviceID=" + deviceID + "\n" +
        		"mailID=" + mailID + "\n" +
        		"timeSent=" + timeSent;
        }
        /**
         * The shallow clone shares the same Timestamp object, so changing timeSent through one
         * copy changes it in the other as well.
         */
        public ResultRow copy()
        {
        	try{return (ResultRow)clone();}catch(CloneNotSupportedException er){return null;}
        }
    }

    /**
     * Columns follow s_SQL: 1 is TS_DEVICE_ID, read as a long that becomes 0 for SQL NULL; 2 is
     * MAIL_ID; 3 is TIMESENT.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
        {
            return null;
        }
        
		rrow.deviceID = rs.getLong(1);
		rrow.mailID = rs.getString(2);
		// The calendar for tableName sets the time zone used to read TIMESENT, so the same stored
		// value can give a different instant if the calendar for this table changes.
		rrow.timeSent = rs.getTimestamp(3, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        return rrow;
    }


	/**
	 * Returns the first sent-mail row for the account, or null when there are none; which row
	 * counts as first is left to the database.
	 */
	public static ResultRow getOneRow(long accountId)
	throws PersistenceException
	{
	    MigrateSelectSendMail q = new MigrateSelectSendMail(accountId);
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    return q.nextRow();
	}
	public static ResultRow getOneRowEnterpriseMigration(long accountId)
	throws PersistenceException
	{
		// Reset in the finally block so that a failing execution does not leave the migration
		// executor as this thread's default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectSendMail q = new MigrateSelectSendMail(accountId);
		try
		{
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    return q.nextRow();
	}
	/**
	 * An account with no sent mail gives a zero-length array.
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
	    MigrateSelectSendMail q = new MigrateSelectSendMail(accountId);
	    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    List<ResultRow> v = q.getResults();
	    return v;
	}
	
	
	public void execute()
	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId)
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    MigrateSelectSendMail q = new MigrateSelectSendMail(accountId);
		try
		{
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    List<ResultRow> v = q.getResults();
	    return v;
	}

	public String getSqlString()
	{
		return s_SQL;
	}

	private static final String s_SQL = "SELECT TS_DEVICE_ID,MAIL_ID,TIMESENT FROM sendmail WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_DEVICE_ID,MAIL_ID,TIMESENT from @tab(sendmail)where ts_account_id=?");

	public MigrateSelectSendMail(long accountId)
	{
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_accountId = accountId;
	}

	/**
	 * Binds the account id as a long to placeholder 1, the only parameter.
	 */
	protected void setParameters(PreparedStatement statement)
	throws SQLException
	{
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
    private Iterator<ResultRow> s_it = null;
    
    /**
     * Starts iterating getResults on the first call and returns the next row on each call, or null
     * once no rows are left.
     */
    public ResultRow nextRow()
    {
        if(s_it == null)
        {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }

}
