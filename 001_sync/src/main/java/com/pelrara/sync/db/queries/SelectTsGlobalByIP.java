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
 * Looks up ts_global rows by IP; HEART_BEAT is read with a calendar chosen for the table.
 */
public final class SelectTsGlobalByIP
    extends AbstractListSelectStatement<SelectTsGlobalByIP.ResultRow>
{
	/**
	 * IP is the only bind parameter and is filled from m_ip in setParameters.
	 */
	private static final String s_SQL="SELECT DOMNAME,LID,HEART_BEAT,SITE FROM ts_global WHERE IP=?";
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
            // The clone shares the heartBeat Timestamp object with the original, so changing it
            // through one row also changes the other.
            try { return (ResultRow)this.clone(); } catch (CloneNotSupportedException e) { return null; }
        } 
	}
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();
		// The null check comes after allocation; a null ResultSet returns null.
		if(null==rs)
			return null;
		rrow.name = rs.getString(1);
		rrow.lid = rs.getLong(2);
		// The Calendar from tableName decides how the stored value is turned into a Timestamp;
		// tableName must already be set when rows are built.
		rrow.heartBeat = rs.getTimestamp(3,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		// getInt gives 0 for a NULL SITE, and getLong gives 0 for a NULL LID.
		rrow.site = rs.getInt(4);
		return rrow;
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(String ip) throws PersistenceException
	{
		// A null ip is bound as-is; under SQL rules IP=NULL matches no row, so the result is null.
		final SelectTsGlobalByIP q = new SelectTsGlobalByIP(ip);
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
	public static ResultRow getOneRowEnterpriseMigration(String ip) throws PersistenceException
	{
		// The migration executor applies only to this thread while the statement runs and is
		// removed in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTsGlobalByIP q = new SelectTsGlobalByIP(ip);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow[]
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(String ip) throws PersistenceException
	{
		final List<ResultRow> v = getArrayList(ip);
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList(String ip) throws PersistenceException
	{
		final SelectTsGlobalByIP q = new SelectTsGlobalByIP(ip);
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
	public static List<ResultRow> getArrayListEnterpriseMigration(String ip) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTsGlobalByIP q = new SelectTsGlobalByIP(ip);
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
	public SelectTsGlobalByIP(
	final String ip
	)
	{
		m_ip=ip;
	}
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
        // Parameter index 1 is the single ? in s_SQL.
        statement.setString(1,m_ip);
	}
	private final String m_ip;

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
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DOMNAME,LID,HEART_BEAT,SITE from @tab(TS_GLOBAL)where IP=?");
	//timestamp columns=1
}
