/*
 * Stores and looks up approved applications for an organization in a Domino database. Each
 * operation opens the database through the dispatch thread data and builds a Notes formula search,
 * scoped to the REST request's organization id, over "ApprovedApps" documents. It then either
 * converts the matches into Application objects or creates, merges, updates or deletes documents.
 * Lookups collect results in the instance list approvedApps, then sort and page that list from the
 * sortOrder, sortFields, start and limit query parameters; getApprovedAppsMaxRows reports its
 * size. Writes that change a document refresh a per-OS-type timestamp in the default settings
 * document, and every public method ends by destroying the dispatch thread data.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.exceptions.ApprovedAppsDaoException;
import com.pelrara.sync.admin.dto.Application;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.MsgResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class NsfApprovedAppsDaoImpl implements ApprovedAppsDao {
	
	/**
	 * Database handle filled by initializeNSF at the start of each public operation and used by
	 * every search, document creation and settings write that follows in the same call.
	 */
	private Database ltDB = null;
	/**
	 * Result list shared by the lookup methods: conversion appends to it, the sort methods reorder
	 * it in place and restrictList pages it. No method here clears it, so entries added by earlier
	 * lookups on this instance stay in it.
	 */
	List<Application> approvedApps = new ArrayList<Application>();
	/**
	 * One formatter shared by all instances; updateApprovedAppsTimestamp formats under a lock on
	 * it because SimpleDateFormat keeps mutable state and is not thread-safe. Locale.ENGLISH keeps
	 * the output independent of the server's default locale.
	 */
	final static SimpleDateFormat appsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Obtains the database from the current dispatch thread data and checks that it is open;
	 * failures are caught here and logged at SEVERE level rather than passed to the caller.
	 */
	private void initializeNSF() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "initializeNSF", 52, 0, "LotusTraveler.nsf");
		try {
			// The empty first argument and the true flag are passed as they stand; the returned
			// handle replaces any earlier one in ltDB.
			ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);
			if(null == ltDB)
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "initializeNSF", 58, 0, "Unable to get LotusTraveler.nsf database");
			}
				
			
			if (!ltDB.isOpen()) {
				String errorMessage = "LotusTraveler.nsf is not yet opened";
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage);
				dae.setErrCode(500);
				throw dae;
			} 
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "initializeNSF", 72, 0, e);
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "initializeNSF", 74, 0, "LotusTraveler.nsf Initialized");
	}
	
	/**
	 * Lists every approved application of the request's organization, then sorts and pages the
	 * list from the query parameters. An empty result skips sorting and paging.
	 * ApprovedAppsDaoExceptions pass through with their own code; Notes failures and any other
	 * exception become code 500.
	 */
	@Override
	public List<Application> getAllApprovedApps(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		String errorMessage = "";
		DocumentCollection dc = null;
		String orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
		try {
			initializeNSF();
			// orgId is appended without quotes, so the formula compares it as a number, matching
			// the numeric orgID item createApprovedAppsDoc writes; for org 42 the query is Form =
			// "ApprovedApps" & orgID=42.
			String searchQuery = "Form = \"ApprovedApps\" & orgID=" + orgId;
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "getAllApprovedApps", 99, 0, "Searching for all approvedapps"
						+ " from LotusTraveler.nsf using " + searchQuery);
			dc = NsfUtils.multiSearch(ltDB, searchQuery);
			// The converter returns the approvedApps field itself, so this assignment keeps the
			// same list object.
			approvedApps = convertDocumentCollectionToApprovedApps(dc);
			ContentStore.recycleDominoObject(dc);
			if (!approvedApps.isEmpty()) {
				sortApprovedApps(queryParams);
				return restrictList(queryParams);
			}
		} catch(ApprovedAppsDaoException ade) {
			throw ade;
		} catch (NotesException e) {
			errorMessage = "Error searching in LotusTraveler.nsf for approved applications";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(
				"Unknown error occured while getting lists from NSF." + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			// Runs after success and failure alike and tears down the dispatch thread data from
			// which initializeNSF took ltDB, which is why each public method calls initializeNSF
			// again instead of reusing the handle.
			Dispatch.destroyDispatchThreadData();
		}
		return approvedApps;
	}
	
	/**
	 * Walks the collection in order, converting each document and appending it to approvedApps;
	 * documents whose conversion throws are left out silently. Any other error while walking
	 * becomes an ApprovedAppsDaoException with code 500.
	 */
	private List<Application> convertDocumentCollectionToApprovedApps(DocumentCollection dc)
			throws ApprovedAppsDaoException {
		try {
			int count = dc.getCount();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "convertDocumentCollectionToApprovedApps", 141, 0, count + " documents to convert into Approved apps");
			if (count > 0) {
				Document doc = dc.getFirstDocument();
				Document docTemp = null;
				while (null != doc) {
					try {
						approvedApps.add(convertDocToApplication(doc));
					} catch (ApprovedAppsDaoException e) {	// skip documents that cannot be converted
					}
					// The next document is fetched before doc is recycled because getNextDocument
					// uses the current document as its position.
					docTemp = dc.getNextDocument(doc);
					doc.recycle();
					doc = docTemp;
					docTemp = null;
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "convertDocumentCollectionToApprovedApps", 163, 0, "converted " + count + " documents to approved apps");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "convertDocumentCollectionToApprovedApps", 168, 0, "Error converting document collections to approved applications list.", e);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(
				"Error converting document collection to approved applications list: " + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		}
		return approvedApps;
	}
	/**
	 * Copies the appId, osType, appState, name, version, versionState and signature items into a
	 * new Application. Empty or null name, version, versionState and signature become the empty
	 * string; appId, osType and appState are copied as read. A failure is logged with the appId
	 * and osType read so far and rethrown as code 500.
	 */
	private Application convertDocToApplication(Document doc) throws ApprovedAppsDaoException {
		Application app = new Application();
		String appId = null;
		String osType = null;
		try {
			appId = doc.getItemValueString("appId");
			osType = doc.getItemValueString("osType");
			app.setAppId(appId);
			app.setOsType(osType);
			app.setAppState(doc.getItemValueString("appState"));
			String name = doc.getItemValueString("name");
			if (null != name && !name.isEmpty()) {
				app.setName(name);
			}
			else {
				app.setName("");
			}
			String version = doc.getItemValueString("version");
			if ( null != version && !version.isEmpty() ) {
				// Carriage returns are stripped so multi-line values use bare line feeds: a stored
				// "1.0\r\n2.0" becomes "1.0\n2.0". The signature below is treated the same way.
				app.setVersion(version.replaceAll("\r",""));
			}
			else {
				app.setVersion("");
			}
			String versionState = doc.getItemValueString("versionState");
			if ( null != versionState && !versionState.isEmpty() ) {
				app.setVersionState(versionState);
			}
			else {
				app.setVersionState("");
			}
			String signature = doc.getItemValueString("signature");
			if (null != signature && !signature.isEmpty()) {
				app.setSignature(signature.replaceAll("\r",""));
			}
			else {
				app.setSignature("");
			}
		} catch(Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "convertDocToApplication", 240, 0, "Error converting doc to Application: " + appId + " , " + osType, e);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(
				"Error converting doc to Application: " + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;			
		}
		return app;
	}
	/**
	 * Reads the first sortOrder and sortFields values, defaulting to ASC and appId. The order must
	 * be exactly ASC or DESC, case-sensitive; any other value, asc for example, leaves the list in
	 * conversion order.
	 */
	private void sortApprovedApps(MultivaluedMap<String, String> queryParams) throws Exception {
		String sortOrder = "ASC";
		String columnName = "appId";
		if (null != queryParams) {
			if (queryParams.containsKey("sortOrder")) {
				sortOrder = queryParams.getFirst("sortOrder");
			}
			if (queryParams.containsKey("sortFields")) {
				columnName = queryParams.getFirst("sortFields");
			}
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "sortApprovedApps", 267, 0, "Sorting approved apps in " + sortOrder + " order by columname =  " + columnName);
		if ("ASC".equals(sortOrder)) {
			sortApprovedAppsByCol(columnName);
		} else if ("DESC".equals(sortOrder)) {
			sortApprovedAppsByCol(columnName);
			Collections.reverse(approvedApps);
		}
	}

	/**
	 * Sorts approvedApps in place with null elements first. appId compares ignoring case, osType
	 * and appState compare case-sensitively, and name goes through RestUtil.compareNullStrings. A
	 * null column falls back to appId with null ids first. Any other column makes every pair
	 * equal; Collections.sort is stable, so the list keeps its order. An exception while comparing
	 * is logged at INFO and the request continues.
	 */
	private void sortApprovedAppsByCol(final String columnName) {
		try {
			Collections.sort(approvedApps, new Comparator<Application>() {
				@Override
				public int compare(Application a, Application b) {
					if (null == a) {
						if (null == b) {
							return 0;
						}
						else {
							return -1;
						}

					} else if (null == b) {
						return 1;
					} else {
						if (null != columnName) {
							if ("appId".equals(columnName)) {
								return a.getAppId().compareToIgnoreCase(b.getAppId());
							} else if ("osType".equals(columnName)) {
								return a.getOsType().compareTo(b.getOsType());
							} else if ("appState".equals(columnName)) {
								return a.getAppState().compareTo(b.getAppState());
							} else if ("name".equals(columnName)) {
								return RestUtil.compareNullStrings(a.getName(), b.getName());
							}

						} else {
							// if columnName is null, sort by appid in ascending order
							if (null == a.getAppId()) {
								if (null == b.getAppId())
								{
									return 0;
								}
								else
								{
									return -1;
								}

							} else if (null == b.getAppId()) {
								return 1;
							} else {
								return a.getAppId().compareToIgnoreCase(b.getAppId());
							}
						}
					}
					return 0;
				}
			});
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "sortApprovedAppsByCol", 347, 0, "Exception sorting apps, so the apps will be left unsorted", e);
		}
	}
	
	/**
	 * Paging applies only when both start and limit are present; otherwise the whole list is
	 * returned. Non-numeric values make Integer.parseInt throw NumberFormatException, which the
	 * callers turn into code 500.
	 */
	private List<Application> restrictList(MultivaluedMap<String, String> queryParams) throws Exception {
		if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
			int start = Integer.parseInt(queryParams.getFirst("start"));
			int limit = Integer.parseInt(queryParams.getFirst("limit"));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "restrictList", 358, 0, "Restricting approved apps data using start = " + start + " and limit = " + limit);
			return RestUtil.limitedList(start, limit, approvedApps);
		} else {
			return approvedApps;
		}
	}
	
	/**
	 * Searches on an arbitrary item: search gives the value, searchField the item name, and
	 * exact=true (any case) switches from a contains match to equality. appId and osType are
	 * passed as null, so a non-empty searchField selects getSearchQuery's item branches.
	 */
	@Override
	public List<Application> findApprovedApps(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		String errorMessage = "";
		try {
			initializeNSF();
			String query = queryParams.getFirst("search");
			String queryField = queryParams.getFirst("searchField");
			boolean exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
			DocumentCollection dc = findApplicationDocument(null, null, queryField, query, exact);
			// The return value is not kept because conversion fills the approvedApps field, which
			// the rest of the method uses.
			convertDocumentCollectionToApprovedApps(dc);
			ContentStore.recycleDominoObject(dc);
			if (!approvedApps.isEmpty()) {
				sortApprovedApps(queryParams);
				return restrictList(queryParams);
			}
		} catch(ApprovedAppsDaoException ade) {
			throw ade;
		} catch (NotesException e) {
			errorMessage = "Error searching in LotusTraveler.nsf for approved applications";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			errorMessage = "Unknown error occured while searching for approved applications.";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
		return approvedApps;
	}
	
	/**
	 * Looks up one application, or all applications of an OS type when appId is "*". A concrete
	 * appId with no match raises AdminConstants.ERR_NO_RECORD_EXIST with a message localized from
	 * the request's HTTP header. Notes errors fall into the generic branch with code 500.
	 */
	@Override
	public List<Application> getApplication(String appId, String osType, MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "getApplication", 437, 0, appId, osType, RestUtil.getQueryMapAsString(queryParams));
		String errorMessage = "";
		try {
			initializeNSF();
			// A concrete appId together with a non-null osType forces an exact match; otherwise
			// the exact query parameter decides. For appId "*", no searchField and no exact
			// parameter, the query becomes a contains match on osType.
			boolean exact = ((null != appId) && !"*".equals(appId) && (null != osType)) ? true
					: ("true".equalsIgnoreCase(queryParams
							.getFirst("exact")) ? true
							: false);
			String field = queryParams
					.getFirst("searchField");
			String query = queryParams
					.getFirst("search");
			DocumentCollection dc = findApplicationDocument(appId, osType, field, query, exact);
			// appId "*" never raises the missing-record error; an empty result then skips sorting
			// and paging.
			if (!"*".equals(appId) && dc.getCount() == 0) {
				Locale aLocale = RestUtil.getLocaleFromHttpHeader();
				errorMessage = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_RECORD_DOESNOT_EXIST, aLocale, appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(
						errorMessage);
				dae.setErrCode(AdminConstants.ERR_NO_RECORD_EXIST);
				throw dae;
			}
			convertDocumentCollectionToApprovedApps(dc);	
			ContentStore.recycleDominoObject(dc);
			if (!approvedApps.isEmpty()) {
				sortApprovedApps(queryParams);
				return restrictList(queryParams);
			}
		} catch (ApprovedAppsDaoException ade) {
			throw ade;
		} catch (Exception e) {
			errorMessage = "Unknown error occured while getting approved application"
					+ ".";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(
					errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
		return approvedApps;
	}
	


	/**
	 * Returns the size of the approvedApps field, so the figure reflects what earlier lookups on
	 * this instance collected rather than a fresh count from the database.
	 */
	@Override
	public long getApprovedAppsMaxRows(){
		return approvedApps.size();
	}
	/**
	 * Creates or merges, decided by an exact lookup on appId and osType. An existing document goes
	 * through updateApplication with appendSignVersion false, which also refreshes the timestamp;
	 * otherwise a new document is written and the OS type's timestamp is refreshed here.
	 */
	@Override
	public void createApplication(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		String errorMessage = "";
		try {
			// Check whether application exists
			initializeNSF();
			String appId = queryParams.getFirst("appId");
			String osType = queryParams.getFirst("osType");
			// Both appId and osType must match exactly, so the same appId with another osType
			// leads to a new document.
			DocumentCollection dc = findApplicationDocument(appId, osType, null, null, true);
			if ((null != dc && dc.getCount() != 0)) {
				updateApplication(queryParams, false);
			} else {
				createApprovedAppsDoc(queryParams);
				updateApprovedAppsTimestamp(osType);
			}
			ContentStore.recycleDominoObject(dc);
		} catch (ApprovedAppsDaoException ade) {
			throw ade;
		} catch(NotesException e) {
			errorMessage = "Error creating approved application in "
					+ "LotusTraveler.nsf";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			errorMessage = "Unknown error occured while creating approved application.";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}
	/**
	 * Runs the formula from getSearchQuery against ltDB and returns the matching collection for
	 * the caller to recycle. A Notes failure is logged at SEVERE level and rethrown as code 500
	 * carrying the Notes message.
	 */
	private DocumentCollection findApplicationDocument(String appId, String osType, String queryField, String queryValue,boolean exact) throws ApprovedAppsDaoException {
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "findApplicationDocument", 560, 0, appId, osType);
		DocumentCollection dc = null;
		try {
			dc = NsfUtils.multiSearch(ltDB, getSearchQuery(appId, osType, queryField, queryValue, exact)); 
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "findApplicationDocument", 566, 0, dc.getCount() + " document(s) matches for application id " + appId + " and OS type " + osType);
			return dc;
		} catch(NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "findApplicationDocument", 570, 0, "Error searching LotusTraveler.nsf for application id " + appId + " and OS type " + osType, ne);
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(ne.getMessage(), ne);
			dae.setErrCode(500);
			throw dae;
		}
	}

	// escapes backslashes and quotes so a value stays inside its formula string literal
	private static String escapeFormulaValue(String value) {
		if (null == value)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// refers to a document item by name through a formula string literal
	private static String formulaFieldReference(String fieldName) {
		// The item name travels as a quoted string literal instead of formula text; for
		// searchField name the result is @GetField("name").
		return "@GetField(\"" + escapeFormulaValue(fieldName) + "\")";
	}
	
	private String getSearchQuery(String appId, String osType, String queryField, String queryValue,boolean exact) {
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "getSearchQuery", 583, 0, appId, osType, queryField, queryValue);
		String orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
		String searchQuery = "";
		if (null != queryField && !queryField.isEmpty()) {
			if (null != osType && !osType.isEmpty()) {
				// With osType 1, searchField name, value Pay and org 42, exact gives Form =
				// "ApprovedApps" & osType = "1" & @GetField("name") = "Pay"& orgID=42; non-exact
				// replaces the equality with @Matches(@GetField("name"); "*Pay*").
				if (exact)
					searchQuery = "Form = \"ApprovedApps\" & osType = \""
							+ escapeFormulaValue(osType) + "\" & " + formulaFieldReference(queryField) + " = \""
							+ escapeFormulaValue(queryValue) + "\"& orgID"
							+ "=" + orgId;
				else
					searchQuery = "Form = \"ApprovedApps\" & osType = \""
							+ escapeFormulaValue(osType) + "\" & @Matches(" + formulaFieldReference(queryField) + "; \"*" + escapeFormulaValue(queryValue)
							+ "*\")&orgID=" + orgId;
			} else {
				if (exact)
					searchQuery = "Form = \"ApprovedApps\" & " + formulaFieldReference(queryField) + " = \""
							+ escapeFormulaValue(queryValue) + "\"& orgID"
							+ "=" + orgId;
				else
					searchQuery = "Form = \"ApprovedApps\" & @Matches(" + formulaFieldReference(queryField) + "; \"*" + escapeFormulaValue(queryValue)
							+ "*\")&orgID=" + orgId;
			}
		} else {
			// appId "*" or empty means no appId condition, leaving only the osType condition
			// below.
			if (!"*".equals(appId) && !appId.isEmpty()) {
				// For appId app1, osType 1 and org 42, exact gives Form = "ApprovedApps" & osType
				// = "1"& appId = "app1"& orgID=42; non-exact keeps the appId equality but tests
				// osType with @Matches(osType; "*1*"), which also accepts 10 or 21.
				if (exact)
					searchQuery = "Form = \"ApprovedApps\" & osType = \""
							+ escapeFormulaValue(osType) + "\"& appId"
							+ " = \"" + escapeFormulaValue(appId) + "\"& orgID"
							+ "=" + orgId;
				else
					searchQuery = "Form = \"ApprovedApps\" & orgID=" + orgId
									+ " & appId"
									+ " = \"" + escapeFormulaValue(appId) + "\" & @Matches(osType"
									+ "; \"*" + escapeFormulaValue(osType) + "*\")";
			} else {			
				if (exact)
					searchQuery = "Form = \"ApprovedApps\" & osType = \""
								+ escapeFormulaValue(osType) + "\"& orgID"
								+ "=" + orgId;
				else
					searchQuery = "Form = \"ApprovedApps\" & orgID=" + orgId 
								+ " & @Matches(osType"
								+ "; \"*" + escapeFormulaValue(osType) + "*\")";
			}
		}
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "getSearchQuery", 651, 0, searchQuery);
		return searchQuery;
	}

	
	// method to create application doc in nsf
	private void createApprovedAppsDoc(MultivaluedMap<String, String> queryParams) throws NotesException {
		String orgId = RestRequestThreadLocal.getTravelerRestContext()
				.getOrganizationId();
		String appId = queryParams.getFirst("appId");
		String osType = queryParams.getFirst("osType");
		String appStateFromQueryParam = queryParams.getFirst("appState");
		// appState starts as "0" when a non-empty appState was supplied and "1" otherwise. The
		// later copy of every query parameter overwrites it with the supplied value, so "1"
		// survives only when the appState key is absent.
		String appState = (null != appStateFromQueryParam && !appStateFromQueryParam.isEmpty()) 
				? "0" : "1";
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "createApprovedAppsDoc", 662, 0, appId, osType, orgId);
		Document approvedAppsDoc = null;
		try {
			// Form, orgID and appState are written before the query parameters, and the copy skips
			// Form and orgID keys, so callers cannot replace those two items. orgId must parse as
			// a long; otherwise NumberFormatException reaches createApplication's generic branch
			// as code 500.
			approvedAppsDoc = ltDB.createDocument();
			ContentStore.addDominoObject(approvedAppsDoc);
			ContentStore.recycleDominoObject(approvedAppsDoc.replaceItemValue("Form",
					"ApprovedApps"));
			ContentStore.recycleDominoObject(approvedAppsDoc.replaceItemValue("orgID",
					Long.parseLong(orgId)));
			ContentStore.recycleDominoObject(approvedAppsDoc.replaceItemValue("appState",
					appState));
			updateDocumentFromQueryParams(approvedAppsDoc, queryParams);
			// Runs the form's formulas on the new document; with raiseError false a validation
			// failure does not throw here.
			approvedAppsDoc.computeWithForm(false, false);
			// The universal id is read before save and used to fetch the saved document again
			// after the in-memory handle is recycled; the fetched handle is registered with
			// ContentStore.
			String unid = approvedAppsDoc.getUniversalID();
			approvedAppsDoc.save();
			ContentStore.recycleDominoObject(approvedAppsDoc);
			approvedAppsDoc = ltDB.getDocumentByUNID(unid);
			ContentStore.addDominoObject(approvedAppsDoc);
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "createApprovedAppsDoc", 685, 0, appId, osType, orgId);
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "createApprovedAppsDoc", 689, 0, "Failed to create approved applications doc in LotusTraveler.nsfapplication id " + appId + " and OS type " + osType);
			// Rethrown unchanged so createApplication maps it to its creation message.
			throw ne;
		}
	}

	/**
	 * The public update decodes the values and replaces the stored signature, version and
	 * versionState instead of merging into them.
	 */
	@Override
	public void updateApplication(MultivaluedMap<String, String> queryParams) throws ApprovedAppsDaoException {
		updateApplication(queryParams, true);
	}
	
	/**
	 * Changes only the first document of the lookup's collection; no match raises
	 * ERR_NO_RECORD_EXIST. After saving, the OS type's timestamp is refreshed.
	 */
	private void updateApplication(MultivaluedMap<String, String> queryParams, boolean appendSignVersion)
			throws ApprovedAppsDaoException {
		String appId = queryParams.getFirst("appId");
		String osType = queryParams.getFirst("osType");
		String errorMessage = "";
		Document applicationDoc = null;
		DocumentCollection approvedAppsDoc = null;
		try {
			initializeNSF();
			// exact is false here: appId must match exactly but osType only has to occur within
			// the stored osType, so osType 1 also finds a document with osType 10.
			approvedAppsDoc = findApplicationDocument(appId, osType, null, null, false);
			if (approvedAppsDoc.getCount() == 0) {
				Locale aLocale = RestUtil.getLocaleFromHttpHeader();
				errorMessage = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_RECORD_DOESNOT_EXIST, aLocale, appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage);
				dae.setErrCode(AdminConstants.ERR_NO_RECORD_EXIST);
				throw dae;
			}
			applicationDoc = approvedAppsDoc.getFirstDocument();
			updateDocumentFromQueryParams(applicationDoc, queryParams, appendSignVersion);
			// save comes before the handles are recycled, since a recycled document can no longer
			// be written.
			applicationDoc.save();
			ContentStore.recycleDominoObject(applicationDoc);
			ContentStore.recycleDominoObject(approvedAppsDoc);
			applicationDoc = null;
			updateApprovedAppsTimestamp(osType);

		} catch (ApprovedAppsDaoException ade) {
			throw ade;
		} catch (NotesException e) {
			errorMessage = "Error updating approved application from "
					+ "LotusTraveler.nsf";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			errorMessage = "Unknown error occured while getting updating application.";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}
	
	/**
	 * Stores the current time, formatted as yyyy-MM-dd HH:mm:ss, in the default settings document.
	 * osType "0" selects entry 3 of DevProfileConstants.ApprovedAppsTimestamp_Keys, and any other
	 * value, null included, selects entry 2.
	 */
	private void updateApprovedAppsTimestamp(String osType) throws NotesException, CAException {
		String now;
		synchronized (appsDateFormat) {
			now = appsDateFormat.format(new Date());
		}
		String settingsKey;
		if ("0".equals(osType))
			settingsKey = DevProfileConstants.ApprovedAppsTimestamp_Keys[3];
		else
			settingsKey = DevProfileConstants.ApprovedAppsTimestamp_Keys[2];
		Document defaultSettings = NSFDefaultSettingsImplUtil.getDefaultSettingsDocument(ltDB);
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateApprovedAppsTimestamp", 797, 0, "Updating ApprovedApps timestamp " + settingsKey + "=" + now);
		}
		NSFDefaultSettingsImplUtil.saveSetting(defaultSettings, settingsKey, now);
		ContentStore.recycleDominoObject(defaultSettings);
	}
	
	/**
	 * Writes name, signature, version and versionState from the query parameters. With
	 * appendSignVersion true, name, signature and version are decoded by RestUtil.getDecodedValue,
	 * and signature and version pass through StringUtil.removeDuplicateFromCsvString with a
	 * line-feed separator before replacing the stored value. With false, raw values are combined
	 * with the stored ones by RestUtil.mergeCommaSeparatedListRemovingDup. Any failure is wrapped
	 * with code 500.
	 */
	private void updateDocumentFromQueryParams (Document approvedAppsDoc,
			MultivaluedMap<String, String> queryParams,boolean appendSignVersion) throws ApprovedAppsDaoException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 807, 0, RestUtil.getQueryMapAsString(queryParams),RestRequestThreadLocal.getTravelerRestContext().getOrganizationId());
		String appId = queryParams.getFirst("appId");
		String osType = queryParams.getFirst("osType");
		String name = appendSignVersion? RestUtil.getDecodedValue(queryParams.getFirst("name")) : queryParams.getFirst("name");
		String signature = appendSignVersion ? RestUtil.getDecodedValue(queryParams.getFirst("signature")) : queryParams.getFirst("signature");
		String version = appendSignVersion ? RestUtil.getDecodedValue(queryParams.getFirst("version")) : queryParams.getFirst("version");
		String versionState = queryParams.getFirst("versionState");
		try {			
			// An absent or empty name leaves the stored name alone; a given name is stored
			// trimmed.
			if(null != name && !name.isEmpty()){
				ContentStore.recycleDominoObject(approvedAppsDoc.replaceItemValue("name", name.trim()));
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 829, 0, 
						"Updating name for app id=" + appId + " and ostype=" + osType
							+ " : oldName=" + approvedAppsDoc.getItemValueString("name")
							+ " ; newName=" + name.trim());
				
			}
			// A signature that is empty or basically empty after trimming leaves the stored
			// signature untouched; unlike version, it cannot be cleared this way.
			if (null != signature && !signature.isEmpty() && !StringUtil.isBasicallyEmpty(signature.trim())) {
				// The stored signature is read before any write so the merge and the log see the
				// previous value; a null read becomes the empty string.
				String oldSig = (approvedAppsDoc
						.getItemValueString("signature") == null) ? ""
						: approvedAppsDoc
								.getItemValueString("signature");
				if (!appendSignVersion) {
					String newSig = RestUtil.mergeCommaSeparatedListRemovingDup(oldSig,	signature);
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("signature", newSig.trim())));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 842, 0, 
							"Updating signature for app id=" + appId + " and ostype=" + osType
								+ " : oldSignature=" + oldSig + " ; newSignature=" + newSig.trim());
				}
				else {
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("signature", StringUtil.removeDuplicateFromCsvString(signature.trim(), "\n").trim())));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 849, 0, 
							"Updating signature for app id=" + appId + " and ostype=" + osType
								+ " : oldSignature=" + oldSig + " ; newSignature=" + StringUtil.removeDuplicateFromCsvString(signature.trim(), "\n").trim());
				}
			}
			
			// Read before the branches so the merge and the logs see the previous version.
			String oldVer =  (approvedAppsDoc.getItemValueString("version") == null) ? "" : approvedAppsDoc.getItemValueString("version");
			if (null != version && !version.isEmpty()) {
				String ver = version;
				if (!appendSignVersion) {
					String newVer = RestUtil.mergeCommaSeparatedListRemovingDup(oldVer, ver);
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("version",	newVer.trim())));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 867, 0,
							"Updating version for app id=" + appId + " and ostype=" + osType
								+ " : oldVersion=" + oldVer
								+ " ; newVersion=" + newVer.trim());
				}
				else {
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("version",	StringUtil.removeDuplicateFromCsvString(ver.trim(), "\n").trim())));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 874, 0,
							"Updating version for app id=" + appId + " and ostype=" + osType
								+ " : oldVersion=" + oldVer
								+ " ; newVersion=" + StringUtil.removeDuplicateFromCsvString(ver.trim(), "\n").trim());
				}
			} else {
				// Only an empty version string reaches this clear, and only when
				// StringUtil.isBasicallyEmpty accepts it; a null version changes nothing, and
				// whitespace such as two spaces takes the non-empty branch above.
				if (null != version && StringUtil.isBasicallyEmpty(version)) {
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("version", "")));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 882, 0,
							"Clearing version for app id=" + appId + " and ostype=" + osType
								+ " : oldVersion=" + oldVer + " ; newVersion=");
				}
			}
			// versionState is written only on the public update path; with appendSignVersion false
			// a supplied versionState is ignored.
			if (null != versionState && !versionState.isEmpty()) {
				String oldVersionState = approvedAppsDoc.getItemValueString("versionState");
				if (appendSignVersion) {
					ContentStore.recycleDominoObject((approvedAppsDoc.replaceItemValue("versionState", versionState)));
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 893, 0, 
							"Updating version state for app id=" + appId + " and ostype=" + osType
								+ " : oldVersionState=" + oldVersionState + " ; newVersionState=" + versionState);
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "updateDocumentFromQueryParams", 901, 0, "Error occured while updating application: " + appId, e);
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		}
	}
	
	/**
	 * Copies every query parameter into an item of the same name, first value only and trimmed,
	 * with a missing value stored as the empty string. Null or empty keys and keys equal to orgID
	 * or Form, ignoring case, are skipped, so the items written first in createApprovedAppsDoc
	 * keep their values.
	 */
	private void updateDocumentFromQueryParams (Document approvedAppsDoc, MultivaluedMap<String, String> queryParams) throws NotesException {
		Set<?> set = queryParams.entrySet();
		Iterator<?> it = set.iterator();

		while (it.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			String key = (String) entry.getKey();
			if (null != key && !key.isEmpty() && !"orgID".equalsIgnoreCase(key) && !"Form".equalsIgnoreCase(key)) {
				String value = queryParams.getFirst(key);
				value = (null == value) ? "" : value;
				ContentStore.recycleDominoObject(approvedAppsDoc.replaceItemValue(key,
						value.trim()));
			}
		}
	}
	/**
	 * Deletes every document an exact appId and osType lookup finds, so duplicates go together. No
	 * match raises ERR_NO_RECORD_EXIST; a real removal refreshes the OS type's timestamp.
	 */
	@Override
	public void deleteApplication(MultivaluedMap<String, String> queryParams) throws ApprovedAppsDaoException {
		String appId = queryParams.getFirst("appId");
		String osType = queryParams.getFirst("osType");
		boolean appRemoved = false;
		String errorMessage = "";
		Document applicationDoc = null;
		DocumentCollection approvedAppsDoc = null;
		try {
			initializeNSF();
			approvedAppsDoc = findApplicationDocument(appId, osType, null, null, true);
			// With several matches, the next document is fetched before the current one is taken
			// out of the collection and removed, since the walk needs it as the position.
			// remove(true) deletes even when the document was changed elsewhere after being
			// opened.
			if (approvedAppsDoc.getCount() > 1) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "deleteApplication", 955, 0, "multiple application documents were found for application " + appId + " and osType " + osType);
				Document doc = approvedAppsDoc.getFirstDocument();
				Document docTemp = null; 
				while(null != doc){	// delete the first one through the last one even if there are multiple documents
					ContentStore.addDominoObject(doc);
					docTemp = approvedAppsDoc.getNextDocument(doc);
					approvedAppsDoc.deleteDocument(doc);
					ContentStore.deletingDominoItem(doc);
					doc.remove(true);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "deleteApplication", 965, 0, "Deleted document for application" + appId + ", ostype " + osType);
					doc.recycle();		
					doc = docTemp;
					docTemp = null;
					appRemoved = true;
				}
			} else if (approvedAppsDoc.getCount() == 1) {
				applicationDoc = approvedAppsDoc.getFirstDocument();
				if (null != applicationDoc) {
					ContentStore.addDominoObject(applicationDoc);
					approvedAppsDoc.deleteDocument(applicationDoc);
					ContentStore.deletingDominoItem(applicationDoc);
					applicationDoc.remove(true);
					ContentStore.recycleDominoObject(applicationDoc);
					applicationDoc = null;
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "deleteApplication", 985, 0, "Deleted record for application" + appId + ", ostype " + osType);
					appRemoved = true;
				}
			} else {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfApprovedAppsDaoImpl", "deleteApplication", 991, 0, "No record to delete for application" + appId + ", ostype " + osType);
				Locale aLocale = RestUtil.getLocaleFromHttpHeader();
				errorMessage = MsgResource.getApiMessage(APIMsgID.API_APPLICATION_RECORD_DOESNOT_EXIST, aLocale, appId, osType);
				ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage);
				dae.setErrCode(AdminConstants.ERR_NO_RECORD_EXIST);
				throw dae;
			}
			ContentStore.recycleDominoObject(approvedAppsDoc);
			// The timestamp moves only after at least one document was actually deleted.
			if (appRemoved) {
				updateApprovedAppsTimestamp(osType);
			}
		} catch (ApprovedAppsDaoException ade) {
			throw ade;
		} catch (NotesException e) {
			errorMessage = "Error deleting approved application from LotusTraveler.nsf";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			errorMessage = "Unknown error occured while deleting application.";
			ApprovedAppsDaoException dae = new ApprovedAppsDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}

}
