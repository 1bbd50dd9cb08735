package com.pelrara.sync.util;

import com.ibm.domino.saas.dirsvc.JSaaSDirInventoryContext;
import com.ibm.domino.saas.dirsvc.JSaaSDirTravelerPersonContext;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

public final class TDSUtil
{
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String DOMINO_SAAS_ORG = "O=DOMINOSAAS";

    public static final String ND_AUX_PERSON = "ibm-ndAuxPerson";
    public static final String SAAS_AUX_PERSON = "ibm-ndSaaSAuxPerson";
    
    public static final String MAIL_SERVER = "ibm-ndMailServer";
    // Note: MAIL_SERVER2, MAIL_SERVER3 and MAIL_SERVER4 are the 2nd, 3rd and 4th mail servers in TDS entry       
    public static final String MAIL_SERVER2 = "ibm-ndSaaSMailServer2";
    public static final String MAIL_SERVER3 = "ibm-ndSaaSMailServer3";
    public static final String MAIL_SERVER4 = "ibm-ndSaaSMailServer4";           
    public static final String NOTES_DN = "ibm-ndNotesDN";
    public static final String CUSTOMER_ID = "ibm-ndSaaSCustomerID";
    public static final String SUBSCRIBER_ID = "ibm-ndSaaSPersonID";
    public static final String INTERNET_ADDRESS = "ibm-ndInternetAddress";
    public static final String SUBSCRIBER_STATE = "ibm-ndSaaSSubscriberState";
    public static final String TRAVELER_SERVER_1 = "ibm-ndSaaSTravelerServer";
    public static final String TRAVELER_SERVER_2 = "ibm-ndSaaS2TravelerServer";
    public static final String TRAVELER_PROV_MODE = "ibm-ndSaaSTravelerProvMode";
    
    // The TDS value of ibm-ndXXX attribute designating the offering the customer purchased 
    public static final String OFFERING_CAPABILITIES = "ibm-ndSaaSOfferingCapabilities";
    // The value of ibm-ndXXX attribute that identifies an IMSMO offering
    public static final String OFFERING_IMSMO = "allowIMSMO=true";
    
    public static final String SUBSCRIBERSTATE_ACTIVE = "ACTIVE";
    public static final String SUBSCRIBERSTATE_PENDING = "PENDING";
    public static final String SUBSCRIBERSTATE_SUSPENDED = "SUSPENDED";
    public static final String SUBSCRIBERSTATE_WORKING = "WORKING";
    
    // TDS hosts read from the service directory on first use
	private static final List<String> tdsHostList = new ArrayList<String>();
	

	/**
	 * Look up a user in the TDS by subscriber ID.
	 * 
	 * @param ID subscriber ID
	 * @return result object
	 */
	public static TDSUser lookupUserBySubscriberID(
			String ID)
	{
		TDSUser user = new TDSUser();
		// A null or empty ID returns an empty TDSUser rather than null, so callers can always
		// query the result.
		if(null!=ID && !ID.isEmpty())
		{
			// The value is escaped before formatting so that characters such as "*" or "(" in the
			// ID match literally and cannot change the filter structure.
			String filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + SUBSCRIBER_ID + "={0}))", escapeFilterValue(ID));
			performUserLookup(filter, user);
		}
		else
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "lookupUserBySubscriberID", 92, 0, "ID parameter is empty or null.");
		}
		return user;
	}
	
	/**
	 * Look up a user in the TDS by internet address.
	 * 
	 * @param internetAddress internet address of the user
	 * @return result object
	 */
	public static TDSUser lookupUserByInetAddress(
			String internetAddress)
	{
		TDSUser user = new TDSUser();
		if(null!=internetAddress && !internetAddress.isEmpty())
		{
			String filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + INTERNET_ADDRESS + "={0}))", escapeFilterValue(internetAddress));
			performUserLookup(filter, user);
		}
		return user;
	}
	
	/**
	 * Look up a user in the TDS by Notes distinguished name.
	 * 
	 * @param notesDN Notes DN of the user ("/" separated)
	 * @return result object
	 */
	public static TDSUser lookupUserByNotesDN(
			String notesDN)
	{
		TDSUser user = new TDSUser();
		if(null!=notesDN && !notesDN.isEmpty())
		{
			// Notes DNs use "/" separators, while the directory stores them with ",", so
			// "CN=A/O=B" is searched as "CN=A,O=B". The conversion happens before escaping.
			String filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + NOTES_DN + "={0}))", escapeFilterValue(notesDN.replace("/", ",")));
			performUserLookup(filter, user);
		}
		return user;
	}
	
	/**
	 * Escapes the characters that are special in an LDAP search filter value.
	 * 
	 * @param value raw value
	 * @return value safe to place in a filter
	 */
	private static String escapeFilterValue(String value)
	{
		// Only the four filter metacharacters and NUL are escaped, into hex form. For example,
		// "a*b" becomes "a\2ab", and all other characters pass through unchanged.
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Adds the users currently assigned to the cluster of the current server to users.
	 * @return the number of results found by the TDS lookups
	 */
	public static int getCurrentAssignedUsers(int start, int count, List<TDSUser> users, boolean isActiveUsers)
	{
		// Users are matched on the first Traveler server attribute against this server's cluster
		// name.
		String clusterName = ConfigurationBackendDomino.getServerDocumentField("ClusterName");
		String filter = "";
		if (null != clusterName && !clusterName.isEmpty())
		{
			if (isActiveUsers)
			{
				// The cluster name is inserted without escaping, unlike the single-user lookups.
				filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + SUBSCRIBER_STATE + "=" + SUBSCRIBERSTATE_ACTIVE + ")(" + TRAVELER_SERVER_1 + "={0}))", clusterName);
				return performUsersLookup(filter, start, count, users, isActiveUsers);
			}
			else
			{
				filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + SUBSCRIBER_STATE + "=" + SUBSCRIBERSTATE_SUSPENDED + ")(" + TRAVELER_SERVER_1 + "={0}))", clusterName);
				int sizeBefore = (null == users) ? 0 : users.size();
				int usersFound = Math.max(performUsersLookup(filter, start, count, users, isActiveUsers), 0);
				int usersAdded = (null == users) ? 0 : users.size() - sizeBefore;
				filter = MessageFormat.format("(&(objectClass=" + SAAS_AUX_PERSON + ")(objectClass=" + ND_AUX_PERSON + ")(" + SUBSCRIBER_STATE + "=" + SUBSCRIBERSTATE_PENDING + ")(" + TRAVELER_SERVER_1 + "={0}))", clusterName);
				// The second query gets only the slots the first left, so the combined list never
				// exceeds count. The start offset spans both queries, so the second query skips only
				// what remains of it after the first query's results, and a failed query adds
				// nothing to the returned total.
				usersFound += Math.max(performUsersLookup(filter, Math.max(start - usersFound, 0), count - usersAdded, users, isActiveUsers), 0);
				return usersFound;
			}
		}
		else 
		{
			if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "getCurrentAssignedUsers", 184, 0, "Unable to look up cluster name of current server.");
			return 0;
		}
	}
	
	/**
	 * Returns a TDS host that can establish a successful connection with this server.
	 * 
	 * @return LDAP URL of the available host
	 * @throws ServiceUnavailableException if no host can be reached
	 */
	private static String getTDSHost() throws ServiceUnavailableException
	{
		String availableTDSHost = "";
		
		List<String> tdsHosts = getTDSHostList();
	
		// Hosts are tried in directory order, and the first one that accepts a TCP connection on
		// port 389 is used. The break runs only after a successful test, because a failed test
		// continues to the next host.
		for (String host : tdsHosts)
		{	
			if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "getTDSHost", 223, 0, "Testing connection to TDS Host: " + host);
	
			try
			{
				testConnection(host, 389);
				availableTDSHost = host;
			}
			catch(IOException e)
			{
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "getTDSHost", 233, 0, "Unable to make connection with the TDS Host " + host + " from a list of " + tdsHosts.size() + " possible hosts.", e);
				continue;
			}
			
	
			break;
			
		}
		
		// An empty result means every host failed or the list was empty, and the lookup methods
		// log the thrown exception and return no data.
		if (availableTDSHost.isEmpty())
		{
			throw new ServiceUnavailableException("No available TDS hosts for executing query.");
		}
		
		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "getTDSHost", 244, 0, "Using available TDS Host: " + availableTDSHost);

		return "ldap://" + availableTDSHost;
	}
	
	/**
	 * Returns a list of TDS hosts from the service directory.
	 * @return cached list of TDS hosts
	 */
	private static List<String> getTDSHostList()
	{
		// The list is filled only once, on first use while it is empty. If the directory returns
		// no servers or the read fails, it stays empty and the read is retried on the next call.
		// Once filled, hosts are never refreshed. The list is static and not synchronized, so
		// concurrent first calls can add the same hosts twice.
		if (tdsHostList.isEmpty() && (!Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()))
		{
	        Session session = null;
	 		try {
	 			session = Dispatch.getDispatchThreadData().getNotesSessionServer();
	 			JSaaSDirInventoryContext ic = new JSaaSDirInventoryContext();
	 			String tdsServerList[] = ic.getDirectoryServerValues(session, JSaaSDirInventoryContext.InventoryComponent.DIRECTORYSERVER);
	 			for (int i=0; i<tdsServerList.length; i++)
	 			{
	 				if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.util", "TDSUtil", "getTDSHostList", 273, 0, "TDS Server [" + i + "] = " + tdsServerList[i]);
	 				tdsHostList.add(tdsServerList[i]);
	 			}
	 			if (tdsHostList.isEmpty() && XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.util", "TDSUtil", "getTDSHostList", 279, 0, "Unable to find any deployed TDS servers in service directory");
			} catch (NotesException ne) {
				if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "getTDSHostList", 284, 0, "Failed to get the TDS servers", ne);				
			}
		}



		return tdsHostList;
	}
	
	/**
	 * Opens and closes a socket against host on port to check that it is reachable.
	 * 
	 * @param host target
	 * @param port port to connect with target on
	 * @throws IOException if the connection fails
	 */
	private static void testConnection(String host, int port) throws IOException
	{
		InetAddress addr = InetAddress.getByName(host);
		
		SocketAddress sockAddres = new InetSocketAddress(addr, port);
		// The 500 ms timeout bounds each probe, so a list of n unreachable hosts delays a lookup
		// by at least n times 500 ms, plus any name resolution time. The socket is closed whether
		// or not connect succeeds.
		try (Socket localSock = new Socket())
		{
			localSock.connect(sockAddres, 500);
		}
		
		return;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE Methods
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Performs a lookup of a user in the TDS and populates the object user with the value.
	 * 
	 * @param filter search argument
	 * @param user data will be returned in this TDSuser object
	 */
	private static void performUserLookup(
			String filter,
			TDSUser user)
	{
		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUserLookup", 319, 0, "Performing TDS lookup: " + filter);
		
		SearchControls ctrls = new SearchControls();
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		
		DirContext dir = null;
		NamingEnumeration<?> results = null;
		int resultCount = 0;
		
		try
		{
			// The following indicates you want to use the SunJNDI LDAP provider
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, getTDSHost() );
						
			// Specify SUBTREE_SCOPE so the search is done on the base
			// object and all of its descendents.
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			// The InitialContext constructor throws NamingException
			dir = new InitialDirContext(env);
	
			results = dir.search(DOMINO_SAAS_ORG, filter, ctrls);
			
			if (results != null)
			{
				while (results.hasMoreElements())
				{
					resultCount++;
					SearchResult r = (SearchResult) results.next();
					// Each result is applied to the same user object, so if no entry is active the
					// fields come from whichever entries were processed, with the last one taking
					// effect.
					user.processSearchResult(r);
					if (user.isActive())
					{
						// Only the first active match is kept. Extra matches are logged but not
						// merged, so the entry the user object holds depends on the order the
						// directory returns results.
						if (results.hasMoreElements() || resultCount > 1)
						{
							if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.util", "TDSUtil", "performUserLookup", 352, 0, "Active user found, but more results exist in TDS matching search result " + filter);
						}
						break;
					}
				}
			}
			else
			{
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUserLookup", 360, 0, "No results found in TDS for search argument " + filter);
			}		
		}
		catch (Exception ex)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "performUserLookup", 365, 0, "Exception caught trying to lookup user in TDS", ex);
		}
		finally
		{
			// close the enumeration
			try
			{
				if (results != null)
				{
					results.close();
				}
			}
			catch (Exception ex)
			{
				// Do nothing - never fail over cleanup
			}
		
			// close the Directory Context
			if (dir != null)
			{
				try
				{
					dir.close();
				}
				catch (NamingException nex)
				{
					// Do nothing - never fail over cleanup
				}
			}
		}
		
		return;
	}

    /**
     * Performs a lookup of users in the TDS and adds the matching users to the list.
     * 
     * @param filter search argument to find users that can be moved
     * @param start starting offset
     * @param count maximum number of users to return
     * @param users user information is added to this List
     * @return number of results found, or -1 if the lookup failed
     */
	private static int performUsersLookup(String filter, int start, int count, List<TDSUser> users, boolean isActive)
	{
		if ((count > 0) && (null == users))
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 413, 0, "Null users object provided");
			return 0;
		}
		
		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 417, 0, "Performing N=" + count + " TDS lookup: " + filter);

        int resultCount = 0;
        int usersAdded = 0;
        
        String moveExcludeList = Configuration.NTS_MOVE_EXCLUDE_LIST.getString();	

		SearchControls ctrls = new SearchControls();
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		
        DirContext dir = null;
        NamingEnumeration<?> results = null;

        try
        {
 	        // The following indicates you want to use the SunJNDI LDAP provider
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); 
			env.put(Context.PROVIDER_URL, getTDSHost());
			
            // Specify SUBTREE_SCOPE for a no-base LDAP search so the search is done on the base
            // object and all of its descendents.
            // Specify OBJECT_SCOPE to only search base object.
            // Specify ONELEVEL_SCOPE to only search one level down from the object.
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            
            // The InitialContext constructor throws NamingException
    		dir = new InitialDirContext(env);

    		results = dir.search(DOMINO_SAAS_ORG, filter, ctrls);

            if (results != null && results.hasMoreElements())
            {
                while (results.hasMoreElements())
                {
                	resultCount++;
                    SearchResult r = (SearchResult) results.next();
                    // Paging is done client side: every result is enumerated and counted, and only
                    // those past the first start entries are kept, up to count. With start=10 and
                    // count=5, results 11 to 15 are candidates, though excluded or inactive users
                    // leave the list short rather than being replaced.
                    if (usersAdded < count && resultCount > start)
                    {
                    	TDSUser user = new TDSUser();
                    	user.processSearchResult(r);
                    	
                    	// When active users are requested, inactive entries are skipped but still
                    	// use up their place in the paging offset.
                    	if ((user.isActive() && isActive) || !isActive)
                    	{
                    		// check to see if this user is not on user exclude list
                        	if (!moveExcludeList.contains(user.getSubscriberID()))
                        	{
                        		users.add(user);
                        		usersAdded++;	// count non-excluded users added for return
                        	}
                    	}
                    }
                }
            }
			else
			{
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 459, 0, "No results found in TDS for search argument " + filter);
			}
        }
		catch (Exception ex)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 464, 0, "Exception caught trying to lookup users in TDS", ex);
			// A failure returns -1 in place of the count, even if some users were already added to
			// the list before the exception.
			resultCount = -1;
		}
        finally
		{
			// close the enumeration
			try
			{
				if (results != null)
				{
					results.close();
				}
			}
			catch (Exception ex)
			{
				// Do nothing - never fail over cleanup
			}
		
			// close the Directory Context
			if (dir != null)
			{
				try
				{
					dir.close();
				}
				catch (NamingException nex)
				{
					// Do nothing - never fail over cleanup
				}
			}
		}

		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 493, 0, "Found " + resultCount + " results for search argument " + filter);
		if (null != users)
		{
			if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "performUsersLookup", 496, 0, "Returning " + users.size() + " movable users.");
		}

		return resultCount;
	}
	
	/**
	 * Returns the first value of the property.
	 * 
	 * @param r search result to read from
	 * @param property property identifier.
	 * @return The value of the property.  
	 *         If an empty string is returned the property name was not found. 
	 */
	public static String getProperty(
			SearchResult r,
			String property)
	{
		return getProperty(r, property, false);
	}
	
	/**
	 * Returns the value of the property.
	 * 
	 * @param r search result to read from
	 * @param property property identifier.
	 * @param getAll return all values of the property instead of only the first
	 * @return The value of the property.  
	 *            If an empty string is returned the property name was not found. 
	 *            Multiple values of a property are separated by commas.
	 */
	public static String getProperty(
			SearchResult r, 
			String property, 
			boolean getAll)
	{
		StringBuilder response = new StringBuilder("");
		try
		{				
			// A missing attribute yields "", which is indistinguishable from an attribute whose
			// values are all null.
			Attribute attr = r.getAttributes().get(property);
			String value = null;
			if (attr != null)
			{
				if (getAll)
				{
					for (int i=0; i<attr.size(); i++)
					{
						value = (String) attr.get(i);
						if (null != value)
						{
							// we have a value so populate it
							if (i > 0)
							{
								response.append(',');
							}
							response.append(value);
						}
					}
				}
				else
				{
					value = (String) attr.get();
					if (null != value)
					{
						// we have a value so populate it
						response.append(value);
					}
				}
			}
		}
		catch (NamingException e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "getProperty", 568, 0, e);
		}

		return response.toString();
	}
	
    public static boolean setTravelerSubscription(TDSUser user)
    {
    	// The single-argument form always uses provision mode "4". The revert path passes "2".
    	return setTravelerSubscription(user, "4");
    }

    public static boolean setTravelerSubscription(TDSUser user, String provisionMode)
    {
        // In the LotusLive Notes debug installation there is no directory to write to, so success
        // is reported without making any change.
        if (Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean())
        {
            // we aren't connected to a TDS - just return
            return true;
        }
        
        boolean bCompleted = false;
        JSaaSDirTravelerPersonContext context = new JSaaSDirTravelerPersonContext();
        try
        {
            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "setTravelerSubscription", 603, 0, "Updating Traveler subscription - user: " + user.getDNName() + " server: " + user.getClusterName());

            context.SetTravelerServer(user.getSubscriberID(), user.getClusterName(), provisionMode);

            bCompleted = true;
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "setTravelerSubscription", 609, 0, "Exception caught updating Traveler subscription", e);
        }
        finally
        {
            // The context is recycled whether or not the update succeeded.
            context.recycle();
        }
        
        return bCompleted;
    }

	/**
	 * Updates the user's Traveler subscription in TDS to the cluster of this Traveler HA Pool server, with provision mode 2.
	 * 
	 * @param user Notes DN, InternetAddress or SubscriberID of the user.
	 * @return True, if successful.  False otherwise.
	 */
	public static boolean revertTravelerSubscription(String user)
	{
		String clusterName = ConfigurationBackendDomino.getServerDocumentField("ClusterName");
		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 630, 0, "Current server cluster name: " + clusterName);
		// The revert is done only on clusters whose name begins with "TravelerHA".
		if (null != clusterName && clusterName.startsWith("TravelerHA"))
		{
			TDSUser tdsUser = null;
			// The key form is chosen by its content. "=" means a DN, "@" means an internet
			// address, and anything else is taken as a subscriber ID. A DN that contains "@" is
			// still routed to the DN lookup, because that check comes first.
			if (user.contains("="))
			{
				tdsUser = TDSUtil.lookupUserByNotesDN(user);
			}
			else if (user.contains("@"))
			{
				tdsUser = TDSUtil.lookupUserByInetAddress(user);
			}
			else
			{
				tdsUser = TDSUtil.lookupUserBySubscriberID(user);
			}
			
			// The user object is never null here, because every lookup returns a new TDSUser even
			// when nothing is found.
			if (tdsUser.isTravelerSubscriber())
			{
				tdsUser.setClusterName(clusterName);
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 656, 0, "Attempting to update TDS records for user: " + tdsUser.toString());
				
				if (TDSUtil.setTravelerSubscription(tdsUser, "2"))
				{
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 660, 0, "TDS Records updated successfully");
					return true;
				}
				else
				{
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 665, 0, "Error updating TDS Records.");
				}
			}
			else
			{
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 670, 0, "User is not a traveler subscriber, TDS not updated: " + user);
			}
		}
		else
		{
			if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "revertTravelerSubscription", 634, 0, "Not running on a Traveler HA Pool, will not revert TDS Records.");
		}
		return false;
	}
	
    /**
     * Modifies the TravelerUserCount item of the HA Traveler Pool cluster document.
     * 
     * @param clusterName HA Traveler Pool name
     * @param isIncrement increment (true) or decrement (false)
     * @return True if successful, false otherwise.
     */
	public static boolean modifyHASubscriberCount(String clusterName, boolean isIncrement)
	{
		String viewName = ("($HATravelerPoolConfig)");
		return modifySubscriberCountClusterDoc(viewName, clusterName, isIncrement);
	}

	public static boolean modifyTOMSSubscriberCount(String clusterName, boolean isIncrement)
	{
		String viewName = ("($MailClusterConfigs)");
		return modifySubscriberCountClusterDoc(viewName, clusterName, isIncrement);
	}
	
	public static boolean modifySubscriberCountClusterDoc(String viewName, String clusterName, boolean isIncrement)
	{
		if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.util", "TDSUtil", "modifySubscriberCountClusterDoc", 688, 0, "Retrieving DB Info for Mail Cluster " + clusterName);
		try
		{
			Database db = MainTask.openLocalDirectoryDatabase();
			if (null != db)
			{
				if (!db.isOpen())
				{
					db.open();
				}
				
				View view = db.getView(viewName); 
				if (null != view)
				{
					Document document = view.getDocumentByKey(clusterName, true);	// Get cluster document using cluster name as key
					// The document is registered with ContentStore before the null check. It is
					// recycled explicitly only when it was not saved.
					ContentStore.addDominoObject(document);
					if (null != document)
					{
						// A document without TravelerUserCount is left unchanged, and the method
						// returns false.
						if (document.hasItem("TravelerUserCount"))
						{
							int subCount = document.getItemValueInteger("TravelerUserCount");
							
							if (isIncrement)
							{
								subCount++;
							}
							else
							{
								subCount--;
							}
							
							document.replaceItemValue("TravelerUserCount", subCount);
							// The read-modify-write is not atomic, so concurrent changes to the
							// same cluster document can lose an increment or decrement. No floor
							// is enforced, so a decrement can take the count below zero.
							return document.save();
						}
						// release the document when it was not updated
						ContentStore.recycleDominoObject(document);
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "modifySubscriberCountClusterDoc", 729, 0, "Failure reading cluster config document, document not found for cluster " + clusterName);
					}
					ContentStore.recycleDominoObject(view);
				}
				else
				{
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "modifySubscriberCountClusterDoc", 735, 0, viewName + " view not found, unable to read cluster configuration.");
				}
			}
			else
			{
				// If not able to see the local directory, don't continue
				if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "modifySubscriberCountClusterDoc", 741, 0, "Failure reading cluster config document, unable to open " + MainTaskUtil.localDirectoryDatabaseName);
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "modifySubscriberCountClusterDoc", 746, 0, "Exception reading from Cluster Configuration Document " + clusterName, e);
		}
		return false;
	}

	/**
	 * Validates that the traveler mail cluster is enabled for traveler.
	 * 
	 * @param clusterName mail cluster name
	 * @return True if the cluster document marks Traveler service as ready, false otherwise.
	 */
	public static boolean validateIsTravelerReady(String clusterName)
	{
		boolean isReady = false;
		try
		{
			Database db = MainTask.openLocalDirectoryDatabase();
			if (null != db)
			{
				if (!db.isOpen())
				{
					db.open();
				}
				View view = db.getView("($MailClusterConfigs)"); 
				if (null != view)
				{
					Document document = view.getDocumentByKey(clusterName, true);
					ContentStore.addDominoObject(document);
					if (null != document)
					{
						// Only the exact string "1", ignoring case, marks the cluster as ready. A
						// missing item gives false.
						isReady = document.getItemValueString("TravelerServiceReady").equalsIgnoreCase("1");
						if (!isReady)
						{
							if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.util", "TDSUtil", "validateIsTravelerReady", 786, 0, "Cluster " + clusterName + " is not fully Traveler enabled.");
						}
						ContentStore.recycleDominoObject(document);						
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "validateIsTravelerReady", 792, 0, "Failure reading cluster config document, document not found for cluster " + clusterName);
					}
					ContentStore.recycleDominoObject(view);
				}
				else
				{
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "validateIsTravelerReady", 798, 0, "($MailClusterConfigs) view not found, unable to read cluster configuration.");
				}
			}
			else
			{
				if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "validateIsTravelerReady", 804, 0, "Failure reading cluster config document, unable to open " + MainTaskUtil.localDirectoryDatabaseName);
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.util", "TDSUtil", "validateIsTravelerReady", 809, 0, "Exception reading from Cluster Configuration Document " + clusterName, e);
			return false;
		}
		return isReady;
	}
	
	/**
	 * Determine if it is okay to move the user from their current mail server to the current server.
	 * 
	 * @param tdsUser user to check
	 * @return True if the user may be moved, false otherwise.
	 */
	public static boolean validateMove(TDSUser tdsUser)
	{
		String travelerCluster = null;
		
		travelerCluster = ConfigurationBackendDomino.getServerDocumentField("ClusterName");
		
		// If this server has no cluster name, no move is allowed.
		if (travelerCluster == null)
			return false;
		
		// This is the same substring check used when listing users, so both paths agree on which
		// subscribers are excluded.
		if (Configuration.NTS_MOVE_EXCLUDE_LIST.getString().contains(tdsUser.getSubscriberID()))
			return false;
		
		if (TDSUtil.validateIsTravelerReady(tdsUser.getClusterName()))
		{
			// Role 14 requires that the user's Traveler server is already this cluster and that
			// the user's mail server belongs to the user's own cluster. Role 2 instead requires
			// that the mail server's cluster is this cluster and that the Traveler server is not
			// an HA pool. Any other role, or a cluster that is not ready, rejects the move.
			if((Configuration.SAAS_SERVER_ROLE.getInt() == 14) && tdsUser.isTravelerSubscriber())
			{
				return (travelerCluster.equalsIgnoreCase(tdsUser.getTravelerServer()) && tdsUser.getClusterName().equalsIgnoreCase(ConfigurationBackendDomino.getServerDocumentField(tdsUser.getMailServer(), "ClusterName")));
			}
			else if(Configuration.SAAS_SERVER_ROLE.getInt() == 2)
			{
				// Check that the mail server and traveler server cluster names match and that the user isn't already on a TA server
				return (travelerCluster.equalsIgnoreCase(ConfigurationBackendDomino.getServerDocumentField(tdsUser.getMailServer(), "ClusterName")) && false == tdsUser.getTravelerServer().contains("HA_POOL"));
			}
		}
		
		return false;
	}
}
