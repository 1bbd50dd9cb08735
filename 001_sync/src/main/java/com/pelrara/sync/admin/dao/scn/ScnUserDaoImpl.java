/*
 * Fetches user records through REST proxy calls, turns the JSON pages that come back into User
 * objects, and sorts and pages list results. getAllUsers sends one GET whose answer is keyed by
 * server name, while getUser sends one GET to the single server chosen for the user and
 * organization. Both need setUriInfo first and pass on the headers from setHttpHeaders. Each page
 * with a bad code or no "data" goes through checkPartialResponse, which either flags the
 * thread-local REST context as partial or throws. getUsersMaxRows reads the total count left by
 * the last getAllUsers call on the same instance.
 */
package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestAPIException;
import com.pelrara.sync.admin.rest.api.RestRequestSender;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ScnUserDaoImpl implements ScnUserDao {

    /**
     * Source of the proxied request URI; getAllUsers and getUser throw a code-500
     * UsersDaoException while it is null.
     */
    private UriInfo uriInfo;
    /**
     * Passed unchanged to every RestRequestSender.doGet call.
     */
    private HttpHeaders headers;

    /**
     * Count of users parsed by the last getAllUsers, taken before paging so callers can report the
     * full total; with 250 users and limit=50 it holds 250. It is assigned only after parsing
     * succeeds, so a failed call leaves the previous value.
     */
    private int userCount;

    @Override
    public List<User> getAllUsers(MultivaluedMap<String, String> queryParams, long orgId) throws UsersDaoException {
        List<User> users = new ArrayList<User>();
        try {
            if (null == uriInfo) {
                UsersDaoException ude = new UsersDaoException("No request URI set.");
                ude.setErrCode(500);
                throw ude;
            }

             // The incoming URI is rewritten before sending; the reply maps each server name to
             // that server's list of JSON pages.
             String requestURI = ScnDaoImplUtil.getModifiedRequestURI(uriInfo);

             RestRequestSender sender = new RestRequestSender();
             Map<String, List<JSONObject>> response = sender.doGet(requestURI, headers);
             // false selects parseUsersJSON, which expects "data" to be an array on each page.
             convertToUsers(response, users, false);
             // Total count before sorting and paging
             userCount = users.size();
             // Sorting runs on the merged list from all servers before slicing, so each page is
             // cut from one overall order rather than per server.
             sortUsers(queryParams, users);
             // Replaces the list with the requested slice only when both start and limit are
             // present.
             users = restrictedList(queryParams, users);

            return users;
        } catch (RestAPIException re) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "getAllUsers", 79, 0, "Error collecting data from all the servers in the pool.", re);
            }
            String errMsg = "";
            int    errCode = 0;
            // Only the too-large case keeps the REST error's own code; every other REST failure is
            // reported as 500.
            if(AdminConstants.ERROR_ENTITY_TOO_LARGE == re.getErrCode())
            {
                errMsg  = MsgResource.getApiMessage(APIMsgID.API_TOO_MANY_RECORDS, RestUtil
                        .getLocaleFromHttpHeader(), Configuration.NTS_MDM_API_MAX_RECORDS.getLong());
                errCode = re.getErrCode();
            }
            else
            {
                errMsg = MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN, RestUtil
                                                  .getLocaleFromHttpHeader());
                errCode = 500;
            }

            UsersDaoException ude = new UsersDaoException(errMsg);
            ude.setErrCode(errCode);
            throw ude;

        } catch (UsersDaoException ude) {
            // We do not want to wrap these again.
            throw ude;
        } catch (JSONException jse) {
            // Malformed JSON from any page lands here and is reported as a generic 500.
            UsersDaoException ude = new UsersDaoException(jse.getMessage());
            ude.setErrCode(500);
            throw ude;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "getAllUsers", 111, 0, "Error getting all users ", e);
            }
            UsersDaoException ude = new UsersDaoException(e.getMessage());
            ude.setErrCode(500);
            throw ude;
        }

    }

    /**
     * Servers whose page list is empty are skipped. isSingleUser picks object-shaped "data"
     * parsing over array-shaped parsing.
     */
    private void convertToUsers(Map<String, List<JSONObject>> response, List<User> users, boolean isSingleUser) throws UsersDaoException,
            JSONException {

        for (String serverName : response.keySet()) {
            if (response.get(serverName).size() > 0) {

                List<JSONObject> pages = response.get(serverName);
                if (isSingleUser) {
                    parseUserJSON(pages, users, serverName);
                } else {
                    parseUsersJSON(pages, users, serverName);
                }
            }
        }
    }

    /*
     * If partial results feature is not on then throw an exception, consuming service can handle it appropriately else log and just return.
     */
    private void checkPartialResponse(String serverName, JSONObject page) throws JSONException, UsersDaoException {
        // With the feature on, the bad page is only logged and the request context is marked
        // partial, so users parsed from other pages are still returned. With it off, the page's
        // "message" and its "code" (read with optInt) become the thrown exception, which ends the
        // whole call.
        if (Gatekeeper.API_PARTIAL_RESULTS.isFeatureEnabled()) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "checkPartialResponse", 158, 0, "Error retrieving users from server: " + serverName
                        + ", setting partial response.\n Response is" + page.toString(4));
            }
            RestRequestThreadLocal.getTravelerRestContext().setPartial(true);
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "checkPartialResponse", 164, 0, "Error retrieving users from server: " + serverName
                        + " \n Response is" + page.toString(4));
            }
            UsersDaoException ude = new UsersDaoException("Incorrect data format received from server. " + page.getString("message"));
            ude.setErrCode(page.optInt("code"));
            throw ude;
        }
    }

    /**
     * A page counts as good when its "code" is 200 or 0; any other code goes to
     * checkPartialResponse.
     */
    private void parseUsersJSON(List<JSONObject> pages, List<User> users, String serverName) throws JSONException, UsersDaoException {
        for (JSONObject page : pages) {
            try {
                if (page.optInt("code") == 200 || page.optInt("code") == 0) {
                    // Starting with an empty array lets the loop below add nothing when "data" is
                    // absent and partial results are allowed.
                    JSONArray entries = new JSONArray();
                    if (page.has("data")) {
                        entries = page.getJSONArray("data");
                    } else {
                        checkPartialResponse(serverName, page);
                    }

                    Iterator<JSONObject> usrs = entries.listIterator();
                    while (usrs.hasNext()) {
                        JSONObject user = usrs.next();
                        addToGrandList(user, users);
                    }
                } else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException jse) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "parseUsersJSON", 209, 0,
                            "Error converting JSONUser to Java based User DTO. " + jse.getMessage());
                }
                throw jse;
            }
        }
    }

    /**
     * Same page checks as parseUsersJSON, but "data" is a single object. An empty object adds
     * nothing, so an unknown user yields an empty list rather than an error.
     */
    private void parseUserJSON(List<JSONObject> pages, List<User> users, String serverName) throws JSONException, UsersDaoException {
        for (JSONObject page : pages) {
            try {
                if (page.optInt("code") == 200 || page.optInt("code") == 0) {
                    if (page.has("data")) {
                        JSONObject user = page.getJSONObject("data");
                        if (!user.isEmpty()) {
                            addToGrandList(user, users);
                        }

                    } else {
                        checkPartialResponse(serverName, page);
                    }
                } else {
                    checkPartialResponse(serverName, page);
                }
            } catch (JSONException jse) {

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "parseUserJSON", 245, 0,
                            "Error converting JSONUser to Java based User DTO. " + jse.getMessage());
                }
                throw jse;
            }
        }
    }

    /**
     * Both "username" and "user_state" are required, and user_state arrives as a string that is
     * parsed to an int ("1" gives 1). A non-numeric value throws NumberFormatException, which is
     * not caught here and reaches the callers' generic handler as a 500.
     */
    private void addToGrandList(JSONObject user, List<User> users) throws JSONException {
        User usr = new User();
        try {
            usr.setUsername(user.getString("username"));
            usr.setUstate((Integer.parseInt(user.getString("user_state"))));
            // The user is added only after both fields are set, so a failing entry never appears
            // half-filled in the list.
            users.add(usr);
        } catch (JSONException jse) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "addToGrandList", 270, 0, "Error coverting user from JSONUser to User for user "
                        + usr.toString() + " " + jse.getMessage());
            }
            throw jse;

        }

    }

    @Override
    public List<User> findUsers(MultivaluedMap<String, String> queryParams, long orgId) throws UsersDaoException {
        // Performs the same fetch, sort and paging as getAllUsers, including updating the count
        // returned by getUsersMaxRows.
        return getAllUsers(queryParams, orgId);
    }

    @Override
    public List<User> getUser(String userid, boolean exact, long orgId) throws UsersDaoException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "getUser", 286, 0, userid, exact, orgId);
        }
        List<User> users = new ArrayList<User>();
        try {
            if (null == uriInfo) {
                UsersDaoException ude = new UsersDaoException("No request URI set.");
                ude.setErrCode(500);
                throw ude;
            }

            // The target server is looked up from the user id and org id, and the proxy link to it
            // carries the user id. The single-server doGet returns that server's pages directly,
            // with no map by server name.
            String saasServer = DominoUtil.getSAASServer(userid, Long.toString(orgId));
            String requestURI = ScnDaoImplUtil.getAbsoluteProxyLink(uriInfo, uriInfo.getPath(false), userid);
            RestRequestSender sender = new RestRequestSender();
            List<JSONObject> response = sender.doGet(saasServer, requestURI, headers);
            // Adds one user per good page whose "data" object is non-empty, so the result is
            // normally zero or one user.
            parseUserJSON(response, users, saasServer);
            return users;
        } catch (RestAPIException re) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "getUser", 306, 0, "Error collecting data from all the servers in the pool.", re);
            }
            UsersDaoException ude = new UsersDaoException(MsgResource.getApiMessage(APIMsgID.API_GENERAL_SCN_SERVER_DOWN, RestUtil.getLocaleFromHttpHeader()));
            ude.setErrCode(500);
            throw ude;
        } catch (UsersDaoException ude) {
            // Unlike getAllUsers, this builds a new exception with the same message and code,
            // dropping the original stack trace.
            UsersDaoException ude1 = new UsersDaoException(ude.getMessage());
            ude1.setErrCode(ude.getErrCode());
            throw ude1;
        }  catch (JSONException jse) {
            UsersDaoException ude = new UsersDaoException(jse.getMessage());
            ude.setErrCode(500);
            throw ude;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "getUser", 326, 0, "Error getting user detail for user " + userid, e);
            }
            UsersDaoException ude = new UsersDaoException(e.getMessage());
            ude.setErrCode(500);
            throw ude;
        }
    }

    @Override
    public long getUsersMaxRows() {
        // Reflects only the last getAllUsers or findUsers on this instance; it is 0 if neither has
        // run.
        return userCount;
    }

    @Override
    public void setHttpHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    @Override
    public HttpHeaders getHttpHeaders() {
        return headers;
    }

    @Override
    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public UriInfo getUriInfo() {
        return uriInfo;
    }

    /**
     * Defaults to ascending by username. Only the exact strings "ASC" and "DESC" sort anything, so
     * "desc" in lower case leaves the merged server order. DESC sorts ascending and then reverses
     * the list.
     */
    private void sortUsers(MultivaluedMap<String, String> queryParams, List<User> users) throws Exception {

        String sortOrder = "ASC";
        String columnName = "username";

        if (null != queryParams) {
            if (queryParams.containsKey("sortOrder")) {
                sortOrder = queryParams.getFirst("sortOrder");
            }
            if (queryParams.containsKey("sortFields")) {
                columnName = queryParams.getFirst("sortFields");
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "sortUsers", 384, 0, "Sorting users in " + sortOrder + " order by columname =  " + columnName);
        }

        if ("ASC".equals(sortOrder)) {
            sortUsersByColumnName(users, columnName);
        } else if ("DESC".equals(sortOrder)) {
            sortUsersByColumnName(users, columnName);
            Collections.reverse(users);
        }

    }

    /**
     * Null users sort first. Any exception thrown during the sort is logged and swallowed, so the
     * listing still returns.
     */
    private void sortUsersByColumnName(List<User> users, final String columnName) {
        try {
            Collections.sort(users, new Comparator<User>() {

                @Override
                public int compare(User u1, User u2) {

                    if (null == u1) {
                        if (null == u2) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else if (null == u2) {
                        return 1;
                    }

                    // columnName can be null when sortFields is present but has no value, which
                    // falls back to a null-tolerant, case-insensitive username compare.
                    if (columnName != null) {
                        if ("username".equals(columnName)) {
                            // This branch does not guard against a null username; such a failure
                            // ends in the catch below.
                            return u1.getUsername().compareToIgnoreCase(u2.getUsername());
                        } else if ("ustate".equals(columnName)) {
                            // ustate is compared as text, so 10 sorts before 9 because "10" < "9".
                            return Integer.toString(u1.getUstate()).compareTo(Integer.toString(u2.getUstate()));
                        }  else if ("fmailserver".equals(columnName)) {
                            return RestUtil.compareNullStrings(u1.getFmailserver(), u2.getFmailserver());
                        } else if ("fmailfile".equals(columnName)) {
                            return RestUtil.compareNullStrings(u1.getFmailfile(), u2.getFmailfile());
                        }

                    } else {

                        if (null == u1.getUsername()) {
                            if (null == u2.getUsername()) {
                                return 0;
                            } else {
                                return -1;
                            }
                        } else if (null == u2.getUsername()) {
                            return 1;
                        }

                        return u1.getUsername().compareToIgnoreCase(u2.getUsername());
                    }

                    // Any unrecognized column makes every pair compare equal, and the list keeps
                    // its merged order.
                    return 0;
                }
            });
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "sortUsersByColumnName", 464, 0, "Exception sorting users, so the users will be left unsorted", e);
            }
        }
    }

    /**
     * Requires both start and limit; either one alone returns the full list. Non-numeric values
     * throw NumberFormatException, which getAllUsers reports as 500. For start=20 and limit=10,
     * both ints go to RestUtil.limitedList with the sorted list.
     */
    private List<User> restrictedList(MultivaluedMap<String, String> queryParams, List<User> users) throws Exception {

        if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
            int start = Integer.parseInt(queryParams.getFirst("start"));
            int limit = Integer.parseInt(queryParams.getFirst("limit"));
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnUserDaoImpl", "restrictedList", 476, 0, "Restricting users data using start = " + start + " and limit = " + limit);
            }
            return RestUtil.limitedList(start, limit, users);
        } else {
            return users;
        }
    }

}
