/*
 * Serves two GET endpoints that return device records and device security records as JSON, plus a
 * static helper that builds the link entries for both collections. Each request checks login and
 * organization, checks free memory, records an API statistic, and then calls mergeQparams to
 * normalize paging and sorting in the query map. isSearchQuery then decides whether the DAO runs a
 * filtered search or a full listing. Both helpers change the query map in place and read the
 * xpageAgent and isSecurity fields, so the endpoints set those flags before calling them.
 * Thread-local request and dispatch data are cleared in finally blocks.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceAPI;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityAPI;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

/**
 * The class path is the base for both GET methods. The security method adds "/security" under it.
 */
@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler Devices")
@Path("/traveler/devices/")
public class DevicesResource {

    /**
     * Becomes true when a request has client=xpage, and nothing here sets it back to false. When
     * true, the body is only the "data" array, and sort and search field names are not mapped to
     * internal names.
     */
    boolean xpageAgent = false;

    /**
     * Injected by the container. Passed to login validation, DAO lookup and API statistics, so
     * every method here reads headers from the current request.
     */
    @Context
    private HttpHeaders httpHeaders;

    /**
     * Set true only by getDevicesSecurity. isSearchQuery then maps search fields through
     * DeviceSecurityAPI first and checks them against the security column set. It also picks which
     * column list appears in error messages.
     */
    private boolean isSecurity = false;

    /**
     * Lists devices, or searches them when searchField/search are present, and returns the page
     * with a Content-Range header.
     */
    @GET
    public Response getDevices(@Context UriInfo uriInfo, @HeaderParam("Range") String range,
                               @HeaderParam("X-DominoCustomerID") String organizationId) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 73, 0, organizationId);
        }
        // The outer try makes sure Dispatch thread data is destroyed on every return, including
        // the early error returns from validation.
        try {
            // Validate the login and the organization
            Response resp = RestUtil.validateLoginAndOrganization(this.httpHeaders, organizationId);
            // A non-null response means validation failed, and that error response is returned
            // unchanged.
            if (null != resp) {
                return resp;
            }

            String jsonEntity = null;

            // Values are not decoded here (false), so isSearchQuery decodes the search value
            // itself before it stores the value back.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
            // an error response is returned if there is not enough free memory
            resp = RestUtil.validateEnoughFreeMemory(queryParams, organizationId);

            if (null != resp) {
                return resp;
            }

            // The call is counted only after login and memory checks have passed.
            RestUtil.incrementApiStat("Get.Devices", uriInfo, organizationId, httpHeaders);
            JSONObject jsonresponse = null;

            boolean exact = false;
            Collection<Device> devices;
            long count = 0;
            // The builder starts as OK, and DAO failures below fall through to it. A
            // DeviceDaoException or DaoException therefore goes out with OK status and a JSON
            // fault body, while JSON and other failures return a bare server error.
            Response.ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            try {
                // Case-insensitive match. Any other client value leaves the flag as it was.
                if (null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                    this.xpageAgent = true;
                }
                // The DAO is resolved per request from the URI and headers.
                DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(uriInfo, httpHeaders);

                // Create combined set of query parameters
                this.mergeQparams(queryParams, range, false);
                // if exact query params exists
                if (null != queryParams) {
                    // Read before isSearchQuery runs. If isSearchQuery later sets exact=true for a
                    // numeric field, that value lands only in queryParams, not in this local flag.
                    exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
                }
                // isSearchQuery throws DaoException with code 102 on inconsistent search
                // parameters. The DaoException handler below turns that into a fault body.
                if (this.isSearchQuery(queryParams)) {
                    devices = deviceDAO.findDevice(queryParams, null, exact, RestUtil.getOrgId(organizationId));
                    // The total row count comes from the DAO after the fetch and is used for
                    // Content-Range and the JSON array.
                    count = deviceDAO.getDeviceMaxRows(exact);
                } else {
                    devices = deviceDAO.getAllDevices(queryParams, null, exact, RestUtil.getOrgId(organizationId));
                    count = deviceDAO.getDeviceMaxRows(exact);
                }
                // set up the header for start, end and count
                if (null != queryParams && null != queryParams.getFirst("start")
                    && null != queryParams.getFirst("limit")) {
                    // start and limit come from the query string or the Range header handled in
                    // mergeQparams. Non-numeric values make Integer.valueOf throw, and the generic
                    // handler turns that into a server error.
                    builder.header("Content-Range", RestUtil.getContentRangeValue(
                            Integer.valueOf(queryParams.getFirst("start")),
                            Integer.valueOf(queryParams.getFirst("limit")), count));
                } else {
                    // With no paging parameters, the header uses a default window of start 0 and
                    // limit 10 against the real count.
                    builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
                }
                // Builds a JSON object whose "data" member holds the device array.
                jsonresponse = RestUtil.createDeviceJsonArray(devices, uriInfo, false, xpageAgent, count);

                if (xpageAgent) {
                    // xpage clients get only the bare array, indented by 4 spaces.
                    jsonEntity = jsonresponse.getJSONArray("data").toString(4);
                } else {
                    jsonEntity = jsonresponse.toString(4);
                }
            } catch (DeviceDaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 152, 0,
                            "Error retriving a list of devices. ReturningJSON Fault message.", e);
                }

                // The fault JSON carries the exception's error code, for example 102 from
                // parameter validation.
                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 160, 0,
                                "Error converting JSONObject to JSONString", e1);
                    }
                    // If even the fault cannot be serialized, an empty server error is returned.
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (DaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 167, 0,
                            "Error retriving a list of devices. ReturningJSON Fault message.", e);
                }

                // Same handling as the device-specific case above, for the general DAO exception
                // type.
                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 175, 0,
                                "Error converting JSONObject to JSONString", e1);
                    }
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (JSONException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 181, 0,
                            "Error converting JSONObject to JSONString", e);
                }
                // Serialization of the success body failed, so no partial JSON is sent.
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevices", 187, 0,
                            "Unexpected error occured. Please contact your server administrator.", e);
                }
                // Any other failure, including NumberFormatException from paging, ends as a 500
                // with no body.
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } finally {
                // The request thread-local is cleared after the DAO work and before the response
                // is built, whether or not that work succeeded.
                RestRequestThreadLocal.destroy();
            }
            // jsonEntity holds either the data or a fault, because the error paths that fall
            // through have set it.
            builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
            return builder.build();
        } finally {
            // Runs after the inner finally, so dispatch data is cleared last.
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Works like getDevices but returns device security records. It sets isSecurity and passes
     * true to mergeQparams so that field names map through DeviceSecurityAPI.
     */
    @GET
    @Path("/security")
    public Response getDevicesSecurity(@Context UriInfo uriInfo, @HeaderParam("Range") String range,
                                       @HeaderParam("X-DominoCustomerID") String organizationId) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 222, 0,
                    organizationId);
        }
        try {
            // Validate the login and the organization
            Response resp = RestUtil.validateLoginAndOrganization(this.httpHeaders, organizationId);
            if (null != resp) {
                return resp;
            }
            String jsonEntity = null;
            boolean exact = false;
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
            // an error response is returned if there is not enough free memory
            resp = RestUtil.validateEnoughFreeMemory(queryParams, organizationId);
            if (null != resp) {
                return resp;
            }

            RestUtil.incrementApiStat("Get.DevicesSecurity", uriInfo, organizationId, httpHeaders);
            JSONObject jsonresponse = null;
            Collection<DeviceSecurity> devicesSecurity;
            long count = 0;
            Response.ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            try {
                if (null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                    this.xpageAgent = true;
                    // Also records the xpage flag on the request thread context. That context is
                    // destroyed in the inner finally block.
                    RestRequestThreadLocal.getTravelerRestContext().setXpageClient(this.xpageAgent);
                }
                // Must be set before mergeQparams and isSearchQuery, which both read it.
                this.isSecurity = true;
                DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(uriInfo, httpHeaders);

                // Create combined set of query parameters
                this.mergeQparams(queryParams, range, true);
                // if exact query params exists
                exact = null != queryParams && "true".equalsIgnoreCase(queryParams.getFirst("exact"));
                if (this.isSearchQuery(queryParams)) {
                    devicesSecurity = deviceDAO.findDeviceSecurityRecords(queryParams, null, exact,
                            RestUtil.getOrgId(organizationId));
                    // The count still comes from getDeviceMaxRows, the same call the device
                    // listing uses.
                    count = deviceDAO.getDeviceMaxRows(exact);
                } else {
                    devicesSecurity = deviceDAO.getAllDevicesSecurityRecords(queryParams, null, exact,
                            RestUtil.getOrgId(organizationId));
                    count = deviceDAO.getDeviceMaxRows(exact);
                }

                // set up the header for start, end and count
                if (null != queryParams && null != queryParams.getFirst("start")
                    && null != queryParams.getFirst("limit")) {
                    builder.header("Content-Range", RestUtil.getContentRangeValue(
                            Integer.valueOf(queryParams.getFirst("start")),
                            Integer.valueOf(queryParams.getFirst("limit")), count));
                } else {
                    builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
                }
                // The security collection goes through the same array builder, with the same xpage
                // handling of the "data" member.
                jsonresponse = RestUtil.createDeviceJsonArray(devicesSecurity, uriInfo, false, xpageAgent, count);

                if (this.xpageAgent) {
                    jsonEntity = jsonresponse.getJSONArray("data").toString(4);
                } else {
                    jsonEntity = jsonresponse.toString(4);
                }
            } catch (DeviceDaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 302, 0,
                            "Error retriving security info for list of devices. ReturningJSON Fault message.", e);
                }
                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 310,
                                0, "Error converting JSONObject to JSONString", e1);
                    }
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (DaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 316, 0,
                            "Error retriving a list of security records. ReturningJSON Fault message.", e);
                }

                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 324,
                                0, "Error converting JSONObject to JSONString", e1);
                    }
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (JSONException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 330, 0,
                            "Error converting JSONObject to JSONString", e);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "getDevicesSecurity", 336, 0,
                            "Unexpected error occured. Please contact your server administrator.", e);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } finally {
                RestRequestThreadLocal.destroy();
            }
            builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
            return builder.build();
        } finally {
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Returns two link entries, one for devices and one for device security. Each href is derived
     * from baseUrl when it ends in /traveler, otherwise it falls back to a fixed relative path.
     */
    public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DevicesResource", "getResourceLinks", 361, 0, baseUrl);
        }
        String url = null;
        String devSecUrl = null;
        // Only base URLs ending in "/traveler" or "/traveler/" produce derived URLs. Other values,
        // and null, leave both URLs null.
        if (null != baseUrl && (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler/"))) {
            int i = baseUrl.lastIndexOf("/traveler");
            if (i != -1) {
                url = baseUrl.substring(0, i) + "/traveler/devices/";
                devSecUrl = baseUrl.substring(0, i) + "/traveler/devices/" + "/security";
                devSecUrl = devSecUrl.replaceAll("(?<!:)//", "/");
            }
        }
        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
        ResourceInfo resource = new ResourceInfo();

        // Create device resource details
        resource.setRel("devices");
        resource.setDescription("List of devices.");
        // If the result is null, the literal fallback path below is used as the href.
        url = RestUtil.convertToRelativeURL(url);
        resource.setHref(url != null ? url : "/traveler/devices/");
        list.add(resource);

        // create DevciceSecurity resource Detail
        resource = new ResourceInfo();
        resource.setRel("device-security");
        resource.setDescription("List of devices with security information.");
        devSecUrl = RestUtil.convertToRelativeURL(devSecUrl);
        // The fallback href keeps the double slash, because only derived URLs are normalized.
        resource.setHref(devSecUrl != null ? devSecUrl : "/traveler/devices//security");
        list.add(resource);

        return list;
    }

    /**
     * Used to parse and validate the query string
     * @param queryParams
     * @return true for a search query
     * @throws DaoException
     */
    private boolean isSearchQuery(MultivaluedMap<String, String> queryParams) throws DaoException {

        // queryParams is dereferenced without a null check. Both callers run mergeQparams first,
        // which throws when the map is null.
        String field = queryParams.getFirst("searchField");
        String query = queryParams.getFirst("search");
        String fromDate = queryParams.getFirst("fromdate");
        String toDate = queryParams.getFirst("todate");

        // Neither search nor searchField means a plain listing. Having only searchField is handled
        // in the branches below.
        if (query == null && field == null) { // No search query was provided
            return false;
        } else if (query != null && field == null) { // search query provided
            // without field
            String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                    RestUtil.getLocaleFromHttpHeader(), "searchField");
            // Error code 102 marks every parameter validation failure in this class.
            DaoException daoE = new DaoException(msg);
            daoE.setErrCode(102);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "isSearchQuery", 418, 0, msg);
            }
            throw daoE;
        } else if (field != null) {
            // Date-time fields may be searched by fromdate/todate without a search value. Any
            // other field requires search.
            if (!RestUtil.isDateTimeSearchField(field) && query == null) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "search");
                DaoException daoE = new DaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "isSearchQuery", 429, 0, msg);
                }
                throw daoE;
            }

            // A date range needs fromdate when search is empty. Example: searchField set, no
            // search, fromdate="" reports "fromdate"; with fromdate absent it reports "search".
            if ((null == fromDate || fromDate.isEmpty()) && (null == query || query.isEmpty())) {
                String errorField = "search";
                if (null != fromDate && fromDate.isEmpty()) {
                    errorField = "fromdate";
                }
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), errorField);
                DaoException daoE = new DaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "isSearchQuery", 444, 0, msg);
                }
                throw daoE;
            }
            try {
                // Make Validations
                String decodedQuery = RestUtil.getDecodedValue(query);
                if (RestUtil.isDateTimeSearchField(field)) {
                    // Failures surface as IllegalArgumentException and are converted into code-102
                    // DaoExceptions by the catch below.
                    RestUtil.validateDateTimeParameters(field, query, fromDate, toDate);
                }

                // A deletion state of 0 is searched as 2
                if ("deletion_state".equalsIgnoreCase(field)) {
                    // The value is validated before the 0-to-2 substitution, so the check sees the
                    // value the client sent.
                    RestUtil.validateDeletionState(decodedQuery);

                    if ("0".equals(decodedQuery)) {
                        decodedQuery = "2";
                    }
                }

                // A valid number in a numeric field forces an exact match in the shared query map.
                if (RestUtil.isNumberSearchField(field) && RestUtil.isValidNumber(field, decodedQuery)) {
                    queryParams.putSingle("exact", "true");
                }
                // Later consumers of queryParams see the decoded value, which may have been
                // remapped.
                queryParams.putSingle("search", decodedQuery);
            } catch (IllegalArgumentException iae) {
                DaoException dae = new DaoException(iae);
                dae.setErrCode(102);
                throw dae;
            }
            String internalField = "";
            // Security field names map in two steps: from the security API name to a key, then
            // through DeviceAPI to the internal device column.
            if (isSecurity) {
                // Search Field Mapping to Internal Field
                internalField = DeviceSecurityAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
                internalField = DeviceAPI.findMappedKey(internalField);
            } else {
                // Search Field Mapping to Internal Field
                internalField = DeviceAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
            }
            // Only a field that maps to a valid internal column counts as a search. Any other
            // field falls through to the invalid-field error below.
            if (RestUtil.isValidDeviceSearchField(internalField, isSecurity, false, false)) {
                // xpage clients keep the searchField name they sent.
                if (!this.xpageAgent) {
                    queryParams.putSingle("searchField", internalField);
                }
                if ("username".equals(internalField)) {
                    // For username searches, a separately decoded user name is derived from the
                    // raw, undecoded search value.
                    queryParams.putSingle("username", RestUtil.getDecodedUserName(query));
                }
                return true;
            }
        }
        // Reached only when a searchField was given but did not map to a valid column. The message
        // lists the allowed column names.
        String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_FIELD,
                RestUtil.getLocaleFromHttpHeader(),
                field, RestUtil.getDevicesColumnNamesAsString(isSecurity, false, false));
        DaoException daoE = new DaoException(msg);
        daoE.setErrCode(102);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "isSearchQuery", 509, 0, msg);
        }
        throw daoE;
    }

    /**
     * Query Parameters merging
     * All query params merge to single input type, start, limit, sortfields and sortOrder
     * @param queryParams
     * @param range
     * @param deviceSecurity
     * @throws DaoException
     */
    private void mergeQparams(MultivaluedMap<String, String> queryParams, String range, boolean deviceSecurity)
            throws DaoException {
        // Fills queryParams in place with paging, sortFields and sortOrder, so the DAO and the
        // Content-Range code downstream read one normalized map.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 527, 0);
        }
        // A null map is rejected with code 102 at the end rather than treated as empty.
        if (null != queryParams) {

            // Parameter names and sort order are validated before any values are rewritten.
            RestUtil.validateQueryNames(queryParams);
            RestUtil.valiateSortOrder(queryParams);

            // The return value is discarded, so any effect of combining paging with the Range
            // header happens through queryParams.
            RestUtil.getStartLimit(queryParams, range);
            // make sure the 'sort' contains +/-
            Pattern pattern = Pattern.compile("\\Asort[(]([+-])(\\w+)[)]");
            Matcher matcher;
            String colName;
            // Which sort key is found first depends on the map's key order. The break below also
            // stops iterating the key set once the map has been modified.
            for (String key : queryParams.keySet()) {
                matcher = pattern.matcher(key);
                if (matcher.matches()) {
                    colName = matcher.group(2);
                    if (!this.xpageAgent && null != colName) {
                        if (deviceSecurity) {
                            colName = DeviceSecurityAPI.findMappedKey(matcher.group(2).toLowerCase());
                        } else {
                            colName = DeviceAPI.findMappedKey(matcher.group(2).toLowerCase());
                        }
                    }
                    // The raw column name from the key is stored here. Mapping to an internal name
                    // happens in the sortFields block below.
                    queryParams.putSingle("sortFields", matcher.group(2));
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 562, 0,
                                queryParams.getFirst("sortFields"));
                    }
                    // The sign overrides any sortOrder passed directly. A key without + or -
                    // cannot reach here because the pattern requires one.
                    if ("+".equals(matcher.group(1))) {
                        queryParams.putSingle("sortOrder", "ASC");
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 568, 0,
                                    queryParams.getFirst("sortOrder"));
                        }
                    } else if ("-".equals(matcher.group(1))) {
                        queryParams.putSingle("sortOrder", "DESC");
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 574, 0,
                                    queryParams.getFirst("sortOrder"));
                        }
                    }
                    // only the first sort parameter is used
                    break;
                }
            }

            // sortFields either came from a sort(...) key above or was passed directly by the
            // client.
            if (queryParams.containsKey("sortFields")) {
                String singleValue = RestUtil.parseString(queryParams.getFirst("sortFields"));
                // Security names are lowercased and mapped through DeviceSecurityAPI first. The
                // device path passes the value to DeviceAPI as given.
                if (!this.xpageAgent && null != singleValue) {
                    if (deviceSecurity) {
                        singleValue = DeviceSecurityAPI.findMappedKey(singleValue.toLowerCase());
                    }
                    singleValue = DeviceAPI.findMappedKey(singleValue);
                    // The sort flag is true here, so the check is against sortable columns. A
                    // rejected name throws code 102 with the supported list.
                    if (!RestUtil.isValidDeviceSearchField(singleValue, deviceSecurity, true, false)) {
                        String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD,
                                RestUtil.getLocaleFromHttpHeader(), RestUtil.parseString(queryParams
                                                                                                 .getFirst("sortFields")),
                                RestUtil.getDevicesColumnNamesAsString(isSecurity, true, false));
                        DaoException daoE = new DaoException(msg);
                        daoE.setErrCode(102);
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 603, 0,
                                    msg);
                        }
                        throw daoE;
                    }
                }
                // xpage requests store the parsed name unmapped. Other requests store the mapped
                // internal column.
                queryParams.putSingle("sortFields", singleValue);
            } else {
                // With no sort requested, results are ordered by username.
                queryParams.putSingle("sortFields", "username");
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "DevicesResource", "mergeQparams", 622, 0);
            }
        } else {
            DaoException err = new DaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }

    }
}
