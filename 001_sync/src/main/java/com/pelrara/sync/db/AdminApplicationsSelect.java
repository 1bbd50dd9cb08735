package com.pelrara.sync.db;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.dto.Application;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Selects approved applications for an organization and OS type
 */
public class AdminApplicationsSelect extends AbstractListSelectStatement<Application>
{
	/**
	 * This SQL is used only until createDynamicSqlString has set d_SQL. It binds the OS type
	 * first and then the org ID, and setParameters binds them in that order for it.
	 */
	private 	static String	s_SQL = "SELECT NAME,APPID,OSTYPE,SIGNATURE,APPSTATE,VERSION,VERSIONSTATE FROM approvedapps WHERE OSTYPE=?"+" AND ORGID = ?";
	/**
	 * Markers {1} to {5} are replaced with sanitized text; the three ? markers match the binding
	 * order in setParameters.
	 */
	private 	static String	db2_SQL = "WITH APPLIST AS (SELECT NAME,APPID,OSTYPE,SIGNATURE,APPSTATE,VERSION,VERSIONSTATE"
								+ ", ROW_NUMBER() OVER (ORDER BY UPPER({1}) {2}) AS RN FROM approvedapps WHERE ( UPPER({5}) LIKE UPPER(?) ) AND"
								+ " ORGID = ? AND OSTYPE  LIKE ?)"
								+ " SELECT NAME,APPID,OSTYPE,SIGNATURE,APPSTATE,VERSION,VERSIONSTATE RN FROM"
								+ " APPLIST WHERE RN BETWEEN {3} AND {4}";
	/**
	 * Here {3} is an offset and {4} is a row count, while in the DB2 form they are row-number
	 * bounds used with BETWEEN.
	 */
	private 	static String	derby_SQL = "SELECT NAME,APPID,OSTYPE,SIGNATURE,APPSTATE,VERSION,VERSIONSTATE FROM approvedapps WHERE"
								+ " ( {5} LIKE ? ) AND"
								+ " ORGID = ? AND OSTYPE LIKE ?  ORDER BY {1} {2} OFFSET {3} ROWS FETCH FIRST {4} ROWS ONLY";
	private	Iterator<Application>	s_it = null;
	private String d_SQL;
	// private and final from input constructor parameters
	private final	String	m_query;
	private final	long 	m_orgid;
	private final	String 	m_ostype;

	// constructor
	public AdminApplicationsSelect(String  query, boolean exact, long orgID , String osType) {
		 if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLentering("com.pelrara.sync.db", "AdminApplicationsSelect", "<init>", 46, 0, query, Boolean.toString(exact),Long.toString(orgID)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        }     
		 // A null or empty query becomes "%%", which the LIKE filter matches against every
		 // non-null value.
		 if (null == query || query.isEmpty()) {
			 	// default catch all
			 	m_query = "%%"; //$NON-NLS-1$
		 } else {
			 // An exact query is bound unchanged, so any % or _ in it still acts as a LIKE
			 // wildcard.
			 if (exact) {
				    // exact search
				 	m_query = query; 
			 } else {
				 	// 'like' search
				 	m_query = "%" + query + "%"; //$NON-NLS-1$ //$NON-NLS-2$
			 }
		 }
		 m_orgid = orgID;
		 // A null or empty OS type also becomes "%%", which matches every OS type.
		 if (null == osType || osType.isEmpty()) {
			 	// default catch all
			 	m_ostype = "%%"; //$NON-NLS-1$
		 } else {
			 	m_ostype = osType;
		 }
	}

	private String createDynamicSqlString(String sortCol, String sortOrder,
			String startIndex, String limit, String field) {
		// only plain identifiers, numbers and ASC/DESC are put into the SQL text
		sortCol = wordCharsOnly(sortCol);
		field = wordCharsOnly(field);
		startIndex = wordCharsOnly(startIndex);
		limit = wordCharsOnly(limit);
		// Any order value other than DESC, including null, becomes ASC.
		sortOrder = (null != sortOrder && "DESC".equalsIgnoreCase(sortOrder.trim())) ? "DESC" : "ASC"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The HA setting picks the DB2 window-function form; otherwise the OFFSET/FETCH form is
		// used.
		if (ConfigEngine.getCurrentInstance().isHA()) {
			d_SQL = db2_SQL.replace("{1}", sortCol.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		else {
			d_SQL = derby_SQL.replace("{1}", sortCol.toUpperCase(Locale.ENGLISH)).replace("{2}", sortOrder).replace("{3}", startIndex).replace("{4}", limit).replace("{5}", field.toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} 
		return d_SQL;
	}

	// strips everything but letters, digits and underscores
	private static String wordCharsOnly(String value) {
		// A null value throws NullPointerException, so callers must pass every sort and paging
		// argument.
		return value.replaceAll("[^A-Za-z0-9_]", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}


	/** Static helper methods */
	
	/** One row results */

	/** One row result with a specified filter value */
	public static Application getOneRow(String sortCol, String sortOrder, String startIndex, String limit, String query, String field, boolean exact, long orgID ,String osType) throws PersistenceException
	{
		AdminApplicationsSelect q = new AdminApplicationsSelect(query, exact, orgID ,osType);
		q.createDynamicSqlString(sortCol, sortOrder, startIndex,limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first result row is returned; an empty result gives null.
		return q.nextRow();
	}

	/** Return a list of rows for the select query */
	public static List<Application> getArray(String sortCol, String sortOrder, String startIndex, String limit, String query, String field, boolean exact, long orgID , String osType) throws PersistenceException
	{
		AdminApplicationsSelect q = new AdminApplicationsSelect(query, exact, orgID,osType);
		q.createDynamicSqlString(sortCol, sortOrder, startIndex, limit, field);
		TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();		
	}

	/** Execute the select query */
	public void execute() throws PersistenceException
	{
		TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractListSelectStatement#buildResultRowObject(java.sql.ResultSet)
	 */
	@Override
	protected Application buildResultRowObject(ResultSet resultSet)
			throws SQLException
	{
		Application rrow = new Application();
		// The null check comes after the Application is created, so a null result set simply
		// returns null.
		if (null == resultSet) return null;
			       
        rrow.setName(resultSet.getString(1));
        rrow.setAppId(resultSet.getString(2));
        rrow.setOsType(resultSet.getString(3));
        rrow.setSignature(resultSet.getString(4));
        rrow.setAppState(resultSet.getString(5));
        rrow.setVersion(resultSet.getString(6));
        rrow.setVersionState(resultSet.getString(7));
        
        return rrow;
	}

	@Override
	protected String getSqlString() 
	{
		if (null!=d_SQL)
		{
			return d_SQL;
		} 
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// note parameter order is important !
		if (null == d_SQL) {
			statement.setString(1, m_ostype);
			statement.setLong(2, m_orgid);
			return;
		}
		statement.setString(1, m_query);
		statement.setLong(2, m_orgid);
		statement.setString(3, m_ostype);
	}
	
	// next row iterator
	public Application nextRow()	{
		// The iterator is created lazily on the first call and kept, so later calls continue
		// through the same result list.
		if (null == s_it) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}
}
