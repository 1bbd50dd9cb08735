/*
 * Finds the numeric TS_FIELD_NAME_ID for a given field name in ts_field_name, the reverse of the
 * lookup by id. A static helper creates an instance holding the name, calls executeStatement with
 * the Configuration auto-commit flag, and hands back the first row or the full result list. The
 * EnterpriseMigration helpers wrap the same run between setting and resetting a thread-default
 * EnterpriseMigrationStatementExecutor. setParameters binds the name, and buildResultRowObject
 * maps each row to a ResultRow holding the id.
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

// MigrateSelectFieldNameId is a wrapper for the SQL query
// "SELECT TS_FIELD_NAME_ID FROM ts_field_name WHERE TS_FIELD_NAME=?"

public final class MigrateSelectFieldNameId 
    extends AbstractListSelectStatement<MigrateSelectFieldNameId.ResultRow> 
{
    /**
     * The name is matched with plain equality, so the value passed in must match the stored text
     * exactly.
     */
    private static final String s_SQL = 
        "SELECT TS_FIELD_NAME_ID" +
        " FROM ts_field_name" +
        " WHERE TS_FIELD_NAME=?";

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
    private static final String tableName;
    static {
        tableName = SqlCalendarUtils.getTableNameFromSQL("select" +
                                                         " TS_FIELD_NAME_ID" +
                                                         " from @tab(TS_FIELD_NAME)" +
                                                         "where TS_FIELD_NAME=?");
    }
    
    public static final class ResultRow implements Cloneable 
    {
        public long tsfieldid;

        @Override
        public String toString()
        {
            String str =
                "tsfieldid=" + tsfieldid;
            return str;
        }
        /**
         * A shallow Object.clone of the single long field. The class is Cloneable, so the catch
         * and the null return are not reached.
         */
        public ResultRow copy() {
            try              { return (ResultRow)clone(); }
            catch (CloneNotSupportedException e) { }
            return null;
        }        
    }
    
    /**
     * Column 1 is TS_FIELD_NAME_ID. getLong yields 0 for an SQL NULL, so a 0 id cannot be told
     * apart from a missing value here.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;
        
        rrow.tsfieldid = rs.getLong(1);
        
        return rrow;
    }

    /**
     * Returns null when no row has the name. When several rows share it, only the first in result
     * order comes back, and with no ORDER BY that order is left to the database.
     */
    public static ResultRow getOneRow(String fieldName) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectFieldNameId q = new MigrateSelectFieldNameId(fieldName);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(String fieldName) throws com.pelrara.sync.db.PersistenceException 
    {
        // Set before the query object exists and before it runs, so executeStatement sees the
        // migration executor as the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        MigrateSelectFieldNameId q = new MigrateSelectFieldNameId(fieldName);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        } finally {
            // Runs whether or not executeStatement throws, so the migration executor never stays
            // on the thread past this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Converts the list from getArrayList into an array of the same length, which is zero-length
     * when nothing matched.
     */
    public static ResultRow[] getArray(String fieldName) throws com.pelrara.sync.db.PersistenceException 
    {
        List<ResultRow> v = getArrayList(fieldName);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(String fieldName) throws com.pelrara.sync.db.PersistenceException 
    {
        MigrateSelectFieldNameId q = new MigrateSelectFieldNameId(fieldName);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);

        return q.getResults();
    }
    /**
     * Instance form of the static helpers, using the same auto-commit flag and second argument.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         false);
    }
    public static List<ResultRow>
        getArrayListEnterpriseMigration(String fieldName) 
        throws com.pelrara.sync.db.PersistenceException
        {
            StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
            MigrateSelectFieldNameId q = new MigrateSelectFieldNameId(fieldName);

            try {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                                   false);
            } finally {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return q.getResults();
        }
   
    // Parameters for the query
    private final String m_fieldName;

    
    /**
     * Stores the name for setParameters to bind when the statement runs.
     */
    public MigrateSelectFieldNameId(String fieldName)
    {
        super(SimpleDerbyStatementExecuter.getExecuter());

        m_fieldName = fieldName;        
    }

    /**
     * Placeholder 1 receives the name as a string.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException 
    {    
        statement.setString(1, m_fieldName);
    }

    
    private Iterator<ResultRow> s_it = null;

    /**
     * Takes the iterator from getResults on the first call and keeps it. Each later call advances
     * it, and null means every row has been handed out.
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
