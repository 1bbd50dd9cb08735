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
 * The SqlSelectIsolation class is a convenience class for the 
 * sys.databases table
 */
public final class SqlSelectIsolation extends AbstractListSelectStatement<SqlSelectIsolation.ResultRow>
{
    /**
     * Reads the snapshot isolation state and the read-committed-snapshot flag for one database,
     * matched by exact name through the single bound parameter.
     */
    private static final String s_SQL = "SELECT NAME,SNAPSHOT_ISOLATION_STATE_DESC,IS_READ_COMMITTED_SNAPSHOT_ON FROM sys.databases WHERE NAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select name,snapshot_isolation_state_desc,is_read_committed_snapshot_on from @tab(sys.databases)where name=?");

    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * The cursor used by nextRow. It is created on the first call and never reset, so each
     * instance walks its results only once.
     */
    private Iterator<ResultRow> s_it = null;

    private final String m_whereName;

    /**
     * One row of sys.databases. All three fields are taken as strings, so the read-committed flag
     * arrives as the driver's string form of that column.
     */
    public static final class ResultRow implements Cloneable
    {
        public String name;
        public String snapshotisolation;
        public String read_committed;

        public String toString()
        {
            return "name=" + name + "\n" + 
            "snapshotisolation=" + snapshotisolation + "\n" + 
            "read_committed=" + read_committed;
        }

        /**
         * This is a shallow clone. It is enough because every field is an immutable String.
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

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        // The row is built before this check, so a null ResultSet wastes one allocation and yields
        // null rather than an exception.
        if(null == rs)
        {
            return null;
        }

        rrow.name = rs.getString(1);
        rrow.snapshotisolation = rs.getString(2);
        rrow.read_committed = rs.getString(3);
        return rrow;
    }

    /**
     * @return null if no entry in DB
     * @param  whereName the database name to look up
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRow(String whereName) throws PersistenceException
    {
        SqlSelectIsolation q = new SqlSelectIsolation(whereName);
        // The second argument is false here and in every other call in this class, whereas
        // TestTableExistence passes true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * @return null if no entry in DB
     * @param  whereName the database name to look up
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRowEnterpriseMigration(String whereName) throws PersistenceException
    {
        // The executor is bound to the current thread and must be reset in finally. Otherwise
        // later statements on this thread would also go through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SqlSelectIsolation q = new SqlSelectIsolation(whereName);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads the cached results after the executor has been reset. The query has already run,
        // so only the fetched rows are consumed.
        return q.nextRow();
    }

    /**
     * @return array of zero length if no entries in DB
     * @param  whereName the database name to look up
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow[] getArray(String whereName) throws PersistenceException
    {
        // Sizing the array to the list lets toArray fill it in place. An empty result gives a
        // zero-length array, not null.
        List<ResultRow> v = getArrayList(whereName);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @return list of zero length if no entries in DB
     * @param  whereName the database name to look up
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static List<ResultRow> getArrayList(String whereName) throws PersistenceException
    {
        SqlSelectIsolation q = new SqlSelectIsolation(whereName);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String whereName) throws PersistenceException
    {
        // This method returns the full list despite its "Execute this statement" javadoc. The
        // executor must still be reset in finally.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SqlSelectIsolation q = new SqlSelectIsolation(whereName);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    public SqlSelectIsolation(String whereName)
    {
        m_whereName = whereName;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // A null name is bound as a string parameter. In SQL, NAME=NULL matches no row, so
        // getOneRow then returns null.
        statement.setString(1, m_whereName);
    }
    
    /**
     * Returns the next cached row, or null once the rows run out. It does not advance a live
     * ResultSet.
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
