/*
 * Fetches every guidmap row belonging to one TS_ACCOUNT_ID and returns six columns per row as
 * ResultRow objects. Static helpers create an instance for the account, call executeStatement with
 * the Configuration auto-commit flag, and return either the first row through nextRow or the
 * complete list through getResults. The EnterpriseMigration helpers perform the same run while an
 * EnterpriseMigrationStatementExecutor is set as the thread default, then reset it in finally.
 * setParameters binds the account id, and buildResultRowObject copies the six columns into a
 * ResultRow by position.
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

// MigrateSelectGuidMap is a wrapper for the SQL query
// "SELECT CAF_GUID,BACKEND_GUID,TYPE,FOLDER,PCOUNT,FCOUNT FROM guidmap WHERE TS_ACCOUNT_ID=?"

public final class MigrateSelectGuidMap 
    extends AbstractListSelectStatement<MigrateSelectGuidMap.ResultRow> 
{
    /**
     * Column order here fixes the positions that buildResultRowObject reads: CAF_GUID is 1 and
     * FCOUNT is 6.
     */
    private static final String s_SQL = 
        "SELECT CAF_GUID,BACKEND_GUID,TYPE,FOLDER,PCOUNT,FCOUNT" +
        " FROM guidmap" +
        " WHERE TS_ACCOUNT_ID=?";

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    private static final String tableName;
    static {
        tableName = SqlCalendarUtils.getTableNameFromSQL("select" +
                                                         " CAF_GUID,BACKEND_GUID,TYPE,FOLDER,PCOUNT,FCOUNT" +
                                                         " from @tab(GUIDMAP)" +
                                                         "where ts_account_id=?");
    }
    
    public static final class ResultRow implements Cloneable 
    {
        /**
         * Receives column 1, CAF_GUID, read as a long.
         */
        public long gudrecordid;
        public String backendGUID;
        public int type;
        public String folder;
        public int pcount;
        public int fcount;

        @Override
        public String toString()
        {
            // Each field is printed on its own line as name=value, with null strings shown as
            // "null".
            String str =
                "gudrecordid=" + gudrecordid + "\n" +
                "backendGUID=" + backendGUID + "\n" +
                "type=" + type + "\n" +
                "folder=" + folder + "\n" +
                "pcount=" + pcount + "\n" +
                "fcount=" + fcount;
            return str;
        }
        /**
         * Shallow Object.clone: the two String references are shared, and the four primitives are
         * copied. Since the class is Cloneable, the null return is not reached.
         */
        public ResultRow copy() {
            try              { return (ResultRow)clone(); }
            catch (CloneNotSupportedException e) { }
            return null;
        }        
    }
    
    /**
     * The string columns come back null for SQL NULL, while TYPE, PCOUNT and FCOUNT become 0
     * through getInt. A NULL count therefore reads as 0.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;
        
        rrow.gudrecordid = rs.getLong(1);
        rrow.backendGUID = rs.getString(2);
        rrow.type = rs.getInt(3);
        rrow.folder = rs.getString(4);
        rrow.pcount = rs.getInt(5);
        rrow.fcount = rs.getInt(6);
        
        return rrow;
    }

    /**
     * Returns only the first mapping for the account, or null when it has none. The row order is
     * not fixed by the SQL.
     */
    public static ResultRow getOneRow(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectGuidMap q = new MigrateSelectGuidMap(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        // Set before the query is built, so the migration executor is the thread default
        // throughout construction and execution.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        MigrateSelectGuidMap q = new MigrateSelectGuidMap(accountId);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        } finally {
            // Placed in finally so a failing executeStatement still resets the thread default. The
            // caller then sees the PersistenceException.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Array form of getArrayList, exactly as long as the list.
     */
    public static ResultRow[] getArray(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        List<ResultRow> v = getArrayList(accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectGuidMap q = new MigrateSelectGuidMap(accountId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.getResults();
    }
    /**
     * Runs an instance created by the caller, with the same arguments that the static helpers
     * pass.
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
            MigrateSelectGuidMap q = new MigrateSelectGuidMap(accountId);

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
     * Stores the account id, which setParameters binds when the statement runs.
     */
    public MigrateSelectGuidMap(long accountId)
    {
        super(SimpleDerbyStatementExecuter.getExecuter());

        m_accountId = accountId;        
    }

    /**
     * Index 1 is the only placeholder and takes the account id as a long.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {    
        statement.setLong(1, m_accountId);
    }

    
    /**
     * Iterator over the results, made on the first nextRow call and advanced by each later one.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Returns rows in list order and then null. For example, with two mappings the calls return
     * mapping one, mapping two, then null.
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
