/*
 * Serves GET /traveler/uid/, returning a batch of UIDs from Db2UidDaoImpl wrapped in a JSON
 * object. The customer ID comes from a request header and is checked with the other headers by
 * RestUtil.validateGreenZoneHeaders before the call is counted in the API stats. The finally block
 * clears both the REST and dispatch thread-local data on every exit, logging rather than
 * rethrowing any failure there. Only the success path reaches the header and build steps after it.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.dao.db2.Db2UidDaoImpl;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.common.annotations.Workspace;

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler UID")
@Path("/traveler/uid/")
public class UidResource {
    //Parameter to check if request is from XPage or REST code
    boolean xpageAgent = false;

    @Context
    private HttpHeaders httpHeaders;

    /**
     * Method to handle GET operations for request URI /traveler/uid/
     *
     *@param  UriInfo to get the URI and returns Response with result
     *@param organizationId
     */
    @GET
    public Response getUid(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId) {
        String jsonstring = null;
        JSONObject jsonresponse = null;

        jsonresponse = new JSONObject();
        Response.ResponseBuilder builder = Response.ok();
        try {
            // Get 50 UID if not specified in request Parameter
            MultivaluedMap<String, String> qparams = null;
            // Used when count is absent or empty; a given count is passed on as the raw string, so
            // its parsing and limits belong to Db2UidDaoImpl.getUids.
            String defaultUidCount = "50";


            Response response = RestUtil.validateGreenZoneHeaders(httpHeaders, organizationId);
            if (null != response) {
                return response;
            }

            // Increment the stats;
            RestUtil.incrementApiStat("Get.Uid", uriInfo, organizationId, httpHeaders);

            // false asks JAX-RS for undecoded values, so a percent-encoded count reaches getUids
            // still encoded.
            qparams = uriInfo.getQueryParameters(false);
            String count = qparams.getFirst("count");

            JSONArray uidList;
            // Update and evaluate the qparams
            if (null != count && !count.isEmpty()) {
                uidList = Db2UidDaoImpl.getUids(count);

            } else {

                uidList = Db2UidDaoImpl.getUids(String.valueOf(defaultUidCount));
            }
            // Example body: {"code": "200", "message": "OK", "href": absolute link to the
            // undecoded request path, "data": [...]}; code is a string, not a number.
            String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));
            jsonresponse.put("code", Integer.toString(200));
            jsonresponse.put("message", "OK");
            jsonresponse.put("href", rest_response_url);
            jsonresponse.put("data", uidList);

            jsonstring = jsonresponse.toString(4);
        } catch (JSONException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UidResource", "getUid", 94, 0,
                        "Error converting JSONObject to JSONString", e);
            }
            // Both catch paths return an empty 500 before the header step below.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "UidResource", "getUid", 99, 0,
                        "Unexpected error occured. Please contact your server administrator.",e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        } finally {
            //If some uncontrolled exception happens, ensure the dispatch thread local variables are destroyed.
            try {
                RestRequestThreadLocal.destroy();
                Dispatch.destroyDispatchThreadData();
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {

                    XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", "UidResource", "getUid", 111, 0,
                            e.getMessage());
                }
            }
        }

        // Reached only when the try finished normally, so jsonstring holds the serialised object.
        RestUtil.addResponseHeaders(builder);
        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonstring).build();
    }

}
