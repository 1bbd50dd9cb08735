package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dto.ServerAPI;
import com.pelrara.sync.admin.dto.UserAPI;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

/**
 * 
 * Util class for validating and parsing the incoming parameters.
 * 
 */
public class Db2DaoImplUtil {

	/**
	 * Returns a valid limit value.
	 * 
	 * @param limit - number of records that need to be returned matching the search query.
	 * 
	 * @return a valid limit value
	 * 
	 * @throws DaoException 
	 */
	public static String validateLimit(String limit) throws DaoException {

		// The limit defaults to 100 when absent or empty. Valid values are 0 to Integer.MAX_VALUE,
		// and anything out of range or non-numeric gets error code 102.
		int i = 0;

		if (null != limit && !limit.isEmpty()) {
			try {
				// Leading and trailing spaces or values above Integer.MAX_VALUE fail parsing and
				// are reported as code 102.
				i = Integer.parseInt(limit);
				if (i < 0) {
					DaoException daoE = new DaoException(limit);
					daoE.setErrCode(102);

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DevicesV$SecurityV$UsersV$ServersV$ClientVersionsV$Db2DaoImplUtil", "validateLimit", 91, 0,
								"Invalid value provided for 'limit' parameter. Valid values are 0 - " +Integer.MAX_VALUE);
					}

					throw daoE;

				}
			} catch (NumberFormatException e) {
				DaoException daoE = new DaoException(limit, e);
				daoE.setErrCode(102);

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DevicesV$SecurityV$UsersV$ServersV$ClientVersionsV$Db2DaoImplUtil", "validateLimit", 99, 0,
							"Invalid value provided for Limit parameter. Valid values are 0 - " +  Integer.MAX_VALUE, e);
				}

				throw daoE;
			}
			// The value is re-serialised from the parsed int, so "007" becomes "7".
			return Integer.toString(i);
		} else {
			return "100";
		}
	}


	/**
	 * Returns a valid start index value.
	 * 
	 * @param startIndex - index of the first record to return
	 * 
	 * @return a valid start index value
	 * 
	 * @throws DaoException 
	 */

	public static String validateStartIndex(String startIndex) throws DaoException {
		// The start index defaults to 0. Negative or non-numeric input is rejected with code 102.
		int i = 0;

		if (null != startIndex && !startIndex.isEmpty()) {
			try {
				i = Integer.parseInt(startIndex);
				if (i < 0){
					DaoException daoE = new DaoException(startIndex);
					daoE.setErrCode(102);

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DevicesV$SecurityV$UsersV$ServersV$ClientVersionsV$Db2DaoImplUtil", "validateStartIndex", 127, 0,
								"Invalid value provided for 'start' parameter. Valid values are 0 - " +Integer.MAX_VALUE);
					}

					throw daoE;
				}

			} catch (NumberFormatException e) {
				DaoException daoE = new DaoException(startIndex, e);
				daoE.setErrCode(102);

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "DevicesV$SecurityV$UsersV$ServersV$ClientVersionsV$Db2DaoImplUtil", "validateStartIndex", 135, 0,
							"Invalid value provided for 'start' parameter. Valid values are 0 - " +  Integer.MAX_VALUE, e);
				}

				throw daoE;
			}
			return Integer.toString(i);
		} else {
			return "0";
		}
	}

	/**
	 * Returns a valid devices property name.
	 * 
	 * @param colName - a property of device object
	 * 
	 * @return a valid property name of devices 
	 * 
	 * @throws DaoException
	 */
	public static String validateDevicesVColName(String colName) throws DaoException {
		if (null != colName && !colName.isEmpty()) {
			for (DevicesV d : DevicesV.values()) {

				// The match is case-insensitive, but the caller's original spelling is returned,
				// not the enum name.
				if (d.name().equalsIgnoreCase(colName)) {
					return colName;
				}
			}
			DaoException daoE = new DaoException(colName);
			daoE.setErrCode(102);

			throw daoE;
		} else {
			return "username";
		}
	}

	/**
	 * Returns a valid security property name.
	 * 
	 * @param colName - a property of security or device object
	 * 
	 * @return a valid property name of security or devices 
	 * 
	 * @throws DaoException
	 */
	public static String validateSecurityVColName(String colName) throws DaoException {
		if (null != colName && !colName.isEmpty()) {

			// Security names are checked first, then device names, so either view's columns are
			// accepted.
			for (SecurityV d : SecurityV.values()) {

				if (d.name().equalsIgnoreCase(colName)) {
					return colName;
				}
			}

			for (DevicesV d : DevicesV.values()) {

				if (d.name().equalsIgnoreCase(colName)) {
					return colName;
				}
			}

			DaoException daoE = new DaoException(colName);
			daoE.setErrCode(102);

			throw daoE;
		} else {
			return "username";
		}
	}

	/**
	 * Returns a valid users property name.
	 * 
	 * @param colName - a property of user object
	 * 
	 * @return a valid property name of users 
	 * 
	 * @throws DaoException
	 */
	public static String validateUsersVColName(String colName) throws DaoException {
		boolean check=false;
		// There is no null or empty default here. Null input matches nothing, and the field is
		// rejected with a localized message.
		for (UsersV u : UsersV.values()) {

			// The match accepts either the view column name or an external API name that UserAPI
			// maps to it.
			if (u.name().equalsIgnoreCase(colName) || u.name().equalsIgnoreCase(UserAPI.findMappedKey(colName))) {
				check = true;
			}
		}

		String msg = "";
		if(!check){
			// The message lists username and user_state as the supported sort fields.
			msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD, RestUtil.getLocaleFromHttpHeader(), colName, "username and user_state");
			DaoException daoE = new DaoException(msg);
			daoE.setErrCode(102);

			throw daoE;
		}
		return colName;
	}

	/**
	 * Returns a valid servers property name.
	 * 
	 * @param colName - a property of server object
	 * 
	 * @return a valid property name of servers 
	 * 
	 * @throws DaoException
	 */
	public static String validateServersVColName(String colName)throws DaoException {
		if (null != colName && !colName.isEmpty()) {
			for (ServersV s : ServersV. values()) {

				if (s.name().equalsIgnoreCase(colName)) {
					return colName;
				}
			}
			// The error message lists the external server field names, not the view column names.
			String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD, RestUtil.getLocaleFromHttpHeader(), colName, ServerAPI.externalFieldnamesToString());
			DaoException daoE = new DaoException(msg);
			daoE.setErrCode(102);

			throw daoE;
		} else {
			// This defaults to sorting servers by domname.
			return "domname";
		}
	}

	/**
	 * Returns a valid client versions property name.
	 * 
	 * @param colName - a property of client versions object
	 * 
	 * @return a valid property name of client versions 
	 * 
	 * @throws DaoException
	 */
	public static String validateClientVersionsVColName(String colName) throws Exception {
		// This is declared as throws Exception, so callers must catch Exception even though only
		// DaoException is raised here.
		if (null != colName && !colName.isEmpty()) {
			for (ClientVersionsV s : ClientVersionsV. values()) {

				if (s.name().equalsIgnoreCase(colName)) {
					return colName;
				}
			}
			DaoException daoE = new DaoException(colName);
			daoE.setErrCode(102);

			throw daoE;
		} else {
			// The default sort column is clienttype, which matches the fallback in
			// findClientVersions.
			return "clienttype";
		}
	}


	/**
	 * Returns a valid device query Field.
	 * 
	 * @param field - a device property for which the search query is performed
	 * 
	 * @return a valid query field
	 * 
	 * @throws DaoException 
	 */
	public static String validateDeviceQueryField(String field) throws DaoException {
		if (null != field && !field.isEmpty()) {
			// Only these five device fields can be searched. Comparison ignores case, and the
			// input spelling is returned.
			if ("device_provider".equalsIgnoreCase(field)
					|| "device_level".equalsIgnoreCase(field)
					|| "device_type".equalsIgnoreCase(field)
					|| "username".equalsIgnoreCase(field)
					|| "deviceid".equalsIgnoreCase(field)) {

				return field;
			} else {
				DaoException daoE = new DaoException(field);
				daoE.setErrCode(102);

				throw daoE;
			}
		} else {
			return "username";
		}
	}

	/**
	 * Returns a valid device security query Field.
	 * 
	 * @param field - a device security property for which the search query is performed
	 * 
	 * @return a valid query field
	 * 
	 * @throws DaoException 
	 */
	public static String validateDeviceSecurityQueryField(String field) throws DaoException {
		if (null != field && !field.isEmpty()) {
			if ("device_provider".equalsIgnoreCase(field)
					||"username".equalsIgnoreCase(field)
					|| "smsAddress".equalsIgnoreCase(field)) {
				return field;
			} else {
				DaoException daoE = new DaoException(field);
				daoE.setErrCode(102);

				throw daoE;
			}
		} else {
			return "username";
		}
	}

	/**
	 * Returns a valid query field.
	 * 
	 * @param field - a user property for which the search query is performed
	 * 
	 * @return a valid query field
	 * 
	 * @throws DaoException 
	 */
	public static String validateUserQueryField(String field) throws DaoException {
		if (null != field && !field.isEmpty()) {
			if ("username".equalsIgnoreCase(field)
					|| "fmailfile".equalsIgnoreCase(field)
					|| "fmailserver".equalsIgnoreCase(field)) {
				return field;
			} else {
				DaoException daoE = new DaoException(field);
				daoE.setErrCode(102);

				throw daoE;
			}
		} else {
			return "username";
		}
	}

	/**
	 * Only version and assignmentlist are searchable. Null or empty input defaults to version, and
	 * anything else throws code 102.
	 */
	public static String validateClientVersionsQueryField(String field) throws DaoException {
		if (null != field && !field.isEmpty()) {
			if ("version".equalsIgnoreCase(field)) {
				return field;
			} else if("assignmentlist".equalsIgnoreCase(field)) {
				return field;
			} else {
				DaoException daoE = new DaoException("Not a valid search query field: "+ field);
				daoE.setErrCode(102);

				throw daoE;
			}
		} else {
			return "version";
		}
	}

	/**
	 * Only ASC or DESC in any case is accepted, and the input spelling is returned as given. The
	 * default is ASC.
	 */
	public static String validateSortOrder(String sortOrder) throws DaoException {
		if (null != sortOrder && !sortOrder.isEmpty()) {
			if ("DESC".equalsIgnoreCase(sortOrder)) {
				return sortOrder;
			}
			else if ("ASC".equalsIgnoreCase(sortOrder)) {
				return sortOrder;
			}else {
				DaoException daoE = new DaoException("sortOrder id not valid: " + sortOrder);
				daoE.setErrCode(102);
				throw daoE;
			}
		} else {
			return "ASC";
		}
	}
}
