/*
 * Looks up the generic and specific device type in ts_sync_timestamp for one account and device
 * name, using one SQL text for every database. The static helpers construct an instance from the
 * two keys, run it with the configured auto-commit flag, and return the first row, a list or an
 * array of rows. The migration variants wrap execution in a thread-default
 * EnterpriseMigrationStatementExecutor that is reset afterwards. buildResultRowObject maps each
 * result row to a ResultRow, and nextRow steps through the results with an iterator stored on the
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
 * Implements a query selecting the device types of a device by account and device name.
 */
public final class SelectDeviceTypeByDeviceName extends AbstractListSelectStatement<SelectDeviceTypeByDeviceName.ResultRow>
{
	private static final String s_SQL = "SELECT TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_NAME=?";
                    private static final String tableName = 	SqlCalendarUtils.getTableNameFromSQL
                 							(    "select ts_device_type_generic,ts_device_type_specific from @tab(ts_sync_timestamp)" +
                 							     "where ts_account_id=? and ts_device_name=?");
    /**
     * No per-database branch here: every database gets the same text.
     */
    @Override
    public String getSqlString()
	{
		return s_SQL;
	}
	/**
	 * Built lazily by nextRow and kept, so repeated calls advance through the same results.
	 */
	private Iterator<ResultRow> s_it = null;

	private final long m_accountid;
	/**
	 * Bound as the second parameter with setString, with no trimming or case change before
	 * binding.
	 */
	private final String m_deviceName;
	/**
	 * One row of the two device-type columns; since both are int, copy yields an independent row.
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
			// Only reached if clone throws, which the Cloneable marker prevents.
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

		// Column 1 is TS_DEVICE_TYPE_GENERIC and column 2 is TS_DEVICE_TYPE_SPECIFIC, matching the
		// SELECT list order.
		rrow.deviceTypeGeneric = rs.getInt( 1 );
		rrow.deviceTypeSpecific = rs.getInt( 2 );

		return( rrow );
	}

    /**
	 * Will return a single row, or null.
	 */
	public static ResultRow getOneRow(
		long accountid,
		String deviceName
		) throws PersistenceException
	{
		SelectDeviceTypeByDeviceName q = new SelectDeviceTypeByDeviceName( 
			accountid, deviceName );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		// Takes the first row only; further matches for the same account and name are ignored, and
		// no match gives null.
		return( q.nextRow() );
	}

	public static ResultRow getOneRowEnterpriseMigration(
		long accountid,
		String deviceName
		) throws PersistenceException
	{
		// Installed before the statement runs so this thread executes through the migration
		// executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceTypeByDeviceName q = new SelectDeviceTypeByDeviceName( 
			accountid, deviceName );
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}
		finally
		{
			// Done in finally so a failing execution still restores the thread's default executor.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return( q.nextRow() );
	}

	/**
	 * Gets all rows as an array.
	 */
	public static ResultRow[] getArray(
		long accountid,
		String deviceName
		) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(
			accountid, deviceName );
		// An empty result becomes a zero-length array.
		return( v.toArray( new ResultRow[v.size()] ) );
	}

	/**
	 * Will return all rows as a list.
	 */
	public static List<ResultRow> getArrayList(
		long accountid,
		String deviceName
		) throws PersistenceException
	{
		SelectDeviceTypeByDeviceName q = new SelectDeviceTypeByDeviceName( 
			accountid, deviceName );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return( q.getResults() );
	} 
	
	/**
	 * Runs the query.
	 */
	public void execute() throws PersistenceException
	{
		// For callers that build an instance themselves and then read rows with nextRow or
		// getResults.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(
		long accountid,
		String deviceName
		) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceTypeByDeviceName q = new SelectDeviceTypeByDeviceName( 
			accountid, deviceName );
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
	 * Constructor for SelectDeviceTypeByDeviceName.
	 */
	public SelectDeviceTypeByDeviceName(
		long accountid,
		String deviceName
		)
	{
		m_accountid = accountid;
		m_deviceName = deviceName;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Order must follow the placeholders: account id first, device name second.
		statement.setLong(1, m_accountid );
		statement.setString(2, m_deviceName );
	}

	/**
	 * Will return the next row from this select statement,
	 * or null when no rows are left.
	 */
	public ResultRow nextRow()
	{
		// Example: with one matching row, the first call returns it and every later call returns
		// null.
		if( s_it == null )
			s_it = this.getResults().iterator();
		if( !s_it.hasNext() )
			return( null );
		return( (ResultRow)s_it.next() );
	}

}
