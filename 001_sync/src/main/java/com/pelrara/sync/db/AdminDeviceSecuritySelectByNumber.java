/*
 * Lists devices of one organisation whose user name matches a pattern and whose chosen column
 * equals a given value, sorted and paged, and returns either the whole page or its first row.
 * getOneRow and getArray build an instance, have createDynamicSqlString fill one of two templates,
 * run it through TransactionManager, then read the rows through nextRow or getResults. The HA
 * template pages with ROW_NUMBER bounds and the other with OFFSET/FETCH. Both bind user name,
 * match value and organisation id in that order. Sort, column and paging arguments are checked in
 * every mode, since getSqlString has no fixed fallback.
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
 * 
 * Select class with capability to select single row or an array of rows.
 */
public final class AdminDeviceSecuritySelectByNumber extends AbstractListSelectStatement<DeviceSecurity> {

	/**
	 * HA template: {3} and {4} are inclusive row numbers starting at 1, so startIndex 1 and limit
	 * 10 give rows 1 to 10. The user name and a non-date sort column are compared in upper case.
	 */
	private static String db2_SQL = "WITH DEVICELIST AS (SELECT DEVICEID," + "DEVICE_PROVIDER," + "USERNAME," + "APPROVALFLAG,"
			+ "POLICY_COMPLIANCE," + "ACCESS_STATUS," + "DEVICE_WIPE_OPTIONS," + "WIPE_REQUEST_STATUS," + "WIPEREQUESTED," + "SMSADDRESS,"
			+ "WIPESUPPORTED," + "AUTOAPPWIPE," + "DEVICE_LEVEL," + "DEVICE_TYPE," + "LASTSYNCTIME," + "NOTIFICATIONTYPE," + "APPROVALDATE," + "APPROVERID,"
			+ "REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET,"
			+ "ROW_NUMBER() OVER (ORDER BY {1} {2}) AS RN FROM device WHERE (UPPER(USERNAME) LIKE UPPER(?)) AND {5}=? AND ORGID = ?)"
			+ " SELECT DEVICEID,DEVICE_PROVIDER,USERNAME,APPROVALFLAG,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,WIPEREQUESTED,SMSADDRESS,WIPESUPPORTED,AUTOAPPWIPE,DEVICE_LEVEL,DEVICE_TYPE,LASTSYNCTIME,NOTIFICATIONTYPE,APPROVALDATE,APPROVERID,REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET, RN FROM DEVICELIST WHERE RN BETWEEN {3} AND {4}";

	/**
	 * Non-HA template: {3} rows are skipped and {4} rows returned, so the same 1 and 10 give rows
	 * 2 to 11. There is no UPPER here, so case handling is left to the database.
	 */
	private static String derby_SQL = "SELECT " + "DEVICEID," + "DEVICE_PROVIDER," + "USERNAME," + "APPROVALFLAG," + "POLICY_COMPLIANCE,"
			+ "ACCESS_STATUS," + "DEVICE_WIPE_OPTIONS," + "WIPE_REQUEST_STATUS," + "WIPEREQUESTED," + "SMSADDRESS," + "WIPESUPPORTED,"
			+ "AUTOAPPWIPE," + "DEVICE_LEVEL," + "DEVICE_TYPE," + "LASTSYNCTIME," + "NOTIFICATIONTYPE," + "APPROVALDATE," + "APPROVERID,"
			+ "REGISTRATION_TIME,MOD_TIME, DELETION_STATE,EMAIL_INTERNET" + " FROM device WHERE (USERNAME LIKE ?) AND {5} = ? AND ORGID = ?"
			+ " ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";

	/**
	 * Set only by createDynamicSqlString and returned unchanged by getSqlString, so each statement
	 * must pass through that method before it runs.
	 */
	private String d_SQL;
	private Iterator<DeviceSecurity> s_it = null;
	private final String m_username;
	private final String m_query;
	private final long m_orgId;

	@Override
	protected String getSqlString() {
		return d_SQL;
	}

	@Override
	protected DeviceSecurity buildResultRowObject(ResultSet rs) throws SQLException {
		// Same positional mapping as the date-based select: the indexes follow the SELECT list
		// order, and RN is not read.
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
			// On Windows PC or tablet devices a wipe-support value of "5", read again from column
			// 11, is reported as "4".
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
		// The table's calendar is used to read the timestamp, which becomes UTC epoch; NULL leaves
		// the field unset.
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

	/********************************************************************************************
	 *                                            Main Interface 
	 *********************************************************************************************/

	// Returns a single row DTO for the search term.
	public static DeviceSecurity getOneRow(String username, String colName, String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact, long orgId) throws PersistenceException {

		AdminDeviceSecuritySelectByNumber q = new AdminDeviceSecuritySelectByNumber(username, query, exact, orgId);
		// Bad sort or paging input throws IllegalArgumentException or NumberFormatException here,
		// before any database work.
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first row of the page is returned, or null when the page is empty.
		return q.nextRow();

	}

	// Returns an array of DTO for the search terms.
	public static List<DeviceSecurity> getArray(String username, String colName, String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact, long orgId) throws PersistenceException {

		AdminDeviceSecuritySelectByNumber q = new AdminDeviceSecuritySelectByNumber(username, query, exact, orgId);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	private String createDynamicSqlString(String colName, String sortOrder, String startIndex, String limit, String field) {
		// The sort column, search column, direction and paging values all end up in SQL text, so
		// they are checked before substitution; the match value stays a bind parameter.
		colName = sqlIdentifier(colName);
		field = sqlIdentifier(field);
		sortOrder = sortDirection(sortOrder);
		startIndex = sqlNumber(startIndex);
		limit = sqlNumber(limit);
		if (ConfigEngine.getCurrentInstance().isHA()) {
			// Date columns keep their native order, while other sort columns compare in upper
			// case.
			if (!RestUtil.isDateTimeSearchField(colName)) {
				colName = "UPPER(" + colName + ")";
			}
			d_SQL = db2_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex)
					.replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		} else {// derby
			d_SQL = derby_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex)
					.replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		}
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.db", "AdminDeviceSecuritySelectByNumber", "createDynamicSqlString", 156, 0, d_SQL);
		}
		return d_SQL;
	}

	private static String sqlIdentifier(String name) {
		if (null == name || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid column name: " + name);
		}
		return name;
	}

	/**
	 * An empty direction is returned unchanged, leaving the default order.
	 */
	private static String sortDirection(String order) {
		String trimmed = order.trim();
		if (trimmed.isEmpty() || "ASC".equalsIgnoreCase(trimmed) || "DESC".equalsIgnoreCase(trimmed)) {
			return trimmed;
		}
		throw new IllegalArgumentException("Invalid sort order: " + order);
	}

	/**
	 * Parses through a long, so "+5" becomes "5" and text that is not a number throws
	 * NumberFormatException.
	 */
	private static String sqlNumber(String value) {
		return Long.toString(Long.parseLong(value.trim()));
	}

	// Starts execution.
	public void execute() throws PersistenceException {
		// Uses the configured auto-commit setting; d_SQL must already be built, because
		// getSqlString returns it unchanged.
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	// Constructor.
	public AdminDeviceSecuritySelectByNumber(String username, String query, boolean exact, long orgId) {

		// A null or empty name becomes "%%"; without exact the name is wrapped for a contains
		// match, e.g. "bob" becomes "%bob%".
		if (null == username || username.isEmpty())
			m_username = "%%";
		else if (exact)
			m_username = username;
		else
			m_username = "%" + username + "%";
		// The match value gets the same treatment, controlled by the same exact flag.
		if (null == query || query.isEmpty())
			m_query = "%%";
		else if (exact)
			m_query = query;
		else
			m_query = "%" + query + "%";

		m_orgId = orgId;

	}

	// Link input terms to SQL statement.
	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException {
		// The order follows the ? markers in both templates: user name, match value, organisation
		// id.
		statement.setString(1, m_username);
		statement.setString(2, m_query);
		statement.setLong(3, m_orgId);
	}

	// Return a single row DTO.
	public DeviceSecurity nextRow() {
		// Created on the first call and kept, so each call moves through the same list and returns
		// null when it is used up.
		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext()) {
			return null;
		}

		return s_it.next();
	}

}
