package com.pelrara.sync.admin.rest.api;

/**
 * Identifiers of the admin REST API messages. Each name is the key of its text in the
 * NTSApiMessages bundle (MsgResource.getApiMessage looks the text up by name()), so a constant must
 * not be renamed without its bundle key. The comment of each constant gives the English text and
 * the arguments the callers pass for {0}, {1}, ...
 */
public enum APIMsgID {
	/** The application ID {0} (OS type {1}) is not valid. It must not be longer than 255 characters or contain HTML special characters. */
	API_APPLICATION_INVALID_ID,
	/** The name of application {0} (OS type {1}) is not valid. It must not be longer than 255 characters or contain HTML special characters. */
	API_APPLICATION_INVALID_NAME,
	/** The OS type {0} is not valid. Use 0 for Android or 1 for Apple. */
	API_APPLICATION_INVALID_OSTYPE,
	/** The signature of application {0} (OS type {1}) is not valid. It must not be longer than 2024 characters. */
	API_APPLICATION_INVALID_SIGNATURE,
	/** The parameter {0} is not valid for updating an approved application. */
	API_APPLICATION_INVALID_UPDATE_PARAM,
	/** The version of application {0} (OS type {1}) is not valid. It must not be longer than 1024 characters. */
	API_APPLICATION_INVALID_VERSION,
	/** An application ID is required. */
	API_APPLICATION_NO_APPID,
	/** A signature is required for application {0} (OS type {1}). */
	API_APPLICATION_NO_SIGNATURE,
	/** The organization ID {0} is not valid. */
	API_APPLICATION_ORGID_DOESNOT_EXIST,
	/** No approved application with ID {0} and OS type {1} exists. */
	API_APPLICATION_RECORD_DOESNOT_EXIST,
	/** The approval command {0} is not valid. Use 0 to deny or 1 to approve. */
	API_APPROVAL_INVALID_COMMAND,
	/** Device approval is not required by the current settings, so the device was not pre-approved. */
	API_APPROVAL_NOT_REQUIRED,
	/** A user name is required to change the approval of a device. */
	API_APPROVAL_USERNAME_REQUIRED,
	/** A user name is required to clear the sync anchors of a device. */
	API_CLEARANCHORS_USERNAME_REQUIRED,
	/** A user name is required to clear the wipe and deny requests of a device. */
	API_CLEAR_WIPE_USERNAME_REQUIRED,
	/** The action parameter is missing. */
	API_CLIENT_VERSION_NO_ACTION_PARAMETER,
	/** No device ID was given, so all devices of user {0} are deleted. */
	API_DELETE_DEVICE_NO_DEVICEID,
	/** No device ID was given, so the security records of all devices of user {0} are deleted. */
	API_DELETE_DEVICE_SECURITY_NO_DEVICEID,
	/** A user name is required to delete the security record of a device. */
	API_DELETE_DEVICE_SECURITY_USERNAME_REQUIRED,
	/** A user name is required to delete a device. */
	API_DELETE_DEVICE_USERNAME_REQUIRED,
	/** A user name is required to deny access to a device. */
	API_DENY_ACCESS_USERNAME_REQUIRED,
	/** The approval notification addresses must not be longer than 3200 characters. */
	API_DEVICE_ACCESS_APPROVAL_ID_CHAR_LIMIT,
	/** No more than 10 approval notification addresses can be given. */
	API_DEVICE_ACCESS_APPROVAL_ID_EMAIL_LIMIT,
	/** The approval notification address {0} is not a valid e-mail address. */
	API_DEVICE_ACCESS_APPROVAL_ID_INVALID,
	/** The approval policy {0} is not valid. Use 0 or 1. */
	API_DEVICE_ACCESS_INVALID_APPROVAL_POLICY,
	/** The approval device count {0} is not valid. It must be a whole number. */
	API_DEVICE_ACCESS_INVALID_DEV_APPROVAL_COUNT,
	/** The parameter {0} is not valid. The valid parameters are {1}. */
	API_DEVICE_ACCESS_INVALID_PARAMETER,
	/** A user name is required to dump a user. */
	API_DUMPUSER_USERNAME_REQUIRED,
	/** The device ID {0} was not found. */
	API_GENERAL_DEVICEID_NOT_FOUND,
	/** The device ID {0} was not found for user {1}. */
	API_GENERAL_DEVICE_NOT_FOUND_FOR_USER_ACTION,
	/** The search field {0} is not valid. The valid fields are {1}. */
	API_GENERAL_INVALID_SEARCH_FIELD,
	/** The search value {0} is not valid for the field {1}. */
	API_GENERAL_INVALID_SEARCH_PARAMETER_VALUE,
	/** The query parameter {0} is missing or not valid. */
	API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
	/** The request could not be completed because a server could not be reached. Try again later. */
	API_GENERAL_SCN_SERVER_DOWN,
	/** Sorting on {0} is not supported. The fields that can be sorted on are {1}. */
	API_GENERAL_UNSUPPORTED_SORT_FIELD,
	/** The user name {0} is not recognized. */
	API_GENERAL_USERNAME_NOT_RECOGNIZED,
	/** The action {0} is not valid. */
	API_INVALID_ACTION_PARAMETER,
	/** The value {0} of the parameter {1} is not a valid time. Give the time in seconds or milliseconds since 1 January 1970 (UTC). */
	API_INVALID_DATE_FORMAT,
	/** The todate {0} is earlier than the fromdate {1}. */
	API_INVALID_DATE_SYNTAX,
	/** The fromdate {0} is later than the current time. */
	API_INVALID_FROMDATE,
	/** The value {0} is not valid for {1}. */
	API_INVALID_INPUT,
	/** The SMS address {0} is not a valid address. */
	API_INVALID_SMS,
	/** A device ID is required to pre-approve a device. */
	API_PRE_APPROVAL_DEVICEID_REQUIRED,
	/** A user name is required to pre-approve a device. */
	API_PRE_APPROVAL_USERNAME_REQUIRED,
	/** A user name is required to reset a user. */
	API_RESETUSER_USERNAME_REQUIRED,
	/** The request matches more than {0} records. Narrow the request with a search or fewer records per page. */
	API_TOO_MANY_RECORDS,
	/** Setting the SMS address {0} for device {1} of user {2}. */
	API_UPDATE_SMS,
	/** No SMS address was given, so the SMS address is removed from device {0} of user {1}. */
	API_UPDATE_SMS_NO_SMS_ADDRESS,
	/** A user name is required to update the SMS address of a device. */
	API_UPDATE_SMS_USERNAME_REQUIRED,
	/** None of the wipe options {1} is supported by device {0}. */
	API_WIPE_INVALID_OPTIONS_FOR_DEVICE,
	/** Device {0} does not support wipe. */
	API_WIPE_NOT_SUPPORTED_FOR_DEVICE,
	/** A user name is required to wipe a device. */
	API_WIPE_USERNAME_REQUIRED;
}
