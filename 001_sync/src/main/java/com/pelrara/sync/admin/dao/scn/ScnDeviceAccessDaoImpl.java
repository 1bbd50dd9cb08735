/*
 * Reads, updates and migrates an organization's device approval settings. The update method picks
 * its route with a feature flag. When the flag is on, it merges the request's form values over the
 * stored settings, builds a JSON body and sends one internal admin PUT. When it is off, it checks
 * every cluster and then broadcasts the form as a query string to all servers. The HTTP headers,
 * and the URI info for update, must be set before these calls because they read the caller's user
 * ID header. Migration reads each organization's stored settings and pushes any non-default ones
 * through the same internal PUT, counting the outcomes.
 */
package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.dao.db2.DB2DefaultSettingsImplUtil;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestAPIException;
import com.pelrara.sync.admin.rest.api.RestRequestSender;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DefaultSettingDBObj;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This class provides the implementation of all APIs to be used in the SCN environment.
 *
 */
public class ScnDeviceAccessDaoImpl implements ScnDeviceAcessDao {

    /**
     * Holds the current request's URI, set through setUriInfo. The broadcast path derives its
     * target URI from it, and update refuses to run while it is null.
     */
    private UriInfo uriInfo;
    /**
     * Holds the current request's headers. They supply the X-DominoUserID value and are passed to
     * the REST sender. Because these are plain instance fields, an instance carries one request's
     * context at a time.
     */
    private HttpHeaders headers;

    public ScnDeviceAccessDaoImpl() {
        super();
    }

    @Override
    public void update(MultivaluedMap<String, String> queryParams) throws DefaultsettingsDaoException {
    	// Every failure leaves this method as a DefaultsettingsDaoException. Ones already of that
    	// type keep their own error code; JSON, REST and any other exceptions are wrapped with
    	// code 500.
    	try {
			// This check runs before the flag test, so the internal PUT path also requires the URI
			// info even though it never uses it.
			if (null == uriInfo) {
				DefaultsettingsDaoException ude = new DefaultsettingsDaoException("No request URI set.");
				ude.setErrCode(500);
				throw ude;
			}
			RestRequestSender sender = new RestRequestSender();

			// Check feature flag
			String orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
			// Only the first value of the header is used as the person ID for the flag check.
			String personId = headers.getRequestHeader("X-DominoUserID").get(0);
			if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(orgId, personId, true)) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",69,0,
							"Gatekeeper " + Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.getSaaSName() + " is enabled. customerId=" + orgId + " ,personId=" + personId);
				}
				// Feature enabled, so send request to the Customer Service or SCN
				DeviceAccess approvalSettings = getDeviceAccessSettings();
				// Stored settings are read first so that fields missing from queryParams keep
				// their current values. The body is pretty-printed with an indent of 4.
				JSONObject jsonRsp = sender.doAdminInternalPut(orgId, headers, getDeviceAccessJSON(queryParams, approvalSettings).toString(4));
				// A null response, or one without "code", is treated as success. Any code other
				// than 200 is thrown with that code as the error code.
				if (jsonRsp != null && jsonRsp.has("code")) {
					// A non-numeric code makes parseInt throw, and the final catch turns that into
					// a 500 error.
					int code = Integer.parseInt(jsonRsp.optString("code"));
					if (code != 200) {
						DefaultsettingsDaoException ude = new DefaultsettingsDaoException("Error updating device access settings: " + jsonRsp.toString());
						ude.setErrCode(code);
						throw ude;
					}
				}

			} else {

				// Check status of all clusters before broadcast
				if (!RestRequestSender.checkStatus(headers)) {
					// When checkStatus reports a problem, nothing is broadcast and the caller gets
					// a localized "server down" message with code 500.
					DefaultsettingsDaoException ude = new DefaultsettingsDaoException(MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN, RestUtil.getLocaleFromHttpHeader()));
					ude.setErrCode(500);
					throw ude;
				} else {

					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",79,0,
								"Gatekeeper " + Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.getSaaSName() + " is NOT enabled. customerId=" + orgId + " ,personId=" + personId + ". Broadcasting request to all clusters");
					}

					// The broadcast forwards the raw form values as a query string, while the flag
					// path sends a JSON body built from merged values.
					String reqEntity = getFromQueryParams(queryParams);
					String requestURI = ScnDaoImplUtil.getModifiedRequestURI(uriInfo);
					// The result maps each server name to the list of JSON pages that server
					// returned.
					Map<String, List<JSONObject>> response = sender.doPut(requestURI, headers, reqEntity);
					for (String serverName : response.keySet()) {
						List<JSONObject> pages = response.get(serverName);
						for (JSONObject page : pages) {
							try {
								// On this path success is code 0, not 200. The first failing page
								// throws, so pages after it, and any remaining servers, are not
								// inspected.
								if (Integer.parseInt(page.optString("code")) != 0) {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",94,0,
												"Error updating settings on server: " + serverName + " \n Response is" +page.toString(4));
									}
									// If the page has no "message", getString throws
									// JSONException; that is logged, rethrown and finally reported
									// as 500.
									DefaultsettingsDaoException ude = new DefaultsettingsDaoException(page.getString("message"));
									ude.setErrCode(Integer.parseInt(page.optString("code")));
									throw ude;
								}
							} catch (JSONException e) {
								// Error in JSON. This should not happen.
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",104,0,
											"Error converting JSONUser to Java based User DTO. " + e.getMessage());
								}
								// Rethrown to the outer JSONException handler, which wraps it with
								// code 500.
								throw e;
							}
						}
					}
				}
			}
		} catch (DefaultsettingsDaoException dsde) {
			// This clause must precede the generic Exception catch; otherwise specific error codes
			// would be rewrapped as 500.
			throw dsde;
		} catch (JSONException e) {
			DefaultsettingsDaoException ude = new DefaultsettingsDaoException(e.getMessage());
			ude.setErrCode(500);
			throw ude;
		} catch (RestAPIException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",131,0,
						"Error updating settings to all the servers in the pool.", e);
			}
			// Error in Rest api. This should not happen. Throw unexpected exception
			DefaultsettingsDaoException ude = new DefaultsettingsDaoException("Some of the settings may not have been updated. Please try again later.");
			ude.setErrCode(500);
			throw ude;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "update",139,0,
						"Internal Error updating settings to all the servers in the pool.", e);
			}
			// Unexpected error. Throw unexpected exception
			DefaultsettingsDaoException ude = new DefaultsettingsDaoException(e);
			ude.setErrCode(500);
			throw ude;
		}

    }

    @Override
	public DefaultSettings getDefaultDeviceSettings()
			throws DefaultsettingsDaoException {
        // Always throws; default device settings are not served by this implementation.
        throw new DefaultsettingsDaoException("The method getDefaultDeviceSettings is not supported for SCN environment.");
	}
	@Override
	public DeviceAccess getDeviceAccessSettings()
			throws DefaultsettingsDaoException {
		// Stored settings are readable only while the feature flag is on; otherwise this throws.
		// The flag-enabled branch of update relies on this succeeding.
		String orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
		String personId = headers.getRequestHeader("X-DominoUserID").get(0);
		if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(orgId, personId, true)){
			Properties settings = new Properties();
			// Fills the empty Properties with this organization's settings from its configuration
			// document.
			com.pelrara.sync.util.DefaultSettings.getInstance().getSettingsFromConfigDoc(settings, orgId);
			return mapSettingsToDeviceAccess(settings);
		}
		else{
			throw new DefaultsettingsDaoException("The method getDeviceAccessSettings is not available from this implementation. ");
		}
	}
	 /**
     * Map the given settings to a DeviceAccess object
     *
     * @param settings - settings properties
     * @return DeviceAccess
     */
    public DeviceAccess mapSettingsToDeviceAccess(Properties settings){
    	// Missing properties default to approval disabled ("0"), a count of 1 and no notify
    	// addresses. For example, properties holding only APPROVAL_NUMBER "3" give enable "0",
    	// count 3 and names parsed from "". A non-numeric count throws NumberFormatException.
    	DeviceAccess access = new DeviceAccess();
    	access.setDevpapprovalenable(settings.getProperty(DeviceAccess.APPROVAL_ENABLE, "0"));
    	access.setDevpapprovalnumber(Integer.parseInt(settings.getProperty(DeviceAccess.APPROVAL_NUMBER, "1")));
    	String names = settings.getProperty(DeviceAccess.APPROVAL_ADDRESS, "");
    	access.setDevpnotifyaddress(RestUtil.getNames(names));

    	return access;
    }

    /**
     * Convert form data to a query string
     * @param formData
     * @return String
     */
    private String getFromQueryParams(MultivaluedMap<String, String> formData) {
    	// Keys and values are joined without URL encoding, and only the first value per key is
    	// kept. For example, a=[1,2] and b=[x] give "a=1&b=x", in the map's iteration order. A
    	// null or empty map yields "".
    	StringBuilder query = new StringBuilder();
    	if (null != formData) {
	    	for (Iterator<?> it = formData.entrySet().iterator(); it.hasNext(); ) {
	    		@SuppressWarnings("unchecked")
	    		Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
	    		String key = entry.getKey(),
	    			   value = formData.getFirst(key);
	    		// A '&' is added only before the second and later pairs, so the string never
	    		// starts with a separator.
	    		if (!query.toString().isEmpty()) {
	    			query.append('&');
	    		}
	    		query.append(key).append('=').append(value);
	    	}
    	}
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "getFromQueryParams",211,0,
					"device access settings form data = " +query.toString());
		}
    	return query.toString();
    }

    /**
     * Get JSON object for Device Access Settings
     * @param formData
     * @param companySettings
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject getDeviceAccessJSON(MultivaluedMap<String, String> formData, DeviceAccess companySettings)
    throws JSONException {
    	// Update device access settings
    	int devPApprovalEnable = Integer.parseInt(companySettings.getDevpapprovalenable());
    	// The stored values are the baseline that the form entries below may override.
    	int devPApprovalNumber = companySettings.getDevpapprovalnumber();
    	String []devPNotifyAddress = companySettings.getDevpnotifyaddress();
    	// Only the three known keys are matched, case-insensitively; other keys are ignored. For
    	// example, stored enable 0 and count 1 with form approval_policy=1 produce enable 1, count
    	// 1 and the stored addresses. Non-numeric values throw NumberFormatException.
    	if (null != formData) {
	    	for (Iterator<?> it = formData.entrySet().iterator(); it.hasNext(); ) {
	    		@SuppressWarnings("unchecked")
	    		Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
	    		String key = entry.getKey(),
	    		 	   value = formData.getFirst(key);
	    		if ("approval_policy".equalsIgnoreCase(key))
	    			devPApprovalEnable = Integer.parseInt(value);
	    		else if("approval_device_count".equalsIgnoreCase(key))
	    			devPApprovalNumber = Integer.parseInt(value);
	    		else if("approval_notify_addresses".equalsIgnoreCase(key))
	    			devPNotifyAddress = RestUtil.getNames(value);
	    	}
    	}
    	// Create json
    	JSONObject deviceAccessJson = new JSONObject();
    	// These are the same keys that mapSettingsToDeviceAccess reads, so the stored and sent
    	// shapes line up. The address array is put as-is.
    	deviceAccessJson.put(DeviceAccess.APPROVAL_ENABLE, devPApprovalEnable);
    	deviceAccessJson.put(DeviceAccess.APPROVAL_NUMBER, devPApprovalNumber);
    	deviceAccessJson.put(DeviceAccess.APPROVAL_ADDRESS, devPNotifyAddress);

    	return deviceAccessJson;
    }

    /**
     * Get JSON object for Device Access Settings
     * @param deviceAccess
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject getDeviceAccessJSON(DeviceAccess deviceAccess)
    throws JSONException {

    	// Create json
    	JSONObject deviceAccessJson = new JSONObject();
    	// Unlike the two-argument version, no overrides are applied; the enable string is parsed
    	// to an int and throws if it is not numeric.
    	deviceAccessJson.put(DeviceAccess.APPROVAL_ENABLE, Integer.parseInt(deviceAccess.getDevpapprovalenable()));
    	deviceAccessJson.put(DeviceAccess.APPROVAL_NUMBER, deviceAccess.getDevpapprovalnumber());
    	deviceAccessJson.put(DeviceAccess.APPROVAL_ADDRESS, deviceAccess.getDevpnotifyaddress());

    	return deviceAccessJson;
    }

    @Override
	public void setHttpHeaders(HttpHeaders headers) {
		// No validation is done here; update and getDeviceAccessSettings read these headers later.
		this.headers = headers;
	}

    @Override
	public HttpHeaders getHttpHeaders() {
		return headers;
	}

    @Override
	public void setUriInfo(UriInfo uriInfo) {
		// A null value here makes the next update fail with code 500.
		this.uriInfo = uriInfo;
	}

    @Override
    public UriInfo getUriInfo() {
		return uriInfo;
	}

    /**
     * A null orgId migrates every organization and logs a summary. Otherwise only the given one is
     * migrated, and its status is discarded.
     */
    @Override
    public void migrate(String orgId) {
    	// Migrate approval settings for all customers
    	if (null == orgId) {
    		// Retrieve all records from ADMINSETTINGS table
    		SelectDefaultSettingsObj.ResultRow[] rrs = null;
    		// The counters are reported in the completion log. They stay 0 if no rows are read.
    		int migrateTotal = 0, migrateSuccess = 0, migrateFail = 0, migrateSkip = 0;
    		try {
				rrs = SelectDefaultSettingsObj.getArray();
				// The total subtracts one row on the assumption of the builtin row with orgid "0",
				// which the loop skips.
				migrateTotal = rrs.length - 1;
    		} catch (PersistenceException pe) {
    			if (XLog.isLoggable(XLog.SEVERE)) {
    				XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "migrate", 320, 0,
	                    "Traveler approval settings migration failed. Database Exception retrieving from ADMINSETTINGS table",
	                    pe);
                }
    			// On a database error the method returns early, so no completion summary is
    			// logged.
    			return;
    		}
    		if (null != rrs) {
    			if (XLog.isLoggable(XLog.INFO)) {
    				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "migrate", 327, 0,
    						"Traveler approval Settings migration started: migrateTotal="+migrateTotal);
    			}
    			// Migrate setting for each customer
				for (SelectDefaultSettingsObj.ResultRow row : rrs) {
					// Skip the builtin row
					if ("0".equals(row.orgid))
						continue;
					// Each status is tallied into exactly one counter; any value other than 0, 1
					// or 2 goes uncounted.
					int status = performMigrate(row.orgid);
					switch (status) {
					case 0:
						migrateFail++;
						break;
					case 1:
						migrateSuccess++;
						break;
					case 2:
						migrateSkip++;
						break;
					}
    			}
    		}
    		if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "migrate", 351, 0, "Traveler approval settings migration complete: migrateTotal = " + migrateTotal + " , migrateSuccess = " + migrateSuccess + ", migrateFail =" + migrateFail + ", migrateSkip =" + migrateSkip);
			}
    	}
    	else {
    		// Migrate approval settings for given customer
    		performMigrate(orgId);
        }
    }

    /**
     * Migrate approval settings
     *
     * @param orgid
     * @return 0 if the migration failed
     * 		   1 if the migration completed successfully
     * 		   2 if no migration needed
     */
    private int performMigrate(String orgid) {
    	if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLentering("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 363, 0, "orgid="+orgid);
        }

    	// Starts as failure, so every path that does not reach an explicit assignment reports 0.
    	int status = 0; // default to failure
    	// Retrieve approval settings from db2 backend
    	if (XLog.isLoggable(XLog.INFO)) {
    		XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 365, 0,
                "Migrating Traveler approval settings for customer " + orgid);
		}
    	DeviceAccess approvalSettings = null;
    	try {
    		// Retrieve record from DB2
    		DefaultSettingDBObj settingsObj = new DefaultSettingDBObj();
    		// Any exception while reading or mapping leaves approvalSettings null, which counts as
    		// a failure rather than aborting the whole migration.
    		Map<String, Object> adminSettings = settingsObj.getOrganizationDefaultSettings(orgid);
    		approvalSettings = DB2DefaultSettingsImplUtil.mapSettingsToDeviceAccess(adminSettings);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 375, 0,
	                    "Error retrieving Traveler approval settings for customer " + orgid, e);
	        }
		}
    	// populate JSON object
		if (null == approvalSettings) {
			// Settings could not be retrieved, status stays failure
		} else if (!"0".equals(approvalSettings.getDevpapprovalenable())) {
			// Reached only when the enable value is not "0"; a "0" matches the server default and
			// is skipped with status 2.
			JSONObject jsonRsp = null;
			try {
				RestRequestSender reqSender = new RestRequestSender();
				String input = null;
				input = getDeviceAccessJSON(approvalSettings).toString(4);
				// No headers are passed because migration runs outside a client request.
				jsonRsp = reqSender.doAdminInternalPut(orgid, null, input);

				// Only code 200 counts as success. A null response or a missing code is a failure
				// here, unlike update, where a missing code passes.
				if (jsonRsp != null && jsonRsp.has("code")) {
	    			int code = Integer.parseInt(jsonRsp.optString("code"));
	    			if (code == 200) {
	    				if (XLog.isLoggable(XLog.INFO)) {
	    					XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 391, 0,
	    		                    "Migration of Traveler approval settings for customer " + orgid + " complete");
	    		        }
	    				status = 1;
	    			} else {
	    				if (XLog.isLoggable(XLog.SEVERE)) {
	    		            XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 396, 0,
	    		                    "Migration of Traveler approval settings for customer " + orgid + " failed: " + jsonRsp.toString(4));
	    		        }
	    			}
	    		} else {
	    			if (XLog.isLoggable(XLog.SEVERE)) {
	    	            XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 402, 0,
	    	                    "Migration of Traveler approval settings for customer " + orgid + " failed: No JSON response received");
	    	        }
	    		}

			} catch (Exception e) {
				// Any exception, including a non-numeric code, is logged and leaves the status at
				// 0.
				if (XLog.isLoggable(XLog.SEVERE)) {
		            XLog.zIMPLerror("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 408, 0,
		                    "Migration of Traveler approval settings for customer " + orgid + " failed: " + e.getMessage(), e);
		        }
			}
		} else {
			// No need to set the settings
			status = 2;
			if (XLog.isLoggable(XLog.INFO)) {
	            XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 415, 0,
	                    "Customer " + orgid + " approval setting is same as server defaults, Skip migration");
	        }
		}
		if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLexiting("com.pelrara.sync.admin.dao.scn", "ScnDeviceAccessDaoImpl", "performMigrate", 417, 0,
        			"orgid="+orgid, ", status="+status);
        }
		// The returned status is what the bulk migration tallies per organization.
		return status;
    }

}
