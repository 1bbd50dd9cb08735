/*
 * Fetches device, device-security and device-detail records, either from the one server tied to a
 * user id or, without a user id, from RestRequestSender's per-server result map, and turns the
 * JSON pages into DTO lists. Each fetch builds its request from the stored UriInfo and forwards
 * the stored HttpHeaders, and a fetch made before setUriInfo fails with status 500. A parse method
 * checks each page and an add method converts each record; list results are then sorted and cut by
 * start and limit. deviceCount keeps the size before that cut for getDeviceMaxRows, and fetch
 * failures surface as DeviceDaoException with an HTTP status.
 */
package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceAPI;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestAPIException;
import com.pelrara.sync.admin.rest.api.RestRequestSender;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Keeps state between calls: every fetch reads the URI and headers set by the caller, and each
 * completed fetch overwrites deviceCount, so calls on one instance see each other's values.
 */
public class ScnDeviceDaoImpl implements ScnDeviceDao {

	/**
	 * Request whose path is forwarded to the servers; every fetch throws a DeviceDaoException with
	 * status 500 while this is null.
	 */
	private UriInfo uriInfo;
	/**
	 * Passed unchanged to every RestRequestSender.doGet call.
	 */
	private HttpHeaders headers;
	/**
	 * Size of the list built by the latest completed fetch, taken before start/limit paging; it is
	 * 0 until a fetch completes, and a failed fetch leaves the previous value in place.
	 */
	private int deviceCount;
	
	/**
	 * Returns the detail records the user's server reports for the current request path, which is
	 * taken from uriInfo. Each page yields at most one DeviceDetail, so a single-page answer gives
	 * zero or one element. The catches below map every failure to DeviceDaoException.
	 */
	@Override
	public List<DeviceDetail> getDeviceDetail(String deviceId, String userid, boolean exact, long orgId) throws DeviceDaoException {
		// Filled by parseDeviceDetailJSON through addDeviceDetailToGrandList; stays empty if no
		// page carries a non-empty data object or if every record is dropped.
		List<DeviceDetail> devicesDetail = new ArrayList<DeviceDetail>();
	        try {
		        // Checked inside the try, so this exception passes through the DeviceDaoException
		        // catch below and leaves with the same message and status 500.
		        if (null == this.uriInfo) {
		            DeviceDaoException dde = new DeviceDaoException("No request URI: ");
		 		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		 		    throw dde;
		        }
		        // Server name returned for this user and org id; it is both the target of the GET
		        // and the label used when logging a partial response.
		        String saasServer = DominoUtil.getSAASServer(userid,Long.toString(orgId));
	            // Absolute proxy link for the current request path, built by ScnDaoImplUtil from
	            // uriInfo and the user id.
	            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(this.uriInfo, this.uriInfo.getPath(false), userid);
		        RestRequestSender sender = new RestRequestSender();
		        // Single-server GET: the answer is a list of JSON pages, each checked on its own
		        // by the parse step.
		        List<JSONObject> response = sender.doGet(saasServer, requestURI, headers);
	            parseDeviceDetailJSON(response,devicesDetail, saasServer);
		    } catch (RestAPIException e2) {
	            // Any RestAPIException, whatever its code, becomes the localized server-down
	            // message with status 500; the original exception is only written to the FINEST
	            // log.
	            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getDeviceDetail", 82, 0, "Error collecting data from all the servers in the pool.", e2);
               	}
		    	DeviceDaoException dde = new DeviceDaoException(MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN,RestUtil.getLocaleFromHttpHeader()));
		    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
                throw dde;
		    } catch (DeviceDaoException e) {
		    	// Rebuilt from message and code only, so a code taken by checkPartialResponse from
		    	// a page's code field, or the 500 from the uriInfo check, reaches the caller
		    	// unchanged.
		    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(e.getErrCode());
		    	throw dde;
		    } catch (UsersDaoException e) {
		    	// A UsersDaoException keeps both its message and its error code when turned into a
		    	// DeviceDaoException.
		    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(e.getErrCode());
		    	throw dde;
			} catch (JSONException e) {
				// Malformed JSON ends here with status 500; this includes a page that failed and
				// has no message key while partial results are off, because checkPartialResponse
				// then throws JSONException.
				DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		    	throw dde;
			} catch (Exception e) {
				// Everything else, for example a NumberFormatException from a timestamp string
				// that is not a long in addDeviceDetailToGrandList, is logged at SEVERE and
				// wrapped with status 500.
				if ( XLog.isLoggable( XLog.SEVERE)) {
				    XLog.zIMPLerror( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getDeviceDetail", 108, 0, e);                            
				}
				DeviceDaoException dde = new DeviceDaoException(e);
			    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			    throw dde;
			}
		    // Reached only on success; detail calls apply no paging, so the count equals the
		    // number of detail records returned.
		    this.deviceCount = devicesDetail.size();
		    return devicesDetail;
	}
	
	/**
	 * Same request and error path as getDeviceDetail, but each page's data object goes to
	 * addDeviceSecurityDetailToGrandList, which fails the whole call on a bad record instead of
	 * skipping it.
	 */
	@Override
	public List<DeviceSecurityDetail> getDeviceSecurityDetail(String deviceId, String userid, boolean exact, long orgId) throws DeviceDaoException {
		List<DeviceSecurityDetail> devicesSecurityDetail = new ArrayList<DeviceSecurityDetail>();
	        try {
		        if (null == this.uriInfo) {
		            DeviceDaoException dde = new DeviceDaoException("No request URI: ");
		 		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		 		    throw dde;
		        }
		        // The server name also labels this source in partial-response logging.
		        String saasServer = DominoUtil.getSAASServer(userid,Long.toString(orgId));
	            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(this.uriInfo, this.uriInfo.getPath(false), userid);
		        RestRequestSender sender = new RestRequestSender();
		        List<JSONObject> response = sender.doGet(saasServer, requestURI, headers);
	            // A DeviceDaoException raised for a policy array of the wrong size, or for a JSON
	            // error inside a record, reaches the DeviceDaoException catch below with its 500
	            // code.
	            parseDeviceSecurityDetailJSON(response,devicesSecurityDetail, saasServer);
		    } catch (RestAPIException e2) {
	            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getDeviceSecurityDetail", 140, 0, "Error collecting data from all the servers in the pool.", e2);
               	}
		    	// Every RestAPIException maps to server-down with 500 here; there is no too-large
		    	// branch as in the list fetches.
		    	DeviceDaoException dde = new DeviceDaoException(MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN,RestUtil.getLocaleFromHttpHeader()));
		    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
                throw dde;
		    } catch (DeviceDaoException e) {
		    	// Keeps message and code, so the 500 set by convertJSONArrayToStringArray or
		    	// addDeviceSecurityDetailToGrandList reaches the caller as 500.
		    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(e.getErrCode());
		    	throw dde;
		    } catch (UsersDaoException e) {
		    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(e.getErrCode());
		    	throw dde;
			} catch (JSONException e) {
				DeviceDaoException dde = new DeviceDaoException(e.getMessage());
		    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		    	throw dde;
			} catch (Exception e) {
				if ( XLog.isLoggable( XLog.SEVERE)) {
					XLog.zIMPLerror( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getDeviceSecurityDetail", 166, 0, e);                            
				}
				DeviceDaoException dde = new DeviceDaoException(e);
			    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
			    throw dde;
			}
		    // Count of security detail records; as with getDeviceDetail, no paging is applied.
		    this.deviceCount = devicesSecurityDetail.size();
		    return devicesSecurityDetail;
	}
	
	/**
	 * Builds the device list, then counts, sorts and pages it in that order. With a user id the
	 * request goes to that user's server only; without one, a rewritten request URI is sent
	 * through the multi-server doGet and every server's pages are merged into one list.
	 * queryParams must be non-null, because restrictedDevicesList reads it without a check even
	 * though sortDevices accepts null.
	 */
	@Override
	public List<Device> getAllDevices(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId)
            throws DeviceDaoException {
	    List<Device> devices = new ArrayList<Device>();
	    try {
	        // Checked before any request is sent; the DeviceDaoException catch rethrows it
	        // unchanged.
	        if (null == this.uriInfo) {
	            DeviceDaoException dde = new DeviceDaoException("No request URI: ");
	 		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
	 		    throw dde;
	        }
	        // One sender serves whichever branch runs below.
	        RestRequestSender sender = new RestRequestSender();
	        // An empty user id counts like null, so both choose the all-servers branch.
	        if(null != userid && !userid.isEmpty()){
                String saasServer = DominoUtil.getSAASServer(userid,Long.toString(orgId));
                String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(this.uriInfo, this.uriInfo.getPath(false), userid);
                List<JSONObject> response = sender.doGet(saasServer, requestURI, headers);
                parseDeviceJSON(response, devices, saasServer);
            }
            else{
                // No user id: the URI comes from ScnDaoImplUtil.getModifiedRequestURI instead of a
                // proxy link, and no server lookup by org is made.
                String requestURI = ScnDaoImplUtil.getModifiedRequestURI(this.uriInfo);
                if ( XLog.isLoggable( XLog.FINEST)) {
	                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevices", 204, 0, "Requesting all devices: " + requestURI);
	            }
	            // Multi-server GET: the map holds a page list per key, and convertToDevicesJSON
	            // passes each key on as the server name.
	            Map<String,List<JSONObject>> response = sender.doGet(requestURI, headers);
	            // Pages from all keys land in the same devices list, so the merged order depends
	            // on map iteration until sortDevices runs.
	            convertToDevicesJSON(response,devices);
            }
	        // Taken before sorting and paging, so getDeviceMaxRows reports the full total; for
	        // example 57 merged devices with start=0 and limit=20 still record a count of 57.
	        this.deviceCount = devices.size();
	        // Sorting precedes paging, so start and limit apply to the sorted, merged list rather
	        // than to the order the servers answered in.
	        sortDevices(queryParams,devices);
	        // The list returned by restrictedDevicesList replaces the sorted one, so that result
	        // is what the caller receives.
	        devices = restrictedDevicesList(queryParams, devices);
	        return devices;
	    } catch (RestAPIException e2) {
	    	if ( XLog.isLoggable( XLog.FINEST)) {
                XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevices", 215, 0, "Error collecting data from all the servers in the pool.", e2);
            }
	    	String errorMsg;
	    	int errorCode;
	    	
	    	// An oversized result is reported with the configured maximum record count in the
	    	// message and keeps the RestAPIException's own code; any other REST failure becomes
	    	// the server-down message with 500.
	    	if (AdminConstants.ERROR_ENTITY_TOO_LARGE == e2.getErrCode()) {
	    		errorMsg = MsgResource.getApiMessage(APIMsgID.API_TOO_MANY_RECORDS, RestUtil.getLocaleFromHttpHeader(), Configuration.NTS_MDM_API_MAX_RECORDS.getLong());
	    		errorCode = e2.getErrCode();
	    	}	    
	    	else {
				errorMsg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN,RestUtil.getLocaleFromHttpHeader());
				errorCode = Status.INTERNAL_SERVER_ERROR.getStatusCode();
	    	}
	    	
	    	DeviceDaoException dde = new DeviceDaoException(errorMsg);
	    	dde.setErrCode(errorCode);
	    	throw dde;	    	
	    } catch (DeviceDaoException e) {
	        // Already carries the intended message and code, so it is rethrown as is, unlike
	        // getDeviceDetail, which rebuilds it.
	        throw e;
	    } catch (UsersDaoException e) {
	    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
	    	dde.setErrCode(e.getErrCode());
	    	throw dde;
		} catch (JSONException e) {
			// Includes a page that failed and lacks its message key when partial results are off.
			DeviceDaoException dde = new DeviceDaoException(e.getMessage());
	    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
	    	throw dde;
		} catch (Exception e) {
			// Covers runtime failures such as a non-numeric start or limit or an unparsable
			// timestamp, all mapped to status 500.
			if ( XLog.isLoggable( XLog.SEVERE)) {
			    XLog.zIMPLerror( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevices", 252, 0, e);                            
			}
			DeviceDaoException dde = new DeviceDaoException(e);
		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		    throw dde;
		}
	}

    /**
     * Convenience method to convert the JSON Objects we receive to a devices list in the appropriate format
     */
    private void convertToDevicesJSON(Map<String,List<JSONObject>> response, List<Device> devices)
            throws Exception {
        // Each key's page list is parsed in map iteration order; sortDevices reorders the merged
        // result afterwards.
        for (String serverName : response.keySet()) {
            // Keys with an empty page list are skipped without any partial-response check.
            if(response.get(serverName).size()>0){
                List<JSONObject> pages = response.get(serverName);
                parseDeviceJSON(pages, devices, serverName);
            }
        }
    }

	/**
     * convert the JSON Objects we receive to a devices security list in the appropriate format
     */
    private void convertToDevicesSecurityJSON(Map<String,List<JSONObject>> response, List<DeviceSecurity> devicesSecurity)
            throws Exception {
        // Same merge as convertToDevicesJSON, feeding parseDeviceSecurityJSON and the
        // DeviceSecurity list.
        for (String serverName : response.keySet()) {
            if(response.get(serverName).size()>0){
                List<JSONObject> pages = response.get(serverName);
                parseDeviceSecurityJSON(pages, devicesSecurity, serverName);
            }
        }
    }
    
    /**
     * Called for a page that failed or lacks data. With the API_PARTIAL_RESULTS gate on, it marks
     * the current thread's REST context as partial and returns, so the caller carries on and that
     * page adds nothing; with the gate off, it throws DeviceDaoException carrying the page's
     * message and code, which ends the whole fetch.
     */
    private void checkPartialResponse(String serverName, JSONObject page)
            throws JSONException, DeviceDaoException {
        if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "checkPartialResponse",
                        299, 0, "Error retriving devices from server: " + serverName + ", setting partial response.\n Response is" + page.toString(4));
            }
            // The flag is set on the context RestRequestThreadLocal holds for the current thread;
            // nothing in this class clears it again.
            RestRequestThreadLocal.getTravelerRestContext().setPartial(true);
        } else {
             if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "checkPartialResponse",
                        305, 0, "Error retriving devices from server: " + serverName + " \n Response is" + page.toString(4));
            }
            // getString throws JSONException when the page has no message key, so such a page
            // surfaces as a JSON error rather than as this exception.
            DeviceDaoException dde = new DeviceDaoException("Incorrect data format recevied from server. " + page.getString("message"));
            // optInt yields 0 when the page has no code, so a page lacking both code and data
            // produces an error code of 0.
            dde.setErrCode(page.optInt("code"));
            throw dde;
            
        }
    }
    
    /**
     * Walks each page in order: a code of 200, or 0 when the page carries no code, counts as
     * success. A successful page contributes the records in its data array; any other page goes to
     * checkPartialResponse. Records are converted by addDeviceToGrandList, which drops a record
     * missing a key but lets a bad number propagate.
     */
    private void parseDeviceJSON(List<JSONObject> pages, List<Device> devices, String serverName) throws Exception {
        // page holds the list of devices in "data" tag
        for(JSONObject page : pages) {
            try {
                // Example: a page with code 200 and a data array, or with only a data array, is
                // read; a page with code 500 and a message is handed to checkPartialResponse.
                if ( page.optInt("code") == Status.OK.getStatusCode() || page.optInt("code") == 0 ) {
                    // Starts empty so that a page without data, once checkPartialResponse returns
                    // under partial results, iterates nothing.
                    JSONArray entries = new JSONArray();
                    if (page.has("data")) {
                        entries = page.getJSONArray("data");
                    } else {
                        checkPartialResponse(serverName, page);
                    }

                    // convert each nested device JSONObject to a Device in the grand list
                    Iterator<JSONObject> dvcs = entries.listIterator();
                    // Each element is used as a JSONObject; one whose conversion hits a
                    // JSONException is left out and the loop goes on to the next.
                    while (dvcs.hasNext()) {
                        JSONObject dev = dvcs.next();
                        addDeviceToGrandList(dev, devices);
                    }
                }
                else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException e) {
                if ( XLog.isLoggable( XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "parseDeviceJSON", 351, 0, "Error converting JSONUser to Java based device DTO. " + e.getMessage());
                }
                // Rethrown after logging; it ends the loop, so later pages are not read, and the
                // public caller maps it to status 500.
                throw e;
            }
        }
    }
   
    /**
     * Same page rules as parseDeviceJSON, building DeviceSecurity records through
     * addDeviceSecurityToGrandList.
     */
    private void parseDeviceSecurityJSON(List<JSONObject> pages, List<DeviceSecurity> devicesSecurity, String serverName) throws Exception {
        // page holds the list of devices in "data" tag
        for(JSONObject page : pages) {
            try {
                if ( page.optInt("code") == Status.OK.getStatusCode() || page.optInt("code") == 0 ) {
                    JSONArray entries = new JSONArray();
                    if (page.has("data")) {
                        entries = page.getJSONArray("data");
                    } else {
                        checkPartialResponse(serverName, page);
                    }

                    // convert each nested device JSONObject to a DeviceSecurity in the grand list
                    Iterator<JSONObject> dvcs = entries.listIterator();
                    while (dvcs.hasNext()) {
                        JSONObject dev = dvcs.next();
                        addDeviceSecurityToGrandList(dev, devicesSecurity);
                    }
                }
                else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException e) {
                if ( XLog.isLoggable( XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "parseDeviceSecurityJSON", 396, 0, "Error converting JSONUser to Java based Device Security DTO. " + e.getMessage());
                }
                throw e;
            }
        }
    }
    
    /**
     * Detail pages carry one object under data rather than an array, so each good page adds at
     * most one record; an empty object adds nothing and triggers no partial-response check.
     */
    private void parseDeviceDetailJSON(List<JSONObject> pages, List<DeviceDetail> devicesDetail, String serverName) throws Exception {
        // page holds the specific device in "data" tag
        for(JSONObject page : pages) {
            try {
                if ( page.optInt("code") == Status.OK.getStatusCode() || page.optInt("code") == 0 ) {
                    // A successful page without data is handled exactly like a failed page.
                    if (page.has("data")) {
                        JSONObject crntDevice = page.getJSONObject("data");
                        if(!crntDevice.isEmpty())
                            addDeviceDetailToGrandList(crntDevice, devicesDetail);
                    } else {
                        checkPartialResponse(serverName, page);
                    }                   
                }
                else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException e) {
                if ( XLog.isLoggable( XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "parseDeviceDetailJSON", 436, 0, "Error converting JSONUser to Java based Device Detail DTO. " + e.getMessage());
                }
                throw e;
            }
        }
    }
    
    /**
     * Same as parseDeviceDetailJSON for security detail; a DeviceDaoException from the record
     * conversion is not caught here and passes straight out to getDeviceSecurityDetail.
     */
    private void parseDeviceSecurityDetailJSON(List<JSONObject> pages, List<DeviceSecurityDetail> devicesSecurityDetail, String serverName) throws Exception {
        // page holds the specific security device in "data" tag
        for(JSONObject page : pages) {
            try {
                if ( page.optInt("code") == Status.OK.getStatusCode() || page.optInt("code") == 0 ) {
                    if (page.has("data")) {
                        JSONObject crntDevice = page.getJSONObject("data");
                        if(!crntDevice.isEmpty())
                            addDeviceSecurityDetailToGrandList(crntDevice,devicesSecurityDetail);
                    } else {
                        checkPartialResponse(serverName, page);
                    }                   
                }
                else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException e) {
            	if ( XLog.isLoggable( XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "parseDeviceSecurityDetailJSON", 476, 0, "Error converting JSONUser to Java based Device Security detail DTO. " + e.getMessage());
                }
                throw e;
            }
        }
    }
    
    /**
     * Maps one JSON device onto a Device. Every key read is required: getString throws
     * JSONException on a missing key, the record is dropped and only a FINEST log notes it.
     * Timestamps and deletion state arrive as strings and are parsed with Long.parseLong and
     * Integer.parseInt; a NumberFormatException is not caught here and fails the whole fetch.
     */
    private void addDeviceToGrandList(JSONObject dev, List<Device> devices) throws Exception {
        Device device = new Device();
        
        try {
	            // Setters run in this order, so the device printed on failure shows only the
	            // fields set before the first missing key.
	            device.setDevice_level(dev.getString(DeviceAPI.DESCRIPTION_LEVEL));
	            device.setDevice_provider(dev.getString("device_provider"));
	            device.setDevice_type(dev.getString(DeviceAPI.DESCRIPTION_TYPE));
	            device.setDeviceid(dev.getString("deviceid"));
	            device.setlastSyncTime(Long.parseLong(dev.getString(DeviceAPI.DEVICE_LAST_SYNCTIME)));
	            device.setnotificationType(dev.getString(DeviceAPI.NOTIFICATION_TYPE));
	            device.setUsername(dev.getString("username"));
	            device.setRegistration_time(Long.parseLong(dev.getString(DeviceAPI.REGISTRATION_TIME)));
	            device.setMod_time(Long.parseLong(dev.getString(DeviceAPI.MOD_TIME)));
	            device.setEmail(dev.getString(DeviceAPI.EMAIL));
	            device.setDeletion_state(Integer.parseInt(dev.getString(DeviceAPI.DELETION_STATE)));
            
            // add device to grand list of converted devices
            devices.add(device);
        } catch (JSONException e) {
            // Swallowed: the partly filled device is never added, and the log receives
            // e.getCause() rather than e itself.
            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceToGrandList", 503, 0, "Error converting device record from JSONDevice to Device. " + device.toString(),e.getCause());
            }
        }
    }
    
    /**
     * Reads each security policy key as a JSON array and stores it as a three-element String
     * array. Unlike the other add methods, a missing key or wrong array size fails the call with a
     * 500 DeviceDaoException instead of skipping the record, and a record is added only after
     * every policy converts.
     */
    private void addDeviceSecurityDetailToGrandList(JSONObject dev, List<DeviceSecurityDetail> devicesSecurityDetail) throws DeviceDaoException {
        DeviceSecurityDetail device = new DeviceSecurityDetail();
        try {
	            // Keys are read in setter order, and the first missing or malformed one stops the
	            // remaining reads.
	            JSONArray arr = dev.getJSONArray("application_auto_lock_period");
                device.setAppl_level_inactivity(this.convertJSONArrayToStringArray(arr,"application_auto_lock_period"));
                arr = dev.getJSONArray("application_password_policy");
                device.setAppl_level_pw(this.convertJSONArrayToStringArray(arr,"application_password_policy"));
                arr = dev.getJSONArray("application_wrong_password_policy");
                device.setAppl_level_wipe(this.convertJSONArrayToStringArray(arr,"application_wrong_password_policy"));
                arr = dev.getJSONArray("ban_unsecure_device_policy");
                device.setBan_device(this.convertJSONArrayToStringArray(arr,"ban_unsecure_device_policy"));
                arr = dev.getJSONArray("device_auto_lock_period");
                device.setAuto_lock_period(this.convertJSONArrayToStringArray(arr,"device_auto_lock_period"));
                arr = dev.getJSONArray("device_inactivity_period");
                device.setMax_inactivity_timeout(this.convertJSONArrayToStringArray(arr,"device_inactivity_period"));
                arr = dev.getJSONArray("device_password_policy");
                device.setDev_password(this.convertJSONArrayToStringArray(arr,"device_password_policy"));
                arr = dev.getJSONArray("device_wrong_password_policy");
                device.setWipe_enable(this.convertJSONArrayToStringArray(arr,"device_wrong_password_policy"));
                arr = dev.getJSONArray("disable_clipboard");
                device.setDisable_clipboard(this.convertJSONArrayToStringArray(arr,"disable_clipboard"));
                arr = dev.getJSONArray("disable_export_attachment");
                device.setDisable_export_attach(this.convertJSONArrayToStringArray(arr,"disable_export_attachment"));
                arr = dev.getJSONArray("disable_local_password_storage");
                device.setDisable_local_pw_storage(this.convertJSONArrayToStringArray(arr,"disable_local_password_storage"));
                arr = dev.getJSONArray("external_mail_policy");
                device.setExternal_domain_mail(this.convertJSONArrayToStringArray(arr,"external_mail_policy"));
                arr = dev.getJSONArray("password_adjacent_num");
                device.setNo_adjacent_nums(this.convertJSONArrayToStringArray(arr, "password_adjacent_num"));
                arr = dev.getJSONArray("password_alphanumeric");
                device.setReq_alphanumeric(this.convertJSONArrayToStringArray(arr, "password_alphanumeric"));
                arr = dev.getJSONArray("password_complex_num");
                device.setMin_complex_num(this.convertJSONArrayToStringArray(arr, "password_complex_num"));
                arr = dev.getJSONArray("password_expiration");
                device.setPwd_expiration(this.convertJSONArrayToStringArray(arr, "password_expiration"));
                arr = dev.getJSONArray("password_history");
                device.setPwd_history_count(this.convertJSONArrayToStringArray(arr, "password_history"));
                arr = dev.getJSONArray("password_length");
                device.setPwd_min_length(this.convertJSONArrayToStringArray(arr, "password_length"));
                arr = dev.getJSONArray("password_mixed_case");
                device.setPwd_upper_lower(this.convertJSONArrayToStringArray(arr, "password_mixed_case"));
                arr = dev.getJSONArray("password_repeat_char");
                device.setMax_repeatedchar(this.convertJSONArrayToStringArray(arr, "password_repeat_char"));
                arr = dev.getJSONArray("password_repeat_sequence");
                device.setProhibit_sequences(this.convertJSONArrayToStringArray(arr, "password_repeat_sequence"));
                arr = dev.getJSONArray("password_type");
                device.setPwd_type(this.convertJSONArrayToStringArray(arr, "password_type"));
                arr = dev.getJSONArray("prohibit_camera_policy");
                device.setDisable_camera(this.convertJSONArrayToStringArray(arr, "prohibit_camera_policy"));
                arr = dev.getJSONArray("storage_card_encrypt_policy");
                device.setStorage_card_encryption(this.convertJSONArrayToStringArray(arr, "storage_card_encrypt_policy"));
                arr = dev.getJSONArray("unencrypted_device_other_policy");
                device.setProhibit_unencrypted_devices_other(this.convertJSONArrayToStringArray(arr, "unencrypted_device_other_policy"));
                arr = dev.getJSONArray("unencrypted_device_policy");
                device.setProhibit_unencrypted_devices(this.convertJSONArrayToStringArray(arr, "unencrypted_device_policy"));
            // add device to grand list of converted devices
            devicesSecurityDetail.add(device);
        } catch (JSONException e) {
            if ( XLog.isLoggable( XLog.FINEST)) {
                XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceSecurityDetailToGrandList", 585, 0, "Error converting device record from JSON to Device security detail. " + device.toString(), e.getCause());
            }
            // The JSONException is kept as the cause here, whereas addDeviceToGrandList only logs
            // and drops the record.
            DeviceDaoException dde = new DeviceDaoException("Error converting device record from JSON to Device security detail",e);
            dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
            throw dde;
        }
    }
    
    // Converts JSON Array to String Array
    private String[] convertJSONArrayToStringArray(JSONArray jsonArray, String name) throws DeviceDaoException, JSONException {
    	// Accepts only a non-null array of exactly three elements and copies each slot with
    	// getString, leaving a slot null when get returns null. For example ["a","b","c"] becomes
    	// {"a","b","c"}, while a two-element array throws a DeviceDaoException that names the key,
    	// with status 500.
    	if(null != jsonArray && jsonArray.length() == 3){
    		String[] sArray = new String[3];
    		for(int i = 0; i < jsonArray.length(); i++) {
    		  if(null != jsonArray.get(i)) {
    		    sArray[i] = jsonArray.getString(i);
    		  } else {
    		    sArray[i] = null;
    		  }
    		}
    		return sArray;
    	} else {
		    DeviceDaoException dde = new DeviceDaoException("JSON array for : " + name + " was either null or have incorrect value");
		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
	        throw dde;
    	}
    }

 	/**
 	 * Delegates fully to getAllDevices, so a find makes the same request and applies the same
 	 * count, sort and paging.
 	 */
 	@Override
 	public List<Device> findDevice(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId)
            throws DeviceDaoException {
 		return getAllDevices(queryParams, userid, exact, orgId);
 	}
 	
 	/**
 	 * Security counterpart of getAllDevices, with the same branch on userid, count before sort and
 	 * paging, and error mapping, but building DeviceSecurity records.
 	 */
 	@Override
	public List<DeviceSecurity> getAllDevicesSecurityRecords(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId)
            throws DeviceDaoException{
	    List<DeviceSecurity> devicesSecurity = new ArrayList<DeviceSecurity>();
	    try {
	        // Created before the uriInfo check; nothing is sent until a branch below runs.
	        RestRequestSender sender = new RestRequestSender();
	        if (null == this.uriInfo) {
	                DeviceDaoException dde = new DeviceDaoException("No request URI: ");
	     		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
	     		    throw dde;
	        }
        // Same userid test as getAllDevices: null or empty selects the multi-server request.
        if(null != userid && !userid.isEmpty()){
                String saasServer = DominoUtil.getSAASServer(userid,Long.toString(orgId));
                String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(this.uriInfo, this.uriInfo.getPath(false), userid);
                List<JSONObject> response = sender.doGet(saasServer, requestURI, headers);
                parseDeviceSecurityJSON(response,devicesSecurity, saasServer);
        }
        else{
                // Rewritten URI for the all-servers request, as in getAllDevices.
                String requestURI = ScnDaoImplUtil.getModifiedRequestURI(this.uriInfo);
                if ( XLog.isLoggable( XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevicesSecurityRecords", 659, 0, "Requesting all devices security: " + requestURI);
            }
            // Result map keyed per server; convertToDevicesSecurityJSON merges every non-empty
            // page list.
            Map<String,List<JSONObject>> response = sender.doGet(requestURI, headers);
            convertToDevicesSecurityJSON(response,devicesSecurity);
        }   
	        // Pre-paging total, written to the same deviceCount the device lists use.
	        this.deviceCount = devicesSecurity.size();
	        sortDevicesSecurity(queryParams,devicesSecurity);
	        // Paging last, after count and sort, so the count stays the full total.
	        devicesSecurity = restrictedDevicesSecurityList(queryParams, devicesSecurity);
	        return devicesSecurity;
	    } catch (RestAPIException e2) {
	    	if ( XLog.isLoggable( XLog.FINEST)) {
                XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevicesSecurityRecords", 671, 0, "Error collecting data from all the servers in the pool.", e2);
            }
	        String errorMsg;
	    	int errorCode;
	    	
	    	// Too-large results again keep their own code and report the configured maximum in the
	    	// message.
	    	if (AdminConstants.ERROR_ENTITY_TOO_LARGE == e2.getErrCode()) {
	    		errorMsg = MsgResource.getApiMessage(APIMsgID.API_TOO_MANY_RECORDS, RestUtil.getLocaleFromHttpHeader(), Configuration.NTS_MDM_API_MAX_RECORDS.getLong());
	    		errorCode = e2.getErrCode();
	    	}	    
	    	else {
				errorMsg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN,RestUtil.getLocaleFromHttpHeader());
				errorCode = Status.INTERNAL_SERVER_ERROR.getStatusCode();
	    	}
	    	
	    	DeviceDaoException dde = new DeviceDaoException(errorMsg);
	    	dde.setErrCode(errorCode);
	    	throw dde;	    	
	    } catch (DeviceDaoException e) {
	        // Rethrown as is, keeping the code from the uriInfo check or from
	        // checkPartialResponse.
	        throw e;
	    } catch (UsersDaoException e) {
	    	DeviceDaoException dde = new DeviceDaoException(e.getMessage());
	    	dde.setErrCode(e.getErrCode());
	    	throw dde;
		} catch (JSONException e) {
			DeviceDaoException dde = new DeviceDaoException(e.getMessage());
	    	dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
	    	throw dde;
		} catch (Exception e) {
			if ( XLog.isLoggable( XLog.SEVERE)) {
			    XLog.zIMPLerror( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "getAllDevicesSecurityRecords", 708, 0, e);                            
			}
			DeviceDaoException dde = new DeviceDaoException(e);
		    dde.setErrCode(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		    throw dde;
		}
	}
	
	/**
	 * Fills a DeviceSecurity from one JSON record in two tiers. For each optional key, a present
	 * key with a null value gives an empty string, while an absent key leaves its setter uncalled
	 * and appends the key name to sb. The last five fields are required, numeric ones parsed from
	 * strings; a missing one throws JSONException, the record is dropped and sb is logged as the
	 * list of absent optional keys.
	 */
	private void addDeviceSecurityToGrandList(JSONObject dev, List<DeviceSecurity> devicesSecurity) throws Exception {
    	DeviceSecurity device = new DeviceSecurity();
        // Collects absent optional keys as "key, " pieces; it is only written out if the record
        // fails.
        StringBuilder sb = new StringBuilder(256);
        try {
	            // The order of these checks sets the order of names in sb.
	            if(dev.has(DeviceAPI.DEVICE_ID)) {
                    // get returning null selects the empty string, so getString is only called
                    // when a value is there.
                    device.setDeviceid(null != dev.get(DeviceAPI.DEVICE_ID) ? dev.getString(DeviceAPI.DEVICE_ID) : "");
	            } else {
	                sb.append(DeviceAPI.DEVICE_ID).append(", ");
	            }
	            if(dev.has("approval_date")) {
                    device.setApprovalDate(null != dev.get("approval_date") ? dev.getString("approval_date") : "");
	            } else {
	                sb.append("approval_date").append(", ");
	            }
	            if(dev.has("access_status")) {
                    device.setAccess_status(null != dev.get("access_status") ? dev.getString("access_status") : "");
	            } else {
	                sb.append("access_status").append(", ");
	            }
	            if(dev.has("approval_policy")) {
                    device.setApprovalFlag(null != dev.get("approval_policy") ? dev.getString("approval_policy") : "");
	            } else {
	                sb.append("approval_policy").append(", ");
	            }
	            if(dev.has("approver_id")){
                   device.setApproverID(null != dev.get("approver_id") ? dev.getString("approver_id"):"");
                } else{
                	sb.append("approver_id").append(", "); 
                }
	            if(dev.has(DeviceAPI.DESCRIPTION_LEVEL)) {
                    device.setDevice_level(null != dev.get(DeviceAPI.DESCRIPTION_LEVEL) ? dev.getString(DeviceAPI.DESCRIPTION_LEVEL) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_LEVEL).append(", ");
	            }
	            if(dev.has(DeviceAPI.DESCRIPTION_PROVIDER)) {
                    device.setDevice_provider(null != dev.get(DeviceAPI.DESCRIPTION_PROVIDER) ? dev.getString(DeviceAPI.DESCRIPTION_PROVIDER) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_PROVIDER).append(", ");
	            }
	            if(dev.has(DeviceAPI.DESCRIPTION_TYPE)) {
                    device.setDevice_type(null != dev.get(DeviceAPI.DESCRIPTION_TYPE) ? dev.getString(DeviceAPI.DESCRIPTION_TYPE) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_TYPE).append(", ");
	            }
	            if(dev.has(DeviceAPI.NOTIFICATION_TYPE)) {
                    device.setnotificationType(null != dev.get(DeviceAPI.NOTIFICATION_TYPE) ? dev.getString(DeviceAPI.NOTIFICATION_TYPE) : "");
	            } else {
	                sb.append(DeviceAPI.NOTIFICATION_TYPE).append(", ");
	            }
	            if(dev.has("policy_compliance")) {
                    device.setPolicy_compliance(null != dev.get("policy_compliance") ? dev.getString("policy_compliance") : "");
	            } else {
	                sb.append("policy_compliance").append(", ");
	            }
	            if (dev.has("requested_wipe_options")) {
                    device.setDevice_wipe_options(null != dev.get("requested_wipe_options") ? dev.getString("requested_wipe_options") : "");
	            } else {
	                sb.append("requested_wipe_options").append(", ");
	            }
	            if(dev.has("sms_address")) {
                    device.setSmsAddress(null != dev.get("sms_address") ? dev.getString("sms_address") : "");
	            } else {
	                sb.append("sms_address").append(", ");
	            }
	            if(dev.has(DeviceAPI.USERNAME)) {
                    device.setUsername(null != dev.get(DeviceAPI.USERNAME) ? dev.getString(DeviceAPI.USERNAME) : "");
	            } else {
	                sb.append(DeviceAPI.USERNAME).append(", ");
	            }
	            if(dev.has("wipe_request_status")) {
                    device.setWipe_request_status(null != dev.get("wipe_request_status") ? dev.getString("wipe_request_status") : "");
	            } else {
	                sb.append("wipe_request_status").append(", ");
	            }
	            if(dev.has("wipe_action_date")) {
                    device.setWipeRequested(null != dev.get("wipe_action_date") ? dev.getString("wipe_action_date") : "");
	            } else {
	                sb.append("wipe_action_date").append(", ");
	            }
	            if(dev.has("wipe_types_supported")) {
                    device.setWipeSupported(null != dev.get("wipe_types_supported") ? dev.getString("wipe_types_supported") : "");
	            } else {
	                sb.append("wipe_types_supported").append(", ");
	            }
	            
	             // Required from here on: there is no has() guard, so a missing key ends
	             // conversion and drops the record.
	             device.setlastSyncTime(Long.parseLong(dev.getString(DeviceAPI.DEVICE_LAST_SYNCTIME)));
	             device.setRegistration_time(Long.parseLong(dev.getString(DeviceAPI.REGISTRATION_TIME)));
	             device.setMod_time(Long.parseLong(dev.getString(DeviceAPI.MOD_TIME)));
	             device.setEmail(dev.getString(DeviceAPI.EMAIL));
	             device.setDeletion_state(Integer.parseInt(dev.getString(DeviceAPI.DELETION_STATE)));
            
        // add device to grand list of converted devices
        	devicesSecurity.add(device);
       } catch (JSONException e) {
            // Example: a record whose only absent keys are sms_address and the DeviceAPI.EMAIL key
            // logs "sms_address, may not have been set correctly." and is not added to the list.
            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceSecurityToGrandList", 901, 0, sb.toString() + "may not have been set correctly.");
            }
            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceSecurityToGrandList", 903, 0, "Error converting DeviceSecurity record from JSONDeviceSecurity to DeviceSecurity. " + device.toString(),e.getCause());
            }
        }
    }
    
    /**
     * Same two-tier mapping as addDeviceSecurityToGrandList, writing into DeviceDetail; a dropped
     * record leaves getDeviceDetail with an empty list rather than an error.
     */
    private void addDeviceDetailToGrandList(JSONObject dev, List<DeviceDetail> devicesDetail) throws Exception {
    	DeviceDetail device = new DeviceDetail();
        // Holds absent optional key names for the failure log only.
        StringBuilder sb = new StringBuilder(256);
        try {
	            if(dev.has(DeviceAPI.DEVICE_ID)) {
                    device.setDeviceid(null != dev.get(DeviceAPI.DEVICE_ID) ? dev.getString(DeviceAPI.DEVICE_ID) : "");
	            } else {
	                sb.append(DeviceAPI.DEVICE_ID).append(", ");
	            }
	            if(dev.has("approval_date")) {
                    device.setApprovalDate(null != dev.get("approval_date") ? dev.getString("approval_date") : "");
	            } else {
	                sb.append("approval_date").append(", ");
	            }
	            if(dev.has("access_status")) {
                    device.setAccess_status(null != dev.get("access_status") ? dev.getString("access_status") : "");
	            } else {
	                sb.append("access_status").append(", ");
	            }
	            if(dev.has("approval_policy")) {
                    device.setApprovalFlag(null != dev.get("approval_policy") ? dev.getString("approval_policy") : "");
	            } else {
	                sb.append("approval_policy").append(", ");
	            }
	            if(dev.has("approver_id")){
                   device.setApproverID(null != dev.get("approver_id") ? dev.getString("approver_id"):"");
                } else{
                	sb.append("approver_id").append(", "); 
                }
	            if(dev.has(DeviceAPI.DESCRIPTION_LEVEL)) {
                    device.setDevice_level(null != dev.get(DeviceAPI.DESCRIPTION_LEVEL) ? dev.getString(DeviceAPI.DESCRIPTION_LEVEL) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_LEVEL).append(", ");
	            }
	            if(dev.has(DeviceAPI.DESCRIPTION_PROVIDER)) {
                    device.setDevice_provider(null != dev.get(DeviceAPI.DESCRIPTION_PROVIDER) ? dev.getString(DeviceAPI.DESCRIPTION_PROVIDER) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_PROVIDER).append(", ");
	            }
	            if(dev.has(DeviceAPI.DESCRIPTION_TYPE)) {
                    device.setDevice_type(null != dev.get(DeviceAPI.DESCRIPTION_TYPE) ? dev.getString(DeviceAPI.DESCRIPTION_TYPE) : "");
	            } else {
	                sb.append(DeviceAPI.DESCRIPTION_TYPE).append(", ");
	            }
	            if(dev.has(DeviceAPI.NOTIFICATION_TYPE)) {
                    device.setnotificationType(null != dev.get(DeviceAPI.NOTIFICATION_TYPE) ? dev.getString(DeviceAPI.NOTIFICATION_TYPE) : "");
	            } else {
	                sb.append(DeviceAPI.NOTIFICATION_TYPE).append(", ");
	            }
	            if(dev.has("policy_compliance")) {
                    device.setPolicy_compliance(null != dev.get("policy_compliance") ? dev.getString("policy_compliance") : "");
	            } else {
	                sb.append("policy_compliance").append(", ");
	            }
	            if (dev.has("requested_wipe_options")) {
                    device.setDevice_wipe_options(null != dev.get("requested_wipe_options") ? dev.getString("requested_wipe_options") : "");
	            } else {
	                sb.append("requested_wipe_options").append(", ");
	            }
	            if(dev.has("sms_address")) {
                    device.setSmsAddress(null != dev.get("sms_address") ? dev.getString("sms_address") : "");
	            } else {
	                sb.append("sms_address").append(", ");
	            }
	            if(dev.has(DeviceAPI.USERNAME)) {
                    device.setUsername(null != dev.get(DeviceAPI.USERNAME) ? dev.getString(DeviceAPI.USERNAME) : "");
	            } else {
	                sb.append(DeviceAPI.USERNAME).append(", ");
	            }
	            if(dev.has("wipe_request_status")) {
                    device.setWipe_request_status(null != dev.get("wipe_request_status") ? dev.getString("wipe_request_status") : "");
	            } else {
	                sb.append("wipe_request_status").append(", ");
	            }
	            if(dev.has("wipe_action_date")) {
                    device.setWipeRequested(null != dev.get("wipe_action_date") ? dev.getString("wipe_action_date") : "");
	            } else {
	                sb.append("wipe_action_date").append(", ");
	            }
	            if(dev.has("wipe_types_supported")) {
                    device.setWipeSupported(null != dev.get("wipe_types_supported") ? dev.getString("wipe_types_supported") : "");
	            } else {
	                sb.append("wipe_types_supported").append(", ");
	            }
	            
	             // Required fields; a missing key drops the record, while a non-numeric value
	             // throws NumberFormatException out of this method.
	             device.setlastSyncTime(Long.parseLong(dev.getString(DeviceAPI.DEVICE_LAST_SYNCTIME)));
	             device.setRegistration_time(Long.parseLong(dev.getString(DeviceAPI.REGISTRATION_TIME)));
	             device.setMod_time(Long.parseLong(dev.getString(DeviceAPI.MOD_TIME)));
	             device.setEmail(dev.getString(DeviceAPI.EMAIL));
	             device.setDeletion_state(Integer.parseInt(dev.getString(DeviceAPI.DELETION_STATE)));
            
        // add device to grand list of converted devices
        	devicesDetail.add(device);
       } catch (JSONException e) {
            // Only logged; the caller sees no error and the detail list goes on without this
            // record.
            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceDetailToGrandList", 1093, 0, sb.toString() + "may not have been set correctly.");
            }
            if ( XLog.isLoggable( XLog.FINEST)) {
                   	XLog.zIMPLfinest( "com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "addDeviceDetailToGrandList", 1095, 0, "Error converting DeviceSecurity record from JSONDeviceSecurity to DeviceSecurity. " + device.toString(),e.getCause());
            }
        }
    }
 	
 	/**
 	 * Delegates to getAllDevicesSecurityRecords, sharing its request, count, sort and paging.
 	 */
 	@Override
	public List<DeviceSecurity> findDeviceSecurityRecords(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId)
            throws DeviceDaoException {
 		return getAllDevicesSecurityRecords(queryParams, userid, exact, orgId);
 	}

	/**
	 * Returns the count stored by the most recent completed fetch on this instance, or 0 before
	 * any.
	 */
	@Override
	public long getDeviceMaxRows(boolean exact) {
		return this.deviceCount;
	}
	
	/**
	 * The stored headers go unchanged into every doGet made by later fetches.
	 */
	@Override
    public void setHttpHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    @Override
    public HttpHeaders getHttpHeaders() {
        return this.headers;
    }

    /**
     * Every fetch reads this; one made before it is set fails with status 500.
     */
    @Override
    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public UriInfo getUriInfo() {
        return this.uriInfo;
    }

	/**
	 * Sorts the list in place, ascending by username unless query parameters say otherwise, then
	 * reverses it for DESC. sortFields is honoured only when sortOrder is also present, and null
	 * queryParams keeps both defaults.
	 */
	private void sortDevicesSecurity(MultivaluedMap<String, String> queryParams, List<DeviceSecurity> devicesSecurity) {
		
		String sortOrder = "ASC";
    	String colName = "username";
    	
    	if (null != queryParams) {
	        // Example: sortOrder=DESC with sortFields=access_status sorts by access status and
	        // then reverses; sortFields=access_status alone still sorts by username ascending.
	        if (queryParams.containsKey("sortOrder") && queryParams.containsKey("sortFields")) {
	            sortOrder = queryParams.getFirst("sortOrder");
	            colName = queryParams.getFirst("sortFields");
	        } else if (queryParams.containsKey("sortOrder")) {
	            sortOrder = queryParams.getFirst("sortOrder");
	        } 
    	}
        // Copied to a final local so the anonymous comparator can read it.
        final String columnName = colName;
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "sortDevicesSecurity", 1162, 0,
                    "Sorting devices security in " + sortOrder + " order by columname =  " + columnName);
        }
        
        // A comparator exception, such as compareToIgnoreCase on a null field, is logged at INFO
        // and the method carries on, with no error reaching the caller.
        try{
	        Collections.sort(devicesSecurity, new Comparator<DeviceSecurity>() {
	            @Override
	            public int compare(DeviceSecurity a, DeviceSecurity b) {
	                // Null list elements order before all others.
	                if (null == a) {
	                    return (null == b) ? 0 : -1;
	                } else if (null == b) {
	                    return 1;
	                } else if (null != columnName) {
	                	// Column names are matched exactly and case-sensitively against this fixed
	                	// set; columns compared with compareToIgnoreCase need non-null values on
	                	// both sides.
	                	if ("device_provider".equals(columnName)) {
	                		return a.getDevice_provider().compareToIgnoreCase(b.getDevice_provider());
	                	} else if ("username".equals(columnName)) {
	                		return a.getUsername().compareToIgnoreCase(b.getUsername());
	                	} else if ("smsAddress".equals(columnName)) {
	                		// These columns go through RestUtil.compareNullStrings instead of
	                		// compareToIgnoreCase.
	                		return RestUtil.compareNullStrings(a.getSmsAddress(),b.getSmsAddress());
	                	} else if ("wipeSupported".equals(columnName)) {
	                		return RestUtil.compareNullStrings(a.getWipeSupported(),b.getWipeSupported());
	                	} else if ("wipeRequested".equals(columnName)) {
	                		return RestUtil.compareNullStrings(a.getWipeRequested(),b.getWipeRequested());
	                	} else if ("wipe_request_status".equals(columnName)) {
	                		return RestUtil.compareNullStrings(a.getWipe_request_status(),b.getWipe_request_status());
	                	} else if ("device_wipe_options".equals(columnName)) {
	                		return a.getDevice_wipe_options().compareToIgnoreCase(b.getDevice_wipe_options());
	                	} else if ("approvalFlag".equals(columnName)) {
	                		return a.getApprovalFlag().compareToIgnoreCase(b.getApprovalFlag());
	                	} else if ("approvalDate".equals(columnName)) {
	                		return a.getApprovalDate().compareToIgnoreCase(b.getApprovalDate());
	                	} else if ("approverID".equals(columnName)) {
	                		return a.getApproverID().compareToIgnoreCase(b.getApproverID());
	                	} else if ("access_status".equals(columnName)) {
	                		return a.getAccess_status().compareToIgnoreCase(b.getAccess_status());
	                	} else if ("policy_compliance".equals(columnName)) {
	                		return a.getPolicy_compliance().compareToIgnoreCase(b.getPolicy_compliance());
	                	} else if ("device_type".equals(columnName)) {
	                		return a.getDevice_type().compareToIgnoreCase(b.getDevice_type());
	                	} else if ("device_level".equals(columnName)) {
	                		return a.getDevice_level().compareToIgnoreCase(b.getDevice_level());
	                	} else if ("notificationType".equals(columnName)) {
	                		return a.getnotificationType().compareToIgnoreCase(b.getnotificationType());
	                	} else if ("lastSyncTime".equals(columnName)) {
	                		// Sync times are compared as decimal text, character by character, not
	                		// as numbers.
	                		return Long.toString(a.getlastSyncTime()).compareTo(Long.toString(b.getlastSyncTime()));
	                	} else if ("deviceid".equals(columnName)) {
                            return a.getDeviceid().compareToIgnoreCase(b.getDeviceid());
                        } else {
	                	// An unknown column makes every pair equal; Collections.sort is stable, so
	                	// the fetched order is kept and DESC then simply reverses it.
	                	return 0;}
	                } else {
	                	// Reached when sortFields is present with no value; sorts by username with
	                	// nulls first.
	                	if (null == a.getUsername()) {
		                    return (null == b.getUsername()) ? 0 : -1;
		                } else if (null == b.getUsername()) {
		                    return 1;
		                } else
	                    return a.getUsername().compareToIgnoreCase(b.getUsername());
	                }
	            }
	        });
        } catch (Exception e) {
          	if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "sortDevicesSecurity", 1281, 0,
                    "Exception sorting devices, so the devices will be left unsorted", e);
            }
        }
        // Reversal needs the exact text DESC and runs even after a failed sort; any other value,
        // including lowercase desc, leaves ascending order.
        if ("DESC".equals(sortOrder)) {
            Collections.reverse(devicesSecurity);
        }
	}
	
	/**
	 * Same parameter handling, error handling and reversal as sortDevicesSecurity for Device
	 * records, with a smaller set of sortable columns.
	 */
	private void sortDevices(MultivaluedMap<String, String> queryParams, List<Device> devices) {
		
		String sortOrder = "ASC";
    	String colName = "username";
    	
    	if (null != queryParams) {
	        if (queryParams.containsKey("sortOrder") && queryParams.containsKey("sortFields")) {
	            sortOrder = queryParams.getFirst("sortOrder");
	            colName = queryParams.getFirst("sortFields");
	        } else if (queryParams.containsKey("sortOrder")) {
	            sortOrder = queryParams.getFirst("sortOrder");
	        } 
    	}
        final String columnName = colName;
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "sortDevices", 1311, 0,
                    "Sorting devices security in " + sortOrder + " order by columname =  " + columnName);
        }
        
        try{
	        // Null elements order first, then the chosen column; names outside the list compare
	        // equal and keep the fetched order.
	        Collections.sort(devices, new Comparator<Device>() {
	            @Override
	            public int compare(Device a, Device b) {
	                if (null == a) {
	                    return (null == b) ? 0 : -1;
	                } else if (null == b) {
	                    return 1;
	                } else if (null != columnName) {
	                	if ("device_provider".equals(columnName)) {
	                		return a.getDevice_provider().compareToIgnoreCase(b.getDevice_provider());
	                	} else if ("device_type".equals(columnName)) {
	                		return a.getDevice_type().compareToIgnoreCase(b.getDevice_type());
	                	} else if ("device_level".equals(columnName)) {
	                		return a.getDevice_level().compareToIgnoreCase(b.getDevice_level());
	                	} else if ("username".equals(columnName)) {
	                		return a.getUsername().compareToIgnoreCase(b.getUsername());
	                	} else if ("notificationType".equals(columnName)) {
	                		return a.getnotificationType().compareToIgnoreCase(b.getnotificationType());
	                	} else if ("lastSyncTime".equals(columnName)) {
	                		// Compared as decimal text, as in the security sort.
	                		return Long.toString(a.getlastSyncTime()).compareTo(Long.toString(b.getlastSyncTime()));
	                	} else if ("deviceid".equals(columnName)) {
                            return a.getDeviceid().compareToIgnoreCase(b.getDeviceid());
                        } else {
	                	return 0;}
	                } else {
	                	if (null == a.getUsername()) {
		                    return (null == b.getUsername()) ? 0 : -1;
		                } else if (null == b.getUsername()) {
		                    return 1;
		                } else
	                    return a.getUsername().compareToIgnoreCase(b.getUsername());
	                }
	            }
	        });
        } catch (Exception e) {
          	if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "sortDevices", 1390, 0,
                    "Exception sorting devices, so the devices will be left unsorted", e);
            }
        }
        // DESC is matched exactly and is applied even after a sort exception.
        if ("DESC".equals(sortOrder)) {
            Collections.reverse(devices);
        }
	}
	
	/**
	 * Pages only when both start and limit are present; with either missing the full sorted list
	 * is returned. The parsed values go to RestUtil.limitedList, whose result becomes the list
	 * returned. Non-numeric values throw NumberFormatException, which getAllDevices reports as
	 * status 500.
	 */
	private List<Device> restrictedDevicesList(MultivaluedMap<String, String> queryParams, List<Device> devices) throws Exception {
    	if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
			int start = Integer.parseInt(queryParams.getFirst("start"));
			int limit = Integer.parseInt(queryParams.getFirst("limit"));
			if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "restrictedDevicesList", 1415, 0, 
	            		"Restricting devices data using start = " + start + " and limit = " + limit);
	        }
			// deviceCount was set before this call, so it stays the full total even when the list
			// returned is shorter.
			return RestUtil.limitedList(start, limit, devices);
		} else {
			return devices;
		}		
    }
	
	/**
	 * Paging for security records, with the same start and limit rules as restrictedDevicesList.
	 */
	private List<DeviceSecurity> restrictedDevicesSecurityList(MultivaluedMap<String, String> queryParams, List<DeviceSecurity> devicesSecurity) throws Exception {
    	// Both keys are required together; start alone or limit alone returns the list untouched.
    	if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
			int start = Integer.parseInt(queryParams.getFirst("start"));
			int limit = Integer.parseInt(queryParams.getFirst("limit"));
			if (XLog.isLoggable(XLog.FINEST)) {
	            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDeviceDaoImpl", "restrictedDevicesSecurityList", 1438, 0, 
	            		"Restricting devices data using start = " + start + " and limit = " + limit);
	        }
			return RestUtil.limitedList(start, limit, devicesSecurity);
		} else {
			return devicesSecurity;
		}		
    }
}
