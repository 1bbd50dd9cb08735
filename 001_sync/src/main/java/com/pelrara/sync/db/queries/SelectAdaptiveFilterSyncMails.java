/*
 * Looks up GUD record ids in ts_gud_timestamp for one account, type field and folder whose
 * TS_CACHE3 value lies in an inclusive range, skipping logically deleted rows. The five
 * constructor values are bound in order by setParameters, and getSqlString picks the SQL text for
 * the database in use. The static helpers build an instance, run it and return the first row, a
 * list or an array, and the EnterpriseMigration helpers run it under a different thread-default
 * statement executor.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class SelectAdaptiveFilterSyncMails extends AbstractListSelectStatement<SelectAdaptiveFilterSyncMails.ResultRow> {

	/**
	 * Holds one result row; copy makes a shallow clone through Object.clone, and since the class
	 * implements Cloneable the catch branch is not expected to run.
	 */
	public static final class ResultRow implements Cloneable {
		public long gudRecordId;

		public String toString() {
			return "gudRecordId=" + this.gudRecordId;
		}

		public ResultRow copy() {
			try {
				return (ResultRow) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Maps the current cursor row by position: column 1 is TS_GUD_RECORD_ID, the only column
	 * selected, and a SQL NULL reads as 0 through getLong.
	 */
	protected ResultRow buildResultRowObject(ResultSet resultSetI) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == resultSetI) {
			return null;
		}

		rrow.gudRecordId = resultSetI.getLong(1);
		return rrow;
	}

	/**
	 * Matches TS_CACHE3 between the fourth and fifth parameters with both ends inclusive: with
	 * timeBegin 100 and timeEnd 200, the values 100, 150 and 200 all match, while a timeBegin
	 * above timeEnd matches nothing.
	 */
	private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_LOGICAL_DEL=0 AND ?<=TS_CACHE3 AND TS_CACHE3<=?";
	private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_LOGICAL_DEL=0 AND ?<=TS_CACHE3 AND TS_CACHE3<=?";
	/**
	 * Same query with a Derby optimizer hint naming the PK_TS_GUD_TSTAMP constraint; the hint is
	 * an SQL line comment, so the carriage return after it is needed to end that line, or the
	 * WHERE clause would be commented out.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_LOGICAL_DEL=0 AND ?<=TS_CACHE3 AND TS_CACHE3<=?";
	private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_LOGICAL_DEL=0 AND ?<=TS_CACHE3 AND TS_CACHE3<=?";

	/**
	 * SQL Server and MySQL are checked first; any other database that is not Cloudscape gets the
	 * DB2 text.
	 */
	public java.lang.String getSqlString() {
		if(isSQLServer()){
			return s_SQLServer;
		}else if(isMySQL()){
			return s_MySQL;
		}else{
			return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
		}
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)where ts_account_id=? and ts_type_field_id=? and ts_folder_gud_record_id=? and ts_logical_del=0 and ?<=ts_cache3 and ts_cache3<=?");

	/**
	 * Cursor over the list from getResults, created by the first nextRow call and advanced by each
	 * later one.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	private final long m_ACCOUNTID;
	private final long m_typeFieldId;
	private final long m_folderGudRecordId;
	private final long m_timeBegin;
	private final long m_timeEnd;

	/**
	 * Returns the first row, or null when nothing matches; there is no ORDER BY, so with several
	 * matches the database decides which row comes first.
	 */
	public static ResultRow getOneRow(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) throws PersistenceException {
		SelectAdaptiveFilterSyncMails q = new SelectAdaptiveFilterSyncMails(AccountID, typeFieldId, folderGudRecordId, timeBegin, timeEnd);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return (ResultRow) q.nextRow();
	}
	
	/**
	 * The executor is installed for this thread before the statement runs and removed in finally,
	 * so a failing query does not leave later statements on the thread using it; the row is read
	 * after the reset, from the results of this run.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAdaptiveFilterSyncMails q = new SelectAdaptiveFilterSyncMails(AccountID, typeFieldId, folderGudRecordId, timeBegin, timeEnd);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// reset back to the standard
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (ResultRow) q.nextRow();
	}

	public static ResultRow[] getArray(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) throws PersistenceException {
		java.util.List<ResultRow> v = getArrayList(AccountID, typeFieldId, folderGudRecordId, timeBegin, timeEnd);
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
	}

	public static java.util.List<ResultRow> getArrayList(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) throws PersistenceException {
		SelectAdaptiveFilterSyncMails q = new SelectAdaptiveFilterSyncMails(AccountID, typeFieldId, folderGudRecordId, timeBegin, timeEnd);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	
	/**
	 * Lets a caller that built an instance run it and then walk the rows with nextRow.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			SelectAdaptiveFilterSyncMails q = new SelectAdaptiveFilterSyncMails(AccountID, typeFieldId, folderGudRecordId, timeBegin, timeEnd);
			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				// reset back to the standard
				StatementExecuter.resetThreadDefaultStatementExecuter();	
			}	
		return q.getResults();
	} 
	
	public SelectAdaptiveFilterSyncMails(long AccountID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd) {
		m_ACCOUNTID = AccountID;
		m_typeFieldId = typeFieldId;
		m_folderGudRecordId = folderGudRecordId;
		m_timeBegin = timeBegin;
		m_timeEnd = timeEnd;
	}
	/**
	 * Binding order must follow the placeholders: account, type field, folder, then the lower and
	 * upper TS_CACHE3 bounds.
	 */
	protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
		statement.setLong(1, this.m_ACCOUNTID);
		statement.setLong(2, this.m_typeFieldId);
		statement.setLong(3, this.m_folderGudRecordId);
		statement.setLong(4, this.m_timeBegin);
		statement.setLong(5, this.m_timeEnd);
	}
  	
	/**
	 * Returns null once the rows are used up, and also on the first call when the query matched
	 * nothing.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return (ResultRow) s_it.next();
	}

}
