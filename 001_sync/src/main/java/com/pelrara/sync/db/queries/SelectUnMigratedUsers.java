/*
 * Fetches up to 100 rows of the push table that belong to a given server and have a user id,
 * returning user id and device id pairs. getSqlString chooses the dialect form of the 100-row cap,
 * setParameters binds the server value, and buildResultRowObject maps each row. Static helpers
 * construct, execute and return the first row, a list or an array. The EnterpriseMigration
 * variants swap in a thread-default executor for the duration of the run only.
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

public final class SelectUnMigratedUsers
  extends AbstractListSelectStatement<SelectUnMigratedUsers.ResultRow> {
	
	/**
	 * None of the dialect strings has an ORDER BY, so which 100 matching rows come back is left to
	 * the database.
	 */
	private static final String s_SQLDB2 = 
		"SELECT USER_ID,DEVICE_ID FROM push WHERE SERVER=? AND USER_ID IS NOT NULL " + 
		"fetch first 100 rows only";
	private static final String s_SQLServer = 
		"SELECT TOP(100) USER_ID,DEVICE_ID FROM push WHERE SERVER=? AND USER_ID IS NOT NULL ";
	private static final String s_SQLCloudscape = 
		"SELECT USER_ID,DEVICE_ID FROM push WHERE SERVER=? AND USER_ID IS NOT NULL " + 
		"fetch first 100 rows only";
	private static final String s_MySQL = 
		"SELECT USER_ID,DEVICE_ID FROM push WHERE SERVER=? AND USER_ID IS NOT NULL limit 100";
	private static final String s_SQLDB2AS400 = 
		"SELECT USER_ID,DEVICE_ID FROM push WHERE SERVER=? AND USER_ID IS NOT NULL setMaxRows 100";
        
        private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT @top(100)USER_ID,DEVICE_ID from @tab(push)WHERE SERVER=? AND USER_ID is not null @FETCH(100)");
      
	/**
	 * SQL Server and MySQL are tested first; AS400 DB2 is checked before the Cloudscape/DB2
	 * fallback, so it takes its own string.
	 */
	public String getSqlString() {
		if(isSQLServer()) {
			return s_SQLServer;
		}  else if(isMySQL()) {
			return s_MySQL;
		}  else if(isAS400DB2()) {
                        return s_SQLDB2AS400;
                } else {
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
		}
	}

	public static final class ResultRow implements Cloneable {

	  public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("userId=").append(userId).append("\ndeviceId=").append(deviceId);
		return b.toString();
	  }

	  /**
	   * Shallow copy via Object.clone; the String fields are immutable, so sharing them between
	   * copy and original keeps the copy independent.
	   */
	  public ResultRow copy() {
		try {
		  return (ResultRow)this.clone();
		} catch (CloneNotSupportedException ex) {
		  return null;
		}
	  }

	  public String userId;
	  public String deviceId;
		
	}

	/**
	 * getString returns null for SQL NULL; the query filters out null USER_ID, but DEVICE_ID may
	 * still come back null.
	 */
	protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
	  ResultRow rrow = new ResultRow();
	  if (null == rs) {
		return null;
	  }
	  rrow.userId = rs.getString(1);
	  rrow.deviceId = rs.getString(2);
	  return rrow;
	}

	/**
	 * Yields the first of at most 100 rows, or null when no user matches the server.
	 */
	public static ResultRow getOneRow(
		final String server) throws PersistenceException {

			SelectUnMigratedUsers q = new SelectUnMigratedUsers(server);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		final String server) throws PersistenceException {

			// The executor is restored in finally, so the migration executor stays scoped to this
			// one run even when execution throws.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectUnMigratedUsers q = new SelectUnMigratedUsers(server);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
	}

	public static ResultRow[] getArray(
		final String server) throws PersistenceException {

			List<ResultRow> v = getArrayList(server );
			return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(
		final String server) throws PersistenceException {

			SelectUnMigratedUsers q = new SelectUnMigratedUsers(server);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
		final String server) throws PersistenceException {

			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectUnMigratedUsers q = new SelectUnMigratedUsers(server);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
	}

	private Iterator<ResultRow> s_it;
		private final String m_server;

	public SelectUnMigratedUsers(final String server) {
	  super();
	  s_it = null;
		m_server = server;
	}

	/**
	 * The query has a single placeholder, SERVER, so only index 1 is bound.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	  statement.setString(1, m_server);
	}

	/**
	 * Lazily opens an iterator over getResults() on first call and keeps it in s_it; returns null
	 * once exhausted or when nothing matched.
	 */
	public ResultRow nextRow() {
	  if (s_it == null) {
		s_it = getResults().iterator();
	  }
	  if (!s_it.hasNext()) { return null; }
	  return s_it.next();
	}

}
