package com.pelrara.sync.security;

import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ApprovedAppsEnabledByOS;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

/**
 * a cache of all the approved applications.
 */
public final class ApprovedAppsManager
{
	// List of approved Apps by organization
	private final Map<Long, ApprovedAppsXml> applApprovedAppsByOrgId = Collections.synchronizedMap(new HashMap<Long, ApprovedAppsXml>());
	private final Map<Long, ApprovedAppsXml> androidApprovedAppsByOrgId = Collections.synchronizedMap(new HashMap<Long, ApprovedAppsXml>());

	// Passed to refreshApps() to refresh all organizations.
	private static long ALL_ORGANIZATIONS = -1L;

	// singleton instance
	private static final ApprovedAppsManager instance = new ApprovedAppsManager();

	// Operating system of an approved app
	public enum AppOS
	{
		ANDROID("android"),
		APPLE("apple");
		
		String id;
		
		AppOS(String idName) { id = idName;	}
		
		@Override
		public String toString()
		{ return id; }
	};

	/**
	 * access to the apps requires a valid instance of this class
	 */
	private ApprovedAppsManager()
	{
		// Loads every organization for both OS types once, when the singleton is created; later
		// changes come only through explicit refreshApps calls.
		refreshApps(AppOS.ANDROID, ALL_ORGANIZATIONS);
		refreshApps(AppOS.APPLE, ALL_ORGANIZATIONS);
	}

	/**
	 * access to the apps requires a valid instance of this class
	 */
	public static ApprovedAppsManager getInstance()
	{
		return instance;
	}

	/**
	 * refresh the approved apps of an OS type from SQL or LotusTraveler.nsf
	 */
	public void refreshApps(AppOS appOsType, long orgId)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.security"
				, "ApprovedAppsManager", "refreshApps", 96, 0
				, "OS Type=" + appOsType
				, "Organization=" + ((orgId == ALL_ORGANIZATIONS) ? "all" : orgId));

		// Verify not smart cloud
		if( !Configuration.isInstallLotusLive() )
		{
			String dbAppOsType;
			Map<Long, ApprovedAppsXml> appsMap;
			// Any value other than APPLE, including null, falls through to the Android map and the
			// "0" database code.
			if( appOsType == AppOS.APPLE )
			{
				dbAppOsType = "1";
				appsMap = applApprovedAppsByOrgId;
			}
			else
			{
				dbAppOsType = "0";
				appsMap = androidApprovedAppsByOrgId;
			}
			
			// If refreshing a particular organization, clear its list first
			ApprovedAppsXml app = appsMap.get( orgId );
			// Only an organization already in the cache is cleared; with ALL_ORGANIZATIONS (-1)
			// every cached organization's list is cleared before the reload.
			if( app != null )
			{
				app.clearApps();
			}
			else if( orgId == ALL_ORGANIZATIONS )
			{
				synchronized (appsMap)
				{
					for( ApprovedAppsXml orgApps : appsMap.values() )
						orgApps.clearApps();
				}
			}
			
			// Query approved apps from SQL or NSF
			if( HADRUtil.isHADR() )
				 refreshAppsSQL( appsMap, appOsType, dbAppOsType, orgId );
			else
				 refreshAppsNSF( appsMap, appOsType, dbAppOsType, orgId );
		}
		else
		{
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.security",
						"ApprovedAppsManager",
						"refreshApps",
						134, 0,
						"SmartCloud installion detected - ApprovedApps will not initialize or refresh since this is not supported.");
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.security"
				, "ApprovedAppsManager"
				, "refreshApps"
				, 137, 0);
	}

	private void refreshAppsSQL(Map<Long, ApprovedAppsXml> appsMap, AppOS appOsType, String dbAppOsType, long orgId )
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.security"
				, "ApprovedAppsManager"
				, "refreshAppsSQL"
				, 143, 0
				, "appOsType=" + appOsType + ", dbAppOsType=" + dbAppOsType + ", orgId=" + orgId);
		
		// Captured before the loop because orgId is overwritten by each row's orgid when all
		// organizations are loaded.
		boolean searchAllOrgs = (orgId == ALL_ORGANIZATIONS);
		
		try
		{
			// Rows come back for every organization with this OS code; the query takes no
			// organization filter, so a single-organization refresh still reads all of them.
			ApprovedAppsEnabledByOS.ResultRow[] approvedAppsRows = ApprovedAppsEnabledByOS.getArray(dbAppOsType);
			
			for (int i = 0; i < approvedAppsRows.length; ++i)
			{
				try
				{
					// If we are searching for all organizations, get the orgId from this database row
					if(searchAllOrgs)
						orgId = approvedAppsRows[i].orgid;
					else if (approvedAppsRows[i].orgid != orgId)
						continue;
					
					// find the approved apps in cache
					ApprovedAppsXml app = appsMap.get(orgId);
					
					if (app == null)
					{
						app = new ApprovedAppsXml(orgId, appOsType);
						// The lock is always taken on the Apple map, even when appsMap is the
						// Android map, so printStatus, which holds the same lock, sees a
						// consistent view while entries are added.
						synchronized (applApprovedAppsByOrgId)
						{
							appsMap.put(orgId, app);
						}
					}

					// A row that throws is logged and skipped, and the remaining rows are still
					// loaded.
					app.addApp( approvedAppsRows[i].appid,
								approvedAppsRows[i].name,
								parseLFlist(approvedAppsRows[i].signature),
								parseLFlist(approvedAppsRows[i].version),
								approvedAppsRows[i].versionState );
				}
				catch (Exception ex)
				{
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.security"
							, "ApprovedAppsManager"
							, "refreshAppsSQL"
							, 177, 0, ex);
				}
			}
		}
		catch (DBConnectionsAllUsedException e) {
			// Running out of pooled connections is logged only at INFO; the cache keeps whatever
			// it already held.
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.security","ApprovedAppsManager","refreshAppsSQL",183,0, e);
		}
		catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.security","ApprovedAppsManager","refreshAppsSQL",187,0, e);
		}

		
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.security"
				, "ApprovedAppsManager"
				, "refreshAppsSQL", 190, 0);
	}

	
	private void refreshAppsNSF(Map<Long, ApprovedAppsXml> appsMap, AppOS appOsType, String dbAppOsType, long orgId )
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.security"
				, "ApprovedAppsManager"
				, "refreshAppsNSF"
				, 196, 0
				, "appOsType=" + appOsType + ", dbAppOsType=" + dbAppOsType + ", orgId=" + orgId);

		Database ltDB = null;
		try
		{
			// The thread data obtained here is always destroyed in the finally block, even on the
			// early return.
			ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", "LotusTraveler.nsf", true);

			if (null == ltDB || !ltDB.isOpen())
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.security"
						, "ApprovedAppsManager"
						, "refreshAppsNSF", 205, 0
						, "Unable to open database LotusTraveler.nsf.  No Approved Apps could be found.");			
				return;
			}

			String orgIdNsfQuery = "";
			// With a specific organization the formula gains a clause, giving for example "... &
			// osType=\"1\" & orgID = 42".
			if( orgId != ALL_ORGANIZATIONS )
				orgIdNsfQuery = " & orgID = " + orgId;
			
			// Query for enabled approved apps of this OS type, optionally limited to one organization
			String searchQuery = "Form = \"ApprovedApps\" & appState=\"1\" & osType=\""+ dbAppOsType +"\"" + orgIdNsfQuery;
			
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.security"
					, "ApprovedAppsManager"
					, "refreshAppsNSF"
					, 220, 0,
					"Searching for all approvedapps from LotusTraveler.nsf using "
					+ searchQuery);
	
			DocumentCollection dc = NsfUtils.multiSearch(ltDB, searchQuery);
			 
			int count = dc.getCount();
			
			if(count > 0)
			{
				// The next document is fetched before the current one is recycled, because
				// getNextDocument needs the current handle.
				Document doc = dc.getFirstDocument();
				Document docTemp = null;
				
				while (null != doc)
				{
					// parse the approved apps into ApprovedApps objects 
					try
					{
						// find the organization for the approved apps
						long appOrgId = doc.getItemValueInteger("orgID");
						ApprovedAppsXml app = appsMap.get(appOrgId);
						
						// if the organization doesn't exist, add it to the list.
						if (app == null)
						{
							app = new ApprovedAppsXml(appOrgId, appOsType);
							synchronized (applApprovedAppsByOrgId)
							{
								appsMap.put(appOrgId, app);
							}
						}

						// add the approved apps data to the list
						String appId = doc.getItemValueString("appId");
						String appName = doc.getItemValueString("name");
						String appSignatures = doc.getItemValueString("signature");
						String appVersions = doc.getItemValueString("version");
						String appVersionState = doc.getItemValueString("versionState");
						
						app.addApp(appId, appName, parseLFlist(appSignatures), parseLFlist(appVersions), appVersionState);
					}
					catch (Exception ex)
					{
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.security"
								, "ApprovedAppsManager"
								, "refreshAppsNSF"
								, 257, 0, ex);
					}
	
					// move to the next approved apps document
					docTemp = dc.getNextDocument(doc);
					doc.recycle();
					doc = docTemp;
					docTemp = null;
				}
				
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.security"
						, "ApprovedAppsManager"
						, "refreshAppsNSF"
						, 266, 0
						, "converted " + count + " documents to approved apps");
			}
			
			// Not reached when an exception is thrown, so the collection is recycled only on the
			// normal path.
			ContentStore.recycleDominoObject(dc);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.security"
					, "ApprovedAppsManager"
					, "refreshAppsNSF"
					, 273, 0, e);
		}
		finally
		{
			Dispatch.destroyDispatchThreadData();
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.security"
				, "ApprovedAppsManager"
				, "refreshAppsNSF"
				, 280, 0);
	}

	/**
	 * parses a line-feed separated list
	 * @param lineFeedList 
	 * @return list of the trimmed, non-empty entries; an empty list if there were no elements
	 */
	private List<String> parseLFlist(String lineFeedList)
	{
		List<String> aList = new ArrayList<String>();

		// Passing null here throws, and the caller's per-row catch then skips that app. Blank
		// lines and consecutive separators produce no entries.
		StringTokenizer st = new StringTokenizer(lineFeedList, "\n");

		while (st.hasMoreElements())
		{
			String token = st.nextToken().trim();

			if (false == token.isEmpty()) {
				aList.add(token);
			}
		}

		return aList;
	}

	/**
	 * @param orgId the organization id
	 * @return will return the approved apps object for an organization. This value can be null
	 */
	public ApprovedAppsXml getApprovedApps(Long orgId, AppOS appOsType)
	{
		// Returns null for an organization that has no approved apps of that OS type.
		if( appOsType == AppOS.APPLE )
			return applApprovedAppsByOrgId.get(orgId);
		else
			return androidApprovedAppsByOrgId.get(orgId);
	}

	/**
	 * prints the count of approved applications and an app inventory xml per organization
	 */
	public void printStatus(PrintStream out)
	{
		// Holding the Apple map's lock keeps refreshes, which lock the same object, from adding
		// entries while the counts and XML are built.
		synchronized(applApprovedAppsByOrgId)
		{
			Set<Long> orgSet = new HashSet<Long>();
			orgSet.addAll(applApprovedAppsByOrgId.keySet());
			orgSet.addAll(androidApprovedAppsByOrgId.keySet());
			
			int applicationCount = 0;
			for( ApprovedAppsXml apps : applApprovedAppsByOrgId.values() )
				applicationCount += apps.getAppCount();
			for( ApprovedAppsXml apps : androidApprovedAppsByOrgId.values() )
				applicationCount += apps.getAppCount();
			
			out.append("Approved Applications: ").append(String.valueOf(applicationCount)).
				append(" applications across ").append(String.valueOf(orgSet.size())).
				append(" organizations.").append(ISyncConstants.CRLF);
			out.flush();
	
			for (Long orgid : orgSet)
			{
				out.append("Organization ID: ").append(orgid.toString()).append(ISyncConstants.CRLF);
				// The snip markers bracket one organization's XML so it can be copied out on its
				// own.
				out.append("--------- snip below this line ---------")
						.append(ISyncConstants.CRLF);

				// A fresh builder per organization means the first getAppInventoryXml call writes
				// the header, and Apple and Android apps then share one document.
				StringBuilder appXml = new StringBuilder();
				ApprovedAppsXml apps = applApprovedAppsByOrgId.get(orgid);
				if( apps != null )
					apps.getAppInventoryXml(appXml);
				
				apps = androidApprovedAppsByOrgId.get(orgid);
				if( apps != null )
					apps.getAppInventoryXml(appXml);
				
				out.append(appXml.toString());
				out.append("--------- snip above this line ---------").append(ISyncConstants.CRLF);
			}
		}
	}
}
