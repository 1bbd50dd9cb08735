/*
 * Inserts one row into the USERS table from a user name, account id, mail server, mail file, state
 * and org id. Each static entry point builds an instance holding the six values and runs
 * executeStatement with the flags false and true. The second flag differs from the delete
 * statements in this package, which pass false for both. Filter overloads hand an
 * ISQLExceptionFilter to executeStatement. The executeEnterpriseMigration overloads wrap the run
 * between setting an EnterpriseMigrationStatementExecutor as the thread default and resetting it
 * in finally.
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

final public class MigrateNewUserAccounts extends AbstractUpdateStatement
{
	/**
	 * The column list fixes the placeholder numbers used in setParameters: 1 USERNAME, 2
	 * ACCOUNT_ID, 3 FMAILSERVER, 4 FMAILFILE, 5 USTATE, 6 ORGID.
	 */
	private final static String s_SQL = "INSERT INTO users (USERNAME,ACCOUNT_ID,FMAILSERVER,FMAILFILE,USTATE,ORGID)VALUES(?,?,?,?,?,?)";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(USERS)(username,ACCOUNT_ID,fmailserver,fmailfile,ustate,orgid)VALUES(?,?,?,?,?,?)");
	private final String m_user_name;
	private final long m_account_id;
	private final String m_server_name;
	private final String m_mail_file;
	private final int m_u_state;
	private final long m_orgid;

 	public String getSqlString()
 	{
		return s_SQL;
	}

	/**
	 * Every call issues a fresh INSERT and nothing here looks for an existing row first, so
	 * whether a repeated call fails or adds a duplicate depends on the table's constraints.
	 */
	static public int execute(String user_name, long account_id, String server_name, String mail_file, int u_state, long orgid) throws PersistenceException
	{
		MigrateNewUserAccounts q = new MigrateNewUserAccounts(user_name, account_id, server_name, mail_file, u_state, orgid);
		return(q.executeStatement(false, true));
	}

	static public int executeEnterpriseMigration(String user_name, long account_id, String server_name, String mail_file, int u_state, long orgid) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateNewUserAccounts q = new MigrateNewUserAccounts(user_name, account_id, server_name, mail_file, u_state, orgid);

		int ret;
		try
		{
			ret = q.executeStatement(false, true);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
	}

	static public int execute(String user_name, long account_id, String server_name, String mail_file, int u_state, long orgid, ISQLExceptionFilter filter) throws PersistenceException
    {
		MigrateNewUserAccounts q = new MigrateNewUserAccounts(user_name, account_id, server_name, mail_file, u_state, orgid);
		return(q.executeStatement(filter, false, true));
	}
    
    static public int executeEnterpriseMigration(String user_name, long account_id, String server_name, String mail_file, int u_state, long orgid, ISQLExceptionFilter filter) throws PersistenceException
    {
        // set the statement executor
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateNewUserAccounts q = new MigrateNewUserAccounts(user_name, account_id, server_name, mail_file, u_state, orgid);

		int ret;
        try
        {
        	// The finally reset also runs when the insert throws, for example on a constraint
        	// violation, so the thread does not keep the migration executor.
        	ret = q.executeStatement(filter, false, true);
        }
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
    }
	
	/**
	 * Only stores the values; nothing is checked, so null strings reach setString unchanged.
	 */
	public MigrateNewUserAccounts(String user_name, long account_id, String server_name, String mail_file, int u_state, long orgid)
	{
		m_user_name		             = user_name;
		m_account_id			     = account_id;
		m_server_name				 = server_name;
		m_mail_file				     = mail_file;
		m_u_state		             = u_state;
		m_orgid					     = orgid;
	}
		
	/**
	 * u_state is bound with setInt and the two ids with setLong, so changing a field's type also
	 * means changing its setter here.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setString	(1, m_user_name);
        statement.setLong	(2, m_account_id);
        statement.setString	(3, m_server_name);
        statement.setString	(4, m_mail_file);
        statement.setInt	(5, m_u_state);
        statement.setLong	(6, m_orgid);
    }
}
