package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.dto.Server;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// This class selects a row / all rows from the ts_global table, filtered by server name and paged by
// sort column, sort order, start index and row limit
public final class AdminServersSelect extends AbstractListSelectStatement<Server> {

	private static String s_SQL = "Select DOMNAME, HOSTNAME, IP, PORT, LID, HEART_BEAT, AI, NUM_USERS," +
			"BUILD_LEVEL from ts_global";

	/**
	 * In HA mode this ROW_NUMBER form is used; {3} and {4} are inclusive row numbers counted from
	 * 1, so start 1 and limit 10 return rows 1 to 10, and {4} is an end row, not a count.
	 */
	private static String db2_SQL = "WITH SERVERSLIST AS (SELECT DOMNAME,HOSTNAME,IP,PORT,LID,HEART_BEAT,AI,NUM_USERS,BUILD_LEVEL, " +
			"ROW_NUMBER() OVER (ORDER BY UPPER({1}) {2}) AS RN FROM ts_global " +
			"WHERE DOMNAME LIKE ?" +
	    		") SELECT DOMNAME,HOSTNAME,IP,PORT,LID,HEART_BEAT,AI,NUM_USERS,BUILD_LEVEL, RN " +
	            "FROM SERVERSLIST WHERE RN BETWEEN {3} AND {4}";


	/**
	 * Here {3} is a count of rows to skip and {4} a count of rows to return; both are derived from
	 * the same 1-based start and end row values that the HA form takes.
	 */
	private static String derby_SQL = "SELECT DOMNAME,HOSTNAME,IP,PORT,LID,HEART_BEAT,AI,NUM_USERS,BUILD_LEVEL " +
			"FROM ts_global WHERE DOMNAME LIKE ? ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";

	private String d_SQL;
	private Iterator<Server> s_it = null;
	private final String m_servername;

	@Override
	protected String getSqlString() {
		// Before createDynamicSqlString runs, the unfiltered, unpaged s_SQL is used, but
		// setParameters still binds one parameter that s_SQL has no placeholder for.
		if (null != d_SQL) {
			return d_SQL;
		}
		return s_SQL;
	}

	@Override
	protected Server buildResultRowObject(ResultSet rs) throws SQLException {

		Server server = new Server();

		if (null == rs)
			return null;

		server.setDomName(rs.getString(1));
		server.setHostname(rs.getString(2));
		server.setIp(rs.getString(3));
		server.setPort(rs.getInt(4));
		server.setLid(rs.getLong(5));
		server.assignHeart_beat(rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable("ts_global")));
		server.setAi(rs.getInt(7));
		server.setNum_users(rs.getLong(8));
		server.setBuild_level(rs.getString(9));
		return server;
	}

	/**
	 * returns a single row matching the name provided.
	 */
	public static Server getOneRow(String servername, String colName, String sortOrder, String startIndex, String limit, boolean exact) throws PersistenceException {

		AdminServersSelect q = new AdminServersSelect(servername, exact);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();

	}

	/**
	 * returns all the rows matching the name provided.
	 */
	public static List<Server> getArray(String servername, String colName, String sortOrder, String startIndex, String limit, boolean exact) throws PersistenceException {
		AdminServersSelect q = new AdminServersSelect(servername, exact);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	// Values are spliced into the SQL text, so only plain tokens are accepted.
	private static String sqlToken(String value, String pattern) {
		if (!value.matches(pattern)) {
			throw new IllegalArgumentException("Invalid SQL token: " + value);
		}
		return value;
	}

	/**
	 * Each value is checked before splicing. Empty strings pass the patterns and leave gaps in the
	 * HA SQL text or fail number parsing in embedded mode, and a null value throws
	 * NullPointerException in sqlToken.
	 */
	private String createDynamicSqlString(String colName, String sortOrder, String startIndex, String limit) {
		colName = sqlToken(colName, "\\w*");
		sortOrder = sqlToken(sortOrder, "(?i)\\s*(ASC|DESC)?\\s*");
		startIndex = sqlToken(startIndex, "\\s*(-?\\d+)?\\s*");
		limit = sqlToken(limit, "\\s*(-?\\d+)?\\s*");
		// The HA check picks the SQL text per call; both forms expect the single name parameter
		// bound in setParameters.
		if (ConfigEngine.getCurrentInstance().isHA()) {
			d_SQL = db2_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit);
		} else {
			int startRow = Math.max(Integer.parseInt(startIndex.trim()), 1);
			int endRow = Integer.parseInt(limit.trim());
			d_SQL = derby_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", String.valueOf(startRow - 1)).replace("{4}", String.valueOf(endRow - startRow + 1));
		}

		return d_SQL;
	}

	public void execute() throws PersistenceException {
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public AdminServersSelect(String servername, boolean exact) {
		super();
		// Null or empty names become "%%", which matches every DOMNAME; exact names are bound as
		// given, so a % or _ inside them still acts as a wildcard.
		if (null != servername && !servername.isEmpty()) {
			if (exact) {
				m_servername = servername;
			} else {
				m_servername = "%" + servername + "%";
			}
		} else {
			m_servername = "%%";
		}
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString(1, m_servername);
	}

	/**
	 * The iterator is created once and kept, so repeated calls step through the same result list,
	 * and null marks its end.
	 */
	public Server nextRow() {

		if (s_it == null)
			s_it = getResults().iterator();

		if (!s_it.hasNext())
			return null;

		return s_it.next();
	}
}
