/*
 * Inserts one row into the users table from six values held by an instance and bound by position
 * in setParameters. Static execute methods build the instance and call the inherited
 * executeStatement, optionally with an ISQLExceptionFilter, and return its int result. The
 * MoveManager and EnterpriseMigration variants install a thread-default StatementExecuter before
 * the insert and reset it in a finally block, so the override never outlives the call.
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

public final class NewUserAccountsMove extends AbstractUpdateStatement {
	/**
	 * The column order matches the parameter order in setParameters; FULLNAME is not among the
	 * inserted columns.
	 */
	private static final String s_SQL =
			"INSERT INTO users (USERNAME,ACCOUNT_ID,FMAILSERVER,FMAILFILE,USTATE,ORGID)" +
					"VALUES(?,?,?,?,?,?)";

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	public static int execute(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid) throws PersistenceException {
		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);
		// Passes a literal false as the first argument, not the NTS_DB_AUTO_COMMIT setting that
		// the select queries use.
		return q.executeStatement( false, false );
	}

	public static int execute(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid,
			ISQLExceptionFilter filter ) throws PersistenceException {
		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);
		// The filter goes to the inherited executeStatement overload.
		return q.executeStatement( filter, false, false );
	}

	public static int executeMoveManager(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid) throws PersistenceException {
		// Set local thread StatementExecuter to MoveManager
		StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);

		// Declared outside the try so the value is still in scope after the finally block has
		// reset the executor.
		int ret;

		try {
			// If this throws, the finally block still resets the thread default before the
			// exception leaves the method.
			ret = q.executeStatement( false, false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int executeMoveManager(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid,
			ISQLExceptionFilter filter ) throws PersistenceException {
		// Set local thread StatementExecuter to MoveManager
		StatementExecuter.setThreadDefaultStatementExecuter( MoveManagerStatementExecuter.getExecuter() );

		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);

		int ret;

		try {
			ret = q.executeStatement( filter, false, false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int executeEnterpriseMigration(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid) throws PersistenceException {
		// Set local thread StatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);

		int ret;

		try {
			ret = q.executeStatement( false, false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	public static int executeEnterpriseMigration(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid,
			ISQLExceptionFilter filter ) throws PersistenceException {
		// Set local thread StatementExecuter to EnterpriseMigration
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		NewUserAccountsMove q = new NewUserAccountsMove(
				user_name,
				account_id,
				server_name,
				mail_file,
				u_state,
				orgid);

		int ret;

		try {
			ret = q.executeStatement( filter, false, false );
		}

		finally {
			// Reset to the default
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return ret;
	}

	private final String m_user_name;
	private final long m_account_id;
	private final String m_server_name;
	private final String m_mail_file;
	private final int m_u_state;
	private final long m_orgid;

	public NewUserAccountsMove(
			String user_name,
			long account_id,
			String server_name,
			String mail_file,
			int u_state,
			long orgid) {
		m_user_name = user_name;
		m_account_id = account_id;
		m_server_name = server_name;
		m_mail_file = mail_file;
		m_u_state = u_state;
		m_orgid = orgid;
	}

	/**
	 * Binds by position: for user_name "a", account_id 5, server_name "s", mail_file "f", u_state
	 * 1 and orgid 9, the placeholders receive "a", 5, "s", "f", 1, 9 in that order.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString( 1, m_user_name );
		statement.setLong( 2, m_account_id );
		statement.setString( 3, m_server_name );
		statement.setString( 4, m_mail_file );
		statement.setInt( 5, m_u_state );
		statement.setLong( 6, m_orgid );
	}
}
