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
 * Sets ACCOUNT_ID on the users rows matching a username. Its arguments come in the opposite order
 * from UpdateUserNameWithAccountId.
 */
public final class UpdateUserWithAccountID extends AbstractUpdateStatement
{
    // Database specific queries.
    private static final String s_SQL = "UPDATE users SET ACCOUNT_ID=? WHERE USERNAME=?";


    // Symbolic SQL string
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
       "UPDATE @tab(USERS)" +
       "SET account_id=? " +
       "WHERE username=?" );

    // member fields
    private final long m_account_id;
    private final String m_user_name;

    /**
     * This method gets the sql.
     * @return SQL String
     */
    public String getSqlString()
    {
        // This is vendor-neutral SQL, returned for every database type.
        return s_SQL;
    }


    /**
     * This is a static utility method to execute this query.
     *
     * @param account_id
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
    public static int execute( long account_id, String user_name )
        throws PersistenceException
    {
        UpdateUserWithAccountID q = new UpdateUserWithAccountID(account_id, user_name);
        // The return value is the number of users rows changed. Zero means the username was not
        // found.
        return q.executeStatement( false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param account_id
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( long account_id, String user_name )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserWithAccountID q = new UpdateUserWithAccountID(account_id, user_name);

        try {
            // The executer is installed for this call only and reset in finally, whether the call
            // succeeds or throws.
            ret = q.executeStatement( false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


	/**
	 * This is a static utility method to execute this query.
	 * 
	 * @param account_id
	 * @param user_name
	 * @param filter
	 *             ISQLExceptionFilter
	 * @return result integer
	 * @throws PersistenceException
	 */
    public static int execute( long account_id, String user_name,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        UpdateUserWithAccountID q = new UpdateUserWithAccountID(account_id, user_name);
        return q.executeStatement( filter, false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param account_id
     * @param user_name
     * @param filter
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( long account_id, String user_name,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserWithAccountID q = new UpdateUserWithAccountID(account_id, user_name);

        try {
            // This uses the same pattern, with the filter passed through.
            ret = q.executeStatement( filter, false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

	/**
	 * Constructor for UpdateUserWithAccountID.
	 * 
	 * @param account_id
	 * @param user_name
	 */
    public UpdateUserWithAccountID( long account_id, String user_name )
    {
        m_account_id = account_id;
        m_user_name = user_name;
    }


    /**
     * implement statement parameters
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
        // Marker 1 is the account id in SET and marker 2 is the username in WHERE. The order must
        // follow the SQL.
        statement.setLong( 1, m_account_id );
        statement.setString( 2, m_user_name );
    }
}
