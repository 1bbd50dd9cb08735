/*
 * Deletes rows from the users table whose USERNAME equals a given string, using the same
 * static-method layout as the account-id deletes in this package. The username is held in the
 * instance and bound as a string at parameter 1 when AbstractUpdateStatement runs s_SQL. Move
 * manager and enterprise migration callers have the thread default StatementExecuter replaced for
 * the call and reset in finally. None of these entry points sets a commit flag.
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

public final class DeleteUsersMove extends AbstractUpdateStatement {
    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Both flags are false here, unlike DeleteUsersWithUserName, whose same SQL is run with
     * commitTransaction set to true.
     */
    public static int execute(String user) throws PersistenceException {
        DeleteUsersMove q = new DeleteUsersMove(user);
        return q.executeStatement(false, false);
    }

    /**
     * The filter is forwarded to executeStatement with no other change.
     */
    public static int execute(String user, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteUsersMove q = new DeleteUsersMove(user);
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(String user) throws PersistenceException {
        int ret;
        // Set before the try; safe because the constructor only stores a reference and cannot
        // throw.
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteUsersMove q = new DeleteUsersMove(user);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Keeps the move manager executor from staying the default for this thread once the
            // delete returns or throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeMoveManager(String user, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );
        DeleteUsersMove q = new DeleteUsersMove(user);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(String user) throws PersistenceException {
        int ret;
        // Each call creates its own enterprise migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteUsersMove q = new DeleteUsersMove(user);
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int executeEnterpriseMigration(String user, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteUsersMove q = new DeleteUsersMove(user);
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public DeleteUsersMove(String user) {
        m_user = user;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Bound with setString, so the name is sent as a parameter value and not spliced into the
        // SQL; user1 becomes USERNAME='user1'.
        statement.setString(1, m_user);
    }

    private final String m_user;


    /**
     * The match is on USERNAME, so it deletes every users row that has that name.
     */
    private static final String s_SQL =
        "DELETE FROM users WHERE USERNAME=?"; 
}
