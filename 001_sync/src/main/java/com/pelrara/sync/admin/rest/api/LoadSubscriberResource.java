/*
 * Exposes a PUT endpoint that loads one subscriber, named by the subscriber query parameter,
 * through Db2MoveDaoImpl.loadSubscriber. putLoad first checks the request headers with RestUtil
 * and records an API statistic. It then validates the id with validateSubscriber and reports the
 * outcome as a JSON body. Per-request thread data is cleared on every exit.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.dao.db2.Db2MoveDaoImpl;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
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

@Workspace(workspaceTitle = "IBM Traveler REST Service", collectionTitle = "Traveler Load Subscriber")
@Path("/traveler/loadsubscriber/")
public class LoadSubscriberResource
{

    boolean xpageAgent = false;

    /**
     * The JAX-RS runtime injects the current request's headers here, and they are passed to both
     * the header validation and the statistics call.
     */
    @Context
    private HttpHeaders httpHeaders;

    /**
     * Load Subscriber
     *
     * Implements PUT method that loads the subscriber given by the "subscriber" query parameter
     */
    @PUT
    public Response putLoad(@Context UriInfo uriInfo, @HeaderParam("X-DominoCustomerID") String organizationId)
    {
        String jsonEntity = null;
        JSONObject jsonresponse = new JSONObject();
        Response.ResponseBuilder builder = Response.ok();
        String rest_response_url = RestUtil.getAbsoluteLink(uriInfo, uriInfo.getPath(false));

        try
        {
            //Greenzone validation
            Response resp = RestUtil.validateGreenZoneHeaders(httpHeaders, organizationId);
            // A non-null result is a ready-made rejection and is returned as is; the finally block
            // still clears thread data.
            if (null != resp)
            {
                return resp;
            }

            // The statistic is recorded only after header validation passes, so rejected requests
            // are not counted.
            RestUtil.incrementApiStat("Get.Move", uriInfo, organizationId, httpHeaders);

            // Passing false leaves the values undecoded, so a percent-encoded id such as %31 fails
            // the digit check.
            MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters(false);

            String subscriberId = queryParams.getFirst("subscriber");

            jsonresponse.put("href", rest_response_url);
            RestUtil.addResponseHeaders(builder);

            // Validation failures still use the ok() builder, so the HTTP status is 200 and the
            // 400 appears only in the JSON code field.
            if (null == subscriberId || subscriberId.isEmpty())
            {
                jsonresponse.put("code", 400);
                jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_REQUIRED"));
                jsonEntity = jsonresponse.toString(4);

                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
            }

            if (!validateSubscriber(subscriberId))
            {
                jsonresponse.put("code", 400);
                jsonresponse.put("message", MsgResource.getMessage("API_MOVE_SUBSCRIBER_INVALID", subscriberId));
                jsonEntity = jsonresponse.toString(4);

                return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
            }

            Db2MoveDaoImpl.loadSubscriber(subscriberId);

            jsonresponse.put("code", 200);
            jsonresponse.put("message", "OK");
            jsonEntity = jsonresponse.toString(4);
        }
        catch (JSONException je)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "LoadSubscriberResource", "putLoad", 96, 0, "Error converting JSONObject to JSONString", je);
            }
            // Both catch blocks return a 500 with no entity, and the cause is logged only at
            // FINEST.
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.rest.api", "LoadSubscriberResource", "putLoad", 101, 0, "Unexpected error occured. Please contact your server administrator.", e);
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        finally
        {
            // This runs on every exit, early returns included, so thread-local request and
            // dispatch data are cleared before the thread serves another request.
            RestRequestThreadLocal.destroy();
            Dispatch.destroyDispatchThreadData();
        }

        return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity).build();
    }

    /**
     * Accepts only a whole string of ASCII digits up to 40 characters long. For example, 12345
     * passes, 12a45 fails, and a 41-digit id fails on length. The caller has already rejected null
     * and empty values.
     */
    private boolean validateSubscriber(String subscriber)
    {
        //Digits only, at most 40 characters
        return subscriber.matches("[0-9]+") && subscriber.length() <= 40;
    }
}
