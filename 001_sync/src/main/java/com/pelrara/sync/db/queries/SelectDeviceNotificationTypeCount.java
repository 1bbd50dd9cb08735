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
This class is a query to get information about the matching records in the device table.
<pre>
<b>SQL:</b>
DB2 Version:
    SELECT COUNT(*)
    FROM DEVICE
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
    WITH UR
SQL Server Version:
    SELECT COUNT(*)
    FROM DEVICE WITH (NOLOCK)
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
Derby version:
    SELECT COUNT(*)
    FROM DEVICE
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
    WITH UR

This returns the count of the records in the device table matching the username and notification type patterns
 </pre>
 */
public final class SelectDeviceNotificationTypeCount extends AbstractListSelectStatement<SelectDeviceNotificationTypeCount.ResultRow>
{
	
    /**
     * These constants copy what getSqlString returns inline; both copies must change together.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
    private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

    @Override
    public String getSqlString() {
        // SQL Server reads without locking through the NOLOCK hint, while DB2 and Derby use WITH
        // UR for the same reason.
        if (isSQLServer()) {
            return "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
        }
        if (isMySQL()) {
            // MySQL does not accept WITH UR, so its text has no isolation clause.
            return "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
        }
        // Both branches return the same text, so Derby and any database not named above get the
        // DB2 form.
        return isCloudscape()
                ? "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR "
                : "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(NOTIFICATIONTYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    }

    /**
     * This is set on the first nextRow call, so later calls go on from where the last one stopped,
     * with no restart.
     */
    private Iterator<ResultRow> s_it = null;
    private final String m_username;
    private final String m_notificationType;
    private final int m_deletion_state;
    private final long m_orgID;

    public SelectDeviceNotificationTypeCount(String username, String notificationType, int deletion_state, long orgID){
        m_username = username;
        m_notificationType = notificationType;
        m_deletion_state = deletion_state;
        m_orgID = orgID;
    }
    
    // *****************************************************************************************
    // Process methods
    // *****************************************************************************************

    /**
        *  The ResultRow class for this query
     */
    public static final class ResultRow implements Cloneable {
        public long count;

        @Override
        public String toString() {
            return "count=" + count;
        }

        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException e) {
                // ResultRow implements Cloneable, so this branch does not run.
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // A null result set gives null, and the new row object is thrown away.
        if (null == rs) {
            return null;
        }
        // COUNT(*) gives exactly one row with the count in column 1.
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
        This method returns the first row after executing the query.
        @param username The username to query on
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceNotificationTypeCount.ResultRow getOneRow(String username, String notificationType, int deletion_state, long orgID) throws PersistenceException {
        SelectDeviceNotificationTypeCount q = new SelectDeviceNotificationTypeCount(username,notificationType, deletion_state, orgID);
        q.execute();
        // A count always comes back as one row, so this returns it, or null only if no results
        // were stored.
        return q.nextRow();
    }

    /**
        This method returns the first row after executing the query, inside an Enterprise Migration Context.
        @param username The username to query on
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceNotificationTypeCount.ResultRow getOneRowEnterpriseMigration(String username, String notificationType, int deletion_state, long orgID) throws PersistenceException {
        // The thread default executor must be reset in finally, or a failed execute would leave it
        // in place for this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceNotificationTypeCount q = new SelectDeviceNotificationTypeCount(username,notificationType, deletion_state, orgID);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
        This method returns an array of all rows returned by the query.
        @param username The username to query on
        @return An array of rows that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceNotificationTypeCount.ResultRow[] getArray(String username, String notificationType, int deletion_state, long orgID) throws PersistenceException {
        List<ResultRow> v = getArrayList(username, notificationType, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
        This method returns an ArrayList of all rows returned by the query.
        @param username The username to query on
        @return An ArrayList of rows that matched the query
        @exception PersistenceException
     */
    public static List<ResultRow> getArrayList(String username, String notificationType, int deletion_state, long orgID) throws PersistenceException {
        SelectDeviceNotificationTypeCount q = new SelectDeviceNotificationTypeCount(username,notificationType, deletion_state, orgID);
        q.execute();
        return q.getResults();
    }
    public void execute() throws PersistenceException {
        // Autocommit is taken from the configuration on each call, and the second flag is always
        // true here.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * This method returns an ArrayList of all rows returned by the query, inside an Enterprise Migration Context.
     * @param username The username to query on
     * @return An ArrayList of rows that matched the query
     * @exception PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String username, String notificationType, int deletion_state, long orgID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceNotificationTypeCount q = new SelectDeviceNotificationTypeCount(username,notificationType, deletion_state, orgID);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();

    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The parameters must follow the placeholder order: username pattern, notification type
        // pattern, excluded deletion state, organization id.
        statement.setString(1, m_username);
        statement.setString(2, m_notificationType);
        statement.setInt(3, m_deletion_state);
        statement.setLong(4, m_orgID);
    }

    /**
     * Returns the next row of the executed query, or null when there are no more rows.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }

}
