/*
 * Reads client version rows for the admin layer, one sorted and filtered page at a time. getOneRow
 * and getArray build a statement from the client type and search text, then fill in the SQL with
 * the sort column, direction, row window and search column. They then hand the statement to
 * TransactionManager, which uses getSqlString, setParameters and buildResultRowObject to run it
 * and turn each row into a ClientVersions. The SQL follows the DB2 form when ConfigEngine reports
 * an HA instance and the Derby form otherwise.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.dto.ClientVersions;
import com.pelrara.sync.db.queries.SqlMangler;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class AdminClientVersionsSelect extends AbstractListSelectStatement<ClientVersions> {

	// Table name: CLIENT_VERSIONS
	private static String s_SQL = "SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE FROM @tab(client_versions)";

	/**
	 * DB2 template with these placeholders: {1} is the sort column, {2} the direction, {5} the
	 * client type comparison operator and {6} the search column. ROW_NUMBER gives each sorted row
	 * its 1-based position RN, and {3} and {4} are the inclusive RN bounds of the page. UPPER on
	 * both the sort and the match makes them ignore case.
	 */
	private static String db2_SQL = "WITH CLIENTVERSIONSLIST AS (SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE, "
			+ "ROW_NUMBER() OVER (ORDER BY UPPER({1}) {2}) AS RN "
			+ "FROM @tab(client_versions) WHERE (CLIENTTYPE {5} ?) AND (UPPER({6}) LIKE UPPER(?))) "
			+ "SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE, RN FROM CLIENTVERSIONSLIST WHERE RN BETWEEN {3} AND {4}";
	
	/**
	 * Derby template with the same placeholders, except that {3} is the number of rows skipped and
	 * {4} the number fetched; the match has no UPPER here.
	 */
	private static String derby_SQL = "SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE "
			+ "FROM @tab(client_versions) WHERE (CLIENTTYPE {5} ?)  AND ({6} LIKE ?) "
			+ "ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";
	
	private String d_SQL;

	private Iterator<ClientVersions> s_it = null;

	private String m_query;
	private String m_clienttype;
	/**
	 * Put in place of {5}; the constructor pairs it with m_clienttype as either '=' or '>'.
	 */
	private String m_clientType_compare = "";

	@Override
	protected String getSqlString() {
		if (null != d_SQL)
			return d_SQL;
		return s_SQL;
	}

	@Override
	protected ClientVersions buildResultRowObject(
			ResultSet rs) throws SQLException {

		ClientVersions clientVersion = new ClientVersions();
		if (null == rs) {
			return null;
		}
		clientVersion.setclienttype(rs.getInt(1));
		clientVersion.setversion(rs.getString(2));
		clientVersion.setassignmentlist(AdminClientVersionsSelect
				.getNames(rs.getString(3)));
		clientVersion.setdefaultstate(rs.getShort(4));
        
		return clientVersion;
	}

	public static ClientVersions getOneRow(String clientType, String colName,
			String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact) throws PersistenceException {

	// Only the first row of the page comes back, or null when the page is empty.
	AdminClientVersionsSelect q = new AdminClientVersionsSelect(clientType, query, exact);
    q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
    TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
	}

	public static List<ClientVersions> getArray(String clientType, String colName,
			String sortOrder, String startIndex, String limit, String query,
			String field, boolean exact) throws PersistenceException {

        AdminClientVersionsSelect q = new AdminClientVersionsSelect(clientType, query, exact);
        q.createDynamicSqlString(colName, sortOrder, startIndex, limit, field);
        TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
	}

	/*
	 * This method creates a dynamic Sql String based on the underlying Database
	 */
	private String createDynamicSqlString(String colName, String sortOrder,
			String startIndex, String limit, String field) {

		// These values are pasted into the SQL text instead of being bound, so each is checked
		// first; a bad value throws IllegalArgumentException before any SQL is built.
		colName = sqlIdentifier(colName);
		field = sqlIdentifier(field);
		sortOrder = sortDirection(sortOrder);
		startIndex = rowNumber(startIndex);
		limit = rowNumber(limit);

		if (ConfigEngine.getCurrentInstance().isHA()) {
			// db2 style
			d_SQL = db2_SQL.replace("{1}",
					colName.toUpperCase(Locale.ENGLISH)).replace("{2}",sortOrder)
				    .replace("{3}",startIndex).replace("{4}",limit)
					.replace("{5}",m_clientType_compare)
				    .replace("{6}",field.toUpperCase(Locale.ENGLISH));
			
			d_SQL = SqlMangler.mangle(d_SQL, 1);
			
		} else {
			// derby style
			d_SQL = derby_SQL.replace("{1}",
					colName.toUpperCase(Locale.ENGLISH)).replace("{2}",sortOrder)
					.replace("{3}",startIndex).replace("{4}",limit)
					.replace("{5}",m_clientType_compare)
					.replace("{6}",field.toUpperCase(Locale.ENGLISH));
			
			d_SQL = SqlMangler.mangle(d_SQL, 3);
			
		}

		return d_SQL;
	}

	/**
	 * Allows ASCII letters and underscores anywhere and digits after the first character:
	 * CLIENTTYPE and col_2 pass, while 2col, A.B or an empty name throw.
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
	 * in any case is returned trimmed as given, so ' desc ' becomes 'desc'.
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

	private static String rowNumber(String value) {
		if (null == value) {
			throw new IllegalArgumentException("Invalid row number");
		}
		// Parsing and reprinting leaves only a plain integer, so ' 07 ' becomes '7'; non-numeric
		// text throws NumberFormatException.
		return Long.toString(Long.parseLong(value.trim()));
	}

	public void execute() throws PersistenceException {
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Without exact, query text is wrapped as %text% and any client type given is replaced by the
	 * > '100' match; with exact, both are used as given. An empty query becomes %%.
	 */
	public AdminClientVersionsSelect(String clientType, String query, boolean exact) {
        if (null == query || query.isEmpty()) {
        	m_query = "%%";
        } else {
	        if (exact) {
	        m_query = query;
	            
	        }else{
	        m_query = "%" + query + "%";
	        }
        }

        if (null == clientType || clientType.isEmpty()) {
        m_clienttype = "100";
        //this will help when clienttype is empty or null by selecting all the client versions.
        m_clientType_compare =">";
        } else {
	        if (exact) {
	        m_clienttype = clientType;
	        m_clientType_compare = "=";
	        }else{
	        m_clienttype = "100";
	        m_clientType_compare =">";
	        }
        }
    }
	
	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// Bind order follows the placeholders: client type first, then the search pattern.
		statement.setString(1, m_clienttype);
        statement.setString(2, m_query);
	}

	/**
	 * Successive calls walk the cached results in order and return null once they run out.
	 */
	public ClientVersions nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (s_it.hasNext() == false) {
			return null;
		}
		return s_it.next();
	}

	/**
	 * @param namesList
	 *            the String of concatenated names which is to be broken into
	 *            separate names
	 * @return the array of String names
	 */
	protected static String[] getNames(String namesList) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db",
					"AdminClientVersionsSelect", "getNames", 215,
					0/* NONS */);
		}

		if (null == namesList) {
			return new String[0];
		}

		// Splits on commas, newlines and carriage returns and drops empty tokens, so 'a,,b\n'
		// gives {a, b}.
		StringTokenizer tokens = new StringTokenizer(namesList, ",\n\r");
		String[] names = new String[tokens.countTokens()];

		for (int i = 0; tokens.hasMoreElements(); i++) {
			names[i] = tokens.nextToken();
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db",
					"AdminClientVersionsSelect", "getNames",
					228, 0/* NONS */);
		}

		return names;
	}

}
