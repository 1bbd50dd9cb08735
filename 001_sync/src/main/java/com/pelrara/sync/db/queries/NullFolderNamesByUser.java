package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.dca.BackEndMonitor;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Listing of folders with null folder names
 *
 */
public final class NullFolderNamesByUser extends AbstractListSelectStatement<NullFolderNamesByUser.ResultRow>
{	
	/**
	 * The same nameless-folder query as the all-users variant, limited to one account through the
	 * single placeholder.
	 */
	private static final String s_SQL = 
	     "SELECT F.BACKEND_GUID,F.CAF_GUID,F.TS_ACCOUNT_ID FROM guidmap F WHERE F.TYPE=-27 "+
	     "AND F.TS_ACCOUNT_ID=? "+
	     "AND F.FOLDER IN('',' ')" ;
	
     private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select f.backend_guid,f.caf_guid,f.ts_account_id from @tab(guidmap)f where f.type=-27 and f.ts_account_id=? and f.folder in('',' ')");
     /**
      * Lazily created cursor for nextRow; it is not reset, so each instance is iterated only once.
      */
     private Iterator<ResultRow> s_it = null; 
      
     /**
      * Get the sql string
      */
     public String getSqlString() 
      {
	       return s_SQL; 
      }
     
	 /**
	  * 
	  * Result row for this query
	  * 
	  *
	  */
	public static final class ResultRow extends BackEndMonitor.NamelessFolder
    {
	}
	
	/**
	 * Bound as parameter 1 in setParameters.
	 */
	private final long m_tsAccountID;
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
				
		ResultRow rrow = new ResultRow();
		// When the result set is null, this row object is discarded and null is returned.
		if(null == rs)
			return null;		
		
		// Positional reads must match the SELECT column order.
		rrow.guid = rs.getString(1);
		rrow.lguid=rs.getLong(2);
		rrow.accountId = rs.getLong(3);
		return rrow;
	}

	/**
	 * Execute the statement and get the next row
	 * @param tsAccountID
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(long tsAccountID) throws PersistenceException
	{
		NullFolderNamesByUser  q = new  NullFolderNamesByUser (tsAccountID);
		// Loads every row for the account, then returns the first one, or null if there are none.
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return  q.nextRow();
	}

	/**
	 * Execute the statement for Enterprise Migration and get the next row
	 * @param tsAccountID
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration(long tsAccountID) throws PersistenceException
	{
		// This thread-level override must be undone in finally so that other statements on the
		// thread keep the default executor.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		
		NullFolderNamesByUser  q = new  NullFolderNamesByUser (tsAccountID);
		try
		{
		    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		} finally 
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Safe to call after the reset because the results are already held by q.
		return  q.nextRow();

	}

	
	/**
	 * Get query result as an array of result rows
	 * @param tsAccountID
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(long tsAccountID) throws PersistenceException
	{		
		List<ResultRow> v = getArrayList(tsAccountID);		
		// If the account has no nameless folders, this yields an empty array.
		return  v.toArray(new ResultRow[v.size()]);
	}

	
	/**
	 * Get query result as a List of result rows
	 * @param tsAccountID
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList(long tsAccountID) throws PersistenceException
	{
		NullFolderNamesByUser  q = new  NullFolderNamesByUser (tsAccountID);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return  q.getResults();
	}
	
	/**
	 * Execute query, should call nextRow() afterwards to iterate over the results
	 * @throws PersistenceException
	 */
	public void execute() throws PersistenceException
	{
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
	}
	
	/**
	 * Get query result as a List of result rows for Enterprise Migration
	 * @param tsAccountID
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		
		NullFolderNamesByUser  q = new  NullFolderNamesByUser (tsAccountID);
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		} finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return  q.getResults();
	}

	 public NullFolderNamesByUser(long tsAccountID)
	 {
		 m_tsAccountID = tsAccountID;
	 }

	
	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// The only placeholder is the account id, at index 1.
		statement.setLong(1, m_tsAccountID);
	}
	
	/**
	 * Iterate over the results of an executed query
	 * @return null if no more rows
	 */
	public ResultRow nextRow()
	{
		// The first call starts iterating over the loaded results; later calls continue from the
		// same position.
		if ( s_it == null )
			s_it = getResults().iterator();
		
        if ( !s_it.hasNext() )
            return null;
        
		return  s_it.next();
	}

}
