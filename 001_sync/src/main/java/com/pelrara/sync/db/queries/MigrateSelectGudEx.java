/*
 * Reads every ts_gud_record_ex row for one TS_ACCOUNT_ID and returns each one's record id,
 * sequence number and raw value bytes as a ResultRow. A static helper constructs the query with
 * the account id, runs executeStatement with the auto-commit flag from Configuration, and returns
 * the first row or the full list. The EnterpriseMigration helpers do the same run while an
 * EnterpriseMigrationStatementExecutor is the thread default, and reset that default in a finally
 * block. setParameters and buildResultRowObject bind the account id and map the three columns.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

// MigrateSelectGudEx is a wrapper for the SQL query
// "SELECT TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=?"

public final class MigrateSelectGudEx 
    extends AbstractListSelectStatement<MigrateSelectGudEx.ResultRow> 
{
    /**
     * An account can own many rows, so callers wanting all of them need getArrayList or getArray
     * rather than getOneRow.
     */
    private static final String s_SQL = 
        "SELECT TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE" +
        " FROM ts_gud_record_ex" +
        " WHERE TS_ACCOUNT_ID=?";

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    private static final String tableName;
    static {
        tableName = SqlCalendarUtils.getTableNameFromSQL("select" +
                                                         " TS_GUD_RECORD_ID,TS_SEQ,TS_VALUE" +
                                                         " from @tab(TS_GUD_RECORD_EX)" +
                                                         "where ts_account_id=?");
    }
    
    public static final class ResultRow implements Cloneable 
    {
        public long gudrecordid;
        public int seq;
        /**
         * Holds the TS_VALUE column as bytes, or null when that column is SQL NULL.
         */
        public byte[] blob;

        @Override
        public String toString()
        {
            // blob is concatenated as an array reference, so the text shows the array's identity
            // string and not its bytes.
            String str =
                "gudrecordid=" + gudrecordid + "\n" +
                "seq=" + seq + "\n" +
                "blob=" + blob;
            return str;
        }
        /**
         * Object.clone is shallow, so the copy and the original share the same blob array;
         * changing its bytes through one changes the other.
         */
        public ResultRow copy() {
            try              { return (ResultRow)clone(); }
            catch (CloneNotSupportedException e) { }
            return null;
        }        
    }
    
    /**
     * Columns are read by position in SELECT order. A NULL TS_GUD_RECORD_ID or TS_SEQ becomes 0
     * through getLong and getInt.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;
        
        rrow.gudrecordid = rs.getLong(1);
        rrow.seq = rs.getInt(2);
        rrow.blob = rs.getBytes(3);
        
        return rrow;
    }

    /**
     * Returns just the first row of the account's records, or null for an account with none.
     * Without an ORDER BY, which record comes first is up to the database.
     */
    public static ResultRow getOneRow(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectGudEx q = new MigrateSelectGudEx(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        // The thread default is switched before construction and execution, so both happen while
        // the migration executor is set.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        MigrateSelectGudEx q = new MigrateSelectGudEx(accountId);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        } finally {
            // Always reached, even when executeStatement throws, so later statements on this
            // thread go back to the regular default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Wraps getArrayList. An account with no records gives an empty array.
     */
    public static ResultRow[] getArray(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectGudEx q = new MigrateSelectGudEx(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.getResults();
    }
    /**
     * Lets a caller that built the query itself run it and then page through rows with nextRow.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         false);
    }
    public static List<ResultRow>
        getArrayListEnterpriseMigration(long accountId) 
        throws com.pelrara.sync.db.PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
            MigrateSelectGudEx q = new MigrateSelectGudEx(accountId);

            try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                                   false);
            } finally {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return q.getResults();
        }
   
    // Parameters for the query
    private final long m_accountId;

    
    /**
     * Keeps the account id for setParameters.
     */
    public MigrateSelectGudEx(long accountId)
    {
        super(SimpleDerbyStatementExecuter.getExecuter());

        m_accountId = accountId;        
    }

    /**
     * Binds the account id as a long at index 1.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {    
        statement.setLong(1, m_accountId);
    }

    
    /**
     * Iterator over getResults, created lazily and kept for the life of the instance.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Each call returns the next record. After the last one, it returns null, and it keeps
     * returning null on every later call.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
            s_it = getResults().iterator();
        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }
} // class
