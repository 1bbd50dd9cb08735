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
 @precis Object for selecting rows from the DEVICE table by Username and Deviceid.
 */
public final class SelectDeviceWithUserNameandDeviceId extends AbstractListSelectStatement<SelectDeviceWithUserNameandDeviceId.ResultRow>
{
    /**
     * Column order here is the contract for buildResultRowObject, which reads by position 1 to 8.
     * Adding, removing or reordering a column means renumbering every getter there.
     */
    private static final String s_SQL = "SELECT DEVICE_PROVIDER,DEVICE_TYPE,DEVPPWACTION,WIPEREQUESTED,ACCOUNT_ID,DELETION_STATE,REGISTRATION_TIME,EMAIL_INTERNET FROM device WHERE USERNAME=? AND DEVICEID=?";
    /**
     * This templated copy of the query is used only to look up the table name for the calendar
     * lookup, never to execute. Keep its table in step with s_SQL, or registration_time will be
     * read with another table's calendar.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "SELECT device_provider,device_type,devPpwAction,wipeRequested,account_id,DELETION_STATE,registration_time,email_internet " +
        "FROM @tab(DEVICE)" +
        "WHERE username=? and deviceid=?");

    public String getSqlString() {return s_SQL;}

    /**
     * Created lazily by nextRow and then advanced by each call. One instance hands out each row
     * once.
     */
    private Iterator<ResultRow> s_it = null;
    private final String m_user_name;
    private final String m_deviceid;

    /**
     * A mutable row holder. Fields are filled positionally by buildResultRowObject.
     */
    public static final class ResultRow implements Cloneable
    {
        public String device_provider;
        public String device_type;
        public String devPpwAction;
        /**
         * Read with getLong, so a SQL NULL becomes 0 and cannot be told apart from a stored 0. The
         * same applies to account_id and deletion_state.
         */
        public long   wipeRequested;
        public long   account_id;
        public int deletion_state;
        public Timestamp registration_time;
        public String email;

        public String toString()
        {
            return "device_provider="+device_provider+"\n"+
                   "device_type="+device_type+"\n"+
                   "devPpwAction="+devPpwAction+"\n"+
                   "wipeRequested="+wipeRequested+"\n"+
                   "account_id="+account_id+"\n"+
                   "deletion_state="+deletion_state+"\n"+
                   "registration_time="+registration_time+"\n"+
                   "email="+email;
        }

        /**
         * Object.clone makes a shallow copy, so the copy shares the registration_time Timestamp
         * instance with the original. The null branch cannot run while the class implements
         * Cloneable.
         */
        public ResultRow copy()
        {
            try{return (ResultRow)this.clone();}
            catch(CloneNotSupportedException e){return null;}
        }
    } // ResultRow


    /**
     @precis Build a new ResultRow object for this query and return it.
     @param result_set The result set containing the data for the new object.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet result_set) throws SQLException
    {
        // The row is allocated before the null check, so a null result set wastes one object and
        // yields null rather than an empty row.
        final ResultRow rrow = new ResultRow();
        if (null == result_set) return null;

        rrow.device_provider = result_set.getString(1);
        rrow.device_type = result_set.getString(2);
        rrow.devPpwAction = result_set.getString(3);
        rrow.wipeRequested = result_set.getLong(4);
        rrow.account_id = result_set.getLong(5);
        rrow.deletion_state = result_set.getInt(6);
        // The timestamp is read with the calendar registered for this table, so the stored value
        // is interpreted in that table's time zone rather than the JVM default.
        rrow.registration_time = result_set.getTimestamp(7,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.email = result_set.getString(8);
        return rrow;
    }


    /**
     @precis Execute the select and return a result row.
     @param username
     @param deviceid
     @see #executeStatement
     @see #getResults
     @see #nextRow
     */
    public static ResultRow getOneRow(String username,String deviceid) throws PersistenceException
    {
        // Only the first row is returned and any others are dropped. The result is null when
        // nothing matches the user name and device id pair.
        final SelectDeviceWithUserNameandDeviceId q = new SelectDeviceWithUserNameandDeviceId(username,deviceid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.nextRow();
    }


    public static ResultRow getOneRowEnterpriseMigration(String username,String deviceid) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        // The migration executor is installed as the thread default before the query is built and
        // executed, so this query runs through it instead of the usual executor.
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDeviceWithUserNameandDeviceId q = new SelectDeviceWithUserNameandDeviceId(username,deviceid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        }
        finally
        {
            // The executor is reset in finally so the migration executor never leaks to later
            // statements on this thread, even when the select throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This runs after the reset; nextRow only reads results already collected by
        // executeStatement.
        return q.nextRow();
    }


    /**
     @precis Return all rows from the select.
     @param username
     @param deviceid
     @see #executeStatement
     @see #getResults
     */
    public static ResultRow[] getArray (String username,String deviceid) throws PersistenceException
    {
        final List<ResultRow> v = getArrayList(username,deviceid);
        // The array is presized to the list, so toArray fills it in place. An empty result gives a
        // zero-length array, not null.
        return v.toArray(new ResultRow[v.size()]);
    }


    /**
     @precis Return all rows from the select.
     @param username
     @param deviceid
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayList (String username,String deviceid) throws PersistenceException
    {
        final SelectDeviceWithUserNameandDeviceId q = new SelectDeviceWithUserNameandDeviceId(username,deviceid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.getResults();
    }


    /**
     @precis Call executeStatement with the second flag set to true
     */
    public void execute () throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
    }


    /**
     @precis Return all rows from the select.
     @param username
     @param deviceid
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayListEnterpriseMigration (String username,String deviceid) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDeviceWithUserNameandDeviceId q = new SelectDeviceWithUserNameandDeviceId(username,deviceid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }


    /**
     @precis Select for the specified parameters.
     @param username
     @param deviceid
     */
    public SelectDeviceWithUserNameandDeviceId(String username,String deviceid)
    {
        m_user_name = username;
        m_deviceid = deviceid;
    }


    /**
     @precis Set the query parameters.
     @param statement The parameter values are bound to this statement
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // Binding order must match the placeholders in s_SQL: username first, deviceid second.
        statement.setString(1,m_user_name);
        statement.setString(2,m_deviceid);
    }


    /**
     @precis Return the next row in the result set, or null if there are no more rows remaining.
     */
    public ResultRow nextRow()
    {
        // Must be called only after the statement has executed; before that, getResults has
        // nothing to iterate.
        if (s_it == null) s_it = getResults().iterator();
        if (!s_it.hasNext()) return null;

        return s_it.next();
    }
}
