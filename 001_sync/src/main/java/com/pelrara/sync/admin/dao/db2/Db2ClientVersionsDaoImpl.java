/*
 * Reads client version rows for the admin API through AdminClientVersionsSelect and counts the
 * rows that match. getAllClientVersions and findClientVersions turn URL query parameters into a
 * sort column, sort order, start and limit, each checked by Db2DaoImplUtil. Both also store their
 * search settings in instance fields. getClientVersionMaxRows reads those same fields to pick a
 * count query, so it reports the total for whatever search the most recent list call on this
 * instance ran. Failures reach the caller as a ClientVersionsDaoException with an error code: 500
 * for database and unexpected errors, or the validator's own code when a parameter is rejected.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.exceptions.ClientVersionsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dto.ClientVersions;
import com.pelrara.sync.db.AdminClientVersionsSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectClientAssignmentCount;
import com.pelrara.sync.db.queries.SelectClientTypeCount;
import com.pelrara.sync.db.queries.SelectClientVersionCount;
import com.pelrara.sync.db.queries.SelectIgnoreAndroidClientTypeCount;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 *
 * This class represents the DAO implementation specific to
 * CLIENT_VERSIONS table that is specific to DB2 DBMS. This class implements the methods of
 * {@link ClientVersionsDao} interface and has methods for reading
 * client versions from the CLIENT_VERSIONS table.
 * 
 */
public class Db2ClientVersionsDaoImpl implements ClientVersionsDao {  
	
	
	/**************** Instance variables ****************/
	private boolean exact = false;
	/**
	 * Search column, set by both list methods; getClientVersionMaxRows reads it to choose between
	 * the assignment count and the version count.
	 */
	private String field;
	/**
	 * Search text taken from the version or search parameter; while it is null, the count falls
	 * back to the unfiltered query.
	 */
	private String query;
	/**
	 * Client type filter, where -1 means no filter; only getAllClientVersions assigns it, and
	 * getClientVersionMaxRows checks it before any other filter.
	 */
	private int clientType = -1;

	/**
	 * Get a list of client versions (from CLIENT_VERSIONS table) in the database from the given range of rows.
	 * 
	 * @param queryParams - includes parameters used for specifying the search query and also includes range of rows.
	 * 
	 * @return List of client versions.
	 * 
	 */
	@Override
	public List<ClientVersions> getAllClientVersions(
			MultivaluedMap<String, String> queryParams) throws ClientVersionsDaoException {
		
		// Entry and exit tracing runs only at FINEST level, so the message is not built otherwise.
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 53, 0);
		}
		
		List<ClientVersions> clientVersions = null;
		
		try {
			// With no searchField the validator returns "version", so a later count for a version
			// filter uses the version query.
			field = Db2DaoImplUtil.validateClientVersionsQueryField(null);
			
			// Passing the parameters specified in the URL.
			if (null == queryParams   ||  queryParams.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 62, 0,
							"fetching all client versions from CLIENT_VERSIONS table");
				}
				// Defaults apply here: sort by clienttype ascending, start 0, limit 100; query
				// keeps whatever value an earlier call on this instance stored.
				clientVersions = AdminClientVersionsSelect.getArray(null, 
																Db2DaoImplUtil.validateClientVersionsVColName(null), 
																Db2DaoImplUtil.validateSortOrder(null), 
																Db2DaoImplUtil.validateStartIndex(null), 
																Db2DaoImplUtil.validateLimit(null),
																query, field, exact);
			} else {
				// A clienttype filter always forces exact matching; a non-numeric value makes
				// parseInt throw, and the generic catch reports that as 500.
				if (queryParams.containsKey("clienttype")) {
					exact = true;
					clientType = Integer.parseInt(queryParams.getFirst("clienttype"));
				}else{
					// Matching is exact only when the parameter reads true in any letter case; an
					// absent value or any other text means substring matching.
					exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
				}
				
				query = queryParams.getFirst("version");
				
				// The raw clienttype string goes to the select; each validator throws a
				// DaoException with code 102 on bad input, for example start=-5 or sortOrder=UP.
				clientVersions = AdminClientVersionsSelect.getArray(queryParams.getFirst("clienttype"), 
																Db2DaoImplUtil.validateClientVersionsVColName(queryParams.getFirst("sortFields")), 
																Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")),
																Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
																Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),
																query, field, exact);
			}
			
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 91, 0,
												"SQL error occured while fetching client versions from the database: ", e);
			}
			final ClientVersionsDaoException ude = new ClientVersionsDaoException (e);
			ude.setErrCode(500);
			throw ude;
		} catch(DaoException e){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 98, 0,
						"Syntax error occurred: ", e);
			}
			final ClientVersionsDaoException ude = new ClientVersionsDaoException (e.getMessage(), e);
			// Keeps the validator's code, such as 102, so a rejected parameter is not reported as
			// a server error.
			ude.setErrCode(e.getErrCode());
			throw ude;
		} catch(Exception e){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 105, 0,
						"Error while preparing list of client versions: ", e);
			}
			final ClientVersionsDaoException dde = new ClientVersionsDaoException(e);
			dde.setErrCode(500);
			throw dde;
		}
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getAllClientVersions", 110, 0);
		}
		
		return clientVersions;
	}

	/**
	 * Returns total number of client versions.
	 * 
	 * @return count
	 * 
	 */
	@Override
	public long getClientVersionMaxRows() {
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getClientVersionMaxRows", 124, 0);
		}
		
		String tempQuery = "";
		// Stays -1 if any count query throws, because both catches below only log the error.
		long count = -1;
		
		try {
			// An exact match passes the text unchanged; otherwise it is wrapped for a contains
			// match, so 9.0 becomes %9.0%.
			if(exact) {
				tempQuery = query;
			} else {
				tempQuery = "%" + query + "%";
			}
			
			// A client type filter takes priority over any version or assignment search.
			if(clientType != -1){
				count = SelectClientTypeCount.getOneRow(clientType).count;
			} else {
				// When there is no query, the wrapped text is ignored and the unfiltered count is
				// used.
				if(null != field && null != query) {
					if(field.equals("assignmentlist")) {
						count = SelectClientAssignmentCount.getOneRow(tempQuery).count;
					} else {
						count =SelectClientVersionCount.getOneRow(tempQuery).count;
					}
				} else {
					count = SelectIgnoreAndroidClientTypeCount.getOneRow().count;
				}
			}
			
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getClientVersionMaxRows", 162, 0,
						"SQL error occured while fetching client versions count from the database: ", e);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getClientVersionMaxRows", 167, 0,
						"SQL error occured while fetching client versions count from the database: ", e);
			}
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "getClientVersionMaxRows", 169, 0);
		}
		
		return count;
	}

	/**
	 * Searches a list of available client versions in the database based on the attribute 
	 * specified in searchField parameter.
	 * 
	 * @param queryParams - includes parameters used for specifying the search query and also includes range of rows.
	 * 
	 * @return List of client versions.
	 * 
	 */
	@Override
	public List<ClientVersions> findClientVersions(
			MultivaluedMap<String, String> queryParams) throws ClientVersionsDaoException {
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 185, 0);
		}
		
		// This empty list is replaced by the select result; every failure path throws instead of
		// returning it.
		List<ClientVersions> clientVersions = new ArrayList<ClientVersions>();
		try {
			String colName = null;
			// A missing or empty sortFields falls back to clienttype; a null queryParams map
			// throws here and the generic catch reports it as 500.
			if (null == queryParams.getFirst("sortFields") || queryParams.getFirst("sortFields").isEmpty()) {
				colName = "clienttype";
			}else{
				colName = queryParams.getFirst("sortFields");
			}		

			// Only version or assignmentlist are accepted, and anything else fails with code 102;
			// if no value is given, version is used.
			field = Db2DaoImplUtil.validateClientVersionsQueryField(queryParams.getFirst("searchField"));
			query = queryParams.getFirst("search");
			// field, query and exact remain set after this call, so a following
			// getClientVersionMaxRows counts the same search.
			exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 207, 0,
						"Exact match set to "+ exact +". "
						+ "Searching for client versions matching "+field+" = " + query);
			}

			// No client type filter is passed, so results are filtered only by field and query, in
			// the requested order and page.
			clientVersions = AdminClientVersionsSelect.getArray(null, 
													 Db2DaoImplUtil.validateClientVersionsVColName(colName),
													 Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")),
													 Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
													 Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),
													 query, field, exact);

		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 218, 0,
												"SQL error occured while fetching client versions from the database: ", e);
			}
			final ClientVersionsDaoException ude = new ClientVersionsDaoException (e);
			ude.setErrCode(500);
			throw ude;
		} catch(DaoException e){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 225, 0,
						"Syntax error occurred: ", e);
			}
			final ClientVersionsDaoException ude = new ClientVersionsDaoException (e.getMessage(), e);
			// Carries the validator's code through unchanged, matching getAllClientVersions.
			ude.setErrCode(e.getErrCode());
			throw ude;
		} catch(Exception e){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 232, 0,
						"Error while preparing list of client versions: ", e);
			}
			final ClientVersionsDaoException dde = new ClientVersionsDaoException(e);
			dde.setErrCode(500);
			throw dde;
		}
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", "Db2ClientVersionsDaoImpl", "findClientVersions", 237, 0);
		}
		
		return clientVersions;
	}

}
