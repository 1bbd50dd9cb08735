/*
 * Looks up the type and folder ids stored on the matching timestamp row, for one account, device
 * and device-side record id. It does this by joining the record mapping table to the timestamp
 * table on account and record id. getSqlString picks a dialect string, setParameters binds the
 * three constructor values, and buildResultRowObject turns each result row into a ResultRow. The
 * static helpers build an instance, run it and return the first row, a list or an array. The
 * EnterpriseMigration helpers do the same with a thread-default executor installed only for the
 * run.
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

public final class SelectTypeFolderForDeviceRecord
  extends AbstractListSelectStatement<SelectTypeFolderForDeviceRecord.ResultRow> {
	
	private static final String s_SQLDB2 = 
		"SELECT T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID " + 
		"FROM ts_record_mapping  M ," + 
		"ts_gud_timestamp  T " + 
		"WHERE" + 
		"(M.TS_ACCOUNT_ID=?)AND" + 
		"(M.TS_DEVICE_ID=?)AND" + 
		"(M.TS_DEVICE_RECORD_ID=?)AND" + 
		"(T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
	private static final String s_SQLServer = 
		"SELECT T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID " + 
		"FROM ts_record_mapping  M ," + 
		"ts_gud_timestamp  T " + 
		"WHERE" + 
		"(M.TS_ACCOUNT_ID=?)AND" + 
		"(M.TS_DEVICE_ID=?)AND" + 
		"(M.TS_DEVICE_RECORD_ID=?)AND" + 
		"(T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
	/**
	 * This is the same query as the other dialects plus Derby optimizer hints that force an index
	 * per table. Each hint sits in a "--" line comment, so the \r after it is needed to end that
	 * comment; without it the rest of the query would be commented out.
	 */
	private static final String s_SQLCloudscape = 
		"SELECT T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID " + 
		"FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r " + 
		",ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r " + 
		"WHERE" + 
		"(M.TS_ACCOUNT_ID=?)AND" + 
		"(M.TS_DEVICE_ID=?)AND" + 
		"(M.TS_DEVICE_RECORD_ID=?)AND" + 
		"(T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
	private static final String s_MySQL = 
		"SELECT T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID " + 
		"FROM ts_record_mapping  M ," + 
		"ts_gud_timestamp  T " + 
		"WHERE" + 
		"(M.TS_ACCOUNT_ID=?)AND" + 
		"(M.TS_DEVICE_ID=?)AND" + 
		"(M.TS_DEVICE_RECORD_ID=?)AND" + 
		"(T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
                
        private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select t.ts_type_field_id,t.ts_folder_field_id from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_2),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)where(m.ts_account_id=?)and(m.ts_device_id=?)and(m.ts_device_record_id=?)and(t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id)");
      
	/**
	 * SQL Server is tested first, then MySQL; anything else gets the Derby-hinted string when
	 * isCloudscape() is true and the plain DB2 string otherwise.
	 */
	public String getSqlString() {
		if(isSQLServer()) {
			return s_SQLServer;
		}  else if(isMySQL()) {
			return s_MySQL;
		}  else {
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
		}
	}

	public static final class ResultRow implements Cloneable {

	  public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("tsTypeFieldId=").append(tsTypeFieldId).append("\ntsFolderFieldId=").append(tsFolderFieldId);
		return b.toString();
	  }

	  /**
	   * Object.clone gives a shallow field copy; both fields are primitive longs, so the copy is
	   * fully independent of the original.
	   */
	  public ResultRow copy() {
		try {
		  return (ResultRow)this.clone();
		} catch (CloneNotSupportedException ex) {
		  return null;
		}
	  }

	  public long tsTypeFieldId;
	  public long tsFolderFieldId;
		
	}

	/**
	 * Column positions 1 and 2 follow the SELECT list order; getLong yields 0 for SQL NULL, so a
	 * null type or folder id reads as 0.
	 */
	protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
	  ResultRow rrow = new ResultRow();
	  if (null == rs) {
		return null;
	  }
	  rrow.tsTypeFieldId = rs.getLong(1);
	  rrow.tsFolderFieldId = rs.getLong(2);
	  return rrow;
	}

	/**
	 * Returns the first row only, or null when no mapping matches; with no ORDER BY, which row
	 * comes first among several is up to the database.
	 */
	public static ResultRow getOneRow(
		final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) throws PersistenceException {

			SelectTypeFolderForDeviceRecord q = new SelectTypeFolderForDeviceRecord(ACCOUNTID, tsDeviceId, tsDeviceRecordId);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) throws PersistenceException {

			// The thread default is replaced before the run and restored in the finally block, so
			// the migration executor does not leak to later statements on this thread even if
			// execution throws; rows are read only after the reset.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectTypeFolderForDeviceRecord q = new SelectTypeFolderForDeviceRecord(ACCOUNTID, tsDeviceId, tsDeviceRecordId);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
	}

	public static ResultRow[] getArray(
		final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) throws PersistenceException {

			// Copies the list into a presized array, so an empty result gives a zero-length array
			// rather than null.
			List<ResultRow> v = getArrayList(ACCOUNTID, tsDeviceId, tsDeviceRecordId );
			return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(
		final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) throws PersistenceException {

			SelectTypeFolderForDeviceRecord q = new SelectTypeFolderForDeviceRecord(ACCOUNTID, tsDeviceId, tsDeviceRecordId);
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
		final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) throws PersistenceException {

			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectTypeFolderForDeviceRecord q = new SelectTypeFolderForDeviceRecord(ACCOUNTID, tsDeviceId, tsDeviceRecordId);
			try{
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			}finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.getResults();
	}

	/**
	 * Lazily created cursor over getResults(), shared by successive nextRow calls; it stays null
	 * until the first call.
	 */
	private Iterator<ResultRow> s_it;
		private final long m_ACCOUNTID;
	private final long m_tsDeviceId;
	private final String m_tsDeviceRecordId;

	public SelectTypeFolderForDeviceRecord(final long ACCOUNTID, final long tsDeviceId, final String tsDeviceRecordId) {
	  super();
	  s_it = null;
		m_ACCOUNTID = ACCOUNTID;
	  m_tsDeviceId = tsDeviceId;
	  m_tsDeviceRecordId = tsDeviceRecordId;
	}

	/**
	 * Index order must match the placeholder order in every dialect string: account, device, then
	 * the device record id bound as a string.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	  statement.setLong(1, m_ACCOUNTID);
	  statement.setLong(2, m_tsDeviceId);
	  statement.setString(3, m_tsDeviceRecordId);
	}

	/**
	 * Each call advances one row; after the last row, and on an empty result, it returns null.
	 */
	public ResultRow nextRow() {
	  if (s_it == null) {
		s_it = getResults().iterator();
	  }
	  if (!s_it.hasNext()) { return null; }
	  return s_it.next();
	}

}
