/*
 * Obtains batches of unique numeric UIDs from another server in two ways. getUids sends the
 * command "Uid <count>" through InterServerTransport and wraps the deserialized list in a
 * JSONArray. sendRequest calls the primary server's REST endpoint and copies the returned "data"
 * array into a list. Both methods log failures and return null instead of throwing, so callers
 * must check for null. count is passed through as text and is never parsed or checked.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.rest.api.InternalRequestSender;
import com.pelrara.sync.admin.rest.api.RestAPIException;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConfigurationBackendDomino;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Fetches unique UIDs from other servers
 * 
 */
public class Db2UidDaoImpl
{
    /**
     * Gets count unique UIDs by sending a Uid command to a remote server
     * @param count amount of UIDs to get
     * @return results of request, or null if the command failed
     * @throws DaoException
     */
    public static JSONArray getUids(String count) throws DaoException
    {
        //make string from count
        String moveCMD = "Uid" + ' ' + count;
        List<Long> uidList = null;
        JSONArray uidArray;
        
        try
        {
        	// The Uid command is sent with a MoveUser instance as its command object, and the
        	// reply array is then deserialized and cast to a list of Long.
        	String[] responseCMD = InterServerTransport.sendRemoteTCFromServlet(moveCMD, null, new MoveUser());
        	
        	uidList = (ArrayList<Long>) InterServerTransport.responseToObject(responseCMD);
        	
        	uidArray = null;
        }
        catch(Exception e)
        {
        	if (XLog.isLoggable(XLog.SEVERE))
	        {
	            XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(), "getUids",
	                    47, 0, e.getMessage());
	        }
        	// Any transport, deserialization or cast failure is logged at SEVERE and reported to
        	// the caller only as null.
        	return null;
        }
		
        
        try
        {
            // If this conversion throws, uidArray keeps the null assigned in the first try, so the
            // caller also receives null in that case.
            uidArray = new JSONArray(uidList);

        }
        catch (JSONException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(), "getUids",
                        58, 0, e.getMessage());
            }
        }

        return uidArray;
    }

    /**
     * Requests count unique UIDs from the primary server over its REST API
     * @param primaryServer name of the primary server
     * @param count amount of UIDs to get
     * @return result list of UIDs, or null on failure
     */
    public static List<Long> sendRequest(String primaryServer, String count)
    {
    	InternalRequestSender sender = new InternalRequestSender();
        StringBuilder fullUri = new StringBuilder(128);
        
        // The primary server's host name is read from the SMTPFullHostDomain field of its server
        // document. When it is null, the error is logged but the request is still built and sent.
        String primaryHostName = ConfigurationBackendDomino.getServerDocumentField(primaryServer, "SMTPFullHostDomain");
        if(primaryHostName == null)
        {
        	if(XLog.isLoggable(XLog.SEVERE))
        	{
        		XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(),
                         "sendRequest", 75, 0, "Can not obtain hostname from primary server " + primaryServer);
        	}
        }
        
        fullUri.append("http://").append(primaryHostName).append("/api/traveler").append("/uid?").append("count")
        	.append('=').append(count);
        
        try
        {
        	JSONObject responseBody = sender.doInternalGet("12345", fullUri.toString());
        	// A missing "data" key raises JSONException. A null response body would raise an
        	// exception caught by the generic handler. Both paths end in null.
        	JSONArray data = responseBody.getJSONArray("data");

        	return new LinkedList<Long>(data);
        	 
        }
        catch (RestAPIException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
            	XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(),
                         "sendRequest", 90, 0, e.getMessage());
            }
        }
        
        catch (JSONException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
            	XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(),
                         "sendRequest", 94, 0, e.getMessage());
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
            	XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2UidDaoImpl.class.getSimpleName(),
                         "sendRequest", 98, 0, e.getMessage());
            }
        }
        
        // Reached only after one of the catches has logged a failure.
        return null;
    }
}
