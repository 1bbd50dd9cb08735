/*
 * Looks up users by exact user name and returns account id, full name, state and two mail-related
 * string columns for each match. One SQL string serves every database, so getSqlString does not
 * branch. setParameters binds the name, and buildResultRowObject maps the five columns in SELECT
 * order. Static helpers build, run and return the first row, a list or an array. The
 * EnterpriseMigration versions install a thread-default executor that is reset in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectUserWithUserName
  extends AbstractListSelectStatement<SelectUserWithUserName.ResultRow> {
	
	/**
	 * Equality on USERNAME with no ORDER BY; if several rows share the name, their order is
	 * decided by the database.
	 */
	private static final String s_SQL = 
		"SELECT ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE FROM users WHERE USERNAME=?";
        
        private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT ACCOUNT_ID,fullname,ustate,fmailserver,fmailfile FROM @tab(USERS)WHERE username=?");
      
	public String getSqlString() {
		return s_SQL;
	}

	public static final class ResultRow implements Cloneable {

	  public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("account_id=").append(account_id)
		  .append("\nfull_name=").append(full_name)
		  .append("\nustate=").append(ustate)
		  .append("\nfmail_server=").append(fmail_server)
		  .append("\nfmail_file=").append(fmail_file);
		return b.toString();
	  }

	  /**
	   * Shallow copy via Object.clone; all fields are primitives or immutable Strings, so the copy
	   * does not share mutable state.
	   */
	  public ResultRow copy() {
		try {
		  return (ResultRow)this.clone();
		} catch (CloneNotSupportedException ex) {
		  return null;
		}
	  }

	  public long account_id;
	  public String full_name;
	  public int ustate;
	  public String fmail_server;
	  public String fmail_file;
		
	}

	/**
	 * Positions 1 to 5 match the SELECT list; getLong and getInt give 0 for a NULL ACCOUNT_ID or
	 * USTATE, while the String columns stay null.
	 */
	protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
	  ResultRow rrow = new ResultRow();
	  if (null == rs) {
		return null;
	  }
	  rrow.account_id = rs.getLong(1);
	  rrow.full_name = rs.getString(2);
	  rrow.ustate = rs.getInt(3);
	  rrow.fmail_server = rs.getString(4);
	  rrow.fmail_file = rs.getString(5);
	  return rrow;
	}

	/**
	 * Returns the first matching user, or null when no user has that name.
	 */
	public static ResultRow getOneRow(
		final String inputUserName) throws PersistenceException {

			SelectUserWithUserName q = new SelectUserWithUserName(inputUserName);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		final String inputUserName) throws PersistenceException {

			// The executor is set before the query is built and reset in finally, so even a
			// failing run leaves the thread's default executor restored.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectUserWithUserName q = new SelectUserWithUserName(inputUserName);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
	}

	public static ResultRow[] getArray(
		final String inputUserName) throws PersistenceException {

			List<ResultRow> v = getArrayList(inputUserName );
			return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(
		final String inputUserName) throws PersistenceException {

			SelectUserWithUserName q = new SelectUserWithUserName(inputUserName);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
		final String inputUserName) throws PersistenceException {

			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectUserWithUserName q = new SelectUserWithUserName(inputUserName);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
	}

	private Iterator<ResultRow> s_it;
		private final String m_inputUserName;

	public SelectUserWithUserName(final String inputUserName) {
	  super();
	  s_it = null;
		m_inputUserName = inputUserName;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException {
	  statement.setString(1, m_inputUserName);
	}

	/**
	 * The first call caches an iterator over getResults(); each call then hands out the next row,
	 * and null after the last one or when nothing matched.
	 */
	public ResultRow nextRow() {
	  if (s_it == null) {
		s_it = getResults().iterator();
	  }
	  if (!s_it.hasNext()) { return null; }
	  return s_it.next();
	}

}
