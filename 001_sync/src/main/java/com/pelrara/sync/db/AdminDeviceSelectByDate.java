/*
 * Runs a paged device search limited to a date window on a chosen column, filtered by user pattern
 * and organisation id. getArray constructs the statement and calls createDynamicSqlString, which
 * in HA mode fills HA_SQL with the sort, the paging and both window bounds as SQL Server, MySQL or
 * DB2-style date expressions. TransactionManager then executes it. Outside HA mode d_SQL stays
 * null and s_SQL runs, filtering only by user and org, without a window or paging. Both statements
 * bind the same two parameters.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class retrieves devices data by date for the provided time factor
 * and period, or for an explicit date range.
 */
public class AdminDeviceSelectByDate extends AbstractListSelectStatement<Device> {

	/**
	 * Fallback used outside HA mode; it has no date window, sort or paging.
	 */
	private static String s_SQL = 
			"SELECT " +
			"DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME,REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET " +
			"FROM device WHERE USERNAME LIKE ? AND ORGID = ? AND DELETION_STATE !=1";
	/**
	 * The date column {5} is tested as {5} {8} {6} AND {5} {9} {7}, so with the fixed operators it
	 * must satisfy from <= {5} <= to. RN BETWEEN {3} AND {4} keeps an inclusive range of row
	 * positions.
	 */
	private static String HA_SQL = 
			"WITH DEVICELIST AS " +
			"(SELECT DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME, REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET,ROW_NUMBER() OVER (ORDER BY {1} {2}) AS RN " +
			"FROM device WHERE (UPPER(USERNAME) LIKE UPPER(?)) " +
			" AND {5} {8} {6} AND {5} {9} {7} AND DELETION_STATE !=1 AND ORGID = ?) SELECT DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME, REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET,RN " +
			"FROM DEVICELIST WHERE RN BETWEEN {3} AND {4}";
	/**
	 * Assigned only in HA mode, so it stays null otherwise.
	 */
	private String d_SQL;

	@Override
	protected String getSqlString() { 
		if (null != d_SQL) 
			return d_SQL; 
		else 
			return s_SQL; 
	}

	/**
	 * Reads the columns by position in select-list order; device-calendar timestamps become UTC
	 * epoch values, and null timestamps are skipped.
	 */
	@Override
	protected Device buildResultRowObject(ResultSet rs) throws SQLException {
		Device rrow = new Device();
		if (null == rs)
			return null;

		rrow.setDeviceid(rs.getString(1));
		rrow.setnotificationType(rs.getString(2));
		rrow.setDevice_provider(rs.getString(3));
		rrow.setlastSyncTime(rs.getLong(4));
		rrow.setDevice_type(rs.getString(5));
		rrow.setDevice_level(rs.getString(6));
		rrow.setUsername(rs.getString(7));
		
		Timestamp reg_time = rs.getTimestamp(8, 
				com.pelrara.sync.db.SqlCalendarUtils.getCalendarInstanceForTable("device")
				);
		if (null != reg_time)
			rrow.setRegistration_time(DominoUtil.getUTCEpochTime(reg_time));

		Timestamp mod_time = rs.getTimestamp(9, com.pelrara.sync.db.SqlCalendarUtils.getCalendarInstanceForTable("device"));
		if (null != mod_time)
			rrow.setMod_time(DominoUtil.getUTCEpochTime(mod_time));

		rrow.setDeletion_state(rs.getInt(10));
		rrow.setEmail(rs.getString(11));
		return rrow;
	}

	/**
	 * fromDate and toDate are inserted verbatim into the SQL as date expressions. When fromDate is
	 * null, a numeric query together with timeFactor produces a window relative to the current
	 * time.
	 */
	public static List<Device> getArray(String username,
			String colName,
			String sortOrder,
			String startIndex,
			String limit,
			String query,
			String field,
			boolean exact,
			long orgID, 
			String timeFactor,
			String fromDate,
			String toDate) throws PersistenceException {
		AdminDeviceSelectByDate q = new AdminDeviceSelectByDate(username,exact, orgID);
		q.createDynamicSqlString(colName,sortOrder,startIndex,limit,query, field, timeFactor, fromDate, toDate);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	private String createDynamicSqlString(String colName, String sortOrder,String startIndex,String limit, String query, String field,String timeFactor,String fromDate,String toDate) {
		// Both bounds are inclusive.
		String operator1 = ">=";
		String operator2 = "<=";		
		
		if (ConfigEngine.getCurrentInstance().isHA()) {
								
			// without an upper bound, default to the current UTC time
			if((null == toDate) || (toDate.isEmpty())) {
				
				// The dialect is chosen by TransactionManager: GETUTCDATE() for SQL Server and
				// utc_timestamp(6) for MySQL. The other branch subtracts CURRENT TIMEZONE from
				// CURRENT TIMESTAMP to get UTC.
				if (TransactionManager.isSqlServer()) {					
					toDate = "GETUTCDATE()";					
				} else if (TransactionManager.isMySQL()){					
					toDate = "utc_timestamp(6)";
				} else {
					toDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE";
				}				
			}
					
			// Parsing the query as a long turns " 7 " into "7" and throws NumberFormatException
			// for non-numeric text, and timeFactor must be letters only. With query 7 and
			// timeFactor DAY, MySQL gets DATE_ADD(utc_timestamp(6),INTERVAL -7 DAY) and SQL Server
			// gets DATEADD(DAY,-7,GETUTCDATE()).
			if (fromDate == null) {
				if((null != query) && (!query.isEmpty())) {
					query = String.valueOf(Long.parseLong(query.trim()));
					if (timeFactor == null || !timeFactor.matches("[A-Za-z]+")) {
						throw new IllegalArgumentException("Invalid time factor");
					}
					if (TransactionManager.isSqlServer()) {
						fromDate = "DATEADD({1},-{2},GETUTCDATE())".replace("{1}",timeFactor).replace("{2}", query);
					} else if (TransactionManager.isMySQL()){						
						fromDate = "DATE_ADD(utc_timestamp(6),INTERVAL -{2} {1})".replace("{1}",timeFactor).replace("{2}", query);
					} else {	
						// This produces, for example, "CURRENT TIMESTAMP - CURRENT TIMEZONE-7
						// DAY", a labeled duration subtracted from UTC now.
						fromDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE-" + query+ " " + timeFactor;
					}				
				}
			}

			// Text sort columns get UPPER for case-insensitive ordering, while date/time columns
			// keep their native order.
			if(!RestUtil.isDateTimeSearchField(colName)) {
				colName = "UPPER(" +colName+ ")";
			}
			// {5} appears twice in HA_SQL, and replace substitutes both occurrences.
			d_SQL = HA_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH))                    				
							.replace("{2}", sortOrder)
							.replace("{3}", startIndex)
							.replace("{4}", limit)
							.replace("{5}", field.toUpperCase(Locale.ENGLISH))
							.replace("{6}", fromDate)
							.replace("{7}", toDate)
							.replace("{8}", operator1)
							.replace("{9}", operator2);
			
			if(XLog.isLoggable(XLog.FINER))
				XLog.zIMPLfiner("com.pelrara.sync.db", "AdminDeviceSelectByDate","createDynamicSqlString", 152,0, d_SQL);
			
		}
		// Outside HA mode this returns null.
		return d_SQL;
	}

	/**
	 * Executes with the configured auto-commit flag; without a built d_SQL this runs s_SQL.
	 */
	public void execute() throws PersistenceException {
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public AdminDeviceSelectByDate(String username,boolean exact, long orgID) {
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering(
				"com.pelrara.sync.db", "AdminDeviceSelectByDate", "<init>", 169,0,exact
				);
		// Non-exact input becomes "%name%", and empty or null becomes "%%".
		if (null != username && !username.isEmpty()) {
			if (exact) {
				m_username = username;
			} else {
				m_username = '%' + username + '%';
			}
		} else {
			m_username = "%%";
		}
		
		m_orgid = orgID;
	}

	/**
	 * Both templates have the placeholders in the same order, user pattern then org id, so one
	 * binding serves either.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {	
		statement.setString(1, m_username);	
		statement.setLong(2, m_orgid);
	}

	/**
	 * Creates the cursor over the loaded results on the first call and returns null after the last
	 * row.
	 */
	public Device nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next(); 
	}
	
	/**
	 * Per-instance cursor used by nextRow.
	 */
	private Iterator<Device> s_it = null;

	private final String m_username;
	private final long m_orgid;
}
