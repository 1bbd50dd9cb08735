package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Finds all gudrecordId's that match the given device record id.
 * <p>ts_record_mapping.ts_account_id=0,
 * ts_record_mapping.ts_device_id=1,
 * ts_record_mapping.ts_device_record_id=2,
 * ts_record_mapping.ts_gud_record_id=3
 */

public final class SelectOtherRecordMappings extends AbstractListSelectStatement<SelectOtherRecordMappings.ResultRow> {

	/**
	 * Holds a single row in the result set.
	 */
	public final static class ResultRow implements Cloneable {


		/**
		 * Filled from column 1 of the select list. If the column is SQL NULL, getLong stores 0.
		 */
		public long tsGudRecordId;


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
			sb.append( "tsGudRecordId=" );
			sb.append( this.tsGudRecordId );
			return sb.toString();
		}

		/**
		 * Makes a copy of this row object.
		 * @return A copy of the row object.
		 */
		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so clone() does not throw here and the catch
				// branch is not reached. The copy is shallow, which is the same as a full copy for
				// a single long field.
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
		// The row object is created before this null check, so a null ResultSet gives null and the
		// new object is thrown away.
		if ( null == rs ) return null;
		// The column index starts at 1, as JDBC requires, and follows the order of the SELECT
		// list.
		int c = 1;
		rrow.tsGudRecordId = rs.getLong(c++);
		return rrow;
	}


	/**
	 * Runs the query and retrieves one row.
	 * The statement is closed before
	 * the result is returned.  This sort of method should only be called
	 * if statement caching is enabled or if you are certain that there will
	 * only be one row returned and the resources for the statement can be
	 * released immediately.
	 * @param ACCOUNTID See {@link #m_ACCOUNTID m_ACCOUNTID}.
	 * @param deviceId See {@link #m_deviceId m_deviceId}.
	 * @param deviceRecordId See {@link #m_deviceRecordId m_deviceRecordId}.
	 * @param gudRecordID See {@link #m_gudRecordID m_gudRecordID}.
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRow( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID )
		throws PersistenceException {
		SelectOtherRecordMappings q = new SelectOtherRecordMappings(ACCOUNTID,deviceId,deviceRecordId,gudRecordID);
		// The second argument is false, unlike SelectPercentDefrag and SelectSQLAllTables, which
		// pass true.
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
		return q.nextRow();
	}

	/**
	 * Runs the query using a thread default statement executer
	 * to prevent access of the database while that is being migrated
	 * and retrieves one row.
	 * The statement is closed (returned to pool if connection pooling is enabled)
	 * before the result is returned.
	 * @param ACCOUNTID See {@link #m_ACCOUNTID m_ACCOUNTID}.
	 * @param deviceId See {@link #m_deviceId m_deviceId}.
	 * @param deviceRecordId See {@link #m_deviceRecordId m_deviceRecordId}.
	 * @param gudRecordID See {@link #m_gudRecordID m_gudRecordID}.
	 * @return Result row with columns selected.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static ResultRow getOneRowEnterpriseMigration( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID )
		throws PersistenceException {
			// The executer is set for the current thread only. It must be set before
			// executeStatement runs so that this query goes through it.
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectOtherRecordMappings q = new SelectOtherRecordMappings(ACCOUNTID,deviceId,deviceRecordId,gudRecordID);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
			} finally {
				// The reset sits in finally so that a failed query does not leave the migration
				// executer on the thread for later statements. nextRow runs after the reset
				// because it only reads results already fetched.
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
		}

	/**
	 * Runs the query and converts the result set to an array.  This
	 * closes (or returns to pool) the statement before the results are returned.
	 * @param ACCOUNTID See {@link #m_ACCOUNTID m_ACCOUNTID}.
	 * @param deviceId See {@link #m_deviceId m_deviceId}.
	 * @param deviceRecordId See {@link #m_deviceRecordId m_deviceRecordId}.
	 * @param gudRecordID See {@link #m_gudRecordID m_gudRecordID}.
	 * @return Result rows with columns selected in an array.
	 * @throws PersistenceException if a problem occurs
	 */

	public static ResultRow[] getArray( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID )
		throws PersistenceException {
		List<ResultRow> v = getArrayList( ACCOUNTID,deviceId,deviceRecordId,gudRecordID );
		ResultRow[] array = new ResultRow[ v.size() ];
		// If the list is empty, this gives an empty array, not null.
		return v.toArray( array );
	}

	/**
	 * Runs the query and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
	 * @param ACCOUNTID See {@link #m_ACCOUNTID m_ACCOUNTID}.
	 * @param deviceId See {@link #m_deviceId m_deviceId}.
	 * @param deviceRecordId See {@link #m_deviceRecordId m_deviceRecordId}.
	 * @param gudRecordID See {@link #m_gudRecordID m_gudRecordID}.
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayList( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID )
		throws PersistenceException {
		SelectOtherRecordMappings q = new SelectOtherRecordMappings(ACCOUNTID,deviceId,deviceRecordId,gudRecordID);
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
	 * @param ACCOUNTID See {@link #m_ACCOUNTID m_ACCOUNTID}.
	 * @param deviceId See {@link #m_deviceId m_deviceId}.
	 * @param deviceRecordId See {@link #m_deviceRecordId m_deviceRecordId}.
	 * @param gudRecordID See {@link #m_gudRecordID m_gudRecordID}.
	 * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
	 *  @throws PersistenceException if a problem occurs
	 */

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID )
		throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
			SelectOtherRecordMappings q = new SelectOtherRecordMappings(ACCOUNTID,deviceId,deviceRecordId,gudRecordID);
			try {
				q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false );
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
		}

	/**
	 * The DB2, SQL Server and MySQL texts are the same. The Cloudscape text differs only by an
	 * index hint.
	 */
	private final static String s_SQLDB2 =
		"SELECT TS_GUD_RECORD_ID"
		+ " FROM ts_record_mapping"
		+ " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND"
		+ " TS_DEVICE_RECORD_ID=? AND TS_GUD_RECORD_ID<>?";

	private final static String s_SQLServer =
		"SELECT TS_GUD_RECORD_ID"
		+ " FROM ts_record_mapping"
		+ " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND"
		+ " TS_DEVICE_RECORD_ID=? AND TS_GUD_RECORD_ID<>?";

	private final static String s_SQLCloudscape =
		"SELECT TS_GUD_RECORD_ID"
		+ " FROM ts_record_mapping "
			+ " --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r"
		+ " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND"
		+ " TS_DEVICE_RECORD_ID=? AND TS_GUD_RECORD_ID<>?";

	private final static String s_MySQL =
		"SELECT TS_GUD_RECORD_ID"
		+ " FROM ts_record_mapping"
		+ " WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND"
		+ " TS_DEVICE_RECORD_ID=? AND TS_GUD_RECORD_ID<>?";

	/**
	 * Gets the SQL string for this database type.
	 * @return SQLString for this query
	 */
	@Override
	public String getSqlString() {
		// The order of the checks sets which text is used. Any type that is not SQL Server, MySQL
		// or Cloudscape, DB2 included, falls back to s_SQLServer, so s_SQLDB2 is never returned.
		if ( isSQLServer() ) return s_SQLServer;
		if ( isMySQL() ) return s_MySQL;
		return isCloudscape() ? s_SQLCloudscape : s_SQLServer;
	}

	private final static String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(
		"select ts_gud_record_id from @tab(ts_record_mapping)@derbyindex(IDX_TS_RECORD_MAP_2)" +
		"where ts_account_id=? and ts_device_id=? and ts_device_record_id=? and ts_gud_record_id<>?");

	/**
	 * The iterator is per instance, despite the s_ prefix. It is created on the first nextRow call
	 * and then only moves forward, so rows cannot be read a second time through nextRow.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	private final long m_ACCOUNTID;
	private final long m_deviceId;
	private final String m_deviceRecordId;
	private final long m_gudRecordID;

	/**
	 * Create the query.
	 * @param ACCOUNTID Account ID (used by Executive)
	 * @param deviceId Device ID of the device that sent up the updated.
	 * @param deviceRecordId The ID that the client used for the record.
	 * @param gudRecordID GUD record ID of updated/deleted record.
	 */

	public SelectOtherRecordMappings( long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID ) {
		m_ACCOUNTID = ACCOUNTID;
		m_deviceId = deviceId;
		m_deviceRecordId = deviceRecordId;
		m_gudRecordID = gudRecordID;
	}

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException {
		// The parameter indexes must match the order of the ? placeholders: account, device,
		// device record id, and the excluded gud record id.
		statement.setLong( 1, m_ACCOUNTID );
		statement.setLong( 2, m_deviceId );
		statement.setString( 3, m_deviceRecordId );
		statement.setLong( 4, m_gudRecordID );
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
		// The iterator is built on the first call from getResults(), so rows come back in result
		// order. Once it is exhausted, every later call returns null.
		if ( s_it == null ) s_it = getResults().iterator();
		if ( !s_it.hasNext() ) return null;
		return s_it.next();
	}



}
