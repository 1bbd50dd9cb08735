/*
 * Reads the device sync time and change-data value stored in ts_record_mapping for one account,
 * GUD record and device, and picks the SQL text by database type. The static helpers build an
 * instance from the three keys and run it through the inherited executeStatement with the
 * configured auto-commit flag. They then return the first row, all rows as a list, or all rows as
 * an array. The migration variants install an EnterpriseMigrationStatementExecutor as the thread
 * default only around execution. Rows arrive as ResultRow values from buildResultRowObject, and
 * nextRow walks them with an iterator kept on the instance.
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
 * Implements a query selecting the device sync time and change data of a
 * record mapping by account, GUD record and device.
 */
public final class SelectDeviceSyncTimestampByGUDRecordID extends AbstractListSelectStatement<SelectDeviceSyncTimestampByGUDRecordID.ResultRow>
{
	private static final String s_SQLDB2 = "SELECT TS_TIME_SYNC_IN_DEVICE,TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String s_SQLServer = "SELECT TS_TIME_SYNC_IN_DEVICE,TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	/**
	 * Only the Cloudscape text differs: the --DERBY-PROPERTIES comment tells Derby to use the
	 * PK_TS_RECORD_MAP constraint, and the carriage return ends that comment line so the WHERE
	 * clause is still parsed as SQL.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_TIME_SYNC_IN_DEVICE,TS_CHANGE_DATA FROM ts_record_mapping " 
							+ " --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String s_MySQL = "SELECT TS_TIME_SYNC_IN_DEVICE,TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

                    private static final String tableName = 	SqlCalendarUtils.getTableNameFromSQL
                 							(    "select ts_time_sync_in_device,ts_change_data from @tab(ts_record_mapping)" +
                 							     "@derbyconstraint(PK_TS_RECORD_MAP)" +
                 							     "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
    /**
     * Checks SQL Server, then MySQL, then Cloudscape; any other database, DB2 included, falls
     * through to the DB2 text.
     */
    @Override
    public String getSqlString()
	{
			if (isSQLServer()) {
				return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else {
			if (isCloudscape()) {
				return s_SQLCloudscape;
			} 
		}
		return s_SQLDB2;
	}
	/**
	 * Created on the first nextRow call and kept, so later calls continue from where the previous
	 * one stopped.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Keys bound in setParameters; they are fixed at construction, so each instance runs one query
	 * for one key set.
	 */
	private final long m_ACCOUNTID;
	private final long m_tsGudRecordId;
	private final long m_deviceId;
	/**
	 * Holds one result row; both fields are primitives, so copy gives a fully independent row.
	 */
	public static final class ResultRow implements Cloneable
	{

		// Column = TS_TIME_SYNC_IN_DEVICE,  DBName = TS_TIME_SYNC_IN_DEVICE,  Table = TS_RECORD_MAPPING
		public long timeSyncInDevice;

		// Column = TS_CHANGE_DATA,  DBName = TS_CHANGE_DATA,  Table = TS_RECORD_MAPPING
		public int tsChangeData;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "timeSyncInDevice=" + timeSyncInDevice + '\n'
			+ "tsChangeData=" + tsChangeData;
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
			// Reached only if clone throws, which the Cloneable marker rules out.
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

		// Column indexes follow the SELECT list order: 1 is TS_TIME_SYNC_IN_DEVICE, 2 is
		// TS_CHANGE_DATA.
		rrow.timeSyncInDevice = rs.getLong( 1 );
		rrow.tsChangeData = rs.getInt( 2 );

		return( rrow );
	}

    /**
	 * Will return a single row, or null.
	 */
	public static ResultRow getOneRow(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		) throws PersistenceException
	{
		SelectDeviceSyncTimestampByGUDRecordID q = new SelectDeviceSyncTimestampByGUDRecordID( 
			ACCOUNTID, tsGudRecordId, deviceId );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		// Returns only the first row; if the keys match several rows the rest are dropped, and
		// with no match this is null.
		return( q.nextRow() );
	}

	public static ResultRow getOneRowEnterpriseMigration(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		) throws PersistenceException
	{
		// Set before execution so this thread's statement runs through the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceSyncTimestampByGUDRecordID q = new SelectDeviceSyncTimestampByGUDRecordID( 
			ACCOUNTID, tsGudRecordId, deviceId );
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		}
		finally
		{
			// Reset in finally so the migration executor is not left as the thread default when
			// execution throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return( q.nextRow() );
	}

	/**
	 * Gets all rows as an array.
	 */
	public static ResultRow[] getArray(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(
			ACCOUNTID, tsGudRecordId, deviceId );
		// Sizes the array from the list, so an empty result gives a zero-length array, not null.
		return( v.toArray( new ResultRow[v.size()] ) );
	}

	/**
	 * Will return all rows as a list.
	 */
	public static List<ResultRow> getArrayList(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		) throws PersistenceException
	{
		SelectDeviceSyncTimestampByGUDRecordID q = new SelectDeviceSyncTimestampByGUDRecordID( 
			ACCOUNTID, tsGudRecordId, deviceId );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return( q.getResults() );
	} 
	
	/**
	 * Runs the query.
	 */
	public void execute() throws PersistenceException
	{
		// Runs the query on an instance built with the constructor; rows are then read with
		// nextRow or getResults.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		) throws PersistenceException
	{
		// Same set-run-reset pattern as getOneRowEnterpriseMigration, but returns every row
		// instead of the first.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceSyncTimestampByGUDRecordID q = new SelectDeviceSyncTimestampByGUDRecordID( 
			ACCOUNTID, tsGudRecordId, deviceId );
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
	 * Constructor for SelectDeviceSyncTimestampByGUDRecordID.
	 */
	public SelectDeviceSyncTimestampByGUDRecordID(
		long ACCOUNTID,
		long tsGudRecordId,
		long deviceId
		)
	{
		m_ACCOUNTID = ACCOUNTID;
		m_tsGudRecordId = tsGudRecordId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Indexes match the placeholder order in every SQL variant: account, GUD record, device.
		statement.setLong(1, m_ACCOUNTID );
		statement.setLong(2, m_tsGudRecordId );
		statement.setLong(3, m_deviceId );
	}

	/**
	 * Will return the next row from this select statement,
	 * or null when no rows are left.
	 */
	public ResultRow nextRow()
	{
		// Example: with two matching rows the calls return row one, row two, then null on every
		// later call.
		if( s_it == null )
			s_it = this.getResults().iterator();
		if( !s_it.hasNext() )
			return( null );
		return( (ResultRow)s_it.next() );
	}

}
