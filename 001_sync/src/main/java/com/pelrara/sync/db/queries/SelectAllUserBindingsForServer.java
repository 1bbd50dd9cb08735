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

/**
 * Selects the accounts bound to a single server.
 */
public final class SelectAllUserBindingsForServer extends AbstractListSelectStatement<SelectAllUserBindingsForServer.ResultRow>
{
	private static final String s_SQL = "SELECT ACCOUNT_ID FROM bind WHERE SERVER_ID=?";

	/**
	 * Derived from the annotated form of the query, then never read again in this class.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"select account_id " +
		"from @tab(BIND)" +
		"where server_id=?");

	public String getSqlString()
	{
		return s_SQL;
	}
	
    /**
     * Cursor for nextRow(); it is created on the first call and then left alone.
     */
    private Iterator<ResultRow> s_it = null;

	/**
	 * Bound to the only placeholder, SERVER_ID.
	 */
	private final long m_serverId ;

	public final static class ResultRow implements Cloneable
	{
		public long accountId ;
		
		public String toString()
		{
			return "accountId="+accountId;
		}
		
		/**
		 * Returns a shallow copy, or null if cloning is refused.
		 */
		public ResultRow copy()
		{
			try
	        {
		        return (ResultRow) clone();
	        } catch (CloneNotSupportedException e)
	        {
	        	return null;
	        }
		}
	}
	
	/**
	 * Constructs a ResultRow created from one row of the ResultSet.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs ) throws SQLException
	{
		// The row is allocated before the null check, so a null ResultSet still builds one object
		// and then drops it.
		ResultRow rrow = new ResultRow();
		if (null == rs ) {
			return null;
		}
		rrow.accountId = rs.getLong( 1 ) ;
		return rrow;
	}
	
	/* Get One Row */
	
	/**
		* Execute this query and return the first row of its results
		* @param serverId server whose bound accounts are selected
		* @return ResultRow, or null if there are no rows
		*/
	public static ResultRow getOneRow(long serverId) throws PersistenceException
	{
		SelectAllUserBindingsForServer q = new SelectAllUserBindingsForServer(serverId) ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.nextRow() ;
	}
	/**
	 * Same as getOneRow, but runs with the enterprise migration statement executor
	 */
	public static ResultRow getOneRowEnterpriseMigration(long serverId) throws PersistenceException
	{
		// The executor is set for this thread only, and the finally block resets it even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllUserBindingsForServer q = new SelectAllUserBindingsForServer(serverId) ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow() ;
	}

	/* Getting array */
	
	/**
	 * Execute this SELECT statement against the database.
	 * @param serverId server whose bound accounts are selected
	 * @return ResultRow[] Contains all ResultRow Objects for the entire result set
	 */
	public static ResultRow[] getArray(long serverId) throws PersistenceException
	{
		// An empty result gives a zero-length array.
		List<ResultRow> v = getArrayList(serverId);
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute this SELECT statement against the database.
	 * @param serverId server whose bound accounts are selected
	 * @return List of ResultRow Objects for the entire result set
	 */
	public static List<ResultRow> getArrayList(long serverId) throws PersistenceException
	{
		SelectAllUserBindingsForServer q = new SelectAllUserBindingsForServer(serverId) ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
	}
	
	/**
	 * Same as getArrayList, but runs with the enterprise migration statement executor
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long serverId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllUserBindingsForServer q = new SelectAllUserBindingsForServer(serverId) ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	
	
	/**
	 * Creates the query for the given server; call execute() to run it.
	 */
	public SelectAllUserBindingsForServer(long serverId)
	{
		m_serverId = serverId ;
	}
	
	/**
	 * Set the parameters 
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Parameter index 1 is the SERVER_ID placeholder.
		statement.setLong(1,m_serverId) ;
	}

	/**
	 * Each call returns the next row or null when none are left; getOneRow depends on the first
	 * call returning the first row.
	 */
	public ResultRow nextRow()
	{
        if (s_it == null)
        	    s_it = getResults().iterator() ;

        if (!s_it.hasNext())
            return null ;
            
        return s_it.next();
	}
}
