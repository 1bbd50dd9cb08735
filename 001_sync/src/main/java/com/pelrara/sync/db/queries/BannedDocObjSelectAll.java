/*
 * Loads every banneddoc row into ResultRow objects, which are BannedDocObject instances filled by
 * buildResultRowObject. Static helpers build the parameterless query, execute it with the
 * configured auto-commit flag, and return the first row, a list or an array. The
 * EnterpriseMigration variants set a thread-wide statement executor only around execution.
 * LASTUPDATED is read with a Calendar chosen for the table name computed at class load, which ties
 * the static block to row mapping.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class BannedDocObjSelectAll extends AbstractListSelectStatement<BannedDocObjSelectAll.ResultRow>
{
    private static final String s_SQL = "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc ";
    private static final String tableName;

    static
    {
        // buildResultRowObject uses this derived name to pick the Calendar for LASTUPDATED.
        tableName = SqlCalendarUtils
                .getTableNameFromSQL("SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM "
                        + "@tab" + "(" + "BANNEDDOC" + ")");
    }

    public final String getSqlString()
    {
        // There is no WHERE clause, so every row is returned. The column order here fixes the
        // indices used in buildResultRowObject.
        return "SELECT BACKEND_GUID,TS_ACCOUNT_ID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc ";
    }

    /**
     * Empty subclass that gives the generic select a row type nested in this query while reusing
     * the fields of BannedDocObject.
     */
    public static final class ResultRow extends BannedDocObject
    {
	}

    protected BannedDocObjSelectAll.ResultRow buildResultRowObject(ResultSet rs)
            throws SQLException
    {
        ResultRow rrow = new ResultRow();
        
        // A null ResultSet yields null, and the row already allocated is discarded.
        if (null == rs)
            return null;

        // Positions 1 to 6 follow the SELECT list: guid, account id as a long, then type, pcount
        // and fcount as ints.
        rrow.guid = rs.getString(1);
        rrow.tsAccountID = rs.getLong(2);
        rrow.infotype = rs.getInt(3);
        rrow.pcount = rs.getInt(4);
        rrow.fcount = rs.getInt(5);
        // JDBC uses the supplied Calendar to build the Timestamp when the stored value carries no
        // time zone of its own, so the table's calendar governs how LASTUPDATED is read.
        rrow.lastUpdated = rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable(tableName));

        return rrow;
    }

    public static BannedDocObjSelectAll.ResultRow getOneRow()
            throws PersistenceException
    {
        BannedDocObjSelectAll q = new BannedDocObjSelectAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the first row, or null when the table is empty.
        return q.nextRow();
    }

    public static BannedDocObjSelectAll.ResultRow getOneRowEnterpriseMigration()
            throws PersistenceException
    {
        // The executor override is set before the query is built and cleared in finally, even on
        // failure. The row is read after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        BannedDocObjSelectAll q = new BannedDocObjSelectAll();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static BannedDocObjSelectAll.ResultRow[] getArray()
            throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<BannedDocObjSelectAll.ResultRow> getArrayList()
            throws PersistenceException
    {
        BannedDocObjSelectAll q = new BannedDocObjSelectAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<BannedDocObjSelectAll.ResultRow> getArrayListEnterpriseMigration()
            throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        BannedDocObjSelectAll q = new BannedDocObjSelectAll();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The full list is returned after the executor has been reset to this thread's default.
        return q.getResults();
    }

    /**
     * No placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }

    private Iterator<BannedDocObjSelectAll.ResultRow> s_it = null;

    public BannedDocObjSelectAll.ResultRow nextRow()
    {
        // The iterator is made on the first call and then reused, so repeated calls step through
        // the results and return null once they run out.
        if (s_it == null)
            s_it = getResults().iterator();
        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }

}
