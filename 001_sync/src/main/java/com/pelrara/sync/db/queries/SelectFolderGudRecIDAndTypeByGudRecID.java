/*
 * Reads TS_FOLDER_GUD_RECORD_ID and TS_TYPE_FIELD_ID from ts_gud_timestamp for one TS_ACCOUNT_ID
 * and TS_GUD_RECORD_ID pair. getSqlString chooses the dialect string, setParameters binds account
 * and record ID in that order, and buildResultRowObject fills a ResultRow with the two long
 * columns. Each static helper creates its own instance, executes it with the NTS_DB_AUTO_COMMIT
 * setting, and returns the first row, an array or a list. The EnterpriseMigration helpers make an
 * EnterpriseMigrationStatementExecutor the thread default for the duration of execution only.
 * nextRow then steps through the fetched rows with the iterator held in s_it.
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
 * Wrapper to get data from the db for query 'SelectFolderGudRecIDAndTypeByGudRecID'.
 */

public final class SelectFolderGudRecIDAndTypeByGudRecID extends AbstractListSelectStatement<SelectFolderGudRecIDAndTypeByGudRecID.ResultRow>
{

    /**
     * Apart from the Cloudscape variant, all dialect strings carry the same text.
     */
    private static final String s_SQLDB2 = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_SQLServer = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    /**
     * The "--DERBY-PROPERTIES" comment is a Derby hint that fixes the access path to the
     * PK_TS_GUD_TSTAMP constraint's index. The carriage return closes the comment so the WHERE
     * clause is not swallowed by it.
     */
    private static final String s_SQLCloudscape =
        "SELECT TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r"
            + " WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_MySQL = "SELECT TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("select ts_folder_gud_record_id,ts_type_field_id from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)"
            + "where ts_account_id=? and ts_gud_record_id=?");

    /**
     * Order of checks matters: SQL Server first, then MySQL, then Cloudscape. Every other
     * database, including DB2, falls to s_SQLDB2.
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
     * Stays null until the first nextRow call and is then kept for this instance, so each call
     * continues after the previous row.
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
         * Primitive longs: getLong turns SQL NULL into 0, so 0 here can mean either a stored 0 or
         * a missing value.
         */
        public long tsFolderGudRecordId;
        public long tsTypeFieldId;

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("tsFolderGudRecordId=").append(this.tsFolderGudRecordId).append("\n");
            // With 12 and 4 the result is "tsFolderGudRecordId=12", a newline, then
            // "tsTypeFieldId=4".
            sb.append("tsTypeFieldId=").append(this.tsTypeFieldId);
            return sb.toString();
        }

        /**
         * @return a copy of the object
         */
        public ResultRow copy()
        {
            try
            {
                // Only primitive fields exist, so the clone shares nothing with the original.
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

        // Checked after the row is allocated. A null result set yields null, not a row of zeros.
        if (null == rs)
            return null;

        // Index 1 is TS_FOLDER_GUD_RECORD_ID and index 2 is TS_TYPE_FIELD_ID, following the SELECT
        // list.
        rrow.tsFolderGudRecordId = rs.getLong(1);
        rrow.tsTypeFieldId = rs.getLong(2);

        return rrow;
    }

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long accountId, long tsGudRecordId) throws PersistenceException
    {
        SelectFolderGudRecIDAndTypeByGudRecID q = new SelectFolderGudRecIDAndTypeByGudRecID(accountId, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Returns the first row or null. Other rows for the key pair are discarded.
        return q.nextRow();
    }

    /**
     * @return One result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long accountId, long tsGudRecordId) throws PersistenceException
    {
        // The migration executer must be the thread default before the statement is created and
        // executed.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectFolderGudRecIDAndTypeByGudRecID q = new SelectFolderGudRecIDAndTypeByGudRecID(accountId, tsGudRecordId);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // The finally block keeps a thrown PersistenceException from leaving the migration
            // executer installed on this thread. The result list is read after the reset.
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
        // The array length equals the number of rows returned, possibly zero.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @return The result rows as list (can be empty)
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long accountId, long tsGudRecordId) throws PersistenceException
    {
        SelectFolderGudRecIDAndTypeByGudRecID q = new SelectFolderGudRecIDAndTypeByGudRecID(accountId, tsGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Each call builds and executes a new instance; nothing is cached between calls.
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        // Instance-level execution for callers that then read rows with nextRow or getResults.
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
        SelectFolderGudRecIDAndTypeByGudRecID q = new SelectFolderGudRecIDAndTypeByGudRecID(accountId, tsGudRecordId);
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

    public SelectFolderGudRecIDAndTypeByGudRecID(long accountId, long tsGudRecordId)
    {
        m_accountId = accountId;
        m_tsGudRecordId = tsGudRecordId;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The first placeholder is TS_ACCOUNT_ID and the second is TS_GUD_RECORD_ID; swapping
        // these binds would silently query other keys.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordId);
    }

    /**
     * @return One result row
     */
    public ResultRow nextRow()
    {
        // The iterator comes from getResults once, so results must exist before the first call.
        if (s_it == null)
        {
            s_it = getResults().iterator();
        }
        // Null is returned both when no row matched and after the last row has been handed out.
        if (!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }
}
