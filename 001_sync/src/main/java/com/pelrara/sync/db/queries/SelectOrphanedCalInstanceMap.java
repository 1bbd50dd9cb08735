/*
 * Finds account IDs that cal_instance_map rows still reference but that have no row in account,
 * and returns each one once as a ResultRow with a long. Each static helper makes a new instance,
 * calls the inherited executeStatement with the auto-commit setting and false, and hands back
 * getResults() or the first row from nextRow(). The EnterpriseMigration variants install a
 * thread-wide migration executor first and reset it in finally.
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

public final class SelectOrphanedCalInstanceMap extends AbstractListSelectStatement<SelectOrphanedCalInstanceMap.ResultRow>
{
    /**
     * DISTINCT reports each orphaned TS_ACCOUNT_ID once, however many map rows carry it: values 4,
     * 4, 4 and 8, with account holding 8, give one row, 4.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM cal_instance_map WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(CAL_INSTANCE_MAP)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Held per instance and null until nextRow first runs.
     */
    private Iterator<ResultRow> s_it;

    public static final class ResultRow implements Cloneable
    {
        public long tsAccountId;

        public String toString()
        {
            return (new StringBuffer()).append("tsAccountId=").append(tsAccountId).toString();
        }

        public ResultRow copy()
        {
            try
            {
                // Object.clone copies the long field, so the copy is independent of this row.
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
        // Returns null on a null result set, after allocating a row that is then dropped.
        if(null == resultset)
            return null;
        // Reads 0 when the column is SQL NULL, by JDBC rules.
        resultrow.tsAccountId = resultset.getLong(1);
        return resultrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectOrphanedCalInstanceMap selectorphanedcalinstancemap = new SelectOrphanedCalInstanceMap();
        // The second argument is false here; only the first row is returned, or null on an empty
        // result.
        selectorphanedcalinstancemap.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return selectorphanedcalinstancemap.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // Setting the default before construction means this instance runs through the migration
        // executor; the set sits outside the try, so the reset covers only the constructor and
        // execute.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedCalInstanceMap selectorphanedcalinstancemap = new SelectOrphanedCalInstanceMap();
        try
        {
            selectorphanedcalinstancemap.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedcalinstancemap.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> list = getArrayList();
        // A presized array is filled; an empty list gives length zero.
        return list.toArray(new ResultRow[list.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectOrphanedCalInstanceMap selectorphanedcalinstancemap = new SelectOrphanedCalInstanceMap();
        selectorphanedcalinstancemap.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // No copy is made here; the caller gets the list that getResults returns.
        return selectorphanedcalinstancemap.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedCalInstanceMap selectorphanedcalinstancemap = new SelectOrphanedCalInstanceMap();
        try
        {
            selectorphanedcalinstancemap.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedcalinstancemap.getResults();
    }

    public SelectOrphanedCalInstanceMap()
    {
        s_it = null;
    }

    public ResultRow nextRow()
    {
        if(s_it == null)
            s_it = getResults().iterator();
        // Null marks both an empty result and the end of the rows: with results [3, 5], calls
        // return 3, then 5, then null.
        if(!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }



}
