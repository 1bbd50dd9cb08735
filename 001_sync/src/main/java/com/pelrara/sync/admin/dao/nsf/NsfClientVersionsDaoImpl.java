package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.exceptions.ClientVersionsDaoException;
import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dto.ClientVersions;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * This class contains implementations of the methods put forward in the {@link com.pelrara.sync.admin.dao.ClientVersionsDao} interface for 
 * manipulating the ClientVersions entity in NSF databases.
 * 
 * 
 */
public class NsfClientVersionsDaoImpl implements ClientVersionsDao {
	
	/**
	 * The NSF handle is reopened by initializeNSF on each public call and stays null if that
	 * lookup fails, so a failed open surfaces as an exception caught by the caller's generic
	 * handler.
	 */
	private Database ltDB = null;

	// initialize LotusTraveler.nsf
	private void initializeNSF() {

		final String methodName = "initializeNSF";
		final String className = "NsfClientVersionsDaoImpl";

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf", className, methodName,
					58,0,"LotusTraveler.nsf");
		}

		try {
			// Opens the database without failover on the current dispatch thread; the public
			// callers release that thread data in their finally blocks.
			ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover(
					"", "LotusTraveler.nsf", true);
			if (null == ltDB) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", className, methodName,
					64,0,
							"Unable to get LotusTraveler.nsf database");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf", className, methodName,
				69,0,e
						);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf", className, methodName,
					71,0,"LotusTraveler.nsf Initialized");
		}
	}

	/**
	 * Returns a list of all client versions present in the NSF.
	 * 
	 * @param queryParams
	 *            Query parameters for number of rows to return, offset to start
	 *            at, and column to sort by. values. Can be <code>null</code>
	 *            for defaults.
	 * 
	 * @return A list containing values of type {@link ClientVersions}
	 * 
	 */
	@Override
	public List<ClientVersions> getAllClientVersions(
			MultivaluedMap<String, String> queryParams)
			throws ClientVersionsDaoException {

		
		String errorMessage = "";
		try {			
			
			initializeNSF();
			// If initializeNSF left ltDB null, this throws a NullPointerException, which the
			// generic handler below wraps with error code 500.
			if (!ltDB.isOpen()) {
				errorMessage = "Unable to get clientversions.LotusTraveler.nsf is not yet opened";
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "getAllClientVersions",
					124,0,errorMessage);
				}
				throw new DeviceDaoException(errorMessage);
			}

			

			/*
			 * Carrying out basic intialization.
			 */
			
			if (null != queryParams && !queryParams.isEmpty()) {
				String version = queryParams.getFirst("version");
				
				String clienttype = null;
				boolean exact = false;
				// A clienttype parameter forces an exact version match and the exact parameter is
				// then ignored; without clienttype, exact is true only for a case-insensitive
				// "true".
				if(queryParams.containsKey("clienttype")){
					exact = true;
					clienttype = queryParams.getFirst("clienttype");
				}else{
					String exactQueryItem = queryParams.getFirst("exact");
					exact = "true".equalsIgnoreCase(exactQueryItem);
				}
				searchAllClientVersions(clienttype, version, exact);
				sortClientVersions(queryParams);	

				// Only the filtered path applies start/limit paging; with no parameters the whole
				// sorted list is returned.
				return restrictedList(queryParams);
			} else {
				searchAllClientVersions(null, null, false);
				sortClientVersions(queryParams);
			}
		}catch (ClientVersionsDaoException cde) {
			throw cde;
		} catch (NotesException e) {
			errorMessage = "Error searching in LotusTraveler.nsf for clientversions";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
				"NsfClientVersionsDaoImpl", "getAllClientVersions",
				135,0,errorMessage, e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException(
					errorMessage, e);
			cde.setErrCode(500);
			throw cde;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
				"NsfClientVersionsDaoImpl", "getAllClientVersions",
				142,0,"Unexpected error occured while preparing list of client versions: ", e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException(e);
			cde.setErrCode(500);
			throw cde;
		} finally {
			// Runs on every exit, including the early return, so the per-thread database data is
			// always released.
			Dispatch.destroyDispatchThreadData();
		}

		return clientVersions;
	}

	/**
	 * Returns the count of client versions present in the Lotus Traveler NSF
	 * 
	 * @return count of found client versions
	 * 
	 */
	@Override
	public long getClientVersionMaxRows() {
		return clientVersions.size();
	}

	/**
	 * This method searches for a list of client versions present in the NSF for
	 * given field value
	 * 
	 * @param queryParams
	 *            query parameters for number of rows to return, offset to start
	 *            at, column to sort by, and field to search for. Values can be
	 *            <code>null</code> for defaults.
	 * 
	 * @return A list containing values of type {@link ClientVersions}
	 */
	@Override
	public List<ClientVersions> findClientVersions(
			MultivaluedMap<String, String> queryParams)
			throws ClientVersionsDaoException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "findClientVersions",
					179,0);
		}

		String errorMessage = "";
		DocumentCollection dc = null;
		// Carrying out basic intialization
		String query = queryParams.getFirst("search");
		String queryField = queryParams.getFirst("searchField");
		
		String exactQueryItem = queryParams.getFirst("exact");
		// Any value other than a case-insensitive "true", including a missing one, means a
		// contains-style match.
		boolean exact = "true".equalsIgnoreCase(exactQueryItem);

		try {

			initializeNSF();
			if (ltDB.isOpen()) {

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "findClientVersions",
					191,0,"Searching for all clientversions from " + queryField
							+ " with value " + query + " in"
							+ "LotusTraveler.nsf" + ", exact=" + exact);
				}

				/*
				 * performing search in NSF to find out client versions for a
				 * given field
				 */
				String searchQuery = "";
				String tempQuery = query;
				if (!exact) {
					// Wildcards on both sides turn @Matches into a substring match; for example,
					// "8.5" becomes "*8.5*".
					tempQuery = "*" + query + "*";
				}

				// For client type searches the display name is swapped for its numeric type code,
				// and the wildcard form built above is discarded, so this search is always exact.
				if (queryField.equals("clienttype")) {
					if (null == ClientManager.mapDisplayNamesToClientTypes
							.get(query)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
							"NsfClientVersionsDaoImpl", "findClientVersions",
							207,0,"Cannot obtain a match for the client type = "
									+ query);
						}
						// An unknown display name is not treated as an error; the current list is
						// returned without searching.
						return clientVersions;
					} else {
						tempQuery = Integer
								.toString(ClientManager.mapDisplayNamesToClientTypes
										.get(query));
					}

				}

				// A searchField other than clienttype, version or assignmentlist leaves searchQuery
				// empty, and that empty formula is still passed to multiSearch.
				if ("clienttype".equals(queryField)) {
					searchQuery = "Form = \"" + "ClientVersions" + "\" & clienttype = " + tempQuery;
				} else if ("version".equals(queryField)) {
					searchQuery = "Form = \""
							+ "ClientVersions"
							+ "\" & clienttype > 100 "
							+ " & @Matches(version; \"" + escapeFormulaString(tempQuery) + "\")";
				} else if ("assignmentlist".equals(queryField)) {
					searchQuery = "Form = \""
							+ "ClientVersions"
							+ "\" & clienttype > 100 "	
							+ " & @Matches(assignmentlist; \"" + escapeFormulaString(tempQuery) + "\")";
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "findClientVersions",
					227,0,"Performing search on LotusTraveler.nsf in client versions form using query = "
							+ searchQuery);
				}

				dc = NsfUtils.multiSearch(ltDB, searchQuery);
				convertDocumentCollectionToClientVersions(dc);

				sortClientVersions(queryParams);

				return restrictedList(queryParams);
			}
		}catch (ClientVersionsDaoException cde) {
			throw cde;
		} catch (NotesException e) {
			errorMessage = "Error searching in LotusTraveler.nsf for "
					+ "clientversions" + " with " + queryField + " = "
					+ query;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", 
				"NsfClientVersionsDaoImpl", "findClientVersions",
				248,0,errorMessage, e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException(
					errorMessage, e);
			cde.setErrCode(500);
			throw cde;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
				"NsfClientVersionsDaoImpl", "findClientVersions",
				255,0,"Unexpected error occured while finding list of client versions: ", e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException(e);
			cde.setErrCode(500);
			throw cde;
	} finally {
		// cleaning objects
		ContentStore.recycleDominoObject(dc);
		Dispatch.destroyDispatchThreadData();	
	}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "findClientVersions",
					266,0);
		}
		return clientVersions;
}

	/**
	 * method for searching all versions in Lotus Traveler NSF
	 * 
	 * @param clienttype
	 *            clienttype which has to be searched, can be null
	 * @param version
	 *            version which has to be searched can be null
	 * @param exact
	 * 			  whether the search is exact or contains type search
	 * @throws NotesException 
	 * @throws ClientVersionsDaoException 
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void searchAllClientVersions(String clienttype, String version, boolean exact) throws NotesException, ClientVersionsDaoException {
		DocumentCollection dc = null;

		if (null != clienttype) {
			// Parsing and reformatting normalises the type, for example " 0123 " becomes "123"; a
			// non-numeric value throws NumberFormatException.
			clienttype = Integer.toString(Integer.parseInt(clienttype.trim()));
		}

		String searchQuery = "";
		// Without a client type, only documents with clienttype above 100 are included; a given
		// client type matches exactly, whatever its value.
		if (null == version && null == clienttype) {
			searchQuery = "Form = \""
					+ "ClientVersions"
					+ "\" & clienttype > 100";

		} 
		else if (null != clienttype && null ==version){
			searchQuery = "Form = \"" + "ClientVersions" + "\" & clienttype = " + clienttype;
		}
		else if (null == clienttype && null !=version) {
			String tempversion = "*" + version + "*";
			searchQuery = "Form = \""
					+ "ClientVersions"
					+ "\" & clienttype> 100"
					+ " & @Matches(version; \"" + escapeFormulaString(tempversion) + "\")";
		} 
		else if (exact) {
			searchQuery = "Form = \"" + "ClientVersions" + "\" & clienttype = " + clienttype
					+ " & @Matches(" + "version" + "; \"" + escapeFormulaString(version) + "\")";
		}
		
		else{
			String tempversion = "*" + version + "*";
			
			searchQuery = "Form = \"" + "ClientVersions" + "\" & clienttype = " + clienttype + 
					" & @Matches(" + "version" + "; \"" + escapeFormulaString(tempversion) + "\")";
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "searchAllClientVersions",
					313,0,"Searching for all client versions from "
							+ "LotusTraveler.nsf" + "with query " + searchQuery);
		}

		dc = NsfUtils.multiSearch(ltDB, searchQuery);
		convertDocumentCollectionToClientVersions(dc);

		ContentStore.recycleDominoObject(dc);
	}

	/**
	 * This method coverts a Domino document collection of client versions into
	 * a list of client version DTO objects
	 * 
	 * @param dc
	 *            The document collection that has to be converted into a list
	 *            of client versions
	 * @return list of client versions
	 * @throws ClientVersionsDaoException
	 */
	@SuppressWarnings("unchecked")
	private List<ClientVersions> convertDocumentCollectionToClientVersions( DocumentCollection dc) throws ClientVersionsDaoException{

		try {
			int count = dc.getCount();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
						"NsfClientVersionsDaoImpl",
						"convertDocumentCollectionToClientVersions",
						326,0,count + " documents to convert into clientversions");
			}

			if (count > 0) {
				Document doc = dc.getFirstDocument();
				Document docTemp = null;
				// The next document is fetched before the current one is recycled, because
				// recycling first would invalidate the handle getNextDocument needs.
				while (null != doc) {

					ClientVersions clientVersion = convertDocToClientVersion(doc);

					clientVersions.add(clientVersion);
					docTemp = dc.getNextDocument(doc);
					doc.recycle();
					doc = docTemp;
					docTemp = null;

				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
							"NsfClientVersionsDaoImpl",
							"convertDocumentCollectionToClientVersions",
							343,0,"converted " + count
									+ " documents to clientversions");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
						"NsfClientVersionsDaoImpl",
						"convertDocumentCollectionToClientVersions",
						348,0,"Error converting document collection to clientversions", e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException("Error converting document collection to clientversions", e);
			cde.setErrCode(500);
			throw cde;
		}
		return clientVersions;
	}

	/**
	 * This method converts a Domino document of client versions into a
	 * client version DTO object
	 * 
	 * @param doc
	 *            The domino document representing client versions
	 * 
	 * @return Client version DTO object for the document passed in params
	 * @throws ClientVersionsDaoException 
	 */
	private ClientVersions convertDocToClientVersion(Document doc) throws ClientVersionsDaoException{
		ClientVersions clientVersion = new ClientVersions();

		try {
			if (doc != null) {
				String assignmentList = doc.getItemValueString("assignmentlist");
				clientVersion.setclienttype(doc
						.getItemValueInteger("clienttype"));
				clientVersion.setversion(doc
						.getItemValueString("version"));
				clientVersion.setassignmentlist(getNames(assignmentList));
				
				// The integer item is cast to short, so values outside the short range wrap
				// around.
				clientVersion.setdefaultstate((short) doc
						.getItemValueInteger("defaultstate"));

			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
						"NsfClientVersionsDaoImpl", "convertDocToClientVersion",
						375,0,"Error converting doc to clientversions", e);
			}
			ClientVersionsDaoException cde = new ClientVersionsDaoException("Error converting doc to clientversions", e);
			cde.setErrCode(500);
			throw cde;
		}

		return clientVersion;
	}

	/**
	 * This method returns array of strings containing names with multiple
	 * delimiters extracted from the string passed in the params
	 * 
	 * @param namesList
	 *            list of names separated with delimiters
	 * @return Array of names extracted from the namesList passed in params
	 * @throws Exception
	 */
	private static String[] getNames(String namesList) throws Exception {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "getNames",
					394,0);
		}

		if (null == namesList) {
			return new String[0];
		}

		// delimiters are comma(,) line feed(\n) and carriage return(\r)
		StringTokenizer tokens = new StringTokenizer(namesList, ",\n\r");

		String[] names = new String[tokens.countTokens()];

		int i = 0;
		while (tokens.hasMoreElements()) {
			names[i] = tokens.nextToken();
			i++;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "getNames",
					407,0);
		}

		return names;
	}

	/**
	 * This method converts a list of names (user or group) into a comma
	 * delimited string
	 * 
	 * @param names
	 *            String array containing list of names (user or group)
	 * 
	 * @return A comma delimited string which consists of names from the string
	 *         array passed in param
	 */
	String convertToUserGroupList(String names[]) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "convertToUserGroupList",
					419,0);
		}

		StringBuilder namesList = new StringBuilder();
		// Null and empty arrays both become an empty string, which avoids the substring call below
		// on an empty builder.
		if (null == names || names.length == 0) {
			namesList.append("");
			return namesList.toString();
		}

		for (String name : names) {
			namesList.append(name);
			namesList.append(',');
		}

		String usergroupList = namesList.toString();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "convertToUserGroupList",
					432,0);
		}

		// Drops the trailing comma, so {"a","b"} becomes "a,b".
		return usergroupList.substring(0, usergroupList.length() - 1);

	}

	
	/**
	 * This method is responsible for retrieving column name and sort order and
	 * calling the the sorting function with those parameters
	 * 
	 * @param queryParams
	 *            query parameters for number of rows to return, offset to start
	 *            at, column to sort by, and field to search for. Values can be
	 *            <code>null</code> for defaults.
	 * @throws Exception 
	 */
	private void sortClientVersions(MultivaluedMap<String, String> queryParams) throws Exception{

		String sortOrder = "ASC";
		String columnName = "clienttype";

		if (null != queryParams) {
			if (queryParams.containsKey("sortOrder")) {
				sortOrder = queryParams.getFirst("sortOrder");
			}

			if (queryParams.containsKey("sortFields")) {
				columnName = queryParams.getFirst("sortFields");
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
					"NsfClientVersionsDaoImpl", "sortClientVersions",
					458,0,"Sorting client versions in " + sortOrder
							+ " order by columname =  " + columnName);
		}

		// Sort order must match "ASC" or "DESC" exactly; any other value, such as "asc", leaves
		// the list in search order.
		if ("ASC".equals(sortOrder)) {
			sortClientVersions(columnName);

		} else if ("DESC".equals(sortOrder)) {
			sortClientVersions(columnName);
			// Descending order is the ascending sort reversed, so elements that compare equal also
			// end up in reversed order.
			Collections.reverse(clientVersions);
		}

	}

	/**
	 * This method implements sorting of client versions using their column names
	 * 
	 * @param columnName
	 *            column name against which we need to sort
	 * @throws Exception 
	 */
	private void sortClientVersions(final String columnName) throws Exception {
		
		try {
		Collections.sort(clientVersions, // the array to sort
				new Comparator<ClientVersions>() { // a
					// comparator
					// to
					// do
					// the
					// actual
					// comparison

					@Override
					public int compare(ClientVersions first, ClientVersions second) {

						// null values are lesser than actual values...
						// "first lesser than second" patterns is
						// used here
						if (null == first) {
							if (null == second) {
								return 0;
							}

							return -1;
						} else if (null == second) {
							return 1;
						}

						if (null != columnName) {
							if ("clienttype".equals(columnName)) {
								// Client types are compared as strings, so 102 sorts before 99;
								// this differs from the numeric default used when columnName is
								// null.
								return Integer.toString(first.getclienttype()).compareTo(
										Integer.toString(second.getclienttype()));
							} else if ("version".equals(columnName)) {
								return RestUtil.compareNullStrings(
										first.getversion(),
										second.getversion());
							} else if ("assignmentlist".equals(columnName)) {
								String usergroupList1 = convertToUserGroupList(first.getassignmentlist());
								String usergroupList2 = convertToUserGroupList(second.getassignmentlist());
								return RestUtil.compareNullStrings(
										usergroupList1, usergroupList2);
							}
						} else {

							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLexiting("com.pelrara.sync.admin.dao.nsf",
										"NsfClientVersionsDaoImpl", "compare",
										513,0,"No column name specifed to sort against. "
												+ "performing sorting of clientversions using "
												+ "clienttype");
							}

							//  by default sorting is done based on clienttype ascending order
							if (first.getclienttype() < second.getclienttype()) {

								return -1;
							} else if (first.getclienttype() == second
									.getclienttype()) {
								return 0;
							} else {
								return 1;
							}
						}
						// An unrecognised column name makes all elements compare equal, so the
						// stable sort keeps search order.
						return 0;
					}
				});
		}catch(Exception e){
			if(XLog.isLoggable(XLog.INFO)){
				XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf",
				"NsfClientVersionsDaoImpl", "sortClientVersions",
				533,0,"Exception sorting client versions, so the client versions " +
				"will be left unsorted", e);
			}
		}
	}

	/**
	 * This method configures a list to its defined size.
	 * 
	 * @param queryParams
	 *            query parameters for number of rows to return and offset to
	 *            start at.
	 */
	private List<ClientVersions> restrictedList(MultivaluedMap<String, String> queryParams) throws Exception{

		// Paging applies only when both start and limit are given; non-numeric values throw
		// NumberFormatException, which the callers report as error 500.
		if (queryParams.containsKey("start")
				&& queryParams.containsKey("limit")) {
			int start = Integer.parseInt(queryParams.getFirst("start")); // start
			int limit = Integer.parseInt(queryParams.getFirst("limit")); // limit

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf",
						"NsfClientVersionsDaoImpl", "restrictedList",
						550,0,"Restricting client versions data using start = "
								+ start + " and limit = " + limit);
			}

			return RestUtil.limitedList(start, limit, clientVersions);
		}

		return clientVersions;
	}

	// escapes backslashes and quotes so the value stays inside a formula string literal
	private static String escapeFormulaString(String value) {
		if (null == value) {
			return null;
		}
		// Backslashes are escaped before quotes, because doing it the other way round would double
		// the backslashes added for the quotes.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Results accumulate here across calls on the same instance and are never cleared, so each
	 * search appends to earlier results; getClientVersionMaxRows reports this list's size,
	 * including entries from earlier searches.
	 */
	List<ClientVersions> clientVersions = new ArrayList<ClientVersions>();
}
