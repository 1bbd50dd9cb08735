/*
 * Deletes users rows by USERNAME, but each entry point asks executeStatement to commit the
 * transaction, as the inline flag comments show. The instance holds the name, and
 * AbstractUpdateStatement binds it through setParameters. The enterprise migration forms install a
 * new EnterpriseMigrationStatementExecutor as the thread default for the call and reset it in
 * finally, and there is no move manager variant.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeleteUsersWithUserName extends AbstractUpdateStatement {
    public DeleteUsersWithUserName(String user_name) {
        m_user_name = user_name;
    }

    /**
     * Unlike the other delete classes here, this getter is public.
     */
    public String getSqlString() {
        return s_SQL;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The only placeholder receives the name as a string, so user1 matches rows with
        // USERNAME='user1'.
        statement.setString(1, m_user_name);
    }

    public static int execute(String user_name) throws PersistenceException {
        DeleteUsersWithUserName q = new DeleteUsersWithUserName(user_name);
        // The commit flag is true, so the delete is committed by this call, not left to the
        // caller's transaction.
        return q.executeStatement(false/*cachePrep*/, true/*commitTransaction*/);
    }

    public static int executeEnterpriseMigration(String user_name) throws PersistenceException {
        int ret;

        // The override lasts only for this call; the finally below always clears it, even when the
        // commit or the delete throws.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteUsersWithUserName q = new DeleteUsersWithUserName(user_name);
        try {
            ret = q.executeStatement(false/*cachePrep*/, true/*commitTransaction*/);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int execute(String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteUsersWithUserName q = new DeleteUsersWithUserName(user_name);
        // Same as the plain form, with the filter passed through and the commit flag still true.
        return q.executeStatement(filter, false/*cachePrep*/, true/*commitTransaction*/);
    }

    public static int executeEnterpriseMigration(String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        int ret;

        // The filtered enterprise path follows the same set-then-reset-in-finally order.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        DeleteUsersWithUserName q = new DeleteUsersWithUserName(user_name);
        try {
            ret = q.executeStatement(filter, false/*cachePrep*/, true/*commitTransaction*/);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


    private final String m_user_name;

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(USERS)where username=?");

    /**
     * The same DELETE text as DeleteUsersMove; the two classes differ only in their commit flags
     * and in which executor variants they offer.
     */
    private static final String s_SQL =
        "DELETE FROM users WHERE USERNAME=?"; 

}
