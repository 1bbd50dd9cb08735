/*
 * Inserts one row into the move_user table from an account id, a DOMNAME string and a long FLAGS
 * value. Each static method constructs an immutable instance and calls the inherited
 * executeStatement, with getSqlString and setParameters providing the SQL and its three bound
 * values. The executeMoveManager and executeEnterpriseMigration variants install a different
 * per-thread default StatementExecuter just for that call and reset it in a finally block. The
 * filter overloads forward an ISQLExceptionFilter to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A SQL Insert statement.
 * 
 *   INSERT INTO move_user (ACCOUNT_ID,DOMNAME,FLAGS)
 *     VALUES(?,?,?)
 */
public final class InsertMoveUserMove extends AbstractUpdateStatement
{
    /**
     * Three placeholders in the order ACCOUNT_ID, DOMNAME, FLAGS, which setParameters binds as
     * indexes 1, 2 and 3.
     */
    private final static String s_SQL =
        "INSERT INTO move_user "
        + "(ACCOUNT_ID,"
        + "DOMNAME,"
        + "FLAGS)"
        + "VALUES(?,?,?)";

    private final long   m_accountId;
    private final String m_domName;
    /**
     * FLAGS is held as a long and bound with setLong, so all 64 bits the caller passes reach the
     * column unchanged.
     */
    private final long   m_flags;

    protected String getSqlString() {
        return s_SQL;
    }

    //=============  Static Execute Methods.
    public static int execute(long accountId, String domName, long flags) throws PersistenceException
    {
        InsertMoveUserMove q =  new InsertMoveUserMove(accountId, domName, flags);
        // Plain path: runs without touching the thread's default executer and returns
        // executeStatement's result directly.
        return q.executeStatement(false, false);
    }

    public static int execute(long accountId, String domName, long flags, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        InsertMoveUserMove q =  new InsertMoveUserMove(accountId, domName, flags);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long accountId, String domName, long flags)
        throws PersistenceException
    {
        // Switches the thread's default to the move-manager executer before executing; the finally
        // below switches it back even if the insert fails.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertMoveUserMove q = new InsertMoveUserMove(accountId, domName, flags);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            // Runs on success and on a thrown PersistenceException alike, so the default never
            // outlives this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeMoveManager(long accountId, String domName, long flags, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertMoveUserMove q = new InsertMoveUserMove(accountId, domName, flags);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(long accountId, String domName, long flags)
        throws PersistenceException
    {
        // A fresh EnterpriseMigrationStatementExecutor per call, in contrast to the move-manager
        // path, which uses MoveManagerStatementExecuter.getExecuter().
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertMoveUserMove q = new InsertMoveUserMove(accountId, domName, flags);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int executeEnterpriseMigration(long accountId, String domName, long flags, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertMoveUserMove q = new InsertMoveUserMove(accountId, domName, flags);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    //=============  Constructor
    /**
     * Constructor for InsertMoveUserMove.
     */
    public InsertMoveUserMove(long accountId, String domName, long flags)
    {
        // Arguments are stored as given; a null domName is kept and bound as is.
        m_accountId = accountId;
        m_domName = domName;
        m_flags = flags;
    }

    // --------------------   Inherit Interface -----------------------
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // 1-based JDBC index, advanced after each bind, so the call order must match the column
        // order in the SQL.
        int i = 1;

        // @ACCOUNT_ID
        statement.setLong(i++, m_accountId);

        // @DOMNAME
        statement.setString(i++, m_domName);

        // @FLAGS
        statement.setLong(i++, m_flags);
    }
}
