/*
 * Reads every GUIDNEXT value from the guidnext table and maps each row to a ResultRow holding one
 * long. Each static helper builds a new instance, runs executeStatement and then reads the fetched
 * rows through nextRow or getResults. The EnterpriseMigration variants first install an
 * EnterpriseMigrationStatementExecutor as the thread default and reset it in a finally block.
 * Unlike SqlSelectIsolation and TravelerReplicasAll, this class passes true as the second
 * executeStatement argument, as TestAdminTableExistence does.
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

/**
 * The TestTableExistence class is a convenience class for the 
 * GUIDNEXT table
 */
public final class TestTableExistence extends AbstractListSelectStatement<TestTableExistence.ResultRow>
{
    /**
     * There is no WHERE clause and no ORDER BY, so all rows come back in whatever order the
     * database chooses.
     */
    private static final String s_SQL = "SELECT GUIDNEXT FROM guidnext ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT GUIDNEXT FROM @tab(GUIDNEXT)");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Created on the first nextRow call and then kept, so later calls continue from where the
     * previous one stopped instead of restarting.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable
    {
        public long guidNext;

        public String toString()
        {
            return "guidNext=" + guidNext;
        }

        /**
         * Object.clone makes a shallow copy; since the only field is a primitive, the copy shares
         * nothing with the original.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch(CloneNotSupportedException e)
            {
                // cannot happen since ResultRow implements Cloneable
                return null;
            }
        }
    }

    /**
     * Returns null for a null result set; the row created above the check is then simply
     * discarded.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if(null == rs)
        {
            return null;
        }

        // JDBC getLong returns 0 for SQL NULL, so a NULL GUIDNEXT cannot be told apart from a
        // stored 0.
        rrow.guidNext = rs.getLong(1);
        return rrow;
    }

    /**
     * @return null if no entry in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        TestTableExistence q = new TestTableExistence();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    /**
     * @return null if no entry in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TestTableExistence q = new TestTableExistence();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            // Runs even when executeStatement throws, so the migration executor is not left as the
            // thread default; nextRow below runs after this reset.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * @return array of zero length if no entries in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // The array is presized to the list's size; an empty list gives a zero-length array, not
        // null.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @return list of zero length if no entries in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        TestTableExistence q = new TestTableExistence();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TestTableExistence q = new TestTableExistence();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }
    
    /**
     * Returns the next fetched row, or null once every row has been returned; with an empty result
     * the very first call already returns null.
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
