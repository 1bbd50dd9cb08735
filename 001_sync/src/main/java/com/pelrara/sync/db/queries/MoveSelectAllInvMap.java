/*
 * Runs one parameterised SELECT on inv_map for a single account and turns each result row into a
 * ResultRow holding the device uid and the server uid. The base statement class drives the run: it
 * takes the text from getSqlString, binds the account id through setParameters and maps rows
 * through buildResultRowObject. Results are read afterwards from the same instance, as a list, as
 * an array or one row at a time through nextRow. The MoveManager and EnterpriseMigration variants
 * make another statement executer the thread default for one run only, and reset it in a finally
 * block.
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
import java.util.Iterator;
import java.util.List;

/**
 *  Select all device/server uid pairs for an account from the inv_map table.
 */ 

/*
 * SELECT devuid,serveruid FROM inv_map WHERE ts_account_id = ?
 */
public final class MoveSelectAllInvMap extends AbstractListSelectStatement<MoveSelectAllInvMap.ResultRow>
{
    /**
     * Built once when the class loads. The single ? is filled by setParameters, so the account id
     * is bound as a value and never spliced into the SQL text.
     */
    private static final String s_SQL = new StringBuilder(200).append("SELECT DEVUID,SERVERUID")
            .append(" FROM inv_map WHERE TS_ACCOUNT_ID=?").toString();

@Override protected String getSqlString()
    {
        return s_SQL;
    }

    public static final class ResultRow implements Cloneable
    {
        public String devuid;
        public String serveruid;

        @Override
        public String toString()
        {
            return new StringBuilder(200).append("devuid=").append(devuid).append("\n")
                    .append("serveruid=").append(serveruid).toString();
        }

        /**
         * Returns a shallow field-by-field copy made by Object.clone. Both fields are immutable
         * Strings, so the copy shares nothing that can change.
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
     * Reads the current row by column position, so these indexes must follow the SELECT list
     * order: 1 is DEVUID and 2 is SERVERUID. A SQL NULL in either column comes back as a null
     * String.
     */
    @Override protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        // A null ResultSet gives null instead of a row. The ResultRow allocated above is then
        // dropped.
        if (null == rs)
            return null;

        rrow.devuid = rs.getString(1);
        rrow.serveruid = rs.getString(2);

        return rrow;
    }

    /**
     * Runs the full query but returns only the first row, or null when the account has no inv_map
     * rows. Any further rows are fetched but never returned.
     */
    public static ResultRow getOneRow(long accountid) throws PersistenceException
    {
        MoveSelectAllInvMap q = new MoveSelectAllInvMap(accountid); 
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.nextRow();
    }

    /**
     * Holds the same rows in the same order as getArrayList. An account with no rows gives a
     * zero-length array, not null.
     */
    public static ResultRow[] getArray(long accountid) throws PersistenceException
    {
        List<ResultRow> v = getArrayList( accountid);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountid) throws PersistenceException
    {
        MoveSelectAllInvMap q = new MoveSelectAllInvMap( accountid); 
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
    }

    /**
     * Passes true as the first argument to executeStatement, where execute passes the configured
     * auto-commit value.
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
            // Runs even when executeStatement throws, so later statements on this thread stop
            // using the MoveManager executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayMoveManager(long accountid) throws PersistenceException
    {
        List<ResultRow> v;
        try
        {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList( accountid);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListMoveManager(long accountid) throws PersistenceException
    {
        // The executer is set before the try and before the query object is built, and the finally
        // resets it once the run ends or fails. Unlike executeMoveManager, this path keeps the
        // configured auto-commit flag, and getResults is read only after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectAllInvMap q = new MoveSelectAllInvMap( accountid);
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

    public static ResultRow getOneRowMoveManager(long accountid) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectAllInvMap q = new MoveSelectAllInvMap( accountid);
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
     * Same shape as executeMoveManager, except that each call creates a new
     * EnterpriseMigrationStatementExecutor instead of taking one from a getter.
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

    public static ResultRow[] getArrayEnterpriseMigration(long accountid) throws PersistenceException
    {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
            v = getArrayList( accountid);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountid) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectAllInvMap q = new MoveSelectAllInvMap( accountid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountid) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectAllInvMap q = new MoveSelectAllInvMap( accountid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Created lazily and kept between nextRow calls, so each row is handed out only once per
     * instance.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_accountid;

    public MoveSelectAllInvMap(long accountid)
    {
        m_accountid = accountid;
    }

    @Override protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setLong(1, m_accountid);
    }

    /**
     * Steps through getResults like a cursor. With two rows, the first call returns row one, the
     * second call returns row two, and the third and every later call return null. The static
     * helpers call it only after executeStatement has run.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
        {
            s_it = getResults().iterator();
        }

        if (!s_it.hasNext())
        {
            return null;
        }

        return s_it.next();
    }
}
