/*
 * Reads the generic and specific device type of every row in ts_sync_timestamp, with no filter and
 * no parameters. The static helpers create an instance, run it with the configured auto-commit
 * flag, and return the first row, a list or an array. The migration variants run it under a
 * thread-default EnterpriseMigrationStatementExecutor that is reset in finally. Each result row
 * becomes a ResultRow through buildResultRowObject, and nextRow iterates the results on the
 * instance.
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

/**
 * Implements a query to do a selection of all rows.
 */
public final class SelectDeviceTypes extends AbstractListSelectStatement<SelectDeviceTypes.ResultRow>
{
	/**
	 * No WHERE or ORDER BY, so every row is returned and the row order is whatever the database
	 * yields.
	 */
	private static final String s_SQL = "SELECT TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC FROM ts_sync_timestamp ";
                    private static final String tableName = 	SqlCalendarUtils.getTableNameFromSQL
                 							(    "select ts_device_type_generic,ts_device_type_specific from @tab(ts_sync_timestamp)");
    @Override
    public String getSqlString()
	{
		return s_SQL;
	}
	/**
	 * Created on the first nextRow call and reused, so each call moves one row forward.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Holds both int columns of one row, so copy yields an independent row.
	 */
	public static final class ResultRow implements Cloneable
	{

		// Column = TS_DEVICE_TYPE_GENERIC,  DBName = TS_DEVICE_TYPE_GENERIC,  Table = TS_SYNC_TIMESTAMP
		public int deviceTypeGeneric;

		// Column = TS_DEVICE_TYPE_SPECIFIC,  DBName = TS_DEVICE_TYPE_SPECIFIC,  Table = TS_SYNC_TIMESTAMP
		public int deviceTypeSpecific;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "deviceTypeGeneric=" + deviceTypeGeneric + '\n'
			+ "deviceTypeSpecific=" + deviceTypeSpecific;
		}

		public ResultRow copy()
		{
			try
			{
				return( (ResultRow) this.clone() );
			}
			catch( CloneNotSupportedException e )
			{
				// cannot happen, ResultRow is Cloneable
			}
			return( null );
		}

	}

    /* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractListSelectStatement#buildResultRowObject(java.sql.ResultSet)
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if( null == rs )
			return( null );

		// Indexes 1 and 2 follow the SELECT list: generic type, then specific type.
		rrow.deviceTypeGeneric = rs.getInt( 1 );
		rrow.deviceTypeSpecific = rs.getInt( 2 );

		return( rrow );
	}

    /**
	 * Will return a single row, or null.
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		SelectDeviceTypes q = new SelectDeviceTypes();
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		// With no filter and no ordering, the row returned is whichever the database lists first;
		// an empty table gives null.
		return( q.nextRow() );
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// Set before executing so this thread's statement goes through the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceTypes q = new SelectDeviceTypes();
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}
		finally
		{
			// Reset in finally so the thread default is restored even if execution throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return( q.nextRow() );
	}

	/**
	 * Gets all rows as an array.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		// An empty table yields a zero-length array.
		return( v.toArray( new ResultRow[v.size()] ) );
	}

	/**
	 * Will return all rows as a list.
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectDeviceTypes q = new SelectDeviceTypes();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return( q.getResults() );
	} 
	
	/**
	 * Runs the query.
	 */
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceTypes q = new SelectDeviceTypes();
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return( q.getResults() );
	}

	/**
	 * Constructor for SelectDeviceTypes.
	 */
	public SelectDeviceTypes()
	{
	}

	// the query takes no parameters
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

	/**
	 * Will return the next row from this select statement,
	 * or null when no rows are left.
	 */
	public ResultRow nextRow()
	{
		// Example: three rows come back one per call in turn, then null on every later call.
		if( s_it == null )
			s_it = this.getResults().iterator();
		if( !s_it.hasNext() )
			return( null );
		return( (ResultRow)s_it.next() );
	}

}
