/*
 * Reads the bind rows for one account and maps each one to a ResultRow holding the account id and
 * the locked timestamp. The base statement class takes the SQL from getSqlString, binds the
 * constructor's account id in setParameters and maps each row in buildResultRowObject. The rows
 * are then read from the same instance, as a list, as an array or through nextRow. The MoveManager
 * and EnterpriseMigration helpers make another statement executer the thread default around one
 * run and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 *  Returns all records from the bind table for a given user.
 */ 

public final class MoveSelectBindForUser extends AbstractListSelectStatement<MoveSelectBindForUser.ResultRow>
{
    /*
     * SELECT account_id,locked FROM bind WHERE account_id=?
     */
    private static final String s_SQL = new StringBuilder(150).append("SELECT ACCOUNT_ID,LOCKED")
            .append(" FROM bind WHERE ACCOUNT_ID=?").toString();

@Override protected String getSqlString()
    {
        return s_SQL;
    }

    public static final class ResultRow implements Cloneable
    {
        public long account_id;
        /**
         * Null when the LOCKED column is SQL NULL, because getTimestamp returns null for it.
         */
        public Timestamp locked;

        @Override
        public String toString()
        {
            return new StringBuilder(100).append("account_id=").append(account_id).append("\n")
                    .append("locked=").append(locked).toString();
        }

        /**
         * Object.clone gives a shallow copy, so the copy and the original share the same Timestamp
         * object. Calling setTime on one changes what the other sees.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException cse)
            {
                return null;
            }
        }
    }

    /**
     * Reads the columns by position in SELECT order: 1 is ACCOUNT_ID and 2 is LOCKED. If the
     * SELECT list is reordered, these indexes must change with it.
     */
    @Override protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        // A null ResultSet yields null in place of a row.
        if (null == rs)
            return null;

        // The WHERE clause filters on this column, so for every returned row this value equals the
        // account id passed to the constructor.
        rrow.account_id = rs.getLong(1);
        rrow.locked = rs.getTimestamp(2);

        return rrow;
    }

    /**
     * Returns the first bind row for the account, or null when it has none. Any other rows are
     * fetched but not returned.
     */
    public static ResultRow getOneRow(long accountId) throws PersistenceException
    {
        MoveSelectBindForUser q = new MoveSelectBindForUser(accountId); 
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.nextRow();
    }

    /**
     * No rows gives a zero-length array rather than null.
     */
    public static ResultRow[] getArray(long accountId) throws PersistenceException
    {
        List<ResultRow> v = getArrayList( accountId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId) throws PersistenceException
    {
        MoveSelectBindForUser q = new MoveSelectBindForUser( accountId); 
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
    }

    /**
     * Runs under the MoveManager executer with true as the first argument, where execute passes
     * the configured auto-commit value.
     */
    public void executeMoveManager() throws PersistenceException
    {
        try
        {
            StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter());
            executeStatement(true, false);
        }
        finally
        {
            // Restores the thread default even when executeStatement throws, so the override never
            // outlives this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * getArrayList runs while the MoveManager executer is the thread default. The array is built
     * after the reset.
     */
    public static ResultRow[] getArrayMoveManager(long accountId) throws PersistenceException
    {
        List<ResultRow> v;
        try
        {
            StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter());
            v = getArrayList( accountId);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListMoveManager(long accountId) throws PersistenceException
    {
        // Set before the try and before the query object is built. The finally resets it after the
        // run succeeds or fails. This path keeps the configured auto-commit flag, and getResults
        // is read only after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectBindForUser q = new MoveSelectBindForUser( accountId);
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

    public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectBindForUser q = new MoveSelectBindForUser( accountId);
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

    /**
     * Same pattern as executeMoveManager, but each call makes a new
     * EnterpriseMigrationStatementExecutor.
     */
    public void executeEnterpriseMigration() throws PersistenceException
    {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
            executeStatement(true, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration(long accountId) throws PersistenceException
    {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
            v = getArrayList( accountId);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Like getArrayListMoveManager, except that it creates a fresh
     * EnterpriseMigrationStatementExecutor as the thread default.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectBindForUser q = new MoveSelectBindForUser( accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectBindForUser q = new MoveSelectBindForUser( accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Iterator state for nextRow, created on first use and kept for the life of the instance.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * The account id bound as the one query parameter. It is fixed when the instance is built.
     */
    private final long m_accountId;

    public MoveSelectBindForUser(long accountId)
    {
        m_accountId = accountId;
    }

    @Override protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setLong(1, m_accountId);
    }

    /**
     * Gives the rows one at a time and null once they are used up. With one row, the first call
     * returns it and every later call returns null. Run the statement first, as getOneRow does.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
        {
            // Created only when still null, so later calls carry on from the last position instead
            // of restarting.
            s_it = getResults().iterator();
        }

        if (!s_it.hasNext())
        {
            return null;
        }

        return s_it.next();
    }
}
