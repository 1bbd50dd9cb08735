/*
 * Resets an account's last-login time, failed-login count, replica id and flags in one UPDATE
 * keyed by account id, leaving the row itself in place. Each static entry point builds one
 * instance holding the id and calls the inherited executeStatement; getSqlString and setParameters
 * are the hooks this class supplies to AbstractUpdateStatement. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default statement executer around that one
 * call and reset it in a finally block.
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

/**
 Resets the login, replica and flag fields of an account while keeping
 the account row itself.
 */

public final class AccountKeepFoldersDeleteUserSql extends	AbstractUpdateStatement {
    
    /**
     * One text serves every database type because it uses only literal values and a single
     * placeholder; REPLICA_ID is set to an empty string, not NULL.
     */
    private static final String s_SQL =
        "UPDATE account " +
        "SET LAST_TIME_LOGIN=0," +
            "FAILED_LOGIN=0," +
            "REPLICA_ID=''," +
            "FLAGS=0 " +
        "WHERE ACCOUNT_ID=?";
    
    private static final String tableName = "" + SqlCalendarUtils.getTableNameFromSQL("update @tab(ACCOUNT)" +
        "set LAST_TIME_LOGIN=0," +
        "FAILED_LOGIN=0," +
        "REPLICA_ID=''," +
        "FLAGS=0 " +
        "where account_id=?");
    /**
     * The only bind value, fixed at construction, so an instance always updates the same account.
     */
    private final long m_accountid;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Returns the int from executeStatement unchanged; if no row has the given id, no column
     * changes.
     */
    public static int execute(long accountid)
    throws PersistenceException {
        AccountKeepFoldersDeleteUserSql q =
            new AccountKeepFoldersDeleteUserSql(accountid);
        return q.executeStatement(false, true);
    }
    
    /** Migration with enterprise DB: update accountKeepFoldersDeleteUser requires the following overload:
     */
    public static int executeEnterpriseMigration(long accountid)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        // Created after the executer swap, so the update runs under the migration executer.
        AccountKeepFoldersDeleteUserSql q =
            new AccountKeepFoldersDeleteUserSql(accountid);
            
        // The finally block restores the thread's default executer even when executeStatement
        // throws a PersistenceException, so later statements on this thread do not keep running
        // under the migration executer.
        try{
            return q.executeStatement(false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Same as the plain execute, but hands the filter to executeStatement along with the same two
     * flags.
     */
    public static int execute(long accountid
		, ISQLExceptionFilter filter)
    throws PersistenceException {
        AccountKeepFoldersDeleteUserSql q =
            new AccountKeepFoldersDeleteUserSql(accountid);
        return q.executeStatement(filter, false, true);
    }
    
    /** Migration with enterprise DB: update accountKeepFoldersDeleteUser requires the following overload:
     */
    public static int executeEnterpriseMigration(long accountid
		, ISQLExceptionFilter filter)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        AccountKeepFoldersDeleteUserSql q =
            new AccountKeepFoldersDeleteUserSql(accountid);
            
        try{
            return q.executeStatement(filter, false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public AccountKeepFoldersDeleteUserSql(long accountid) {
        m_accountid = accountid;
    }

    /**
     * Binds the account id to the single placeholder in the WHERE clause, index 1.
     */
    protected void setParameters(PreparedStatement statement)
    throws SQLException {
        statement.setLong(1, m_accountid);
    }
}
