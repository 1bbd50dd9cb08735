/*
 * Reads all rows of travelerreplicas into ResultRow objects, each carrying a server id, an account
 * id and a replica id inherited from TravelerReplicaInfo. Static helpers create a fresh instance
 * per call, execute it and return the first row, an array or a list. The EnterpriseMigration
 * variants run the statement with an EnterpriseMigrationStatementExecutor set as the thread
 * default and reset it in finally. nextRow walks the fetched list through a lazily created
 * iterator.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The TravelerReplicasAll class is a convenience class for the 
 * TRAVELERREPLICAS table
 */
public final class TravelerReplicasAll extends AbstractListSelectStatement<TravelerReplicasAll.ResultRow>
{
    /**
     * With no WHERE or ORDER BY, getOneRow returns whichever row the database yields first, not a
     * specific replica.
     */
    private static final String s_SQL = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM @tab(TRAVELERREPLICAS)");

    public String getSqlString()
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * Adds no members of its own; the serverId, accountId and replicaId fields set below come from
     * TravelerReplicaInfo, so callers can treat a row as that type.
     */
    public static final class ResultRow extends TravelerReplicaInfo
    { }

    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        if(null == rs)
        {
            return null;
        }

        // Columns are read by position, so this order must match SERVER_ID, ACCOUNT_ID, REPLICA_ID
        // in s_SQL; getLong turns a SQL NULL id into 0.
        rrow.serverId = rs.getLong(1);
        rrow.accountId = rs.getLong(2);
        rrow.replicaId = rs.getString(3);
        return rrow;
    }

    /**
     * @return null if no entry in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        TravelerReplicasAll q = new TravelerReplicasAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // Only the first row is returned; later rows are never handed to the caller.
        return q.nextRow();
    }

    /**
     * @return null if no entry in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TravelerReplicasAll q = new TravelerReplicasAll();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            // Runs whether or not executeStatement throws, so the default executor is reset before
            // the row is read or before the exception propagates.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * @return array of zero length if no entries in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * @return list of zero length if no entries in DB
     * @see com.pelrara.sync.db.SqlCalendarUtils
     */
    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        TravelerReplicasAll q = new TravelerReplicasAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public void execute() throws PersistenceException
    {
        // Instance form of the static helpers: once it returns, nextRow or getResults read this
        // instance's rows.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    /**
     * Execute this statement.
     * @throws PersistenceException 
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        TravelerReplicasAll q = new TravelerReplicasAll();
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

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }
    
    /**
     * Each call advances the stored iterator and returns null once every row has been handed out,
     * or on the first call if the table is empty.
     */
    public ResultRow nextRow()
    {
        if(s_it == null)
        {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }
}
