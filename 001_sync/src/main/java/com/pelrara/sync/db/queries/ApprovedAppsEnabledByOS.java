/*
 * Reads the approvedapps rows whose APPSTATE is '1' and whose OSTYPE equals a value supplied by
 * the caller, and turns each one into a ResultRow. The static helpers build a query for one OS
 * type and execute it with the configured auto-commit flag. They then return the first row, a list
 * or an array. The EnterpriseMigration variants install a thread-wide statement executor only for
 * the execution step. setParameters binds the OS type into the single placeholder,
 * buildResultRowObject maps each result row, and nextRow walks the collected results one at a
 * time.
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

public final class ApprovedAppsEnabledByOS extends AbstractListSelectStatement<ApprovedAppsEnabledByOS.ResultRow>
{
    private static final String s_SQL = "SELECT ORGID,APPID,NAME,APPSTATE,VERSION,VERSIONSTATE,SIGNATURE FROM approvedapps WHERE APPSTATE='1'AND OSTYPE=?";
    private static final String tableName;

    static
    {
        // Computed once at class load from a template form of the same query, through
        // SqlCalendarUtils.
        tableName = SqlCalendarUtils.getTableNameFromSQL("select orgid,appid,name,appstate,version,versionState,signature from "
                + "@tab" + "(" + "APPROVEDAPPS" + ")" + "where appstate" + "='1'" + "and ostype=?");
    }

    public final String getSqlString()
    {
        // OSTYPE is the only placeholder, and APPSTATE is fixed to '1' in the text itself. The
        // column order here fixes the positions read in buildResultRowObject.
        return "SELECT ORGID,APPID,NAME,APPSTATE,VERSION,VERSIONSTATE,SIGNATURE FROM approvedapps WHERE APPSTATE='1'AND OSTYPE=?";
    }

    /**
     * Plain holder for one selected row; its public fields are filled directly by
     * buildResultRowObject.
     */
    public static final class ResultRow implements Cloneable
    {

        public long   orgid;
        public String appid;
        public String name;
        public String appstate;
        public String version;
        public String versionState;
        public String signature;

        public String toString()
        {
            return "orgid=" + orgid + "\n" + "appid=" + appid + "\n" + "name=" + name + "\n" + "appstate=" + appstate + "\n" + "version="
                    + version + "\n" + "versionState=" + versionState + "\n" + "signature=" + signature;
        }

        public ResultRow copy()
        {
            try
            {
                // Object.clone makes a shallow copy, field by field. Because the class implements
                // Cloneable, clone does not throw here, and the catch exists only to satisfy the
                // checked exception.
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

    }

    protected ApprovedAppsEnabledByOS.ResultRow buildResultRowObject(ResultSet rs)
            throws SQLException
    {
        // The row is allocated before the null check, so a null ResultSet yields null rather than
        // an empty row.
        ResultRow rrow = new ResultRow();
        
        if (null == rs)
            return null;

        // Columns are read by position, 1 through 7, in SELECT order: ORGID as a long and the rest
        // as strings. Reordering the SELECT list means changing these indices too.
        rrow.orgid = rs.getLong(1);
        rrow.appid = rs.getString(2);
        rrow.name = rs.getString(3);
        rrow.appstate = rs.getString(4);
        rrow.version = rs.getString(5);
        rrow.versionState = rs.getString(6);
        rrow.signature = rs.getString(7);

        return rrow;
    }

    public static ApprovedAppsEnabledByOS.ResultRow getOneRow(String ostype)
            throws PersistenceException
    {
        ApprovedAppsEnabledByOS q = new ApprovedAppsEnabledByOS(ostype);
        // Returns the first result through nextRow, or null when no row matched.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ApprovedAppsEnabledByOS.ResultRow getOneRowEnterpriseMigration(
        String ostype) throws PersistenceException
    {
        // Installs the migration executor as this thread's default before the query is built and
        // executed. The finally block restores the default even when execution throws, and the row
        // is read only after that reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ApprovedAppsEnabledByOS q = new ApprovedAppsEnabledByOS(ostype);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ApprovedAppsEnabledByOS.ResultRow[] getArray(String ostype)
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList(ostype);
        // Because the array is sized to the list, toArray fills it in place instead of allocating
        // another.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ApprovedAppsEnabledByOS.ResultRow> getArrayList(String ostype)
            throws PersistenceException
    {
        ApprovedAppsEnabledByOS q = new ApprovedAppsEnabledByOS(ostype);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        // Instance form for callers that construct the query themselves and then read rows with
        // nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ApprovedAppsEnabledByOS.ResultRow> getArrayListEnterpriseMigration(
        String ostype) throws PersistenceException
    {
        // Same set-then-reset pattern as getOneRowEnterpriseMigration, but it returns every
        // collected row instead of only the first.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ApprovedAppsEnabledByOS q = new ApprovedAppsEnabledByOS(ostype);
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

    public ApprovedAppsEnabledByOS(String ostype)
    {
        m_ostype = ostype;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binds the OS type given to the constructor to the only placeholder.
        statement.setString(1, m_ostype);
    }

    /**
     * Cursor created lazily and shared by successive nextRow calls on this instance.
     */
    private Iterator<ApprovedAppsEnabledByOS.ResultRow> s_it = null;

    public ApprovedAppsEnabledByOS.ResultRow nextRow()
    {
        // The iterator is created only on the first call, so later calls continue from where the
        // previous one stopped. Once the last row has been returned, each further call returns
        // null.
        if (s_it == null)
            s_it = getResults().iterator();
        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }

    private final String m_ostype;
}
