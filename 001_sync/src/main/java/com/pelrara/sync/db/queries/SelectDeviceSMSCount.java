/*
 * Counts the devices in one organisation whose user name and SMS address match the given LIKE
 * patterns, ignoring case, and whose deletion state is not the given value. COUNT(*) without
 * grouping yields exactly one row, so getOneRow returns that row and the list and array forms hold
 * a single element. Every execution path passes true as the second argument of executeStatement.
 * The EnterpriseMigration helpers run the same count with a thread-wide statement executor set for
 * the duration of the call.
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

public final class SelectDeviceSMSCount extends AbstractListSelectStatement<SelectDeviceSMSCount.ResultRow>
{
	/**
	 * UPPER is applied to both the column and the pattern, so matching ignores case, and the
	 * pattern may use % and _ wildcards. WITH UR reads uncommitted rows, so the count can include
	 * changes that other transactions have not yet committed.
	 */
	private final static String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(SMSADDRESS)" +
		"LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";

	/**
	 * SQL Server gets the same dirty-read behaviour from the WITH (NOLOCK) table hint instead of
	 * WITH UR.
	 */
	private final static String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)" +
		"AND UPPER(SMSADDRESS)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";

	private final static String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(SMSADDRESS)LIKE UPPER(?)" +
		"AND DELETION_STATE!=? AND ORGID=? WITH UR ";

	/**
	 * The MySQL text has no isolation hint, so it counts under the connection's own isolation
	 * level.
	 */
	private final static String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(SMSADDRESS)LIKE UPPER(?)" +
		"AND DELETION_STATE!=? AND ORGID=? ";

	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)" +
				"AND UPPER(SMSADDRESS)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

    public String getSqlString()
    {
	    // SQL Server is checked first, then MySQL, then Cloudscape. DB2 is the fallback, and it
	    // shares the WITH UR clause with Cloudscape.
	    if (isSQLServer()) return s_SQLServer;
		else if (isMySQL()) return s_MySQL;
	    else return isCloudscape()? s_SQLCloudscape: s_SQLDB2;
    }

    private Iterator<ResultRow> s_it = null;
    public static final class ResultRow implements Cloneable 
    {
        public long count;

		public String toString()
        {
            return "count="+ count;
        }

        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

    }

	@Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

		if (null == rs) return null;
        // Reads the single count column as a long. Because the query is an aggregate, a count of
        // zero still arrives as a row holding 0.
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
     * For example, username "%smith%", smsaddress "%" and orgID 42 count the devices in
     * organisation 42 whose user name contains "smith" in any case and whose state is not
     * deletion_state. A device whose USERNAME or SMSADDRESS is NULL is never counted, because LIKE
     * on NULL is not true.
     */
    public static ResultRow getOneRow(String username, String smsaddress, int deletion_state, long orgID) throws PersistenceException
    {
        SelectDeviceSMSCount q =
		    new SelectDeviceSMSCount(username, smsaddress, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String username, String smsaddress, int deletion_state, long orgID) throws PersistenceException
    {
        // The reset in finally restores the thread's default executor even if the count fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceSMSCount q =
		    new SelectDeviceSMSCount(username, smsaddress, deletion_state, orgID);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(String username, String smsaddress, int deletion_state, long orgID) throws PersistenceException
    {
        List <ResultRow> v = getArrayList(username, smsaddress, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(String username, String smsaddress, int deletion_state, long orgID)
        throws PersistenceException
    {
        SelectDeviceSMSCount q =
		    new SelectDeviceSMSCount(username, smsaddress, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(String username, String smsaddress, int deletion_state, long orgID) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceSMSCount q =
		    new SelectDeviceSMSCount(username, smsaddress, deletion_state, orgID);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

	private final String m_username;

	private final String m_smsaddress;

	private final int m_deletion_state;

	private final long m_orgID;

	public SelectDeviceSMSCount(String username, String smsaddress, int deletion_state, long orgID)
    {
        m_username = username;
        m_smsaddress = smsaddress;
        m_deletion_state = deletion_state;
        m_orgID = orgID;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
       // Binding follows the placeholder order: user name pattern, SMS address pattern, excluded
       // deletion state, then organisation id.
       statement.setString(1, m_username);
       statement.setString(2, m_smsaddress);
       statement.setInt(3, m_deletion_state);
       statement.setLong(4, m_orgID);
    }

    public ResultRow nextRow()
    {
        // The first call returns the single count row. Every call after that returns null.
        if (s_it == null) s_it = getResults().iterator();
        if (s_it.hasNext() == false) {
            return null;
        }
        return (ResultRow)s_it.next();
    }

}
