/*
 * Lists the ACCOUNT_ID values in bind that match no account row, with one ResultRow per matching
 * bind row. Each static helper creates an instance, runs the inherited executeStatement with the
 * auto-commit setting and false, then reads through getResults() or nextRow(). The
 * EnterpriseMigration variants wrap that run in a thread-level executor swap that is undone in
 * finally.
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

public final class SelectOrphanedBind extends AbstractListSelectStatement<SelectOrphanedBind.ResultRow>
{
    /**
     * Without DISTINCT, duplicates survive: bind rows 7, 7 and 9, with account holding 9, give two
     * rows of 7. In standard SQL, a NULL ACCOUNT_ID in account makes NOT IN match nothing, so the
     * list comes back empty.
     */
    private static final String s_SQL = "SELECT ACCOUNT_ID FROM bind WHERE ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ACCOUNT_ID from @tab(BIND)where ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");

    public String getSqlString()
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it;

    public static final class ResultRow implements Cloneable
    {
        public long accountId;

        public String toString()
        {
            return (new StringBuffer()).append("accountId=").append(accountId).toString();
        }

        public ResultRow copy()
        {
            try
            {
                // A shallow clone, which for the single long field is a full independent copy.
                return (ResultRow)clone();
            }
            catch(CloneNotSupportedException _ex)
            {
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
        if(null == resultset)
            return null;
        // An SQL NULL reads as 0 through getLong.
        resultrow.accountId = resultset.getLong(1);
        return resultrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectOrphanedBind selectorphanedbind = new SelectOrphanedBind();
        // The caller gets only the first row, or null when no bind row is orphaned.
        selectorphanedbind.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return selectorphanedbind.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedBind selectorphanedbind = new SelectOrphanedBind();
        try
        {
            selectorphanedbind.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // In finally so the thread default is restored even when execute throws; nextRow runs
            // only after the reset.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedbind.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> list = getArrayList();
        // Built from getArrayList, so it always uses the default executor.
        return list.toArray(new ResultRow[list.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectOrphanedBind selectorphanedbind = new SelectOrphanedBind();
        selectorphanedbind.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return selectorphanedbind.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        // Uses the same arguments as the static helpers; call it before nextRow on a kept
        // instance.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedBind selectorphanedbind = new SelectOrphanedBind();
        try
        {
            selectorphanedbind.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // Runs whether or not execute fails, so later statements on this thread use the
            // default executor again.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedbind.getResults();
    }

    public SelectOrphanedBind()
    {
        s_it = null;
    }

    public ResultRow nextRow()
    {
        // Created once; each later call advances the same iterator, and after the last row every
        // call returns null.
        if(s_it == null)
            s_it = getResults().iterator();
        if(!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }



}
