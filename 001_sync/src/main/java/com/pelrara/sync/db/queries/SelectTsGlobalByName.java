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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * Same select list as the lookup by IP, keyed instead on DOMNAME; several rows can come back if
 * names are not unique.
 */
public final class SelectTsGlobalByName
    extends AbstractListSelectStatement<SelectTsGlobalByName.ResultRow>
{
	/**
	 * DOMNAME is both the filter and the first column returned, so name always equals the argument
	 * for a non-null match.
	 */
	private static final String s_SQL="SELECT DOMNAME,LID,HEART_BEAT,SITE FROM ts_global WHERE DOMNAME=?";
	@Override public String getSqlString() { return s_SQL; }
	/**
	 * Holds a row structure that results from running the query
	 *
	 */
	public static final class ResultRow implements Cloneable
	{
		/**
		 * DOMNAME<br>JdbcType=String
		 */
		public String name;
		/**
		 * LID<br>JdbcType=long
		 */
		public long lid;
		/**
		 * HEART_BEAT<br>JdbcType=java.sql.Timestamp
		 */
		public Timestamp heartBeat;
		/**
		 * SITE<br>JdbcType=int
		 */
		public int site;

		/**
		 * ResultRow toString functions simply prints all columns
		 */
		@Override
		public String toString()
		{
			return "name=" + name + "\nlid=" + lid + "\nheartBeat=" + heartBeat + "\nsite=" + site;
		}
		public ResultRow copy()
        {
            // Shallow copy: the heartBeat Timestamp is shared between the original and the copy.
            try { return (ResultRow)this.clone(); } catch (CloneNotSupportedException e) { return null; }
        } 
	}
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();
		if(null==rs)
			return null;
		rrow.name = rs.getString(1);
		rrow.lid = rs.getLong(2);
		// The Timestamp is converted using the calendar configured for the TS_GLOBAL table, so a
		// missing calendar setup changes the stored time's meaning.
		rrow.heartBeat = rs.getTimestamp(3,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		rrow.site = rs.getInt(4);
		return rrow;
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(String serverName) throws PersistenceException
	{
		final SelectTsGlobalByName q = new SelectTsGlobalByName(serverName);
		// The false flag matches the other parameterised queries in this file set.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration(String serverName) throws PersistenceException
	{
		// Set before construction and reset in finally, so the thread's default executor is
		// restored on both success and failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTsGlobalByName q = new SelectTsGlobalByName(serverName);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Reads from results already fetched, so it runs after the executor reset.
		return q.nextRow();
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow[]
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(String serverName) throws PersistenceException
	{
		final List<ResultRow> v = getArrayList(serverName);
		// toArray keeps the list order; an empty list gives an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList(String serverName) throws PersistenceException
	{
		final SelectTsGlobalByName q = new SelectTsGlobalByName(serverName);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(String serverName) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTsGlobalByName q = new SelectTsGlobalByName(serverName);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	public SelectTsGlobalByName(
	final String serverName
	)
	{
		m_serverName=serverName;
	}
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
        // Binds the server name to the single placeholder; a null name matches no rows under SQL
        // equality.
        statement.setString(1,m_serverName);
	}
	private final String m_serverName;

	/**
	 * The first nextRow call fixes the iterator; getResults from this point on is not re-read.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	 * Returns the next row in an iteration, returns null when there is no next row
	 * First call assigns iterator, call before using nested getOneRow()!!!
	 * @return ResultRow, null if no more elements
	 */
	public ResultRow nextRow()
	{
		if(s_it==null)
			s_it = getResults().iterator(); //Just in case
		if(!s_it.hasNext())
			return null;
		return s_it.next();
	}
	
	/**
	 * Table name parsed from the table-tagged sql string
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DOMNAME,LID,HEART_BEAT,SITE from @tab(TS_GLOBAL)where DOMNAME=?");
	//timestamp columns=1
}
