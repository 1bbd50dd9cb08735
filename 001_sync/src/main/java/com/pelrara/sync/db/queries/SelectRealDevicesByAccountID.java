package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lists the device rows in ts_sync_timestamp for one account, leaving out devices named 'Intera'
 * and 'primesync'. The name comparisons follow the database's collation, so whether case matters
 * depends on the database.
 */
public final class SelectRealDevicesByAccountID extends AbstractListSelectStatement<SelectRealDevicesByAccountID.ResultRow> {

	/**
	 * This query is used to obtain all Devices information (other than Intera and PrimeSync) specific to a particular account based on account Id
	 */

	/**
	 * Holds a single row in the result set.
	 */
	public final static class ResultRow implements Cloneable {


		/**
		 * The fields are listed in the order of the SELECT list, and buildResultRowObject reads
		 * them in that order.
		 */
		public long  deviceId;
		public String deviceName;
		public String deviceDescription;
		/**
		 * getLong gives 0 for SQL NULL in these long fields, so a null value cannot be told apart
		 * from a real 0.
		 */
		public long  timeSyncInGud;
		public long  syncCount;


		/**
		 * Returns a string containing the field values
		 * of this single row of the result set.  May be useful for
		 * debugging.
		 * @return A string containing the columns of the row, with
		 * line breaks between columns.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( "deviceId=" );
			sb.append( this.deviceId );
			sb.append( "\ndeviceName=" );
			sb.append( this.deviceName );
			sb.append( "\ndeviceDescription=" );
			sb.append( this.deviceDescription );
			sb.append( "\ntimeSyncInGud=" );
			sb.append( this.timeSyncInGud );
			sb.append( "\nsyncCount=" );
			sb.append( this.syncCount );
			return sb.toString();
		}

		/**
		 * Makes a copy of this row object.
		 * @return A copy of the row object.
		 */
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so the catch branch is not reached. The copy is
				// shallow, and the String fields are shared with the original.
				return (ResultRow)clone();
			} catch ( CloneNotSupportedException x ) {
				//			just in case...
				return null;
			}
		}

	}

	@Override
	protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException {
		ResultRow rrow = new ResultRow();
		// The row object is created before this check, so a null ResultSet gives null.
		if ( null == rs ) return null;
		int c = 1;
		// Each c++ moves to the next column. Columns 1 to 5 are device id, name, description, time
		// sync in gud and sync count. Reordering these lines, or the SELECT list, would fill the
		// wrong fields.
		rrow.deviceId = rs.getLong( c++ );
		rrow.deviceName = rs.getString( c++ );
		rrow.deviceDescription = rs.getString( c++ );
		rrow.timeSyncInGud = rs.getLong( c++ );
		rrow.syncCount = rs.getLong( c++ );
		return rrow;
	}


	/**
	 * Runs the query and retrieves one row.
	 * The statement is closed before
	 * the result is returned.  This sort of method should only be called
	 * if statement caching is enabled or if you are certain that there will
	 * only be one row returned and the resources for the statement can be
	 * released immediately.
	 * @param accountid
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRow( long accountid )
		throws PersistenceException {
		SelectRealDevicesByAccountID q = new SelectRealDevicesByAccountID(accountid);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		// An account can have many devices, and this returns only the first row. It returns null
		// when the account has none.
		return q.nextRow();
	}

	/**
	 * Runs the query using a thread default statement executer
	 * to prevent access of the database while that is being migrated
	 * and retrieves one row.
	 * The statement is closed (returned to pool if connection pooling is enabled)
	 * before the result is returned.
	 * @param accountid
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRowEnterpriseMigration( long accountid )
		throws PersistenceException {
			// Set before the query and reset in finally, so the migration executer applies to this
			// one query only, even if it fails.
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectRealDevicesByAccountID q = new SelectRealDevicesByAccountID(accountid);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
		}

	/**
	 * Runs the query and converts the result set to an array.  This
	 * closes (or returns to pool) the statement before the results are returned.
	 * @param accountid
	 * @return Result rows with columns selected in an array.
	 * @throws PersistenceException if a problem occurs
	 */

	public static ResultRow[] getArray( long accountid )
		throws PersistenceException {
		java.util.List<ResultRow> v = getArrayList( accountid );
		ResultRow[] array = new ResultRow[ v.size() ];
		return v.toArray( array );
	}

	/**
	 * Runs the query and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
	 * @param accountid
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayList( long accountid )
		throws PersistenceException {
		SelectRealDevicesByAccountID q = new SelectRealDevicesByAccountID(accountid);
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		return q.getResults();
	}

	/**
	 *  Executes the statement;  same as calling
	 *  executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
	 */
	public void execute() throws PersistenceException {
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
	}

	/**
	 * Runs the query using a thread default statement executer
	 * to prevent access of the database while that is being migrated
	 * and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
	 * @param accountid
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration( long accountid )
		throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectRealDevicesByAccountID q = new SelectRealDevicesByAccountID(accountid);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
		}

	private final static String s_SQL =
		"SELECT TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT"
		+ " FROM ts_sync_timestamp"
		+ " WHERE TS_ACCOUNT_ID=? AND(TS_DEVICE_NAME<>'Intera'AND TS_DEVICE_NAME<>'primesync')" ;

	/**
	 * Gets the SQL string for this query.
	 * @return SQLString for this query
	 */
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private final static String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(
		"select ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count " +
		"from @tab(ts_sync_timestamp)where ts_account_id=? AND(ts_device_name<>@Intera()AND ts_device_name<>@primesync())");

	/**
	 * The iterator is per instance and is created lazily by nextRow.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	private final long m_accountid;

	/**
	 * Create the query.
	 * @param accountid
	 */

	public SelectRealDevicesByAccountID( long accountid ) {
		m_accountid = accountid;
	}

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException {
		// Index 1 binds the single ? placeholder, TS_ACCOUNT_ID.
		statement.setLong( 1, m_accountid );
	}

	/**
	 * Returns the next row of the result set as a <code>ResultRow</code> object.
	 * The result set must have already
	 * been computed.  If the result set is not already computed, the method
	 * {@link AbstractListSelectStatement#executeStatement(boolean, boolean) executeStatement(boolean, boolean)}
	 * must be called first with release statement set to false.
	 * To retrieve the result set objects, use repeated calls to {@link #nextRow() nextRow()}
	 * and then call release explicitly.
	 * @return Result row with columns selected.  Returns null if there are no more rows.
	 */

	public ResultRow nextRow() {
		// The iterator is built once from getResults(). After the last row, every call returns
		// null.
		if ( s_it == null ) s_it = getResults().iterator();
		if ( !s_it.hasNext() ) return null;
		return s_it.next();
	}



}
