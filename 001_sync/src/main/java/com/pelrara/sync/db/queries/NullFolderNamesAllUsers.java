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
public final class NullFolderNamesAllUsers extends AbstractListSelectStatement<NullFolderNamesAllUsers.ResultRow>
{	
	/**
	 * Selects mapping rows of type -27 whose folder column holds an empty string or a single
	 * space; these count as nameless folders.
	 */
	private static final String s_SQL = 
	     "SELECT F.BACKEND_GUID,F.CAF_GUID,F.TS_ACCOUNT_ID FROM guidmap F WHERE F.TYPE=-27 "+
	     "AND F.FOLDER IN('',' ')" ;
	
     private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select f.backend_guid,f.caf_guid,f.ts_account_id from @tab(guidmap)f where f.type=-27 and f.folder in('',' ')");
     /**
      * Cursor for nextRow; it is created on first use and is never reset, so one instance walks
      * its results only once.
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
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
				
		// When the result set is null, this row object is discarded and null is returned.
		ResultRow rrow = new ResultRow();
		if(null == rs)
			return null;		
		
		// Columns are read by position and follow the SELECT list order: backend guid, CAF guid,
		// account id.
		rrow.guid = rs.getString(1);
		rrow.lguid=rs.getLong(2);
		rrow.accountId = rs.getLong(3);
		return rrow;
	}

	/**
	 * Execute the statement and get the next row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		NullFolderNamesAllUsers  q = new  NullFolderNamesAllUsers ();
		// Rows are fetched eagerly, so nextRow only walks the list that is already loaded.
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		return  q.nextRow();
	}

	/**
	 * Execute the statement for Enterprise Migration and get the next row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// The executor is set per thread, so it must be reset in finally; otherwise later
		// statements on this thread would also use the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		
		NullFolderNamesAllUsers  q = new  NullFolderNamesAllUsers ();
		try
		{
		    q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		} finally 
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Called after the reset because the rows are already in memory.
		return  q.nextRow();

	}

	
	/**
	 * Get query result as an array of result rows
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{		
		List<ResultRow> v = getArrayList();		
		// An empty result gives a zero-length array, not null.
		return  v.toArray(new ResultRow[v.size()]);
	}

	
	/**
	 * Get query result as a List of result rows
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		NullFolderNamesAllUsers  q = new  NullFolderNamesAllUsers ();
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
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		
		NullFolderNamesAllUsers  q = new  NullFolderNamesAllUsers ();
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
		} finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return  q.getResults();
	}


	/**
	 * The query has no placeholders, so nothing is bound.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {

	}
	
	/**
	 * Iterate over the results of an executed query
	 * @return null if no more rows
	 */
	public ResultRow nextRow()
	{
		// Calling this before execute iterates over whatever getResults holds at that point.
		if ( s_it == null )
			s_it = getResults().iterator();
		
        if ( !s_it.hasNext() )
            return null;
        
		return  s_it.next();
	}

}
