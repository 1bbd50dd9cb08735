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
 * Sets EMAIL_INTERNET on every device row for a username and stamps MOD_TIME. The update can touch
 * many rows, or none.
 */
public final class UpdateUserDevicesWithEmail extends AbstractUpdateStatement
{
    // Database specific queries.
    private static final String s_SQLDB2 = "UPDATE device SET EMAIL_INTERNET=?," +
        "MOD_TIME=current timestamp - current timezone WHERE USERNAME=?";

    /**
     * SQL Server writes the UTC time with GETUTCDATE(). DB2 gets UTC by subtracting current
     * timezone, and MySQL uses UTC_TIMESTAMP(6) with microsecond precision.
     */
    private static final String s_SQLServer = "UPDATE device SET EMAIL_INTERNET=?,"+
        "MOD_TIME=GETUTCDATE() WHERE USERNAME=?";

    /**
     * Cloudscape writes plain current timestamp with no timezone adjustment, so this is server
     * local time, unlike the other variants.
     */
    private static final String s_SQLCloudscape = "UPDATE device SET EMAIL_INTERNET=?,"+
        "MOD_TIME=current timestamp WHERE USERNAME=?";

    private static final String s_MySQL = "UPDATE device SET EMAIL_INTERNET=?,"+
        "MOD_TIME=UTC_TIMESTAMP(6) WHERE USERNAME=?";

    // Symbolic SQL string
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
       "UPDATE @tab(DEVICE)" +
       "SET email_internet=?," +
       "mod_time=@sysdateutc " +
       "WHERE username=?" );

    // member fields
    private final String m_email;
    private final String m_user_name;

    /**
     * This method gets the type specific sql, based on the db vendor type.
     * @return SQL String
     */
    public String getSqlString()
    {
        // The branch order matches the other vendor-switched queries: any unrecognised vendor gets
        // the DB2 text.
        if ( isSQLServer() )
        {
            return s_SQLServer;
        }
        else if ( isMySQL() )
        {
          return s_MySQL;
        }
        else
            if ( isCloudscape() )
            {
                return s_SQLCloudscape;
            }
            else
            {
                return s_SQLDB2;
            }
    }


    /**
     * This is a static utility method to execute this query.
     *
     * @param email
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
    public static int execute( String email, String user_name)
        throws PersistenceException
    {
        UpdateUserDevicesWithEmail q = new UpdateUserDevicesWithEmail(email, user_name);
        // The second flag is true here, while the ts_global and folder queries pass false.
        return q.executeStatement( false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param email
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( String email, String user_name )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserDevicesWithEmail q = new UpdateUserDevicesWithEmail(email, user_name);

        try {
            // The executer is scoped to this thread and call. The reset in finally undoes the set
            // above, even on failure.
            ret = q.executeStatement( false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


	/**
	 * This is a static utility method to execute this query.
	 * 
	 * @param email
	 * @param user_name
	 * @param filter
	 *             ISQLExceptionFilter
	 * @return result integer
	 * @throws PersistenceException
	 */
    public static int execute( String email, String user_name,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        UpdateUserDevicesWithEmail q = new UpdateUserDevicesWithEmail(email, user_name);
        return q.executeStatement( filter, false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param email
     * @param user_name
     * @param filter
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( String email, String user_name,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserDevicesWithEmail q = new UpdateUserDevicesWithEmail(email, user_name);

        try {
            // This uses the same thread-scoped pattern, with the filter passed to
            // executeStatement.
            ret = q.executeStatement( filter, false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

	/**
	 * Constructor for UpdateUserDevicesWithEmail.
	 * 
	 * @param email
	 * @param user_name
	 */
    public UpdateUserDevicesWithEmail( String email, String user_name )
    {
        m_email = email;
        m_user_name = user_name;
    }


    /**
     * implement statement parameters
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
        // The email goes to marker 1 and the username to marker 2, matching SET then WHERE.
        statement.setString( 1, m_email );
        statement.setString( 2, m_user_name );
    }
}
