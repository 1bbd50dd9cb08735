/*
 * Loads every ts_sync_timestamp row for one account: device id, name, description, sync time, sync
 * count, the two device-type codes and the protocol version. The account id is fixed in the
 * constructor and bound by setParameters as the only SQL parameter during the inherited
 * executeStatement call. Static helpers create a query, execute it with the configured auto-commit
 * flag, and return the list, an array copy, or the first row. The EnterpriseMigration variants
 * swap the thread-default statement executer only around execution.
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

public final class SelectTSSyncTSAllFieldsForAccount extends AbstractListSelectStatement<SelectTSSyncTSAllFieldsForAccount.ResultRow> {

	private static final String s_SQL = "SELECT TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT,TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC,TS_SYNC_PROTOCOL_VERSION FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=?";
		
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT,TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC,TS_SYNC_PROTOCOL_VERSION from @tab(TS_SYNC_TIMESTAMP)where ts_account_id=?");
	
	public String getSqlString()  {
		return s_SQL; 
	}

	/**
	 * Lazily created cursor over getResults(), never reset, so successive nextRow calls step
	 * through one list.
	 */
	private Iterator<ResultRow> s_it = null;
		
	public static final class ResultRow implements Cloneable {
				
		public long devId;
		public String deviceName;
		public String devDesc;
		public long syncInGud;
		public long syncCount;
		public int deviceTypeGeneric;
		public int deviceTypeSpecific;
		public String syncProtocolVersion;
		
		public String toString(){
			return "devId=" + devId + "\ndeviceName=" + deviceName + "\ndevDesc=" + devDesc
					+ "\nsyncInGud=" + syncInGud + "\nsyncCount=" + syncCount
					+ "\ndeviceTypeGeneric=" + deviceTypeGeneric + "\ndeviceTypeSpecific="
					+ deviceTypeSpecific + "\nsyncProtocolVersion=" + syncProtocolVersion ;
		}
		
		public ResultRow copy() {
			try {
				// Every field is a primitive or an immutable String, so the shallow copy from
				// Object.clone can be changed without affecting this row.
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;				
			}
		}
	}
	
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		final ResultRow rrow = new ResultRow();
	
		if (null == rs) {
			return null;
		}
				
		// Values are read by position in the SELECT order; an SQL NULL becomes 0 through getLong
		// or getInt and null through getString, so a NULL count can't be told apart from zero.
		rrow.devId = rs.getLong(1);
		rrow.deviceName = rs.getString(2);
		rrow.devDesc = rs.getString(3);
		rrow.syncInGud = rs.getLong(4);
		rrow.syncCount = rs.getLong(5);
		rrow.deviceTypeGeneric = rs.getInt(6);
		rrow.deviceTypeSpecific = rs.getInt(7);
		rrow.syncProtocolVersion = rs.getString(8);
		return rrow;
	}

	public static ResultRow getOneRow(long accountId) throws PersistenceException 
	{
		SelectTSSyncTSAllFieldsForAccount q = new SelectTSSyncTSAllFieldsForAccount(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// s_SQL has no ORDER BY, so for an account with several devices, which row comes first
		// depends on the database.
		return (q.nextRow());    
	}
	
	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException {
		// The reset sits in finally, so an exception from executeStatement still restores the
		// thread's default executer before it propagates.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectTSSyncTSAllFieldsForAccount q = new SelectTSSyncTSAllFieldsForAccount(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (q.nextRow());
	}	
	

    public static ResultRow[] getArray(long accountId) throws PersistenceException
	{
		final List<ResultRow> v = getArrayList(accountId);
		// The array is sized exactly to the list, so toArray fills it without allocating another.
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		SelectTSSyncTSAllFieldsForAccount q = new SelectTSSyncTSAllFieldsForAccount(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return (q.getResults());
	}
	
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectTSSyncTSAllFieldsForAccount q = new SelectTSSyncTSAllFieldsForAccount(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (q.getResults());
	}
	
	/**
	 * Final, so one instance always queries the same account.
	 */
	private final long m_accountId;

	public SelectTSSyncTSAllFieldsForAccount(long accountId){
		m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Index 1 is the single placeholder, the TS_ACCOUNT_ID comparison.
		statement.setLong(1, m_accountId);
	}

	public ResultRow nextRow() {
		
		if (s_it == null)
			s_it = getResults().iterator();
	
		// After the last row, each further call returns null.
		if (!s_it.hasNext())
			return null;
		
		return (ResultRow)s_it.next();	

	}
}
