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
 @precis Object for selecting deleted devices modified before a given time from the DEVICE table.
 */
public final class SelectDevicesOlder extends AbstractListSelectStatement<SelectDevicesOlder.ResultRow>
{
    /**
     * Only rows with DELETION_STATE exactly 1 are returned. MOD_TIME must be strictly earlier than
     * the bound, so a row modified exactly at the bound is left out.
     */
    private static final String s_SQL = "SELECT USERNAME,DEVICEID FROM device WHERE MOD_TIME<? AND DELETION_STATE=1";
    /**
     * Used solely for the table-name and calendar lookup; the executed text is s_SQL.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "SELECT USERNAME,DEVICEID from @tab(DEVICE)where MOD_TIME<? AND DELETION_STATE=1");

    public String getSqlString() {return s_SQL;}

    /**
     * Lazily initialised by nextRow and consumed one row per call.
     */
    private Iterator<ResultRow> s_it = null;
    private final Timestamp m_mod_time;

    public static final class ResultRow implements Cloneable
    {
        public String username;
        public String deviceid;

        public String toString()
        {
            return "username="+username+"\n"+
                   "deviceid="+deviceid;
        }

        /**
         * A shallow copy; both fields are Strings, so sharing them is harmless.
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
        final ResultRow rrow = new ResultRow();
        // A null result set gives null; the row allocated above is dropped.
        if (null == result_set) return null;

        rrow.username = result_set.getString(1);
        rrow.deviceid = result_set.getString(2);
        return rrow;
    }


    /**
     @precis Execute the select and return a result row.
     @see #executeStatement
     @see #getResults
     @see #nextRow
     */
    public static ResultRow getOneRow(Timestamp mod_time) throws PersistenceException
    {
        // Returns just the first matching device, or null when none qualifies.
        final SelectDevicesOlder q = new SelectDevicesOlder(mod_time);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        return q.nextRow();
    }


    public static ResultRow getOneRowEnterpriseMigration(Timestamp mod_time) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        // Set before constructing and executing so the query goes through the migration executor
        // on this thread only.
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesOlder q = new SelectDevicesOlder(mod_time);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
        }
        finally
        {
            // Reset in finally so a failing select does not leave the migration executor as the
            // thread default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }


    /**
     @precis Return all rows from the select.
     @param mod_time
     @see #executeStatement
     @see #getResults
     */
    public static ResultRow[] getArray (Timestamp mod_time) throws PersistenceException
    {
        final List<ResultRow> v = getArrayList(mod_time);
        // Presized array; no matching rows gives an empty array.
        return v.toArray(new ResultRow[v.size()]);
    }


    /**
     @precis Return all rows from the select.
     @param mod_time
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayList (Timestamp mod_time) throws PersistenceException
    {
        final SelectDevicesOlder q = new SelectDevicesOlder(mod_time);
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
     @param mod_time
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayListEnterpriseMigration (Timestamp mod_time) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesOlder q = new SelectDevicesOlder(mod_time);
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
     @param mod_time
     */
    public SelectDevicesOlder(Timestamp mod_time)
    {
        m_mod_time = mod_time;
    }


    /**
     @precis Set the query parameters.
     @param statement The parameter values are bound to this statement
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // Bound with setTimestamp and no calendar, so the driver's default time zone handling
        // applies to the bound value. This differs from the per-table calendar used when reading
        // timestamps elsewhere.
        statement.setTimestamp(1,m_mod_time);
    }


    /**
     @precis Return the next row in the result set, or null if there are no more rows remaining.
     */
    public ResultRow nextRow()
    {
        // Must follow execute; returns null once every row has been returned.
        if (s_it == null) s_it = getResults().iterator();
        if (!s_it.hasNext()) return null;

        return s_it.next();
    }
}
