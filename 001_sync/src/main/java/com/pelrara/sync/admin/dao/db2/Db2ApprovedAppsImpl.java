/*
 * Stores and reads an organisation's approved applications, keyed by app id and OS type, through
 * query classes, and turns query failures into ApprovedAppsDaoException with an error code. Each
 * call reads the organisation id from the REST request thread-local and parses it to a long for
 * every query. The listing calls keep their search settings (exact flag, search field, search
 * text, OS type) in instance fields, and getApprovedAppsMaxRows builds its count from them, so a
 * count matches the listing made just before it on the same instance. Create inserts a new row or
 * falls through to a merging update, while update and delete first require the row to exist. Every
 * successful write then stores the database's current time as an approved-apps timestamp setting.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.exceptions.ApprovedAppsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.Application;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.db.AdminApplicationsSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteFromApprovedApp;
import com.pelrara.sync.db.queries.InsertApprovedApp;
import com.pelrara.sync.db.queries.SelectApprovedAppsAppIdCount;
import com.pelrara.sync.db.queries.SelectApprovedAppsAppStateCount;
import com.pelrara.sync.db.queries.SelectApprovedAppsNameCount;
import com.pelrara.sync.db.queries.SelectApprovedAppsOsTypeCount;
import com.pelrara.sync.db.queries.SelectApprovedAppsWithAppidAndOSType;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.UpdateApprovedAppWithName;
import com.pelrara.sync.db.queries.UpdateApprovedAppWithSignature;
import com.pelrara.sync.db.queries.UpdateApprovedAppWithVersion;
import com.pelrara.sync.db.queries.UpdateApprovedAppWithVersionState;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.MsgResource;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.MultivaluedMap;

/**
 * This class implements ApprovedAppsDao interface and provides facility to perform CRUD operation 
 * for approved apps.
 */
public class Db2ApprovedAppsImpl implements ApprovedAppsDao {

	/**
	 * These fields carry the search of the latest listing call over to getApprovedAppsMaxRows.
	 * They are overwritten per call and never reset, so a call without searchField keeps the field
	 * and text left by an earlier call.
	 */
	private boolean exact = false;
	private String orgID = "0";
	private String osType="";
	/**
	 * The default search field is appId, which is also the count used for any field name the count
	 * does not recognise.
	 */
	private String field = "appId";
	/**
	 * The default search text is "%%", which the count also uses as its match-anything pattern
	 * when no search text is set.
	 */
	private String query = "%%";
	
	@Override
	public List<Application> getAllApprovedApps(
			MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "getAllApprovedApps", 73, 0, RestUtil
							.getQueryMapAsString(queryParams));
		}
		// Only "true", in any letter case, turns exact matching on. An absent parameter gives
		// null, and equalsIgnoreCase(null) is false.
		exact = "true"
				.equalsIgnoreCase(queryParams.getFirst("exact"));
		// The OS type is cleared so that a following count covers every OS type, because
		// getApprovedAppsMaxRows turns an empty OS type into "%%".
		osType = "";
		orgID = RestRequestThreadLocal.getTravelerRestContext()
		.getOrganizationId();
		// The search text is taken only together with searchField. When searchField is given
		// without search, query becomes null, and the count then matches everything.
		if (null != queryParams.getFirst("searchField")) {
			field = queryParams
					.getFirst("searchField");
			query = queryParams.getFirst("search");
		}
		List<Application> applications = null;
		try {
			// Sort order, start index and limit pass through the Db2DaoImplUtil validators first.
			// The final argument is null here, where getApplication passes its OS type.
			applications = AdminApplicationsSelect
					.getArray(
							queryParams.getFirst("sortFields"),
							Db2DaoImplUtil
									.validateSortOrder(queryParams
											.getFirst("sortOrder")),
							Db2DaoImplUtil
									.validateStartIndex(queryParams
											.getFirst("start")),
							Db2DaoImplUtil
									.validateLimit(queryParams
											.getFirst("limit")), query, field,
							exact, Long.parseLong(orgID), null);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getAllApprovedApps", 92, 0,
						"SQL error occured while fetching applications from the database: ",
						e);
			}
			// A database failure is reported with code 500.
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		} catch (DaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getAllApprovedApps", 99, 0,
						"Syntax error occurred: ", e);
			}
			// A DaoException keeps its own error code rather than being flattened to 500.
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(e.getErrCode());
			throw aade;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getAllApprovedApps", 106, 0,
						"Unexpected error occured while preparing list of all applications: ",
						e);
			}
			// Anything else is reported as 500. This includes a NumberFormatException when the
			// organisation id is not numeric.
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;

		}

		return applications;
	}
	
	@Override
	public List<Application> findApprovedApps(
			MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		// Functionality is same as getAllApprovedApps()
		return this.getAllApprovedApps(queryParams);
	}

	
	@Override
	public List<Application> getApplication(String appId, String osTypeValue,
			MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		// setting global OS type for future use.
		osType = osTypeValue;
		// The list is created here so the single-app branch can add its one row to it.
		List<Application> applications = new ArrayList<Application>();
		orgID = RestRequestThreadLocal.getTravelerRestContext()
				.getOrganizationId();
		exact = "true"
				.equalsIgnoreCase(queryParams.getFirst("exact"));
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "getApplication", 149, 0, appId, osTypeValue, orgID, RestUtil
							.getQueryMapAsString(queryParams));
		}
		if (null != queryParams.getFirst("searchField")) {
			field = queryParams.getFirst("searchField");
			query = queryParams.getFirst("search");
		}

		try {

			// A null, empty or "*" app id lists the organisation's apps for the given OS type with
			// paging and search. Any other id is looked up as a single row, so appId "*" with OS
			// type "1" takes the list branch.
			if (null == appId || appId.isEmpty() || "*".equals(appId)) {
			
				applications = AdminApplicationsSelect
						.getArray(
								queryParams.getFirst("sortFields"),
								Db2DaoImplUtil
										.validateSortOrder(queryParams
												.getFirst("sortOrder")),
								Db2DaoImplUtil
										.validateStartIndex(queryParams
												.getFirst("start")),
								Db2DaoImplUtil
										.validateLimit(queryParams
												.getFirst("limit")), query,
								field, exact, Long.parseLong(orgID), osTypeValue);
			} else {

				// If appId is present in the query, then query should use this
				// appid for searching
				field = "appId";
				// The search is pointed at this app id so a later count follows it. With exact
				// false the count pattern becomes "%" + appId + "%", so appId "mail" is counted as
				// "%mail%".
				query = appId;

				SelectApprovedAppsWithAppidAndOSType.ResultRow rr = SelectApprovedAppsWithAppidAndOSType
						.getOneRow(appId, osTypeValue, Long.parseLong(orgID));
				if (null == rr) {
					// A missing row is reported with ERR_NO_RECORD_EXIST and a localised message
					// naming the app id and OS type.
					ApprovedAppsDaoException aade = new ApprovedAppsDaoException(
							MsgResource
									.getApiMessage(
											APIMsgID.API_APPLICATION_RECORD_DOESNOT_EXIST,
											RestUtil.getLocaleFromHttpHeader(),
											appId, osTypeValue));
					aade.setErrCode(AdminConstants.ERR_NO_RECORD_EXIST);
					throw aade;
				}

				// The row's columns are copied one to one into a new Application, which becomes
				// the list's only element.
				Application app = new Application();

				app.setAppId(rr.appId);
				app.setOsType(rr.osType);
				app.setName(rr.name);
				app.setSignature(rr.signature);
				app.setAppState(rr.appState);
				app.setVersion(rr.version);
				app.setVersionState(rr.versionState);

				applications.add(app);
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getApplication", 198, 0,
						"SQL error occured while fetching applications from the database: ",
						e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		} catch (NumberFormatException e) {
			// Parsing a non-numeric organisation id ends here with code 102 and a message naming
			// that id. This is unlike createApplication, where the same failure becomes 500.
			ApprovedAppsDaoException daoE = new ApprovedAppsDaoException(
					MsgResource.getApiMessage(APIMsgID.API_APPLICATION_ORGID_DOESNOT_EXIST,
							RestUtil.getLocaleFromHttpHeader(), orgID), e);
			daoE.setErrCode(102);
			throw daoE;
		} catch (ApprovedAppsDaoException ade) {
			// The not-found exception is rethrown as is, because the generic catch below would
			// otherwise wrap it with code 500.
			throw ade;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getApplication", 216, 0,
						"Unexpected error occured while creating application: ",
						e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;

		}

		return applications;
	}


	@Override
	public long getApprovedAppsMaxRows() {
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "getApprovedAppsMaxRows", 233, 0,
					Boolean.toString(exact), orgID, field, query, osType);
		}

		// The count stays 0 when the organisation id cannot be parsed, because the
		// NumberFormatException handler below only logs a warning.
		long count = 0;
		String tempQuery = "";
		// The "%%" replacement is written back into the osType field, so it stays set until a
		// listing call assigns the field again.
		if(null==osType || osType.isEmpty())
			osType="%%";
		// The search text is used as is for appState or exact searches, and is otherwise wrapped
		// in % on both sides. Field "name" with text "mail" and exact false gives "%mail%". Field
		// "appState" with text "1" stays "1". A null or empty text gives "%%".
		if (null != query && !query.isEmpty()) {
			if (field.equals("appState") || exact)
				tempQuery = query;
			else
				tempQuery = "%" + query + "%";
		} else
			tempQuery = "%%";

		try {
			// Each known field has its own count query. The osType count takes no OS type filter,
			// and any unknown field name falls back to the appId count.
			if (field.equals("appId")) {
				count = SelectApprovedAppsAppIdCount.getOneRow(tempQuery,
						Long.parseLong(orgID), osType).count;
			} else if (field.equals("name")) {
				count = SelectApprovedAppsNameCount.getOneRow(tempQuery,
						Long.parseLong(orgID), osType).count;
			} else if (field.equals("osType")) {
				count = SelectApprovedAppsOsTypeCount.getOneRow(tempQuery,
						Long.parseLong(orgID)).count;
			} else if (field.equals("appState")) {
				count = SelectApprovedAppsAppStateCount.getOneRow(tempQuery,
						Long.parseLong(orgID), osType).count;
			} else {
				count = SelectApprovedAppsAppIdCount.getOneRow(tempQuery,
						Long.parseLong(orgID), osType).count;
			}
		} catch (NumberFormatException nfe) {

			// The message names the pattern and field that failed, but it is only logged as a
			// warning and no exception reaches the caller.
			String msg = MsgResource
					.getApiMessage(
							APIMsgID.API_GENERAL_INVALID_SEARCH_PARAMETER_VALUE,
							RestUtil.getLocaleFromHttpHeader(), tempQuery, field);

			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getApprovedAppsMaxRows", 284, 0, msg);
			}
		} catch (DBConnectionsAllUsedException e) {
			// count parameter is set to -1 when such error occur
			count = -1L;
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getApprovedAppsMaxRows", 291, 0,
						"DBConnectionsAllUsedException while fetching users from the database so setting the count to -1.",
						e);
			}
		} catch (PersistenceException e) {
			// count parameter is set to -1 when such error occur
			count = -1L;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "getApprovedAppsMaxRows", 298, 0,
						"SQL error occured while fetching users from the database so setting the count to -1.",
						e);
			}
		}

		// The logged count can be a match count, 0 after a parse failure, or -1 after a database
		// failure.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "getApprovedAppsMaxRows", 300, 0,
					"Application count for this query is " + count);
		}

		return count;
	}

	
	@Override
	public void createApplication(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		
		// The organisation id is refreshed before searchForApplication, which reads the field
		// rather than a parameter.
		orgID = RestRequestThreadLocal.getTravelerRestContext()
				.getOrganizationId();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "createApplication", 316, 0, RestUtil
							.getQueryMapAsString(queryParams), orgID);
		}
		
		// The parameters are used raw here. Only the public update path decodes name, signature
		// and version through RestUtil.getDecodedValue.
		String appId = queryParams.getFirst("appId");
		String osTypeValue = queryParams.getFirst("osType");
		String name = queryParams.getFirst("name");
		String signature = queryParams.getFirst("signature");
		String version = queryParams.getFirst("version");
		String versionState = queryParams.getFirst("versionState");
		String appStateFromQueryParam = queryParams.getFirst("appState");
		// An absent or empty appState becomes "1"; a supplied value is stored as given.
		String appState = null == appStateFromQueryParam || appStateFromQueryParam.isEmpty() ? "1" : appStateFromQueryParam;
		
		try {
			// Passing true makes the lookup return an empty array instead of throwing when the app
			// is not yet stored.
			SelectApprovedAppsWithAppidAndOSType.ResultRow[] rr = searchForApplication(appId, osTypeValue, true);
			
			if (rr.length == 0) {
				// A null name, signature or version is stored as "", with signature and version
				// trimmed, and a null versionState is stored as "0". An unparseable organisation
				// id lands in the generic catch as code 500.
				InsertApprovedApp.execute(appId, osTypeValue, name ==null? "" : name, signature ==null? "" :signature.trim(), appState, version == null ? "" : version.trim(), Long.parseLong(orgID), versionState == null ? "0" : versionState);
				// The timestamp is written here only for the insert, because the update path
				// records its own timestamp.
				this.updateApprovedAppsTimestamp(osTypeValue);
			} else {
				// call update application
				updateApplication(queryParams, false);
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "createApplication", 347, 0,
						"SQL error occured while creating application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		} catch (ApprovedAppsDaoException ade) {
			// An exception from the update path or the lookup keeps its code, such as
			// ERR_NO_RECORD_EXIST.
			throw ade;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "createApplication", 358, 0,
						"Unexpected error occured while creating application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		}
		
	}

	
	/**
	 * Fetches every stored row for the app id and OS type in the current organisation, which is
	 * read from the orgID field, so callers must set that field first. With isForCreate false an
	 * empty result throws ERR_NO_RECORD_EXIST, so those callers can rely on rr[0] existing.
	 */
	private SelectApprovedAppsWithAppidAndOSType.ResultRow[] searchForApplication(
			String appId, String osTypeValue, boolean isForCreate) throws ApprovedAppsDaoException, NumberFormatException, PersistenceException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "searchForApplication", 370, 0, appId, osTypeValue, isForCreate);
		}

		SelectApprovedAppsWithAppidAndOSType.ResultRow[] rr = SelectApprovedAppsWithAppidAndOSType
				.getArray(appId, osTypeValue, Long.parseLong(orgID));
		if (rr.length == 0 && !isForCreate) {
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(
					MsgResource
							.getApiMessage(
									APIMsgID.API_APPLICATION_RECORD_DOESNOT_EXIST,
									RestUtil.getLocaleFromHttpHeader(),
									appId, osTypeValue));
			aade.setErrCode(AdminConstants.ERR_NO_RECORD_EXIST);
			throw aade;
		}

		return rr;
	}
	
	@Override
	public void updateApplication(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		// The public update passes true. Values are decoded, signature and version replace the
		// stored lists, and versionState may be written.
		updateApplication(queryParams, true);
	}
	
	/**
	 * False comes only from createApplication for an app that already exists. Signature and
	 * version are then merged into the stored lists, and versionState is not written.
	 */
	private void updateApplication(MultivaluedMap<String, String> queryParams, boolean appendSignVersion)
			throws ApprovedAppsDaoException {

		orgID = RestRequestThreadLocal.getTravelerRestContext()
				.getOrganizationId();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "updateApplication", 402, 0, RestUtil
							.getQueryMapAsString(queryParams), orgID);
		}

		String appId = queryParams.getFirst("appId");
		String osTypeValue = queryParams.getFirst("osType");

		// Name, signature and version are decoded only on the public path. versionState is always
		// taken raw.
		String name = appendSignVersion ? RestUtil.getDecodedValue(queryParams.getFirst("name")) : queryParams.getFirst("name");
		String signature = appendSignVersion ? RestUtil.getDecodedValue(queryParams.getFirst("signature")) : queryParams.getFirst("signature");
		String version = appendSignVersion ? RestUtil.getDecodedValue(queryParams.getFirst("version")) : queryParams.getFirst("version");
		String versionState = queryParams.getFirst("versionState");

		try {
			// The lookup throws when the row is missing, so every rr[0] below refers to an
			// existing record.
			SelectApprovedAppsWithAppidAndOSType.ResultRow[] rr = searchForApplication(appId, osTypeValue, false);
			
			// A null or empty name leaves the stored name unchanged.
			if (null != name && !name.isEmpty()) {
				UpdateApprovedAppWithName.execute(name.trim(), appId, osTypeValue, Long.parseLong(orgID));
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
							"Db2ApprovedAppsImpl", "updateApplication", 424, 0, "Updating name for app id="
									+ appId + " and ostype=" + osTypeValue
									+ " : oldName=" + rr[0].name
									+ " ; newName=" + name.trim());
				}
			}
			
			if (null != signature && !signature.isEmpty()) {
				// A signature that StringUtil.isBasicallyEmpty accepts is ignored. Unlike version,
				// a signature can never be cleared through this method.
				if (!StringUtil.isBasicallyEmpty(signature)) {
					// A null stored signature is treated as "" so that the merge has a string to
					// combine with.
					String oldSig = rr[0].signature == null ? ""
							: rr[0].signature;
					if(!appendSignVersion){
						// On the create path RestUtil.mergeCommaSeparatedListRemovingDup combines
						// the stored and new signatures instead of overwriting them.
						String newSig = RestUtil
								.mergeCommaSeparatedListRemovingDup(oldSig,
										signature);
						UpdateApprovedAppWithSignature.execute(newSig.trim(),
								appId, osTypeValue, Long.parseLong(orgID));
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.admin.dao.db2",
									"Db2ApprovedAppsImpl", "updateApplication",
									435, 0, "Updating signature for app id="
											+ appId + " and ostype="
											+ osTypeValue
											+ " : oldSignature="
											+ rr[0].signature
											+ " ; newSignature="
											+ newSig.trim());
						}
	
					} else {
						// On the public path the new value replaces the stored one after
						// duplicates are removed with "\n" as the separator.
						UpdateApprovedAppWithSignature.execute(StringUtil
								.removeDuplicateFromCsvString(
										signature.trim(), "\n")
										.trim(), appId, osTypeValue,
								Long.parseLong(orgID));
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.admin.dao.db2",
									"Db2ApprovedAppsImpl", "updateApplication",
									443, 0, "Updating signature for app id="
											+ appId + " and ostype="
											+ osTypeValue
											+ " : oldSignature="
											+ rr[0].signature
											+ " ; newSignature="
											+ StringUtil
											.removeDuplicateFromCsvString(
													signature.trim(), "\n")
													.trim());
						}
					}
				}
			}
			
			// The stored version is needed only for the merge on the create path, with null read
			// as "".
			String oldVer = rr[0].version == null ? ""	: rr[0].version;
			// A non-empty version is merged on the create path or replaced on the public path, the
			// same way as the signature.
			if (null != version && !version.isEmpty()) {
				if(!appendSignVersion){
					String newVer = RestUtil.mergeCommaSeparatedListRemovingDup(
							oldVer, version);
					UpdateApprovedAppWithVersion.execute(
							newVer.trim(), appId, osTypeValue,
							Long.parseLong(orgID));
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
								"Db2ApprovedAppsImpl", "updateApplication", 455, 0,
								"Updating version for app id=" + appId
										+ " and ostype=" + osTypeValue
										+ " : oldVersion=" + rr[0].version
										+ " ; newVersion=" + newVer.trim());
					}
				} else {
					UpdateApprovedAppWithVersion.execute(
							StringUtil.removeDuplicateFromCsvString(
									version.trim(), "\n").trim(),
							appId, osTypeValue, Long.parseLong(orgID));

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
								"Db2ApprovedAppsImpl", "updateApplication", 463, 0,
								"Updating version for app id=" + appId
										+ " and ostype=" + osTypeValue
										+ " : oldVersion=" + rr[0].version
										+ " ; newVersion="
										+ StringUtil.removeDuplicateFromCsvString(
												version.trim(), "\n").trim());
					}
				}
				
			} else if (null != version && StringUtil.isBasicallyEmpty(version)) {
				// This branch is reached only for a non-null empty version, and it clears the
				// stored version. A null version leaves the stored one alone.
				UpdateApprovedAppWithVersion.execute("", appId, osTypeValue, Long.parseLong(orgID));

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
							"Db2ApprovedAppsImpl", "updateApplication", 471, 0,
							"Clearing version for app id=" + appId
									+ " and ostype=" + osTypeValue
									+ " : oldVersion=" + rr[0].version
									+ " ; newVersion=");
				}
			}

			// Update version state only when it is given and values are not merged
			if (null != versionState
					&& !versionState.isEmpty() && appendSignVersion) {
				UpdateApprovedAppWithVersionState.execute(versionState, appId,
						osTypeValue, Long.parseLong(orgID));

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
							"Db2ApprovedAppsImpl", "updateApplication", 478, 0,
							"Updating version state for app id=" + appId
									+ " and ostype=" + osTypeValue
									+ " : oldVersionState="
									+ rr[0].versionState
									+ " ; newVersionState=" + versionState);
				}
			}
			
			// The timestamp is written after every successful update, even when no parameter
			// caused a column to change.
			this.updateApprovedAppsTimestamp(osTypeValue);
			
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "updateApplication", 487, 0,
						"SQL error occured while updating application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		} catch (ApprovedAppsDaoException ade) {
			// ERR_NO_RECORD_EXIST from the lookup is rethrown unchanged rather than wrapped as
			// 500.
			throw ade;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "updateApplication", 498, 0,
						"Unexpected error occured while updating application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		}
	}

	
	@Override
	public void deleteApplication(MultivaluedMap<String, String> queryParams)
			throws ApprovedAppsDaoException {
		orgID = RestRequestThreadLocal.getTravelerRestContext()
				.getOrganizationId();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "deleteApplication", 517, 0, RestUtil
							.getQueryMapAsString(queryParams), orgID);
		}
		
		String appId = queryParams.getFirst("appId");
		String osTypeValue = queryParams.getFirst("osType");

		try {
			// The existence check runs first, so deleting an unknown app reports
			// ERR_NO_RECORD_EXIST.
			searchForApplication(appId, osTypeValue, false);
			DeleteFromApprovedApp.execute(appId, osTypeValue,
					Long.parseLong(orgID));
			
			// The timestamp is written only after the delete succeeds.
			this.updateApprovedAppsTimestamp(osTypeValue);
			
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "deleteApplication", 530, 0,
						"SQL error occured while deleting application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		} catch (ApprovedAppsDaoException ade) {
			throw ade;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
						"Db2ApprovedAppsImpl", "deleteApplication", 541, 0,
						"Unexpected error occured while deleting application: ", e);
			}
			ApprovedAppsDaoException aade = new ApprovedAppsDaoException(e);
			aade.setErrCode(500);
			throw aade;
		}
	}
	
	//////////////////////
	// Utility (and misc)
	/////////////////////
	
	static final SimpleDateFormat appsDateFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Records the time of the latest approved-apps change as a setting. It uses the database's
	 * clock from SelectCheckPrimary, not the JVM's, and formats it as yyyy-MM-dd HH:mm:ss.
	 */
	private void updateApprovedAppsTimestamp(String devOsType)
			throws DefaultsettingsDaoException, PersistenceException {
		Timestamp databaseTime = SelectCheckPrimary.getOneRow().date;
		String now;
		// SimpleDateFormat is not thread-safe, and this instance is static and shared by all
		// instances of the class. Formatting is therefore serialised on it.
		synchronized (appsDateFormat) {
			now = appsDateFormat.format(databaseTime);
		}
		String settingsKey;
		// Only the OS type "0" selects key index 3. Every other value, including null, selects
		// index 2.
		if("0".equals(devOsType))
			settingsKey = DevProfileConstants.ApprovedAppsTimestamp_Keys[3];
		else
			settingsKey = DevProfileConstants.ApprovedAppsTimestamp_Keys[2];
		
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.admin.dao.db2",
					"Db2ApprovedAppsImpl", "updateApprovedAppsTimestamp", 583, 0,
					"Updating ApprovedApps timestamp " + settingsKey + "=" + now + ", devOsType=" + devOsType);
		}
		// A failure while saving surfaces as DefaultsettingsDaoException or PersistenceException,
		// and the calling write method handles it.
		DB2DefaultSettingsImplUtil.saveSetting(settingsKey, now);
	}
	
}
