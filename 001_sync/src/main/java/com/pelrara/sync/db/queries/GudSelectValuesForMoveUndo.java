package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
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
 * bean for select multiple values from the database
 * 
 * SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE
 * ,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3
 * ,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM
 * ts_record_mapping M,ts_gud_timestamp T WHERE M.TS_ACCOUNT_ID=? AND
 * M.TS_DEVICE_ID=? AND M.TS_GUD_RECORD_ID=? AND M.TS_DEVICE_RECORD_ID IS NULL
 * AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID
 */
public final class GudSelectValuesForMoveUndo extends AbstractListSelectStatement<GudSelectValuesForMoveUndo.ResultRow> {
	/**
	 * Select statement for DB2, also used when no other database type matches
	 */
	private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_GUD_RECORD_ID=? AND M.TS_DEVICE_RECORD_ID IS NULL AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

	/**
	 * Select statement for SQL Server
	 */
	private static final String s_SQLServer = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_GUD_RECORD_ID=? AND M.TS_DEVICE_RECORD_ID IS NULL AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

	/**
	 * Select statement for Cloudscape, with Derby index hints
	 */
	private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r ,ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_GUD_RECORD_ID=? AND M.TS_DEVICE_RECORD_ID IS NULL AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

	/**
	 * Select statement for MySQL
	 */
	private static final String s_MySQL = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE" +
        ",T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3" +
        ",T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T" +
        " WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_GUD_RECORD_ID=? AND M.TS_DEVICE_RECORD_ID IS NULL AND" +
        " T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

	/** table name taken from the statement in place holder form */
	private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("select"
                    + " t.ts_gud_record_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device"
                    + ",t.ts_logical_del,m.ts_time_sync_in_device,t.ts_cache1,t.ts_cache2,t.ts_cache3"
                    + ",t.ts_folder_gud_record_id,t.ts_type_field_id,m.ts_change_move from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_2),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)"
                    + "where m.ts_account_id=? and m.ts_device_id=? and m.ts_gud_record_id=?"
                    + " and m.ts_device_record_id is null and t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id");

	@Override
	public String getSqlString() {
		// Checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and DB2 for
		// anything else. All four texts select the same columns in the same order.
		if (isSQLServer()) {
			return s_SQLServer;
		}

		if (isMySQL()) {
			return s_MySQL;
		}

		// The Cloudscape text carries Derby index hints in "--" comments. Such a comment runs to
		// the end of the line, so each hint is closed with \r to keep the rest of the statement
		// from being swallowed. The DB2 text is the fallback for any other database.
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	/** Result Row Bean */
	public static final class ResultRow extends GudSelect.ResultRow {

	}

	/**
	 * method to build a ResultRow bean
	 * 
	 * @param rs
	 *          result set from the database
	 * @return ResultRow bean take from the result set
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();

		// A null result set yields null rather than a partly filled row.
		if(null == rs) {
			return null;
		}

		// Column indexes follow the select list: 1 is T.TS_GUD_RECORD_ID and 11 is
		// M.TS_CHANGE_MOVE. Reordering columns in any of the four SQL texts means changing every
		// text and these indexes together.
		rrow.tsGudRecordId = rs.getLong(1);

		rrow.tsModTimeInGud = rs.getLong(2);

		rrow.tsModTimeInDevice = rs.getLong(3);

		// TS_LOGICAL_DEL and M.TS_CHANGE_MOVE (column 11) are read as int; every other column is
		// read as long.
		rrow.tsLogicalDel = rs.getInt(4);

		rrow.mTimeSyncInDevice = rs.getLong(5);

		rrow.tsCache1 = rs.getLong(6);

		rrow.tsCache2 = rs.getLong(7);

		rrow.tsCache3 = rs.getLong(8);

		rrow.tsFolderGudRecordId = rs.getLong(9);

		rrow.tsTypeFieldId = rs.getLong(10);

		rrow.mChangeMove = rs.getInt(11);

		return rrow;
	}

	/**
	 * return the first ResultRow, or null if there is none
	 * 
	 * @param tsAccountId
	 *          table record mapping parameter
	 * @param tsDeviceId
	 *          table record mapping parameter
	 * @param tsGudRecordId
	 *          table record mapping parameter
	 */
	public static ResultRow getOneRow(long tsAccountId, long tsDeviceId, long tsGudRecordId)
      throws PersistenceException {
		GudSelectValuesForMoveUndo q = new GudSelectValuesForMoveUndo(tsAccountId, tsDeviceId, tsGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// Only the first row is returned; any further matching rows are ignored. The result is
		// null when nothing matches.
		return q.nextRow();
	}

  public static ResultRow getOneRowEnterpriseMigration(long tsAccountId, long tsDeviceId, long tsGudRecordId)
      throws PersistenceException {
    // Install the enterprise migration executor as this thread's default before the statement
    // runs, so that this query goes through it instead of the usual executor.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    GudSelectValuesForMoveUndo q = new GudSelectValuesForMoveUndo(tsAccountId, tsDeviceId, tsGudRecordId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      // Reset in finally so the thread's default executor is restored even when execution throws;
      // otherwise later statements on this thread would keep using the migration executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // Rows are read after the executor has been reset; only the execution itself is wrapped.
    return q.nextRow();
  }

	/**
	 * return the results in an array
	 * 
	 * @param tsAccountId
	 *          table record mapping parameter
	 * @param tsDeviceId
	 *          table record mapping parameter
	 * @param tsGudRecordId
	 *          table record mapping parameter
	 * @return an array of result rows
	 */
	public static ResultRow[] getArray(long tsAccountId, long tsDeviceId, long tsGudRecordId)
      throws PersistenceException {
		List<ResultRow> v = getArrayList(tsAccountId, tsDeviceId, tsGudRecordId);

		// An empty result gives a zero-length array, not null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * return the results in a List
	 * 
	 * @param tsAccountId
	 *          table record mapping parameter
	 * @param tsDeviceId
	 *          table record mapping parameter
	 * @param tsGudRecordId
	 *          table record mapping parameter
	 * @return a list of result rows
	 */
	public static List<ResultRow> getArrayList(long tsAccountId, long tsDeviceId, long tsGudRecordId)
      throws PersistenceException {

		GudSelectValuesForMoveUndo q = new GudSelectValuesForMoveUndo(tsAccountId, tsDeviceId, tsGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}

  /**
   * Runs the query with the configured auto-commit setting; read the rows afterwards through
   * nextRow or getResults.
   */
  public void execute() throws PersistenceException{
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  /**
   * return the results in a List using the enterprise migration statement executor
   *
   * @param tsAccountId
   *          table record mapping parameter
   * @param tsDeviceId
   *          table record mapping parameter
   * @param tsGudRecordId
   *          table record mapping parameter
   * @return a list of result rows
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountId, long tsDeviceId, long tsGudRecordId)
      throws PersistenceException {
    // Same pattern as getOneRowEnterpriseMigration: set the thread default before running, and
    // always reset it afterwards.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    GudSelectValuesForMoveUndo q = new GudSelectValuesForMoveUndo(tsAccountId, tsDeviceId, tsGudRecordId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

	/** iterator used by nextRow() */
	private Iterator<ResultRow> s_it = null;

	/**
	 * constructor
	 * 
	 * @param tsAccountId
	 *          attached to set table record mapping parameter
	 * @param tsDeviceId
	 *          attached to set table record mapping parameter
	 * @param tsGudRecordId
	 *          attached to set table record mapping parameter
	 */
	public GudSelectValuesForMoveUndo(long tsAccountId, long tsDeviceId, long tsGudRecordId) {
		// The three ids are kept as given and bound in setParameters each time the statement
		// executes.
		m_tsAccountId = tsAccountId;

		m_tsDeviceId = tsDeviceId;

		m_tsGudRecordId = tsGudRecordId;
	}

	private final long m_tsAccountId;

	private final long m_tsDeviceId;

	private final long m_tsGudRecordId;

	/**
	 * set JDBC statement parameters
	 * 
	 * @param s
	 *          statement
	 */
	@Override
	protected void setParameters(PreparedStatement s) throws SQLException {
		// Bind order must match the placeholders in the WHERE clause: account id, then device id,
		// then GUD record id.
		s.setLong(1, m_tsAccountId);

		s.setLong(2, m_tsDeviceId);

		s.setLong(3, m_tsGudRecordId);

	}

	/**
	 * return the next row from the results
	 * 
	 * @return next row
	 */
	public ResultRow nextRow() {
		// The iterator is created on the first call and kept, so repeated calls walk through the
		// rows in order. Once they are exhausted, every later call returns null.
		if (s_it == null)
			s_it = getResults().iterator();

		if (!s_it.hasNext()) {
			return null;
		}

		return s_it.next();
	}

}
