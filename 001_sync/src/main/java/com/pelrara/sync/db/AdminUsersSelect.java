package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// This class selects a row / all rows from the users table, filtered by user name, a query on a chosen field
// and organization, and paged by sort column, sort order, start index and row limit
public final class AdminUsersSelect extends AbstractListSelectStatement<User> {

	private static String s_SQL = 
			"SELECT USERNAME,ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE " +
			"FROM users " +
	    	"WHERE USERNAME LIKE ? AND ORGID = ?";

	/**
	 * In HA mode names and the chosen field are compared with UPPER, so the match is
	 * case-insensitive there but not in the other form. {3} and {4} are inclusive row numbers
	 * here.
	 */
	private static String db2_SQL = "WITH USERSLIST AS (SELECT USERNAME,ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE, " +
			"ROW_NUMBER() OVER (ORDER BY UPPER({1}) {2}) AS RN FROM users " +
			"WHERE (UPPER(USERNAME) LIKE UPPER(?)) AND ( UPPER({5}) LIKE UPPER(?)) AND ORGID = ? " +
	    		") SELECT USERNAME,ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE, RN " +
	            "FROM USERSLIST WHERE RN BETWEEN {3} AND {4}";
	
	/**
	 * Here {3} is the number of rows to skip and {4} the number to return.
	 */
	private static String derby_SQL = "SELECT USERNAME,ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE " +
			"FROM users WHERE (USERNAME LIKE ?) AND ( {5} LIKE ?) AND ORGID = ? ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";

	private String d_SQL;
	private Iterator<User> s_it = null;
	private final String m_username;
	private final long m_orgid;
	private final String m_query;

	@Override
	protected String getSqlString() {
		// Without createDynamicSqlString, s_SQL binds parameter 2 to ORGID and has no query
		// placeholder, so setParameters binds orgid there instead of the query string.
		if (null != d_SQL) {
			return d_SQL;
		}
		return s_SQL;
	}

	@Override
	protected User buildResultRowObject(ResultSet rs) throws SQLException {
		User rrow = new User();

		if (null == rs)
			return null;

		rrow.setUsername(rs.getString(1));
		rrow.setAccountid(rs.getLong(2));
		rrow.setFullname(rs.getString(3));
		rrow.setUstate(rs.getInt(4));
		rrow.setFmailserver(rs.getString(5));
		rrow.setFmailfile(rs.getString(6));

		return rrow;
	}

	/**
	 * returns a single row matching the name/query provided.
	 */
	public static User getOneRow(String username, String colName, String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact, long orgid) throws PersistenceException {

		AdminUsersSelect q = new AdminUsersSelect(username, query, exact, orgid);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();

	}

	/**
	 * returns all the rows matching the name/query provided.
	 */
	public static List<User> getArray(String username, String colName, String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact, long orgid) throws PersistenceException {
		AdminUsersSelect q = new AdminUsersSelect(username, query, exact, orgid);
		q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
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
	 * The field is spliced as {5}, the column the query pattern is matched against. Empty strings
	 * pass the checks, and null throws NullPointerException.
	 */
	private String createDynamicSqlString(String colName, String sortOrder, String startIndex, String limit, String field) {
		colName = sqlToken(colName, "\\w*");
		sortOrder = sqlToken(sortOrder, "(?i)\\s*(ASC|DESC)?\\s*");
		startIndex = sqlToken(startIndex, "\\s*(-?\\d+)?\\s*");
		limit = sqlToken(limit, "\\s*(-?\\d+)?\\s*");
		field = sqlToken(field, "\\w*");
		if (ConfigEngine.getCurrentInstance().isHA()) {
			d_SQL = db2_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		} else {
			d_SQL = derby_SQL.replace("{1}", colName.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH));
		}

		return d_SQL;
	}

	public void execute() throws PersistenceException {
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public AdminUsersSelect(String username, String query, boolean exact, long orgid) {
		super();
		m_orgid = orgid;
		// The exact flag applies to both the name and the query; null or empty values become "%%",
		// which matches any value.
		if (null != username && !username.isEmpty()) {
			if (exact) {
				m_username = username;
			} else {
				m_username = "%" + username + "%";
			}
		} else {
			m_username = "%%";
		}
		
		if (null != query && !query.isEmpty()) {
			if (exact) {
				m_query = query;
			} else {
				m_query = "%" + query + "%";
			}
		} else {
			m_query = "%%";
		}
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// The binding order must follow the placeholders: username, query, then orgid
		// (username and orgid only for s_SQL).
		statement.setString(1, m_username);
		if (null == d_SQL) {
			statement.setLong(2, m_orgid);
			return;
		}
		statement.setString(2, m_query);
		statement.setLong(3, m_orgid);
	}

	public User nextRow() {

		if (s_it == null)
			s_it = getResults().iterator();

		if (!s_it.hasNext())
			return null;

		return s_it.next();
	}
}
