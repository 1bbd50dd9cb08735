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
 * Sets USERNAME on the users rows with the given ACCOUNT_ID. It is the reverse of
 * UpdateUserWithAccountID, and its parameter order is swapped to match.
 */
public final class UpdateUserNameWithAccountId extends AbstractUpdateStatement
{
    // Database specific queries.
    private static final String s_SQL = "UPDATE users SET USERNAME=? WHERE ACCOUNT_ID=?";

    // Symbolic SQL string
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
       "UPDATE @tab(USERS)" +
       "SET username=? " +
       "WHERE account_id=?" );

    // member fields
    private final String m_user_name;
    private final long m_account_id;

    /**
     * This method gets the sql.
     * @return SQL String
     */
    public String getSqlString()
    {
        // One portable SQL text is used for all vendors, because no date function is involved.
        return s_SQL;
    }


    /**
     * This is a static utility method to execute this query.
     *
     * @param user_name
     * @param account_id
     * @return result integer
     * @throws PersistenceException
     */
    public static int execute( String user_name, long account_id )
        throws PersistenceException
    {
        UpdateUserNameWithAccountId q = new UpdateUserNameWithAccountId(user_name, account_id);
        // The return value is the number of users rows changed. Zero means no row has that account
        // id.
        return q.executeStatement( false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param user_name
     * @param account_id
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( String user_name, long account_id )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserNameWithAccountId q = new UpdateUserNameWithAccountId(user_name, account_id);

        try {
            // The enterprise migration executer is set only around this statement and cleared in
            // finally.
            ret = q.executeStatement( false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


    /**
     * This is a static utility method to execute this query.
     *
     * @param user_name
     * @param account_id
     * @param filter
     * @return result integer
     * @throws PersistenceException
     */
    public static int execute( String user_name, long account_id,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        UpdateUserNameWithAccountId q = new UpdateUserNameWithAccountId(user_name, account_id);
        return q.executeStatement( filter, false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param user_name
     * @param account_id
     * @param filter
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( String user_name, long account_id,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserNameWithAccountId q = new UpdateUserNameWithAccountId(user_name, account_id);

        try {
            // This uses the same pattern, with the filter passed to executeStatement.
            ret = q.executeStatement( filter, false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

	/**
	 * Constructor for UpdateUserNameWithAccountId.
	 * 
	 * @param user_name
	 * @param account_id
	 */
    public UpdateUserNameWithAccountId( String user_name, long account_id )
    {
        m_user_name = user_name;
        m_account_id = account_id;
    }


    /**
     * implement statement parameters
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
        // Marker 1 is the new username (String) and marker 2 is the account id (long), which is
        // the reverse of UpdateUserWithAccountID.
        statement.setString( 1, m_user_name );
        statement.setLong( 2, m_account_id );
    }
}
