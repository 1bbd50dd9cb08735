package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.util.Configuration;

import java.util.List;

/**
 * Counts devices whose user name matches a pattern case-insensitively, with a given compliance
 * value and organisation, excluding one deletion state. COUNT(*) always yields exactly one row, so
 * the single-row helpers never see an empty result.
 */
public final class SelectDevicePolicyComplianceCount extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDevicePolicyComplianceCount.ResultRow>
{
    // The appropriate prepared statement for the type of database
    private static final String s_SQLDB2 = "SELECT COUNT(*)"
                                         + "FROM device "
                                         + "WHERE UPPER(USERNAME)LIKE UPPER(?)"
                                         + "AND POLICY_COMPLIANCE=? "
                                         + "AND DELETION_STATE!=? "
                                         + "AND ORGID=? "
                                         + "WITH UR ";

    // SQL Server version
    private static final String s_SQLServer = "SELECT COUNT(*)"
                                            + "FROM device WITH (NOLOCK) "
                                            + "WHERE UPPER(USERNAME)LIKE UPPER(?)"
                                            + "AND POLICY_COMPLIANCE=? "
                                            + "AND DELETION_STATE!=? "
                                            + "AND ORGID=? ";

    /**
     * Chosen when isCloudscape() is true. It keeps the same WITH UR clause and the same
     * placeholder order as the DB2 text.
     */
    private static final String s_SQLCloudscape = "SELECT COUNT(*)"
                                                + "FROM device "
                                                + "WHERE UPPER(USERNAME)LIKE UPPER(?)"
                                                + "AND POLICY_COMPLIANCE=? "
                                                + "AND DELETION_STATE!=? "
                                                + "AND ORGID=? "
                                                + "WITH UR ";

    /**
     * Same text as the SQL Server version without the NOLOCK table hint.
     */
    private static final String s_MySQL = "SELECT COUNT(*)"
                                        + "FROM device "
                                        + "WHERE UPPER(USERNAME)LIKE UPPER(?)"
                                        + "AND POLICY_COMPLIANCE=? "
                                        + "AND DELETION_STATE!=? "
                                        + "AND ORGID=? ";

    // The primary table of the query
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(""
                                          + "SELECT COUNT(*)"
                                          + "FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))"
                                          + "WHERE UPPER(USERNAME)LIKE UPPER(?)"
                                          + "AND POLICY_COMPLIANCE=? "
                                          + "AND DELETION_STATE!=? "
                                          + "AND ORGID=? "
                                          + "@notsql(WITH UR)");

    /**
     * The actual object returned for each row of the result set.
     */
    public final static class ResultRow implements Cloneable
    {
        /**
         * The number of matching devices
         */
        public long    count;

        /**
         * Returns a string representation of the object.
         * 
         * @return java.lang.String
         */
        public java.lang.String toString()
        {
            // Only one value is shown, because COUNT(*) gives the row a single column.
            return "count=" + count;
        }

        /**
         * Makes a copy of the object.
         * 
         * @return com.pelrara.sync.db.queries.SelectDevicePolicyComplianceCount.ResultRow Cloned object
         */
        public SelectDevicePolicyComplianceCount.ResultRow copy()
        {
            // The class implements Cloneable, so clone() never throws here and the null branch is
            // not reached. The copy is shallow, which is enough for a single long.
            try
            {
                return (SelectDevicePolicyComplianceCount.ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

    }

    // Returns an object to represent the row. This is called in the parent for each
    // row in the result set
    protected SelectDevicePolicyComplianceCount.ResultRow buildResultRowObject(final java.sql.ResultSet rs)
                                                                               throws java.sql.SQLException
    {
        // The row object is created before the null check. On a null result set it is discarded
        // and null is returned.
        SelectDevicePolicyComplianceCount.ResultRow rrow = new SelectDevicePolicyComplianceCount.ResultRow();

        if (null == rs)
            return null;

        // Columns are read by position. Column 1 is COUNT(*), so reordering the SELECT list means
        // updating this index.
        int nCurrParam = 1;
        rrow.count = rs.getLong(nCurrParam++);

        return rrow;
    }

    /**
     * Gets one row from the statement. Used for a query which you expect one row from; saves people
     * messing around with Iterators and calling execute() etc.
     * 
     * @return the result row, or null if no matches were found.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDevicePolicyComplianceCount.ResultRow getOneRow(final java.lang.String username,
                                                                        final int policy_compliance,
                                                                        int deletion_state, long orgID)
                                                                                                           throws com.pelrara.sync.db.PersistenceException
    {
        // Because of COUNT(*), the row returned here is always present. A count of 0 means no
        // match, not a null row.
        SelectDevicePolicyComplianceCount q = new SelectDevicePolicyComplianceCount(username,
                                                                                    policy_compliance,
                                                                                    deletion_state, orgID);

        // The second argument is true for this query, unlike the device record queries, which pass
        // false.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

        return q.nextRow();
    }

    /**
     * Gets one row from the statement. Used for a query which you expect one row from; saves people
     * messing around with Iterators and calling execute() etc. Also, this method runs the statement
     * with the Enterprise Migration statement executor.
     * 
     * @return the result row, or null if no matches were found.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDevicePolicyComplianceCount.ResultRow getOneRowEnterpriseMigration(final java.lang.String username,
                                                                                           final int policy_compliance,
                                                                                           final int deletion_state, long orgID)
                                                                                                                                throws com.pelrara.sync.db.PersistenceException
    {
        // The executor is installed as the thread default before the query runs, so
        // executeStatement picks it up on this thread.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDevicePolicyComplianceCount q = new SelectDevicePolicyComplianceCount(username,
                                                                                    policy_compliance,
                                                                                    deletion_state, orgID);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            // The reset sits in finally, so a failing statement does not leave the migration
            // executor as the thread default for later queries on this thread.
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // The results are already fetched, so reading them after the executor reset does not run
        // the statement again.
        return q.nextRow();
    }

    /**
     * Gets one or more rows from the statement. Used for a query which you expect either zero or one
     * row from; saves people messing around with Iterators and calling execute() etc.
     * 
     * @return the array of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDevicePolicyComplianceCount.ResultRow[] getArray(final java.lang.String username,
                                                                         final int policy_compliance,
                                                                         int deletion_state, long orgID)
                                                                                                            throws com.pelrara.sync.db.PersistenceException
    {
        List<ResultRow> v = getArrayList(username, policy_compliance, deletion_state, orgID);
        // The array is sized to the list, so toArray fills it in place. For this query the length
        // is always 1.
        return v.toArray(new SelectDevicePolicyComplianceCount.ResultRow[v.size()]);
    }

    /**
     * Gets one or more rows from the statement as a List instead of an array. Used for a query
     * which you expect either zero or one row from; saves people messing around with Iterators and
     * calling execute() etc.
     * 
     * @return the list of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static List<ResultRow> getArrayList(final java.lang.String username, 
                                               final int policy_compliance,
                                               int deletion_state, long orgID) throws com.pelrara.sync.db.PersistenceException
    {
        SelectDevicePolicyComplianceCount q = new SelectDevicePolicyComplianceCount(username,
                                                                                    policy_compliance,
                                                                                    deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    public void execute() throws com.pelrara.sync.db.PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * Gets one or more rows from the statement as a List instead of an array. Also, this method
     * runs the statement with the Enterprise Migration statement executor.
     * 
     * @return the list of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static List<ResultRow> getArrayListEnterpriseMigration(final java.lang.String username,
                                                                  final int policy_compliance,
                                                                  final int deletion_state,
                                                                  long orgID) throws com.pelrara.sync.db.PersistenceException
    {
        // This follows the same set, execute, reset-in-finally pattern as
        // getOneRowEnterpriseMigration.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDevicePolicyComplianceCount q = new SelectDevicePolicyComplianceCount(username,
                                                                                    policy_compliance,
                                                                                    deletion_state, orgID);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    // the actual sql string to be issued to the database
    public java.lang.String getSqlString()
    {

        // The checks run in order and DB2 is the fallback. Any database not recognised by the
        // first three checks gets the DB2 text.
        if (isSQLServer())
        {
            return s_SQLServer;
        }
        else if (isMySQL())
        {
            return s_MySQL;
        }
        else if (isCloudscape())
        { // just for derby
            return s_SQLCloudscape;
        }
        else
        {
            return s_SQLDB2;
        }
    }

    // our constructor
    public SelectDevicePolicyComplianceCount(final java.lang.String username,
                                             final int policy_compliance,
                                             int deletion_state, long orgID)
    {
        m_username = username;
        m_policy_compliance = policy_compliance;
        m_deletion_state = deletion_state;
        m_orgID = orgID;
    }

    /**
     * Sets the query parameters on the prepared statement, in the order of the placeholders.
     * java.sql.PreparedStatement statement prepared statement that params are added to.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        // The binding order follows the placeholders: username pattern, compliance, deletion
        // state, orgID. Any % or _ in username act as LIKE wildcards, and both sides are
        // upper-cased before comparing.
        int nCurrParam = 1;
        statement.setString(nCurrParam++, m_username);
        statement.setInt(nCurrParam++, m_policy_compliance);
        statement.setInt(nCurrParam++, m_deletion_state);
        statement.setLong(nCurrParam++, m_orgID);
    }

    /**
     * Returns the next row of the results. Can continue to return objects till there are
     * no more rows left, then returns null.
     */
    public SelectDevicePolicyComplianceCount.ResultRow nextRow()
    {
        // The iterator is created on the first call and kept afterwards. Later calls continue from
        // where the last one stopped, and nothing rewinds it.
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }

    // The parameters
    private final java.lang.String m_username;
    private final int              m_policy_compliance;
    private final int              m_deletion_state;
    private final long             m_orgID;

    // the Iterator of results to allow a while loop to be used with nextRow()
    private java.util.Iterator<SelectDevicePolicyComplianceCount.ResultRow>    s_it = null;
}
