/*
 * Selects, for one device and one record type, the record mapping rows whose device sync time is
 * still zero, joined with their timestamp rows and capped at a row limit. getSqlString picks a
 * statement for the detected database dialect and splices the limit into it as literal text, while
 * setParameters binds the device id and type id to the two remaining placeholders.
 * buildResultRowObject copies each fetched row, column by column, into a ResultRow. The static
 * helpers build an instance, execute it with the configured auto-commit flag, and return the first
 * row, an array or a list. The migration variants install a thread-default executor only while the
 * statement executes, and nextRow walks the fetched results through a cached iterator.
 */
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

public final class GudSelectOODPimRecords extends AbstractListSelectStatement<GudSelectOODPimRecords.ResultRow> {
	
	/**
	 * DB2 form: rows come highest record id first, and the count is capped by "fetch first N rows
	 * only".
	 */
	private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID," +
            "T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE" +
            ",T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M." +
            "TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE" +
            "_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp " +
            " T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AN" +
            "D(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY" +
            " TS_GUD_RECORD_ID DESC fetch first ?ROWLIMIT rows only";

	/**
	 * SQL Server form: the cap is TOP at the start of the select list. ?ROWLIMIT is replaced as
	 * text before the statement is prepared, so it is not a JDBC parameter and only the two later
	 * ? marks are bound.
	 */
	private static final String s_SQLServer = "SELECT TOP(?ROWLIMIT) T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_" +
            "FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_" +
            "TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN" +
            "_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID," +
            "M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_" +
            "timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DE" +
            "VICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)" +
            "ORDER BY TS_GUD_RECORD_ID DESC ";

    /**
     * Cloudscape form: the Derby properties comment forces index IDX_TS_RECORD_MAP_8, and the \r
     * ends that -- comment so the rest of the FROM clause is still parsed. This form has no ORDER
     * BY, so rows are not ordered by descending record id as in the other forms.
     */
    private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID," +
            "T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE" +
            ",T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M." +
            "TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE" +
            "_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M  --DERBY-PROPERTIE" +
            "S index=IDX_TS_RECORD_MAP_8 \r ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_T" +
            "YPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AN" +
            "D M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)fetch first ?ROWLIMIT rows only";

	/**
	 * MySQL form: the same select list and join, with the cap given as a trailing "limit N".
	 */
	private static final String s_MySQL = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T" +
            ".TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE," +
            "T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS" +
            "_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_RE" +
            "AD,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T W" +
            "HERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS" +
            "_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD" +
            "_RECORD_ID DESC limit ?ROWLIMIT";
	
	/**
	 * Form returned when isAS400DB2() is true; the row limit text is spliced in the same way as in
	 * the other forms.
	 */
	private static final String s_SQLDB2AS400 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDE" +
            "R_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOG" +
            "ICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMB" +
            "ER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS" +
            "_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.T" +
            "S_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT" +
            "_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD_RECORD_" +
            "ID DESC setMaxRows ?ROWLIMIT";

	/**
	 * Computed once at class load by passing a dialect-neutral template of the same query to
	 * SqlCalendarUtils.getTableNameFromSQL.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select @top(?rowLimit)t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_mod_time_in_be,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_8),@tab(ts_gud_timestamp;t)where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_time_sync_in_device=0)and(m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id)@notderby(ORDER BY TS_GUD_RECORD_ID DESC)@fetch(?rowLimit)");

	/**
	 * String.replace swaps every occurrence of the token. For example, with m_rowLimit 50 the SQL
	 * Server text becomes "TOP(50)" and the DB2 text ends in "fetch first 50 rows only".
	 */
	private String replaceRowLimitParm(String stmt) {
		return stmt.replace("?ROWLIMIT",String.valueOf( m_rowLimit ) );
	}
	
	@Override
	public String getSqlString() {
		// Dialects are tested in a fixed order: SQL Server, MySQL, AS400, then Cloudscape, and DB2
		// is the fallback when none of these match.
		if (isSQLServer()) return replaceRowLimitParm( s_SQLServer );
		else if (isMySQL()) return replaceRowLimitParm( s_MySQL );
		else if (isAS400DB2()) return replaceRowLimitParm( s_SQLDB2AS400 );
		else {
			if (isCloudscape()) return replaceRowLimitParm( s_SQLCloudscape );
			else return replaceRowLimitParm( s_SQLDB2 );
		}
	}

	public static final class ResultRow extends GudSelect.ResultRow {
	}
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet cur) throws SQLException {

		GudSelectOODPimRecords.ResultRow rrow = new GudSelectOODPimRecords.ResultRow();
		
		// A null cursor yields null instead of a row, even though a row object was already
		// allocated above.
		if (null==cur) return null; //implicit request for empty result row
		//
		// tsGudRecordId, col1
		//
		int col = 1;
		// getLong and getInt return 0 for SQL NULL, so a missing numeric value cannot be told
		// apart from zero here.
		rrow.tsGudRecordId = cur.getLong( col++ );
		rrow.tsAccountId = cur.getLong( col++ );
		rrow.tsTypeFieldId = cur.getLong( col++ );
		rrow.tsFolderFieldId = cur.getLong( col++ );
		rrow.tsModTimeInGud = cur.getLong( col++ );
		rrow.tsModTimeInDevice = cur.getLong( col++ );
		rrow.tsModTimeInBe = cur.getLong( col++ );
		rrow.tsLogicalDel = cur.getInt( col++ );
		
		// The byte and string columns come back as null for SQL NULL, unlike the numeric reads.
		rrow.tsShortValue = cur.getBytes( col++ );
		rrow.mDeviceRecordId = cur.getString( col++ );
		rrow.mTimeSyncInDevice = cur.getLong( col++ );
		rrow.mRemember = cur.getBytes( col++ );
		rrow.tsCache1 = cur.getLong( col++ );
		rrow.tsCache2 = cur.getLong( col++ );
		rrow.tsCache3 = cur.getLong( col++ );
		
		rrow.tsFolderGudRecordId = cur.getLong( col++ );
		rrow.mChangeRead = cur.getInt( col++ );
		rrow.mChangeMove = cur.getInt( col++ );
		rrow.mChangeData = cur.getInt( col++ );
    	return rrow;
	}
	
	
	/**
	 * Static method to execute query, get one row object a result, find done.
	 * 
	 * @param tsDeviceId
	 * @param tsTypeFieldId
	 * @param rowLimit
	 * @return - row object or null, if nothing was found
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow(final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit			
			) throws PersistenceException {
        GudSelectOODPimRecords q = new GudSelectOODPimRecords(
                                tsDeviceId,
                                tsTypeFieldId,rowLimit
                                );
		// The query still fetches up to rowLimit rows. nextRow then hands back only the first of
		// them, or null when nothing matched.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		
		//now pull through the internal list
		return q.nextRow();
	}
	public static ResultRow getOneRowEnterpriseMigration(final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit			
			) throws PersistenceException {		
		
		// The migration executor must be installed before execution. It is reset in finally so
		// that later statements on this thread return to the normal executor even if execution
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectOODPimRecords q = new GudSelectOODPimRecords(
                                tsDeviceId,
                                tsTypeFieldId,rowLimit
                                );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The results were fetched before the reset, so reading the first row here does not depend
		// on the executor.
		return q.nextRow();
	}	
	/**
	 * Static method to execute query, get - via super method - a list of row
	 * objects as array, find done.
	 * 
	 * @param tsDeviceId
	 * @param tsTypeFieldId
	 * @param rowLimit
	 * @return - array of row objects
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit
			) throws PersistenceException {
        // The presized array is filled in list order, and an empty result gives a zero-length
        // array.
        List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId,rowLimit);
		return (v.toArray(new ResultRow[v.size()]));
	}	

	/**
	 * Static method to execute query, get - via super method - a list of row
	 * objects, find done.
	 * 
	 * @param tsDeviceId
	 * @param tsTypeFieldId
	 * @param rowLimit
	 * @return - list of row objects
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList(final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit			
			) throws PersistenceException {
		GudSelectOODPimRecords q = new GudSelectOODPimRecords(
                                    tsDeviceId,
                                    tsTypeFieldId,rowLimit
                                    );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// The list holds at most rowLimit rows, in the order the dialect's statement returns them.
		return q.getResults();
	}
	
	/**
	 * Executes the query of this instance.
	 * 
	 * @throws PersistenceException
	 */
	public void execute() throws PersistenceException {
		// Runs this instance's query; afterwards, read the rows through nextRow or getResults.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
	}
	
	/**
	 * Static method to execute query with the enterprise migration executor,
	 * get a list of row objects, find done.
	 * 
	 * @param tsDeviceId
	 * @param tsTypeFieldId
	 * @param rowLimit
	 * @return - list of row objects
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit) throws PersistenceException {
		
		// As in getOneRowEnterpriseMigration, the thread-default executor is swapped only for the
		// execution and restored in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectOODPimRecords q = new GudSelectOODPimRecords(
                                    tsDeviceId,
                                    tsTypeFieldId,rowLimit
                                    );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}	

	/**
	 * 
	 * @param tsDeviceId
	 * @param tsTypeFieldId
	 * @param rowLimit
	 */
	public GudSelectOODPimRecords(
			final long tsDeviceId,
			final long tsTypeFieldId,
			final int rowLimit
			) {
        // The row limit is stored here and applied only through text replacement in getSqlString,
        // not through a bound parameter.
        m_tsDeviceId = tsDeviceId;
        m_tsTypeFieldId = tsTypeFieldId;
        m_rowLimit = rowLimit;
	}

	/**
	 * Per-instance cursor over getResults, created on the first nextRow call and kept for later
	 * calls.
	 */
	private Iterator<ResultRow> s_it = null;
	
    /**
     * Set parameters
     * 
     * @throws SQLException
     */
    @Override
    protected void setParameters(PreparedStatement stmt) throws SQLException {
        // Bind order must match the placeholders in the WHERE clause: device id first, then type
        // id. The row limit is not bound because it was already substituted into the text.
        int i = 0;
        stmt.setLong(++i, m_tsDeviceId);
        stmt.setLong(++i, m_tsTypeFieldId);
    }

    private final long m_tsDeviceId;
    private final long m_tsTypeFieldId;
    private final int m_rowLimit;

	/**
	 * Call only after the statement has executed. Each call returns the next fetched row, and null
	 * once the results are used up or empty.
	 */
	public ResultRow nextRow() {

		if ( null == s_it ) s_it =  getResults().iterator();
		
		if ( !s_it.hasNext() ) return null; 
		return s_it.next();
	}

}
