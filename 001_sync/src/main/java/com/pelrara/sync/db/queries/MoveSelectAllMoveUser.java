/*
 * Runs an unfiltered SELECT over move_user and returns every row as a ResultRow holding an account
 * id, a domain name and flags. There is no WHERE clause, so instances carry no state other than
 * the row iterator, and setParameters binds nothing. The base statement class asks this class for
 * the SQL text and for the mapping of each row. Callers then read the rows as a list, as an array
 * or one at a time through nextRow. The MoveManager and EnterpriseMigration variants make another
 * statement executer the thread default for one run and always reset it in a finally block.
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
 *  Select all users from the move_user table.
 */ 

/*
 * SELECT account_id,domname,flags FROM move_user
 */
public final class MoveSelectAllMoveUser extends AbstractListSelectStatement<MoveSelectAllMoveUser.ResultRow>
{
    /**
     * Has no placeholder, so every call reads the whole table. The trailing space after move_user
     * does not change the query.
     */
    private static final String s_SQL = new StringBuilder(200).append("SELECT ACCOUNT_ID,DOMNAME,FLAGS")
            .append(" FROM move_user ").toString();

@Override protected String getSqlString()
    {
        return s_SQL;
    }

    public static final class ResultRow implements Cloneable
    {
        public long accountId;
        public String domName;
        public long flags;

        @Override
        public String toString()
        {
            return new StringBuilder(200).append("accountId=").append(accountId).append("\n")
                    .append("domName=").append(domName).append("\n")
                    .append("flags=").append(flags).toString();
        }

        /**
         * Object.clone copies the two longs by value and shares the immutable String, so the copy
         * is independent of the original.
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
     * Reads the columns by position in SELECT order: 1 is ACCOUNT_ID, 2 is DOMNAME and 3 is FLAGS.
     * Under JDBC, getLong returns 0 for SQL NULL, so a NULL flags or account id reads the same as
     * a stored 0. A NULL domain name comes back as null.
     */
    @Override protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();

        // A null ResultSet yields null in place of a row.
        if (null == rs)
            return null;

        rrow.accountId = rs.getLong(1);
        rrow.domName = rs.getString(2);
        rrow.flags = rs.getLong(3);

        return rrow;
    }

    /**
     * Returns the first row of the whole table, or null when move_user is empty. With no ORDER BY,
     * which row comes first is up to the database.
     */
    public static ResultRow getOneRow() throws PersistenceException
    {
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.nextRow();
    }

    /**
     * An empty table gives a zero-length array. The array keeps the order of the list that
     * getArrayList returns.
     */
    public static ResultRow[] getArray() throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException
    {
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        return q.getResults();
    }

    public void execute() throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
    }

    /**
     * Installs the MoveManager executer only for this run and passes true as the first argument,
     * while execute passes the configured auto-commit value.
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
            // Sits in finally so the thread default is restored even if the query fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Calls getArrayList while the MoveManager executer is the thread default. The array is built
     * only after that default has been reset.
     */
    public static ResultRow[] getArrayMoveManager() throws PersistenceException
    {
        List<ResultRow> v;
        try
        {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList();
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListMoveManager() throws PersistenceException
    {
        // Set before the try, and the finally restores the default whether or not executeStatement
        // succeeds. This static path keeps the configured auto-commit flag.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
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

    public static ResultRow getOneRowMoveManager() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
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
     * Matches executeMoveManager, but each call builds a new EnterpriseMigrationStatementExecutor.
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

    public static ResultRow[] getArrayEnterpriseMigration() throws PersistenceException
    {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
            v = getArrayList();
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        MoveSelectAllMoveUser q = new MoveSelectAllMoveUser();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Per-instance position for nextRow. It stays null until nextRow is first called.
     */
    private Iterator<ResultRow> s_it = null;

    public MoveSelectAllMoveUser()
    {

    }

    @Override protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // the query takes no parameters
    }

    /**
     * Returns the rows one per call, then null for good. With three rows, calls one to three give
     * rows one to three, and call four gives null.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
        {
            // Creating the iterator only on the first call keeps its position, so each later call
            // moves on instead of starting over.
            s_it = getResults().iterator();
        }

        if (!s_it.hasNext())
        {
            return null;
        }

        return s_it.next();
    }
}
