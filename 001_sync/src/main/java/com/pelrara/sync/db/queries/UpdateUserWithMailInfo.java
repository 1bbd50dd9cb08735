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
 * Sets FMAILSERVER and FMAILFILE together for the users rows matching a username. It uses one SQL
 * text for all vendors.
 */
public final class UpdateUserWithMailInfo extends AbstractUpdateStatement
{
    // Database specific queries.
    private static final String s_SQL = "UPDATE users SET FMAILSERVER=?,FMAILFILE=? WHERE USERNAME=?";

    // Symbolic SQL string
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
       "UPDATE @tab(USERS)" +
       "SET fmailserver=?,fmailfile=? " +
       "WHERE username=?" );

    // member fields
    private final String m_server_name;
    private final String m_mail_file;
    private final String m_user_name;

    /**
     * This method gets the sql.
     * @return SQL String
     */
    public String getSqlString()
    {
        // This is vendor-neutral SQL. There are three markers: the two SET columns, then the
        // username.
        return s_SQL;
    }


    /**
     * This is a static utility method to execute this query.
     *
     * @param server_name
     * @param mail_file
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
	public static int execute(String server_name, String mail_file,
			String user_name) throws PersistenceException
    {
        UpdateUserWithMailInfo q = new UpdateUserWithMailInfo(server_name, mail_file, user_name);
        // The return value is the number of users rows changed. Zero means the username was not
        // found.
        return q.executeStatement( false, true );
    }


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param server_name
     * @param mail_file
     * @param user_name
     * @return result integer
     * @throws PersistenceException
     */
	public static int executeEnterpriseMigration(String server_name,
			String mail_file, String user_name) throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserWithMailInfo q = new UpdateUserWithMailInfo(server_name, mail_file, user_name);

        try {
            // The enterprise migration executer is installed for this call only. The reset in
            // finally runs on success and on failure.
            ret = q.executeStatement( false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


	/**
	 * This is a static utility method to execute this query.
	 * 
	 * @param server_name
	 * @param mail_file
	 * @param user_name
	 * @param filter
	 *             ISQLExceptionFilter
	 * @return result integer
	 * @throws PersistenceException
	 */
	public static int execute(String server_name, String mail_file,
			String user_name, ISQLExceptionFilter filter)
			throws PersistenceException {
		UpdateUserWithMailInfo q = new UpdateUserWithMailInfo(server_name,
				mail_file, user_name);
		// The filter goes to executeStatement, which decides which SQLExceptions it handles. The
		// second flag is true, as in every other variant here.
		return q.executeStatement(filter, false, true);
	}


    /**
     * This is a static utility method to execute this query with the enterprise migration statement executer.
     *
     * @param server_name
     * @param mail_file
     * @param user_name
     * @param filter
     * @return result integer
     * @throws PersistenceException
     */
    public static int executeEnterpriseMigration( String server_name, String mail_file, String user_name,
          ISQLExceptionFilter filter )
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateUserWithMailInfo q = new UpdateUserWithMailInfo(server_name, mail_file, user_name);

        try {
            // This uses the same thread-scoped executer pattern, with the filter passed through.
            ret = q.executeStatement( filter, false, true );
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

	/**
	 * Constructor for UpdateUserWithMailInfo.
	 * 
	 * @param server_name
	 * @param mail_file
	 * @param user_name
	 */
    public UpdateUserWithMailInfo( String server_name, String mail_file, String user_name )
    {
        m_server_name = server_name;
        m_mail_file = mail_file;
        m_user_name = user_name;
    }


    /**
     * implement statement parameters
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException
    {
        // The markers follow the SQL: server name, then mail file, then username. The three are
        // all Strings, so a swapped order would compile unnoticed.
        statement.setString( 1, m_server_name );
        statement.setString( 2, m_mail_file );
        statement.setString( 3, m_user_name );
    }
}
