/*
 * Reads every ts_record_mapping row for one account and maps each into a ResultRow of twelve
 * values. Static helpers build the query, run it with the auto-commit flag from Configuration, and
 * return the first row, a List or an array. An instance can also be run through execute and walked
 * with nextRow. The EnterpriseMigration variants wrap the run in a thread default of
 * EnterpriseMigrationStatementExecutor and clear it afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MigrateSelectTSRecordMap extends AbstractListSelectStatement<MigrateSelectTSRecordMap.ResultRow> {

	/**
	 * Twelve columns. Their order defines the positions 1 to 12 read in buildResultRowObject, so
	 * the two must change together. The trailing space before FROM keeps the last column name
	 * separate from the keyword.
	 */
	private static final String s_SQL = "SELECT TS_GUD_RECORD_ID," +
			"TS_DEVICE_ID," +
			"TS_DEVICE_RECORD_ID," +
			"TS_TIME_SYNC_IN_DEVICE," +
			"TIME_SENT," +
			"TS_TAGGED_FOR_SLOW_SYNC,"+
			"TS_REMEMBER," +
			"TS_CHANGE_READ," +
			"TS_CHANGE_MOVE," +
			"TS_CHANGE_DATA," +
			"TS_TYPE_FIELD_ID," +
			"TS_FOLDER_GUD_RECORD_ID " +
			"FROM ts_record_mapping WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select TS_GUD_RECORD_ID," +
					"TS_DEVICE_ID," +
					"TS_DEVICE_RECORD_ID," +
					"TS_TIME_SYNC_IN_DEVICE," +
					"TIME_SENT," +
					"TS_TAGGED_FOR_SLOW_SYNC,"+
					"TS_REMEMBER," +
					"TS_CHANGE_READ," +
					"TS_CHANGE_MOVE," +
					"TS_CHANGE_DATA," +
					"TS_TYPE_FIELD_ID," +
					"TS_FOLDER_GUD_RECORD_ID " +
					"from @tab(ts_record_mapping)where ts_account_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Row fields filled straight from JDBC. deviceRecordId and remember are null when the column
	 * is SQL NULL. The long and int fields become 0 instead, since getLong and getInt return 0 for
	 * NULL.
	 */
	public static final class ResultRow implements Cloneable {
        public long gudrecordid;
		public long deviceid;
		public String deviceRecordId;
		public long timesyncindevice;
		public long timesent;
		public int taggedForSS;
		public byte[] remember;
		public int changeRead;
		public int changeMove;
		public int changeData;
		public long typeFieldId;
		public long folderGudRecordId;

		/**
		 * remember is an array, so it prints as type and identity hash, not as its contents.
		 */
		public String toString() {
			return "gudrecordid="+gudrecordid+"\ndeviceid="+deviceid+"\ndeviceRecordId="+
			deviceRecordId+"\ntimesyncindevice="+timesyncindevice+"\ntimesent="+timesent+"\ntaggedForSS="+taggedForSS+"\nremember="+remember+
		"\nchangeRead="+changeRead+"\nchangeMove="+changeMove+"\nchangeData="+changeData+"\ntypeFieldId="+typeFieldId+"\nfolderGudRecordId="+folderGudRecordId;
		}
		/**
		 * Shallow clone: the copy shares the same remember array, while the String and primitive
		 * fields simply carry the same values.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) this.clone();
			}
			catch ( CloneNotSupportedException cnse ) {
				return null;
			}
		}
	}


	/**
	 * Expects the ResultSet positioned on a row and reads each column by its index in s_SQL, using
	 * getInt for the flag columns 6 and 8 to 10. A null ResultSet returns null, though a row
	 * object is created first.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		rrow.gudrecordid=rs.getLong(1);
		rrow.deviceid=rs.getLong(2);
		rrow.deviceRecordId=rs.getString(3);
		rrow.timesyncindevice=rs.getLong(4);
		rrow.timesent=rs.getLong(5);
		rrow.taggedForSS=rs.getInt(6);
		rrow.remember=rs.getBytes(7);
		rrow.changeRead=rs.getInt(8);
		rrow.changeMove=rs.getInt(9);
		rrow.changeData=rs.getInt(10);
		rrow.typeFieldId=rs.getLong(11);
		rrow.folderGudRecordId=rs.getLong(12);
		return rrow;
	}


	/**
	 * Yields the first mapping row, or null when the account has none. Any remaining rows are
	 * discarded.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MigrateSelectTSRecordMap q = new MigrateSelectTSRecordMap(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId)
			throws PersistenceException {
		// Installed before construction and execution so that both see the migration executer as
		// this thread's default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTSRecordMap q = new MigrateSelectTSRecordMap(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// Cleared in finally so an exception from executeStatement cannot leave the override
			// in place for later work on this thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Exact-size array copy of getArrayList: five rows give an array of length five, and an empty
	 * result gives length zero.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException {
		List<ResultRow> v = getArrayList(accountId);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
		MigrateSelectTSRecordMap q = new MigrateSelectTSRecordMap(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Instance entry point: call before nextRow or getResults so they have rows to return.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTSRecordMap q = new MigrateSelectTSRecordMap(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public MigrateSelectTSRecordMap(long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		this.m_accountId = accountId;
	}

	/**
	 * Lazily created on the first nextRow call and kept for the life of the instance, so rows are
	 * not repeated.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * The single placeholder takes the account id supplied to the constructor.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
	/**
	 * Returns each result once in list order, then null from then on. For example, one row gives
	 * that row and then null.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = this.getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}

}
