/*
 * Reads user records for one organization from the local LotusTraveler.nsf database and turns them
 * into User objects. Each of the three query methods opens the database through the per-thread
 * dispatch data and runs a Notes formula search through NsfUtils. It then converts the matching
 * documents, sorts them and, for two of the methods, pages them, and destroys the thread data in a
 * finally block. Converted users are appended to the instance's users list, which is what the
 * queries return and what getUsersMaxRows counts, so an instance carries state between calls.
 * Errors that escape reach callers as UsersDaoException with code 500.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.UserDao;
import com.pelrara.sync.admin.dao.exceptions.UsersDaoException;
import com.pelrara.sync.admin.dto.User;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class NsfUserDaoImpl implements UserDao {

	/**
	 * Set by initializeNSF at the start of every query; left null when the database could not be
	 * obtained.
	 */
	private Database ltDB = null;
	/**
	 * Shared result list: conversion appends to it, sorting reorders it in place, and paging takes
	 * a window from it.
	 */
	List<User> users = new ArrayList<User>();

	/**
	 * Opens the database locally without failover; any failure is only logged, so the caller has
	 * to check ltDB before using it.
	 */
	private void initializeNSF() {
		final String methodName = "initializeNSF";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 49,
					0, "LotusTraveler.nsf");
		}
		try {
			ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover(
					"", "LotusTraveler.nsf", true); // get a local connection to the database
			if (null == ltDB && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 55, 0,
						"Unable to get " + "LotusTraveler.nsf"
						+ " database");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 60, 0, e);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 62, 0,
					"LotusTraveler.nsf" + " Initialized");
		}
	}

	/**
	 * Limits the search to documents with Form "User" and the given orgID; orgId 7, for example,
	 * gives Form = "User" & orgID=7. The collection is recycled right after conversion because the
	 * User objects already hold copied values. A database that is not open raises a 500 error
	 * rather than returning an empty list.
	 */
	@Override
	public List<User> getAllUsers(MultivaluedMap<String, String> queryParams, long orgId)
			throws UsersDaoException {

		String errorMessage = "";
		final String methodName = "getAllUsers";

		DocumentCollection dc = null;
		try {
			initializeNSF();
			if (ltDB.isOpen()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							87, 0,
							"Searching for all users from " + "LotusTraveler.nsf"
							+ " with orgid = " + orgId);
				}
				dc = NsfUtils.multiSearch(ltDB, "Form = \"User\" & orgID=" + orgId);

				users = convertDocumentCollectionToUsers(dc);
				ContentStore.recycleDominoObject(dc);
				sortUsers(queryParams);
				return restrictedList(queryParams);
			} else {
				errorMessage = "Unable to get users." + "LotusTraveler.nsf"
						+ " is not yet opened";
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							101, 0, errorMessage);
				}
				UsersDaoException dae = new UsersDaoException(errorMessage);
				dae.setErrCode(500);
				throw dae;
			}
		} catch (UsersDaoException uae) {
			// Rethrown as is so the broader catches below do not wrap a DAO error a second time.
			throw uae;
		} catch (NotesException e) {
			errorMessage = "Error searching in "
					+ "LotusTraveler.nsf" + " for users";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						114, 0, errorMessage, e);
			}
			UsersDaoException dae = new UsersDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						121, 0,
						"Unknown error occured while getting user list from NSF.", e);
			}
			UsersDaoException dae = new UsersDaoException(
					"Unknown error occured while getting lists from NSF." + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			// Runs on success and failure alike, so the thread data set up by initializeNSF is
			// released before the next call builds it again.
			Dispatch.destroyDispatchThreadData();
		}
	}


	/**
	 * Appends each convertible document to users and returns that same list. A document whose
	 * conversion fails, such as one with no username, is skipped silently, so the logged
	 * "converted" count is the collection size, not the number of users added. A Notes error part
	 * way through stops with a 500 error, and the users appended up to that point stay in the
	 * list.
	 */
	private List<User> convertDocumentCollectionToUsers(DocumentCollection dc)
			throws UsersDaoException {

		final String methodName = "convertDocumentCollectionToUsers";

		try {
			int count = dc.getCount();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						138, 0,
						count + " documents to convert into Users");
			}
			if (count > 0) {
				Document temp = null;
				Document doc = dc.getFirstDocument();
				while (null != doc) {
					try {
						users.add(convertDocToUser(doc));
					} catch (UsersDaoException e) { }
					// The next document has to be fetched while the current handle is still valid,
					// so getNextDocument must run before recycle.
					temp = dc.getNextDocument(doc);
					doc.recycle();
					doc = temp;
					temp = null;
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							160, 0,
							"converted " + count + " documents to users");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						166, 0,
						"Error converting document collections to users.", e);
			}
			UsersDaoException dae = new UsersDaoException(
					"Error converting document collection to users: " + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		}

		return users;
	}


	/**
	 * Missing text items become "" and a missing ustate becomes 0, so the result has no null
	 * fields apart from those set by the name handling.
	 */
	private User convertDocToUser(Document doc) throws UsersDaoException {
		User user = new User();

		final String methodName = "convertDocToUser";

		try {
			String username = doc.getItemValueString("username");
			// A document without a username is rejected, and the caller then leaves it out of the
			// list.
			if (null == username || username.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							184, 0,
							"Error converting doc to User for null or empty user: " + username);
				}
				UsersDaoException ude = new UsersDaoException(
						"Error converting doc to User for null or empty user");
				ude.setErrCode(500);
				throw ude;
			} else {
				username = DominoUtil.getAbbreviatedUserName(username);
				user.setUsername(username);

				// The full name is the first part of the abbreviated name, so "Pat Kim/Sales/Org"
				// gives "Pat Kim"; a name without a slash is used whole.
				int indexSlash = username.indexOf('/');
				if (-1 != indexSlash) {
					user.setFullname(username.substring(0, indexSlash));
				} else {
					user.setFullname(username);
				}
			}

			String mailFile = doc.getItemValueString("fmailfile");
			if (null != mailFile && !mailFile.isEmpty()) {
				user.setFmailfile(mailFile);
			} else {
				user.setFmailfile("");
			}

			String mailServer = doc.getItemValueString("fmailserver");
			if (null != mailServer && !mailServer.isEmpty()) {
				user.setFmailserver(DominoUtil.getAbbreviatedName(mailServer));
			} else {
				user.setFmailserver("");
			}

			String userState = doc.getItemValueString("ustate");
			if (null != userState && !userState.isEmpty()) {
				// A non-numeric ustate makes parseInt throw, which the generic catch turns into a
				// 500 error, and the caller then skips the document.
				user.setUstate(Integer.parseInt(userState));
			} else {
				user.setUstate(0);
			}
		} catch (UsersDaoException ude) {
			throw ude;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						241, 0,
						"Error converting doc to User for user: " + user.getUsername(), e);
			}
			UsersDaoException ude = new UsersDaoException(
					"Error converting doc to User: " + e.getMessage(), e);
			ude.setErrCode(500);
			throw ude;
		}
		return user;
	}


	/**
	 * Reads sortOrder and sortFields, falling back to ascending by username when the map or a key
	 * is absent. The order match is case-sensitive: ASC sorts, DESC sorts ascending and then
	 * reverses, and any other value such as "asc" leaves the list as it is.
	 */
	private void sortUsers(MultivaluedMap<String, String> queryParams) throws Exception {

		final String methodName = "sortUsers";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 252, 0);
		}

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
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 269, 0,
					"Sorting users in " + sortOrder + " order by columname =  "  + columnName);
		}
		if ("ASC".equals(sortOrder)) {
			sortUsers(columnName);
		} else if ("DESC".equals(sortOrder)) {
			sortUsers(columnName);
			Collections.reverse(users);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 280, 0);
		}
		return;
	}

	/**
	 * Sorts the users ascending by the given column; on failure they stay unsorted.
	 * @param columnName
	 */
	private void sortUsers(final String columnName) {

		final String methodName = "sortUsers";

		try {
			Collections
			.sort(users, new Comparator<User>() {
				@Override
				public int compare(User o1, User o2) {

					// Null values are always sorted before any non-null values.
					if (null == o1) {
						if (null == o2)
							return 0;
						return -1;
					} else {
						if (null == o2)
							return 1;
					}
					// We now know that both objects are not null so do the comparison
					if (columnName != null) {
						if ("username".equals(columnName)) {
							return o1.getUsername().compareToIgnoreCase(o2.getUsername());
						} else if ("ustate".equals(columnName)) {
							// The state is compared as decimal text, not as a number, so 10 sorts
							// before 9 because "1" precedes "9".
							return Integer.toString(o1.getUstate()).compareTo(Integer.toString(o2.getUstate()));
						} else if ("fmailserver".equals(columnName)) {
							return RestUtil.compareNullStrings(o1.getFmailserver(), o2.getFmailserver());
						} else if ("fmailfile".equals(columnName)) {
							return RestUtil.compareNullStrings(o1.getFmailfile(), o2.getFmailfile());
						}
						// An unknown column makes every pair equal, and because Collections.sort
						// is stable the list keeps its current order.
						return 0;
					} else {
						if (null == o1.getUsername()) {
							if (null == o2.getUsername())
								return 0;
							return -1;
						} else {
							if (null == o2.getUsername())
								return 1;
						}
						return o1.getUsername().compareToIgnoreCase(o2.getUsername());
					}
				}
			});
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName, 352, 0,
						"Exception sorting users, so the users will be left unsorted", e);
			}
		}

		return;
	}

	/**
	 * Counts the whole list from the latest query before any start/limit window, which gives the
	 * total needed for paging.
	 */
	@Override
	public long getUsersMaxRows() {
		return users.size();
	}

	/**
	 * Paging applies only when both start and limit are present; if either is missing, the full
	 * list is returned. A non-numeric value makes parseInt throw, and the callers turn that into a
	 * 500 error.
	 */
	private List<User> restrictedList(MultivaluedMap<String, String> queryParams)
			throws Exception {

		if (queryParams.containsKey("start") && queryParams.containsKey("limit")) {
			int start = Integer.parseInt(queryParams.getFirst("start"));
			int limit = Integer.parseInt(queryParams.getFirst("limit"));
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", "restrictedList", 497, 0,
						"Restricting users data using start = " + start + " and limit = " + limit);
			}
			return RestUtil.limitedList(start, limit, users);
		} else {
			return users;
		}
	}

	/**
	 * Escapes backslashes and double quotes so the value stays inside a formula string literal.
	 */
	private static String escapeFormulaString(String value) {
		if (null == value) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added in front of quotes are not
		// doubled again; a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Canonicalizes and escapes the id, then chooses between an equality match and a wildcard
	 * match. A name containing "CN" takes the equality path even when exact is false. Results are
	 * sorted by username but not paged, and when the database is not open no search runs and the
	 * current list is returned without an error.
	 */
	@Override
	public List<User> getUser(String userid, boolean exact, long orgId) throws UsersDaoException {

		String errorMessage = "";
		final String methodName = "getUser";

		DocumentCollection dc = null;
		try {
			initializeNSF();
			if (ltDB.isOpen()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							515, 0, "Searching for user " + userid + " from "
									+ "LotusTraveler.nsf" + " with orgid = " + orgId);
				}

				String searchQuery ="";
				// Escaping runs before the "!!" rewrite below, so the backslashes that rewrite
				// inserts are not doubled.
				String username = escapeFormulaString(DominoUtil.getCanonicalizedUserName(userid));
				if (exact || username.contains("CN")) {
					searchQuery = "username" + " = " + "\"" + username + "\"" + " & "
							+ "orgID" + "=" + orgId + " & " + "Form"
							+ " = \"" + "User" + "\"";
				} else { // non-exact search
					if (username.contains("!!")) {
						// Each "\\\\" in Java source is two backslashes, which the formula string
						// literal reduces to one, so @Matches receives \!\! and reads each !
						// literally instead of as its negation operator.
						username  = username.replace("!!", "\\\\!\\\\!");
					}
					// For example, "kim" with orgId 7 gives Form = "User" & orgID=7 &
					// @Matches(username; "*kim*").
					searchQuery = "Form = \"User\" & orgID=" + orgId + " & @Matches("
							+ "username" + "; " + "\"" + "*" + username + "*" + "\")";
				}
				dc = NsfUtils.multiSearch(ltDB, searchQuery);
				convertDocumentCollectionToUsers(dc);
				sortUsers("username");
			}
			ContentStore.recycleDominoObject(dc);
			return users;
		} catch (UsersDaoException dae) {
			throw dae;
		} catch (NotesException e) {
			errorMessage = "Error searching in " + "LotusTraveler.nsf" + " for user " + userid;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						554, 0, errorMessage, e);
			}
			UsersDaoException dae = new UsersDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						561, 0,
						"Unknown error occured while getting lists from NSF.", e);
			}
			UsersDaoException dae = new UsersDaoException(
					"Unknown error occured while getting lists from NSF." + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}


	@Override
	public List<User> findUsers(MultivaluedMap<String, String> queryParams, long orgId)
			throws UsersDaoException {

		String errorMessage = "";
		final String methodName = "findUsers";

		DocumentCollection dc = null;
		String query = queryParams.getFirst("search");
		String queryField = queryParams.getFirst("searchField");
		boolean exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));

		try {
			initializeNSF();
			if (ltDB.isOpen()) {

				String searchQuery = "";
				String tempQuery = query;
				if (!exact) {
					// The wildcards are added before canonicalizing and escaping, so they end up
					// inside the formula string.
					tempQuery = "*" + query + "*";
				}

				if ("username".equals(queryField)) {
					// Only a value containing a slash looks like a hierarchical name, so only such
					// values are canonicalized.
					if (tempQuery.contains("/")) {
						tempQuery = DominoUtil.getCanonicalizedUserName(tempQuery);
					}
					tempQuery = escapeFormulaString(tempQuery);
					if (exact) {
						searchQuery = "Form = \"User\" & orgID=" + orgId + " & " + queryField + " = " + "\"" + tempQuery + "\"";
					} else { // non-exact search
						if (tempQuery.contains("!!")) {
							tempQuery  = tempQuery.replace("!!", "\\\\!\\\\!");
						}
						searchQuery = "Form = \"User\" & orgID=" + orgId + " & @Matches("
								+ "username" + "; " + "\"" + tempQuery + "\")";
					}
				} else  if ("fmailserver".equals(queryField)) {
					searchQuery = "Form = \"User\" & orgID=" + orgId + " & @Matches("
							+ "fmailserver" + "; " + "\"" + escapeFormulaString(tempQuery) + "\")";
				} else  if ("fmailfile".equals(queryField)) {
					searchQuery = "Form = \"User\" & orgID=" + orgId + " & @Matches("
							+ "fmailfile" + "; " + "\"" + escapeFormulaString(tempQuery) + "\")";
				} else  if ("ustate".equals(queryField)) {
					// The state is matched as text, so the non-exact pattern "*1*" selects states
					// 1, 10 and 21 alike.
					searchQuery = "Form = \"User\" & orgID=" + orgId + " & @Matches("
							+ "ustate" + "; " + "\"" + escapeFormulaString(tempQuery) + "\")";
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
							431, 0, searchQuery);
				}
				dc = NsfUtils.multiSearch(ltDB, searchQuery);
				convertDocumentCollectionToUsers(dc);
				sortUsers(queryParams);
				return restrictedList(queryParams);
			} else {			// database not open
				// No search runs here; the current users list is returned without an error.
				ContentStore.recycleDominoObject(dc);
			}
			return users;
		} catch (UsersDaoException dae) {
			throw dae;
		} catch (NotesException e) {
			errorMessage = "Error searching in " + "LotusTraveler.nsf" + " for users with "
					+ queryField + " = " + query;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						451, 0, errorMessage, e);
			}
			UsersDaoException dae = new UsersDaoException(errorMessage, e);
			dae.setErrCode(500);
			throw dae;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfUserDaoImpl", methodName,
						458, 0,
						"Unknown error occured while searching for users from NSF.", e);
			}
			UsersDaoException dae = new UsersDaoException(
					"Unknown error occured while searching for users from NSF." + e.getMessage(), e);
			dae.setErrCode(500);
			throw dae;
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}

}
