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
 * Full select statement for the ts_gud_timestamp table.
 */
public final class SelectFullGudRecords extends AbstractListSelectStatement<SelectFullGudRecords.ResultRow> {

	/**
	 * Column order here must match the 1-based indexes read in buildResultRowObject; adding or
	 * moving a column means renumbering every getXxx call there.
	 */
	private static final String s_SQLDB2 =
			"SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_HASHCODE "+
			"FROM ts_gud_timestamp "+
			"WHERE TS_ACCOUNT_ID=?";

	private static final String s_SQLServer =
			"SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_HASHCODE "+
			"FROM ts_gud_timestamp "+
			"WHERE TS_ACCOUNT_ID=?";

	/**
	 * The Derby hint lives inside a SQL line comment, so the carriage return is required to end
	 * that comment; without it the WHERE clause would be commented out and the query would return
	 * every account's rows.
	 */
	private static final String s_SQLCloudscape =
			"SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_HASHCODE "+
			"FROM ts_gud_timestamp  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r "+
			"WHERE TS_ACCOUNT_ID=?";

	private static final String s_MySQL =
			"SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_HASHCODE "+
			"FROM ts_gud_timestamp "+
			"WHERE TS_ACCOUNT_ID=?";


	/**
	 * Returns the sql string based on the db type.
	 */
	public String getSqlString() {
		// SQL Server and MySQL are checked before Cloudscape, and any database not matched by
		// these checks falls through to the DB2 text.
		if (isSQLServer()){
			return s_SQLServer;
		}
		else if (isMySQL())  {
			return s_MySQL;
		}
		return isCloudscape() ?  s_SQLCloudscape :  s_SQLDB2;
	}

	static private final String tableName=
			SqlCalendarUtils.getTableNameFromSQL(
					"select ts_gud_record_id,ts_folder_field_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_mod_time_in_be,ts_logical_del,ts_short_value,ts_folder_gud_record_id,ts_type_field_id,ts_cache1,ts_cache2,ts_cache3,ts_hashcode "+
					"from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_2)"+
					"where ts_account_id=?");




	/** One row of this query's result */
	public static final class ResultRow implements Cloneable {

		public long tsGudRecordId;
		public long tsFolderFieldId;
		public long tsModTimeInGud;
		public long tsModTimeInDevice;
		public long tsModTimeInBe;
		public int tsLogicalDel;
		public byte[] tsShortValue;
		public long tsFolderGudRecordId;
		public long tsTypeFieldId;
		public long tsCache1;
		public long tsCache2;
		public long tsCache3;
		public int tsHashcode;

		/**
		 * Provides a dump of the fields.
		 */
		public String toString() {
			return "tsGudRecordId="+tsGudRecordId+
					"\ntsFolderFieldId="+tsFolderFieldId+
					"\ntsModTimeInGud="+tsModTimeInGud+
					"\ntsModTimeInDevice="+tsModTimeInDevice+
					"\ntsModTimeInBe="+tsModTimeInBe+
					"\ntsLogicalDel="+tsLogicalDel+
					"\ntsShortValue="+tsShortValue+
					"\ntsFolderGudRecordId="+tsFolderGudRecordId+
					"\ntsTypeFieldId="+tsTypeFieldId+
					"\ntsCache1="+tsCache1+
					"\ntsCache2="+tsCache2+
					"\ntsCache3="+tsCache3+
					"\ntsHashcode="+tsHashcode
					;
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
	 * Instance iterator used by nextRow; it is created on the first call and never reset, so later
	 * calls keep walking the same result list.
	 */
	private Iterator<ResultRow> s_it=null; // for my retrieval once.

	/** Builds the result row object for this query */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow=new ResultRow();
		// The row object is allocated before this check, so a null result set still yields null
		// rather than an empty row.
		if ( null == rs ) return null;
		rrow.tsGudRecordId=rs.getLong(1);
		rrow.tsFolderFieldId=rs.getLong(2);
		rrow.tsModTimeInGud=rs.getLong(3);
		rrow.tsModTimeInDevice=rs.getLong(4);
		rrow.tsModTimeInBe=rs.getLong(5);
		rrow.tsLogicalDel=rs.getInt(6);
		// Binary column read as raw bytes; may be null, and toString prints the array reference,
		// not its contents.
		rrow.tsShortValue=rs.getBytes(7);
		rrow.tsFolderGudRecordId=rs.getLong(8);
		rrow.tsTypeFieldId=rs.getLong(9);
		rrow.tsCache1=rs.getLong(10);
		rrow.tsCache2=rs.getLong(11);
		rrow.tsCache3=rs.getLong(12);
		// Index 13 is the last column of the select list; reading past it would throw
		// SQLException.
		rrow.tsHashcode=rs.getInt(13);
		return rrow;
	}




	/**
	 *  Convenience static method to return a single instance of this query result
	 **/
	public static ResultRow getOneRow(long ACCOUNTID) throws PersistenceException {
		// Returns only the first row of the account's result; any further rows are ignored, and
		// null is returned when none match.
		SelectFullGudRecords q=new SelectFullGudRecords(ACCOUNTID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Get One Row using an Enterprise Migration Execution connection
	 */	 
	public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID) throws PersistenceException {
		// The call to setThreadDefaultStatementExecuter allows the statement to know to use the new
		// Enterprise Migration connection.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The executor is installed on the thread before construction and execution, and the
		// finally block restores the default even if execution throws, so later statements on this
		// thread do not pick up the migration connection.
		SelectFullGudRecords q=new SelectFullGudRecords(ACCOUNTID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the executor reset, so they come from results already gathered
		// during executeStatement.
		return q.nextRow();
	}

	/** Convenience static method to return an array of this query result */
	public static ResultRow[] getArray(long ACCOUNTID) throws PersistenceException {
		List<ResultRow> v=getArrayList(ACCOUNTID);
		// Sizing the array from the list lets toArray fill it in place; an empty result gives a
		// zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

    /** Convenience static method to return an  arraylist of this query result */
    public static List<ResultRow> getArrayList(long ACCOUNTID) throws PersistenceException {
        SelectFullGudRecords q=new SelectFullGudRecords(ACCOUNTID);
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
    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID) throws PersistenceException {
        // The call to setThreadDefaultStatementExecuter allows the statement to know to use the new
        // Enterprise Migration connection.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // Same set, execute, reset-in-finally order as getOneRowEnterpriseMigration; moving
        // construction or execution outside the try would leave the thread's executor swapped on
        // failure.
        SelectFullGudRecords q=new SelectFullGudRecords(ACCOUNTID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }



	private final long m_ACCOUNTID;

	/**
	 * Constructor for the class
	 */
	public SelectFullGudRecords(long ACCOUNTID) {
		m_ACCOUNTID=ACCOUNTID;
	}

	/**
	 * Sets the prepared statement parameters for this statement
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Single bind parameter: the account id filters ts_gud_timestamp.
		statement.setLong(1, m_ACCOUNTID);
	}

	/**
	 * helper method when using instances of the class
	 */
	public ResultRow nextRow(){
		// Lazily start iterating over results that executeStatement has already filled; calling
		// this before execution iterates whatever getResults holds at that point.
		if (s_it==null) 
			s_it= getResults().iterator();
		if (!s_it.hasNext()) 
			return null;
		return s_it.next();
	}

}
