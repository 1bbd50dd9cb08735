package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * The NsfDeviceDaoImpl class provides service methods to fetch the device data.
 * It implements DeviceDao.
 */

public class NsfDeviceDaoImpl implements DeviceDao {

  private Database ltDB = null;
  private boolean isSecurityView = false;

  /**
   * The conversion methods append to these lists, and the public methods return them or a slice of
   * them. The results therefore live in this instance.
   */
  List<Device> devices = new ArrayList<Device>();
  List<DeviceSecurity> devicesSecurity = new ArrayList<DeviceSecurity>();

  /**
   * This method initializes the LotusTraveler NSF database
   */
  private void initializeNSF() {
    String thisMethodName = "initializeNSF";

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), thisMethodName, 57, 0, "LotusTraveler.nsf");
    }
    // initialize the database
    try {

      // The database is opened with no failover. A null result is only logged, and the callers go
      // on to use ltDB.
      ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);

      if (null == ltDB) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 63, 0, "Unable to get "
              + "LotusTraveler.nsf" + " database");
        }
      }
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 68, 0, e);
      }
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), thisMethodName, 70, 0, "LotusTraveler.nsf"
          + " Initialized");
    }
  }

  /**
   * The getAllDevices(MultivaluedMap<String,String> queryParams, String
   * username, boolean exact, long orgId) method fetches the devices data by
   * using the pre defined queries.
   * 
   * @param queryParams
   *          (used to get query fields( start, limit, sortFields, sort order)
   *          from request
   * @param username
   *          (used to filter the data for that user)
   * @param exact
   *          (if set true then search should be exact match search)
   * @param orgId
   *          (the tenant id)
   * @return Device list
   */
  @Override
  public List<Device> getAllDevices(MultivaluedMap<String, String> queryParams,
      String username, boolean exact, long orgId) throws DeviceDaoException {
    String thisMethodName = "getAllDevices";
    String errorMessage = "";
    DocumentCollection dc = null;
    try {

      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {

        String queryField = queryParams.getFirst("searchField");
        String tempQuery = queryParams.getFirst("search");

        dc = NsfUtils.multiSearch(
            ltDB,
            getSearchQuery(username, null, queryField, tempQuery, exact,
                1, orgId));

        convertDocumentCollectionToDevices(dc);

        // An empty result skips sorting and paging and returns the empty instance list from the
        // end of the method.
        if (!this.devices.isEmpty()) {

          sortDevices(queryParams);
          return restrictedDevicesList(queryParams);
        }
      } else {

        errorMessage = "Unable to get devices." + "LotusTraveler.nsf"
            + " is not yet opened";
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 113, 0, errorMessage);
        }
        throw new DeviceDaoException(errorMessage);
      }

    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for devices";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 124, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 131, 0,
            "Unexpected error occured while preparing list of all devices: ",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {

      // This cleanup runs on success and on every exception path. dc is still null if the search
      // never ran, and the thread's dispatch data is released in either case.
      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }

    return this.devices;
  }

  /**
   * The sortDevices(MultivaluedMap<String,String> queryParams) method sorts the
   * devices data according to values passed in query parameter from request
   * 
   */
  private void sortDevices(MultivaluedMap<String, String> queryParams) {

    String sortOrder = "ASC"; // Default
    String columnName = "username"; // Default

    if (null != queryParams) {
      // sortFields is only honoured when sortOrder is also given. With sortFields alone, the list
      // keeps the default ASC order by username.
      if (queryParams.containsKey("sortOrder")
          && queryParams.containsKey("sortFields")) {
        sortOrder = queryParams.getFirst("sortOrder");
        columnName = queryParams.getFirst("sortFields");

      } else if (queryParams.containsKey("sortOrder")) {
        sortOrder = queryParams.getFirst("sortOrder");
      }
    }

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), "sortDevices", 163, 0,
          "Sorting devices in " + sortOrder + " order by columname =  "
              + columnName);
    }

    // The comparison is case-sensitive. DESC sorts ascending and then reverses the list; any value
    // other than ASC or DESC leaves the list in search order.
    if ("ASC".equals(sortOrder)) {
      sortDevices(columnName);

    } else if ("DESC".equals(sortOrder)) {
      sortDevices(columnName);
      if (isSecurityView) {
        Collections.reverse(devicesSecurity);
      } else {
        Collections.reverse(devices);
      }
    }
  }

  /**
   * The sortDevices(final String columnName) method sorts the devices data
   * using the Collection.sort method
   * 
   * @param columnName
   * 
   */
  private void sortDevices(final String columnName) {

    // isSecurityView picks which instance list is sorted, so it must already be set by the caller
    // before sorting.
    if (isSecurityView) {
      try {

        Collections.sort(this.devicesSecurity, new Comparator<DeviceSecurity>() {
          @Override
          public int compare(DeviceSecurity a, DeviceSecurity b) {
            // Null elements sort before non-null ones. The same null-first rule applies to
            // usernames in the default expression below.
            if (null == a) {
              return (null == b) ? 0 : -1;
            } else if (null == b) {
              return 1;
            } else if (null != columnName) {

              if ("device_provider".equals(columnName)) {
                return a.getDevice_provider().compareToIgnoreCase(
                    b.getDevice_provider());
              } else if ("username".equals(columnName)) {
                // Here a null field makes compareToIgnoreCase throw. The exception is caught below
                // and logged, and the list is not sorted further.
                return a.getUsername().compareToIgnoreCase(b.getUsername());
              } else if ("smsAddress".equals(columnName)) {
                return RestUtil.compareNullStrings(a.getSmsAddress(),
                    b.getSmsAddress());
              } else if ("wipeSupported".equals(columnName)) {
                return RestUtil.compareNullStrings(a.getWipeSupported(),
                    b.getWipeSupported());
              } else if ("wipeRequested".equals(columnName)) {
                return RestUtil.compareNullStrings(a.getWipeRequested(),
                    b.getWipeRequested());
              } else if ("wipe_request_status"
                  .equals(columnName)) {
                return RestUtil.compareNullStrings(a.getWipe_request_status(),
                    b.getWipe_request_status());
              } else if ("device_wipe_options".equals(columnName)) {
                return a.getDevice_wipe_options().compareToIgnoreCase(
                    b.getDevice_wipe_options());
              } else if ("approvalFlag".equals(columnName)) {
                return a.getApprovalFlag().compareToIgnoreCase(
                    b.getApprovalFlag());
              } else if ("approvalDate".equals(columnName)) {
                return a.getApprovalDate().compareToIgnoreCase(
                    b.getApprovalDate());
              } else if ("approverID".equals(columnName)) {
                return a.getApproverID().compareToIgnoreCase(b.getApproverID());
              } else if ("access_status".equals(columnName)) {
                return a.getAccess_status().compareToIgnoreCase(
                    b.getAccess_status());
              } else if ("policy_compliance".equals(columnName)) {
                return a.getPolicy_compliance().compareToIgnoreCase(
                    b.getPolicy_compliance());
              } else if ("device_type".equals(columnName)) {
                return a.getDevice_type().compareToIgnoreCase(
                    b.getDevice_type());
              } else if ("device_level".equals(columnName)) {
                return a.getDevice_level().compareToIgnoreCase(
                    b.getDevice_level());
              } else if ("notificationType".equals(columnName)) {
                return a.getnotificationType().compareToIgnoreCase(
                    b.getnotificationType());
              } else if ("lastSyncTime".equals(columnName)) {
                // Sync times are compared as decimal strings, so the order is by text, not by
                // number. For example, 9 sorts after 10 because '9' > '1'.
                return Long.toString(a.getlastSyncTime()).compareTo(
                    Long.toString(b.getlastSyncTime()));

              } else if ("deviceid".equals(columnName)) {
                return a.getDeviceid().compareToIgnoreCase(b.getDeviceid());
              }
              // unknown column leaves the order unchanged
              return 0;
            }

            // default sorting expression

            if (null == a.getUsername()) {
              return (null == b.getUsername()) ? 0 : -1;
            } else if (null == b.getUsername()) {
              return 1;
            }
            return a.getUsername().compareToIgnoreCase(b.getUsername());
          }
        });

      } catch (Exception e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), "sortDevices", 304, 0,
              "Exception sorting devices, so the devices will be left unsorted",
              e);
        }
      }
    } else {

      try {

        Collections.sort(this.devices, new Comparator<Device>() {
          @Override
          public int compare(Device a, Device b) {
            if (null == a) {
              return (null == b) ? 0 : -1;
            } else if (null == b) {
              return 1;
            } else if (null != columnName) {

              if ("device_provider".equals(columnName)) {
                return a.getDevice_provider().compareToIgnoreCase(
                    b.getDevice_provider());
              } else if ("device_type".equals(columnName)) {
                return a.getDevice_type().compareToIgnoreCase(
                    b.getDevice_type());
              } else if ("device_level".equals(columnName)) {
                return a.getDevice_level().compareToIgnoreCase(
                    b.getDevice_level());
              } else if ("username".equals(columnName)) {
                return a.getUsername().compareToIgnoreCase(b.getUsername());
              } else if ("notificationType".equals(columnName)) {
                return a.getnotificationType().compareToIgnoreCase(
                    b.getnotificationType());
              } else if ("lastSyncTime".equals(columnName)) {
                return Long.toString(a.getlastSyncTime()).compareTo(
                    Long.toString(b.getlastSyncTime()));

              } else if ("deviceid".equals(columnName)) {
                return a.getDeviceid().compareToIgnoreCase(b.getDeviceid());
              }
              // unknown column leaves the order unchanged
              return 0;
            }

            // default sorting expression

            if (null == a.getUsername()) {
              return (null == b.getUsername()) ? 0 : -1;
            } else if (null == b.getUsername()) {
              return 1;
            }
            return a.getUsername().compareToIgnoreCase(b.getUsername());
          }
        });

      } catch (Exception e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), "sortDevices", 387, 0,
              "Exception sorting devices, so the devices will be left unsorted",
              e);
        }
      }
    }

  }

  /**
   * The findDevice(MultivaluedMap<String,String> queryParams, String username,
   * boolean exact, long orgId) method finds the devices data by using the
   * filtered string passed in the query parameter from the request
   * 
   * @param queryParams
   *          (used to get query parameters(start, limit, sortFields,
   *          sortorder,search,searchField) from request
   * @param username
   *          (username is used as a filter)
   * @param exact
   *          (if set true then search should be exact match search, false give
   *          the wild character search )
   * @param orgId
   *          (the tenant id)
   * @return Device list
   */
  @Override
  public List<Device> findDevice(MultivaluedMap<String, String> queryParams,
      String username, boolean exact, long orgId) throws DeviceDaoException {

    String thisMethodName = "findDevice";
    String errorMessage = "";
    DocumentCollection dc = null;
    String query = queryParams.getFirst("search");
    String queryField = queryParams.getFirst("searchField");
    String tempQuery = "*" + query + "*";

    try {
      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {

        // tempQuery is "*" + query + "*". A length above 2 means the query itself is non-empty,
        // and only then does an exact search drop the wildcards. An empty query keeps "**", which
        // matches anything.
        if (exact && tempQuery.length() > 2) {
          tempQuery = query;
        }

        if (RestUtil.isDateTimeSearchField(queryField)) {

          String fromdate = queryParams.getFirst("fromdate");
          String todate = queryParams.getFirst("todate");
          dc = NsfUtils.multiSearch(
              ltDB,
              getSearchQueryByTime(username, queryField, query, fromdate,
                  todate, exact, 1, orgId,
                  false));
        } else if ("deletion_state"
            .equalsIgnoreCase(queryField)) {
          // For the deletion_state field the search text must be an integer. Otherwise
          // NumberFormatException is thrown and reported as an unexpected error.
          int deletionState = Integer.parseInt(query);
          dc = NsfUtils.multiSearch(ltDB,
              getSearchQueryByDeletionState(username, deletionState, orgId));
        } else {
          dc = NsfUtils.multiSearch(
              ltDB,
              getSearchQuery(username, null, queryField, tempQuery, exact,
                  1, orgId));
        }

        convertDocumentCollectionToDevices(dc);

        if (!this.devices.isEmpty()) {

          sortDevices(queryParams);
          return restrictedDevicesList(queryParams);
        }
      }
    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for devices with " + queryField + " = " + tempQuery;
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 458, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 465, 0,
            "Unexpected error occured while preparing list of all devices: ",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {
      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }
    return this.devices;
  }

  /**
   * The getSearchQuery(String userName, String deviceid, String queryField,
   * String tempQuery, boolean exact, int deletion_state, long orgId) method
   * return the search query by match with filtered string passed in the query
   * parameter
   * 
   * @param userName
   *          (is used as a filter criteria)
   * @param deviceid
   *          (is passed to get the device info based on deviceID )
   * @param queryField
   *          (query field or column name defined as a JSON key)
   * @param tempQuery
   *          (search keyword marked by user)
   * @param exact
   *          (if set true then search should be exact match search, false give
   *          the wild character search )
   * @return searchQuery
   */
  private String getSearchQuery(String userName, String deviceid,
      String queryField, String tempQuery, boolean exact, int deletion_state,
      long orgId) throws NotesException {

    String searchQuery = "";
    if (null == userName) {

      if (null == queryField || queryField.isEmpty()) {
        // With no username and no search field, every Device form in the tenant is selected,
        // except those whose deletion state equals the given value.
        searchQuery = "Form = \"" + "Device" + "\" "
            + "& deletion_state" + "!=" + deletion_state + " & "
            + "orgID" + "=" + orgId;

      } else {

        checkFormulaFieldName(queryField);

        if ("username".equals(queryField)) {

          if (tempQuery.contains("/")) {
            // A username containing '/' is canonicalized before it is used in the formula, so it
            // is compared in the stored canonical form.
            tempQuery = DominoUtil.getCanonicalizedUserName(tempQuery);
          }
        }

        // approvalFlag always takes the equality path, even for a non-exact search, because a
        // wildcard match makes no sense for a numeric flag.
        if (exact || "approvalFlag".equals(queryField)) {

          if ("approvalFlag".equals(queryField)
              && !tempQuery.isEmpty()) {

            // For approvalFlag the value is compared as a number, not a quoted string. The text is
            // trimmed and parsed as a long, so " 1 " works, but a non-numeric value throws
            // NumberFormatException. An empty value falls through to the quoted-string form below.
            searchQuery = "Form = \""
                + "Device"
                + "\" "
                + "& deletion_state"
                + " != "
                + deletion_state
                + " & "
                + "orgID" + "=" + orgId + " & "
                + queryField + " = "
                + Long.parseLong(tempQuery.trim());

          } else {

            searchQuery = "Form = \"" + "Device"
                + "\" " + "& deletion_state" + " != " + deletion_state + " & "
                + "orgID" + "=" + orgId + " & " + queryField + " = \""
                + formulaText(tempQuery) + "\"";

          }
        } else {
          tempQuery = formulaText(tempQuery);
          if ("username".equals(queryField)
              && tempQuery.contains("!!")) {
            // This runs after formulaText, so the Java literal yields the text \\!\\!. Inside the
            // formula string literal that reads as \!\!, so @Matches sees each '!' escaped and
            // does not treat it as its "not" operator.
            tempQuery = tempQuery.replace("!!", "\\\\!\\\\!");
          }

          searchQuery = "Form = \"" + "Device"
              + "\" " + "& deletion_state" + " != " + deletion_state + " & "
              + "orgID" + "=" + orgId + " & @Matches(" + queryField + "; \""
              + tempQuery + "\")";

        }
      }

    } else {

      userName = formulaText(userName);

      if (null != deviceid && !deviceid.isEmpty()) {

        // A device lookup needs both deviceid and username to match. Both values are escaped,
        // since they come from the request.
        searchQuery = "Form = \"" + "Device"
            + "\" & " + "deletion_state" + " != " + deletion_state + " & "
            + "orgID" + "=" + orgId + " &" + "deviceid" + " = \""
            + formulaText(deviceid) + "\" & " + "username" + " = \"" + userName + "\"";
      } else if (null != queryField && !queryField.isEmpty()) {
        checkFormulaFieldName(queryField);
        if (exact || "approvalFlag".equals(queryField)) {

          if ("approvalFlag".equals(queryField)
              && !tempQuery.isEmpty()) {

            searchQuery = "Form = \""
                + "Device"
                + "\" "
                + "& deletion_state"
                + " != "
                + deletion_state
                + " & "
                + "orgID" + "=" + orgId + " & "
                + queryField + " = "
                + Long.parseLong(tempQuery.trim()) + " & " + "username" + " = \""
                + userName + "\"";

          } else {

            searchQuery = "Form = \"" + "Device"
                + "\" " + "& deletion_state" + " != " + deletion_state + " & "
                + "orgID" + "=" + orgId + " & " + queryField + " = \""
                + formulaText(tempQuery) + "\" & " + "username"
                + " = \"" + userName + "\"";
          }

        } else {

          searchQuery = "Form = \"" + "Device"
              + "\" " + "& deletion_state" + " != " + deletion_state + " & "
              + "orgID" + "=" + orgId + " & @Matches(" + queryField + "; \""
              + formulaText(tempQuery) + "\") &"
              + " " + "username" + " = \"" + userName + "\"";
        }
      } else {

        // With a username but no search field, only that user's devices in the tenant are
        // selected.
        searchQuery = "Form = \"" + "Device" + "\" "
            + "& deletion_state" + " != " + deletion_state + " & "
            + "orgID" + "=" + orgId + " & " + "username" + " = \""
            + userName + "\"";
      }
    }
    if (XLog.isLoggable(XLog.FINE)) {
      XLog.zIMPLfine("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), "getSearchQuery", 604, 0, searchQuery);
    }
    return searchQuery;
  }

  private static String formulaText(String value) {
    if (null == value) {
      return value;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    // quote is not doubled again. For example, a"b\ becomes a\"b\\, which can sit inside a formula
    // string literal. A null value is passed back unchanged.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static void checkFormulaFieldName(String fieldName) {
    if (null == fieldName) {
      return;
    }
    for (int i = 0; i < fieldName.length(); i++) {
      char c = fieldName.charAt(i);
      // Field names are spliced into the formula unquoted, so only letters, digits, '_' and '$'
      // are accepted. Anything else, such as a space, quote or '&', throws
      // IllegalArgumentException. A null name returns without a check, and so does an empty one,
      // since the loop never runs.
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
        throw new IllegalArgumentException("Invalid search field: " + fieldName);
      }
    }
  }

  /**
   * The getSearchQueryByDeletionState(String userName, int delState, long orgId)
   * method returns the NSF query on basis of deletion state, tenant id and
   * username.
   * 
   * @param userName
   *          (if is null then query will not have username in it.)
   * @param delState
   *          ( deletion state value; 0 selects records whose deletion state
   *          is not 1, any other value selects records with exactly that
   *          state)
   * @param orgId
   *          ( is tenant id)
   * @return searchQuery
   */
  private String getSearchQueryByDeletionState(String userName, int delState,
      long orgId) {

    String thisMethodName = "getSearchQueryByDeletionState";
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), thisMethodName, 610, 0, userName, delState, orgId);
    }

    String searchQuery = "";
    String delStateOperator = "=";

    // A deletion state of 0 is turned into "!= 1", so it selects every record not marked 1. Any
    // other value is matched with "=". For example, 2 gives deletion_state=2.
    if (delState == 0) {
      delStateOperator = "!=";
      delState = 1;
    }

    if (null == userName) {
      searchQuery = "Form = \"" + "Device" + "\" "
          + "& deletion_state" + delStateOperator + delState + " & "
          + "orgID" + "=" + orgId;

    } else {

      searchQuery = "Form = \"" + "Device" + "\" "
          + "& deletion_state" + delStateOperator + delState + " & "
          + "orgID" + "=" + orgId + " & "
          + "username" + " = \"" + formulaText(userName) + "\"";
    }

    if (XLog.isLoggable(XLog.FINE)) {
      XLog.zIMPLfine("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), thisMethodName, 634, 0, searchQuery);
    }
    return searchQuery;
  }

  /**
   * The getSearchQueryByTime(String username, String field, String query,
   * String fromdate, String todate, boolean exact, int deletion_state, long
   * orgId, boolean isJunit) method returns the NSF query on basis of a date
   * time field, the tenant id and the user name.
   * 
   * @param username
   *          (if is null then query will not have username in it.)
   * @param field
   *          (the field such as last mod time,last sync time;registration time;
   *          last access etc)
   * @param query
   *          (relative time span ending in d for days, h for hours, otherwise
   *          minutes)
   * @param fromdate
   *          (is used in range query to specify the from date)
   * @param todate
   *          (is used in range query to specify the to date)
   * @return searchQuery
   */

  private String getSearchQueryByTime(String username, String field,
      String query, String fromdate, String todate, boolean exact,
      int deletion_state, long orgId, boolean isJunit) {

    String exactOperator = "=";
    String searchQuery = "";
    String searchByTime = "";
    String operator1 = ">";
    String operator2 = "<";

    checkFormulaFieldName(field);

    if (null != query && !query.isEmpty()) {

      // The last character is always taken as the unit and the rest must parse as a long,
      // otherwise NumberFormatException is thrown. "7d" gives @Adjust(@Now; 0; 0; -7; 0; 0; 0),
      // going back seven days. "12h" gives -12 in the hours slot. Any other suffix counts as
      // minutes, so "30m" is 30 minutes, but a bare "30" drops its last digit and is read as 3
      // minutes.
      String timeFactor = String.valueOf(Long.parseLong(query.substring(0,
          query.length() - 1).trim()));
      // @Adjust takes years; months; days; hours; minutes; seconds. The days form puts the
      // negative factor in the third slot.
      if (query.endsWith("d")
          || query.endsWith("D")) {
        searchByTime = field
            + " > @Adjust(@Now; 0; 0; -" + timeFactor + "; 0; 0; 0) ";

      } else if (query.endsWith("h")
          || query.endsWith("H")) {
        searchByTime = field + " > @Adjust(@Now; 0; 0; 0; -" + timeFactor
            + "; 0; 0) ";
      } else {
        searchByTime = field + " > @Adjust(@Now; 0; 0; 0; 0; -" + timeFactor
            + "; 0) ";
      }
    } else if (null != todate && !todate.isEmpty()) {
      // An exact range search includes both endpoints (>= and <=). Otherwise both endpoints are
      // excluded (> and <).
      if (exact) {
        operator1 = ">=";
        operator2 = "<=";
      }

      Calendar fromcal = Calendar.getInstance();
      // In tests the calendar is pinned to UTC so the formula text is predictable. Otherwise the
      // server's default time zone decides the date parts.
      if (isJunit) {
        fromcal.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      fromcal.setTimeInMillis(RestUtil.getTimeinMillis(fromdate));
      Calendar tocal = Calendar.getInstance();
      if (isJunit) {
        tocal.setTimeZone(TimeZone.getTimeZone("UTC"));
      }
      tocal.setTimeInMillis(RestUtil.getTimeinMillis(todate));

      // Calendar.MONTH is zero-based, so 1 is added for @Date. A fromdate in March reads as MONTH
      // 2 and is written as 3, e.g. @Date(2020;3;5;14;0;0).
      searchByTime = "(" + field + operator1 + "@Date("
          + fromcal.get(Calendar.YEAR) + ";"
          + (fromcal.get(Calendar.MONTH) + 1) + ";"
          + fromcal.get(Calendar.DAY_OF_MONTH) + ";"
          + fromcal.get(Calendar.HOUR_OF_DAY) + ";"
          + fromcal.get(Calendar.MINUTE) + ";"
          + fromcal.get(Calendar.SECOND) + ") & " + field + operator2
          + "@Date(" + tocal.get(Calendar.YEAR) + ";"
          + (tocal.get(Calendar.MONTH) + 1) + ";"
          + tocal.get(Calendar.DAY_OF_MONTH) + ";"
          + tocal.get(Calendar.HOUR_OF_DAY) + ";"
          + tocal.get(Calendar.MINUTE) + ";" + tocal.get(Calendar.SECOND)
          + "))";

    } else {

      // With only fromdate, exact matches that instant (=), and non-exact matches anything later
      // (>).
      String useOperator = "";

      if (exact) {
        useOperator = exactOperator;
      } else {
        useOperator = operator1;
      }

      Calendar cal = Calendar.getInstance();

      // for supporting junit; by default the time zone of the
      // machine on which the server runs is used
      if (isJunit) {
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      cal.setTimeInMillis(RestUtil.getTimeinMillis(fromdate));

      searchByTime = field + useOperator + "@Date(" + cal.get(Calendar.YEAR)
          + ";" + (cal.get(Calendar.MONTH) + 1) + ";"
          + cal.get(Calendar.DAY_OF_MONTH) + ";"
          + cal.get(Calendar.HOUR_OF_DAY) + ";" + cal.get(Calendar.MINUTE)
          + ";" + cal.get(Calendar.SECOND) + ")";

    }

    if (null == username) {

      searchQuery = "Form = \"" + "Device" + "\" "
          + "& deletion_state" + " != " + deletion_state + " & "
          + "orgID" + "=" + orgId + " & " + searchByTime;
    } else {
      searchQuery = "Form = \"" + "Device" + "\" "
          + "& deletion_state" + " != " + deletion_state + " & "
          + "orgID" + "=" + orgId + " & " + searchByTime + " & " + "username"
          + " = \"" + formulaText(username) + "\"";
    }
    if (XLog.isLoggable(XLog.FINE)) {
      XLog.zIMPLfine("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
          .getSimpleName(), "getSearchQueryByTime", 742, 0, searchQuery);
    }
    return searchQuery;
  }

  /**
   * The findDeviceSecurityRecords(MultivaluedMap<String,String> queryParams,
   * String username, boolean exact, long orgId) method finds out the list of
   * devices with fields specific to security view by calling the
   * convertDocumentCollectionToDevicesSecurity method on execution of the
   * query search.
   * 
   * @param queryParams
   *          (It has start, limit , search, search field, sort fields etc from
   *          the url)
   * @param username
   *          ( is user name)
   * @param exact
   *          ( it tells that find the exact string passed in the search;it it
   *          is false then get the specified string with wild character search)
   * @param orgId
   *          (the tenant id)
   * 
   * @return devicesSecurity
   * @throws DeviceDaoException
   */
  @Override
  public List<DeviceSecurity> findDeviceSecurityRecords(
      MultivaluedMap<String, String> queryParams, String username,
      boolean exact, long orgId) throws DeviceDaoException {

    // Once set, the flag stays true for this instance, so later sorting and getDeviceMaxRows calls
    // work on devicesSecurity.
    isSecurityView = true;
    String thisMethodName = "findDeviceSecurityRecords";
    String errorMessage = "";
    DocumentCollection dc = null;
    // A missing "search" parameter gives null here. The "*" concatenation then turns it into the
    // text "null".
    String query = queryParams.getFirst("search");
    String tempField = queryParams.getFirst("searchField");
    // The requested search field is mapped to the stored item name before the formula is built, so
    // the security view can expose different column names.
    String queryField = DominoUtil.findMappedKeyForFourSecurityCol(tempField);
    String tempQuery = "*" + query + "*";

    try {

      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {

        // approvalFlag always uses the raw query because getSearchQuery parses it as a number, and
        // the added '*' would make that parse fail.
        if (exact && tempQuery.length() > 2) {
          tempQuery = query;
        } else if ("approvalFlag".equals(queryField)) {
          tempQuery = query;
        }

        if (RestUtil.isDateTimeSearchField(queryField)) {

          String fromdate = queryParams.getFirst("fromdate");
          String todate = queryParams.getFirst("todate");

          dc = NsfUtils.multiSearch(
              ltDB,
              getSearchQueryByTime(username, queryField, query, fromdate,
                  todate, exact, 0, orgId, false));

        } else if ("deletion_state"
            .equalsIgnoreCase(queryField)) {
          int deletionState = Integer.parseInt(query);
          dc = NsfUtils.multiSearch(ltDB,
              getSearchQueryByDeletionState(username, deletionState, orgId));
        } else {

          dc = NsfUtils.multiSearch(ltDB,
              getSearchQuery(username, null, queryField, tempQuery, exact, 0,
                  orgId));
        }

        convertDocumentCollectionToDevicesSecurity(dc, false);

        // Unlike the other list methods, this one sorts and pages even when nothing matched.
        sortDevices(queryParams);
        return restrictedDevicesSecurityList(queryParams);
      }
    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for devices with " + queryField + " = " + tempQuery;
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 818, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 825, 0,
            "Unexpected error occured while preparing list of all devices: ",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {

      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }
    return this.devicesSecurity;
  }

  /**
   * The getDeviceDetail(String deviceid, String userid, boolean exact, long
   * orgId) method finds device details for the particular device id.
   * 
   * @param deviceid
   *          ( device id of the particular device)
   * @param userid
   *          ( user id of the particular user)
   * @param exact
   *          ( it tells that find the exact string passed in the search;it it
   *          is false then get the specified string with wild character search)
   * @param orgId
   *          (the tenant id)
   * 
   * @return devicesDetail
   * @throws DeviceDaoException
   */
  @Override
  public List<DeviceDetail> getDeviceDetail(String deviceid, String userid,
      boolean exact, long orgId) throws DeviceDaoException {

    // This is declared with a wildcard so the DeviceSecurity list from the conversion can be
    // assigned, then cast back to List<DeviceDetail> on return.
    List<? extends DeviceSecurity> devicesDetail = new ArrayList<DeviceDetail>();
    String thisMethodName = "getDeviceDetail";
    String errorMessage = "";
    DocumentCollection dc = null;

    try {

      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {

        // A deletion_state of -1 is passed, so the "!= -1" clause lets records in any non-negative
        // deletion state through. The username and deviceid clauses narrow the result to one
        // device.
        dc = NsfUtils.multiSearch(ltDB,
            getSearchQuery(userid, deviceid, null, null, exact, -1, orgId));

        devicesDetail = convertDocumentCollectionToDevicesSecurity(dc, true);

      }
    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for device details";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 878, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 885, 0,
            "Unexpected error occured while preparing device detail: ", e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {

      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }
    return (List<DeviceDetail>) devicesDetail;
  }

  /**
   * The convertDocumentCollectionToDevices(DocumentCollection dc) method
   * converts the document collection into devices list.
   * 
   * @param dc
   *          (documentCollection to be converted)
   * 
   * @return devices list < Device >
   * @throws DeviceDaoException
   */
  private List<Device> convertDocumentCollectionToDevices(DocumentCollection dc)
      throws DeviceDaoException {

    String thisMethodName = "convertDocumentCollectionToDevices";
    Document doc;
    try {
      int count = dc.getCount();
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 904, 0, count
            + " documents to convert into Devices");
      }

      // An empty collection skips iteration and returns the list as it was.
      if (count > 0) {
        doc = dc.getFirstDocument();
        Document docTemp = null;

        while (null != doc) {
          try {
            // raw format contains the data received from the database.
            // we need to do some conversion to it.

            DeviceDBDetails rawDetails = DominoUtil.convertDocToDBDetail(doc, false,false);
            this.devices.add(convertToDevice(rawDetails));

          } catch (DeviceDaoException dae) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
                  .getSimpleName(), thisMethodName, 919, 0, "Document with "
                  + doc.getNoteID() + "failed " + dae);
            }
          }
          // The next document is fetched before the current one is recycled, because
          // getNextDocument needs the live current handle. Recycling each document frees its
          // native memory during long iterations.
          docTemp = dc.getNextDocument(doc);
          doc.recycle();
          doc = docTemp;
          docTemp = null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 928, 0, "converted " + count
              + " documents to devices");
        }
      }
    } catch (Exception e) {
      String errorMessage = "converting document collection to devices";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 934, 0,
            "converting document collection to devices", e);
      }
      DeviceDaoException dde = new DeviceDaoException(
          "converting document collection to devices", e);
      dde.setErrCode(500);
      throw dde;
    }
    return devices;
  }

  /**
   * The convertToDevice(DeviceDBDetails rawDetails) method converts the
   * DeviceDBDetails object into device object
   * 
   * @param rawDetails
   *          (DeviceDBDetails object to be converted)
   * @return device (is converted device)
   */

  private Device convertToDevice(DeviceDBDetails rawDetails) {

    Device device = new Device();
    device.setUsername(rawDetails.getUsername());
    device.setDeviceid(rawDetails.getDeviceid());
    device.setDevice_level(rawDetails.getDevice_level());
    device.setDevice_provider(rawDetails.getDevice_provider());
    device.setDevice_type(rawDetails.getDevice_type());
    device.setlastSyncTime(rawDetails.getlastSyncTime());
    device.setnotificationType(rawDetails.getnotificationType());
    device.setRegistration_time(rawDetails.getRegistration_time());
    device.setDeletion_state(rawDetails.getDeletion_state());
    device.setEmail(rawDetails.getEmail());
    device.setMod_time(rawDetails.getMod_time());

    return device;
  }

  /**
   * The convertDocumentCollectionToDevicesSecurity(DocumentCollection dc,
   * boolean calculate) method converts the document collection into device
   * Security list.
   * 
   * @param dc
   *          (documentCollection to be converted)
   * @param calculate
   *          (passed on to RestUtil.convertToDeviceDetail)
   * @return List<DeviceSecurity> (is converted device Security list)
   * @throws DeviceDaoException
   */

  private List<DeviceSecurity> convertDocumentCollectionToDevicesSecurity(
      DocumentCollection dc, boolean calculate) throws DeviceDaoException {

    String thisMethodName = "convertDocumentCollectionToDevicesSecurity";
    Document doc;
    try {
      int count = dc.getCount();
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 978, 0, count
            + " documents to convert into Device Security/Detail");
      }

      if (count > 0) {
        doc = dc.getFirstDocument();
        Document docTemp = null;

        while (null != doc) {
          try {
            // raw format contains the data received from the database.
            // we need to do some conversion to it.
            DeviceDBDetails rawDetails = DominoUtil.convertDocToDBDetail(doc, true,false);

            // calculate is true only from getDeviceDetail; the list views pass false.
            DeviceSecurity security = RestUtil.convertToDeviceDetail(
                rawDetails, isSecurityView, calculate);

            // For the security view, these four values are read straight from the document items
            // and replace whatever the conversion set.
            if (isSecurityView) {

              security.setAccess_status(doc.getItemValueString("access_status"));
              security.setWipe_request_status(doc
                  .getItemValueString("wipe_status"));
              security.setDevice_wipe_options(doc
                  .getItemValueString("wipe_options"));
              security.setPolicy_compliance(doc
                  .getItemValueString("security_policy"));
            }

            this.devicesSecurity.add(security);

          } catch (DeviceDaoException dae) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
                  .getSimpleName(), thisMethodName, 1002, 0, "Document with "
                  + doc.getNoteID() + " failed ", dae);
            }
          }
          docTemp = dc.getNextDocument(doc);
          doc.recycle();
          doc = docTemp;
          docTemp = null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 1011, 0, "converted " + count
              + " documents to device security/detail");
        }
      }
    } catch (Exception e) {
      String errorMessage = "Error converting document collection to devices security";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1017, 0,
            "Error converting document collection to devices security", e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;
    }

    return devicesSecurity;
  }

  /**
   * The convertDocumentCollectionToDevicesSecurityDetail(DocumentCollection dc)
   * method converts the document collection into device security detail object.
   * 
   * @param dc
   *          (documentCollection object to be converted.)
   * 
   * @return List<DeviceSecurityDetail>(is converted device security detail list
   *         object)
   * @throws DeviceDaoException
   */

  private List<DeviceSecurityDetail> convertDocumentCollectionToDevicesSecurityDetail(
      DocumentCollection dc) throws DeviceDaoException {

    String thisMethodName = "convertDocumentCollectionToDevicesSecurityDetail";
    Document doc;
    List<DeviceSecurityDetail> deviceSecurityDetails = new ArrayList<DeviceSecurityDetail>();
    try {
      int count = dc.getCount();

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest(
            "com.pelrara.sync.admin.dao.nsf",
            NsfDeviceDaoImpl.class.getSimpleName(),
            thisMethodName,
            1033,
            0,
            count
                + " documents to convert into Device Security Detail");
      }
      if (count > 0) {
        doc = dc.getFirstDocument();
        Document docTemp = null;

        while (null != doc) {
          try {
            // raw format contains the data received from the database.
            // we need to do some conversion to it.
            DeviceDBDetails rawDetails = DominoUtil.convertDocToDBDetail(doc, true,true);

            deviceSecurityDetails.add(RestUtil
                .convertToDeviceSecurityDetail(rawDetails));
          } catch (DeviceDaoException dae) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
                  .getSimpleName(), thisMethodName, 1048, 0, "Document "
                  + "with " + doc.getNoteID() + " failed", dae);
            }
          }
          docTemp = dc.getNextDocument(doc);
          doc.recycle();
          doc = docTemp;
          docTemp = null;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 1057, 0, "converted " + count
              + " documents to device security detail");
        }
      }

    } catch (Exception e) {
      String errorMessage = "Error converting document collection to devices security detail";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1063, 0,
            "Error converting document collection to devices security detail",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;
    }

    return deviceSecurityDetails;
  }

  /**
   * The getAllDevicesSecurityRecords(MultivaluedMap<String,String> queryParams,
   * String username, boolean exact, long orgId) method finds out the list of
   * devices with fields specific to security view by calling the
   * convertDocumentCollectionToDevicesSecurity method on execution of the
   * search query.
   * 
   * @param queryParams
   *          (It has start, limit , search, search field, sort fields etc from
   *          the url)
   * 
   * @param username
   *          ( is user name)
   * @param exact
   *          ( it tells that find the exact string passed in the search;it it
   *          is false then get the specified string with wild character search)
   * @param orgId
   *          (the tenant id)
   * @return List<DeviceSecurity> (is converted device Security list)
   * @throws DeviceDaoException
   */

  @Override
  public List<DeviceSecurity> getAllDevicesSecurityRecords(
      MultivaluedMap<String, String> queryParams, String username,
      boolean exact, long orgId) throws DeviceDaoException {

    // As in findDeviceSecurityRecords, this routes sorting, paging and row counts to the security
    // list.
    isSecurityView = true;
    String thisMethodName = "getAllDevicesSecurityRecords";
    String errorMessage = "";
    DocumentCollection dc = null;
    try {

      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {
        String queryField = queryParams.getFirst("searchField");
        String tempQuery = queryParams.getFirst("search");

        dc = NsfUtils.multiSearch(
            ltDB,
            getSearchQuery(username, null, queryField, tempQuery, exact,
                0, orgId));

        convertDocumentCollectionToDevicesSecurity(dc, false);

        if (!this.devicesSecurity.isEmpty()) {

          sortDevices(queryParams);
          return restrictedDevicesSecurityList(queryParams);
        }
      } else {

        errorMessage = "Unable to get devices." + "LotusTraveler.nsf"
            + " is not yet opened";
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
              .getSimpleName(), thisMethodName, 1114, 0, errorMessage);
        }
        throw new DeviceDaoException(errorMessage);
      }

    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for devices";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1125, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1132, 0,
            "Unexpected error occured while preparing list of all devices security records: ",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {

      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }

    return this.devicesSecurity;
  }

  /**
   * The getDeviceSecurityDetail(String deviceid, String userid, boolean exact,
   * long orgId) method find out the details for a particular devices
   * 
   * @param deviceid
   *          ( device id string)
   * @param userid
   *          ( user name)
   * @param exact
   *          ( it tells that find the exact string passed in the search;it it
   *          is false then get the specified string with wild character search)
   * @param orgId
   *          (tenant id)
   * @return List<DeviceSecurityDetail> (fetched details)
   * @throws DeviceDaoException
   */

  @Override
  public List<DeviceSecurityDetail> getDeviceSecurityDetail(String deviceid,
      String userid, boolean exact, long orgId) throws DeviceDaoException {

    List<DeviceSecurityDetail> devicesSecurityDetail = new ArrayList<DeviceSecurityDetail>();
    String thisMethodName = "getDeviceSecurityDetail";
    String errorMessage = "";
    DocumentCollection dc = null;

    try {

      // initialize the database
      initializeNSF();

      if (ltDB.isOpen()) {

        dc = NsfUtils.multiSearch(ltDB,
            getSearchQuery(userid, deviceid, null, null, exact, -1, orgId));
        devicesSecurityDetail = convertDocumentCollectionToDevicesSecurityDetail(dc);

      }
    } catch (DeviceDaoException dae) {
      throw dae;
    } catch (NotesException e) {

      errorMessage = "Error searching in " + "LotusTraveler.nsf"
          + " for device details";
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1184, 0, errorMessage, e);
      }
      DeviceDaoException dde = new DeviceDaoException(errorMessage, e);
      dde.setErrCode(500);
      throw dde;

    } catch (Exception e) {

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), thisMethodName, 1191, 0,
            "Unexpected error occured while preparing list of all devices: ",
            e);
      }
      DeviceDaoException dde = new DeviceDaoException(e);
      dde.setErrCode(500);
      throw dde;

    } finally {

      ContentStore.recycleDominoObject(dc);
      Dispatch.destroyDispatchThreadData();
    }
    return devicesSecurityDetail;
  }

  /**
   * The getDeviceMaxRows(boolean exact) method returns the size of the
   * devices data set of the current view.
   * 
   * @param exact
   *          (not used)
   * @return returns the max size of list
   */
  @Override
  public long getDeviceMaxRows(boolean exact) {

    // This returns the size of the full, unpaged list from the last search on this instance, which
    // is the total that paging needs.
    if (isSecurityView) {
      return devicesSecurity.size();
    }
    return devices.size();
  }

  /**
   * The restrictedDevicesList(MultivaluedMap<String,String> queryParams) method
   * restrict the devices data according to the start and limit passed in query
   * parameters
   * 
   * @param queryParams
   *          (used to get the query fields ( start, limit, search, search
   *          field etc))
   * @return List<Device>
   * @throws Exception
   */

  private List<Device> restrictedDevicesList(
      MultivaluedMap<String, String> queryParams) throws Exception {

    List<Device> list;
    // Paging applies only when both start and limit are present. With either one missing, the
    // whole sorted list is returned. Non-numeric values throw NumberFormatException, which the
    // callers report as an unexpected error.
    if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
      int start = Integer.parseInt(queryParams.getFirst("start"));
      int limit = Integer.parseInt(queryParams.getFirst("limit"));

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), "restrictedDevicesList", 1234, 0,
            "Restricting devices data using start = " + start + " and limit = "
                + limit);
      }

      list = RestUtil.limitedList(start, limit, this.devices);
    } else {
      list = this.devices;
    }

    return list;
  }

  /**
   * The restrictedDevicesSecurityList(MultivaluedMap<String,String> queryParams
   * ) method restrict the devices security data according to the start and
   * limit passed in query parameters
   * 
   * @param queryParams
   *          (used to get the query fields ( start, limit, search, search
   *          field etc))
   * @return List<DeviceSecurity>
   * @throws Exception
   */
  private List<DeviceSecurity> restrictedDevicesSecurityList(
      MultivaluedMap<String, String> queryParams) throws Exception {

    List<DeviceSecurity> list;
    // Same rule as restrictedDevicesList: both start and limit are needed, or the full security
    // list is returned.
    if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
      int start = Integer.parseInt(queryParams.getFirst("start"));
      int limit = Integer.parseInt(queryParams.getFirst("limit"));

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", NsfDeviceDaoImpl.class
            .getSimpleName(), "restrictedDevicesSecurityList", 1258, 0,
            "Restricting devices data using start = " + start + " and limit = "
                + limit);
      }

      list = RestUtil.limitedList(start, limit, this.devicesSecurity);

    } else {
      list = this.devicesSecurity;
    }

    return list;
  }

}
