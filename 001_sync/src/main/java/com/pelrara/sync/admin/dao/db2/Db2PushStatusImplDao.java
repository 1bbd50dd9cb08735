/*
 * Fetches push-status records for the admin REST layer. Query parameters become one
 * space-separated command, which is sent to a server through InterServerTransport, and the reply
 * is deserialized into a PushStatus. getPushStatusInfo does this round trip and turns every
 * non-success return code into a PushStatusException that carries a numeric code for the caller.
 * getPushStatusInfoToArray calls it and flattens the result into a JSON array with a fixed key
 * set, plus the total size. The class holds no fields, so each call works only on its own
 * arguments.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.Push;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.PushStatusException;
import com.pelrara.sync.admin.dto.PushStatus;
import com.pelrara.sync.admin.dto.PushStatusInfo;
import com.pelrara.sync.admin.dto.PushStatusJSON;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.logging.XLog;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class Db2PushStatusImplDao
{
    /**
     * Returns the deserialized PushStatus or throws PushStatusException. Codes 1–7 mean the
     * command reported an error, and 100–102 mean the command is still running, timed out or had
     * bad syntax. Code 2 is also used when a user was named but nothing came back. Code 500 covers
     * everything else, including transport and parsing failures.
     */
    public static PushStatus getPushStatusInfo(MultivaluedMap<String, String> queryParams, UriInfo uriInfo) throws DaoException, PushStatusException
    {
        // All four stay null when queryParams is null, which yields the default command "apiStatus
        // 1 1 ".
        String page = null, pm = null, user = null, device = null;

        if (null != queryParams)
        {
            page = queryParams.getFirst("page");
            pm = queryParams.getFirst("pm");
            // Only username and deviceid arrive Base64-encoded and are decoded through RestUtil;
            // page and pm are used as sent.
            user = RestUtil.getBase64Decoded(uriInfo, queryParams.getFirst("username"));
            device = RestUtil.getBase64Decoded(uriInfo, queryParams.getFirst("deviceid"));
        }
        // Command layout is "apiStatus <page> <pm>", followed by "<device or *> <user>" only when
        // a user is given. Example: no page, pm=25, username decodes to user1, no deviceid gives
        // "apiStatus 1 25 * user1". Without a user, any device is dropped.
        StringBuilder sb = new StringBuilder(50);
        sb.append("apiStatus").append(' ');
        // A missing or empty page defaults to 1; pm gets the same treatment below.
        if ((null == page) || (page.isEmpty()))
        {
            sb.append("1 ");
        }
        else
        {
            sb.append(page).append(' ');
        }
        if ((null == pm) || (pm.isEmpty()))
        {
            sb.append("1 ");
        }
        else
        {
            sb.append(pm).append(' ');
        }
        if ((null != user) && (!user.isEmpty()))
        {
            // "*" fills the device slot so that the user name always stays in the fourth position.
            if ((null == device) || (device.isEmpty()))
            {
                sb.append("* ").append(user);
            }
            else
            {
                sb.append(device).append(' ').append(user);
            }
        }
        PushStatus pushStatus = null;
        try
        {
            // response[0] holds the numeric return code; the whole array is later handed to
            // responseToObject for the payload.
            String[] response = InterServerTransport.sendRemoteTCFromServlet(sb.toString(), null, new Push());
            // A non-numeric code throws NumberFormatException, which lands in the generic catch
            // and becomes code 500.
            int ret = Integer.parseInt(response[0]);

            // 13 means the request completed
            if (AbstractAddinCommand.MESSAGE_BYTE_ARRAY_STRING != ret)
            {
                // Checks run in order and the first match throws; a code matching none of them
                // falls through to 500.
                if (AbstractAddinCommand.ERR_INCORRECT_USAGE == ret)
                {
                    throw new PushStatusException("Incorrect usage of the parameters.", 1);
                }
                if (AbstractAddinCommand.ERR_BAD_USER == ret)
                {
                    throw new PushStatusException("Could not find the specified user.", 2);
                }
                if (AbstractAddinCommand.ERR_NO_DEVICES == ret)
                {
                    throw new PushStatusException("Specified device is invalid or does not exist.", 3);
                }
                if (AbstractAddinCommand.ERR_COMMAND_FAILURE == ret)
                {
                    throw new PushStatusException("Traveler command failed.", 4);
                }
                if (AbstractAddinCommand.ERR_UNEXPECTED_EXCEPTION == ret)
                {
                    throw new PushStatusException("Unexpected exception occurred processing the request.", 5);
                }
                if (AbstractAddinCommand.ERR_BLOCKED_BY_OTHER_ACTION == ret)
                {
                    throw new PushStatusException("Action blocked by another action.", 6);
                }
                if (AbstractAddinCommand.ERR_AMBIGUOUS_USER == ret)
                {
                    throw new PushStatusException("Username specified in the request is ambigious (multiple matches)",
                            7);
                }
                if (AdminConstants.ERROR_CMD_RUNNING == ret)
                {
                    throw new PushStatusException("Request is taking longer than expected. Please wait and refresh the page.",
                            100);
                }
                if (AdminConstants.ERROR_CMD_TIMEOUT == ret)
                {
                    throw new PushStatusException("Request has timed out. Please retry again.", 101);
                }
                if (AdminConstants.ERROR_CMD_SYNTAX == ret)
                {
                    throw new PushStatusException("Invalid Command syntax specified", 102);
                }
                throw new PushStatusException("Unexpected exception", 500);
            }
            // The cast assumes the payload is a PushStatus; any other type raises
            // ClassCastException, which is reported as code 500.
            pushStatus = (PushStatus) InterServerTransport.responseToObject(response);
        }
        catch (PushStatusException e)
        {
            // This catch must stay ahead of the Exception catch so that the codes chosen above
            // reach the caller unchanged instead of being rewrapped as 500.
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", Db2PushStatusImplDao.class.getSimpleName(), "getPushStatusInfo",
                        147, 0, e);
            }
            throw e;
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", Db2PushStatusImplDao.class.getSimpleName(), "getPushStatusInfo",
                        152, 0, e);
            }
            // Only the message is carried over; the original exception is logged above but not
            // attached as a cause.
            throw new PushStatusException(e.getMessage(), 500);
        }
        // A success code with no payload is reported as user-not-found (2) when a user was named,
        // otherwise as a general failure (500).
        if (null == pushStatus)
        {
            if ((null != user) && (!user.isEmpty()))
                throw new PushStatusException("Could not find the specified user.", 2);
            throw new PushStatusException("Push Status Information request failed.", 500);
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", Db2PushStatusImplDao.class.getSimpleName(), "getPushStatusInfo", 166, 0,
                    "Push status list size=" + pushStatus.getPsi().size(), "Push total size=" + pushStatus.getTotalSize());
        }
        return pushStatus;
    }

    /**
     * Exceptions from getPushStatusInfo propagate unchanged. Each PushStatusInfo becomes one
     * JSONObject in list order. totalSize is copied from the PushStatus, not taken from the array
     * length, so it can exceed the number of entries.
     */
    @SuppressWarnings("unchecked")
    public static PushStatusJSON getPushStatusInfoToArray(UriInfo uriInfo, MultivaluedMap<String, String> queryParams) throws DaoException, JSONException,
            PushStatusException
    {
        PushStatus ps = getPushStatusInfo(queryParams, uriInfo);
        List<PushStatusInfo> pushSet = ps.getPsi();
        JSONArray pushArray = new JSONArray();
        // A null list and an empty list both produce an empty array, and the total size is still
        // reported.
        if ((null == pushSet) || (pushSet.isEmpty()))
        {
            // Return an empty array
            return new PushStatusJSON(pushArray, ps.getTotalSize());
        }

        JSONObject jo = null;
        for (PushStatusInfo psi : pushSet)
        {
            jo = new JSONObject();
            jo.put("username", psi.getUsername());
            jo.put("deviceid", psi.getDeviceId());
            jo.put("pending_sync", psi.getPendingSync());
            jo.put("push_enabled", psi.getPushEnabled());
            jo.put("notification_type", psi.getNotificationType());

            // Manufacturer Address field must be present always.
            // If absent must be json null or empty string.
            String manuAddr = psi.getManufacturerAddress();
            jo.put("manufacturer_address", manuAddr);
            // The provider id is blanked whenever the address is null or empty, so it never
            // appears without an address. Example: address "" with provider "x" still emits "".
            if ((null == manuAddr) || (manuAddr.isEmpty()))
            {
                jo.put("manufacturer_provider_id", "");
            }
            else
            {
                jo.put("manufacturer_provider_id", psi.getManufacturerProviderId());
            }
            jo.put("applications_to_synchronize", psi.getApplToSync());
            jo.put("change_flags", psi.getChangeFlags());
            jo.put("connection", psi.getConnection());
            jo.put("connection_time", psi.getConnectionTime());
            jo.put("offline_time", psi.getOfflineTime());
            jo.put("last_message_received", psi.getLastMessageRec());
            jo.put("last_message_sent", psi.getLastMessageSent());
            jo.put("last_sync_time", psi.getLastSyncTime());
            pushArray.add(jo);
        }
        return new PushStatusJSON(pushArray, ps.getTotalSize());
    }
}
