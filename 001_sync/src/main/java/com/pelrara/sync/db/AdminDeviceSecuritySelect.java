/*
 * Reads device records for the admin layer as one sorted, filtered page, limited to one
 * organisation and leaving out rows whose DELETION_STATE is 0. getOneRow and getArray construct
 * the statement with LIKE patterns for the user name and search text plus the organisation id.
 * They then fill the sort column, direction, row window and search column into the DB2 or Derby
 * template, chosen by ConfigEngine's HA flag. Finally they hand it to TransactionManager, which
 * takes the SQL from getSqlString, binds three parameters in setParameters and maps each row to a
 * DeviceSecurity with buildResultRowObject.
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
 * select some attributes for all devices for a single user
 */
public final class AdminDeviceSecuritySelect extends AbstractListSelectStatement<DeviceSecurity>
{
	// Table name: device
	private static String s_SQL = "SELECT "
			+"DEVICEID,"
			+"DEVICE_PROVIDER,"
			+"USERNAME,"
			+"APPROVALFLAG,"
			+"POLICY_COMPLIANCE,"
			+"ACCESS_STATUS,"
			+"DEVICE_WIPE_OPTIONS,"
			+"WIPE_REQUEST_STATUS,"
			+"WIPEREQUESTED,"
			+"SMSADDRESS,"
			+"WIPESUPPORTED,"
			+"AUTOAPPWIPE,"
			+"DEVICE_LEVEL,"
			+"DEVICE_TYPE,"
			+"LASTSYNCTIME,"
			+"NOTIFICATIONTYPE,"
			+"APPROVALDATE,"
			+"APPROVERID,"
			+"REGISTRATION_TIME,"
			+"MOD_TIME, "
			+"DELETION_STATE,"
			+"EMAIL_INTERNET "
			+"FROM DEVICE WHERE USERNAME LIKE ? AND DELETION_STATE != 0";
	
	/**
	 * DB2 template, bound in order with the user name pattern, the search pattern for column {5}
	 * and the organisation id. ROW_NUMBER over {1} {2} numbers the sorted rows, and {3} and {4}
	 * are the inclusive RN bounds of the page; both LIKE matches ignore case through UPPER.
	 */
	private static String db2_SQL = "WITH DEVICELIST AS (SELECT DEVICEID,DEVICE_PROVIDER,USERNAME,APPROVALFLAG,"
			+ "POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,WIPEREQUESTED,SMSADDRESS,"
			+ "WIPESUPPORTED,AUTOAPPWIPE,DEVICE_LEVEL,DEVICE_TYPE,LASTSYNCTIME,NOTIFICATIONTYPE,APPROVALDATE,"
			+ "APPROVERID,REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET,"
			+ "ROW_NUMBER() OVER (ORDER BY {1} {2}) AS RN "
			+ "FROM device WHERE (UPPER(USERNAME) LIKE UPPER(?)) AND ( UPPER({5}) LIKE UPPER(?) ) AND DELETION_STATE !=0 AND ORGID = ?) "
			+ "SELECT DEVICEID,DEVICE_PROVIDER,USERNAME,APPROVALFLAG,POLICY_COMPLIANCE,ACCESS_STATUS,"
			+ "DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,WIPEREQUESTED,SMSADDRESS,WIPESUPPORTED,AUTOAPPWIPE,"
			+ "DEVICE_LEVEL,DEVICE_TYPE,LASTSYNCTIME,"
			+ "NOTIFICATIONTYPE,APPROVALDATE,APPROVERID,REGISTRATION_TIME,MOD_TIME, "
			+ "DELETION_STATE,EMAIL_INTERNET, RN FROM DEVICELIST WHERE RN BETWEEN {3} AND {4}";
	
	/**
	 * Derby template with the same filters and bind order, but it pages with OFFSET {3} rows and
	 * FETCH FIRST {4} rows and has no UPPER on the matches.
	 */
	private static String derby_SQL = "SELECT DEVICEID,DEVICE_PROVIDER,USERNAME,APPROVALFLAG,POLICY_COMPLIANCE,"
			+ "ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,WIPEREQUESTED,SMSADDRESS,WIPESUPPORTED,AUTOAPPWIPE,"
			+ "DEVICE_LEVEL,DEVICE_TYPE,LASTSYNCTIME,NOTIFICATIONTYPE,APPROVALDATE,APPROVERID,REGISTRATION_TIME,"
			+ "MOD_TIME, DELETION_STATE,EMAIL_INTERNET FROM device WHERE (USERNAME LIKE ?) AND ( {5} LIKE ? ) AND DELETION_STATE !=0 AND ORGID = ? "
			+ "ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";
	
	/**
	 * Set by createDynamicSqlString; getSqlString returns s_SQL only while this is still null.
	 */
	private String d_SQL;

	/**
	 * Cursor for nextRow, created from getResults on its first call.
	 */
	private Iterator<DeviceSecurity> s_it = null;
	
	private final String m_username;
	private final String m_query;
	/**
	 * Bound as the third parameter, so only rows with this ORGID come back.
	 */
	private final long m_orgId;

	@Override
	protected String getSqlString() {
		if (null != d_SQL)return d_SQL;
		return s_SQL;
	}

	@Override
	protected DeviceSecurity buildResultRowObject(ResultSet rs) throws SQLException
	{
		DeviceSecurity rrow = new DeviceSecurity();
		if (null == rs) {
			return null;
		}
		// Indexes follow the shared SELECT column order. getInt and getLong return 0 for SQL NULL,
		// so an empty numeric column such as POLICY_COMPLIANCE becomes the string '0' rather than
		// null.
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
        
        /* 
         * Windows devices (winpc, wintablet) stored with wipeSupported=5
         * are reported as wipeSupported=4.
         */
        String deviceType = rs.getString(14);
        // The device type is lowercased with the English locale, so 'WinPC' and 'WINTABLET' both
        // match. Column 11 is read again, and the override replaces the value set just above, so a
        // 'WinPC' row stored with 5 ends up with '4'.
        if (null != deviceType && !"".equals(deviceType)) {
            boolean isWin = deviceType.toLowerCase(Locale.ENGLISH)
                    .contains("winpc")
                    || deviceType.toLowerCase(Locale.ENGLISH)
                            .contains("wintablet");
            if (isWin && "5".equals(rs.getString(11)))
                rrow.setWipeSupported("4");
        }
        
        
		rrow.setAutoAppWipe(rs.getString(12));
		rrow.setDevice_level(rs.getString(13));
		rrow.setDevice_type(rs.getString(14));
		rrow.setlastSyncTime(rs.getLong(15));
		rrow.setnotificationType(rs.getString(16));
		rrow.setApprovalDate(Long.toString(rs.getLong(17)));
		rrow.setApproverID(rs.getString(18));
		// Both timestamps are read with the calendar SqlCalendarUtils gives for the device table
		// and converted by DominoUtil.getUTCEpochTime; a NULL column leaves the field unset.
		Timestamp reg_time = rs.getTimestamp(19,SqlCalendarUtils.getCalendarInstanceForTable("device"));
		if (null != reg_time) {
			rrow.setRegistration_time(DominoUtil.getUTCEpochTime(reg_time));
		}
		Timestamp mod_time = rs.getTimestamp(20,SqlCalendarUtils.getCalendarInstanceForTable("device"));
		if (null != mod_time) {
			rrow.setMod_time(DominoUtil.getUTCEpochTime(mod_time));
		}
		rrow.setDeletion_state((rs.getInt(21)));
		rrow.setEmail(rs.getString(22));
		return rrow;
	}
	
	public static DeviceSecurity getOneRow(String username,String colName,String sortOrder,String startIndex,
			String limit, String query, String field, boolean exact, long orgId)
			 
			throws PersistenceException {
		// Only the first row of the requested page comes back, or null if nothing matches.
		AdminDeviceSecuritySelect q = new AdminDeviceSecuritySelect(username, query, exact, orgId);
		q.createDynamicSqlString(colName, sortOrder,startIndex,limit,field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static List<DeviceSecurity> getArray(String username, String colName, String sortOrder,
			String startIndex, String limit, String query, String field, boolean exact, long orgId) throws PersistenceException {
		AdminDeviceSecuritySelect q = new AdminDeviceSecuritySelect(username, query, exact, orgId);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/*
	 * This method creates a dynamic Sql String based on the underlying Database
	 */
	private String createDynamicSqlString(String colName, String sortOrder, String startIndex, String limit,
			String field) {
		// These values go straight into the SQL text, so each is checked first; any bad one throws
		// IllegalArgumentException before the template is filled.
		colName = sqlIdentifier(colName);
		field = sqlIdentifier(field);
		sortOrder = sortDirection(sortOrder);
		startIndex = rowNumber(startIndex);
		limit = rowNumber(limit);
		if(ConfigEngine.getCurrentInstance().isHA()) {
			// db2 style
			if (!RestUtil.isDateTimeSearchField(colName))
				colName = "UPPER(" + colName + ")";
			d_SQL = db2_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH))
					.replace("{2}", sortOrder).replace("{3}", startIndex)
					.replace("{4}", limit)
					.replace("{5}", field.toUpperCase(Locale.ENGLISH));
		} else {
			// derby style
			d_SQL = derby_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH))
					.replace("{2}", sortOrder).replace("{3}", startIndex)
					.replace("{4}", limit)
					.replace("{5}", field.toUpperCase(Locale.ENGLISH));
		}
		// Logs the finished SQL when FINER logging is on.
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.db", "AdminDeviceSecuritySelect", "createDynamicSqlString", 162, 0, d_SQL/*NONS*/);
		}
		
		return d_SQL;
	}

	/**
	 * Allows ASCII letters and underscores anywhere and digits after the first character, so
	 * USERNAME and field_2 pass while 2x, a.b, 'x y' or an empty name throw.
	 */
	private static String sqlIdentifier(String name) {
		if (null == name || name.isEmpty()) {
			throw new IllegalArgumentException("Invalid column name");
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean letter = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_';
			boolean digit = i > 0 && c >= '0' && c <= '9';
			if (!letter && !digit) {
				throw new IllegalArgumentException("Invalid column name: " + name);
			}
		}
		return name;
	}

	/**
	 * Null or blank gives an empty direction, so the database's default order applies; ASC or DESC
	 * in any case is returned trimmed as given, so ' Asc ' becomes 'Asc'.
	 */
	private static String sortDirection(String order) {
		if (null == order) {
			return "";
		}
		String o = order.trim();
		if (o.isEmpty() || "ASC".equalsIgnoreCase(o) || "DESC".equalsIgnoreCase(o)) {
			return o;
		}
		throw new IllegalArgumentException("Invalid sort order: " + order);
	}

	/**
	 * Parsing and reprinting leaves only a plain integer, so ' 010 ' becomes '10'; non-numeric
	 * text throws NumberFormatException.
	 */
	private static String rowNumber(String value) {
		if (null == value) {
			throw new IllegalArgumentException("Invalid row number");
		}
		return Long.toString(Long.parseLong(value.trim()));
	}

	public void execute() throws PersistenceException	{
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Each filter becomes a LIKE pattern: null or empty gives %%, exact keeps the text as given,
	 * and otherwise it is wrapped as %text%. With exact the match still uses LIKE, so % or _ typed
	 * by the user still act as wildcards. For example, user 'ann' with exact false becomes %ann%
	 * and also matches 'Joanna'.
	 */
	public AdminDeviceSecuritySelect(final String username, String query, boolean exact, long orgId)	{
		 if (null == username || username.isEmpty())	{
			 m_username = "%%";
		 } else {
			 if (exact)
			 {
				 m_username = username;
				 
			 } else {
				 m_username = "%" + username + "%";
			 }
		 }

		 if (null == query || query.isEmpty()) {
			 m_query = "%%";
		 } else {
			 if (exact)
			 {
				 m_query = query;
				 
			 } else {
				 m_query = "%" + query + "%";
			 }
		 }
		 m_orgId = orgId;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException
	{
		// Bind order must match the templates: user name pattern, search pattern, then ORGID.
		statement.setString(1, m_username);
		statement.setString(2, m_query);
		statement.setLong(3, m_orgId);
	}

	/**
	 * Successive calls walk the cached results in order and return null once they run out.
	 */
	public DeviceSecurity nextRow()
	{
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (s_it.hasNext() == false) {
			return null;
		}
		return s_it.next();
	}

}
