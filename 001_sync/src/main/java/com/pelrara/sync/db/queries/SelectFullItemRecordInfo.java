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
 * Full select statement for the ts_record_mapping joining ts_gud_timestamp 
 */
public final class SelectFullItemRecordInfo extends AbstractListSelectStatement<SelectFullItemRecordInfo.ResultRow> {

	/**
	 * Column order must match the indexes read in buildResultRowObject; column 5 is the device
	 * record id, read as a String.
	 */
	private static final String s_SQLDB2 =
			"SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_FOLDER_GUD_RECORD_ID "+
			"FROM ts_record_mapping  M ,ts_gud_timestamp  T "+	
			"WHERE(M.TS_ACCOUNT_ID=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID=?)AND(T.TS_ACCOUNT_ID=?)AND(M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
	private static final String s_SQLServer =
			"SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_FOLDER_GUD_RECORD_ID "+
			"FROM ts_record_mapping  M ,ts_gud_timestamp  T "+	
			"WHERE(M.TS_ACCOUNT_ID=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID=?)AND(T.TS_ACCOUNT_ID=?)AND(M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";

	/**
	 * The carriage return ends the Derby property comment so the comma and the second table stay
	 * part of the FROM clause; the hint applies only to ts_record_mapping.
	 */
	private static final String s_SQLCloudscape =
			"SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_FOLDER_GUD_RECORD_ID "+
			"FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r "+
			",ts_gud_timestamp  T "+	
			"WHERE(M.TS_ACCOUNT_ID=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID=?)AND(T.TS_ACCOUNT_ID=?)AND(M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";

	private static final String s_MySQL =
			"SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_FOLDER_GUD_RECORD_ID "+
			"FROM ts_record_mapping  M ,ts_gud_timestamp  T "+	
			"WHERE(M.TS_ACCOUNT_ID=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID=?)AND(T.TS_ACCOUNT_ID=?)AND(M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";

	/**
	 * Returns the sql string based on the db type.
	 */
	public String getSqlString() {
		// Any database not recognised as SQL Server, MySQL or Cloudscape gets the DB2 text.
		if (isSQLServer()){
			return s_SQLServer;
		}
		else if (isMySQL())   {
			return s_MySQL;    
		}

		return isCloudscape() ?  s_SQLCloudscape :  s_SQLDB2;
	}

	static private final String tableName=
			SqlCalendarUtils.getTableNameFromSQL(
					"select t.ts_gud_record_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,m.ts_device_record_id,m.ts_time_sync_in_device,t.ts_folder_gud_record_id "+
					"from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_2),@tab(ts_gud_timestamp;t)"+
					"where(m.ts_account_id=?)and(m.ts_device_id=?)and(m.ts_device_record_id=?)and(t.ts_account_id=?)and(m.ts_gud_record_id=t.ts_gud_record_id)");

	/** One row of this query's result */
	public static final class ResultRow implements Cloneable {
		public long gudRecordID;
		public long typeFieldID;
		public long folderFieldID;
		public long modTimeInGud;
		public String deviceRecId;
		public long timeSyncInDevice;
		public long folderGudRecordId;

		/**
		 * Provides a dump of the fields.
		 */
		public String toString() {
			return "gudRecordID="+gudRecordID+
					"\ntypeFieldID="+typeFieldID+
					"\nfolderFieldID="+folderFieldID+
					"\nmodTimeInGud="+modTimeInGud+
					"\ndeviceRecId="+deviceRecId+
					"\ntimeSyncInDevice="+timeSyncInDevice+
					"\nfolderGudRecordId="+folderGudRecordId;
		}

		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) {
				// should never happen
				return null;
			}
		}
	}
	/**
	 * Created on the first nextRow call and never reset, so repeated calls advance through one
	 * result list.
	 */
	private Iterator<ResultRow> s_it=null; // for my retrieval once.

	/** Builds the result row object for this query */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow=new ResultRow();
		// Allocation happens before this check; a null result set gives null.
		if ( null == rs ) return null;
		rrow.gudRecordID=rs.getLong(1);
		rrow.typeFieldID=rs.getLong(2);
		rrow.folderFieldID=rs.getLong(3);
		rrow.modTimeInGud=rs.getLong(4);
		// Device record ids are text, unlike the numeric ids around them, and may be null.
		rrow.deviceRecId=rs.getString(5);
		rrow.timeSyncInDevice=rs.getLong(6);
		rrow.folderGudRecordId=rs.getLong(7);
		return rrow;
	}

	/**
	 *  Convenience static method to return a single instance of this query result
	 **/
	public static ResultRow getOneRow(long tsACCOUNTID,long tsDeviceId,String tsDeviceRecordId) throws PersistenceException {
		// Returns just the first match, or null when the account, device and device record id
		// match nothing.
		SelectFullItemRecordInfo q=new SelectFullItemRecordInfo(tsACCOUNTID,tsDeviceId,tsDeviceRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Get One Row using an Enterprise Migration Execution connection
	 */	 
	public static ResultRow getOneRowEnterpriseMigration(long tsACCOUNTID,long tsDeviceId,String tsDeviceRecordId) throws PersistenceException {
		// The call to setThreadDefaultStatementExecuter allows the statement to know to use the new
		// Enterprise Migration connection.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The thread default executor is swapped before execution and restored in finally, so an
		// exception does not leave the migration connection as this thread's default.
		SelectFullItemRecordInfo q=new SelectFullItemRecordInfo(tsACCOUNTID,tsDeviceId,tsDeviceRecordId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/** Convenience static method to return an array of this query result */
	public static ResultRow[] getArray(long tsACCOUNTID,long tsDeviceId,String tsDeviceRecordId) throws PersistenceException {
		List<ResultRow> v=getArrayList(tsACCOUNTID,tsDeviceId,tsDeviceRecordId);
		return v.toArray(new ResultRow[v.size()]);
	}

	/** Convenience static method to return an arraylist of this query result */
	public static List<ResultRow> getArrayList(long tsACCOUNTID,long tsDeviceId,String tsDeviceRecordId) throws PersistenceException {
		SelectFullItemRecordInfo q=new SelectFullItemRecordInfo(tsACCOUNTID,tsDeviceId,tsDeviceRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/** Runs this query instance */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Get An ArrayList using an Enterprise Migration Execution connection
	 */	 
	public static List<ResultRow> getArrayListEnterpriseMigration(long tsACCOUNTID, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
		// The call to setThreadDefaultStatementExecuter allows the statement to know to use the new
		// Enterprise Migration connection.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// Follows the same set, execute, reset order as getOneRowEnterpriseMigration; keep
		// construction and execution inside that window.
		SelectFullItemRecordInfo q=new SelectFullItemRecordInfo(tsACCOUNTID, tsDeviceId, tsDeviceRecordId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}



	private final long m_tsACCOUNTID;
	private final long m_tsDeviceId;
	private final String m_tsDeviceRecordId;

	/**
	 * Constructor for the class
	 */
	public SelectFullItemRecordInfo(long tsACCOUNTID,long tsDeviceId,String tsDeviceRecordId) {
		m_tsACCOUNTID=tsACCOUNTID;
		m_tsDeviceId=tsDeviceId;
		m_tsDeviceRecordId=tsDeviceRecordId;
	}

	/**
	 * Sets the prepared statement parameters for this statement
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Parameters bind in placeholder order: account, device, device record id, then the
		// account again for the T table filter.
		statement.setLong(1, m_tsACCOUNTID);
		statement.setLong(2, m_tsDeviceId);
		statement.setString(3, m_tsDeviceRecordId);
		// The account id is bound twice because both joined tables are filtered by account;
		// dropping this leaves the fourth placeholder unset and execution fails.
		statement.setLong(4, m_tsACCOUNTID);
	}

	/**
	 * helper method when using instances of the class
	 */
	public ResultRow nextRow(){
		// Lazily iterate the results gathered by executeStatement; returns null once they are
		// exhausted.
		if (s_it==null) 
			s_it= getResults().iterator();
		if (!s_it.hasNext()) 
			return null;
		return s_it.next();
	}

}
