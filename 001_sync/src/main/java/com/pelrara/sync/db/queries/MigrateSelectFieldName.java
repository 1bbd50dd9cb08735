/*
 * Looks up the TS_FIELD_NAME text stored under one TS_FIELD_NAME_ID in ts_field_name and returns
 * it as ResultRow objects. Each static helper builds an instance around the id, runs it through
 * executeStatement with the auto-commit flag from Configuration, then returns either the first row
 * through nextRow or the whole list through getResults. The EnterpriseMigration variants do the
 * same, but install an EnterpriseMigrationStatementExecutor as the thread default while the
 * statement runs. The two protected hooks supply the bound id and turn each result row into a
 * ResultRow.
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

// MigrateSelectFieldName is a wrapper for the SQL query
// "SELECT TS_FIELD_NAME FROM ts_field_name WHERE TS_FIELD_NAME_ID=?"

public final class MigrateSelectFieldName 
    extends AbstractListSelectStatement<MigrateSelectFieldName.ResultRow> 
{
    /**
     * One placeholder, filled by setParameters with the id given to the constructor.
     */
    private static final String s_SQL = 
        "SELECT TS_FIELD_NAME" +
        " FROM ts_field_name" +
        " WHERE TS_FIELD_NAME_ID=?";

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    private static final String tableName;
    static {
        tableName = SqlCalendarUtils.getTableNameFromSQL("select" +
                                                         " TS_FIELD_NAME" +
                                                         " from @tab(TS_FIELD_NAME)" +
                                                         "where TS_FIELD_NAME_ID=?");
    }
    
    public static final class ResultRow implements Cloneable 
    {
        public String fieldName;

        @Override
        public String toString()
        {
            String str =
                "fieldName=" + fieldName;
            return str;
        }
        /**
         * Object.clone copies the field by reference. Because the class implements Cloneable, the
         * catch cannot fire, so the null return is not reached.
         */
        public ResultRow copy() {
            try              { return (ResultRow)clone(); }
            catch (CloneNotSupportedException e) { }
            return null;
        }        
    }
    
    /**
     * Reads by position, so column 1 must stay the first item in the SELECT list. An SQL NULL name
     * comes back as a null fieldName.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;
        
        rrow.fieldName = rs.getString(1);
        
        return rrow;
    }

    /**
     * Builds a fresh query, runs it and returns its first row, or null when no row matches. Any
     * further rows are dropped.
     */
    public static ResultRow getOneRow(long tsfieldid) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectFieldName q = new MigrateSelectFieldName(tsfieldid);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long tsfieldid) throws com.pelrara.sync.db.PersistenceException 
    {
        // Installed before the query is constructed and run, so the migration executor is the
        // thread default for the whole executeStatement call.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        MigrateSelectFieldName q = new MigrateSelectFieldName(tsfieldid);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        } finally {
            // Sits in finally so the thread default is reset even when executeStatement throws.
            // Rows are read only after the reset.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * The array is sized from the list, so an empty result gives a zero-length array.
     */
    public static ResultRow[] getArray(long tsfieldid) throws com.pelrara.sync.db.PersistenceException 
    {
        List<ResultRow> v = getArrayList(tsfieldid);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long tsfieldid) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectFieldName q = new MigrateSelectFieldName(tsfieldid);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.getResults();
    }
    /**
     * For callers that construct the query themselves. Afterwards, results are read with nextRow
     * or getResults on the same instance.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         false);
    }
    public static List<ResultRow>
        getArrayListEnterpriseMigration(long tsfieldid) 
        throws com.pelrara.sync.db.PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
            MigrateSelectFieldName q = new MigrateSelectFieldName(tsfieldid);

            try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                                   false);
            } finally {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return q.getResults();
        }
   
    // Parameters for the query
    private final long m_tsfieldid;

    
    /**
     * The id is only stored here and is bound later by setParameters.
     */
    public MigrateSelectFieldName(long tsfieldid)
    {
        super(SimpleDerbyStatementExecuter.getExecuter());

        m_tsfieldid = tsfieldid;        
    }

    /**
     * Binds the single placeholder at index 1 as a long.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {    
        statement.setLong(1, m_tsfieldid);
    }

    
    /**
     * A per-instance cursor, created on the first nextRow call and never reset.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Walks the results one at a time. With three rows, successive calls return the first, second
     * and third row, then null on every later call.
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
