/*
 * Reads TS_FOLDER_GUD_RECORD_ID and TS_CACHE1 from ts_gud_timestamp for one TS_ACCOUNT_ID and
 * TS_GUD_RECORD_ID pair. getSqlString picks the SQL text for the current database, setParameters
 * binds the two keys in placeholder order, and buildResultRowObject maps each result row to a
 * ResultRow of two longs. The static helpers build a fresh instance, call executeStatement with
 * the NTS_DB_AUTO_COMMIT setting, and return the first row, an array or a list. The
 * EnterpriseMigration helpers set an EnterpriseMigrationStatementExecutor as the thread default
 * only around execution. nextRow consumes the fetched rows in order through s_it.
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
 * Wrapper to get data from the db for query 'SelectFolderGudRecIDAndRoleByGudRecID'.
 */

public final class SelectFolderGudRecIDAndRoleByGudRecID extends AbstractListSelectStatement<SelectFolderGudRecIDAndRoleByGudRecID.ResultRow>
{

    /**
     * The DB2, SQL Server and MySQL strings are identical text; only the Cloudscape string
     * differs.
     */
    private static final String s_SQLDB2 = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_CACHE1 FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_SQLServer = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_CACHE1 FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    /**
     * The Derby optimizer hint comment tells Derby to use the PK_TS_GUD_TSTAMP constraint's index.
     * The carriage return ends that "--" comment line so the WHERE clause after it is still parsed
     * as SQL.
     */
    private static final String s_SQLCloudscape =
        "SELECT TS_FOLDER_GUD_RECORD_ID,TS_CACHE1 FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r"
            + " WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_MySQL = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_CACHE1 FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("select ts_folder_gud_record_id,ts_cache1 from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)"
            + "where ts_account_id=? and ts_gud_record_id=?");

    /**
     * Checks run in a fixed order: SQL Server, then MySQL, then Cloudscape. Any database matching
     * none of them, DB2 included, gets s_SQLDB2, so a new dialect needs its own branch placed
     * before the else.
     */
    public String getSqlString()
    {
        String sql = null;

        if (isSQLServer())
        {
            sql = s_SQLServer;
        }
        else if (isMySQL())
        {
            sql = s_MySQL;
        }
        else if (isCloudscape())
        {
            sql = s_SQLCloudscape;
        }
        else
        {
            sql = s_SQLDB2;
        }

        return sql;
    }

    /**
     * Created on the first nextRow call and reused afterwards, so repeated calls advance instead
     * of restarting.
     */
    private Iterator<ResultRow> s_it = null;

    // member variables to hold the parameters
    private final long m_accountId;
    private final long m_tsGudRecordId;

    /**
     * Holds the output of a single row.
     */
    public static final class ResultRow implements Cloneable
    {
        /**
         * Both fields are primitives read with getLong, so an SQL NULL arrives as 0 and a fresh
         * ResultRow also holds 0 before it is filled.
         */
        public long tsFolderGudRecordId;
        public long tsCache1;

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // Fields are separated by a newline, so the text spans two lines, e.g.
            // "tsFolderGudRecordId=7\ntsCache1=3".
            sb.append("tsFolderGudRecordId=").append(this.tsFolderGudRecordId).append("\n");
            sb.append("tsCache1=").append(this.tsCache1);
            return sb.toString();
        }

        /**
         * @return a copy of the object
         */
        public ResultRow copy()
        {
            try
            {
                // Both fields are primitives, so the clone is a fully independent copy.
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    };

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if (null == rs)
            return null;

        // Column positions follow the SELECT list: 1 is TS_FOLDER_GUD_RECORD_ID and 2 is
        // TS_CACHE1.
        rrow.tsFolderGudRecordId = rs.getLong(1);
        rrow.tsCache1 = rs.getLong(2);

        return rrow;
    }

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long accountId, long tsGudRecordId) throws PersistenceException
    {
        SelectFolderGudRecIDAndRoleByGudRecID q = new SelectFolderGudRecIDAndRoleByGudRecID(accountId, tsGudRecordId);
        // Only the first row is returned, and null means no row matched. This is the same path
        // getArrayList takes, but reduced to one row.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long accountId, long tsGudRecordId) throws PersistenceException
    {
        // Installed before the instance is constructed and executed, so this statement runs
        // through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFolderGudRecIDAndRoleByGudRecID q = new SelectFolderGudRecIDAndRoleByGudRecID(accountId, tsGudRecordId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // Restored in finally, so the thread's default executer is reset even if execution
            // throws. nextRow afterwards only reads results already collected.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * @return The result rows as array (can be zero sized)
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(long accountId, long tsGudRecordId) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(accountId, tsGudRecordId);
        // Copies the list into an array of exactly its size; no matches give a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long accountId, long tsGudRecordId) throws PersistenceException
    {
        SelectFolderGudRecIDAndRoleByGudRecID q = new SelectFolderGudRecIDAndRoleByGudRecID(accountId, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        // For callers that built the instance themselves and will read it with nextRow or
        // getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long tsGudRecordId)
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFolderGudRecIDAndRoleByGudRecID q = new SelectFolderGudRecIDAndRoleByGudRecID(accountId, tsGudRecordId);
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

    public SelectFolderGudRecIDAndRoleByGudRecID(long accountId, long tsGudRecordId)
    {
        m_accountId = accountId;
        m_tsGudRecordId = tsGudRecordId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Bind order must match the placeholders: index 1 is TS_ACCOUNT_ID and index 2 is
        // TS_GUD_RECORD_ID.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordId);
    }

    /**
     * @return One result row
     */
    public ResultRow nextRow()
    {
        // getResults is read once here. With rows A and B, successive calls return A, B, then null
        // for every later call.
        if (s_it == null)
        {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }
}
