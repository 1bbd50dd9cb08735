/*
 * Serves a REST collection of sync users: a GET on the collection lists users with search, sort
 * and paging, a GET on one user returns that user's record, and a PUT on one user runs a dump or
 * reset action. Each of the three request handlers first validates login and organization, counts
 * the call in API statistics, and builds its JSON body through RestUtil. Listing and lookup go
 * through a UserDao from ScnDaoImplUtil. For listing, mergeQparams and isSearchQuery validate and
 * rewrite the query parameter map in place, and the DAO then reads the rewritten map. Actions are
 * either forwarded to another server over REST or sent to the local server as remote tell
 * commands, and the tracker's result becomes the JSON reply.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.addin.DumpUser;
import com.pelrara.sync.admin.addin.ResetUser;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.UserDao;
import com.pelrara.sync.admin.dao.db2.Db2DaoImplUtil;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dao.scn.ScnDaoImplUtil;
import com.pelrara.sync.admin.dto.ResourceInfo;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.admin.dto.UserAPI;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
 * The instance holds the injected headers and the xpage flag; the flag changes how search and sort
 * field names are mapped and how JSON output is shaped.
 */
@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler Users")
@Path("/traveler/users/")
public class UsersResource {
    /**
     * Set to true when the client query parameter equals xpage, ignoring case, by getUsers and
     * getUser. isSearchQuery and mergeQparams read it to skip alias mapping of field names, and
     * the JSON builders receive it as an argument; no code here sets it back to false.
     */
    private boolean ibmXpageAppl = false;

    /**
     * Injected request headers, passed to login validation, statistics, the DAO factory and the
     * forwarding sender.
     */
    @Context
    private HttpHeaders httpHeaders;

    /**
     * Returns the list of Traveler users, optionally searched, sorted and paged
     * through the query parameters and the Range header.
     */
    @GET
    public Response getUsers(@Context UriInfo uriInfo, @HeaderParam("Range") String range,
            @HeaderParam("X-DominoCustomerID") String organizationId) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 79, 0, organizationId);
        }

        // The outer try makes Dispatch.destroyDispatchThreadData run even when a validation step
        // below returns early.
        try {
            // validate customer ID header and login
            Response resp = RestUtil.validateLoginAndOrganization(this.httpHeaders, organizationId);
            if (null != resp) {
                // there's a validation error, return this response
                return resp;
            }
            String jsonEntity = null;

            // Passing false returns values that are still URL-encoded, which is why isSearchQuery
            // decodes the search value itself with RestUtil.getDecodedValue.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);

            // check to see if there is enough free memory left to handle the incoming GET
            resp = RestUtil.validateEnoughFreeMemory(queryParams, organizationId);
            // The memory check sees the raw parameters and runs before any DAO work, so a refused
            // request costs no query.
            if (null != resp) {
                // not enough memory to handle this request
                return resp;
            }

            // The statistic is counted only after login, organization and memory checks pass.
            RestUtil.incrementApiStat("Get.Users", uriInfo, organizationId, this.httpHeaders);

            Response.ResponseBuilder builder;
            JSONObject jsonresponse = null;

            // no errors
            builder = Response.ok();
            // The 200 builder is prepared up front; DAO errors below reuse it with a fault body,
            // while JSON and unexpected errors return a separate empty 500 response.
            RestUtil.addResponseHeaders(builder);

            try {
                if (null != queryParams && "xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                    ibmXpageAppl = true;
                }

                UserDao userDAO = ScnDaoImplUtil.getUserDao(uriInfo, this.httpHeaders);
                Collection<User> users = null;

                long count = 0;

                // Must run before isSearchQuery and the DAO calls: it rejects a null map with code
                // 102, validates parameter names and sort order, passes the Range header to
                // RestUtil.getStartLimit, and writes sortFields and sortOrder into the same map
                // the DAO reads.
                mergeQparams(queryParams, range);
                // A search needs both search and searchField; isSearchQuery returns false when
                // neither is present, throws a DaoException with code 102 when only one is, and
                // otherwise rewrites the map for findUsers.
                if (this.isSearchQuery(queryParams)) {
                    users = userDAO.findUsers(queryParams, RestUtil.getOrgId(organizationId));
                    // The total row count is read from the DAO after the query and feeds both the
                    // Content-Range header and the JSON array.
                    count = userDAO.getUsersMaxRows();
                } else {
                    users = userDAO.getAllUsers(queryParams, RestUtil.getOrgId(organizationId));
                    count = userDAO.getUsersMaxRows();
                }

                // If offset and limit is sent then return that many rows in response along with content range
                if (null != queryParams && null != queryParams.getFirst("start")
                        && null != queryParams.getFirst("limit")) {
                    // Both start and limit must be present; a non-numeric value makes
                    // Integer.valueOf throw NumberFormatException, which reaches the generic catch
                    // and yields an empty 500. For example, start=20&limit=5 passes 20, 5 and the
                    // count.
                    builder.header("Content-Range", RestUtil.getContentRangeValue(
                            Integer.valueOf(queryParams.getFirst("start")),
                            Integer.valueOf(queryParams.getFirst("limit")), count));
                } else {
                    // Without both start and limit the header is computed as if the first ten rows
                    // were returned, from offset 0 with limit 10.
                    builder.header("Content-Range", RestUtil.getContentRangeValue(0, 10, count));
                }

                jsonresponse = RestUtil.createUserJsonArray(users, uriInfo, ibmXpageAppl, true, count);
                // xpage clients receive only the data array; all others receive the whole object.
                // toString(4) indents by four spaces.
                if (ibmXpageAppl) {
                    // if the client is xpage, just return the data array. Not the full response structure
                    jsonEntity = jsonresponse.getJSONArray("data").toString(4);
                } else {
                    jsonEntity = jsonresponse.toString(4);
                }

            } catch (UsersDaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 152, 0,
                            "Error retriving a list of users. ReturningJSON Fault message.", e);
                }

                // A user DAO error becomes a JSON fault carrying its error code and is sent with
                // the 200 status of the builder; only a failure to serialize the fault gives a
                // 500.
                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 160, 0,
                                "Error converting JSONObject to JSONString", e1);
                    }
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (DaoException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 167, 0,
                            "Error retriving a list of users. ReturningJSON Fault message.", e);
                }

                // Validation errors from mergeQparams and isSearchQuery arrive here as
                // DaoException with code 102 and are returned the same way, as a fault body with
                // status 200.
                jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
                try {
                    jsonEntity = jsonresponse.toString(4);
                } catch (JSONException e1) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 175, 0,
                                "Error converting JSONObject to JSONString", e1);
                    }
                    return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
                }
            } catch (JSONException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 181, 0,
                            "Error converting JSONObject to JSONString", e);
                }
                // Serialization of the success body failed, so no body can be sent; an empty 500
                // is returned.
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUsers", 187, 0,
                            "Unexpected error occured. Please contact your server administrator.", e);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            } finally {
                // Clears the per-request thread data after DAO work; jsonEntity is already a
                // string, so building the response afterwards needs no request state.
                RestRequestThreadLocal.destroy();
            }

            // Reached on success and on the DAO error paths that produced a fault body.
            builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
            return builder.build();
        } finally {
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Returns one user whose name arrives Base64-encoded in the path. The lookup uses the name
     * converted by DominoUtil.getDominoUsername, the organization id, and exact matching only when
     * the exact parameter is true in any case; only the first returned user is rendered. When
     * nothing matches the reply is still HTTP 200, with code "2", a localized not-recognized
     * message, the request link and an empty data object.
     */
    @GET
    @Path("{user}")
    public Response getUser(@Context UriInfo uriInfo, @PathParam("user") String userName,
            @HeaderParam("X-DominoCustomerID") String organizationId) {

        String username = RestUtil.getBase64Decoded(uriInfo, userName);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 218, 0, username,
                    organizationId);
        }

        String jsonEntity = null;
        // Starts as an empty object so the not-found branch can fill in code, message, href and
        // data.
        JSONObject jsonresponse = new JSONObject();
        Response.ResponseBuilder builder;

        // no errors
        builder = Response.ok();
        RestUtil.addResponseHeaders(builder);
        try {
            // validate customer ID header and login
            Response resp = RestUtil.validateLoginAndOrganization(this.httpHeaders, organizationId);
            if (null != resp) {
                // there's a validation error, return this response
                return resp;
            }

            RestUtil.incrementApiStat("Get.Users.User", uriInfo, organizationId, this.httpHeaders);

            // Conversion happens after validation and its result serves both the lookup and the
            // not-found message.
            username = DominoUtil.getDominoUsername(username, false);
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            // getQueryParameters() returns decoded values here, unlike getUsers; a missing client
            // parameter gives null and the check is false.
            if ("xpage".equalsIgnoreCase(queryParams.getFirst("client"))) {
                ibmXpageAppl = true;
            }

            // check for existence of Q param for exact match
            boolean exact = "true".equalsIgnoreCase((queryParams.getFirst("exact")));

            UserDao userDAO = ScnDaoImplUtil.getUserDao(uriInfo, this.httpHeaders);
            User user = null;
            List<User> users = null;
            long orgid = RestUtil.getOrgId(organizationId);
            queryParams.add("username", username);
            users = userDAO.getUser(username, exact, orgid);
            // A null and an empty list both mean not found; with several matches only the first is
            // used.
            if ((null != users) && !users.isEmpty()) {
                user = users.get(0);
                jsonresponse = RestUtil.createUserJson(user, uriInfo, ibmXpageAppl);
            } else {
                // User failed to be fetched, log error
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 250, 0,
                            "No user was found for " + username + " with organization id = " + orgid);
                }

                String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
                // The code is stored as the string "2", not as a number.
                jsonresponse.put("code", Integer.toString(2));
                jsonresponse.put("message", MsgResource.getApiMessage(
                        APIMsgID.API_GENERAL_USERNAME_NOT_RECOGNIZED, RestUtil.getLocaleFromHttpHeader(), username));
                jsonresponse.put("href", rest_response_url);
                jsonresponse.put("data", new JSONObject());
            }
            jsonEntity = jsonresponse.toString(4);
        } catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 268, 0,
                        "Error retriving user details. Returning JSON Fault message.", e);
            }

            // A user DAO error becomes a fault body with status 200, as in getUsers.
            jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            } catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 276, 0,
                            "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 283, 0,
                        "Error converting JSONObject to JSONString", e);
            }
            // A serialization failure, including in the not-found branch, gives an empty 500.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "getUser", 288, 0,
                        "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } finally {
            // Both kinds of per-thread data are cleared on every path, including the early return
            // after failed validation.
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Runs a user action, named by the action query parameter, for a Base64-encoded path user.
     * RestUtil.validateActionsRequest receives the headers, organization id and decoded name, and
     * any response it returns is sent as is. Requests for which ScnDaoImplUtil.isForSmartCloud is
     * true go through handleUserActionsForSC, all others run locally. RestAPIException and
     * UsersDaoException become JSON fault bodies with status 200; any other exception gives an
     * empty 500.
     */
    @Path("{user}")
    @PUT
    public Response performUserAction(@Context UriInfo uriInfo, @PathParam("user") String userName,
            @HeaderParam("X-DominoCustomerID") String organizationId) {

        String username = RestUtil.getBase64Decoded(uriInfo, userName);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 319, 0, username,
                    organizationId);
        }

        // handle user actions
        String jsonEntity = null;
        Response.ResponseBuilder builder;
        builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            Response resp = RestUtil.validateActionsRequest(this.httpHeaders, organizationId, username);
            if (null != resp) {
                // validation of the request failed
                return resp;
            }
            // The statistic name is derived from the request, so each action is counted under its
            // own name.
            RestUtil.incrementApiStat(RestUtil.getStatNameFromAction(uriInfo), uriInfo, organizationId,
                    this.httpHeaders);
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            if (ScnDaoImplUtil.isForSmartCloud(queryParams)) {
                return handleUserActionsForSC(uriInfo, username, organizationId);
            } else {
                return handleUserActionsForOnPrem(uriInfo, username);
            }
        } catch (RestAPIException e) {

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 343, 0,
                        "Cannot perform requested action for user " + userName, e);
            }
            // Covers the refused dumpUser action from handleUserActionsForSC, whose error code
            // travels into the fault body.
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            } catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 351, 0,
                            "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        } catch (UsersDaoException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 358, 0,
                        "Cannot perform requested action for user " + userName, e);
            }

            // Covers the null parameter map rejected by handleUserActionsForOnPrem with code 102.
            JSONObject jsonresponse = RestUtil.createJSONFault(e, e.getErrCode(), uriInfo);
            try {
                jsonEntity = jsonresponse.toString(4);
            } catch (JSONException e1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 366, 0,
                            "Error converting JSONObject to JSONString", e1);
                }
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "performUserAction", 373, 0,
                        "Error handling action request", e);
            }
            // Also catches JSON errors and failures while forwarding, such as an empty reply list
            // from the sender.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } finally {
            // Cleanup runs whether the action was forwarded, run locally or failed.
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * dumpUser is refused in this mode with a RestAPIException carrying ERROR_CMD_NOT_ALLOWED. For
     * other actions, a request not yet marked as proxied is sent as a PUT to the server that
     * getSAASServer returns for the user and organization, and the first JSON reply from it is
     * relayed. A request already marked as proxied runs locally through
     * handleUserActionsForOnPrem, so each request is forwarded at most once.
     */
    private Response handleUserActionsForSC(UriInfo uriInfo, String username, String organizationId)
            throws UsersDaoException, RestAPIException, JSONException {
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        String action = queryParams.getFirst("action");
        if ("dumpUser".equalsIgnoreCase(action)) {
            RestAPIException rae = new RestAPIException("Action not allowed");
            rae.setErrCode(AdminConstants.ERROR_CMD_NOT_ALLOWED);
            throw rae;
        }
        // a request that has not come through a proxy server yet is forwarded
        // to the server that holds the user
        if (!ScnDaoImplUtil.isProxyServer(queryParams)) {
            // mark the forwarded request as coming from a SAAS proxy server
            queryParams.putSingle("scnproxy", "true");
            RestRequestSender sender = new RestRequestSender();
            // The target server is chosen per user and organization.
            String saasServer = DominoUtil.getSAASServer(username, organizationId);
            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(uriInfo, uriInfo.getPath(false), username);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "handleUserActionsForSC", 400, 0,
                        "Proxy server forwarding reset user request to " + saasServer);
            }
            // The PUT carries an empty body and the original headers; an empty reply list makes
            // get(0) throw, which performUserAction turns into an empty 500.
            List<JSONObject> responses = sender.doPut(saasServer, requestURI, this.httpHeaders, "");
            JSONObject jsonresponse = responses.get(0);

            jsonresponse.remove("href");
            // The href is rewritten so the caller sees the link it called rather than one on the
            // remote server.
            jsonresponse.put("href", RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false)));
            Response.ResponseBuilder builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            // The remote reply is relayed with status 200 whatever code it carries.
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
        } else {
            return handleUserActionsForOnPrem(uriInfo, username);
        }
    }

    /**
     * Dispatches on the action parameter, ignoring case: dumpUser goes to dumpUser and resetUser
     * goes to resetDevicesForUser. A missing or unknown action yields status 200 with action code
     * 1 and a localized invalid-action message, where a null action is shown as an empty string. A
     * null parameter map is rejected with a UsersDaoException carrying code 102.
     */
    private Response handleUserActionsForOnPrem(UriInfo uriInfo, String username) throws UsersDaoException {
        // bring the user name into Domino format
        username = DominoUtil.getDominoUsername(username, false);
        String action = "";
        String jsonEntity = null;
        Response.ResponseBuilder builder;
        JSONObject jsonresponse = null;

        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        if (null == queryParams) {
            UsersDaoException err = new UsersDaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }
        action = queryParams.getFirst("action");

        if ("dumpUser".equalsIgnoreCase(action)) {
            return dumpUser(uriInfo, username);
        } else if ("resetUser".equalsIgnoreCase(action)) {
            return resetDevicesForUser(uriInfo, username);
        } else {
            // Invalid action
            String msg = MsgResource.getApiMessage(APIMsgID.API_INVALID_ACTION_PARAMETER,
                    RestUtil.getLocaleFromHttpHeader(), (action == null) ? "" : action);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "handleUserActionsForOnPrem", 447, 0,
                        msg);
            }

            try {
                // no errors
                builder = Response.ok();
                RestUtil.addResponseHeaders(builder);
                // build the response
                jsonresponse = RestUtil.createJSONActionResponse(msg, 1, uriInfo);
                jsonEntity = jsonresponse.toString(4);
            } catch (JSONException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "handleUserActionsForOnPrem",
                            458, 0, "Error converting JSONObject to JSONString", e);
                }
                // Only the response serialization can fail here, and it gives an empty 500.
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            // no errors
            builder = Response.ok();
            RestUtil.addResponseHeaders(builder);
            builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
            return builder.build();
        }
    }

    /**
     * Sends the dump command for one user to the server and turns the command tracker's result
     * into an action response. A null name gives status 200 with action code 2 and a localized
     * name-required message. The command argument is the user name alone, while
     * resetDevicesForUser prefixes it with "* ".
     */
    private Response dumpUser(UriInfo uriInfo, String username) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "dumpUser", 476, 0, username);
        }
        String jsonEntity = null;
        Response.ResponseBuilder builder;
        JSONObject jsonresponse = null;

        // no errors
        builder = Response.ok();
        RestUtil.addResponseHeaders(builder);

        try {
            // create command string
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_DUMPUSER_USERNAME_REQUIRED,
                        RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "dumpUser", 489, 0, msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }
            String dumpUserCmd = username;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "dumpUser", 496, 0,
                        "Command being sent to the server is: 'tell traveler dump" + dumpUserCmd + "'");
            }

            // execute command
            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new DumpUser(), dumpUserCmd,
                    RestUtil.getEffectiveUserName(), RestUtil.getLocaleFromHttpHeader(), null);
            // The command carries the DumpUser handler, the argument, the caller's effective user
            // name and the header locale; sendFromServlet returns a tracker for it.
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);

            // gather results and build response
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "dumpuser");
            // RestUtil.getResponseCode returns the code as text at index 0 and the message at
            // index 1; a non-numeric code makes parseInt throw, and the generic catch returns an
            // empty 500.
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);

            jsonEntity = jsonresponse.toString(4);

        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "dumpUser", 507, 0,
                        "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "dumpUser", 512, 0,
                        "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        // Reached only after a successful command round trip.
        builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
        return builder.build();
    }

    /**
     * Builds the single discovery entry for this collection. For example, a base of
     * "/app/traveler/" ends with "/traveler/", lastIndexOf finds the start of "/traveler", and url
     * becomes "/app/traveler/users/". Any other base, null included, leaves url null. When
     * RestUtil.convertToRelativeURL yields null, the href falls back to "/traveler/users/". The
     * list always holds exactly one entry.
     */
    public static Collection<ResourceInfo> getResourceLinks(String baseUrl) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "getResourceLinks", 527, 0, baseUrl);
        }
        String url = null;
        if ((null != baseUrl) && (baseUrl.endsWith("/traveler") || baseUrl.endsWith("/traveler/"))) {
            int i = baseUrl.lastIndexOf("/traveler");
            if (i != -1) {
                url = baseUrl.substring(0, i) + "/traveler/users/";
            }
        }
        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
        ResourceInfo resource = new ResourceInfo();
        resource.setRel("users");
        resource.setDescription("List of traveler users.");
        url = RestUtil.convertToRelativeURL(url);
        resource.setHref((null != url) ? url : "/traveler/users/");
        list.add(resource);
        return list;
    }

    /**
     * A null map means no search. With both parameters, the search value is URL-decoded in place
     * and searchField is lower-cased and mapped through UserAPI.findMappedKey. When the mapped
     * name passes isValidUserSearchField, the method returns true, and for non-xpage clients
     * searchField is replaced with the mapped name. Any other combination throws a DaoException
     * with code 102, whose message lists the allowed fields for the install mode.
     */
    private boolean isSearchQuery(MultivaluedMap<String, String> queryParams) throws DaoException {
        if (null != queryParams) {
            String field = queryParams.getFirst("searchField");
            String query = queryParams.getFirst("search");
            String msg = null;
            if (null == query && null == field) {
                return false;
            }
            if (null != query && null == field) {
                msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                        RestUtil.getLocaleFromHttpHeader(), "searchField");
                DaoException daoE = new DaoException(msg);
                daoE.setErrCode(102);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "isSearchQuery", 574, 0, msg);
                }
                throw daoE;
            }

            if (null != field) {
                if (null == query) {
                    msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER,
                            RestUtil.getLocaleFromHttpHeader(), "search");
                    DaoException daoE = new DaoException(msg);
                    daoE.setErrCode(102);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "isSearchQuery", 585, 0, msg);
                    }
                    throw daoE;
                } else {
                    try {
                        // Values are still encoded because getUsers reads parameters without
                        // decoding; a malformed escape raises IllegalArgumentException, which is
                        // rethrown with code 102.
                        queryParams.putSingle("search", RestUtil.getDecodedValue(query));
                    } catch (IllegalArgumentException iae) {
                        DaoException dae = new DaoException(iae);
                        dae.setErrCode(102);
                        throw dae;
                    }
                }

                String internalField = UserAPI.findMappedKey(field.toLowerCase(Locale.ENGLISH));
                if (isValidUserSearchField(internalField)) {
                    // not needed for xpage end point
                    if (!ibmXpageAppl) {
                        // xpage clients keep searchField exactly as sent.
                        queryParams.putSingle("searchField", internalField);
                    }
                    return true;
                }
            }

            // The field names listed in the error match the sets accepted by
            // isValidUserSearchField for each install mode.
            if (!Configuration.isInstallLotusLive()) {
                msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_FIELD,
                        RestUtil.getLocaleFromHttpHeader(), field, "username, mailserver, user_state and mailfile");
            } else {
                msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_INVALID_SEARCH_FIELD,
                        RestUtil.getLocaleFromHttpHeader(), field, "username, user_state");
            }
            DaoException daoE = new DaoException(msg);
            daoE.setErrCode(102);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "isSearchQuery", 626, 0, msg);
            }
            throw daoE;
        }
        return false;
    }

    /**
     * Checks a field name after alias mapping. When Configuration.isInstallLotusLive() is true,
     * only username in any case and ustate are accepted; otherwise username, fmailserver,
     * fmailfile and ustate are accepted with exact case. Null or any other value gives false.
     */
    private boolean isValidUserSearchField(String field) {
        if (Configuration.isInstallLotusLive()) {
            if ("username".equalsIgnoreCase(field)
                    || "ustate".equals(field)) {
                return true;
            }
        } else {
            if ("username".equals(field) || "fmailserver".equals(field)
                    || "fmailfile".equals(field)
                    || "ustate".equals(field)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Validates and normalizes the listing parameters in place before the DAO reads them. A key
     * such as sort(-user_state) sets sortFields to the mapped name of user_state and sortOrder to
     * DESC. For non-xpage clients, sortFields is then mapped again and must pass
     * isValidUserSearchField, otherwise a code 102 error is thrown. When no sort is given,
     * sortFields defaults to username.
     */
    private void mergeQparams(MultivaluedMap<String, String> queryParams, String range) throws DaoException {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 660, 0);
        }

        // If queryParams is null, then throw an Exception
        DaoException err = null;
        if (null == queryParams) {
            err = new DaoException("Invalid Arguments were provided.");
            err.setErrCode(102);
            throw err;
        }
        // general validations
        RestUtil.validateQueryNames(queryParams);
        RestUtil.valiateSortOrder(queryParams);
        RestUtil.getStartLimit(queryParams, range);
        // end of general validations from RestUtil
        // take the first sort(+field) or sort(-field) key as sort field and order
        Pattern pattern = Pattern.compile("\\Asort[(]([+-])(\\w+)[)]");
        Matcher matcher;
        for (String key : queryParams.keySet()) {
            matcher = pattern.matcher(key);
            if (matcher.matches()) {
                String colName = matcher.group(2);
                // if this is not an xpage client then column aliasing has to be
                // honored
                if (!ibmXpageAppl && null != colName) {
                    // Aliases apply only for non-xpage clients, and lower-casing here uses the
                    // default locale.
                    colName = UserAPI.findMappedKey(matcher.group(2).toLowerCase());
                }
                // putSingle replaces any sortFields value the client sent directly.
                queryParams.putSingle("sortFields", colName);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 688, 0,
                            queryParams.getFirst("sortFields"));
                }
                if ("+".equals(matcher.group(1))) {
                    queryParams.putSingle("sortOrder", "ASC");
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 694, 0,
                                queryParams.getFirst("sortOrder"));
                    }
                } else if ("-".equals(matcher.group(1))) {
                    queryParams.putSingle("sortOrder", "DESC");
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 700, 0,
                                queryParams.getFirst("sortOrder"));
                    }
                }
                // Only the first matching key in the map's iteration order is used; later sort
                // keys are ignored.
                break;
            } // end of if
        } // end of for

        /* if this is not an xpage request and sort fields is being used, make sure
         * it is a recognized field and map the alias name to the internal DB2 storage
         * name */
        if (queryParams.containsKey("sortFields")) {
            // The value checked below is the one RestUtil.parseString returns, which may be null.
            String singleValue = RestUtil.parseString(queryParams.getFirst("sortFields"));
            if (!ibmXpageAppl && null != singleValue) {

                // validate the column name is in the allowed list and also map alias to
                // internal name
                if (isValidUserSearchField(UserAPI.findMappedKey(singleValue.toLowerCase()))) {
                    // Example: with sortFields holding the alias user_state and its mapped name
                    // passing the check, the mapped name replaces it in the map.
                    singleValue = UserAPI.findMappedKey(singleValue.toLowerCase());
                    queryParams.putSingle("sortFields", singleValue);
                } else {
                    String msg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD,
                            RestUtil.getLocaleFromHttpHeader(), singleValue, "username and user_state");
                    DaoException daoE = new DaoException(msg);
                    daoE.setErrCode(102);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 720, 0,
                                msg);
                    }
                    throw daoE;
                }
            } else {
                // xpage client or no parsed value: validate the column name as given
                Db2DaoImplUtil.validateUsersVColName(queryParams.getFirst("sortFields"));
                queryParams.putSingle("sortFields", singleValue);
            }
        } else {
            // Without any sort parameter the listing sorts by username.
            queryParams.putSingle("sortFields", "username");
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "UsersResource", "mergeQparams", 746, 0);
        }
    }

    /**
     * reset all devices for a user
     */
    private Response resetDevicesForUser(UriInfo uriInfo, String username) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 759, 0,
                    username);
        }
        String jsonEntity = null;
        JSONObject jsonresponse = null;

        // no errors
        Response.ResponseBuilder builder = Response.ok();
        RestUtil.addResponseHeaders(builder);
        try {

            // A null name gives status 200 with action code 2 and a localized name-required
            // message instead of a command.
            if (null == username) {
                String msg = MsgResource.getApiMessage(APIMsgID.API_RESETUSER_USERNAME_REQUIRED,
                        RestUtil.getLocaleFromHttpHeader());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 772, 0,
                            msg);
                }
                jsonresponse = RestUtil.createJSONActionResponse(msg, 2, uriInfo);
                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonresponse.toString(4)).build();
            }

            // The argument is the name prefixed by "* "; for example, u1 becomes "* u1".
            String resetUserCmd = "* " + username;

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 779, 0,
                        "Command being sent to the server is: 'tell traveler reset " + resetUserCmd + "'");
            }

            NTSRemoteTellCommand remoteTell = new NTSRemoteTellCommand(new ResetUser(), resetUserCmd,
                    RestUtil.getEffectiveUserName(), RestUtil.getLocaleFromHttpHeader(), null);
            // The ResetUser handler runs through the same remote tell path as dumpUser.
            ServerCommandTracker tracker = InterServerTransport.sendFromServlet(remoteTell);
            String[] codeAndMessage = RestUtil.getResponseCode(tracker, "resetuser");
            // A non-numeric code from the tracker makes parseInt throw, and the generic catch
            // below returns an empty 500.
            int code = Integer.parseInt(codeAndMessage[0]);
            jsonresponse = RestUtil.createJSONActionResponse(codeAndMessage[1], code, uriInfo);

            jsonEntity = jsonresponse.toString(4);
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 790, 0,
                        "Error converting JSONObject to JSONString", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 795, 0,
                        "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        // The exit trace records the serialized body, only at FINEST.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", "UsersResource", "resetDevicesForUser", 799, 0,
                    jsonEntity);
        }

        builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity);
        return builder.build();
    }
}
