/*
 * Counts client_versions rows whose client type is above 100 and whose assignment list matches a
 * caller-supplied LIKE pattern, ignoring letter case. getSqlString picks one of four statement
 * texts from the database type reported by the inherited isSQLServer, isMySQL and isCloudscape
 * checks. setParameters binds the pattern, and buildResultRowObject copies the count into a
 * ResultRow. Each static helper creates a fresh instance, executes it and returns the first row or
 * the full list. The EnterpriseMigration variants swap in another thread-default statement
 * executor during execution only.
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

public final class SelectClientAssignmentCount extends AbstractListSelectStatement<SelectClientAssignmentCount.ResultRow>
{
	/**
	 * All four texts share one filter and differ only in lock hint: SQL Server gets a WITH
	 * (NOLOCK) table hint, DB2 and Cloudscape a trailing WITH UR, and MySQL none.
	 */
	private final static String s_SQLDB2 = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE>100 " + "AND UPPER(ASSIGNMENTLIST)LIKE UPPER(?)" + "WITH UR ";
	private final static String s_SQLServer = "SELECT COUNT(*)" + "FROM client_versions " + "WITH (NOLOCK) " + "WHERE CLIENTTYPE>100 " + "AND UPPER(ASSIGNMENTLIST)LIKE UPPER(?)";
	private final static String s_SQLCloudscape = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE>100 " + "AND UPPER(ASSIGNMENTLIST)LIKE UPPER(?)" + "WITH UR ";
	private final static String s_MySQL = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE>100 " + "AND UPPER(ASSIGNMENTLIST)LIKE UPPER(?)";

	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)" + "FROM @tab(CLIENT_VERSIONS)" +
																				"@sql(WITH)" +
																				"@sql((NOLOCK))" +
																				"WHERE CLIENTTYPE>100 " + 
																				"AND UPPER(ASSIGNMENTLIST)LIKE UPPER(?)" +
																				"@notsql(WITH UR)");
	
	@Override
	public String getSqlString() {
		
		// SQL Server is checked first, then MySQL; any other database falls to the Cloudscape or
		// DB2 text, and those two strings are identical.
		if(isSQLServer())
		{
			return s_SQLServer;
		}
		else if (isMySQL()){
			return s_MySQL;
		}
		else
		{
		 	if (isCloudscape())
      			return s_SQLCloudscape;
		 	else
		 		return s_SQLDB2;
		}
	}

	private Iterator<ResultRow> s_it = null;
	/**
	 * Bound unchanged, so the caller supplies any % or _ wildcards: "%abc%" matches an assignment
	 * list "xABCy" because both sides pass through UPPER.
	 */
	private final String m_assignmentlist;

	public final static class ResultRow implements Cloneable
	{
		public long count;

		public String toString()
		{
			return "count=" + count;
		}

		/**
		 * Shallow copy through Object.clone; with Cloneable implemented, the null branch is not
		 * reached.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow) this.clone();
			}
			catch (CloneNotSupportedException ce)
			{
				return null;
			}
		}
	};

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if (null == rs)
		{
			return null;
		}
		
		// COUNT(*) without GROUP BY always yields exactly one row, so a pattern matching nothing
		// gives count 0, not an empty result.
		rrow.count = rs.getLong(1);
		
		return rrow;
	}
	
	public static ResultRow getOneRow(String assignmentlist) throws PersistenceException
	{
		SelectClientAssignmentCount q = new SelectClientAssignmentCount(assignmentlist);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

		// The count query produces a single row, so this returns the row carrying the count.
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration(String assignmentlist) throws PersistenceException
	{
		// Installed before the try and reset in the finally, so the thread default is restored
		// even if execution throws; the row is read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientAssignmentCount q = new SelectClientAssignmentCount(assignmentlist);
		
		try{
		
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray(String assignmentlist) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(assignmentlist);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(String assignmentlist) throws PersistenceException
	{
		SelectClientAssignmentCount q = new SelectClientAssignmentCount(assignmentlist);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(String assignmentlist) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientAssignmentCount q = new SelectClientAssignmentCount(assignmentlist);
		
		try{
		
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return q.getResults();
	}

	public SelectClientAssignmentCount(String assignmentlist)
	{
		m_assignmentlist = assignmentlist;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setString(1, m_assignmentlist);
	}

	/**
	 * Takes an iterator over getResults on the first call and keeps it, returning null after the
	 * last row.
	 */
	public ResultRow nextRow()
	{
		if(s_it == null)
		{
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
		{
			return null;
		}
		return s_it.next();
	}
}
