/*
 * Checks whether one device's copy of a record is out of date by joining the device's
 * ts_record_mapping row with the record's ts_gud_timestamp row, yielding a row holding 1 only when
 * the device's sync time is strictly earlier than the modification time. The constructor stores
 * account, record and device ids, setParameters binds them, getSqlString picks the SQL text for
 * the detected database, and buildResultRowObject turns each result row into a ResultRow. Static
 * helpers build an instance, run it and return the first row via nextRow or the whole list.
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

/** Selects 1 when the device's sync time of a record mapping is older than the record's modification time in the GUD.
 */
public final class SelectVerifyRecordMapOOD extends AbstractListSelectStatement<SelectVerifyRecordMapOOD.ResultRow> {
    /**
     * Example: sync time 100 and modification time 150 give one row with value 1; equal times give
     * no row because the comparison is strict, and a missing mapping or timestamp row also gives
     * no row.
     */
    private static final String s_SQLDB2 = "SELECT 1 FROM ts_record_mapping  M ,ts_gud_timestamp  T "
        + "WHERE M.TS_ACCOUNT_ID=? "
        + "AND M.TS_GUD_RECORD_ID=? "
        + "AND M.TS_DEVICE_ID=? "
        + "AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID "
        + "AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID "
        + "AND M.TS_TIME_SYNC_IN_DEVICE<T.TS_MOD_TIME_IN_GUD";

    /**
     * Tests SQL Server, then MySQL, then Cloudscape; anything else falls through to the DB2 text.
     * All four texts have the same three placeholders in the same order, so one setParameters
     * serves each.
     */
    public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        }
        else if (isMySQL()) {
            return s_MySQL;
        }
        else if (isCloudscape()) {
            return s_SQLCloudscape;
        }
        else {
            return s_SQLDB2;
        }
    }

    private static final String s_SQLServer = "SELECT 1 FROM ts_record_mapping  M ,ts_gud_timestamp  T "
        + "WHERE M.TS_ACCOUNT_ID=? "
        + "AND M.TS_GUD_RECORD_ID=? "
        + "AND M.TS_DEVICE_ID=? "
        + "AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID "
        + "AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID "
        + "AND M.TS_TIME_SYNC_IN_DEVICE<T.TS_MOD_TIME_IN_GUD";

    private static final String s_SQLCloudscape = "SELECT 1 FROM ts_record_mapping  M ,ts_gud_timestamp  T "
        + "WHERE M.TS_ACCOUNT_ID=? "
        + "AND M.TS_GUD_RECORD_ID=? "
        + "AND M.TS_DEVICE_ID=? "
        + "AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID "
        + "AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID "
        + "AND M.TS_TIME_SYNC_IN_DEVICE<T.TS_MOD_TIME_IN_GUD";

    /**
     * Differs from the other texts only in reading ts_record_mapping through a derived table
     * aliased M; filters and placeholders are unchanged.
     */
    private static final String s_MySQL = "SELECT 1 FROM (SELECT * FROM ts_record_mapping )  M ,ts_gud_timestamp  T "
        + "WHERE M.TS_ACCOUNT_ID=? "
        + "AND M.TS_GUD_RECORD_ID=? "
        + "AND M.TS_DEVICE_ID=? "
        + "AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID "
        + "AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID "
        + "AND M.TS_TIME_SYNC_IN_DEVICE<T.TS_MOD_TIME_IN_GUD";

	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select 1 from @tab(ts_record_mapping;mysqlCheck;m),@tab(ts_gud_timestamp;t)where m.ts_account_id=? and m.ts_gud_record_id=? " +
					"and m.ts_device_id=? and t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id and m.ts_time_sync_in_device<t.ts_mod_time_in_gud");

	/**
	 * Cursor over this instance's results, created on the first nextRow call; each query object
	 * keeps its own position.
	 */
	private Iterator<ResultRow> s_it = null;
    

	/** Result row object.
	 */
	public static final class ResultRow implements Cloneable {
        
        /** first column of the result set.
		 */
		public int value;

        
        /** Creates a string representation of the data fields of this row
		 */
		public String toString() {
			return "value=" + this.value;
		}

		
		/** Returns a copy of this row
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) this.clone();   //this.clone() should not be null.
			}
			catch (CloneNotSupportedException e) {
				return null; // impossible
			}
		}

	}

    
    
    /** row object factory method, called from static query methods to translate from the JDBC result set into a row object
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
        // A null result set yields null, and the row allocated above is discarded.
        if (null == rs) return null;
         // Only the first column is read; for this query it is the constant 1.
         rrow.value = rs.getInt(1);
        
        
        return rrow;
    }
    


	/**
	 * Returns the first matching row, or null when the device's copy is not older or no mapping
	 * exists.
	 */
	public static ResultRow getOneRow(long AccountID, long tsGudRecordID, long DeviceID) throws PersistenceException {
        SelectVerifyRecordMapOOD q = new SelectVerifyRecordMapOOD(AccountID,tsGudRecordID,DeviceID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long AccountID, long tsGudRecordID, long DeviceID) throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectVerifyRecordMapOOD q = new SelectVerifyRecordMapOOD(AccountID, tsGudRecordID, DeviceID);
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    } finally {
	        // Resetting in finally restores the thread's default executor even when
	        // executeStatement throws, so the migration executor is not left in place for later
	        // statements on this thread.
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.nextRow();
	}

	public static ResultRow[] getArray(long AccountID, long tsGudRecordID, long DeviceID) throws PersistenceException {
	    List<ResultRow> v = getArrayList(AccountID,tsGudRecordID,DeviceID);
	    return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long AccountID, long tsGudRecordID, long DeviceID) throws PersistenceException {
		SelectVerifyRecordMapOOD q = new SelectVerifyRecordMapOOD(AccountID,tsGudRecordID,DeviceID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Runs an already constructed instance with the configured auto-commit flag; rows are then
	 * read through nextRow or getResults.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(long AccountID, long tsGudRecordID, long DeviceID) throws PersistenceException {
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    SelectVerifyRecordMapOOD q = new SelectVerifyRecordMapOOD(AccountID, tsGudRecordID, DeviceID);
	    try {
	        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return q.getResults();
	}

    
    

    private final long m_accountId;
    private final long m_tsGudRecordID;
    private final long m_deviceId;
    
    /** Constructor, taking parameters
     */
    public SelectVerifyRecordMapOOD(long accountId, long tsGudRecordID, long deviceId) {
        this.m_accountId = accountId;

        this.m_tsGudRecordID = tsGudRecordID;

        this.m_deviceId = deviceId;
    }
    
    
    

    
    /** set statement parameters
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    	// Binding order must match the placeholders in every SQL text: account id, record id,
    	// device id.
    	statement.setLong(1, this.m_accountId);

    	statement.setLong(2, this.m_tsGudRecordID);

    	statement.setLong(3, this.m_deviceId);

    }

    
    
	/**
	 * Returns rows one per call and null once they run out; the iterator is taken from getResults
	 * on the first call and reused afterwards.
	 */
	public ResultRow nextRow() {
		if (this.s_it == null) {
			this.s_it = getResults().iterator();
		}
		if (!this.s_it.hasNext()) {
			return null;
		}
		return this.s_it.next();
	}

}
