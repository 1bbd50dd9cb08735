/*
 * Finds account IDs that banneddoc rows still reference but that have no row in account, and
 * returns each one as a ResultRow holding a single long. Each static helper builds a fresh
 * instance, calls the inherited executeStatement with the auto-commit setting and true, then reads
 * rows through getResults() or the lazy nextRow() iterator. The EnterpriseMigration variants do
 * the same while a thread-wide EnterpriseMigrationStatementExecutor is installed. Rows are read
 * only after executeStatement has run on the same instance.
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

public final class SelectOrphanedBannedDoc extends AbstractListSelectStatement<SelectOrphanedBannedDoc.ResultRow>
{
    /**
     * DISTINCT collapses repeats: banneddoc TS_ACCOUNT_ID values 7, 7 and 9, against an account
     * table holding only 9, yield a single row, 7.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM banneddoc WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(BANNEDDOC)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Per-instance cursor over getResults(), created lazily by nextRow.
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
        // A null result set yields null, and the ResultRow allocated above is then discarded.
        if(null == resultset)
            return null;
        // JDBC getLong returns 0 when the column is SQL NULL.
        resultrow.tsAccountId = resultset.getLong(1);
        return resultrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectOrphanedBannedDoc selectorphanedbanneddoc = new SelectOrphanedBannedDoc();
        // Only the first orphaned ID is returned, or null when there is none; the second
        // executeStatement argument is true in this class.
        selectorphanedbanneddoc.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return selectorphanedbanneddoc.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // Set before the instance is built and run; the reset in finally stops a failed execute
        // from leaving this thread on the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedBannedDoc selectorphanedbanneddoc = new SelectOrphanedBannedDoc();
        try
        {
            selectorphanedbanneddoc.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedbanneddoc.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> list = getArrayList();
        // An empty list gives a zero-length array rather than null.
        return list.toArray(new ResultRow[list.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectOrphanedBannedDoc selectorphanedbanneddoc = new SelectOrphanedBannedDoc();
        selectorphanedbanneddoc.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return selectorphanedbanneddoc.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedBannedDoc selectorphanedbanneddoc = new SelectOrphanedBannedDoc();
        try
        {
            selectorphanedbanneddoc.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphanedbanneddoc.getResults();
    }

    public SelectOrphanedBannedDoc()
    {
        s_it = null;
    }

    public ResultRow nextRow()
    {
        // Built on the first call and reused, so with results [7, 12] successive calls return 7,
        // then 12, then null.
        if(s_it == null)
            s_it = getResults().iterator();
        if(!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }



}
