/*
 * Lists the DEVUID and SERVERUID pairs stored in inv_map for one TS_ACCOUNT_ID. A static helper
 * constructs the query for the account, executes it with the auto-commit flag from Configuration,
 * and returns the first pair through nextRow or every pair through getResults. The
 * EnterpriseMigration helpers make an EnterpriseMigrationStatementExecutor the thread default for
 * the run and reset it in a finally block before reading results. setParameters binds the account
 * id, and buildResultRowObject copies the two string columns into a ResultRow.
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

// MigrateSelectInvMap is a wrapper for the SQL query
// "SELECT DEVUID,SERVERUID FROM inv_map WHERE TS_ACCOUNT_ID=?"

public final class MigrateSelectInvMap 
    extends AbstractListSelectStatement<MigrateSelectInvMap.ResultRow> 
{
    /**
     * One placeholder for the account id, so the query returns all of that account's pairs.
     */
    private static final String s_SQL = 
        "SELECT DEVUID,SERVERUID" +
        " FROM inv_map" +
        " WHERE TS_ACCOUNT_ID=?";

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    private static final String tableName;
    static {
        tableName = SqlCalendarUtils.getTableNameFromSQL("select" +
                                                         " DEVUID,SERVERUID" +
                                                         " from @tab(INV_MAP)" +
                                                         "where ts_account_id=?");
    }
    
    public static final class ResultRow implements Cloneable 
    {
        /**
         * Column 1, DEVUID, or null when the stored value is SQL NULL.
         */
        public String devuid;
        public String serveruid;

        @Override
        public String toString()
        {
            String str =
                "devuid=" + devuid + "\n" +
                "serveruid=" + serveruid;
            return str;
        }
        /**
         * The shallow clone shares both String references. Since Cloneable is implemented, the
         * null return is not reached.
         */
        public ResultRow copy() {
            try              { return (ResultRow)clone(); }
            catch (CloneNotSupportedException e) { }
            return null;
        }        
    }
    
    /**
     * Reads DEVUID from column 1 and SERVERUID from column 2, matching the order of the SELECT
     * list.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;
        
        rrow.devuid = rs.getString(1);
        rrow.serveruid = rs.getString(2);
        
        return rrow;
    }

    /**
     * Returns one pair for the account, or null if it has none. With no ORDER BY, which pair that
     * is depends on the database.
     */
    public static ResultRow getOneRow(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectInvMap q = new MigrateSelectInvMap(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        // Must come before construction and execution so that both run with the migration executor
        // as the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        MigrateSelectInvMap q = new MigrateSelectInvMap(accountId);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        } finally {
            // The reset happens even when the statement fails, so the override never outlives this
            // method.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Copies the pairs from getArrayList into an array of matching length, which is empty when the
     * account has none.
     */
    public static ResultRow[] getArray(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectInvMap q = new MigrateSelectInvMap(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.getResults();
    }
    /**
     * Runs a query the caller constructed. Its rows are then read from the same object.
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
            MigrateSelectInvMap q = new MigrateSelectInvMap(accountId);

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
     * Records the account id for setParameters to bind.
     */
    public MigrateSelectInvMap(long accountId)
    {
        super(SimpleDerbyStatementExecuter.getExecuter());

        m_accountId = accountId;        
    }

    /**
     * Binds the account id as a long to placeholder 1.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {    
        statement.setLong(1, m_accountId);
    }

    
    /**
     * A lazily created iterator that is shared by all nextRow calls on this instance.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Hands out the pairs in result order, then null once they are used up; it keeps returning
     * null on every later call.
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
