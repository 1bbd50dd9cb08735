/*
 * Inserts a user row linking a username to an account id and an organization id. One three-column
 * statement serves every database, since nothing in it is database-specific. Static execute and
 * executeEnterpriseMigration overloads each build one instance and run it, the migration ones with
 * an EnterpriseMigrationStatementExecutor installed as the thread default until the call ends.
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
    This query inserts into the users table a user belonging to a specified organization.
 */

public final class AddNewUserAccounts extends AbstractUpdateStatement {
    
    /**
     * Only three columns are supplied; any other columns of users take their table defaults.
     */
    private static final String s_SQL =
        "INSERT INTO users (USERNAME,ACCOUNT_ID,ORGID)VALUES(?,?,?)";
    
    private static final String tableName = "" + SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(USERS)(" +
        "username,ACCOUNT_ID,orgID)VALUES(?,?,?)");

    /**
     * Bind values in placeholder order, fixed at construction.
     */
    private final String m_user_name;
    private final long m_account_id;
    private final long m_orgID;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Returns the int from executeStatement unchanged.
     */
    public static int execute(String user_name, long account_id, long orgID)
    throws PersistenceException {
        AddNewUserAccounts q = new AddNewUserAccounts(
                user_name, account_id, orgID);
        return q.executeStatement(false,true);
    }

    /** Migration with enterprise DB: update addNewUserAccounts requires the following overload:
     */
    public static int executeEnterpriseMigration(String user_name, long account_id, long orgID)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        // Built after the executer swap, so the insert runs under the migration executer.
        AddNewUserAccounts q = new AddNewUserAccounts(
                user_name, account_id, orgID);
        
        // The finally restores the default executer even when the insert throws, so the swap never
        // outlives this call.
        try{
            return q.executeStatement(false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(String user_name, long account_id, long orgID, ISQLExceptionFilter filter)
        throws PersistenceException {
        // Filter variant: the filter is handed to executeStatement with the same two flags.
        AddNewUserAccounts q = new AddNewUserAccounts(
                user_name, account_id, orgID);
        return q.executeStatement(filter, false, true);
    }
    
    /** Migration with enterprise DB: update addNewUserAccounts requires the following overload:
     */
    public static int executeEnterpriseMigration(String user_name, long account_id, long orgID, ISQLExceptionFilter filter)
        throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        AddNewUserAccounts q = new AddNewUserAccounts(
                user_name, account_id, orgID);
        
        try{
            return q.executeStatement(filter, false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public AddNewUserAccounts(String user_name, long account_id, long orgID) {
        m_user_name = user_name;
        m_account_id = account_id;
        m_orgID = orgID;
    }

    /**
     * Index 1 is USERNAME as a string; 2 ACCOUNT_ID and 3 ORGID are longs, matching the column
     * list.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException {
        statement.setString(1, m_user_name);
        statement.setLong(2, m_account_id);
        statement.setLong(3, m_orgID);
    }
}
