/*
 * Serves REST calls for one user's devices: listing or searching devices and their security
 * records, reading one device or its security detail, deleting either, and running device and
 * security actions. Each HTTP method base64-decodes its path segments, has RestUtil validate the
 * request, counts an API statistic and clears thread-local request data in a finally block. Reads
 * normalize the query map through mergeQparams and isSearchQuery before calling a DeviceDao.
 * Writes either forward once to another server with scnproxy=true, or send a text command through
 * InterServerTransport. The ibmXpageAppl and isSecurity fields must be set before those query
 * helpers run.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.AdminDBNsf;
import com.pelrara.sync.admin.addin.AdminData;
import com.pelrara.sync.admin.addin.ClearAnchors;
import com.pelrara.sync.admin.addin.DeleteUser;
import com.pelrara.sync.admin.addin.ResetUser;
import com.pelrara.sync.admin.addin.Security;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceAPI;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityAPI;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

/**
 * JAX-RS root resource class Users. Provides a set of REST API implementations
 * for getting devices belonging to the specified user and for different actions like
 * 1. Reset a user<br>
 * 2. Update SMS Address<br>
 * 3. Wipe Device<br>
 * 4. Allow Access<br>
 * 5. Clear Wipe Operation<br>
 * 6. Change Approval<br>
 * 7. Delete Device<br>
 * 8. Devices Security Info REST APIs<br>
 * 9. Delete Devices Security Info REST API<br>
 */
@Workspace(workspaceTitle="IBM Traveler REST Service", collectionTitle="Traveler Users")
@Path("/traveler/users/{user}/devices/")
public class UserDevicesResource {

    /**
     * Starts false and is only ever assigned true in this class, when a request carries
     * client=xpage in any letter case. While it is true, mergeQparams and isSearchQuery keep the
     * caller's field names instead of mapping them to internal column names. The same value is
     * also handed to the RestUtil JSON builders.
     */
    private boolean ibmXpageAppl = false;
    /**
     * Assigned true only by getUserDevicesSecurity, before the query helpers run. isSearchQuery
     * reads it to map the search field through DeviceSecurityAPI before DeviceAPI, and to check
     * that field against the security column set. mergeQparams does not read this field; it takes
     * its own deviceSecurity argument instead.
     */
    private boolean isSecurity = false;

    /**
     * This field gives access to the HTTP headers occurring in a HTTP request.
     */
    @Context private HttpHeaders httpHeaders;

    /**
     * GET API For retrieving the list of devices for the specified user.
     *
     * @param  uriInfo      the information about application and request URIs
     * @param  user         the username whose devices are to be retrieved.
     * @param  range        the range of objects to return in the response.
     * @param  organizationId  organization ID
     * @return              the response to the client
     */
    @GET
    public Response getUserDevices(
        @Context UriInfo uriInfo,
        @PathParam("user") String user,
        @HeaderParam("Range") String range,
        @HeaderParam("X-DominoCustomerID") String organizationId) {

        // Decoding comes first, before tracing and validation. The trace, the DAO query and any
        // fault message therefore all see the decoded user name, never the raw path segment.
        user = RestUtil.getBase64Decoded(uriInfo, user);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 136, 0, user, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        MultivaluedMap<String, String> queryParams = null;
        JSONObject jsonresponse = null;
        // The builder is created before the try so that the headers from addResponseHeaders, and
        // later Content-Range, travel with both the success body and any JSON fault body built
        // from it. The 500 responses below are built on their own and carry none of these headers.
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
            // A non-null result means the login or organization check failed. That response goes
            // back unchanged, and the finally block still clears the thread-local data.
            if (null != response) {
                return response;
            }

            // Counted only after validation passes, so rejected requests never add to this
            // statistic.
            RestUtil.incrementApiStat("Get.Users.Devices", uriInfo, organizationId, httpHeaders);

            // Converted after the statistic call and before any query. The false flag is the one
            // every GET endpoint and both action dispatchers pass; the two on-prem delete handlers
            // pass true.
            user = DominoUtil.getDominoUsername(user, false);
            // getQueryParameters(false) returns values without URI decoding; the search value is
            // decoded explicitly later. This same map is then edited in place by mergeQparams and
            // isSearchQuery, which write sortFields, sortOrder, search, searchField and sometimes
            // exact and username, and the edited map is what the DAO receives.
            queryParams = uriInfo.getQueryParameters(false);
            // Only the literal true, in any letter case, turns exact on; a missing or different
            // value leaves it false. This local is read now, so an exact=true that isSearchQuery
            // later writes into the map for numeric fields reaches the DAO only through the map,
            // not through this argument.
            boolean exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            if ("xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                ibmXpageAppl = true;
            }

            // get a handle to the data access object
            DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(
                    uriInfo, httpHeaders);

            /* verify query parameters and merge them with the range param */
            mergeQparams(queryParams, range, false);

            // By this point mergeQparams has run, so the sort key is already mapped and checked.
            // An unsupported sort field has already thrown a DaoException with code 102, and that
            // becomes a fault body in the catch below.
            Collection<Device> devicesList;
            long count;
            /* get the objects from the database */

            if (isSearchQuery(queryParams)) {
                // this is a search query
                decodeSearchQueryParams(queryParams);
                // isSearchQuery has already checked and rewritten searchField and search in the
                // map. findDevice therefore receives internal field names, unless the client is
                // xpage, and the organization is passed as the id RestUtil derives from the
                // header.
                devicesList = deviceDAO.findDevice(queryParams, user, exact, RestUtil.getOrgId(organizationId));
                count = deviceDAO.getDeviceMaxRows(exact);
            }
            else {
                // this is a list query
                devicesList = deviceDAO.getAllDevices(queryParams, user, exact, RestUtil.getOrgId(organizationId));
                // Both branches take the total from getDeviceMaxRows with the same exact flag,
                // called after the query on the same DAO. The Content-Range total is therefore
                // computed the same way for searches and for lists.
                count = deviceDAO.getDeviceMaxRows(exact);
            }

            // add the Content-Range header.
            // Content-Range: 0-11/12
            if (null != queryParams.getFirst("start") &&
                null != queryParams.getFirst("limit"))
            {
                // Start and limit are parsed with Integer.valueOf. A non-numeric value throws
                // NumberFormatException, which only the generic Exception catch handles, so the
                // client gets a bare 500.
                builder.header("Content-Range", RestUtil.getContentRangeValue(
                                                           Integer.valueOf(queryParams.getFirst("start")),
                                                           Integer.valueOf(queryParams.getFirst("limit")), count));
            }
            else {
                // When start or limit is missing, the header is built as if start were 0 and limit
                // 10, together with the real total count.
                builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
            }
            // convert to the appropriate device resource JSON
            jsonresponse = RestUtil.createDeviceJsonArray(devicesList, uriInfo, false, ibmXpageAppl,count);
            // toString(4) renders the JSON with four-space indentation. A JSONException here skips
            // the fault paths and goes straight to the JSONException catch, which returns a 500.
            jsonEntity = jsonresponse.toString(4);
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 200, 0, "Cannot get devices for user " + user, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            // The fault body carries the exception's own error code and the request link. If it
            // cannot be serialized, a bare 500 is sent instead.
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 208, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            // This fault returns at once, with the 200 builder and its common headers. The finally
            // block still runs before the response leaves.
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 215, 0, "Error retriving device details. Returning JSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.", "href": "/traveler/users/user1?limit(-1)&start(0)" ,"data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            // Unlike the user case there is no return here. The catch ends, the finally block
            // runs, and the final return sends this fault body with the same 200 builder.
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 223, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (DaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 229, 0, "Error retriving a list of devices. ReturningJSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.","href":"/traveler/users/user1?limit(-1)&start(0)","data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            // The DaoExceptions raised in this class by mergeQparams, isSearchQuery and
            // decodeSearchQueryParams all carry error code 102. createJSONFault puts that code in
            // the body, so bad sort fields, missing search parameters and undecodable search
            // values all surface with it.
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 237, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 244, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevices", 249, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            // Any other failure, such as a NumberFormatException from the range values, yields a
            // 500 with no body and without the common headers.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            // Runs on every exit, including the early return after failed validation and the
            // returns inside the catches. The helpers called inside the try still see the
            // thread-local context; nothing after this point may rely on it.
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        // Reached on success, and after the DeviceDaoException and DaoException paths, which leave
        // their fault body in jsonEntity instead of returning.
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } /* getUserDevices() */

    /**
     * GET API For retrieving the devices security list for the specified user.
     *
     * @param  uriInfo      the information about application and request URIs
     * @param  user         the username whose devices security are to be retrieved.
     * @param  range        the range of objects to return in the response.
     * @param  organizationId  organization ID
     * @return              the response to the client
     */
    @Path("security")
    @GET
    public Response getUserDevicesSecurity(
        @Context UriInfo uriInfo,
        @PathParam("user") String user,
        @HeaderParam("Range") String range,
        @HeaderParam("X-DominoCustomerID") String organizationId) {

        // The same decoding step as the plain device list; the raw segment is replaced before
        // anything else uses it.
        user = RestUtil.getBase64Decoded(uriInfo, user);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 283, 0, user, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        MultivaluedMap<String, String> queryParams = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
            if (null != response) {
                return response;
            }

            // Recorded under its own statistic name, and again only after validation succeeds.
            RestUtil.incrementApiStat("Get.Users.DevicesSecurity", uriInfo, organizationId, httpHeaders);

            user = DominoUtil.getDominoUsername(user, false);
            queryParams = uriInfo.getQueryParameters(false);
            boolean exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            // As in the device list, an xpage client keeps its own field names through the later
            // query helpers.
            if ("xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                ibmXpageAppl = true;
            }

            // get a handle to the data access object
            isSecurity = true;
            // isSecurity is set just above, before isSearchQuery runs, because that method reads
            // it to choose the security field mapping. mergeQparams is told the same thing through
            // its true argument.
            DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(
                    uriInfo, httpHeaders);

            /* verify query parameters and merge them with the range param */
            mergeQparams(queryParams, range, true);

            Collection<DeviceSecurity> devicesList;
            long count;
            /* get the objects from the database */

            if (isSearchQuery(queryParams)) {
                // this is a search query
                decodeSearchQueryParams(queryParams);
                // Security records use their own DAO finder methods. The total still comes from
                // getDeviceMaxRows, the same call the device list uses.
                devicesList = deviceDAO.findDeviceSecurityRecords(queryParams, user, exact, RestUtil.getOrgId(organizationId));
                count = deviceDAO.getDeviceMaxRows(exact);
            }
            else {
                // this is a list query
                devicesList = deviceDAO.getAllDevicesSecurityRecords(queryParams, user, exact, RestUtil.getOrgId(organizationId));
                count = deviceDAO.getDeviceMaxRows(exact);
            }

            // add the Content-Range header.
            // Content-Range: 0-11/12
            if (null != queryParams.getFirst("start") &&
                null != queryParams.getFirst("limit"))
            {
                // The Content-Range rule matches the device list: explicit start and limit when
                // both are present, otherwise 0 and 10, each time with the real total.
                builder.header("Content-Range", RestUtil.getContentRangeValue(
                                                           Integer.valueOf(queryParams.getFirst("start")),
                                                           Integer.valueOf(queryParams.getFirst("limit")), count));
            }
            else {
                builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
            }

            // convert to the appropriate device resource JSON
            jsonresponse = RestUtil.createDeviceJsonArray(devicesList, uriInfo, false, ibmXpageAppl,count);
            // Security records go through the same JSON array builder as devices, with the same
            // false flag and the xpage setting.
            jsonEntity = jsonresponse.toString(4);

        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 348, 0, "Cannot get devices for user " + user, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 356, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            // Returned directly from the catch with the 200 builder, after the finally block has
            // cleared the thread-local data.
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 363, 0, "Error retriving device details. Returning JSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.", "href": "/traveler/users/user1?limit(-1)&start(0)" ,"data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            // No return here; the fault body falls through to the final return once the finally
            // block has run.
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 371, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (DaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 377, 0, "Error retriving a list of devices. ReturningJSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.","href":"/traveler/users/user1?limit(-1)&start(0)","data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                // Sort, search and decode errors raised by this class's helpers are rendered here
                // with their code 102.
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 385, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 392, 0, "Error converting JSONObject to JSONString", e);
            }
            // A bare 500, with neither the common headers nor a body.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevicesSecurity", 397, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        // Success and the two fall-through fault paths all end here with the 200 builder.
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } /* getUserDevicesSecurity() */

    /**
     * GET API for retrieving the details for the specified user and deviceId.
     *
     * @param  uriInfo       the information about application and request URIs
     * @param  userName      the username whose devices are to be retrieved.
     * @param  deviceId      the device for whose info is being retrieved
     * @param  organizationId    the organization to which this user belongs
     * @return               the response to the client
     */
    @Path("{device}")
    @GET
    public Response getUserDevice(
        @Context UriInfo uriInfo,
        @PathParam("user") String userName,
        @PathParam("device") String deviceId,
        @HeaderParam("X-DominoCustomerID") String organizationId) {
        // Both the user and the device path segments are decoded before use; later steps see only
        // the decoded values.
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 428, 0, deviceId, userName, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
            if (null != response) {
                return response;
            }
            // Counted only after validation succeeds, like the list endpoints.
            RestUtil.incrementApiStat("Get.Users.Device", uriInfo, organizationId, httpHeaders);

            userName = DominoUtil.getDominoUsername(userName, false);
            // This endpoint uses the no-argument getQueryParameters, which returns decoded values,
            // whereas the list endpoints ask for undecoded ones. Only exact and client are read
            // from this map.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            boolean exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            if ("xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                ibmXpageAppl = true;
            }

            // get a handle to the data access object
            DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(
                    uriInfo, httpHeaders);

            // The DAO returns a list for one device id and user, scoped by organization. The list
            // may be null or empty when nothing matches, and both cases are handled the same way.
            List<DeviceDetail> devices = deviceDAO.getDeviceDetail(deviceId, userName, exact, RestUtil.getOrgId(organizationId));

            // A missing device is not raised as an exception. A fault-shaped object is built by
            // hand and sent as the normal 200 body.
            if (null == devices || devices.isEmpty()) {
                // No matching devices were found for this user and device id.
                // Return a Fault response.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 461, 0, "No device was found matching for "+userName+" and "+deviceId+" for organization "+organizationId);
                }
                // The href points back at the requested path on this server, taken without
                // decoding.
                String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
                jsonresponse = new JSONObject();
                // The code is stored as the string "3" here, whereas the action responses
                // elsewhere in this class pass integer codes.
                jsonresponse.put("code", "3");
                jsonresponse.put("message", MsgResource.getApiMessage(APIMsgID.API_GENERAL_DEVICEID_NOT_FOUND,
                                                                                         RestUtil.getLocaleFromHttpHeader(), deviceId));
                jsonresponse.put("href", rest_response_url);
                // The empty data object gives this body the same four keys as the fault bodies
                // shown in the comments of the catch blocks.
                jsonresponse.put("data", new JSONObject());
            }
            else {
                // Only the first match is rendered; any further entries in the list are ignored.
                Device device = devices.get(0);
                // convert to the appropriate device resource JSON
                jsonresponse = RestUtil.createDeviceJson(device, uriInfo, false, ibmXpageAppl);
            }
            // A found device and a missing one both end with a 200 body; only exceptions take
            // other routes.
            jsonEntity = jsonresponse.toString(4);
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 480, 0, "Cannot get devices for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 488, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 495, 0, "Error retriving device details. Returning JSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.", "href": "/traveler/users/user1?limit(-1)&start(0)" ,"data":{}
            // convert JSONObject to JSONString
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 503, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 510, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getUserDevice", 515, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } /* getUserDevice() */


    /**
     * GET API for retrieving the Security details for the specified user and deviceId.
     *
     * @param  uriInfo       the information about application and request URIs
     * @param  userName      the username whose devices security are to be retrieved.
     * @param  deviceId      the device for whose security info is being retrieved
     * @param  organizationId    the organization to which this user belongs
     * @return               the response to the client
     */
    @Path("{device}/security")
    @GET
    public Response getDeviceSecurityDetail(
        @Context UriInfo uriInfo,
        @PathParam("user") String userName,
        @PathParam("device") String deviceId,
        @HeaderParam("X-DominoCustomerID") String organizationId) {
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 547, 0, organizationId, deviceId, userName);
        }
        String jsonEntity = null;
        Response response = null;
        JSONObject jsonresponse = null;
        // Defaults to false and is read from the query only when the map is non-null. This
        // endpoint, unlike the others, guards against a null map.
        boolean exact = false;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);
        // Read before the try, with decoded values. The finally cleanup therefore does not cover
        // this call.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        try {
            // Here the user name is converted before login validation, whereas the other GET
            // endpoints validate first. An exception from the conversion lands in the generic
            // catch and gives a 500.
            userName = DominoUtil.getDominoUsername(userName, false);
            // validate login and organization
            response = RestUtil.validateLoginAndOrganization(httpHeaders, organizationId);
            if (null != response) {
                return response;
            }
            RestUtil.incrementApiStat("Get.Users.DeviceSecurity", uriInfo, organizationId, httpHeaders);
            if (null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                ibmXpageAppl = true;
            }
            if (queryParams != null) {
              exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            }
            
            // get a handle to the data access object
            DeviceDao deviceDAO = ScnDaoImplUtil.getDeviceDao(
                    uriInfo, httpHeaders);

            // The security detail lookup takes the same device id, converted user, exact flag and
            // organization as the device detail lookup.
            List<DeviceSecurityDetail> devices = deviceDAO.getDeviceSecurityDetail(deviceId, userName, exact, RestUtil.getOrgId(organizationId));

            // No match produces the same hand-built body as getUserDevice, with code "3", the
            // request link and empty data, sent with status 200.
            if (null == devices || devices.isEmpty()) {
                // No matching devices were found for this user and device id.
                // Return a Fault response.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 582, 0, "No device was found matching for "+userName+" and "+deviceId+" for organization "+organizationId);
                }
                String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
                jsonresponse = new JSONObject();
                jsonresponse.put("code", "3");
                jsonresponse.put("message", MsgResource.getApiMessage(APIMsgID.API_GENERAL_DEVICEID_NOT_FOUND,
                                                                                         RestUtil.getLocaleFromHttpHeader(), deviceId));
                jsonresponse.put("href", rest_response_url);
                jsonresponse.put("data", new JSONObject());
            }
            else {
                // DeviceSecurityDetail is assignable to Device, so the first entry goes through
                // createDeviceJson with the third argument true; getUserDevice passes false there.
                Device device = devices.get(0);
                // convert to the appropriate device resource JSON
                jsonresponse = RestUtil.createDeviceJson(device, uriInfo, true, ibmXpageAppl);
            }
            jsonEntity = jsonresponse.toString(4);
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 601, 0, "Cannot get devices for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 609, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 616, 0, "Error retriving device details. Returning JSON Fault message.", e);
            }
            // construct the JSON fault message here
            // {"code":102,"message":"The requested search query [limit(-1)] has
            // invalid query parameters.", "href": "/traveler/users/user1?limit(-1)&start(0)" ,"data":{}
            // convert JSONObject to JSONString
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 624, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 631, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getDeviceSecurityDetail", 636, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } /* getDeviceSecurityDetail() */

    /**
     * DELETE API for Deleting a specific device or all devices belonging to a user.
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     */
    @Path("{device}")
    @DELETE
    public Response deleteDevice(
            @Context UriInfo uriInfo,
            @PathParam("user") String userName,
            @PathParam("device") String deviceId,
            @HeaderParam("X-DominoCustomerID") String organizationId) {
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDevice", 671, 0, userName, deviceId, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateActionsRequest(httpHeaders, organizationId, userName);
            // Actions are checked through validateActionsRequest, which, unlike the GET check,
            // also receives the decoded user name. A non-null response ends the request before any
            // statistic is counted.
            if (null != response) {
                return response;
            }
            // Counted after validation, under the device delete statistic.
            RestUtil.incrementApiStat("Delete.Users.Device", uriInfo, organizationId, httpHeaders);
            // The decoded query map decides the route. When ScnDaoImplUtil.isForSmartCloud accepts
            // it, the forwarding handler runs with isForDeleteSecurity false; otherwise the local
            // delete runs. Both handlers build and return their own Response, so nothing after the
            // try runs on success.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            // work out if the operation is to be performed for SmartCloud
            if (ScnDaoImplUtil.isForSmartCloud(queryParams)) {
                // unless this server is the proxy, the same request is passed
                // to the hosting server and its response is passed back
                return handleDeleteDeviceForSC(uriInfo, userName, deviceId, organizationId, false);
            }
            else {
                // perform the operation for the on-prem server
                return handleDeleteDeviceForOnPrem(uriInfo, userName, deviceId);
            }
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDevice", 694, 0, "Cannot perform delete device for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDevice", 702, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            // Returned straight from the catch with the 200 builder and the common headers.
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDevice", 709, 0, "Error handling delete device request", e);
            }
            // Any other failure, including forwarding errors such as an empty response list,
            // becomes a bare 500.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            // Runs after the forwarding or local handler has already built its Response, so those
            // handlers may use the thread-local context freely.
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Handle the deleteDevice operation for the requested SaaS server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @param isForDeleteSecurity value
     * @return           the response to the client
     * @throws UsersDaoException
     * @throws Exception
     */
    private Response handleDeleteDeviceForSC(
            UriInfo uriInfo,
            final String userName,
            final String deviceId,
            final String organizationId,
            final boolean isForDeleteSecurity) throws UsersDaoException, Exception {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForSC", 723, 0, userName, deviceId, organizationId, isForDeleteSecurity);
        }
        // putSingle below writes scnproxy into this map before the forwarding link is built.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        // only the proxy request acts on the delete; otherwise it is forwarded.
        if (!ScnDaoImplUtil.isProxyServer(queryParams)) {
            // now add the proxy params
            queryParams.putSingle("scnproxy", "true");

            // propagate the proxy delete request to the SaaS server
            RestRequestSender sender = new RestRequestSender();

            // The three-argument getSAASServer call, with true, appears only in the delete path;
            // the action paths call the two-argument form.
            String saasServer = DominoUtil.getSAASServer(userName, organizationId, true);
            // The link for the forwarded request is built from the current path and the user name,
            // after the scnproxy entry was written.
            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(uriInfo, uriInfo.getPath(false), userName);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForSC", 731, 0, "Proxy server forwarding delete request to "+saasServer);
            }
            // doDelete returns a list, and only its first response is used. An empty list throws
            // IndexOutOfBoundsException, which deleteDevice or deleteDeviceSecurity turns into a
            // 500.
            List<JSONObject> responses = sender.doDelete(saasServer, requestURI, httpHeaders);
            JSONObject jsonresponse = responses.get(0);
            // update the h-ref
            jsonresponse.remove("href");
            // The forwarded server's href is replaced with this server's absolute link for the
            // requested path, so the client sees the URL it actually called.
            jsonresponse.put("href", RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
            // send a 200 back to the client
            ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            // The forwarded body is always sent with status 200, whatever code it carries.
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
        }

        // this is the proxy - delete the device
        if (isForDeleteSecurity) {
            // When isProxyServer reports this as the proxy request, the delete runs here. The flag
            // chooses between the security-record delete and the device delete.
            return handleDeleteDeviceSecurityForOnPrem(uriInfo, userName, deviceId);
        } else {
            return handleDeleteDeviceForOnPrem(uriInfo, userName, deviceId);
        }
    }

    /**
     * Handle the deleteDevice operation for the requested on-prem server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @return           the response to the client
     * @throws UsersDaoException
     */
    private Response handleDeleteDeviceForOnPrem(UriInfo uriInfo, String userName, String deviceId) throws UsersDaoException
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 753, 0, userName, deviceId);
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

        // Converted with the true flag before the null or empty check, so that check applies to
        // the converted name.
        userName = DominoUtil.getDominoUsername(userName, true);
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // A null or empty name after conversion gets an action response with code 2 and status
            // 200; no command is sent.
            if (null == userName || userName.isEmpty()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_DELETE_DEVICE_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 769, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }
            // A missing device id is logged and then replaced by the wildcard "*".
            if (null == deviceId || deviceId.isEmpty()) {

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 776, 0,
                                     MsgResource.getApiMessage(APIMsgID.API_DELETE_DEVICE_NO_DEVICEID,
                                                                  RestUtil.getLocaleFromHttpHeader(), userName));
                }
                deviceId = "*";
            }
            // now validate the parameters; a request for all devices of a
            // user is not validated
            if (!"*".equals(deviceId)) {
              // A specific id must match a device of this user in the organization stored in the
              // thread-local context. Otherwise validateDeviceid throws a DeviceDaoException with
              // code 3 or 2, which the catch below turns into a fault body.
              validateDeviceid(userName, deviceId);
            }

            NTSRemoteTellCommand remoteTell = null;
            String deleteDeviceCmd = "";
            String cmd="";
            // forceDelete=true, in any case, uses AdminData with the argument text "delete <id>
            // <user>" and the result tag deleteAdminData. Otherwise DeleteUser gets "<id> <user>"
            // with the tag deleteDevice. For device dev1 and user u1 the two texts are "delete
            // dev1 u1" and "dev1 u1".
            if ("true".equalsIgnoreCase(queryParams.getFirst("forceDelete"))) {
                AdminData data = new AdminData();
                cmd = "deleteAdminData";
                deleteDeviceCmd = "delete "+deviceId+" "+userName;

                // The command object's output goes to an in-memory stream that this class never
                // reads; the outcome is taken from the tracker instead.
                data.setOutputStream(new PrintStream(
                        new ByteArrayOutputStream()));
                // The tell carries the effective user name and the request locale; the last
                // argument is null in every tell this class builds.
                remoteTell = new NTSRemoteTellCommand(data, deleteDeviceCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 799, 0, "Command sent to server 'tell traveler admindata "+deleteDeviceCmd+"'");
                }
            }
            else {
                DeleteUser deleteUser = new DeleteUser();
                cmd = "deleteDevice";
                deleteDeviceCmd = deviceId+" "+userName;

                deleteUser.setOutputStream(new PrintStream(
                        new ByteArrayOutputStream()));
                remoteTell = new NTSRemoteTellCommand(deleteUser, deleteDeviceCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 810, 0, "Command sent to server 'tell traveler delete "+deleteDeviceCmd+"'");
                }
            }

            // sendFromServlet hands the command to InterServerTransport and returns a tracker.
            // getResponseCode turns the tracker into a two-element array of code text and message,
            // chosen by the result tag.
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker,cmd);
            // A non-numeric code text throws NumberFormatException and ends in the generic catch
            // with a 500.
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);
        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 821, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            // Only validateDeviceid throws DeviceDaoException here, so the fault carries its code,
            // 3 or 2.
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);

            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 829, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 836, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 841, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // The exit trace is logged only on paths that reach the end: success and the
        // DeviceDaoException fault.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceForOnPrem", 845, 0, "request="+uriInfo.getPath(false), "json="+jsonEntity);
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } // end handleDeleteDeviceForOnPrem


    /**
     * DELETE API for Deleting a specific device security entity.
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId
     * @return           the response to the client
     */
    @Path("{device}/security")
    @DELETE
    public Response deleteDeviceSecurity(
        @Context UriInfo uriInfo,
        @PathParam("user") String userName,
        @PathParam("device") String deviceId,
        @HeaderParam("X-DominoCustomerID") String organizationId) {
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDeviceSecurity", 872, 0, userName, deviceId, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateActionsRequest(httpHeaders, organizationId, userName);
            if (null != response) {
                return response;
            }

            // Counted after validation, under the security delete statistic.
            RestUtil.incrementApiStat("Delete.Users.DeviceSecurity", uriInfo, organizationId, httpHeaders);
            // Routing mirrors deleteDevice: forwarding goes through
            // handleDeleteDeviceSecurityForSC, local handling through
            // handleDeleteDeviceSecurityForOnPrem.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

            // work out if the operation is to be performed for SmartCloud
            if (ScnDaoImplUtil.isForSmartCloud(queryParams)) {
                // unless this server is the proxy, the same request is passed
                // to the hosting server and its response is passed back
                return handleDeleteDeviceSecurityForSC(uriInfo, userName, deviceId, organizationId);
            }
            else {
                // perform the operation for the on-prem server
                return handleDeleteDeviceSecurityForOnPrem(uriInfo, userName, deviceId);
            }
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDeviceSecurity", 898, 0, "Cannot perform delete  security action for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDeviceSecurity", 906, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "deleteDeviceSecurity", 913, 0, "Error handling delete device security request", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }
    } // end deleteDeviceSecurity()

    /**
     * Handle the deleteDeviceSecurity operation for the requested SaaS server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     * @throws UsersDaoException
     * @throws Exception
     */
    private Response handleDeleteDeviceSecurityForSC(
            UriInfo uriInfo,
            String userName,
            String deviceId,
            String organizationId) throws UsersDaoException, Exception {
        // Reuses the device delete forwarding with isForDeleteSecurity true. The forwarding steps
        // are shared, and only the handler run on the proxy side differs.
        return handleDeleteDeviceForSC(uriInfo, userName, deviceId, organizationId,true);
    }

    /**
     * Handle the deleteDeviceSecurity operation for the requested on-prem server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @return           the response to the client
     * @throws UsersDaoException
     */
    private Response handleDeleteDeviceSecurityForOnPrem(UriInfo uriInfo, String userName, String deviceId)
    throws UsersDaoException
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 933, 0, userName, deviceId);
        }
        userName = DominoUtil.getDominoUsername(userName, true);
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            if (null == userName || userName.isEmpty()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_DELETE_DEVICE_SECURITY_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 949, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }
            // A missing id becomes "*" as in the device delete, but here no id, specific or not,
            // is checked with validateDeviceid. That is why this method has no DeviceDaoException
            // catch.
            if (null == deviceId || deviceId.isEmpty()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 956, 0,
                                     MsgResource.getApiMessage(APIMsgID.API_DELETE_DEVICE_SECURITY_NO_DEVICEID,
                                                                  RestUtil.getLocaleFromHttpHeader(), userName));
                }
                deviceId = "*";
            }

            // tell traveler security delete deviceid username
            String deleteDeviceSecurityCmd = "delete "+deviceId+" "+userName;
            // The Security command receives "delete <id> <user>", for example "delete * u1" when
            // no id was given.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 973, 0, "Command being sent to the server is: 'tell traveler security "+deleteDeviceSecurityCmd+"'");
            }
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
                    new Security(), deleteDeviceSecurityCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);

            // The tracker is read with the result tag deletedeviceSecurity, and its code text is
            // parsed like the device delete's.
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "deletedeviceSecurity");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 985, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 990, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeleteDeviceSecurityForOnPrem", 994, 0, "request="+uriInfo.getPath(false), "json="+jsonEntity);
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    } // end handleDeleteDeviceSecurityForOnPrem


    /**
     * PUT API for Performing a specific action on device or all devices belonging to a user.
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     */
    @Path("{device}")
    @PUT
    public Response performDeviceAction(
            @Context UriInfo uriInfo,
            @PathParam("user") String userName,
            @PathParam("device") String deviceId,
            @HeaderParam("X-DominoCustomerID") String organizationId) {
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performDeviceAction", 1021, 0, userName, deviceId, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateActionsRequest(httpHeaders, organizationId, userName);
            if (null != response) {
                return response;
            }

            // update the stats for this API type
            RestUtil.incrementApiStat(RestUtil.getStatNameFromAction(uriInfo), uriInfo, organizationId, httpHeaders);

            // The statistic name is derived from the request by RestUtil.getStatNameFromAction,
            // not fixed. The query map then chooses between forwarding and local handling, the
            // same way the deletes do.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

            // work out if the operation is to be performed for SmartCloud
            if (ScnDaoImplUtil.isForSmartCloud(queryParams)) {
                // unless this server is the proxy, the same request is passed
                // to the hosting server and its response is passed back
                return handleDeviceActionsForSC(uriInfo, userName, deviceId, organizationId);
            }
            else {
                // perform the operation for the on-prem server
                return handleDeviceActionsForOnPrem(uriInfo, userName, deviceId);
            }
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performDeviceAction", 1045, 0, "Cannot perform requested device action for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performDeviceAction", 1053, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performDeviceAction", 1060, 0, "Error handling action request", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Handle the device actions for the requested SaaS server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     * @throws UsersDaoException
     * @throws RestAPIException
     * @throws JSONException
     */
    private Response handleDeviceActionsForSC(
            UriInfo uriInfo,
            String userName,
            String deviceId,
            String organizationId) throws UsersDaoException, RestAPIException, JSONException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceActionsForSC", 1075, 0, userName, deviceId, organizationId);
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // only the proxy request acts on the action; otherwise it is forwarded.
        if (!ScnDaoImplUtil.isProxyServer(queryParams)) {
            // now add the proxy params
            queryParams.putSingle("scnproxy", "true");
            // propagate the proxy request to the SaaS server
            RestRequestSender sender = new RestRequestSender();

            // use the organization to work out the live server.
            String saasServer = DominoUtil.getSAASServer(userName, organizationId);
            // The link for the forwarded request is built after scnproxy is set, from the current
            // path and the user name.
            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(uriInfo, uriInfo.getPath(false), userName);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceActionsForSC", 1083, 0, "Proxy server forwarding reset user request to "+saasServer);
            }
            // Forwarded as a PUT with an empty body; the sender receives only the server, the link
            // and the request headers.
            List<JSONObject> responses = sender.doPut(saasServer, requestURI, httpHeaders, "");
            // Only the first response is used; an empty list throws IndexOutOfBoundsException,
            // which performDeviceAction turns into a 500.
            JSONObject jsonresponse = responses.get(0);
            // update the h-ref
            jsonresponse.remove("href");
            // The href is rewritten to this server's link, as in the forwarded delete.
            jsonresponse.put("href", RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
            // send a 200 back to the client
            ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
        }
        // this is the proxy - perform the action
        return handleDeviceActionsForOnPrem(uriInfo, userName, deviceId);
    }

    /**
     * Handle the device actions for the requested on-prem server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @return           the response to the client
     * @throws UsersDaoException
     */
    private Response handleDeviceActionsForOnPrem(UriInfo uriInfo, String userName, String deviceId)
    throws UsersDaoException
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceActionsForOnPrem", 1098, 0, userName, deviceId);
        }
        // Converted with the false flag, as in the GET endpoints, before dispatch to the action
        // helpers.
        userName = DominoUtil.getDominoUsername(userName, false);
        String action = "";
        JSONObject jsonresponse = null;
        String jsonEntity = null;
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // A null query map throws UsersDaoException with code 102, which performDeviceAction
        // renders as a fault body.
        if (queryParams != null) {
            // The action is null when the parameter is absent; both comparisons below then fail
            // and the invalid-action reply follows.
            action = queryParams.getFirst("action");
        }
        else {
            UsersDaoException err = new UsersDaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }
        // Matching ignores case, so resetdevice and RESETDEVICE both run the reset. Only
        // resetDevice and clearAnchors are accepted by this dispatcher.
        if("resetDevice".equalsIgnoreCase(action)){
            return resetDeviceForUser(uriInfo,deviceId,userName);
        }
        else if("clearAnchors".equalsIgnoreCase(action)) {
            return clearAnchorsForUser(uriInfo,deviceId,userName);
        }
        // invalid action paramter
        String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_ACTION_PARAMETER, RestUtil.getLocaleFromHttpHeader(), (action == null)?"":action);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceActionsForOnPrem", 1132, 0, msg);
        }
        // Any other action gets an action response with code 1 and status 200. A missing action
        // appears in the message as an empty string.
        try {
            ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            jsonresponse = RestUtil.createJSONActionResponse(msg, 1, uriInfo);
            jsonEntity = jsonresponse.toString(4);
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceActionsForOnPrem", 1143, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();

    } // end handleDeviceActionsForOnPrem

    /**
     * To Reset the User information.
     * @param uriInfo
     * @param deviceid
     * @param username
     * @return Response
     */
    private Response resetDeviceForUser(UriInfo uriInfo,String deviceid, String username){
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1154, 0, deviceid, username);
        }

        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // Only null is rejected here; an empty name passes on to validateDeviceid.
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_RESETUSER_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1167, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            // By now validateDeviceid has found the device, or has thrown a DeviceDaoException to
            // the catch below. The argument text is the device id and user separated by one space,
            // for example "dev1 u1".
            String resetUserCmd = deviceid + " " + username;

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1177, 0, "Command being sent to the server is: 'tell traveler reset "+resetUserCmd+"'");
            }

            // A new ResetUser command object is created for each request and is issued under the
            // effective user name.
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new ResetUser(), resetUserCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            // The result tag resetuser selects how the tracker result is read into a code and
            // message.
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "resetuser");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1188, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            // The fault code is 3 or 2, as chosen by validateDeviceid from the user lookup.
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1196, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1202, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "resetDeviceForUser", 1207, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * To ClearAnchors information
     * @param uriInfo
     * @param deviceid
     * @param username
     * @return Response
     */
    private Response clearAnchorsForUser(UriInfo uriInfo,String deviceid, String username){

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1215, 0, deviceid,  username);
        }

        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // The same null-only check as the reset action, with its own message id and code 2.
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_CLEARANCHORS_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1228, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            // Built like the reset text: device id, one space, user name.
            String clearAnchorsCmd = deviceid + " " + username;

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1238, 0, "Command being sent to the server is: 'tell traveler clearAnchors "+clearAnchorsCmd+"'");
            }

            // Sent through a fresh ClearAnchors command object under the effective user name.
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new ClearAnchors(), clearAnchorsCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            // The result tag clearanchors selects how the tracker result is read.
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "clearanchors");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1249, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            // Fault from validateDeviceid, carrying its code 3 or 2.
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1257, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1263, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearAnchorsForUser", 1268, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }
    /**
     * PUT API for Performing a specific action on device security.
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     */
    @Path("{device}/security")
    @PUT
    public Response performSecurityAction(
            @Context UriInfo uriInfo,
            @PathParam("user") String userName,
            @PathParam("device") String deviceId,
            @QueryParam("smsAddress") String smsAddress,
            @QueryParam("wipeActions") String[] wipeActions,
            @QueryParam("approvalCmd") String approvalCMD,
            @HeaderParam("X-DominoCustomerID") String organizationId) {
        // JAX-RS fills wipeActions with every value of a repeated wipeActions parameter;
        // parseWipeActions later splits each value again on commas and slashes. The user and
        // device segments are decoded first, as in every endpoint.
        userName = RestUtil.getBase64Decoded(uriInfo, userName);
        deviceId = RestUtil.getBase64Decoded(uriInfo, deviceId);
        // The organization id is stored in the thread-local context before validation, because
        // validateDeviceid and isPreApprovalRequired read it from there later in this request. The
        // finally block clears it again.
        RestRequestThreadLocal.getTravelerRestContext().setOrganizationId(organizationId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performSecurityAction", 1304, 0, userName, deviceId, organizationId);
        }
        String jsonEntity = null;
        Response response = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // validate login and organization
            response = RestUtil.validateActionsRequest(httpHeaders, organizationId, userName);
            if (null != response) {
                return response;
            }

            // update the stats for this API type
            RestUtil.incrementApiStat(RestUtil.getStatNameFromAction(uriInfo), uriInfo, organizationId, httpHeaders);

            // Routing matches the other actions, and both handlers receive the three action
            // parameters taken from the query string.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            // work out if the operation is to be performed for SmartCloud
            if (ScnDaoImplUtil.isForSmartCloud(queryParams)) {
                // unless this server is the proxy, the same request is passed
                // to the hosting server and its response is passed back
                return handleDeviceSecurityActionsForSC(uriInfo, userName, deviceId, smsAddress, wipeActions, approvalCMD, organizationId);
            }
            else {
                // perform the operation for the on-prem server
                return handleDeviceSecurityActionsForOnPrem(uriInfo, userName, deviceId,smsAddress,wipeActions,approvalCMD);
            }
        }
        catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performSecurityAction", 1329, 0, "Cannot perform requested security action for user " + userName, e);
            }
            // construct the JSON fault message here
            // {"code":102, "message":"The requested search query [limit(-1)]
            // has invalid query parameters.", "href":"/traveler/users/user1?
            // limit(-1)&start(0) ", "data":{}
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performSecurityAction", 1337, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "performSecurityAction", 1344, 0, "Error handling reset user action request", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally {
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Handle the security actions operation for the requested SaaS server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param smsAddress
     * @param organizationId organization to which this user belongs
     * @return           the response to the client
     * @throws UsersDaoException
     * @throws Exception
     */
    private Response handleDeviceSecurityActionsForSC(
            UriInfo uriInfo,
            String userName,
            String deviceId,
            String smsAddress,
            String[] wipeActions,
            String approvalCMD,
            String organizationId) throws UsersDaoException, Exception {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForSC", 1360, 0, userName, deviceId);
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        // only the proxy request acts on the action; otherwise it is forwarded.
        if (!ScnDaoImplUtil.isProxyServer(queryParams)) {
            // now add the proxy params
            queryParams.putSingle("scnproxy","true");
            // propagate the proxy request to the SaaS server
            RestRequestSender sender = new RestRequestSender();

            // use the organization to work out the live server.
            String saasServer = DominoUtil.getSAASServer(userName, organizationId);
            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(uriInfo, uriInfo.getPath(false), userName);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForSC", 1368, 0, "Proxy server forwarding actions request to "+saasServer);
            }
            // Forwarded as a PUT with an empty body; smsAddress, wipeActions and approvalCMD are
            // not handed to the sender.
            List<JSONObject> responses = sender.doPut(saasServer, requestURI, httpHeaders,"");
            JSONObject jsonresponse = responses.get(0);
            // update the h-ref
            jsonresponse.remove("href");
            jsonresponse.put("href", RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
            // send a 200 back to the client
            ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
        }
        // this is the proxy - perform the security action
        return handleDeviceSecurityActionsForOnPrem(uriInfo, userName, deviceId, smsAddress,wipeActions,approvalCMD);
    }

    /**
     * Handle the secuirty actions for the requested on-prem server
     *
     * @param uriInfo    the information about application and request URIs
     * @param userName   the user name of user to reset device state
     * @param deviceId   the devicie id is the primary keyof the device collection (Optional)
     * @param smsAddress
     * @return           the response to the client
     * @throws UsersDaoException
     */
    private Response handleDeviceSecurityActionsForOnPrem(UriInfo uriInfo, String userName, String deviceId,
            String smsAddress, String[] wipeActions, String approvalCMD)
    throws UsersDaoException
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1387, 0, userName, deviceId);
        }
        userName = DominoUtil.getDominoUsername(userName, false);
        String action = "";
        JSONObject jsonresponse = null;
        String jsonEntity = null;
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        if (queryParams != null) {
            action = queryParams.getFirst("action");
        }
        else {
            UsersDaoException err = new UsersDaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }
        // updateSMS needs the smsAddress key to be present, but its value may be empty. For
        // smsAddress= the key exists, the value is empty, and updateSMS sends smsRemove.
        if("updateSMS".equalsIgnoreCase(action)){
            if (!queryParams.containsKey("smsAddress")) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "smsAddress");
                UsersDaoException daoE = new UsersDaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                   XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1415, 0, msg);
                }
                // The thrown UsersDaoException, code 102, becomes a fault body in
                // performSecurityAction.
                throw daoE;
             }
            return updateSMS(uriInfo,deviceId,userName,smsAddress);
        }
        else if("wipe".equalsIgnoreCase(action)) {
            // A wipe needs at least the wipeActions key; its values are checked later in getFlags.
            if (!queryParams.containsKey("wipeActions")) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "wipeActions");
                UsersDaoException daoE = new UsersDaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                   XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1428, 0, msg);
                }
                throw daoE;
             }
            return wipeDevice(uriInfo,deviceId,userName, wipeActions);
        }
        else if("clearWipe".equalsIgnoreCase(action) || "allowAccess".equalsIgnoreCase(action)){
            // clearWipe and allowAccess are two names for the same operation and share one
            // command.
            return clearWipe(uriInfo,deviceId, userName);
        }
        else if("changeApproval".equalsIgnoreCase(action)) {
            // The key must be present here; whether its value is 0 or 1 is checked inside
            // changeApproval.
            if (!queryParams.containsKey("approvalCmd")) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "approvalCmd");
                UsersDaoException daoE = new UsersDaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                   XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1446, 0, msg);
                }
                throw daoE;
             }
            return changeApproval(uriInfo, deviceId, userName, approvalCMD);
        }
        else if("denyAccess".equalsIgnoreCase(action)) {
            // denyAccess takes no extra parameter beyond the device and user.
            return denyAccess(uriInfo,deviceId, userName);
        }
        else if("preApproval".equalsIgnoreCase(action)) {
            // preApproval needs approvalCmd just like changeApproval; the value itself is checked
            // inside preApproval.
            if (!queryParams.containsKey("approvalCmd")) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "approvalCmd");
                UsersDaoException daoE = new UsersDaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                   XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1463, 0, msg);
                }
                throw daoE;
             }
            return preApproval(uriInfo, deviceId, userName, approvalCMD);
        }

        // invalid action paramter
        String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_ACTION_PARAMETER, RestUtil.getLocaleFromHttpHeader(), (action == null)?"":action);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1473, 0, msg);
        }
        // An unknown or missing action gets code 1 with status 200, the same reply the device
        // action dispatcher gives.
        try {
            ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            jsonresponse = RestUtil.createJSONActionResponse(msg, 1, uriInfo);
            jsonEntity = jsonresponse.toString(4);
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "handleDeviceSecurityActionsForOnPrem", 1484, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();

    } // end handleDeviceSecurityActionsForOnPrem


    /**
     * Allows for full changing the approval status of the specified device.
     * It sets the approval to 1 (Approved) or 0 (Denied)
     * @param uriInfo
     * @param deviceid
     * @param username
     * @param approvalCMD
     */
    private Response changeApproval(UriInfo uriInfo,String deviceid, String username, String approvalCMD) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1510, 0, deviceid, username, approvalCMD);
        }
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_APPROVAL_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1523, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            String apprCmd;
            // Read once and used twice: appended to the command after a semicolon, and passed as
            // the user issuing the tell.
            String effectiveUserName = RestUtil.getEffectiveUserName();
            // Only the exact strings "0" and "1" are accepted. For "1", device dev1, user u1 and
            // effective user a1 the text is "approval approve dev1 u1;a1"; with no effective user
            // it is "approval approve dev1 u1". Any other value, null included, returns
            // ERROR_CMD_NO_VALID_APRVL_CMD without sending anything.
            if("0".equals(approvalCMD)){
                if(null != effectiveUserName && !effectiveUserName.isEmpty()){
                    /* if effectiveUserName is available append it to the command */
                    apprCmd = "approval deny " + deviceid + " " + username+";"+effectiveUserName;
                }
                else{
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1545, 0, "admin id was not found. performing change approval deny with out approver id");
                    }
                    apprCmd = "approval deny " + deviceid + " " + username;
                }
            }
            else if("1".equals(approvalCMD)){
                if(null != effectiveUserName && !effectiveUserName.isEmpty()){
                    /* if effectiveUserName is available append it to the command */
                    apprCmd = "approval approve " + deviceid + " " + username+";"+effectiveUserName;
                }
                else{
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1558, 0, "admin id was not found. performing change approval approve with out approver id");
                    }
                    apprCmd = "approval approve " + deviceid + " " +username;
                }
            }
            else{
                String msg = MsgResource
                .getApiMessage(
                        APIMsgID.API_APPROVAL_INVALID_COMMAND,
                        RestUtil.getLocaleFromHttpHeader(), approvalCMD);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1566, 0, msg);
                }

                jsonresponse = RestUtil.createJSONActionResponse(msg,
                        AdminConstants.ERROR_CMD_NO_VALID_APRVL_CMD, uriInfo);

                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();

            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1572, 0, "Command being sent to the server is: 'tell traveler security "+apprCmd+"'");
            }
            // Sent through the Security command object under the same effective user name that was
            // appended to the text.
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new Security(), apprCmd, effectiveUserName,RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Security:changeapproval");
            int code = Integer.parseInt(codeAndMessage[0]);

            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1583, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            // Fault from validateDeviceid, carrying its code 3 or 2.
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1591, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1598, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "changeApproval", 1603, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();

    }

    /**
     * Allows for the preapproval of the specified device.
     * It sets the approval to 1 (Approved) or 0 (Denied) and preapproved flag to 1
     * @param uriInfo
     * @param deviceid
     * @param username
     * @param approvalCMD
     */
    private Response preApproval(UriInfo uriInfo,String deviceid, String username, String approvalCMD){
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1621, 0, deviceid, username, approvalCMD);
        }
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // This check runs first. An approve request while isPreApprovalRequired returns false
            // gets a reply with code 200 and sends nothing, even when the user or device is
            // missing.
            if("1".equals(approvalCMD) && !isPreApprovalRequired()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_APPROVAL_NOT_REQUIRED, RestUtil.getLocaleFromHttpHeader());

                jsonresponse = RestUtil.createJSONActionResponse(msg, 200, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }
            // Unlike changeApproval, an empty name is rejected too.
            if (null == username || username.isEmpty()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_PRE_APPROVAL_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1644, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }
            // A missing device id gets code 3. This method never looks the device up, so it does
            // not require an existing device record.
            if (null == deviceid || deviceid.isEmpty()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_PRE_APPROVAL_DEVICEID_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1653, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 3, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            String apprCmd;
            String effectiveUserName = RestUtil.getEffectiveUserName();
            // Two texts are prepared: the add text, sent first, and the approval text, sent only
            // after the add result is known. For dev1 and u1 the add text is "Add preApproveDevice
            // dev1 u1".
            String addCmd="Add preApproveDevice "+deviceid+" "+username;
            if("0".equals(approvalCMD)){
                if(null != effectiveUserName && !effectiveUserName.isEmpty()){
                    /* if effectiveUserName is available append it to the command */
                    apprCmd = "approval deny " + deviceid + " " + username+";"+effectiveUserName;
                }
                else{
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1673, 0, "admin id was not found. performing Pre approval deny with out approver id");
                    }
                    apprCmd = "approval deny " + deviceid + " " + username;
                }
            }
            else if("1".equals(approvalCMD)){
                if(null != effectiveUserName && !effectiveUserName.isEmpty()){
                    /* if effectiveUserName is available append it to the command */
                    apprCmd = "approval approve " + deviceid + " " + username+";"+effectiveUserName;
                }
                else{
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1686, 0, "admin id was not found. performing Pre approval approve with out approver id");
                    }
                    apprCmd = "approval approve " + deviceid + " " +username;
                }
            }
            else{
                // An invalid approval value returns before either command is sent.
                String msg = MsgResource
                .getApiMessage(
                        APIMsgID.API_APPROVAL_INVALID_COMMAND,
                        RestUtil.getLocaleFromHttpHeader(), approvalCMD);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1694, 0, msg);
                }

                jsonresponse = RestUtil.createJSONActionResponse(msg,
                        AdminConstants.ERROR_CMD_NO_VALID_APRVL_CMD, uriInfo);

                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();

            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1700, 0, "Command being sent to the server is: 'tell traveler security "+addCmd+"'");
            }
            // The first tell sends the add text through Security under the effective user name.
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new Security(), addCmd, effectiveUserName,RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Security:Addsecurity");
            int code = Integer.parseInt(codeAndMessage[0]);

            /* returned code 4 is very generic, we need to verify the returned status message */
            if(code==AbstractAddinCommand.ERR_COMMAND_FAILURE){
                if(codeAndMessage[1].contains("preApproveDevice")){
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1712, 0, "Command being sent to the server is: 'tell traveler security "+apprCmd+"'");
                    }
                    remoteTell = new NTSRemoteTellCommand(new Security(),
                            apprCmd, effectiveUserName,RestUtil.getLocaleFromHttpHeader(),null);
                    tracker = InterServerTransport.sendFromServlet(remoteTell);
                    // The second tell's code and message replace the add result.
                    codeAndMessage = RestUtil.getResponseCode(tracker, "Security:preapproval");
                    code = Integer.parseInt(codeAndMessage[0]);
                }
                else{
                    String message = MsgResource.getMessage("NTS_ADDIN_SECURITY_003", deviceid,
                            username);
                    codeAndMessage[1] = message;
                }

            }
            else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1728, 0, "Command being sent to the server is: 'tell traveler security "+apprCmd+"'");
                }
                remoteTell = new NTSRemoteTellCommand(new Security(),
                        apprCmd, effectiveUserName,RestUtil.getLocaleFromHttpHeader(),null);
                tracker = InterServerTransport.sendFromServlet(remoteTell);
                codeAndMessage = RestUtil.getResponseCode(tracker, "Security:preapproval");
                code = Integer.parseInt(codeAndMessage[0]);
            }
            // The response reports the last command sent: the approval when it ran, otherwise the
            // failed add.
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }

        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1741, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "preApproval", 1746, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Add the SMS address to the device, or remove it when none is given
     *
     * @param uriInfo
     * @param deviceid
     * @param username
     * @param smsAddress
     * @return Response
     */
    private Response updateSMS(UriInfo uriInfo,String deviceid, String username, String smsAddress){
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1768, 0, deviceid, username, smsAddress);
        }
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_UPDATE_SMS_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1781, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            // smsAdd <sms address> <device id> <Domino user name>
            // smsRemove <device id> <Domino user name>
            String smsUpdateCmd;
            // A non-empty address must pass RestUtil.validateEmail; a failing one returns code 102
            // without sending anything. A valid address gives "smsAdd <addr> dev1 u1", while a
            // null or empty one gives "smsRemove dev1 u1".
            if (null != smsAddress && !smsAddress.isEmpty()){
                if (!RestUtil.validateEmail(smsAddress)) {
                    String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_SMS, RestUtil.getLocaleFromHttpHeader(), smsAddress);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1803, 0, msg);
                    }
                    jsonresponse = RestUtil.createJSONActionResponse(msg,
                            102, uriInfo);
                    return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1807, 0,
                                     MsgResource.getApiMessage(APIMsgID.API_UPDATE_SMS,
                                                                  RestUtil.getLocaleFromHttpHeader(),
                                                                  smsAddress, deviceid, username));
                }
                smsUpdateCmd = "smsAdd "+smsAddress+" "+deviceid+" "+username;
            }
            else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1792, 0,
                                     MsgResource.getApiMessage(APIMsgID.API_UPDATE_SMS_NO_SMS_ADDRESS,
                                                                  RestUtil.getLocaleFromHttpHeader(), deviceid, username));
                }
                // no address provided - remove from the device
                smsUpdateCmd = "smsRemove "+deviceid+" "+username;
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1813, 0, "Command being sent to the server is: 'tell traveler security "+smsUpdateCmd+"'");
            }
            // Both texts go to the Security command object under the effective user name.
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new Security(), smsUpdateCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            // The result tag updatesms is used for adding and for removing.
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "updatesms");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1824, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1832, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1839, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "updateSMS", 1844, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }


    /**
     * Allows for full resetting the locked/wipe status of device
     *
     * @param uriInfo
     * @param deviceid
     * @param username
     */
    private Response clearWipe(UriInfo uriInfo,String deviceid, String username) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1862, 0, deviceid, username);
        }

        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_CLEAR_WIPE_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1875, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            // The Security command gets flagsRemove with all as the flag list, for example
            // "flagsRemove all dev1 u1".
            String wipeCmd = "flagsRemove all " + deviceid + " " + username;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1885, 0, "Command being sent to the server is: 'tell traveler security "+wipeCmd+"'");
            }
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new Security(), wipeCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            // The tag Security:clearwipe serves both clearWipe and allowAccess.
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Security:clearwipe");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1896, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1904, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1910, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "clearWipe", 1915, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Locks the specified device. Access can be restored with the
     * "Clear Wipe Action".
     *
     * @param uriInfo
     * @param deviceid
     * @param username
     */
    private Response denyAccess(@Context UriInfo uriInfo,String deviceid, String username) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1932, 0, deviceid, username);
        }

        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_DENY_ACCESS_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1945, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg,
                        2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            validateDeviceid(username, deviceid);

            // The lock flag is added through the Security command, for example "flagsadd lock dev1
            // u1".
            String denyAccessCmd = "flagsadd lock " + deviceid + " " + username;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1955, 0, "Command being sent to the server is: 'tell traveler security "+denyAccessCmd+"'");
            }
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new Security(), denyAccessCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            // The result tag Security:denyaccess selects how the tracker result is read.
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Security:denyaccess");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1966, 0, "Error retrieving device. Returning JSON Fault message.", e);
            }
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1974, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1980, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "denyAccess", 1985, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Sets the requested wipe flags for the specified device.
     *
     * @param uriInfo
     * @param deviceid
     * @param username
     * @param wipeActions
     */
    private Response wipeDevice(UriInfo uriInfo, String deviceid, String username, String[] wipeActions) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2004, 0, deviceid, username);
        }
        String jsonEntity = null;
        JSONObject jsonresponse = null;
        ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // Unlike most other security actions, an empty name is rejected here as well as a null
            // one.
            if (null == username || username.isEmpty()) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_WIPE_USERNAME_REQUIRED, RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2018, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // now validate the parameters
            String wipeSupported = null;
            String autoAppWipe = null;

            // validateDeviceid either returns a non-empty list or throws, so its first entry
            // always supplies the device's wipe level and auto app wipe setting.
            List<DeviceDetail> device = validateDeviceid(username, deviceid);
            if (!device.isEmpty()) {
                DeviceDetail dd = device.get(0);
                // An account id of "0" is only logged at INFO; the wipe continues.
                if ("0".equals(dd.getAccount_id())) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2037, 0, "Account id is 0 for " + username
                                       + " and " + deviceid);
                    }
                }
                wipeSupported = dd.getWipeSupported();
                autoAppWipe = dd.getAutoAppWipe();
            }

            // this message also applies if the device wipeSupported value is "0" --> "NO"
            if (null == wipeSupported || wipeSupported.isEmpty() || wipeSupported.equals("0")) {
                // A null, empty or "0" wipe level stops here with ERROR_CMD_NO_WIPE, and no
                // command is sent.
                String msg = MsgResource.getApiMessage(APIMsgID.API_WIPE_NOT_SUPPORTED_FOR_DEVICE, RestUtil.getLocaleFromHttpHeader(), deviceid);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2048, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg,
                        AdminConstants.ERROR_CMD_NO_WIPE, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            StringBuilder flags = new StringBuilder();
            // getFlags turns the level and the requested actions into a slash-separated flag list.
            flags.append(getFlags(wipeSupported, wipeActions));

            // When no requested flag is allowed for this level, ERROR_CMD_NO_VALID_WIPE_OPTIONS is
            // returned. The message lists the raw actions through Arrays.toString, which prints
            // null for a null array.
            if (flags.length() == 0) {
                String invalidActions = Arrays.toString(wipeActions);
                String msg = MsgResource.getApiMessage(APIMsgID.API_WIPE_INVALID_OPTIONS_FOR_DEVICE,
                        RestUtil.getLocaleFromHttpHeader(), deviceid, invalidActions);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2060, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg,
                        AdminConstants.ERROR_CMD_NO_VALID_WIPE_OPTIONS, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }


            // indexOf finds a flag name anywhere in the list. If wipeApps was requested and
            // autoAppWipe is "1", an AdminDBNsf update first sets autoAppWipe=0. Otherwise, a
            // wipeDevice request on any level but "3" first sets autoAppWipe=1 and adds /wipeApps.
            // The results of these update tells are not read.
            if (flags.indexOf("wipeApps") != -1){
              if(null!= autoAppWipe && autoAppWipe.equals("1")){
                  String autoStr = "Update autoAppWipe=0 " + deviceid
                      + " " + username;
                  NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
                          new AdminDBNsf(), autoStr, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
                  InterServerTransport.sendFromServlet(remoteTell);
              }
            }
            else if((flags.indexOf("wipeDevice") != -1) && !"3".equals(wipeSupported) ){
                String autoStr = "Update autoAppWipe=1 " + deviceid
                        + " " + username;
                NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
                        new AdminDBNsf(), autoStr, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
                InterServerTransport.sendFromServlet(remoteTell);
                // Level "1" with actions {"0"}: the flags start as wipeDevice, the update sets
                // autoAppWipe=1, and the flags become wipeDevice/wipeApps. On level "3" the same
                // request stays wipeDevice.
                flags.append("/wipeApps");
            }

            // For example "flagsadd wipeDevice/wipeApps dev1 u1", sent through the Security
            // command.
            String wipeCmd = "flagsadd " + flags + " " + deviceid + " " + username;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2086, 0, "Command being sent to the server is: 'tell traveler security "+wipeCmd+"'");
            }
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(
                    new Security(), wipeCmd, RestUtil.getEffectiveUserName(),RestUtil.getLocaleFromHttpHeader(),null);
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "Security:wipedevice");
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);
            jsonEntity = jsonresponse.toString(4);

        }
        catch (DeviceDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2097, 0, "Error retreiving device. Returning JSON Fault message.", e);
            }
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            }
            catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2105, 0, "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2111, 0, "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "wipeDevice", 2116, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Flattens all wipeActions values into the distinct codes "0", "1" and "2", in first-seen
     * order. Each value is split on runs of commas or slashes, and any other token is dropped. For
     * {"0,2", "2/1", "x"} the result is [0, 2, 1]; a null array or null entries add nothing.
     */
    private List<String> parseWipeActions(String[] wipeActions) {
        List<String> list = new ArrayList<String>();
        if (null != wipeActions && wipeActions.length > 0) {
            for (String action : wipeActions) {
                if (action != null) {
                    // A leading separator yields an empty first token, which the filter below
                    // drops.
                    String[] tokens = action.split("[,/]+");
                    for (String s : tokens) {
                        // list.contains keeps duplicates out, so the list never holds more than
                        // three entries.
                        if (!list.contains(s) && ("0".equals(s) || "1".equals(s) || "2".equals(s))) {
                            list.add(s);
                        }
                    }

                }
            }

        }
        return list;
    }
    /**
     * Maps the requested codes onto the flags the device's level allows, joined with "/" in a
     * fixed order (wipeDevice, wipeStorageCard, wipeApps) however the codes were ordered. Code 0
     * gives wipeDevice, 1 wipeStorageCard, 2 wipeApps. Level "1" allows all three, "2" allows 1
     * and 2, "3" only 0, "4" only 2, "5" 0 and 2. Any other level, a null or empty level, or an
     * empty code list returns an empty string.
     */
    private String getFlags(String level, String[] wipeActions) {
        StringBuilder flags = new StringBuilder();
        flags.append("");

        List<String> list = parseWipeActions(wipeActions);

        if (list.isEmpty()) {
            return flags.toString();
        }

        if (null == level || level.isEmpty()) {
            return flags.toString();
        }

        // Level "1" with codes [2, 0] yields wipeDevice/wipeApps.
        if ("1".equals(level)) {
            if (list.contains("0")) {
                flags.append("wipeDevice");
            }
            if (list.contains("1")) {
                if (flags.length() == 0) {
                    flags.append("wipeStorageCard");
                }
                else {
                    flags.append("/wipeStorageCard");
                }
            }
            if (list.contains("2")) {
                if (flags.length() == 0) {
                    flags.append("wipeApps");
                }
                else {
                    flags.append("/wipeApps");
                }
            }
        }
        else if ("2".equals(level)) {
            // Level "2" ignores code 0, so codes [0, 1] give wipeStorageCard.
            if (list.contains("1")) {
                if (flags.length() == 0) {
                    flags.append("wipeStorageCard");
                }
                else {
                    flags.append("/wipeStorageCard");
                }
            }
            if (list.contains("2")) {
                if (flags.length() == 0) {
                    flags.append("wipeApps");
                }
                else {
                    flags.append("/wipeApps");
                }
            }
        }
        else if ("3".equals(level)) {

            // Level "3" can produce only wipeDevice, so codes [1, 2] give an empty string and
            // wipeDevice reports invalid options.
            if (list.contains("0")) {
                flags.append("wipeDevice");
            }
        }
        else if ("4".equals(level)){

            // Level "4" can produce only wipeApps.
            if (list.contains("2")) {
                flags.append("wipeApps");
            }

        }
        else if ("5".equals(level)) {

            // Level "5" with codes [0, 1, 2] gives wipeDevice/wipeApps; code 1 is ignored.
            if (list.contains("0")) {
                flags.append("wipeDevice");
            }
            if (list.contains("2")) {
                if (flags.length() == 0) {
                    flags.append("wipeApps");
                }
                else {
                    flags.append("/wipeApps");
                }
            }
        }
        return flags.toString();
    } // end getFlags()

    /**
     * Get the list of hrefs that are applicable to this API. This API requires
     * the user name
     *
     * @param baseUrl
     * @return Collection<ResourceInfo>
     */
    public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
        // Builds two ResourceInfo entries, user-devices and user-devices-security, each with a
        // description and an href derived from baseUrl when possible.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "getResourceLinks", 2264, 0, baseUrl);
        }
        String url = null;
        String devSecUrl = null ;
        // Only a base ending in "/traveler" or "/traveler/" produces derived links. Any other
        // base, or null, leaves both values null, and the template paths are used further down.
        if (null != baseUrl && (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler" + "/"))) {
            // After the endsWith check lastIndexOf cannot return -1; it locates the segment so
            // that everything before it is kept as the prefix.
            int i = baseUrl.lastIndexOf("/traveler");
            if (i != -1) {
                // The {user} placeholder is replaced by a readable hint, so the href shows the
                // expected form of the user segment instead of a real user.
                String usersPath = "/traveler/users/{user}/devices/".replace("{user}", "<URL and Base64 encoded username>");
                url = baseUrl.substring(0, i) + usersPath;
                // The security link collapses every double slash not preceded by a colon, which
                // leaves the scheme separator intact, and then appends security. The plain device
                // link is not collapsed.
                devSecUrl = url.replaceAll("(?<!:)//", "/") + "security";
            }
        }
        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
        ResourceInfo resource = new ResourceInfo();
        resource.setRel("user-devices");
        resource.setDescription("List of devices for a traveler user.");
        // When the converted value is null, the fixed template path is used as the href.
        url = RestUtil.convertToRelativeURL(url);
        resource.setHref((url != null) ? url : "/traveler/users/{user}/devices/");
        list.add(resource);

        resource = new ResourceInfo();
        resource.setRel("user-devices-security");
        resource.setDescription("List of devices security information for a traveler user.");
        devSecUrl = RestUtil.convertToRelativeURL(devSecUrl);
        resource.setHref((devSecUrl != null) ? devSecUrl : "/traveler/users/{user}/devices/security");
        list.add(resource);
        return list;
    }

    /**
     * Decides list versus search and, for a search, checks and rewrites the search parameters in
     * place. It reads searchField, search, fromdate and todate, and every error it raises is a
     * DaoException with code 102.
     */
    private boolean isSearchQuery(MultivaluedMap<String, String> queryParams) throws DaoException {
        String field = queryParams.getFirst("searchField");
        String query = queryParams.getFirst("search");
        String fromDate = queryParams.getFirst("fromdate");
        String toDate = queryParams.getFirst("todate");

        // the search paramter and search field are both optional,however
        if (query == null && field == null) { // if both search paramter and search field are not specified then it is a list command
            // Neither search nor searchField: a plain list, and the map is left unchanged.
            return false;
        }
        // A search without searchField fails, with the message naming searchField.
        if (query != null && field == null) { // if the search field are not specified but search paramater is specified then throw an error
            String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                    RestUtil.getLocaleFromHttpHeader(), "searchField");

            DaoException daoE = new DaoException(msg);
            daoE.setErrCode(102);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "isSearchQuery", 2322, 0, msg);
            }
            throw daoE;
        }
        //if the search is based on date and time values lets validate those before continuing
        if (field != null) {
            // A field that is not a date-time field needs a search value. Date-time fields may
            // omit search, and the next check then requires fromdate instead.
            if(RestUtil.isDateTimeSearchField(field) == false && (query==null))
            {
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "search");

                DaoException daoE = new DaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "isSearchQuery", 2333, 0, msg);
                }
                throw daoE;

            }
            // Either a non-empty fromdate or a non-empty search must exist. The error names
            // fromdate only when fromdate is present but empty, and names search otherwise;
            // fromdate= with no search names fromdate.
            if( (( null== fromDate) || fromDate.isEmpty()) &&  ((null == query) || (query.isEmpty())) ){
                String errorField = "search";
                if(null!=fromDate && (fromDate.isEmpty()))
                    errorField = "fromdate";
                String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), errorField);
                DaoException daoE = new DaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "isSearchQuery", 2348, 0, msg);
                }
                throw daoE;

            }

            try {
                // The search value is decoded here, and the decoded form is stored back below. The
                // username mapping further down uses the original, undecoded query.
                String decodedQuery = RestUtil.getDecodedValue(query);
                if (RestUtil.isDateTimeSearchField(field) == true)
                {
                    // Date-time fields have their search, fromdate and todate checked together,
                    // using the raw query.
                    RestUtil.validateDateTimeParameters(field, query, fromDate, toDate);
                }
                if("deletion_state".equalsIgnoreCase(field))
                {
                    // For deletion_state, a search of 0 is validated and then stored as 2; other
                    // accepted values stay unchanged.
                    RestUtil.validateDeletionState(decodedQuery);

                    // a requested deletion state of 0 is searched as 2
                    if("0".equals(decodedQuery)){
                      decodedQuery="2";
                    }
                }
                // A numeric field whose value RestUtil accepts as a number forces exact=true in
                // the map.
                if (RestUtil.isNumberSearchField(field) && RestUtil.isValidNumber(field, decodedQuery)) {
                    // the string has now been validated to be a valid number
                    queryParams.putSingle("exact", "true");
                }

                queryParams.putSingle("search", decodedQuery);
            }
            catch (IllegalArgumentException iae) {
                // An IllegalArgumentException from decoding or validation becomes a DaoException
                // with code 102.
                DaoException dae = new DaoException(iae);
                dae.setErrCode(102);
                throw dae;
            }

            // build the mapping for the query
            String internalField ="";
            // Security requests map the lower-cased field through DeviceSecurityAPI, and the
            // result is translated a second time by DeviceAPI. Device requests use DeviceAPI
            // alone.
            if(isSecurity){
                internalField = DeviceSecurityAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
                internalField =  DeviceAPI.findMappedKey(internalField);
            }
            else{
                internalField = DeviceAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
            }
            // A valid internal field makes this a search. xpage clients keep their original
            // searchField, while others get the internal name. When the field maps to username,
            // the raw query is also stored under username.
            if (RestUtil.isValidDeviceSearchField(internalField, isSecurity, false, true)) {
                // if this is not an XPage request - update the first param
                if (!ibmXpageAppl) {
                    queryParams.putSingle("searchField", internalField);
                }
                // update the store username search
                if ("username".equals(internalField)) {
                    queryParams.putSingle("username", query);
                }
                return true;
            }
        } // if (field != null)

        // the requested search field was not a valid search field to perform
        // the search query
        String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_FIELD,
                RestUtil.getLocaleFromHttpHeader(), field, RestUtil.getDevicesColumnNamesAsString(isSecurity, false, true));
        // Reached only for a field that fails the check; the message names the field and lists the
        // valid column names for the device or security set.
        DaoException daoE = new DaoException(msg);
        daoE.setErrCode(102);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "isSearchQuery", 2411, 0, msg);
        }
        throw daoE;
    }

    /**
     * Merge the query parameters from the request URL with the range key from
     * the header. Swap any incoming values to internal values as long the is
     * not a request from an XPage client
     *
     * @param queryParams
     * @param range
     * @param deviceSecurity
     * @throws DaoException
     */
    private void mergeQparams(MultivaluedMap<String, String> queryParams, String range, boolean deviceSecurity) throws DaoException {
        // A null map fails with a DaoException, code 102. Otherwise RestUtil checks the query
        // names and the sort order and merges the Range header into the map before the sort key is
        // handled.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2429, 0);
        }
        String colName = null;
        if (null != queryParams) {
            // validate the URL query names to ensure that the current
            // specification is being used
            RestUtil.validateQueryNames(queryParams);

            // validate the sorting order values. valid values are either ASC or DESC
            RestUtil.valiateSortOrder(queryParams);

            // merge with low limit values from the range header
            RestUtil.getStartLimit(queryParams, range);

            // only the first matching sort key is used
            Pattern pattern = Pattern.compile("\\Asort[(]([+-])(\\w+)[)]");

              // A key must match the whole pattern: sort(-lastsync) gives sortFields lastsync with
              // sortOrder DESC, and sort(+name) gives ASC. Only the first matching key in keySet
              // iteration order is used.
              for (String key: queryParams.keySet()) {
                // check if the key matches the pattern
                Matcher matcher = pattern.matcher(key);
                if (matcher.matches()) {
                  colName = matcher.group(2);
                  // pick up the column name
                  if (!ibmXpageAppl && null != colName) {

                    if(deviceSecurity){
                      colName = DeviceSecurityAPI.findMappedKey(matcher.group(2).toLowerCase());
                    }
                    else{
                      colName = DeviceAPI.findMappedKey(matcher.group(2).toLowerCase());
                    }
                  }

                  queryParams.putSingle("sortFields", matcher.group(2));
                  if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2464, 0, queryParams.getFirst("sortFields"));
                  }
                  if ("+".equals(matcher.group(1))) {
                    queryParams.putSingle("sortOrder", "ASC");
                    if (XLog.isLoggable(XLog.FINEST)) {
                      XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2470, 0, queryParams.getFirst("sortOrder"));
                    }
                  }
                  else if ("-".equals(matcher.group(1))) {
                    queryParams.putSingle("sortOrder", "DESC");
                    if (XLog.isLoggable(XLog.FINEST)) {
                      XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2476, 0, queryParams.getFirst("sortOrder"));
                    }
                  }
                  // The loop stops right after writing into the map, so iteration never continues
                  // over the key set it has just changed.
                  break;
                } //if
              }

              // verify the passed sort field against the valid field set
              if (queryParams.containsKey("sortFields")) {
                  // Covers both a value written by the loop and a sortFields parameter sent
                  // directly.
                  String singleValue = RestUtil.parseString(queryParams.getFirst("sortFields"));
                  // If this is not a request from an XPage client, map
                  // REST field names to database column names
                  if (!ibmXpageAppl && null != singleValue) {
                    // For xpage clients the value is kept as sent and not checked. Otherwise
                    // security requests map it through DeviceSecurityAPI, and every request then
                    // maps it through DeviceAPI before isValidDeviceSearchField checks it as a
                    // sort field.
                    if(deviceSecurity){
                      singleValue = DeviceSecurityAPI.findMappedKey(singleValue.toLowerCase());
                    }
                      singleValue = DeviceAPI.findMappedKey(singleValue);
                      // Validate the field is valid for a sort
                      if (!RestUtil.isValidDeviceSearchField(singleValue, deviceSecurity, true, true)) {
                          // An unsupported sort field fails with code 102; the message names the
                          // field as sent and lists the allowed ones.
                          String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD,
                                                             RestUtil.getLocaleFromHttpHeader(),
                                                             RestUtil.parseString(queryParams.getFirst("sortFields")),
                                                             RestUtil.getDevicesColumnNamesAsString(deviceSecurity,true,true));
                          DaoException daoE = new DaoException(msg);
                          daoE.setErrCode(102);
                          if (XLog.isLoggable(XLog.FINEST)) {
                              XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2505, 0, msg);
                          }
                          throw daoE;

                      }
                  }
                  // The mapped internal name, or the unchanged xpage value, replaces the caller's
                  // value. Without any sort key, username is used.
                  queryParams.putSingle("sortFields", singleValue);
              }
              else {
                // sort by username by default
                queryParams.putSingle("sortFields", "username");
              }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "mergeQparams", 2523, 0);
            }
            return;
        }
        else {
            DaoException err = new DaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }
    } // mergeQparams()

    /**
     * Method which checks if the device is valid along with the user
     *
     * @param username
     * @param deviceid
     * @return the matching device details
     * @throws DeviceDaoException
     */
    private List<DeviceDetail> validateDeviceid(String username, String deviceid) throws DeviceDaoException{

        // validate if the deviceid is recognized
        // get a handle to the data access object
        DeviceDao deviceDAO = ConfigEngine.getCurrentInstance()
                .getCurrentDaoFactory().getDeviceDAO();

        // Uses the DAO from the current ConfigEngine factory instead of
        // ScnDaoImplUtil.getDeviceDao. It always passes exact false and scopes the lookup by the
        // organization id stored in the thread-local context.
        List<DeviceDetail> device = deviceDAO.getDeviceDetail(deviceid,
                                                                    username, false, RestUtil.getOrgId(RestRequestThreadLocal.getTravelerRestContext().getOrganizationId()));
        // A non-empty list is returned unchanged; wipeDevice reads its first entry.
        if (null != device && !device.isEmpty()) {
            return device;
        }

        // no device was found; report whether the device or the username is not recognized
        String msg = null;
        int rc = 0;
        // With no match, a lookupUser result of 0 selects code 3 and the device-not-found message
        // for the device and user. Any other result selects code 2 and the unrecognized-user
        // message. Either way, a DeviceDaoException with that code is thrown.
        if (DominoUtil.lookupUser(username, null, "UtilValidateDevice") == 0) {
            rc = 3;
            msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_DEVICE_NOT_FOUND_FOR_USER_ACTION,RestUtil.getLocaleFromHttpHeader(),deviceid,username);
        }
        else {
            rc = 2;
            msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_USERNAME_NOT_RECOGNIZED,RestUtil.getLocaleFromHttpHeader(),username);
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "validateDeviceid", 2560, 0, msg);
        }
        DeviceDaoException dde = new DeviceDaoException(msg);
        dde.setErrCode(rc);
        throw dde;
    }

    /*
     * Decode the value of the search query string parameter to support UTF-8 characters.
     */
    private void decodeSearchQueryParams(MultivaluedMap<String, String> queryParams)
    throws DaoException
    {
        // Only an existing search key is decoded and stored back. An IllegalArgumentException from
        // decoding becomes a DaoException with code 102.
        if (queryParams.containsKey("search")) {
            try {
                String value = RestUtil.getDecodedValue(queryParams.getFirst("search"));
                queryParams.putSingle("search", value);
            }
            catch (IllegalArgumentException iae) {
                DaoException dae = new DaoException(iae);
                dae.setErrCode(102);
                throw dae;
            }
        }
    } // end decodeSearchQueryParams()
    /**
     * Returns true only when the approval-enable setting read below is exactly "1". A settings DAO
     * failure is logged and returns false.
     */
    private boolean isPreApprovalRequired(){
        boolean canPerformPreApproval = false;
        //validate if traveler settings allows for pre-approval
        String approvalEnable;
        try {
            // Starts at "0", so a path that finds no setting leaves pre-approval off.
            approvalEnable="0";
           // When isInstallLotusLive is true, the first X-DominoUserID header value and the
           // thread-local organization id are checked against the Gatekeeper feature. If enabled
           // they select per-organization settings, otherwise the default device access settings.
           // Other installs read the default settings directly.
           if (Configuration.isInstallLotusLive()) {
                 // get the current user
                 String personId = httpHeaders.getRequestHeader("X-DominoUserID").get(0);

                 // get the organization of this request
                 String orgId = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();

                 if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(
                            orgId,
                            personId,
                            true))
                 {
                     // traveler settings per organization
                     Properties settings = new Properties();
                     // Organization settings are loaded into a fresh Properties object, and a
                     // missing approval property counts as "0".
                     DefaultSettings.getInstance().getSettingsFromConfigDoc(settings, orgId);

                     // pick up the settings for the requested organization
                     approvalEnable = settings.getProperty(DeviceAccess.APPROVAL_ENABLE, "0");
                 }
                 else {
                     // fall through to just picking up the default traveler settings
                     // get a handle to the data access object
                     DefaultDeviceSettingsDao defaultSettingsDAO =
                             ConfigEngine.getCurrentInstance().
                             getCurrentDaoFactory().getDefaultDeviceSettingsDao();
                     // Get the Device Access Settings from the default settings
                     DeviceAccess deviceAccessSettings = defaultSettingsDAO.getDeviceAccessSettings();
                     // Default settings come from the device access settings DAO; a null value
                     // never equals "1", so it leaves the result false.
                     approvalEnable = deviceAccessSettings.getDevpapprovalenable();
                 }
           }else{
               // get a handle to the data access object
               DefaultDeviceSettingsDao defaultSettingsDAO =
                 ConfigEngine.getCurrentInstance().
                 getCurrentDaoFactory().getDefaultDeviceSettingsDao();
               // Get the Device Access Settings from the default settings
               DeviceAccess deviceAccessSettings = defaultSettingsDAO.getDeviceAccessSettings();
               approvalEnable = deviceAccessSettings.getDevpapprovalenable();
          }

           if("1".equals(approvalEnable)){
             canPerformPreApproval = true;
           }
           return canPerformPreApproval;

         } catch (DefaultsettingsDaoException e) {
             if (XLog.isLoggable(XLog.FINEST)) {
                 XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UserDevicesResource", "isPreApprovalRequired", 2633, 0, "Error retriving default settings. cannot validate preapproval access setting.", e);
             }

         }
        return canPerformPreApproval;
    }

} /* UserDevicesResource class */
