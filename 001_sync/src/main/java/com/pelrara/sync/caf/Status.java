package com.pelrara.sync.caf;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.IAlreadyLogged;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * General status class.
 */
public class Status implements Serializable, IAlreadyLogged {

	/** Status code: Undefined */
	public final static short TYPE_UNDEFINED = 0;

	/** Status code: OK */
	public final static short TYPE_OK = 1;

	/** Status code: Error */
	public final static short TYPE_ERROR = 2;

	/** Status code: Warning */
	public final static short TYPE_WARNING = 3;

	/**
	 * Indexed directly by the TYPE_ value, so the order must match TYPE_UNDEFINED=0 through
	 * TYPE_WARNING=3.
	 */
	protected final static String[] types = { "TYPE_UNDEFINED", "TYPE_OK", "TYPE_ERROR", "TYPE_WARNING" };

	/** Returning code: Undefined */
	public final static short ERR_UNDEFINED = 0;

	/** Returning code: OK */
	public final static short ERR_OK = 1;

	/** Returning code: Item not found in database */
	public final static short ERR_ITEM_NOT_FOUND = 2;

	/** Returning code: Item too large */
	public final static short ERR_ITEM_TOO_LARGE = 3;

	/** Returning code: Item already exists in database */
	public final static short ERR_ITEM_ALREADY_EXISTS = 4;

	/** Returning code: Backend refused the item */
	public final static short ERR_ITEM_REFUSED_BY_BACKEND = 5;

	/** Returning code: Permission denied */
	public final static short ERR_PERMISSION_DENIED = 6;

	/** Returning code: Username invalid */
	public final static short ERR_USERNAME_INVALID = 7;

	/** Returning code: Password invalid */
	public final static short ERR_PASSWORD_INVALID = 8;

	/** Returning code: Authentication token invalid */
	public final static short ERR_AUTHTOKEN_INVALID = 9;

	/** Returning code: Data is in unknown format */
	public final static short ERR_DATA_FORMAT_ERROR = 10;

	/** 
	 * Returning code: Timestamp is invalid. 
	 */
	public final static short ERR_INVALID_TIMESTAMP = 11;

	/** Returning code: Invalid start time */
	public final static short ERR_INVALID_START_TIME = 12;

	/** Returning code: Invalid end time */
	public final static short ERR_INVALID_END_TIME = 13;

	/** Returning code: End time is earlier than start time */
	public final static short ERR_ENDDATE_EARLIER_THAN_STARTDATE = 14;

	/** Returning code: Unknown URI */
	public final static short ERR_UNKNOWN_URI = 15;

	/** Returning code: Malformed URI */
	public final static short ERR_MALFORMED_URI = 16;

	/** Returning code: Exceeded quota limit */
	public final static short ERR_QUOTA_EXCEEDED = 17;

	/** Returning code: No more disk space */
	public final static short ERR_NO_MORE_DISK_SPACE = 18;

	/** Returning code: Run out of memory */
	public final static short ERR_OUT_OF_MEMORY = 19;

	/** Returning code: Connection timeout */
	public final static short ERR_CONNECTION_TIMEOUT = 20;
	
	/** Returning code: Unknown search grammar */
	public final static short ERR_UNKOWN_SEARCH_GRAMMAR = 21;

	/** Returning code: source uri exists, trying to create it again. */
	public final static short ERR_SOURCE_URI_ALREADY_EXISTS = 22;

    /** Returning code: Database error */
	public final static short ERR_DATABASE_ERROR = 23;
    
	/** Returning code: Invalid property value */
	public final static short ERR_PROPERTY_VALUE_INVALID = 24;

	/** Returning code: Unknown property */
	public final static short ERR_PROPERTY_UNKNOWN = 25;

	/** Returning code: Missing property */
	public final static short ERR_PROPERTY_MISSING = 26;

	/** Returning code: Execute command unknown */
	public final static short ERR_ERR_EXECUTE_COMMAND_UNKNOWN = 27;

	/** Returning code: Execute failure */
	public final static short ERR_ERR_EXECUTE_FAILURE = 28;
    
	/** Returning code: Action type unknown */
	public final static short ERR_ACTIONTYPE_UNKNOWN = 29;
	
	/** Returning code: No Backend has been registered */
	public final static short ERR_NO_BACKEND_REGISTERED = 30;

	/** Returning code: no action type defined */
	public final static short ERR_AT_UNDEFINED = 31;
	
	/** Returning code: A password is required, and none has been provided */
	public final static short ERR_PASSWORD_NOT_PROVIDED = 32;

    /** Returning code: No attached ID file */
	public final static short ERR_NO_ATTACHED_ID_FILE = 33;

    /** Returning code: Invalid parameter specified */
	public final static short ERR_INVALID_PARAMETER = 34;

    /** Returning code: Task is back-level for the companion phone */
	public final static short ERR_BACKLEVEL_COMPANION = 35;

    /** Returning code: Task is being quit */
	public final static short ERR_TASK_QUITTING = 36;

    /** Returning code: Mail Server is down */
	public final static short ERR_MAIL_SERVER_DOWN = 37;

    /** Returning code: Recurring event has no instances. */
	public final static short ERR_GHOSTEVENT_NO_INSTANCES = 38;

    /** Returning code: Database is unavailable. */
	public final static short ERR_DATABASE_UNAVAILABLE = 39;

    /** Returning code: Document would be rejected by incoming mail rule */
	public final static short ERR_MAIL_RULE_REJECTION = 40;

    /** Returning code: Document is banned. */
	public final static short ERR_DOCUMENT_IS_BANNED = 41;
    
	/** Returning code: Document exists but will be deleted. */
	public final static short ERR_OK_REPLACE_GHOST = 42;
	
	/**
	 * Entry i names the ERR_ constant whose value is i; toString relies on this positional match.
	 */
	protected final static String[] errors = { "ERR_UNDEFINED",
		"ERR_OK",
		"ERR_ITEM_NOT_FOUND",
		"ERR_ITEM_TOO_LARGE",
		"ERR_ITEM_ALREADY_EXISTS",
		"ERR_ITEM_REFUSED_BY_BACKEND",
		"ERR_PERMISSION_DENIED",
		"ERR_USERNAME_INVALID",
		"ERR_PASSWORD_INVALID",
		"ERR_AUTHTOKEN_INVALID",
		"ERR_DATA_FORMAT_ERROR",
		"ERR_INVALID_TIMESTAMP",
		"ERR_INVALID_START_TIME",
		"ERR_INVALID_END_TIME",
		"ERR_ENDDATE_EARLIER_THAN_STARTDATE",
		"ERR_UNKNOWN_URI",
		"ERR_MALFORMED_URI",
		"ERR_QUOTA_EXCEEDED",
		"ERR_NO_MORE_DISK_SPACE",
		"ERR_OUT_OF_MEMORY",
		"ERR_CONNECTION_TIMEOUT",
		"ERR_UNKOWN_SEARCH_GRAMMAR",
		"ERR_SOURCE_URI_ALREADY_EXISTS",
        "ERR_DATABASE_ERROR",
		"ERR_PROPERTY_VALUE_INVALID",
		"ERR_PROPERTY_UNKNOWN",
		"ERR_PROPERTY_MISSING",
		"ERR_ERR_EXECUTE_COMMAND_UNKNOWN",
		"ERR_ERR_EXECUTE_FAILURE",
		"ERR_ACTIONTYPE_UNKNOWN",
		"ERR_NO_BACKEND_REGISTERED",
		"ERR_AT_UNDEFINED",
		"ERR_PASSWORD_NOT_PROVIDED",
        "ERR_NO_ATTACHED_ID_FILE",
        "ERR_INVALID_PARAMETER",
		"ERR_BACKLEVEL_COMPANION",
		"ERR_TASK_QUITTING",
		"ERR_MAIL_SERVER_DOWN",
        "ERR_GHOSTEVENT_NO_INSTANCES",
        "ERR_DATABASE_UNAVAILABLE",
        "ERR_MAIL_RULE_REJECTION",
        "ERR_DOCUMENT_IS_BANNED",
        "ERR_OK_REPLACE_GHOST"
	};

	/** Returning code: CUID is assigned by backend */
	public final static short WNG_CUID_ASSIGNED = 100;

	/** Returning code: Item not found in the database, but it'll be created on the fly */
	public final static short WNG_ITEM_NOT_FOUND_BUT_CREATED = 101;

	/** Returning code: Return code indicates that a table sync should occur */
	public final static short WNG_RESYNC_NEEDED = 102;

	/** 
	 * Returning code: Indicates the SDC should not record this sync.
	 */
	public final static short WNG_DONT_RECORD_SYNC = 103;
    
	/**
	 * Entry i names the WNG_ constant with value 100 + i.
	 */
	protected final static String[] warnings = { "WNG_CUID_ASSIGNED",
		"WNG_ITEM_NOT_FOUND_BUT_CREATED",
		"WNG_RESYNC_NEEDED",
		"WNG_DONT_RECORD_SYNC"
	};

	protected short type;
	protected short code;
	protected short actionType;
	protected String guid;
	protected URI guri;
	protected long lguid = 0;
	protected Timestamp lastModifiedTime = null;
	protected String errorDesc;
	private static final long serialVersionUID = -6657092357712030714L;

	/**
	 * Provide additional details to the end user.
	 */
	private String userMessage = null;

	/**
	 * Set a list of other statuses
	 */
	private List<Status> extraStatusList = null;
	
	/**
	 * Transient variable to help processing. Indicates whether this status was
	 * already logged.
     */
    private boolean alreadyLogged = false;
    
    
    /**
     * Indicates whether the extra statuses should be sync'd out to other devices.
     */
    private boolean syncExtraStatusToOtherDevices = false;
    
	/**
	 * Creates a general status object
	 */
	public Status() {
		// The default status has TYPE_UNDEFINED, so isOK returns false until a type is set.
		this(TYPE_UNDEFINED, ERR_UNDEFINED, (short) 0, ""); //$NON-NLS-1$
	}


	/**
     * Makes a copy of the Status object
     * @param ns
     */
    public Status(Status ns) {
		// Since this constructor only calls copy, extraStatusList stays null and
		// syncExtraStatusToOtherDevices stays false.
		copy(ns);
	}


    /**
     * Makes a copy of the specified Status object
     * @param ns
     */
    public final void copy(Status ns) {
		// This copies every field except extraStatusList and syncExtraStatusToOtherDevices. A copy
		// therefore starts with no extra statuses and with the sync flag false, and alreadyLogged
		// is carried over from the source.
		actionType = ns.actionType;
		code = ns.code;
		errorDesc = ns.errorDesc;
		guid = ns.guid;
		// The URI is copied into a new object so that the copy does not share a mutable URI with
		// the source. A MappedURI keeps its subtype, so getInformationType on the copy gives the
		// same result.
		if (ns.guri != null) {
			if (ns.guri instanceof MappedURI) {
				guri = new MappedURI(ns.guri);
			}
			else {
				guri = new URI(ns.guri);
			}
		}
		else {
			guri = null;
		}
		// lastModifiedTime is copied by reference, so both statuses hold the same Timestamp
		// object.
		lastModifiedTime = ns.lastModifiedTime;
		lguid = ns.lguid;
		type = ns.type;
        this.userMessage = ns.userMessage;
        this.alreadyLogged = ns.alreadyLogged;
	}
	
	
	/**
	 * Creates a general status object with specified status type
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 */
	public Status(short typeValue, short errorCode) {
		this(typeValue, errorCode, (short) 0, ""); //$NON-NLS-1$
	}


	/**
	 * Creates a general status 
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param errorDesc detailed info about the error
	 */
	public Status(short typeValue, short errorCode, String errorDesc) {
		this(typeValue, errorCode, (short) 0, errorDesc);
	}
	
	
	/**
	 * Creates a general status specifying an actionType
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param actionType the type of action that generated this error.
	 */
	public Status(short typeValue, short errorCode, short actionType) {
		this(typeValue, errorCode, actionType, ""); //$NON-NLS-1$
	}

	
	/**
	 * Creates a general status specifying an actionType and extra message
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param actionType the type of action that generated this error.
	 * @param errdesc detailed info about the error
	 */
	public Status(short typeValue, short errCode, short actionType, String errdesc) {
		// The values are stored as given, with no check against the TYPE_ or ERR_ constants. An
		// unlisted value only shows up later as UNKNOWN_ in toString.
		setType(typeValue);
		setErrorCode(errCode);
		setActionType(actionType);
		setErrorDesc(errdesc);
	}
	

	/**
	 * Creates a general status object with all information required, except lastModifiedTime and lguid.
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param actionType the type of action that generated this error.
	 * @param guid cuid of the entry which has the issue.
	 * @param dbURI uri of the source database.
	 * @param errorDesc detailed info about the error
	 */
	public Status(short typeValue, short errorCode, short actionType, String guid, URI dbURI, String errorDesc) {
		// errorDesc is set first, and the GUID and URI are applied afterwards on top of the base
		// fields.
		this(typeValue, errorCode, actionType, errorDesc);
		setGUID(guid, dbURI);
	}
	
	/**
	 * Creates a general status object with all information required, except lguid.
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param actionType the type of action that generated this error.
	 * @param guid cuid of the entry which has the issue.
	 * @param dbURI uri of the source database.
	 * @param updateTime last updated time
	 * @param errorDesc detailed info about the error
	 */
	public Status(short typeValue, short errorCode, short actionType, String guid, URI dbURI, Timestamp updateTime, String errorDesc) {
		this(typeValue, errorCode, actionType, errorDesc);
		setGUID(guid, dbURI);
		setLastModifiedTime(updateTime);
	}

	
	/**
	 * Creates a general status object with all information required.
	 * 
	 * @param typeValue one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 * @param errorCode one of ERR_UNDEFINED, ERR_OK, ERR_ITEM_NOT_FOUND, ERR_ITEM_TOO_LARGE, ERR_ITEM_ALREADY_EXISTS, ERR_ITEM_REFUSED_BY_BACKEND,
	 * ERR_PERMISSION_DENIED, ERR_USERNAME_INVALID, ERR_PASSWORD_INVALID, ERR_AUTHTOKEN_INVALID, ERR_DATA_FORMAT_ERROR, ERR_INVALID_TIMESTAMP, 
	 * ERR_INVALID_START_TIME, ERR_INVALID_END_TIME, ERR_ENDDATE_EARLIER_THAN_STARTDATE, ERR_UNKNOWN_URI, ERR_MALFORMED_URI, ERR_QUOTA_EXCEEDED,
	 * ERR_NO_MORE_DISK_SPACE, ERR_OUT_OF_MEMORY, ERR_CONNECTION_TIMEOUT, WNG_CUID_ASSIGNED, WNG_ITEM_NOT_FOUND_BUT_CREATED
	 * 
	 * @param actionType the type of action that generated this error.
	 * @param guid cuid of the entry which has the issue.
	 * @param dbURI uri of the source database.
	 * @param updateTime last updated time
	 * @param lguid LGUID of the entry which has the issue.
	 * @param errorDesc detailed info about the error
	 */
	public Status(short typeValue, short errorCode, short actionType, String guid, URI dbURI, Timestamp updateTime, long lguid, String errorDesc) {
		this(typeValue, errorCode, actionType, errorDesc);
		setGUID(guid, dbURI);
		setLastModifiedTime(updateTime);
		setLGUID(lguid);
	}

	
	/**
	 * Get the related actionType.
	 * 
	 * @return the action type ID
	 */
	public final short getActionType() {
		return actionType;
	}

	
	/**
	 * Get the error status code.
	 * 
	 * @return one error status code, ie, Status.ERR_ITEM_NOT_FOUND
	 */
	public final short getErrorCode() {
		return code;
	}

	
	/**
	 * Get error description.
	 * 
	 * @return detailed info about the error
	 */
	public String getErrorDesc() {
		return errorDesc;
	}

	
	/**
	 * The globally unique ID for an object requested by a client.
	 * @return The GUID (CUID) of an object, if there was one.
	 */
	public String getGUID() {
		return guid;
	}

	
	/**
	 * The last modified time for the object, if there was one
	 * @return The last modified time, or null if there was none
	 */
	public Timestamp getLastModifiedTime() {
		return lastModifiedTime;
	}
	
	
	/**
	 * Get LGUID of the entry.
	 * 
	 * @return LGUID of the entry
	 */
	public long getLGUID() {
		return lguid;
	}

	
	/**
	 * Get the type of this status object.
	 * 
	 * @return one of TYPE_UNDEFINED, TYPE_OK, TYPE_ERROR, TYPE_WARNING
	 */
	public final short getType() {
		return type;
	}

	
	/**
	 * Get associated URI.
	 * 
	 * @return the associated URI
	 */
	public URI getURI() {
		return guri;
	}

	/**
	 * Helper method to extract the information type.
	 * 
	 * @return 0 if the URI is not a MappedURI, else the information type
	 */
	public int getInformationType() {
		// instanceof is false for null, so a status with no URI also returns 0.
		if (guri instanceof MappedURI) {
			return ((MappedURI)guri).getInformationType();
		}
		return 0;
	}

	
	/**
	 * Indicates whether this status/response has a GUID.
	 * 
	 * @return true if it has a GUID, false if it does not.
	 */
	public boolean hasGUID() {
		// An empty string still counts as having a GUID; only null does not.
		return guid != null;
	}
	

	/**
	 * Indicates whether status/response is OK
	 * 
	 * @return true if status/response is OK, false if not.
	 */
	public boolean isOK() {
		int i = getType();
		// A warning still counts as success here; only TYPE_ERROR and TYPE_UNDEFINED (or an
		// unknown type) make this false.
		return (i == Status.TYPE_OK || i == Status.TYPE_WARNING);
	}

	
	/**
	 * Set the related actionType.
	 * 
	 * @param newActionType the action type ID
	 */
	public final void setActionType(short newActionType) {
		actionType = newActionType;
	}

	
	/**
	 * Set the error status code.
	 * 
	 * @param newErrorCode one error status code, ie, Status.ERR_ITEM_NOT_FOUND
	 */
	public final void setErrorCode(short newErrorCode) {
		this.code = newErrorCode;
	}

	
	/**
	 * Set the error description
	 * 
	 * @param newErrorDesc detailed info about the error
	 */
	public final void setErrorDesc(String newErrorDesc) {
		errorDesc = newErrorDesc;
	}
	
	
	/**
	 * The globally unique ID for an object requested by a client (Connector CUID)
	 * @param sGuid The GUID (CUID) of an object.
	 * @param uri the URI of the database
	 */
	public final void setGUID(String sGuid, URI uri) {
		this.guid = sGuid;
		// Both GUID and URI are replaced together. Passing a null URI clears any previous one,
		// unlike setGUID(String), which leaves the URI as it is.
		this.guri = uri;
	}


	/**
	 * Set only the GUID and no URI.
	 * 
	 * @param sGuid
	 */
	public final void setGUID(String sGuid) {
		this.guid = sGuid;
	}
	
	
	/**
	 * The last modified time for the object, if there was one
	 * @param newTime The last modified time, or null if there was none
	 */
	public final void setLastModifiedTime(Timestamp newTime) {
		lastModifiedTime = newTime;
	}

	
	/**
	 * Set LGUID of the entry.
	 * 
	 * @param newGuid LGUID of the entry
	 */
	public final void setLGUID(long newGuid) {
		lguid = newGuid;
	}

	
	/**
	 * Set the type of status.
	 * 
	 * @param newType one of TYPE_ERROR, TYPE_WARNING TYPE_OK
	 */
	public final void setType(short newType) {
		this.type = newType;
	}

	
	/**
	 * Set the URI of the source folder.
	 * 
	 * @param newURI
	 */
	public final void setURI(URI newURI) {
		this.guri = newURI;
	}

	
	/**
	 * @return String representation of the Status object
	 */
	@Override
    public String toString() {
		// The initial capacity of 100 is only a sizing hint; the builder grows as needed for
		// longer output.
		StringBuilder out = new StringBuilder(100);

		//
		// Calculate and populate the type as text
		//
		String sType;
		// Checking the range first keeps an out-of-range or negative type from throwing
		// ArrayIndexOutOfBoundsException; such a type is shown as UNKNOWN_TYPE(n) instead.
		if (type >= 0 && type < types.length) {
			sType = types[type];
		}
		else {
			sType = "UNKNOWN_TYPE(" + type + ")";
		}
		
		//
		// Calculate and populate the error as text
		//
		String sCode;
		// The errors array is indexed directly by code value, so its entries must stay in the same
		// order as the ERR_ constants with no gaps. Adding a new ERR_ code means appending its
		// name here at the position equal to its value, or toString prints the wrong name.
		if (code >= 0 && code < errors.length) {
			sCode = errors[code];
		}
		else if (code >= 100 && code-100 < warnings.length) {
			// Warning codes start at 100, so the offset maps them onto the warnings array. For
			// example, code 102 reads warnings[2], which is "WNG_RESYNC_NEEDED". A warning code
			// added past 103 needs a matching entry appended to warnings, or it prints as
			// UNKNOWN_ERROR.
			sCode = warnings[code-100];
		}
		else {
			sCode = "UNKNOWN_ERROR(" + code + ")";
		}

		//
		// Calculate and populate the action type as text
		//
		String aType = SyncObj.getActionTypeString(getActionType());
		
		//
		// Populate finally the string for return
		//
		out.append("[type:").append(sType); //$NON-NLS-1$
		out.append(" code:").append(sCode); //$NON-NLS-1$
		out.append(" desc:").append(errorDesc); //$NON-NLS-1$
		out.append(" guid:").append(guid); //$NON-NLS-1$
		out.append(" lguid:").append(lguid); //$NON-NLS-1$
		out.append(" URI:").append(guri); //$NON-NLS-1$
		out.append(" type:").append(aType); //$NON-NLS-1$
		out.append(" modTime:").append(lastModifiedTime); //$NON-NLS-1$
		// A null list prints as "null". Otherwise each extra status is printed through its own
		// toString.
		out.append(" extra:").append(extraStatusList);
        out.append(" alreadyLogged:").append(alreadyLogged);
        out.append(']');
		return out.toString();
	}

	
	/**
	 * @return the userMessage
	 */
	public String getUserMessage() {
		return userMessage;
	}

    
	/**
	 * @param message the userMessage to set
	 */
	public void setUserMessage(String message) {
		this.userMessage = message;
	}
	
	
	/**
	 * Add additional non-sync error statuses that were encountered.
     * @param xtraStatus - the extra status (other than the main one)
	 */
	public void addExtraStatus(Status xtraStatus) {
		// The list is created lazily, so getExtraStatus returns null until the first
		// addExtraStatus call. Callers must handle a null list.
		if (this.extraStatusList == null) {
			extraStatusList = new ArrayList<Status>();
		}
		extraStatusList.add(xtraStatus);
	}

    
	/**
	 * Used to indicate whether the extra statuses should be sync'd out to other devices,
	 * in addition to this user's first device
     * @param syncToOtherDevices
	 */
	public void setExtraStatusSyncsToOtherDevices(boolean syncToOtherDevices) {
        syncExtraStatusToOtherDevices = syncToOtherDevices;
	}

    
	/**
	 * Used to indicate whether the extra statuses should be sync'd out to other devices,
	 * in addition to this user's first device
	 */
	public boolean getExtraStatusSyncsToOtherDevices() {
        return syncExtraStatusToOtherDevices;
	}
	
	
	/**
	 * @return the extraStatus
	 */
	public List<Status> getExtraStatus() {
		// This returns the live internal list, not a copy, so changes made through it affect this
		// status.
		return extraStatusList;
	}

    
    /** 
     * Get the error code as a printable text string
     */
    public String getErrorCodeAsText() {
    	// Uses the switch in errorCode2Text, not the arrays, so this text can differ from the code
    	// name shown by toString.
    	return errorCode2Text(this.getErrorCode());
    }

    
    /** 
     * Get the specified error code as a printable text string
     */   
    public static String errorCode2Text(short code) {
		String text = null;
		
		// This switch is separate from the errors and warnings arrays and does not cover every
		// code. ERR_UNDEFINED, ERR_AT_UNDEFINED, ERR_BACKLEVEL_COMPANION, ERR_TASK_QUITTING,
		// ERR_GHOSTEVENT_NO_INSTANCES, ERR_OK_REPLACE_GHOST, WNG_RESYNC_NEEDED and
		// WNG_DONT_RECORD_SYNC all fall to "Unknown". A new code must be added here as well as to
		// the arrays.
		switch (code) {
        case Status.ERR_ITEM_NOT_FOUND: 
            text = "ERR_ITEM_NOT_FOUND";
        	break;
        case Status.ERR_ITEM_ALREADY_EXISTS: 
            text = "ERR_ITEM_ALREADY_EXISTS";
            break; 
        case Status.ERR_OK: 
            text = "ERR_OK"; 
            break;
        case Status.ERR_ITEM_TOO_LARGE: 
            text = "ERR_ITEM_TOO_LARGE"; 
        	break;	
        case Status.ERR_ITEM_REFUSED_BY_BACKEND: 
            text = "ERR_ITEM_REFUSED_BY_BACKEND"; 
        	break;
        case Status.ERR_PERMISSION_DENIED: 
            text = "ERR_PERMISSION_DENIED"; 
        	break;
        case Status.ERR_USERNAME_INVALID: 
            text = "ERR_USERNAME_INVALID"; 
        	break;
        case Status.ERR_PASSWORD_INVALID: 
            text = "ERR_PASSWORD_INVALID"; 
        	break;
        case Status.ERR_AUTHTOKEN_INVALID: 
            text = "ERR_AUTHTOKEN_INVALID"; 
        	break;
        case Status.ERR_DATA_FORMAT_ERROR: 
            text = "ERR_DATA_FORMAT_ERROR"; 
        	break;
        case Status.ERR_INVALID_TIMESTAMP: 
            text = "ERR_INVALID_TIMESTAMP"; 
        	break;	
        case Status.ERR_INVALID_START_TIME: 
            text = "ERR_INVALID_START_TIME"; 
        	break;
        case Status.ERR_INVALID_END_TIME: 
            text = "ERR_INVALID_END_TIME"; 
        	break;
        case Status.ERR_ENDDATE_EARLIER_THAN_STARTDATE: 
            text = "ERR_ENDDATE_EARLIER_THAN_STARTDATE"; 
        	break;
        case Status.ERR_UNKNOWN_URI: 
            text = "ERR_UNKNOWN_URI"; 
        	break;
        case Status.ERR_MALFORMED_URI: 
            text = "ERR_MALFORMED_URI"; 
        	break;	
        case Status.ERR_QUOTA_EXCEEDED: 
            text = "ERR_QUOTA_EXCEEDED"; 
        	break;
        case Status.ERR_NO_MORE_DISK_SPACE: 
            text = "ERR_NO_MORE_DISK_SPACE"; 
        	break;
        case Status.ERR_OUT_OF_MEMORY: 
            text = "ERR_OUT_OF_MEMORY"; 
        	break;
        case Status.ERR_CONNECTION_TIMEOUT: 
            text = "ERR_CONNECTION_TIMEOUT"; 
        	break;
        case Status.ERR_UNKOWN_SEARCH_GRAMMAR: 
            text = "ERR_UNKOWN_SEARCH_GRAMMAR";
            break;	      
        case Status.ERR_SOURCE_URI_ALREADY_EXISTS: 
            text = "ERR_SOURCE_URI_ALREADY_EXISTS";
            break;   
        case ERR_DATABASE_ERROR:
            text = "ERR_DATABASE_ERROR";
            break;
        case Status.ERR_PROPERTY_VALUE_INVALID: 
            text = "ERR_PROPERTY_VALUE_INVALID";
            break;
        case Status.ERR_PROPERTY_UNKNOWN: 
            text = "ERR_PROPERTY_UNKNOWN";
            break;
        case Status.ERR_PROPERTY_MISSING: 
            text = "ERR_PROPERTY_MISSING";
        	break;
        case Status.ERR_ERR_EXECUTE_COMMAND_UNKNOWN: 
            text = "ERR_ERR_EXECUTE_COMMAND_UNKNOWN";
        	break;
        case Status.ERR_ERR_EXECUTE_FAILURE: 
            text = "ERR_ERR_EXECUTE_FAILURE";
        	break;
        case Status.ERR_ACTIONTYPE_UNKNOWN: 
            text = "ERR_ACTIONTYPE_UNKNOWN";
        	break;
        case Status.ERR_NO_BACKEND_REGISTERED: 
            text = "ERR_NO_BACKEND_REGISTERED";
        	break;
        case Status.ERR_PASSWORD_NOT_PROVIDED: 
            text = "ERR_PASSWORD_NOT_PROVIDED";
        	break;
        case Status.ERR_NO_ATTACHED_ID_FILE: 
            text = "ERR_NO_ATTACHED_ID_FILE";
        	break;
        case Status.ERR_INVALID_PARAMETER: 
            text = "ERR_INVALID_PARAMETER";
        	break;
        case Status.ERR_MAIL_SERVER_DOWN: 
            text = "ERR_MAIL_SERVER_DOWN";
        break;
        case Status.ERR_DATABASE_UNAVAILABLE: 
            text = "ERR_DATABASE_UNAVAILABLE";
        break;
        case Status.ERR_MAIL_RULE_REJECTION:
            text = "ERR_MAIL_RULE_REJECTION";
        break;
        case Status.ERR_DOCUMENT_IS_BANNED:
            text = "ERR_DOCUMENT_IS_BANNED";
        break;
        case WNG_CUID_ASSIGNED: 
            text = "WNG_CUID_ASSIGNED";
            break;
        case WNG_ITEM_NOT_FOUND_BUT_CREATED: 
            text = "WNG_ITEM_NOT_FOUND_BUT_CREATED";
            break;       
		default:
			text = "Unknown";
		}
		return text;
	}
	
	
	/**
	 * Helper flag which indicates whether this status was already logged.
     * @param _alreadyLogged
     */
    @Override
    public void setAlreadyLogged(boolean _alreadyLogged) {
        this.alreadyLogged = _alreadyLogged;
    }


	/**
     * Helper flag which indicates whether this status was already logged.
     * @return true if this status was already logged
     */
    @Override
    public boolean isAlreadyLogged() {
	    return alreadyLogged;
    }

    
    /**
     * Helper method to convert a Domino status into an equivalent error code for Status.
     * 
     * @param domStatus the Domino status code
     * @return the matching Status error code, ERR_DATABASE_ERROR if there is no specific match
     */
    public static short getErrorCodeBasedOffDominoStatus(int domStatus) {
        //
        // Assume there's an internal/undefined issue
        //
        short errorCode = ERR_DATABASE_ERROR;
        
        // The stop and quit flags are checked alongside the status value. While the task is
        // shutting down, any Domino status maps to ERR_TASK_QUITTING, even one that would
        // otherwise match a later branch such as 766.
        if (413 == domStatus 
                || 4005 == domStatus
                || MainTaskUtil.stopRequested 
                || Dispatch.isQuitRequested()) {
            //
            // Domino status 413 or 4005, or the task is stopping
            //
            errorCode = ERR_TASK_QUITTING;
        }
        else if (766 == domStatus) {
            // This branch is reached only when no stop or quit is pending, since the quitting
            // check comes first.
            errorCode = ERR_QUOTA_EXCEEDED;
        }
        else if (2055 == domStatus
                || 2526 == domStatus 
                || 2543 == domStatus
                || 2556 == domStatus) {
            //
            // Domino server side problem
            //
            errorCode = ERR_MAIL_SERVER_DOWN;
        }
        else if (546 == domStatus) {
            // Statuses 546 and 4091 both map to ERR_ITEM_NOT_FOUND.
            errorCode = Status.ERR_ITEM_NOT_FOUND;
        }
        else if (4091 == domStatus) {
            errorCode = Status.ERR_ITEM_NOT_FOUND;
        }      

        // Any status not matched above stays ERR_DATABASE_ERROR.
        return errorCode;
    }

}
