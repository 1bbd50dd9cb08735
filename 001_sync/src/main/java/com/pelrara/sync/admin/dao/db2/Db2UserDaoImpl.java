/*
 * Reads user lists for one organization from DB2 through AdminUsersSelect and counts matching rows
 * through the Select*Count queries. getAllUsers, findUsers and getUser each store the
 * organization, username pattern and exact flag in instance fields before fetching; getAllUsers
 * also clears the stored search field and value, and findUsers sets them. All three then replace
 * each returned user's name and mail server with DominoUtil's abbreviated forms. getUsersMaxRows
 * takes no arguments and builds its count only from those stored fields, so it must follow the
 * listing call whose total it reports, on the same instance, with no other listing call in
 * between. Fetch errors become UsersDaoException with an error code, while count errors become -1.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.UserDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.db.AdminUsersSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectUsersCount;
import com.pelrara.sync.db.queries.SelectUsersMFCount;
import com.pelrara.sync.db.queries.SelectUsersMSCount;
import com.pelrara.sync.db.queries.SelectUsersStateCount;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.NotesException;

/**
 * Data Access class for users using DB2 as the source.
 */
public class Db2UserDaoImpl implements UserDao {

    /**
     * Username pattern from the last listing call; getUsersMaxRows rewrites it in place, so a
     * second count without a new listing wraps it again, for example abc becomes %abc% and then
     * %%abc%%.
     */
    private String username;

    /**
     * Whether username and search values are used as given instead of being wrapped in '%'
     * wildcards; false when no parameters are supplied.
     */
    private boolean exact = false;

    /**
     * Set by findUsers and cleared by getAllUsers; getUser leaves it, so a count after getUser
     * still uses the last search field.
     */
    private String field;

    /**
     * Search value from findUsers, canonicalized when the field is username and the value contains
     * '/'; null after getAllUsers.
     */
    private String query;

    /**
     * Organization the next count is restricted to; each listing method overwrites it with its
     * orgId argument.
     */
    private long orgID = 0;

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.UserDao#getAllUsers(javax.ws.rs.core.MultivaluedMap, long)
     */
    @Override
    public List<User> getAllUsers(MultivaluedMap<String, String> queryParams,
            long orgId) throws UsersDaoException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2UserDaoImpl",
                    "getAllUsers", 63, 0);
        }
        
        orgID = orgId;
        // Clearing field and query sends the following getUsersMaxRows down the overall-count
        // branch instead of reusing a previous search.
        field = null;
        query = null;
        try {
            if (null != queryParams) {
                // get query parameters
                username          = queryParams.getFirst("username");
                // Any value other than a case-insensitive "true", including a missing parameter,
                // leaves exact false.
                exact             = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            }

            List<User> users = null;
            // With no parameters, all users of the organization are returned with the default
            // sort, start and limit, and the stored username is cleared.
            if (null == queryParams) {
                username            = null;
                exact               = false;
                // The "%%" pattern matches every name; the sort column is fixed to username, and
                // the search value is null with username as the search field.
                users = AdminUsersSelect.getArray("%%",
                        "username",
                        Db2DaoImplUtil.validateSortOrder(null),
                        Db2DaoImplUtil.validateStartIndex(null),
                        Db2DaoImplUtil.validateLimit(null),
                        null,
                        "username",
                        exact,
                        orgId);
            }
            else {
                // The raw username parameter goes to the query; an absent sortFields falls back to
                // username before validateUsersVColName checks it, and sort order, start and limit
                // each pass through their validators.
                users = AdminUsersSelect.getArray(queryParams.getFirst("username"),
                        Db2DaoImplUtil.validateUsersVColName((queryParams.getFirst("sortFields") == null) ?
                                "username" : queryParams.getFirst("sortFields")),
                        Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")),
                        Db2DaoImplUtil.validateStartIndex(queryParams.getFirst("start")),
                        Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),
                        null,
                        "username",
                        exact,
                        orgId);
            }
            // abbreviate the names of the returned users
            for (User user : users) {
                // abbreviated user name
                String abbrevname = DominoUtil
                        .getAbbreviatedUserName(user.getUsername());
                user.setUsername(abbrevname);

                // abbreviated mail fserver
                String abbrevMailServer =
                        DominoUtil.getAbbreviatedName(user.getFmailserver());
                // The mail server goes through getAbbreviatedName, not the user-name variant used
                // for the username above.
                user.setFmailserver(abbrevMailServer);
            }
            return users;
        } catch (PersistenceException e) {
            // SQL and Notes failures both map to error code 500; the cause is kept on the new
            // exception, and logging happens only at FINEST.
            UsersDaoException ude = new UsersDaoException(
                    "SQL error occured while fetching users from the database: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getAllUsers", 109, 0,
                        "SQL error occured while fetching users from the database: ", e);
            }
            throw ude;
        } catch (NotesException e) {
            UsersDaoException ude = new UsersDaoException(
                    "Error processing Notes formula: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", 
                        "getAllUsers", 116, 0,
                        "Error processing Notes formula: ", e);
            }
            throw ude;
        } catch (DaoException e) {
            // A DaoException keeps its own message and error code rather than being forced to 500.
            UsersDaoException ude = new UsersDaoException(e.getMessage(), e);
            ude.setErrCode(e.getErrCode());
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", 
                        "getAllUsers", 123, 0,
                        "Syntax error occurred: ", e);
            }
            throw ude;
        } catch (Exception e) {
            // Comes last so the specific handlers above take precedence; catching Exception also
            // turns runtime failures such as a NullPointerException into a 500 UsersDaoException.
            UsersDaoException ude = new UsersDaoException(
                    "Unexpcted error occured while preparing list of all users: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", 
                        "getAllUsers", 131, 0,
                        "Unexpcted error occured while preparing list of all users: ", e);
            }
            throw ude;
        }

    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.UserDao#findUsers(javax.ws.rs.core.MultivaluedMap, long)
     */
    @Override
    public List<User> findUsers(MultivaluedMap<String, String> queryParams,
            long orgId) throws UsersDaoException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2UserDaoImpl",
                    "findUsers", 149, 0);
        }
        
        orgID = orgId;
        // Unlike getAllUsers, queryParams is used without a null check, so a null map ends in the
        // final catch as a 500 UsersDaoException.
        try {
            // get query parameters
            username  = queryParams.getFirst("username");
            exact     = "true".equalsIgnoreCase(queryParams.getFirst("exact"));
            field     = queryParams.getFirst("searchField");
            query     = queryParams.getFirst("search");
            // The field test ignores case, so searchField=USERNAME also canonicalizes; a null
            // searchField, or a null search with this field, throws NullPointerException and ends
            // in the 500 handler.
            if (field.equalsIgnoreCase("username")) {
                // Convert to canonical form username only
                if (!query.isEmpty() && query.contains("/")) {
                  username = DominoUtil.getCanonicalizedUserName(username);
                  query = DominoUtil.getCanonicalizedUserName(query);
                }
            }

            // The query receives the raw username parameter, not the canonicalized one stored
            // above, while query and field carry the search; getUsersMaxRows later counts with the
            // stored values.
            List<User> users = AdminUsersSelect.getArray(queryParams
                    .getFirst("username"),
                    Db2DaoImplUtil.validateUsersVColName((queryParams
                            .getFirst("sortFields") == null) ? "username"
                            : queryParams.getFirst("sortFields")),
                    Db2DaoImplUtil.validateSortOrder(queryParams
                            .getFirst("sortOrder")),
                    Db2DaoImplUtil.validateStartIndex(queryParams
                            .getFirst("start")),
                    Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")),
                    query,
                    field,
                    exact,
                    orgId);

            // abbreviate the names of the returned users
            for (User user : users) {
                // abbreviated user name
                String abbrevname = DominoUtil
                        .getAbbreviatedUserName(user.getUsername());
                user.setUsername(abbrevname);

                // abbreviated mail fserver
                String abbrevMailServer =
                        DominoUtil.getAbbreviatedName(user.getFmailserver());
                user.setFmailserver(abbrevMailServer);
            }
            return users;
        } catch (PersistenceException e) {
            // Same error mapping as getAllUsers: 500 for SQL, Notes and unexpected errors, and the
            // original code for DaoException.
            UsersDaoException ude = new UsersDaoException(
                    "SQL error occured while fetching users from the database. ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "findUsers", 188, 0,
                        "SQL error occured while fetching users from the database: ", e);
            }
            throw ude;
        } catch (NotesException e) {
            UsersDaoException ude = new UsersDaoException(
                    "Error processing Notes formula. ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "findUsers", 195, 0,
                        "Error processing Notes formula: ", e);
            }
            throw ude;
        } catch (DaoException e) {
            UsersDaoException ude = new UsersDaoException(e.getMessage(), e);
            ude.setErrCode(e.getErrCode());
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "findUsers", 202, 0,
                        "Syntax error occurred: ", e);
            }
            throw ude;
        } catch (Exception e) {
            UsersDaoException ude = new UsersDaoException(
                    "Unexpcted error occured while preparing list of all users. ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "findUsers", 210, 0,
                        "Unexpcted error occured while preparing list of all users: ", e);
            }
            throw ude;
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.UserDao#getUsersMaxRows()
     */
    @Override
    public long getUsersMaxRows() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2UserDaoImpl",
                    "getUsersMaxRows", 226, 0, username, Long.toString(orgID));
        }
        
        // Stays 0 when a ustate value fails to parse; becomes -1 when no database connection is
        // free or the count query fails.
        long count = 0;

            // wrap the user name in '%' wildcards unless an exact match is wanted
            if (username != null && !username.isEmpty()) {
                if (!exact) {
                    username = "%" + username + "%";
                }
            }
            else {
                username = "%";
            }

            try {
                // overall user count
                if (null == field && null == query) {
                    count = SelectUsersCount.getOneRow(username, orgID).count;
                }
                else {
                    // search count for the given field
                    if (null != field) {
                        // For example, field fmailserver with search abc gives %abc% when exact is
                        // false and abc when it is true, and an empty or null search gives %% so
                        // that every value matches.
                        String tempQuery = "";
                        if (null != query && !query.isEmpty()) {
                            // use the search string as-is for ustate or exact
                            // searches, otherwise wrap it in '%' wildcards
                            if (field.equals("ustate") || exact) {
                                tempQuery = query;
                            } else {
                                tempQuery = "%" + query + "%";
                            }

                        } else {
                            tempQuery = "%%";
                        }
                        try {
                            // These comparisons are case-sensitive, unlike the test in findUsers,
                            // so a searchField of Username reaches the final else and counts by
                            // the username pattern only.
                            if (field.equals("username")) {
                                // The username search counts by tempQuery alone and ignores the
                                // stored username pattern.
                                count = SelectUsersCount.getOneRow(tempQuery, orgID).count;
                            }
                            else if (field.equals("fmailserver")) {
                                // Mail server and mail file counts filter on both the username
                                // pattern and the search value.
                                count = SelectUsersMSCount.getOneRow(username, tempQuery, orgID).count;
                            }
                            else if (field.equals("fmailfile")) {
                                count = SelectUsersMFCount.getOneRow(username, tempQuery, orgID).count;
                            }
                            else if (field.equals("ustate")) {
                                // the state search value must be numeric
                                count = SelectUsersStateCount.getOneRow(username, Integer.parseInt(tempQuery), orgID).count;
                            }
                            else {
                                // Any other field name ignores the search value and counts by the
                                // username pattern.
                                count = SelectUsersCount.getOneRow(username, orgID).count;
                            }
                        } catch (NumberFormatException nfe)  {
                            // state is a number. 
                            // log a warning and proceed with 0
                            String msg = MsgResource.getApiMessage(
                                    APIMsgID.API_GENERAL_INVALID_SEARCH_PARAMETER_VALUE,
                                    RestUtil.getLocaleFromHttpHeader(), 
                                    tempQuery, field);

                            // The warning text is localized from the HTTP request's locale; count
                            // stays 0, for example for a ustate search of abc, or an empty one,
                            // which became %% and fails to parse.
                            if (XLog.isLoggable(XLog.WARNING)) {
                                XLog.zIMPLwarning("com.pelrara.sync.admin.dao.db2",
                                        "Db2UserDaoImpl", "getUsersMaxRows", 289, 0, msg);
                            }
                        }
                    }
                    else if (null != query) {
                        // wrap the search string in '%' wildcards unless exact
                        String tempQuery = "%" + query + "%";
                        // Only reachable when field is null but query is set, which findUsers
                        // leaves behind when it stores a null searchField and then fails.
                        if (exact) {
                            tempQuery = query;
                        }
                        count = SelectUsersCount.getOneRow(tempQuery, orgID).count;
                    }
                    else {
                        count = SelectUsersCount.getOneRow(username, orgID).count;
                    }
                } 
            } catch (DBConnectionsAllUsedException ex) {
                // -1 tells the caller the total is unknown; the exception is logged at INFO and
                // not rethrown, so the listing can still be shown.
                count = -1;
                // log and proceed, we don't want to halt the view load
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2",
                            "Db2UserDaoImpl", "getUsersMaxRows", 311, 0,
                            "DBConnectionsAllUsedException while fetching users from the database so setting the count to -1.,", ex);
                }
            }catch (PersistenceException e) {
                // there is an SQL error
                //  log and continue with a count of -1, 
                //  we don't want to halt the entire view load
                count = -1;
                // SQL errors are logged only at FINEST, unlike the INFO level used for exhausted
                // connections.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                            "Db2UserDaoImpl", "getUsersMaxRows", 318, 0,
                            "SQL error occured while fetching users from the database so setting the count to -1.", e);
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getUsersMaxRows", 320, 0,
                        "Total Users found: " + count);
            }

            // No checked exception leaves this method; callers detect a failed count only by the
            // -1 value.
            return count;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.UserDao#getUser(java.lang.String, boolean, long)
     */
    @Override
    public List<User> getUser(String userid, boolean exactMatch, long orgId)
            throws UsersDaoException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2UserDaoImpl",
                    "getUser", 336, 0);
        }
        
        orgID = orgId;
        try {
            // get query parameters
            username = DominoUtil.getCanonicalizedUserName(userid);
            exact    = exactMatch;
            
            // Uses the default sort order, start and limit with no search value, so the lookup is
            // by name only.
            List<User> users = AdminUsersSelect.getArray(username,
                    "username",
                    Db2DaoImplUtil.validateSortOrder(null),
                    Db2DaoImplUtil.validateStartIndex(null),
                    Db2DaoImplUtil.validateLimit(null),
                    null,
                    "username",
                    exact,
                    orgId);
            // abbreviate the names of the returned users
            for (User user : users) {
                // abbreviated user name
                String abbrevname = DominoUtil
                        .getAbbreviatedUserName(user.getUsername());
                user.setUsername(abbrevname);

                // abbreviated mail fserver
                String abbrevMailServer =
                        DominoUtil.getAbbreviatedName(user.getFmailserver());
                user.setFmailserver(abbrevMailServer);
            }
            return users;
        } catch (PersistenceException e) {
            // Error mapping matches getAllUsers: 500 for SQL, Notes and unexpected errors, and the
            // original code for DaoException.
            UsersDaoException ude = new UsersDaoException(
                    "SQL error occured while fetching users from the database: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getUser", 363, 0,
                        "SQL error occured while fetching users from the database: ", e);
            }
            throw ude;
        } catch (NotesException e) {
            UsersDaoException ude = new UsersDaoException(
                    "Error processing Notes formula: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getUser", 370, 0,
                        "Error processing Notes formula: ", e);
            }
            throw ude;
        } catch (DaoException e) {
            UsersDaoException ude = new UsersDaoException(e.getMessage(), e);
            ude.setErrCode(e.getErrCode());
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getUser", 377, 0,
                        "Syntax error occurred: ", e);
            }
            throw ude;
        } catch (Exception e) {
            UsersDaoException ude = new UsersDaoException(
                    "Unexpcted error occured while preparing list of all users: ", e);
            ude.setErrCode(500);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2",
                        "Db2UserDaoImpl", "getUser", 385, 0,
                        "Unexpcted error occured while preparing list of all users: ", e);
            }
            throw ude;
        }
    }
}
