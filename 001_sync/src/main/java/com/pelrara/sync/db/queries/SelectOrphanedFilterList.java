/*
 * Reports the ACCOUNT_ID values in ts_filters that have no account row, with one ResultRow per
 * matching filter row. Each static helper creates an instance, runs the inherited executeStatement
 * with the auto-commit setting and false, then reads through getResults() or nextRow(). The
 * EnterpriseMigration variants run under a thread-level executor that is installed beforehand and
 * reset in finally.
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

public final class SelectOrphanedFilterList extends AbstractListSelectStatement<SelectOrphanedFilterList.ResultRow>
{
    /**
     * There is no DISTINCT, so an account with three orphaned filters appears three times. Under
     * standard SQL, NOT IN matches nothing if account holds a NULL ACCOUNT_ID.
     */
    private static final String s_SQL = "SELECT ACCOUNT_ID FROM ts_filters WHERE ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ACCOUNT_ID from @tab(TS_FILTERS)where ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Instance field, null until the first nextRow.
     */
    private Iterator<ResultRow> s_it;

    public static final class ResultRow implements Cloneable
    {
        /**
         * Read from column 1 of each row; it is 0 when that column is SQL NULL.
         */
        public long ACCOUNTID;

        public String toString()
        {
            return (new StringBuffer()).append("ACCOUNTID=").append(ACCOUNTID).toString();
        }

        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch(CloneNotSupportedException _ex)
            {
                // Not reached in practice, because ResultRow implements Cloneable.
                return null;
            }
        }

        public ResultRow()
        {
        }
    }


    protected void setParameters(PreparedStatement preparedstatement)
        throws SQLException
    {
    }

    protected ResultRow buildResultRowObject(ResultSet resultset)
        throws SQLException
    {
        ResultRow resultrow = new ResultRow();
        // A null result set gives null, and the new row above is discarded.
        if(null == resultset)
            return null;
        resultrow.ACCOUNTID = resultset.getLong(1);
        return resultrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectOrphanedFilterList selectorphanedfilterlist = new SelectOrphanedFilterList();
        selectorphanedfilterlist.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Returns the first row or null; any further rows go unread.
        return selectorphanedfilterlist.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedFilterList selectorphanedfilterlist = new SelectOrphanedFilterList();
        try
        {
            selectorphanedfilterlist.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // The reset comes before nextRow is called, and sits in finally so an exception from
            // execute still restores the default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedfilterlist.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> list = getArrayList();
        // An empty list yields a zero-length array rather than null.
        return list.toArray(new ResultRow[list.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectOrphanedFilterList selectorphanedfilterlist = new SelectOrphanedFilterList();
        selectorphanedfilterlist.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Returned unchanged from getResults.
        return selectorphanedfilterlist.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        // Uses the same auto-commit setting and false argument as the static helpers.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedFilterList selectorphanedfilterlist = new SelectOrphanedFilterList();
        try
        {
            selectorphanedfilterlist.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // Ensures later statements on this thread go back to the default executor even when
            // execute throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedfilterlist.getResults();
    }

    public SelectOrphanedFilterList()
    {
        s_it = null;
    }

    public ResultRow nextRow()
    {
        // The iterator is created once: with results [2, 2, 6], calls return 2, 2 and 6, then null
        // from then on.
        if(s_it == null)
            s_it = getResults().iterator();
        if(!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }



}
