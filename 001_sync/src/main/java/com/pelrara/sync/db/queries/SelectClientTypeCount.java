/*
 * Counts client_versions rows whose client type equals a given integer. getSqlString chooses a
 * dialect-specific text from the inherited database checks, setParameters binds the type with
 * setInt, and buildResultRowObject copies the single count column into a ResultRow. Static helpers
 * each build a fresh instance, execute it and return its first row or full list. The
 * EnterpriseMigration variants install another statement executor as the thread default around the
 * execution and reset it afterwards.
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

public final class SelectClientTypeCount extends AbstractListSelectStatement<SelectClientTypeCount.ResultRow>
{
	/**
	 * The four texts differ only in lock hint: SQL Server uses a WITH (NOLOCK) table hint, DB2 and
	 * Cloudscape a trailing WITH UR, MySQL none.
	 */
	private final static String s_SQLDB2 = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE=? " + "WITH UR ";
	private final static String s_SQLServer = "SELECT COUNT(*)" + "FROM client_versions " + "WITH (NOLOCK) " + "WHERE CLIENTTYPE=? ";
	private final static String s_SQLCloudscape = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE=? " + "WITH UR ";
	private final static String s_MySQL = "SELECT COUNT(*)" + "FROM client_versions " + "WHERE CLIENTTYPE=? ";

	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)" + "FROM @tab(CLIENT_VERSIONS)" + "@sql(WITH)" + "@sql((NOLOCK))" + "WHERE CLIENTTYPE=? "
					+ "@notsql(WITH UR)");

	
	@Override
	public String getSqlString() {
		// MySQL is checked only when the database is not SQL Server; Cloudscape and DB2 receive
		// the same text.
		if(isSQLServer())
		{
			return s_SQLServer;
		}
		else if(isMySQL())
		{
			return s_MySQL;
		}
		else
		{
			if(isCloudscape())
				return s_SQLCloudscape;
			else 
				return s_SQLDB2;
		}
		
	}

	private Iterator<ResultRow> s_it = null;
	/**
	 * Compared by exact equality, so type 101 counts only rows whose CLIENTTYPE is 101.
	 */
	private final int m_clienttype;

	public final static class ResultRow implements Cloneable
	{
		public long count;

		public String toString()
		{
			return "count=" + count;
		}

		/**
		 * Object.clone gives a shallow copy; since the class is Cloneable, null is not returned.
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

		// COUNT(*) returns one row even when nothing matches, so an unused client type gives count
		// 0.
		rrow.count = rs.getLong(1);
		
		return rrow;
	}
	
	public static ResultRow getOneRow(int clienttype) throws PersistenceException
	{
		SelectClientTypeCount q = new SelectClientTypeCount(clienttype);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration(int clienttype) throws PersistenceException
	{
		// Reset in the finally, so the thread default executor is restored even when
		// executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientTypeCount q = new SelectClientTypeCount(clienttype);
		
		try{
		
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray(int clienttype) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(clienttype);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(int clienttype) throws PersistenceException
	{
		SelectClientTypeCount q = new SelectClientTypeCount(clienttype);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(int clienttype) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientTypeCount q = new SelectClientTypeCount(clienttype);
	
		try{
		
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return q.getResults();
	}

	public SelectClientTypeCount(int clienttype)
	{
		m_clienttype = clienttype;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setInt(1, m_clienttype);
	}

	/**
	 * Lazily iterates getResults on first use; null signals that no rows remain.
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
