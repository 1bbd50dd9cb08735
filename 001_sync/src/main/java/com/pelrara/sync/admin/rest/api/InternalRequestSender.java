/*
 * Sends JSON requests to internal REST endpoints on behalf of an organization and turns each reply
 * into a JSONObject. Each of the four public verb methods builds a fresh Wink RestClient and
 * points a Resource at the URL. It then stamps the Resource through setInternalHeaders, which
 * calls setHeader once per header and createSamlTimeout for the expiry value. After sending, every
 * verb follows the same steps: log the body, reject any status but 200, and parse the body as a
 * JSON object. No state is kept between calls, so the methods can be called in any order, and
 * getClient separately builds a client that adds basic authentication from a SaaSServerContext.
 */
package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.SaaSServerContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;
import org.apache.wink.client.handlers.ClientHandler;

public class InternalRequestSender
{
    private static final String LOGCLASS = "InternalRequestSender";

    /**
     * Issues a DELETE that carries reqEntity as its body and returns the parsed reply. A send
     * failure, a non-200 status or a body that is not a JSON object each surface as
     * RestAPIException, while a null response yields null.
     */
    public JSONObject doInternalDelete(String orgid, String requestURL, String reqEntity) throws RestAPIException
    {
        final String LOGMETHOD = "doInternalDelete";
        if (XLog.isLoggable(XLog.INFO))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 47, 0, "DELETE API request = " + requestURL + ", input = " + reqEntity);
        }

        // A new config and client are made on every call, so nothing is shared between requests or
        // threads.
        ClientConfig config = new ClientConfig();
        RestClient client = new RestClient(config);
        ClientResponse response = null;
        JSONObject jsonRsp = null;

        try
        {
            Resource resource = client.resource(requestURL);
            setInternalHeaders(resource, orgid);
            resource.contentType("application/json");
            // The generic invoke is used so that DELETE can carry an entity and still return the
            // raw ClientResponse, whose status is checked below.
            response = resource.invoke("DELETE", ClientResponse.class, reqEntity);

        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 62, 0, "Internal request to " + requestURL + " failed", e);
            }
            // Any exception raised while sending, connection errors included, is wrapped with the
            // original as its cause, so callers only have to handle RestAPIException.
            throw new RestAPIException("Internal service error", e);
        }

        // If the client hands back no response object, the status and parse steps are skipped and
        // the method returns null rather than throwing.
        if (null != response)
        {
            // Process and return the results
            String responseBody = response.getEntity(String.class);
            // The body is read and logged before the status check, so replies to failed requests
            // still show up in the log.
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 68, 0, "DELETE API response = " + responseBody);
            }

            // Only exactly 200 counts as success. A 201 or a 204 also throws, and the reply body
            // is not put into the exception.
            if (response.getStatusCode() != 200)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 71, 0, "API Request failed with response code " + response.getStatusCode());
                }
                throw new RestAPIException("Internal API processing error");
            }

            try
            {
                // Return JSONObject with server data
                jsonRsp = new JSONObject(responseBody);
            }
            catch (JSONException e)
            {
                // Reached when the body is not a JSON object, for example an empty body or a
                // top-level JSON array.
                throw new RestAPIException("Bad response data: ", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 84, 0, orgid, jsonRsp);
        }

        return jsonRsp;
    }

    /**
     * Follows the same flow as doInternalDelete but sends a GET with no body, and the JSON content
     * type is still set on the request.
     */
    public JSONObject doInternalGet(String orgid, String requestURL) throws RestAPIException
    {
        final String LOGMETHOD = "doInternalGet";
        if (XLog.isLoggable(XLog.INFO))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 98, 0, "GET API request = " + requestURL);
        }

        ClientConfig config = new ClientConfig();
        RestClient client = new RestClient(config);
        ClientResponse response = null;
        JSONObject jsonRsp = null;

        try
        {
            Resource resource = client.resource(requestURL);
            setInternalHeaders(resource, orgid);
            resource.contentType("application/json");
            // get() returns a ClientResponse, which then goes through the same null, status and
            // parse checks as the other verbs.
            response = resource.get();

        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 113, 0, "Internal request to " + requestURL + " failed", e);
            }
            throw new RestAPIException("Internal service error", e);
        }

        if (null != response)
        {
            // Process and return the results
            String responseBody = response.getEntity(String.class);
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 119, 0, "GET API response = " + responseBody);
            }

            if (response.getStatusCode() != 200)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 122, 0, "API Request failed with response code " + response.getStatusCode());
                }
                throw new RestAPIException("Internal API processing error");
            }

            try
            {
                // Return JSONObject with server data
                jsonRsp = new JSONObject(responseBody);
            }
            catch (JSONException e)
            {
                throw new RestAPIException("Bad response data: ", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 135, 0, orgid, jsonRsp);
        }

        return jsonRsp;
    }

    /**
     * Follows the same flow as doInternalDelete, sending reqEntity as the body of a POST.
     */
    public JSONObject doInternalPost(String orgid, String requestURL, String reqEntity) throws RestAPIException
    {
        final String LOGMETHOD = "doInternalPost";

        if (XLog.isLoggable(XLog.INFO))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 151, 0, "POST API request = " + requestURL + ", input = " + reqEntity);
        }

        ClientConfig config = new ClientConfig();
        RestClient client = new RestClient(config);
        ClientResponse response = null;
        JSONObject jsonRsp = null;

        try
        {
            Resource resource = client.resource(requestURL);
            setInternalHeaders(resource, orgid);
            resource.contentType("application/json");
            response = resource.post(reqEntity);

        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 166, 0, "Internal request to " + requestURL + " failed", e);
            }
            throw new RestAPIException("Internal service error", e);
        }

        if (null != response)
        {
            // Process and return the results
            String responseBody = response.getEntity(String.class);
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 172, 0, "POST API response = " + responseBody);
            }

            if (response.getStatusCode() != 200)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 175, 0, "API Request failed with response code " + response.getStatusCode());
                }
                throw new RestAPIException("Internal API processing error");
            }

            try
            {
                // Return JSONObject with server data
                jsonRsp = new JSONObject(responseBody);
            }
            catch (JSONException e)
            {
                throw new RestAPIException("Bad response data: ", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 188, 0, orgid, jsonRsp);
        }

        return jsonRsp;
    }

    /**
     * Follows the same flow as doInternalDelete, sending reqEntity as the body of a PUT.
     */
    public JSONObject doInternalPut(String orgid, String requestURL, String reqEntity) throws RestAPIException
    {
        final String LOGMETHOD = "doInternalPut";

        if (XLog.isLoggable(XLog.INFO))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 204, 0, "PUT API request = " + requestURL + ", input = " + reqEntity);
        }

        ClientConfig config = new ClientConfig();
        RestClient client = new RestClient(config);
        ClientResponse response = null;
        JSONObject jsonRsp = null;

        try
        {
            Resource resource = client.resource(requestURL);
            setInternalHeaders(resource, orgid);
            resource.contentType("application/json");
            response = resource.put(reqEntity);

        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 219, 0, "Internal request to " + requestURL + " failed", e);
            }
            throw new RestAPIException("Internal service error", e);
        }

        if (null != response)
        {
            // Process and return the results
            String responseBody = response.getEntity(String.class);
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 225, 0, "PUT API response = " + responseBody);
            }

            if (response.getStatusCode() != 200)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 228, 0, "API Request failed with response code " + response.getStatusCode());
                }
                throw new RestAPIException("Internal API processing error");
            }

            try
            {
                // Return JSONObject with server data
                jsonRsp = new JSONObject(responseBody);
            }
            catch (JSONException e)
            {
                throw new RestAPIException("Bad response data: ", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.rest.api", LOGCLASS, LOGMETHOD, 241, 0, orgid, jsonRsp);
        }

        return jsonRsp;
    }

    /**
     * Set internal headers for customer or user context
     */
    protected void setInternalHeaders(Resource resource, String orgid)
    {
        // Content-Type is set here as a raw header, and every caller also calls contentType after
        // this method returns, so the same value is applied twice.
        setHeader(resource, "Content-Type", "application/json");

        // The customer and user headers both receive the same orgid value, and a null orgid is
        // passed straight through to setHeader.
        setHeader(resource, "X-DominoCustomerID", orgid);
        setHeader(resource, "X-DominoUserID", orgid);

        // Both roles travel as one comma-separated header value, not as repeated headers.
        String roles = "CustomerAdministrator,SCNServer";
        setHeader(resource, "X-DominoRole", roles);

        setHeader(resource, "X-DominoMail", "service-account@mail.example");

        // The expiry is recomputed on every request, so each request carries a timestamp one year
        // past its own send time.
        String samTO = createSamlTimeout();
        setHeader(resource, "X-DominoSAMLTO", samTO);

        // The server name is Base64-encoded from its bytes in the platform default charset, which
        // is what getBytes() uses when given no argument.
        String server = Base64.encode(DominoConfig.getServerName().getBytes());
        setHeader(resource, "X-DominoDN", server);
    }

    protected void setHeader(Resource resource, String key, String value)
    {
        // Each value is passed as a one-element array, so each call supplies exactly one value for
        // the header name.
        resource.header(key, new String[] { value });
        // At FINE level every header is logged together with its value, the identity headers
        // included.
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin.rest.api", LOGCLASS, "setHeader", 278, 0, "Set header = " + key + ", value = " + value);
        }
    }

    // SAML timeout one year from now
    private String createSamlTimeout()
    {
        // This adds 365 days, which is one year ahead except across a leap day, where it lands one
        // calendar day short of the same date next year.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 365);
        Date date = cal.getTime();
        // SSSSSS pads milliseconds to six digits, so 123 ms prints as 000123. Z is a literal
        // letter, and the time fields use the JVM default time zone because no zone is set on the
        // format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ENGLISH);
        String samlTimeout = dateFormat.format(date).replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
        return samlTimeout;
    }

    /**
     * Builds a client for the given server context. Basic authentication is attached only when the
     * context has a username; otherwise the config carries no handlers and requests go out without
     * credentials.
     */
    RestClient getClient(SaaSServerContext context)
    {
        ClientConfig config = new ClientConfig();

        String username = context.getUsername();
        if (username != null)
        {
            BasicAuthSecurityHandler basHandler = new BasicAuthSecurityHandler();
            basHandler.setUserName(username);
            // The password is taken as given, so a null password paired with a non-null username
            // is handed to the handler unchanged.
            basHandler.setPassword(context.getPassword());
            config.handlers(new ClientHandler[] { basHandler });
        }

        return new RestClient(config);
    }
}
