/*
 * Lists devices of one organisation whose user name matches a pattern, sorted and paged, and in HA
 * mode limited to a time window on a chosen column. getArray builds an instance, lets
 * createDynamicSqlString fill the HA template, runs it through TransactionManager and returns the
 * rows built by buildResultRowObject. Outside HA mode d_SQL stays null, so getSqlString falls back
 * to the fixed query with no window, sort or paging. Both queries carry two bind markers, user
 * name then organisation id, which setParameters fills in that order.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dto.DeviceSecurity;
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
 * for search query by last sync time and last modified time.
 * 
 */
public class AdminDeviceSecuritySelectByDate extends AbstractListSelectStatement<DeviceSecurity> {

	/**
	 * Non-HA query: no date window, sort or paging, and rows whose DELETION_STATE is 0 are left
	 * out.
	 */
	private static String s_SQL = "SELECT " + "DEVICEID," + "DEVICE_PROVIDER," + "USERNAME," + "APPROVALFLAG,"
			+ "POLICY_COMPLIANCE," + "ACCESS_STATUS," + "DEVICE_WIPE_OPTIONS," + "WIPE_REQUEST_STATUS," + "WIPEREQUESTED," + "SMSADDRESS,"
			+ "WIPESUPPORTED," + "AUTOAPPWIPE," + "DEVICE_LEVEL," + "DEVICE_TYPE," + "LASTSYNCTIME," + "NOTIFICATIONTYPE," + "APPROVALDATE,"
			+ "APPROVERID," + "REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET" + " FROM device WHERE USERNAME LIKE ? AND ORGID = ?"
			+ " AND DELETION_STATE !=0";

	/**
	 * HA template with textual placeholders: {1}/{2} sort column and direction, {3}/{4} inclusive
	 * ROW_NUMBER bounds, {5} the date column, {6}/{7} the from/to SQL expressions, {8}/{9} the
	 * comparison operators. ROW_NUMBER starts at 1, so startIndex 1 and limit 25 return the first
	 * 25 rows.
	 */
	private static String HA_SQL = "WITH DEVICELIST AS (SELECT DEVICEID," + "DEVICE_PROVIDER," + "USERNAME," + "APPROVALFLAG," + "POLICY_COMPLIANCE,"
			+ "ACCESS_STATUS," + "DEVICE_WIPE_OPTIONS," + "WIPE_REQUEST_STATUS," + "WIPEREQUESTED," + "SMSADDRESS," + "WIPESUPPORTED,"
			+ "AUTOAPPWIPE," + "DEVICE_LEVEL," + "DEVICE_TYPE," + "LASTSYNCTIME," + "NOTIFICATIONTYPE," + "APPROVALDATE," + "APPROVERID,"
			+ "REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET,"
			+ "ROW_NUMBER() OVER (ORDER BY {1} {2}) AS RN FROM device WHERE (UPPER(USERNAME) LIKE UPPER(?)) AND {5} {8} {6} AND {5} {9} {7}"
			+ " AND DELETION_STATE !=0" + " AND ORGID = ?)"
			+ " SELECT DEVICEID,DEVICE_PROVIDER,USERNAME,APPROVALFLAG,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,WIPEREQUESTED,SMSADDRESS,WIPESUPPORTED,AUTOAPPWIPE,DEVICE_LEVEL,DEVICE_TYPE,LASTSYNCTIME,NOTIFICATIONTYPE,APPROVALDATE,APPROVERID, REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET, RN FROM DEVICELIST WHERE RN BETWEEN {3} AND {4}";

	private String d_SQL;
	/**
	 * Created on the first nextRow call and kept, so later calls walk the same result list.
	 */
	private Iterator<DeviceSecurity> s_it = null;
	private final String m_username;
	private final long m_orgid;

	@Override
	protected String getSqlString() {
		if (null != d_SQL)
			return d_SQL;
		return s_SQL;
	}

	public static List<DeviceSecurity> getArray(String username, String colName, String sortOrder, String startIndex, String limit, String query,
			String field, String timeFactor, boolean exact, long orgID, String fromDate, String toDate) throws PersistenceException {

		AdminDeviceSecuritySelectByDate q = new AdminDeviceSecuritySelectByDate(username, exact, orgID);
		// getSqlString returns d_SQL, so it has to be built before the statement runs.
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, query, field, timeFactor, fromDate, toDate);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();

	}

	@Override
	protected DeviceSecurity buildResultRowObject(ResultSet rs) throws SQLException {
		// Columns are read by position, so these indexes must follow both SELECT lists; the
		// trailing RN column is not read.
		DeviceSecurity rrow = new DeviceSecurity();
		if (null == rs)
			return null;
		rrow.setDeviceid(rs.getString(1));
		rrow.setDevice_provider(rs.getString(2));
		rrow.setUsername(rs.getString(3));
		rrow.setApprovalFlag(rs.getString(4));
		rrow.setPolicy_compliance(Integer.toString(rs.getInt(5)));
		rrow.setAccess_status(Integer.toString(rs.getInt(6)));
		rrow.setDevice_wipe_options(rs.getString(7));
		rrow.setWipe_request_status(rs.getString(8));
		rrow.setWipeRequested(Long.toString(rs.getLong(9)));
		rrow.setSmsAddress(rs.getString(10));
		rrow.setWipeSupported(rs.getString(11));
		String deviceType = rs.getString(14);
		if (null != deviceType && !"".equals(deviceType)) {
			boolean isWin = deviceType.toLowerCase(Locale.ENGLISH).contains("winpc") || deviceType.toLowerCase(Locale.ENGLISH).contains("wintablet");
			// Column 11 is read again here: a value of "5" on a device whose type contains winpc
			// or wintablet, in any case, is reported as "4". For example, type "WinPC-Desktop"
			// with 5 gives 4.
			if (isWin && "5".equals(rs.getString(11))) {
				rrow.setWipeSupported("4");
			}
		}
		rrow.setAutoAppWipe(rs.getString(12));
		rrow.setDevice_level(rs.getString(13));
		rrow.setDevice_type(rs.getString(14));
		rrow.setlastSyncTime(rs.getLong(15));
		rrow.setnotificationType(rs.getString(16));
		rrow.setApprovalDate(Long.toString(rs.getLong(17)));
		rrow.setApproverID(rs.getString(18));
		// Timestamps are read with the calendar for the device table and turned into UTC epoch
		// values; a NULL column leaves the field unset.
		Timestamp reg_time = rs.getTimestamp(19,
				SqlCalendarUtils.getCalendarInstanceForTable("device"));
		if (null != reg_time) {
			rrow.setRegistration_time(DominoUtil.getUTCEpochTime(reg_time));
		}
		Timestamp mod_time = rs.getTimestamp(20, SqlCalendarUtils.getCalendarInstanceForTable("device"));
		if (null != mod_time) {
			rrow.setMod_time(DominoUtil.getUTCEpochTime(mod_time));
		}
		rrow.setDeletion_state(rs.getInt(21));
		rrow.setEmail(rs.getString(22));
		return rrow;
	}

	private String createDynamicSqlString(String colName, String sortOrder, String startIndex, String limit, String query, String field,
			String timeFactor, String fromDate, String toDate) {
		String operator1 = ">=";
		String operator2 = "<=";
		// All rewriting happens only in HA mode; otherwise the arguments are ignored and d_SQL
		// stays null.
		if (ConfigEngine.getCurrentInstance().isHA()) {
			// These values are spliced into the SQL text rather than bound, so each is checked
			// first.
			colName = sqlIdentifier(colName);
			field = sqlIdentifier(field);
			sortOrder = sortDirection(sortOrder);
			startIndex = sqlNumber(startIndex);
			limit = sqlNumber(limit);
			// An empty upper bound becomes the current UTC time in the dialect of the active
			// database.
			if (null == toDate || toDate.isEmpty()) {
				if (TransactionManager.isSqlServer()) {
					toDate = "GETUTCDATE()";
				} else if (TransactionManager.isMySQL()) {
					toDate = "utc_timestamp(6)";
				} else {
					toDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE";
				}
			}
			// A relative window is built only when no fromDate was given, with query as the count
			// and timeFactor as the unit. For example, "7" and DAY give
			// DATEADD(DAY,-7,GETUTCDATE()) on SQL Server and DATE_ADD(utc_timestamp(6),INTERVAL -7
			// DAY) on MySQL.
			if (fromDate == null && null != query && !query.isEmpty()) {
				query = sqlNumber(query);
				if (null == timeFactor || !timeFactor.matches("[A-Za-z_]+")) {
					throw new IllegalArgumentException("Invalid time unit: " + timeFactor);
				}
				if (TransactionManager.isSqlServer()) {
					fromDate = "DATEADD({1},-{2},GETUTCDATE())".replace("{1}", timeFactor).replace("{2}", query);
				} else if (TransactionManager.isMySQL()) {
					fromDate = "DATE_ADD(utc_timestamp(6),INTERVAL -{2} {1})".replace("{1}", timeFactor).replace("{2}", query);
				} else {
					fromDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE-" + query + " " + timeFactor;
				}
			}

			// Date columns keep their native order, and other sort columns are compared in upper
			// case.
			if (!RestUtil.isDateTimeSearchField(colName)) {
				colName = "UPPER(" + colName + ")";
			}
			// The operators are fixed, so the window includes both ends: field >= fromDate AND
			// field <= toDate.
			d_SQL = HA_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex)
					.replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH)).replace("{6}", fromDate).replace("{7}", toDate)
					.replace("{8}", operator1).replace("{9}", operator2);

			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.db", "AdminDeviceSecuritySelectByDate", "createDynamicSqlString", 192, 0, d_SQL);
			}
		}
		return d_SQL;
	}

	/**
	 * Accepts a letter or underscore followed by letters, digits or underscores; anything else,
	 * null included, throws IllegalArgumentException.
	 */
	private static String sqlIdentifier(String name) {
		if (null == name || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid column name: " + name);
		}
		return name;
	}

	/**
	 * Returns the trimmed direction; an empty result leaves the database's default ascending
	 * order.
	 */
	private static String sortDirection(String order) {
		String trimmed = order.trim();
		if (trimmed.isEmpty() || "ASC".equalsIgnoreCase(trimmed) || "DESC".equalsIgnoreCase(trimmed)) {
			return trimmed;
		}
		throw new IllegalArgumentException("Invalid sort order: " + order);
	}

	/**
	 * The value goes through a long, so " 10 " becomes "10" and non-numeric text throws
	 * NumberFormatException.
	 */
	private static String sqlNumber(String value) {
		return Long.toString(Long.parseLong(value.trim()));
	}

	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException {
		statement.setString(1, m_username);
		statement.setLong(2, m_orgid);
	}

	/**
	 * A null or empty name becomes "%%" and matches everyone; exact keeps the name as given,
	 * otherwise "bob" becomes "%bob%". Only the HA template compares in upper case.
	 */
	public AdminDeviceSecuritySelectByDate(String username, boolean exact, long orgId) {
		if (null == username || username.isEmpty())
			m_username = "%%";
		else if (exact)
			m_username = username;
		else
			m_username = "%" + username + "%";
		m_orgid = orgId;
	}

	/**
	 * Returns the next cached result, or null once the results are used up or when nothing was
	 * found.
	 */
	public DeviceSecurity nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext()) {
			return null;
		}

		return s_it.next();
	}

}
