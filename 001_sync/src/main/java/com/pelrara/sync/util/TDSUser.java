/*
 * Holds one user's directory attributes and the flags derived from them. processSearchResult
 * resets the object with clear, reads each attribute through TDSUtil.getProperty and turns
 * comma-separated DNs into slash form. It then sets active, travelerSubscriber, travelerPool,
 * clusterName and hawthornSubscriber in that order; the cluster lookup depends on travelerPool and
 * mailServer already being set. hawthornSubscriber becomes true only when capabilities contains
 * the exact, case-sensitive text allowIMSMO=true. The results are logged through dumpTDSUser, and
 * the getters expose them afterwards.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import javax.naming.directory.SearchResult;

/*
 * This class is used to hold pertinent info about user from Domino Directory or TDS.
 */

public final class TDSUser 
{
	/**
	 * These four flags are never read from a single attribute: processSearchResult derives them,
	 * or the long constructor sets them directly.
	 */
	private boolean active;
	private boolean travelerSubscriber;
	private boolean hawthornSubscriber;
	private boolean travelerPool;
	private String subscriberState;
	private String notesDN;
	private String subscriberID;
	private String customerID;
	private String internetAddress;
	
	/**
	 * Each mailServerDN field holds a slash-separated DN, and the matching mailServer field holds
	 * the same text with CN= and O= stripped.
	 */
	private String mailServerDN;
	private String mailServer;
	private String mailServerDN2;
	private String mailServer2;
	private String mailServerDN3;
	private String mailServer3;
	private String mailServerDN4;
	private String mailServer4;
	private String travelerServer;
	private String travelerServer2;
	private String clusterName;
	private String travelerProvMode;
	
	private String capabilities;
	
	/**
	 * Calling clear makes most strings start empty rather than null. clear does not assign
	 * travelerServer2, so on a new instance it stays null.
	 */
	public TDSUser() {
		clear();
	}
	
	/**
	 * The second to fourth mail server fields and travelerServer2 are not parameters, so with this
	 * constructor they keep Java's default of null, not the empty string that clear gives.
	 */
	public TDSUser(boolean active, boolean travelerSubscriber, boolean hawthornSubscriber, boolean travelerPool, String subscriberState, String notesDN, String subscriberID, String customerID, String internetAddress, String mailServerDN, String mailServer, String travelerServer, String clusterName, String travelerProvMode, String capabilities) 
	{
		this.active = active;
		this.travelerSubscriber = travelerSubscriber;
		this.hawthornSubscriber = hawthornSubscriber;
		this.travelerPool = travelerPool;
		this.subscriberState = subscriberState;
		this.notesDN = notesDN; 
		this.subscriberID = subscriberID;
		this.customerID = customerID;
		this.internetAddress = internetAddress;
		this.mailServerDN = mailServerDN;
		this.mailServer = mailServer;
		this.travelerServer = travelerServer;
		this.clusterName = clusterName;
		this.travelerProvMode = travelerProvMode;
		this.capabilities = capabilities;
	}

	/*
	 * Set everything back to default values.
	 */
	public void clear()
	{
		// Strings reset to "" so later code can call isEmpty without null checks. travelerServer2
		// is not reset here, so it keeps its previous value across a clear.
		this.active = false;
		this.travelerSubscriber = false;
		this.hawthornSubscriber = false;
		this.travelerPool = false;
		this.notesDN = "";
		this.subscriberID = "";
		this.customerID = "";
		this.subscriberState = "";
		this.internetAddress = "";
		this.mailServerDN = "";
		this.mailServer = "";
		this.mailServerDN2 = "";
		this.mailServer2 = "";
		this.mailServerDN3 = "";
		this.mailServer3 = "";
		this.mailServerDN4 = "";
		this.mailServer4 = "";
		this.clusterName = "";
		this.travelerServer = "";
		this.travelerProvMode = "";
		this.capabilities = "";
	}
	
	/*
	 * Process the TDS search result and pull the LDAP fields out of it.
	 */
	public void processSearchResult(SearchResult searchResult)
	{
		// Reset to defaults
		clear();
		
		// Get various information
		notesDN = TDSUtil.getProperty(searchResult,"ibm-ndNotesDN").replace(",", "/");
		// Subscriber and customer IDs are stored exactly as returned, with no DN reformatting.
		subscriberID = TDSUtil.getProperty(searchResult,"ibm-ndSaaSPersonID");
		customerID = TDSUtil.getProperty(searchResult,"ibm-ndSaaSCustomerID");
		// Commas become slashes, so "CN=Mail1,O=Org" is stored as "CN=Mail1/O=Org".
		mailServerDN = TDSUtil.getProperty(searchResult,"ibm-ndMailServer").replace(",", "/");
		// Removing the prefixes turns "CN=Mail1/O=Org" into "Mail1/Org". This short form is what
		// the cluster lookup below uses.
		mailServer = mailServerDN.replace("CN=", "").replace("O=", "");
		// The second, third and fourth mail server attributes go through the same two-step
		// conversion as the primary.
		mailServerDN2 = TDSUtil.getProperty(searchResult,"ibm-ndSaaSMailServer2").replace(",", "/");
		mailServer2 = mailServerDN2.replace("CN=", "").replace("O=", "");
		mailServerDN3 = TDSUtil.getProperty(searchResult,"ibm-ndSaaSMailServer3").replace(",", "/");
		mailServer3 = mailServerDN3.replace("CN=", "").replace("O=", "");
		mailServerDN4 = TDSUtil.getProperty(searchResult,"ibm-ndSaaSMailServer4").replace(",", "/");
		mailServer4 = mailServerDN4.replace("CN=", "").replace("O=", "");
		internetAddress = TDSUtil.getProperty(searchResult,"ibm-ndInternetAddress");
		travelerServer = TDSUtil.getProperty(searchResult,"ibm-ndSaaSTravelerServer");
		travelerServer2 = TDSUtil.getProperty(searchResult,"ibm-ndSaaS2TravelerServer");
		travelerProvMode = TDSUtil.getProperty(searchResult,"ibm-ndSaaSTravelerProvMode");
		subscriberState = TDSUtil.getProperty(searchResult,"ibm-ndSaaSSubscriberState");
		// capabilities is read through the three-argument overload with true, unlike every other
		// attribute here.
		capabilities = TDSUtil.getProperty(searchResult, "ibm-ndSaaSOfferingCapabilities", true);
		
		// Set Active based on status of subscription
		if ( !notesDN.isEmpty() && !subscriberID.isEmpty() &&
			 ( ("ACTIVE".equalsIgnoreCase(subscriberState)) || ("WORKING".equalsIgnoreCase(subscriberState)) ) ) 
		{
			// Requires a non-empty notesDN and subscriberID plus a state of ACTIVE or WORKING in
			// any letter case. For example, "working" qualifies, but "ACTIVE" with an empty
			// subscriberID does not.
			this.active = true;
		}
		
		// Set travelerSubscriber based on provisioning state
		if ( !travelerServer.isEmpty() && !travelerProvMode.isEmpty() )
		{
			// Both travelerServer and travelerProvMode must be non-empty. The mode's value does
			// not matter here.
			travelerSubscriber = true;
		}
		
       // Set normal/traveler pool user
       if ( "2".equals(travelerProvMode) ) 
       {
           // Set only on an exact match of "2", with no trimming, so " 2" does not count. This
           // flag gates the lookup that follows: clusterName is fetched from the server document
           // of mailServer only when travelerPool is true and mailServer is non-empty, and
           // otherwise it stays empty from clear.
           travelerPool = true;
       } 
	
		// Get the ClusterName
       if ( travelerPool && !mailServer.isEmpty() )
       {
	       // Look up the cluster name from the mail server's server document
	       clusterName = ConfigurationBackendDomino.getServerDocumentField(mailServer, "ClusterName");
       }
	
		// Verify if user is in Hawthorn
		if ( !capabilities.isEmpty() && capabilities.contains("allowIMSMO=true") )
		{
			// Hawthorn Subscriber Success
			hawthornSubscriber = true;
		}
		
		// Display results in log file
		dumpTDSUser();
	}
	
	/*
	 * Set the cluster name.
	 * 
	 * @param destination
	 */
	public void setClusterName(String destination)
	{
		// Overwrites any looked-up value. The argument is stored as given, null included.
		clusterName = destination;
	}

	/*
	 * Get the cluster name.
	 * 
	 */
	public String getClusterName()
	{
		return clusterName;
	}

	/*
	 * Get the traveler server name.
	 * 
	 */
	public String getTravelerServer()
	{
		return travelerServer;
	}

	/*
	 * Get the second traveler server name.
	 * 
	 */
	public String getTravelerServer2()
	{
		// Returns null on a new instance or one built with the long constructor, since neither
		// assigns this field.
		return travelerServer2;
	}

	public boolean isActive()
	{
		return active;
	}
	
	/*
	 * Is this Traveler Subscriber.
	 */
	public boolean isTravelerSubscriber()
	{
		return travelerSubscriber;
	}
	
	/*
	 * Is this Hawthorn Subscriber.
	 */
	public boolean isHawthornSubscriber() 
	{
		return hawthornSubscriber;
	}
	
	/*
	 * Is this TravelerPoolUser.
	 */
	public boolean isTravelerPoolUser() 
	{
		return travelerPool;
	}
	
	public String getDNName() 
	{
		return notesDN;
	}

	public String getMailServer() 
	{
		// Returns the short form, with CN= and O= removed, not the DN.
		return mailServer;
	}

	public String getSubscriberID() 
	{
		return subscriberID;
	}

	public String getCustomerID() 
	{
		return customerID;
	}

	public String getMailServerDN() 
	{
		return mailServerDN;
	}

	public String getMailServerDN2() 
	{
		return mailServerDN2;
	}

	public String getMailServerDN3() 
	{
		return mailServerDN3;
	}

	public String getMailServerDN4() 
	{
		return mailServerDN4;
	}

	public String getMailServer2() 
	{
		return mailServer2;
	}

	public String getMailServer3() 
	{
		return mailServer3;
	}

	public String getMailServer4() 
	{
		return mailServer4;
	}
	
	/*
	 * Dump out the different values to the log.
	 */
	public void dumpTDSUser()
	{
		// Each field is logged in its own FINE-level guard, so no message string is built unless
		// FINE logging is enabled. processSearchResult calls this as its last step.
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 391, 0, "NotesDN="
					+ notesDN);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 392, 0,
					"SubscriberID=" + subscriberID);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 393, 0,
					"CustomerID=" + customerID);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 394, 0,
					"InternetAddress=" + internetAddress);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 395, 0,
					"SubscriberState=" + subscriberState);
		}
		if (XLog.isLoggable(XLog.FINE))
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 396, 0,
					"TravelerServer=" + travelerServer);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 397, 0,
					"TravelerServer2=" + travelerServer2);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 398, 0,
					"TravelerProvisionMode=" + travelerProvMode);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 399, 0,
					"PrimaryServerDN="	+ mailServerDN);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 400, 0,
					"PrimaryServer=" + mailServer);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 401, 0,
					"SecondaryServerDN= " + mailServerDN2);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 402, 0,
					"SecondaryServer=" + mailServer2);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 403, 0,
					"DRPrimaryServerDN=" + mailServerDN3);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 404, 0,
					"DRPrimaryServer=" + mailServer3);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 405, 0,
					"DRSecondaryServerDN=" + mailServerDN4);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 406, 0,
					"DRSecondaryServer=" + mailServer4);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 407, 0,
					"MailClusterName=" + clusterName);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 408, 0,
					"Capabilities=" + capabilities);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 409, 0,
					"isActive=" + active);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 410, 0,
					"isTravelerSubscriber=" + travelerSubscriber);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 411, 0,
					"isHawthornSubscriber=" + hawthornSubscriber);
		}
		if ( XLog.isLoggable(XLog.FINE) ) 
		{
			XLog.zIMPLfine("com.pelrara.sync.util", "TDSUser", "dumpTDSUser", 412, 0,
					"isTravelerPool=" + travelerPool);
		}
	}

	@Override
	public String toString()
	{
		// Every entry starts with a newline, so the result begins with one. Unlike dumpTDSUser, it
		// includes neither customerID nor travelerServer2.
		StringBuilder sb = new StringBuilder(512);
		sb.append("\nNotesDN= ").append(notesDN);
		sb.append("\nSubscriberID= ").append(subscriberID);
		sb.append("\nInternetAddress= ").append(internetAddress);
		sb.append("\nSubscriberState= ").append(subscriberState);
		sb.append("\nTravelerServer= ").append(travelerServer);
		sb.append("\nTravelerProvisionMode= ").append(travelerProvMode);
		sb.append("\nPrimaryServerDN= ").append(mailServerDN);
		sb.append("\nPrimaryServer= ").append(mailServer);
		sb.append("\nSecondaryServerDN= ").append(mailServerDN2);
		sb.append("\nSecondaryServer=").append(mailServer2);
		sb.append("\nDRPrimaryServerDN=").append(mailServerDN3);
		sb.append("\nDRPrimaryServer=").append(mailServer3);
		sb.append("\nDRSecondaryServerDN=").append(mailServerDN4);
		sb.append("\nDRSecondaryServer=").append(mailServer4);
		sb.append("\nMailClusterName= ").append(clusterName);
		sb.append("\nCapabilities= ").append(capabilities);
		sb.append("\nisActive= ").append(active);
		sb.append("\nisTravelerSubscriber= ").append(travelerSubscriber);
		sb.append("\nisHawthornSubscriber= ").append(hawthornSubscriber);
		sb.append("\nisTravelerPool= ").append(travelerPool);
		return sb.toString();
	}
}
