/*
 * Loads every ts_gud_timestamp row stored for one account and turns each into a ResultRow of
 * thirteen values. There are two ways to use it. A static helper builds the query, runs it with
 * the auto-commit flag from Configuration, and hands back the first row, a List or an array.
 * Otherwise a caller constructs the query, calls execute, then pulls rows with nextRow. The
 * EnterpriseMigration helpers do the same work while an EnterpriseMigrationStatementExecutor is
 * this thread's default executer.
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

public final class MigrateSelectTSGudTS extends AbstractListSelectStatement<MigrateSelectTSGudTS.ResultRow> {

	/**
	 * Thirteen columns in a fixed order. buildResultRowObject reads them by position 1 to 13, so
	 * adding, removing or reordering a column means editing both places. The one placeholder is
	 * filled by setParameters.
	 */
	private static final String s_SQL = "SELECT TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,"
			+ "TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_HASHCODE,TS_SHORT_VALUE,TS_CACHE1,"
			+ "TS_CACHE2,TS_CACHE3,TS_FOLDER_GUD_RECORD_ID"
			+ " FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,"
					+ "TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_HASHCODE,TS_SHORT_VALUE,TS_CACHE1,"
					+ "TS_CACHE2,TS_CACHE3,TS_FOLDER_GUD_RECORD_ID"
					+ " from @tab(ts_gud_timestamp)where ts_account_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * One mapped row, held as public mutable fields. A numeric column that is SQL NULL arrives as
	 * 0, because JDBC getLong returns 0 for NULL. shortvale is null in that case.
	 */
	public static final class ResultRow implements Cloneable {
        public long gudrecordid;
		public long type;
		public long folder;
		public long modtimeingud;
		public long modtimeindevice;
		public long modtimeinbe;
		public long logicaldel;
		public long hashcode;
		public byte[] shortvale;
		public long cache1;
		public long cache2;
		public long cache3;
		public long foldergud;
		/**
		 * shortvale is concatenated as an array reference, so the text shows the array type and
		 * identity hash rather than its bytes.
		 */
		public String toString() {
			return "gudrecordid="+gudrecordid+"\ntype="+type+"\nfolder="+
			folder+"\nmodtimeingud="+modtimeingud+"\nmodtimeindevice="+modtimeindevice+"\nmodtimeinbe="+modtimeinbe+"\nlogicaldel="+
		logicaldel+"\nhashcode="+hashcode+"\nshortvale="+shortvale+"\ncache1="+cache1+"\ncache2="+cache2+"\ncache3="+cache3+"\nfoldergud="+foldergud;
		}
		/**
		 * Object.clone makes a shallow copy. The long fields are duplicated, but both rows share
		 * one shortvale array, so writing into its bytes through either row shows in the other.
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
	 * Called with the cursor on a row and reads by 1-based index matching s_SQL. The null check
	 * runs after the row is allocated, so a null ResultSet yields null rather than an exception.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		rrow.gudrecordid=rs.getLong(1);
		rrow.type=rs.getLong(2);
		rrow.folder=rs.getLong(3);
		rrow.modtimeingud=rs.getLong(4);
		rrow.modtimeindevice=rs.getLong(5);
		rrow.modtimeinbe=rs.getLong(6);
		rrow.logicaldel=rs.getLong(7);
		rrow.hashcode=rs.getLong(8);
		rrow.shortvale=rs.getBytes(9);
		rrow.cache1=rs.getLong(10);
		rrow.cache2=rs.getLong(11);
		rrow.cache3=rs.getLong(12);
		rrow.foldergud=rs.getLong(13);
		return rrow;
	}

	/**
	 * Returns the first row produced, or null when the account has no rows. Any other rows are
	 * dropped with the query object.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MigrateSelectTSGudTS q = new MigrateSelectTSGudTS(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId)
			throws PersistenceException {
		// Set before the query is constructed and run, so both steps happen while the migration
		// executer is this thread's default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTSGudTS q = new MigrateSelectTSGudTS(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// Done in finally so the thread default is restored even if executeStatement throws.
			// Otherwise later statements on this thread would keep using the migration executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Copies the list into an array of exactly its size: three rows give a length-3 array, and no
	 * rows give an empty one.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException {
		List<ResultRow> v = getArrayList(accountId);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
		MigrateSelectTSGudTS q = new MigrateSelectTSGudTS(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * For callers holding an instance: run this first, then read rows through nextRow or
	 * getResults.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTSGudTS q = new MigrateSelectTSGudTS(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public MigrateSelectTSGudTS(long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		this.m_accountId = accountId;
	}

	/**
	 * Per-instance cursor for nextRow, despite the s_ prefix. It is created on the first nextRow
	 * call and never reset, so each row is handed out once.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Binds the account id to the only placeholder, TS_ACCOUNT_ID.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
	/**
	 * Hands out results one at a time. With two rows, successive calls return the first, then the
	 * second, then null on every later call.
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
