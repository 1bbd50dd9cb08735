/*
 * Runs a paged, sorted device search filtered by a user-name pattern, a second column pattern and
 * an organisation id, and returns Device rows. getOneRow and getArray first construct the
 * statement, which fixes the LIKE patterns and the org id. They then call createDynamicSqlString,
 * which validates the sort, column and paging tokens and fills either the ROW_NUMBER template (HA
 * configuration) or the OFFSET/FETCH template into d_SQL. Finally TransactionManager executes it,
 * using getSqlString, setParameters and buildResultRowObject. While d_SQL is null, getSqlString
 * falls back to s_SQL and setParameters binds only the user pattern.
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
 * This class selects entire device list or a specific row for a particular user.
 */
public final class AdminDeviceSelect extends AbstractListSelectStatement<Device> {

	/**
	 * Fallback statement, used only while d_SQL is unbuilt; its single placeholder matches the
	 * early return in setParameters.
	 */
	private static String s_SQL = 
			"SELECT " +
			"DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME,REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET " +
			"FROM device WHERE USERNAME LIKE ? AND DELETION_STATE !=1";
	/**
	 * ROW_NUMBER numbers the sorted rows from 1 and the outer query keeps RN between {3} and {4},
	 * so both values are inclusive row positions: 11 and 20 give rows eleven to twenty. {5} names
	 * the column matched case-insensitively against the second parameter.
	 */
	private static String db2_SQL =
			"WITH DEVICELIST AS " +
			"(SELECT DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME, REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET, ROW_NUMBER() OVER (ORDER BY {1} {2}) AS RN " +
			"FROM device WHERE (UPPER(USERNAME) LIKE UPPER(?)) " +
			" AND ( UPPER({5}) LIKE UPPER(?) ) AND DELETION_STATE !=1 AND ORGID = ?) SELECT DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME, REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET,RN " +
			"FROM DEVICELIST WHERE RN BETWEEN {3} AND {4}";
	/**
	 * Here OFFSET skips {3} rows and FETCH FIRST returns at most {4}, so the pair is an offset and
	 * a row count; LIKE is applied without UPPER.
	 */
	private static String derby_SQL = 
			"SELECT " +
			"DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME,REGISTRATION_TIME, MOD_TIME, DELETION_STATE,EMAIL_INTERNET " +
			"FROM device WHERE (USERNAME LIKE ?) " +
			" AND ( {5} LIKE ? ) AND DELETION_STATE !=1 AND ORGID = ? ORDER BY {1} {2} " +
			"OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";
	/**
	 * Null until createDynamicSqlString runs; its null-ness decides both the SQL used and how many
	 * parameters are bound.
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
	 * Columns are read by position, so the select lists must keep this order; the extra RN column
	 * in HA results is ignored. Timestamps are read with the device table's calendar and converted
	 * to UTC epoch values, and a null timestamp leaves that field unset.
	 */
	@Override
	protected Device buildResultRowObject(ResultSet rs) throws SQLException {
		Device rrow = new Device();
		// A null result set yields null rather than the Device allocated above.
		if (null == rs)
			return null;

		rrow.setDeviceid(rs.getString(1));
		rrow.setnotificationType(rs.getString(2));
		rrow.setDevice_provider(rs.getString(3));
		// getLong returns 0 for SQL NULL, so a device that never synced reads as 0.
		rrow.setlastSyncTime(rs.getLong(4));
		rrow.setDevice_type(rs.getString(5));
		rrow.setDevice_level(rs.getString(6));
		rrow.setUsername(rs.getString(7));
		
		Timestamp reg_time = rs.getTimestamp(8, com.pelrara.sync.db.SqlCalendarUtils.getCalendarInstanceForTable("device"));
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
	 * Runs the full page query but returns only its first row via nextRow, or null when nothing
	 * matches.
	 */
	public static Device getOneRow(String username,String colName, String sortOrder,String startIndex,String limit,String query,String field,boolean exact, long orgID) 
			throws PersistenceException {
		AdminDeviceSelect q = new AdminDeviceSelect(username,query,exact, orgID);
		q.createDynamicSqlString(colName,sortOrder,startIndex,limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	/**
	 * The steps must stay in this order, because executing before the SQL is built would run s_SQL
	 * without paging or org filter.
	 */
	public static List<Device> getArray(String username,
			String colName,
			String sortOrder,
			String startIndex,
			String limit,
			String query,
			String field,
			boolean exact, long orgID) throws PersistenceException {
		AdminDeviceSelect q = new AdminDeviceSelect(username,query,exact, orgID);
		q.createDynamicSqlString(colName,sortOrder,startIndex,limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	/**
	 * Column and field must be identifiers, optionally dotted, and the sort order must be ASC,
	 * DESC in any case, or empty. Paging values must be digits only, and any other input throws
	 * IllegalArgumentException before SQL text exists.
	 */
	private String createDynamicSqlString(String colName, String sortOrder,String startIndex,String limit, String field) {
		colName = sqlToken(colName, "[A-Za-z_][A-Za-z0-9_.]*");
		sortOrder = sqlToken(sortOrder, "(?i)(ASC|DESC)?");
		startIndex = sqlToken(startIndex, "\\d+");
		limit = sqlToken(limit, "\\d+");
		field = sqlToken(field, "[A-Za-z_][A-Za-z0-9_.]*");
		// Text sort columns are wrapped in UPPER for case-insensitive ordering, while date/time
		// columns that RestUtil recognises keep native ordering. Upper-casing with Locale.ENGLISH
		// keeps names independent of the default locale.
		if (ConfigEngine.getCurrentInstance().isHA()) {
			if (!RestUtil.isDateTimeSearchField(colName)) {
				colName = "UPPER(" +colName+ ")";
			}
			// Because every substituted value passed the token checks, none can contain a later
			// placeholder such as {5} and be rewritten by a following replace.
			d_SQL = db2_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		}
		else {
			d_SQL = derby_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		}
		if(XLog.isLoggable(XLog.FINER))
			XLog.zIMPLfiner("com.pelrara.sync.db", "AdminDeviceSelect","createDynamicSqlString", 138,0, d_SQL);
		return d_SQL;
	}

	// Values are spliced into the SQL text, so only plain tokens are accepted.
	private static String sqlToken(String value, String pattern) {
		// String.matches must cover the whole string, so "ASC;" fails, and null is rejected before
		// matches is called.
		if (null == value || !value.matches(pattern))
			throw new IllegalArgumentException("Invalid SQL token: " + value);
		return value;
	}

	/**
	 * On an instance built directly rather than through the static helpers, d_SQL is still null,
	 * so this runs s_SQL with only the user pattern bound.
	 */
	public void execute() throws PersistenceException {
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public AdminDeviceSelect(String username,String query,boolean exact, long orgID) {
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering(
				"com.pelrara.sync.db", "AdminDeviceSelect", "<init>", 152,0,exact
				);
		// Non-exact input becomes a substring pattern, for example "ann" becomes "%ann%", and
		// empty or null becomes "%%". Exact input still goes through LIKE, so any % or _ it
		// contains keeps its wildcard meaning.
		if (null != username && !username.isEmpty()) {
			if (exact) {
				m_username = username;
			} else {
				m_username = '%' + username + '%';
			}
		} else {
			m_username = "%%";
		}
		if (null != query && !query.isEmpty()) {
			if (exact) {
				m_query = query;
			} else {
				m_query = '%' + query + '%';
			}
		} else {
			m_query = "%%";
		}
		m_orgid = orgID;
	}

	/**
	 * Binding order follows the placeholders: user pattern, then the {5} column pattern, then org
	 * id.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString(1, m_username);
		if (null == d_SQL)
			return;
		statement.setString(2, m_query);
		statement.setLong(3, m_orgid);
	}

	/**
	 * Creates the cursor on the first call and then walks the loaded rows, returning null once
	 * they are exhausted; the cursor is never reset.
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
	 * Per-instance cursor for nextRow, despite the prefix.
	 */
	private Iterator<Device> s_it = null;

	private final String m_username;
	private final String m_query;
	private final long m_orgid;


}
