package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GuidMapResultSet;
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
 * Looks up guidmap rows by account id together with the backend GUID, and returns all six columns
 * into GuidMapResultSet fields.
 */
public final class GUIDMAPSelectByGUID extends AbstractListSelectStatement<GUIDMAPSelectByGUID.ResultRow>
{
    private static final String  s_SQL = "SELECT CAF_GUID,BACKEND_GUID,TS_ACCOUNT_ID,TYPE,FOLDER,FCOUNT FROM guidmap WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "SELECT CAF_GUID,BACKEND_GUID,TS_ACCOUNT_ID,TYPE,FOLDER,FCOUNT FROM @tab(guidmap)where TS_ACCOUNT_ID=? and BACKEND_GUID=?");

    public String getSqlString() {
       return  s_SQL; 
    }

    /**
     * This class adds no fields of its own; it gives the generic result type a name local to this
     * query.
     */
    public static final class ResultRow extends GuidMapResultSet
    {
    }

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        // The column indexes follow the SELECT list order: CAF_GUID=1 through FCOUNT=6. Reordering
        // the SELECT means updating every index here.
        rrow.cafGUID = rs.getLong(1);
        rrow.guid = rs.getString(2);
        rrow.tsAccountID = rs.getLong(3);
        rrow.infotype = rs.getInt(4);
        rrow.folder = rs.getString(5);
        rrow.fcount = rs.getInt(6);
        return rrow;
    }


    private Iterator<ResultRow> s_it = null;

    /**
     * Get a row in a format most convenient for a caller that expects just one row
     * 
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long tsAccountID,String guid) throws PersistenceException {
        GUIDMAPSelectByGUID q = new GUIDMAPSelectByGUID(tsAccountID,guid);
        // The second flag is true here, while the other selects shown pass false for it.
        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); // may throw exception
        // Only the first matching row is returned; any further matches are ignored by this method.
        return q.nextRow();
    }

    /**
     * Get a row in a format most convenient for a caller that expects just one row. Does not use the default statement executer.
     * Instead it uses the EnterpriseMigrationStatementExecutor.
     * @return ResultRow The select result row, null if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long tsAccountID,String guid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        GUIDMAPSelectByGUID q = new GUIDMAPSelectByGUID(tsAccountID,guid);
        try
        {
            q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); // may throw exception
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads the results after the executer reset, using rows that were already collected
        // during execution.
        return q.nextRow();
    }

    /**
     * Get result set in an Array
     * 
     * @return array containing select results, if results were found. An empty array
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(long tsAccountID,String guid) throws PersistenceException {
        List<ResultRow> v = getArrayList(tsAccountID,guid);
        return v.toArray(new ResultRow[v.size()]) ;
    }

    /**
     * Get result set in an ArrayList
     * 
     * @return a List containing select results, if results were found An empty List
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long tsAccountID,String guid) throws PersistenceException {
        GUIDMAPSelectByGUID q = new GUIDMAPSelectByGUID(tsAccountID,guid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); // may throw exception
        return q.getResults();
    }

    /**
     * Executes the select; the results are read with nextRow or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); // may throw exception
    }

    /**
     * Get result set in an ArrayList. Does not use the default statement executer.
     * Instead it uses the EnterpriseMigrationStatementExecutor.
     * @return a List containing select results, if results were found An empty List
     *         is returned if nothing is found.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, String guid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        GUIDMAPSelectByGUID q = new GUIDMAPSelectByGUID(tsAccountID,guid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); // may throw exception
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final long m_tsAccountID;
    private final String m_guid;

    /**
     * Creates a new <code>GUIDMAPSelectByGUID</code> object.
      */
    public GUIDMAPSelectByGUID(long tsAccountID,String guid)
    {
        m_tsAccountID = tsAccountID;
        m_guid = guid;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Parameter 1 is TS_ACCOUNT_ID and parameter 2 is BACKEND_GUID, in the same order as the
        // WHERE clause.
        statement.setLong(1,m_tsAccountID);
        statement.setString(2,m_guid);
    }


    /**
     * Retrieves next record in ResultSet. Forward only cursor.
     */
    public ResultRow nextRow() {
        // The iterator is created lazily on the first call, so calling getResults beforehand does
        // not move this cursor.
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) return null;
        return s_it.next();
    }
}
