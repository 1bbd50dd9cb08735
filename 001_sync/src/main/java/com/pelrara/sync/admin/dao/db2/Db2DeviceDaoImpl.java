/*
 * Reads device and device-security records from the relational store for the admin REST layer,
 * searches them and counts matching rows. The four list methods save the user pattern, search
 * field, search text, organisation and record kind in instance fields. getDeviceMaxRows later
 * reads those fields to count rows for the same search, so on any one instance the count has to be
 * requested after the list call. Date searches first go through processTimeSearch, which turns the
 * request into a time unit or a from/to window and keeps it in further fields. The two detail
 * methods query by device id without touching that state, and every failure is rethrown as
 * DeviceDaoException with an HTTP-style error code.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.db.AdminDeviceSecuritySelect;
import com.pelrara.sync.db.AdminDeviceSecuritySelectByDate;
import com.pelrara.sync.db.AdminDeviceSecuritySelectByNumber;
import com.pelrara.sync.db.AdminDeviceSelect;
import com.pelrara.sync.db.AdminDeviceSelectByDate;
import com.pelrara.sync.db.AdminDeviceSelectByNumber;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SelectDeviceCountByDateTime;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectDeviceAccessStatusCount;
import com.pelrara.sync.db.queries.SelectDeviceApprovalFlagCount;
import com.pelrara.sync.db.queries.SelectDeviceApproverIdCount;
import com.pelrara.sync.db.queries.SelectDeviceCount;
import com.pelrara.sync.db.queries.SelectDeviceDLCount;
import com.pelrara.sync.db.queries.SelectDeviceDPCount;
import com.pelrara.sync.db.queries.SelectDeviceDTCount;
import com.pelrara.sync.db.queries.SelectDeviceDeletionStateCount;
import com.pelrara.sync.db.queries.SelectDeviceDeviceIDCount;
import com.pelrara.sync.db.queries.SelectDeviceDeviceWipeOptionsCount;
import com.pelrara.sync.db.queries.SelectDeviceEmailCount;
import com.pelrara.sync.db.queries.SelectDeviceNotificationTypeCount;
import com.pelrara.sync.db.queries.SelectDevicePolicyComplianceCount;
import com.pelrara.sync.db.queries.SelectDeviceSMSCount;
import com.pelrara.sync.db.queries.SelectDeviceSecurityDetailRecord;
import com.pelrara.sync.db.queries.SelectDeviceWipeRequestStatusCount;
import com.pelrara.sync.db.queries.SelectDeviceWipeSupportedCount;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.NotesException;

public class Db2DeviceDaoImpl implements DeviceDao {
	/**
	 * User name or pattern from the last list call; getDeviceMaxRows rewrites it in place into the
	 * pattern it counts with.
	 */
	private String username = null;
	/**
	 * Search column name taken from findDevice or findDeviceSecurityRecords; the getAll methods
	 * set it to null so the later count runs without a column filter.
	 */
	private String field  = null;
	/**
	 * Search text for field; processTimeSearch may strip its trailing unit letter before the date
	 * queries use it.
	 */
	private String query = null;
	/**
	 * Lower bound of a date search as set by processTimeSearch, either epoch milliseconds as text
	 * or a quoted UTC date-time for timestamp columns; no list method resets it.
	 */
	private String fromDate = null;
	/**
	 * Upper bound of a date search, in the same two forms as fromDate, and likewise kept from one
	 * call to the next.
	 */
	private String toDate = null;
	/**
	 * Interval unit, DAY, HOUR or MINUTE, chosen by processTimeSearch for relative searches on
	 * timestamp columns.
	 */
	private String timeFactor = null;
	/**
	 * Organisation id of the last list call, reused by getDeviceMaxRows for its count.
	 */
	private long orgID = 0;
	/**
	 * True after a security-record listing; getDeviceMaxRows turns it into deletion state 0, and
	 * false into 1.
	 */
	private boolean isSec = false;
	/* 
	 * Get all devices from the server. 
	 */
	@Override
	public List<Device> getAllDevices(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId) throws DeviceDaoException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevices", 95,
					0, userid, Boolean.toString(exact), Long.toString(orgId));
	    }
		// Save the request context and clear any search left by an earlier call, so a following
		// getDeviceMaxRows counts all of this user's devices in this organisation instead of
		// reusing an old filter.
		orgID = orgId;
		field = null;
		query = null;
		isSec = false;
		try {
			// An explicit userid takes priority over the username query parameter, which is
			// canonicalized first; with neither, username stays null.
			if(null != userid) {
				username = userid;
			} else if (null != queryParams) {
				username = DominoUtil.getCanonicalizedUserName(queryParams.getFirst("username"));
			} else {
				username = null;
			}
			List<Device> devices;
			// Without query parameters each Db2DaoImplUtil validator receives null and supplies
			// its own default sort column, order, start index and limit.
			if (null == queryParams)
			{
				// no query params passed
				if(null == userid){
					// With no user at all, the pattern %% goes in the user slot, the same value
					// getDeviceDetail uses when it has no user.
					devices = AdminDeviceSelect.getArray("%%", Db2DaoImplUtil.validateDevicesVColName(null),
							Db2DaoImplUtil.validateSortOrder(null), Db2DaoImplUtil.validateStartIndex(null),
							Db2DaoImplUtil.validateLimit(null), null, "username", exact, orgId);
				
				} else {
					devices = AdminDeviceSelect.getArray(username, Db2DaoImplUtil.validateDevicesVColName(null),
							Db2DaoImplUtil.validateSortOrder(null), Db2DaoImplUtil.validateStartIndex(null),
							Db2DaoImplUtil.validateLimit(null), null, "username", exact, orgId);
				}
			}
			else
			{
				// Sorting and paging come from sortFields, sortOrder, start and limit, each passed
				// through its validator; the search text is null and the field is username, so
				// only the user filter applies.
				devices = AdminDeviceSelect.getArray(username, Db2DaoImplUtil.validateDevicesVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")) , null, "username", exact, orgId);
			}

			// Abbreviate user names and normalise empty fields.
			for ( Device device : devices) {
				// Stored names are returned in abbreviated form, and a null email is replaced by
				// an empty string so callers always receive a string.
				String abbrevname = DominoUtil.getAbbreviatedUserName(device.getUsername());
				device.setUsername(abbrevname);			
				if(null == device.getEmail())
				{
					device.setEmail("");
				}
				if(device.getDeletion_state() == 2)  // deletion state 2 is reported as 0
				{
					device.setDeletion_state(0);
				}
			}
			return devices;
		} catch (PersistenceException e) {
			// Database and Notes formula failures map to code 500, as does any unexpected
			// exception; each is logged only at FINEST level before being wrapped.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevices", 161, 0, "SQL error occured while fetching devices from the database: ", e);
		    }

			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevices", 168, 0, "Error processing Notes formula: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (DaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevices", 175, 0, "Syntax error occurred: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			// A DaoException already carries an error code, which is passed through unchanged
			// instead of 500.
			dde.setErrCode(e.getErrCode());
			throw(dde);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevices", 182, 0, "Unexpcted error occured while preparing list of all devices: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		}
	}
	
	/*
	 * Get total count of devices.
	 */
	@Override
	public long getDeviceMaxRows(boolean exact) {
		// Counts the rows matching the search held in the instance fields, so it only reflects the
		// last getAllDevices, getAllDevicesSecurityRecords, findDevice or
		// findDeviceSecurityRecords call on this instance. It returns -1 on a database error and 0
		// when a numeric search value cannot be parsed.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceMaxRows", 201, 0, Boolean.toString(exact), 
					Boolean.toString(isSec), Long.toString(orgID));
	    }
		long count = 0;
		String tempquery = "";
		// When not exact, a stored name is wrapped in place, so "abc" becomes "%abc%"; a null or
		// empty name becomes "%" for every user, and an exact name stays as it is.
		if(username != null && !username.isEmpty() )
		{
			if(!exact)
				username = "%" + username + "%";
		} else {
			username = "%";
		}

		try {
			// Security listings count with deletion state 0, device listings with 1.
			int deletionState = isSec? 0: 1;
			// Exact searches and the numeric fields policy_compliance and access_status use the
			// search text unchanged; any other search wraps it, so query "ios" becomes "%ios%".
			if((null != field && (field.equalsIgnoreCase("policy_compliance") || field.equalsIgnoreCase("access_status")))|| exact)
				tempquery = query;
			else
				tempquery = "%" + query + "%";
			// No field and no text: count every device of the user pattern.
			if (null == field && null == query)
			{
				count = SelectDeviceCount.getOneRow(username, deletionState, orgID).count;
			}
			else if(null != field) // then we pass searched field & value
			{
				// policy_compliance and access_status parse the unwrapped tempquery as an int, and
				// deletion_state parses the raw query, so text such as "abc" throws
				// NumberFormatException, which is handled just below.
				try {
					// Each searchable column has its own count query taking the user pattern plus
					// the search text. A username search puts tempquery in the user slot. The
					// three date fields pass the raw query with the timeFactor, fromDate and
					// toDate left by processTimeSearch, and deletion_state counts without the
					// deletion-state filter.
					if(field.equalsIgnoreCase("username"))
						count = SelectDeviceCount.getOneRow( tempquery, deletionState, orgID ).count;
					else if(field.equalsIgnoreCase("device_provider"))
						count = SelectDeviceDPCount.getOneRow( username,tempquery, deletionState, orgID ).count;
					else if(field.equalsIgnoreCase("device_level"))
						count = SelectDeviceDLCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("device_type"))
						count = SelectDeviceDTCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("smsAddress"))
						count = SelectDeviceSMSCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("deviceid"))
						count = SelectDeviceDeviceIDCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("notificationType"))
						count = SelectDeviceNotificationTypeCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("approvalFlag"))
						count =  SelectDeviceApprovalFlagCount.getOneRow(username, tempquery, deletionState, orgID).count; //Notice tempquery, not query.
					else if(field.equalsIgnoreCase("approverID"))
						count = SelectDeviceApproverIdCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("policy_compliance"))
						count = SelectDevicePolicyComplianceCount.getOneRow(username, Integer.parseInt(tempquery), deletionState, orgID).count;
					else if(field.equalsIgnoreCase("access_status"))
						count = SelectDeviceAccessStatusCount.getOneRow(username, Integer.parseInt(tempquery), deletionState, orgID).count;
					else if(field.equalsIgnoreCase("device_wipe_options"))
						count = SelectDeviceDeviceWipeOptionsCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("wipe_request_status"))
						count = SelectDeviceWipeRequestStatusCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("wipeSupported"))
						count = SelectDeviceWipeSupportedCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("email_internet"))
						count = SelectDeviceEmailCount.getOneRow(username, tempquery, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("registration_time"))
						count = SelectDeviceCountByDateTime.getOneRow(username, query, field, timeFactor, fromDate, toDate, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("mod_time"))
						count = SelectDeviceCountByDateTime.getOneRow(username, query, field, timeFactor, fromDate, toDate, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("lastSyncTime"))
						count = SelectDeviceCountByDateTime.getOneRow(username, query, field, timeFactor, fromDate, toDate, deletionState, orgID).count;
					else if(field.equalsIgnoreCase("deletion_state"))
						count = SelectDeviceDeletionStateCount.getOneRow(username, Integer.parseInt(query), orgID).count;
					else{
						// A field name that matches none of the above falls back to the plain
						// count for the user pattern.
						count = SelectDeviceCount.getOneRow(username, deletionState, orgID).count;
					}
				} catch (NumberFormatException nfe) {
					// An unparsable number only produces a warning with the localised
					// invalid-parameter message; no exception reaches the caller, and count keeps
					// its starting value of 0.
					String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_PARAMETER_VALUE, 
							RestUtil.getLocaleFromHttpHeader(), tempquery, field);
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceMaxRows", 329,
								0, msg);
					}
				}
			}
			else if (null != query) // then we pass search query, prepared for %<query>%
			{
				// Search text without a field counts with the wrapped text in the user slot.
				count = SelectDeviceCount.getOneRow(tempquery, deletionState, orgID).count;
			} else {
				count = SelectDeviceCount.getOneRow(username, deletionState, orgID).count;
			}
		} catch (PersistenceException e) {
			// A database failure is returned as -1 rather than thrown, and is logged at SEVERE.
			count = -1;
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceMaxRows", 347, 0, "SQL error occured while fetching devices count from the database: ", e);
		    }
		}
		return count;
	}

	/*
	 * Get device detail object.
	 * @param deviceId the ID of the device
	 * @param userid the account for which we are querying account
	 * @param exact true if exact match is required.
	 * @param orgId organization Id of user account
	 */
	@Override
	public List<DeviceDetail> getDeviceDetail(String deviceId, String userid, boolean exact, long orgId) throws DeviceDaoException {
		// Looks up one device by id, optionally limited to a user, and returns its converted
		// detail records; the shared search fields are neither read nor written here.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceDetail", 368, 0, deviceId, userid,
					Boolean.toString(exact), Long.toString(orgId));
	    }

		try {
			SelectDeviceSecurityDetailRecord.ResultRow [] devices; 
        	// A non-empty userid becomes a pattern: when not exact it is wrapped in %, and when
        	// exact it is used as is.
        	if((null != userid) && !userid.isEmpty())
			{
        		String wildcard = exact ? "" : "%";
        		if(XLog.isLoggable(XLog.FINEST))
    			{
    	    		XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceDetail", 383, 0,
    	    				"Searching for device with deviceId=" + deviceId + " and username=" + userid);
    	    	}
        		// A name without '/' is used as given; a hierarchical name such as "abc/Unit" is
        		// canonicalized first, giving % plus the canonical form plus % when not exact.
        		if(userid.lastIndexOf('/') == -1) { // No domain name.
        			devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, wildcard + userid + wildcard, orgId);
        		} else {
        			// Hierarchical name: search by its canonical form
        			devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, wildcard + DominoUtil.getCanonicalizedUserName(userid) + wildcard, orgId);
        		}
			} else 
			{
				if(XLog.isLoggable(XLog.FINEST))
    			{
    	    		XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceDetail", 377, 0,
    	    				"Searching for device with deviceId=" + deviceId + ".");
    	    	}
				// With no user, the pattern %% fills the user slot so the device id alone selects
				// the rows.
				devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, "%%", orgId);
			}

			// get and return the list
			List<DeviceDetail> deviceDetail = convertDeviceDetailRecordResultRowToDeviceDBDetails(devices);

			return deviceDetail;
		} catch (Exception e) {
			// Any failure, including a null result array reaching the conversion loop, becomes a
			// DeviceDaoException with code 500.
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceDetail", 403, 0,
					"Error getting DeviceDetail for device with deviceid= " +deviceId + " and userid=" +userid +".", e);
			}
			
			throw(dde);
		}
	}
	
	/**
	 * Converts each row first to DeviceDBDetails and then to DeviceDetail through
	 * RestUtil.convertToDeviceDetail. A row that fails either step is logged at SEVERE and left
	 * out, so the list can be shorter than the array, and no exception for a single row escapes.
	 */
	private List<DeviceDetail> convertDeviceDetailRecordResultRowToDeviceDBDetails(
			SelectDeviceSecurityDetailRecord.ResultRow[] devices) {
		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceDetailRecordResultRowToDeviceDBDetails", 412, 0);
		}
		
		
		List<DeviceDetail> devicesDetail = new ArrayList<DeviceDetail>();
		for (SelectDeviceSecurityDetailRecord.ResultRow row : devices) {
			try {
				DeviceDBDetails rawDetails = DominoUtil.convertDeviceSecurityRowToDBDetail(row);
				devicesDetail.add(RestUtil.convertToDeviceDetail(rawDetails, false, true));
			} catch (NotesException e) {
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceDetailRecordResultRowToDeviceDBDetails", 427, 0,
						"Error processing data though Domino formula engine for device " +row.deviceid + ".", e);
				}
			} catch (DeviceDaoException e) {
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceDetailRecordResultRowToDeviceDBDetails", 431, 0,
						"Error getting detail for device " +row.deviceid + ".", e);
				}
			} catch (Exception e)
			{
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceDetailRecordResultRowToDeviceDBDetails", 435, 0,
						"Unknow Error getting detail for device " +row.deviceid + ".", e);
				}
			}
		}
		
		return devicesDetail;
	}

	/**
	 * Same flow as getAllDevices over security records, with sort columns validated against the
	 * security column set; isSec is set so a later getDeviceMaxRows counts with deletion state 0.
	 */
	@Override
	public List<DeviceSecurity> getAllDevicesSecurityRecords(MultivaluedMap<String, String> queryParams, String userid,
			boolean exact, long orgId) throws DeviceDaoException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevicesSecurityRecords", 461, 0,
					Boolean.toString(exact), Long.toString(orgId));
	    }
		// Clear the search left by earlier calls so the following count has no column filter.
		orgID = orgId;
		field = null;
		query = null;
		isSec = true;
		try {
			if(null != userid) {
				username = userid;
			} else if (null != queryParams) {
				username = DominoUtil.getCanonicalizedUserName(queryParams.getFirst("username"));
			} else {
				username = null;
			}
			List<DeviceSecurity> devices;
			if (null == queryParams)
			{
				// no query params passed
				if(null == userid){
					devices = AdminDeviceSecuritySelect.getArray("%%", Db2DaoImplUtil.validateSecurityVColName(null),
							Db2DaoImplUtil.validateSortOrder(null), Db2DaoImplUtil.validateStartIndex(null),
							Db2DaoImplUtil.validateLimit(null), null, "username", exact, orgId);
				
				} else {
					devices = AdminDeviceSecuritySelect.getArray(username, Db2DaoImplUtil.validateSecurityVColName(null),
							Db2DaoImplUtil.validateSortOrder(null), Db2DaoImplUtil.validateStartIndex(null),
							Db2DaoImplUtil.validateLimit(null), null, "username", exact, orgId);
				}
			}
			else
			{
				devices = AdminDeviceSecuritySelect.getArray(username, Db2DaoImplUtil.validateSecurityVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")) , null, "username", exact, orgId);
			}

			// Abbreviate user names and normalise empty fields.
			for ( DeviceSecurity device : devices) {
				String abbrevname = DominoUtil.getAbbreviatedUserName(device.getUsername());
				device.setUsername(abbrevname);			
				// A null or non-numeric wipeRequested or approvalDate makes Long.parseLong throw,
				// and the request then ends in the generic branch with code 500.
				if(Long.parseLong(device.getWipeRequested()) == 0) // return null rather than zero
				{
					device.setWipeRequested(null);
				}
				if(Long.parseLong(device.getApprovalDate()) == 0) // return null rather than zero
				{
					device.setApprovalDate(null);
				}
				// The approver name is abbreviated the same way as the owner name.
				device.setApproverID(DominoUtil.getAbbreviatedUserName(device.getApproverID()));
				if(null == device.getEmail())
				{
					device.setEmail("");
				}
				
				// As in getAllDevices, deletion state 2 is returned as 0.
				if(device.getDeletion_state() == 2) 
				{
					device.setDeletion_state(0);
				}
			}
			return devices;
		} catch (PersistenceException e) {
			// Errors map to codes exactly as in getAllDevices.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevicesSecurityRecords", 537, 0, "SQL error occured while fetching device security records from the database: ", e);
		    }

			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevicesSecurityRecords", 544, 0, "Error processing Notes formula: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (DaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevicesSecurityRecords", 551, 0, "Syntax error occurred: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(e.getErrCode());
			throw(dde);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getAllDevicesSecurityRecords", 558, 0, "Unexpcted error occured while preparing list of security records: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		}
	}

	/**
	 * Same lookup as getDeviceDetail, except that rows are converted to DeviceSecurityDetail.
	 */
	@Override
	public List<DeviceSecurityDetail> getDeviceSecurityDetail(String deviceId, String userid, boolean exact, long orgId)
			throws DeviceDaoException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceSecurityDetail", 581, 0, deviceId, userid,
					Boolean.toString(exact), Long.toString(orgId));
	    }

		try {
			SelectDeviceSecurityDetailRecord.ResultRow [] devices; 
        	if((null != userid) && !userid.isEmpty())
			{
        		String wildcard = exact ? "" : "%";
        		if(XLog.isLoggable(XLog.FINEST))
    			{
    	    		XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceSecurityDetail", 596, 0,
    	    				"Searching for device with deviceId=" + deviceId + " and username=" + userid);
    	    	}
        		// A name containing '/' is canonicalized before the optional % wrapping; other
        		// names are used as given.
        		if(userid.lastIndexOf('/') == -1) { // No domain name.
        			devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, wildcard + userid + wildcard, orgId);
        		} else {
        			// Hierarchical name: search by its canonical form
        			devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, wildcard + DominoUtil.getCanonicalizedUserName(userid) + wildcard, orgId);
        		}
			} else 
			{
				if(XLog.isLoggable(XLog.FINEST))
    			{
    	    		XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceSecurityDetail", 590, 0,
    	    				"Searching for device with deviceId=" + deviceId + ".");
    	    	}
				devices = SelectDeviceSecurityDetailRecord.getArray(deviceId, "%%", orgId);
			}

			// get and return the list
			List<DeviceSecurityDetail> deviceSecurityDetail = convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails(devices);

			return deviceSecurityDetail;
		} catch (Exception e) {
			// Every failure maps to code 500.
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "getDeviceSecurityDetail", 615, 0,
					"Error getting DeviceDetail for device with deviceid= " +deviceId + " and userid=" +userid +".", e);
			}
			throw(dde);
		}
	}
	
	/**
	 * Mirror of convertDeviceDetailRecordResultRowToDeviceDBDetails that finishes each row with
	 * RestUtil.convertToDeviceSecurityDetail; failing rows are logged and skipped.
	 */
	private List<DeviceSecurityDetail> convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails(
			SelectDeviceSecurityDetailRecord.ResultRow[] devices) {
		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails", 624, 0);
		}
		
		
		List<DeviceSecurityDetail> deviceSecurityDetail = new ArrayList<DeviceSecurityDetail>();
		for (SelectDeviceSecurityDetailRecord.ResultRow row : devices) {
			try {
				DeviceDBDetails rawDetails = DominoUtil.convertDeviceSecurityRowToDBDetail(row);
				deviceSecurityDetail.add(RestUtil.convertToDeviceSecurityDetail(rawDetails));
			} catch (NotesException e) {
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails", 639, 0,
						"Error processing data though Domino formula engine for device " +row.deviceid + ".", e);
				}
			} catch (DeviceDaoException e) {
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails", 643, 0,
						"Error getting detail for device " +row.deviceid + ".", e);
				}
			} catch (Exception e)
			{
				if(XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "convertDeviceSecurityDetailRecordResultRowToDeviceDBDetails", 647, 0,
						"Unknow Error getting detail for device " +row.deviceid + ".", e);
				}
			}
		}
		
		return deviceSecurityDetail;
	}

	/**
	 * Runs a column search over devices. queryParams, searchField and search must all be non-null,
	 * because each is dereferenced below and a null ends in the generic branch with code 500.
	 */
	@Override
	public List<Device> findDevice(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId) throws DeviceDaoException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDevice", 670, 0, userid, 
					Boolean.toString(exact), Long.toString(orgId));
	    }
		// Unlike the getAll methods, field and query are overwritten from the request rather than
		// cleared, so a later getDeviceMaxRows counts with this same search.
		orgID = orgId;
		isSec = false;
		try {
			// Without userid, the username parameter is taken as given and is not canonicalized
			// the way getAllDevices does it.
			if(null != userid) {
				username = userid;
			} else {
				username = queryParams.getFirst("username");
			}
			field = queryParams.getFirst("searchField");
			query = queryParams.getFirst("search");

			// For a username search on a hierarchical name, text containing '/', both the user
			// filter and the search text are put into canonical form so they compare with stored
			// names.
			if(field.equalsIgnoreCase("username") && !query.isEmpty() && query.contains("/"))
			{
				username = DominoUtil.getCanonicalizedUserName(username);
				query = DominoUtil.getCanonicalizedUserName(query);
			}
			
			List<Device> devices;
			// Date-time fields need processTimeSearch first, because the date query reads
			// timeFactor, fromDate and toDate from the instance.
			if (RestUtil.isDateTimeSearchField(field))
			{
				processTimeSearch(queryParams);
				devices = AdminDeviceSelectByDate.getArray(username, 
						Db2DaoImplUtil.validateDevicesVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")), query, field, exact, orgId, timeFactor, fromDate, toDate);
			}
			else if (RestUtil.isNumberSearchField(field))
			{
				// Numeric fields are always matched exactly, whatever exact says.
				devices = AdminDeviceSelectByNumber.getArray(username, 
						Db2DaoImplUtil.validateDevicesVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")), query, field, true, orgId); //EXACT MATCH ALWAYS
			}
			else
			{
				// Every other field goes to the general select together with the search text and
				// the field name.
				devices = AdminDeviceSelect.getArray(
						username, 
						Db2DaoImplUtil.validateDevicesVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),  
						query, 
						field,
						exact, 
						orgId);
			}

			// Abbreviate user names and normalise empty fields.
			for ( Device device : devices) {
				// Same normalisation of name, email and deletion state as in getAllDevices.
				String abbrevname = DominoUtil.getAbbreviatedUserName(device.getUsername());
				device.setUsername(abbrevname);			
				if(null == device.getEmail())
				{
					device.setEmail("");
				}
				if(device.getDeletion_state() == 2) 
				{
					device.setDeletion_state(0);
				}
			}
			return devices;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDevice", 741, 0, "SQL error occured while fetching devices from the database: ", e);
		    }

			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDevice", 748, 0, "Error processing Notes formula: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (DaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDevice", 755, 0, "Syntax error occurred: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(e.getErrCode());
			throw(dde);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDevice", 762, 0, "Unexpected error occured while preparing list of devices: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		}
		
	}

	/**
	 * Security-record counterpart of findDevice; it sets isSec so the later count uses deletion
	 * state 0.
	 */
	@Override
	public List<DeviceSecurity> findDeviceSecurityRecords(MultivaluedMap<String, String> queryParams, String userid, boolean exact, long orgId) throws DeviceDaoException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDeviceSecurityRecords", 786, 0,
					Boolean.toString(exact), Long.toString(orgId));
	    }
		orgID = orgId;
		isSec = true;
		try {
			if(null != userid) {
				username = userid;
			} else {
				username = queryParams.getFirst("username");
			}
			field = queryParams.getFirst("searchField");
			query = queryParams.getFirst("search");

			if(field.equalsIgnoreCase("username") && !query.isEmpty() && query.contains("/"))
			{
				username = DominoUtil.getCanonicalizedUserName(username);
				query = DominoUtil.getCanonicalizedUserName(query);
			}
			
			List<DeviceSecurity> devices;
			if (RestUtil.isDateTimeSearchField(field))
			{
				processTimeSearch(queryParams);
				// The argument order differs from the device date query: timeFactor comes before
				// exact and orgId here.
				devices = AdminDeviceSecuritySelectByDate.getArray(username, 
						Db2DaoImplUtil.validateDevicesVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")), query, field, timeFactor, 
						exact, orgId, fromDate, toDate);
			}
			else if (RestUtil.isNumberSearchField(field))
			{
				devices = AdminDeviceSecuritySelectByNumber.getArray(username, 
						Db2DaoImplUtil.validateSecurityVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")), query, field, true, orgId); //EXACT MATCH ALWAYS
			}
			else
			{
				devices = AdminDeviceSecuritySelect.getArray(
						username, 
						Db2DaoImplUtil.validateSecurityVColName(queryParams.getFirst("sortFields")), 
						Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), 
						Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
						Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),  
						query, 
						field,
						exact, 
						orgId);
			}

			// Abbreviate user names and normalise empty fields.
			for ( DeviceSecurity device : devices) {
				// Same normalisation as getAllDevicesSecurityRecords, including the numeric parse
				// of wipeRequested and approvalDate.
				String abbrevname = DominoUtil.getAbbreviatedUserName(device.getUsername());
				device.setUsername(abbrevname);			
				if(Long.parseLong(device.getWipeRequested()) == 0) // return null rather than zero
				{
					device.setWipeRequested(null);
				}
				if(Long.parseLong(device.getApprovalDate()) == 0) // return null rather than zero
				{
					device.setApprovalDate(null);
				}
				device.setApproverID(DominoUtil.getAbbreviatedUserName(device.getApproverID()));
				if(null == device.getEmail())
				{
					device.setEmail("");
				}
				
				if(device.getDeletion_state() == 2) 
				{
					device.setDeletion_state(0);
				}
			}
			return devices;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDeviceSecurityRecords", 867, 0, "SQL error occured while fetching device security records from the database: ", e);
		    }

			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDeviceSecurityRecords", 874, 0, "Error processing Notes formula: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		} catch (DaoException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDeviceSecurityRecords", 881, 0, "Syntax error occurred: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(e.getErrCode());
			throw(dde);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "findDeviceSecurityRecords", 888, 0, "Unexpcted error occured while preparing list of security records: ", e);
		    }
			DeviceDaoException dde = new DeviceDaoException(e);
			dde.setErrCode(500);
			throw(dde);
		}
	}
	
	/**
	 * Turns a date-time search into the instance fields read by the date queries. Non-empty search
	 * text means a period ending now, such as "3d" or "12h"; otherwise the todate and fromdate
	 * parameters give an explicit window. It expects field and query to be set already and may
	 * read the database clock through SelectCheckPrimary.
	 */
	private void processTimeSearch(MultivaluedMap<String, String> queryParams) throws PersistenceException   {
		if (null != query && !query.isEmpty()) //need to get time factor and condition
		{
			// Timestamp columns keep the number and let the query apply an interval: "3d" gives
			// timeFactor DAY and query "3", and any suffix other than d or h, in either case, is
			// treated as minutes.
			if(RestUtil.isTimeStampField(field))
			{
				if(query.endsWith("d") || query.endsWith("D"))
					timeFactor = "DAY";
				else if(query.endsWith("h") || query.endsWith("H"))
					timeFactor = "HOUR";
				else
					timeFactor = "MINUTE";
				// Drop the unit letter so query holds only the interval count.
				query = query.substring( 0, query.length()-1 );
				if(XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "processTimeSearch", 922,
							0, "field = " + field + " ;time factor = " + timeFactor + ";query = " + query);
				}
			}
			else
			{
				// Millisecond columns get an explicit window instead, built from the count times
				// the seconds in one unit, so "2h" gives 2 * 3600 = 7200 seconds.
				long timeToSearch = 0;
				String queryValue = query.substring( 0, query.length()-1 );
				// Only d, h and m, in either case, set a length; any other suffix leaves
				// timeToSearch at 0, so fromDate equals toDate. A non-numeric prefix throws
				// NumberFormatException, which the calling find method reports as code 500.
				if(query.endsWith("d") || query.endsWith("D")){
					int days = Integer.parseInt(queryValue);
					timeToSearch = days * 24 * 60 * 60;
				}
				if(query.endsWith("h") || query.endsWith("H")){
					int hours = Integer.parseInt(queryValue);
					timeToSearch = hours * 60 * 60;
				}
				if(query.endsWith("m") || query.endsWith("M")){
					int mins = Integer.parseInt(queryValue);
					timeToSearch = mins * 60;
				}
				// The window ends at the database's current time, not the server's: for "2h",
				// fromDate is that time minus 7,200,000 ms. In this branch query keeps its unit
				// letter.
				long currentDBTime = SelectCheckPrimary.getOneRow().date.getTime();
				toDate = String.valueOf(currentDBTime);
				fromDate = String.valueOf(currentDBTime - timeToSearch * 1000);
				if(XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "processTimeSearch", 949,
							0, "field = " + field + ";query = " + query + ";from date = " + fromDate + ";to date = " + toDate);
				}
			}
		}
		else //from-to search
		{
			// From-to search: todate is optional, while fromdate is read and passed to
			// RestUtil.getTimeinMillis whether present or not.
			long toTime = 0 , fromTime = 0;
			if(null != queryParams.getFirst("todate"))
			{
				toTime = RestUtil.getTimeinMillis(queryParams.getFirst("todate"));
				// When Configuration marks this install type, the window is widened by the
				// configured search offset: todate moves later and fromdate earlier by the same
				// amount.
				if(Configuration.isInstallLotusLive())
					toTime += Configuration.NTS_MDM_API_SEARCH_TIMEOFFSET.getLong();
			}

			fromTime = RestUtil.getTimeinMillis(queryParams.getFirst("fromdate"));
			if(Configuration.isInstallLotusLive())
				fromTime -= Configuration.NTS_MDM_API_SEARCH_TIMEOFFSET.getLong();

			// Timestamp columns get quoted UTC date-time literals; when todate is absent toDate is
			// not assigned and keeps any value from an earlier call.
			if(RestUtil.isTimeStampField(field)) //convert to utc
			{
				if(null != queryParams.getFirst("todate"))
					toDate = "'" + DominoUtil.getUTCDateTime(toTime) + "'";
				fromDate = "'" + DominoUtil.getUTCDateTime(fromTime) + "'";
			}
			else
			{
				//query = time in millis; timeFactor not needed
				fromDate = Long.toString(fromTime);
				// Millisecond columns without todate end the window at the database's current
				// time.
				if(null != queryParams.getFirst("todate"))
					toDate = Long.toString(toTime);
				else
				{
					long currentDBTime = SelectCheckPrimary.getOneRow().date.getTime();
					toDate = String.valueOf(currentDBTime);
				}
			}
			if(XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.admin.dao.db2", "Db2DeviceDaoImpl", "processTimeSearch", 1000,
						0, "field = " + field + " ;from date = " + fromDate + ";to date = " + toDate);
			}
		}
	}
}
