/*
 * Keeps a process-wide lookup of SaaS Traveler servers, HA Traveler pools and mail clusters read
 * from the names.nsf service directory, keyed by lowercased, trimmed name. A refresh, started by
 * init's background task or by the repeating WallClock alarm, opens names.nsf, and initServerMaps
 * builds a new server map and a new pool-to-members map from the $ServersByRole,
 * ($HATravelerPoolConfig) and ($MailClusterConfigs) views. It skips replication-conflict documents
 * and, for servers, documents whose DeliverySite is not this site. The two static references are
 * then pointed at the new maps, listeners are told, and each deployed standalone or pool member
 * server is pushed to TravelerServerInfo. The lookup and listing methods read the static
 * references, so they see whichever refresh was published last.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.rest.api.RestRequestSender;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/*
 * This singleton object provides the SaaS 'Service Directory' mapping between
 * the traveler server container and its currently supported traveler servers in
 * the domain's service directory. 
 * Configured HA Traveler Pool and Mail Cluster names are retrieved from the
 * names.nsf service directory, together with the servers belonging to each pool.
 * Returned methods provide the context of any pool name or a specified server
 *  
 * SaaS&mdash;Software as a Service
 * MDM&mdash;<b>M</b>obile <b>D</b>evice <b>M</b>anagement
 */

public final class SaaSTravelerServersMap
	extends HashMap<String, SaaSServerContext>
	implements com.pelrara.sync.TSS.Util.WallClock.Alarmable {

	private static final long serialVersionUID = -5880019411060446081L;
	private static final String CLASSNAME = "SaaSTravelerServersMap";
	/**
	 * The published server map. Each refresh replaces this reference with a newly built map
	 * instead of editing it in place, and volatile makes the new reference visible to other
	 * threads. As a result, getInstance returns a different object after every refresh that
	 * reaches publication.
	 */
	private static volatile SaaSTravelerServersMap travelerServers = new SaaSTravelerServersMap();
	/**
	 * Maps a lowercased pool or cluster name to its member server contexts. Only this initial
	 * empty map is wrapped as synchronized; each refresh installs a plain HashMap built in
	 * initServerMaps. A pool gets an entry only once at least one member has been added, so pools
	 * without members have no entry here.
	 */
	private static volatile Map<String, List<SaaSServerContext>> haPoolServers = Collections
			.synchronizedMap(new HashMap<String, List<SaaSServerContext>>());
	/**
	 * Cleared by alarmShutdown or by a failed refresh in alarmCallback, after which no new alarm
	 * is added. It belongs to the object the alarm was registered with, which can differ from the
	 * published instance. The map data itself lives in static fields, so refreshing through that
	 * object still updates what getInstance returns.
	 */
	private boolean repeat = true;
	
	/** 
	 * Listeners notified after each refresh of the server map.
	 */
	private static final List<SaaSTravelerServersMapListener> listeners = new ArrayList<SaaSTravelerServersMapListener>();

	/**
	 * Retrieves the SaaSTravelerServersMap instance
	 * 
	 * @return An SaaSTravelerServersMap object.
	 */
	public static SaaSTravelerServersMap getInstance() {
		return travelerServers;
	}

	@Override
	public SaaSServerContext put(String key, SaaSServerContext value) {
		// Keys are lowercased with the ENGLISH locale, so the result does not depend on the
		// default locale, and then trimmed; e.g. " Trav01/Org " is stored as "trav01/org". The key
		// must not be null. containsKey and remove are not overridden, so they compare the key
		// exactly as given.
		return super.put(key.toLowerCase(Locale.ENGLISH).trim(), value);
	}

	@Override
	public SaaSServerContext get(Object key) {
		// Applies the same normalization as put, so lookups ignore case and surrounding spaces.
		// The cast means the key must be a non-null String.
		return super.get((((String) key)).toLowerCase(Locale.ENGLISH).trim());
	}

	/**
	 * Initializes the SaaSServerMap using a dedicated thread.
	 * 
	 * @param isServer
	 *           Indicates whether the method was called from within a server
	 *           process.
	 */
	public void init(final boolean isServer) {
		// Outside a LotusLive installation this starts no refresh and leaves the map as it is.
		if (Configuration.isInstallLotusLive()) {
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					final String logMethod = "run";
					try {
						// refreshSaaSTravelerServersMap handles NotesException itself, so this
						// catch only sees other exceptions. The completion message below is logged
						// whether or not the refresh succeeded.
						refreshSaaSTravelerServersMap();
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", CLASSNAME, logMethod,
									92, 0,
									"Failed to init SaasServerMaps", e);
						}
					}

					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								95, 0, "SaasServer Map init complete");
					}

					// RestRequestSender is set up only for non-server callers, and only after the
					// first refresh attempt has ended, successful or not.
					if (!isServer) {
						RestRequestSender.initialize();
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
									101, 0,
									"RestRequestSender init complete");
						}

					}
				}
			};

			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null,
					"init SaaSServersMap", null, false, runnable, null, null);
		}

	}

	/**
	 * Caches the set of available and deployed servers and populates the server
	 * map.
	 * 
	 * @param db
	 *           The service directory database.
	 */

	@SuppressWarnings("deprecation")
	private void initServerMaps(Database db) {
		final String logMethod = "initServerMaps";
		DocumentCollection travelerCollection = null;
		View viewByRole = null;
		View travelerPoolConfigView = null;
		View mailClusterConfigView = null;
		boolean saasViewByRole = true;

		// Build HA Pool & Server maps for the next deployment round
		SaaSTravelerServersMap newTravelerServers = new SaaSTravelerServersMap();
		Map<String, List<SaaSServerContext>> newHAhaPoolServers = new HashMap<String, List<SaaSServerContext>>();

		try {
			// When either the gate or the debug flag is on, the standalone Traveler and HA pool
			// passes are skipped and only mail clusters are loaded.
			final boolean ignoreHA = Gatekeeper.MDMAPI_SAASSERVERS_IGNORE_HA
					.isFeatureEnabled()
					|| Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES
							.getBoolean();

			// Looked up once and shared. The standalone pass reads it directly, and the HA and
			// cluster passes use it to find member servers by role.
			viewByRole = db.getView("$ServersByRole");

			if (!ignoreHA) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							135,
							0,
							"Looking for SAAS Standalone Traveler Servers in service directory");
				}
				// Add all the configured servers with TRAVELER role to
				// the local TRAVELER server collection
				if (viewByRole != null) {

					// The true argument asks for exact matching of the role key.
					travelerCollection = viewByRole
							.getAllDocumentsByKey(
									SaaSServerRoles.TRAVELER.getValue(), true);

					if (null != travelerCollection) {
						if (travelerCollection.getCount() == 0) {
							if (XLog.isLoggable(XLog.INFO)) {

								XLog.zIMPLinfo(
										"com.pelrara.sync.util",
										CLASSNAME,
										logMethod,
										145,
										0,
										"No Traveler servers deployed with TRAVELER role in service directory");
							}
						} else {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME,
										logMethod, 149, 0,
										"Found " + travelerCollection.getCount()
												+ " Traveler server documents in directory");
							}
						}

						// Called even when the count is zero; the loop inside then adds nothing.
						addServersToSiteMap(travelerCollection,
								SaaSServerRoles.TRAVELER, newTravelerServers);
						ContentStore.recycleDominoObject(travelerCollection);
						travelerCollection = null;
					} else {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
									157, 0,
									"Traveler collection was null");
						}
					}

				} else {
					// Tells the finally block that there is no view to recycle.
					saasViewByRole = false;
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								163, 0, "View $ServersByRole was null");
					}
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							166, 0,
							"Looking for SAAS HA Pool Servers in service directory");
				}
				// With ignoreHA set this view is never read, so no HA pools or HA members reach
				// the new maps.
				travelerPoolConfigView = db
						.getView("($HATravelerPoolConfig)");
				if (null != travelerPoolConfigView) {
					ViewEntryCollection viewEntryCollection = travelerPoolConfigView
							.getAllEntries();
					if (null != viewEntryCollection) {
						if (viewEntryCollection.getCount() == 0) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo(
										"com.pelrara.sync.util",
										CLASSNAME,
										logMethod,
										177,
										0,
										"No deployed HA Traveler pool in service directory.");
							}
						} else {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME,
										logMethod, 181, 0,
										"Found " + viewEntryCollection.getCount()
												+ " HA Traveler pool(s) in service directory");
							}
						}

						// viewByRole may be null here if $ServersByRole was missing;
						// addHAPoolsToSiteMap then adds the pools without member servers.
						addHAPoolsToSiteMap(viewByRole, viewEntryCollection,
								SaaSServerRoles.HA_TRAVELER, newTravelerServers,
								newHAhaPoolServers);

						ContentStore.recycleDominoObject(viewEntryCollection);
						viewEntryCollection = null;
					} else {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
									191, 0,
									"HA Traveler pool collection was null.");
						}

					}
					ContentStore.recycleDominoObject(travelerPoolConfigView);
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								198, 0,
								"View ($HATravelerPoolConfig) was null");
					}

				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod, 203,
						0,
						"Looking for SAAS Mail Servers in service directory");
			}
			// The mail cluster pass runs whatever ignoreHA says.
			mailClusterConfigView = db
					.getView("($MailClusterConfigs)");
			if (null != mailClusterConfigView) {

				ViewEntryCollection viewEntryCollection = mailClusterConfigView
						.getAllEntries();
				if (null != viewEntryCollection) {
					if (viewEntryCollection.getCount() == 0) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
									214, 0,
									"No deployed mail clusters in service directory.");
						}
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME,
									logMethod, 218, 0,
									"Found " + viewEntryCollection.getCount()
											+ " mail cluster(s) in service directory");
						}
					}

					// Like the HA pass, a null viewByRole leaves the clusters without member
					// servers.
					addClusterPoolsToSiteMap(viewByRole, viewEntryCollection,
							SaaSServerRoles.MAILSERVER, newTravelerServers,
							newHAhaPoolServers);

					ContentStore.recycleDominoObject(viewEntryCollection);
					viewEntryCollection = null;
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								227, 0,
								"Mail Cluster collection was null.");
					}
				}
				ContentStore.recycleDominoObject(mailClusterConfigView);
			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
							234, 0,
							"View ($MailClusterConfigs) was null");
				}
			}

			// Publication point. Everything after this reads the static fields and so works on the
			// new maps: debug marking, listeners, populateTravelerServerInfo and the final
			// logging. This is why those steps must stay after these two assignments.
			travelerServers = newTravelerServers;
			haPoolServers = newHAhaPoolServers;

			// In debug mode, pools without a local member are marked deployment pending before the
			// listeners see the map.
			if (DominoConfig.isSaaSServerMapDebug()) {

				setTravelerServersForDebug();

			}
			if (listeners.isEmpty()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							251, 0, "No SaaSMapRefresh listeners to notify.");
				}
			}
			// Listeners are called on the refreshing thread, in the order they were registered.
			for (int i = 0; i < listeners.size(); i++) {
				try {
					// Listeners get the newly built map. A failing listener is logged and
					// the rest are still notified.
					listeners.get(i)
						.saaSTravelerServerMapRefreshed(newTravelerServers);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning(
								"com.pelrara.sync.util",
								CLASSNAME,
								logMethod,
								261,
								0,
								"SaasTravelerServerMap listener "
										+ listeners.get(i)
										+ " failed to refresh", e);
					}
				}
			}
			// Runs after publication because it reads travelerServers and haPoolServers through
			// the static fields.
			populateTravelerServerInfo();

		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", CLASSNAME, logMethod, 268,
						0, ne.text, ne);
			}
		} finally {
			if (saasViewByRole) {
				ContentStore.recycleDominoObject(viewByRole);
			}
			// Checks the published map, which after an interrupted build is still the previous
			// one.
			if (travelerServers.keySet().isEmpty()) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.util", CLASSNAME, logMethod,
							278, 0,
							"Traveler Server table is empty.  MDM API may be limited.");
				}
			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
							282, 0, listAllPools());
				}
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.util", CLASSNAME, logMethod,
							283, 0, listAllServers());
				}
			}

		}

	}

	/**
	 * Pushes deployed servers to TravelerServerInfo. Each call passes the host name as both host
	 * arguments, the configured Traveler and servlet ports, and the current schema version. A pool
	 * context is expanded to its member list, and a pool with no list is set to deployment
	 * pending. A non-pool context is handled only when its pool name is empty; members with a pool
	 * name are reached through their pool's list instead. Example: pool p1 with deployed member a
	 * and undeployed member b updates only a.
	 */
	private void populateTravelerServerInfo() {

		final String logMethod = "populateTravelerServerInfo";
		for (String key : travelerServers.keySet()) {

			SaaSServerContext ctx = travelerServers.get(key);
			if (ctx.isHaPool()) {

				// Lowercased to match the pool-list keys, because getHaPoolServerCtxList only
				// trims.
				String poolName = ctx.getName().toLowerCase(Locale.ENGLISH);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							296, 0,
							"Traveler Server Info for pool: "
									+ poolName);
				}
				List<SaaSServerContext> poolContexts = travelerServers.getHaPoolServerCtxList(poolName);
				if (null != poolContexts) {

					for (SaaSServerContext poolContext : poolContexts) {

						String serverName = poolContext.getName().toLowerCase(Locale.ENGLISH);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME,
									logMethod, 303, 0,
									"Traveler Server Info created for pool server: "
											+ serverName);
						}
						if (poolContext.isDeployed()) {
							TravelerServerInfo.updateSaasServer(serverName, poolContext.getHostName(),
									poolContext.getHostName(),
									Configuration.NTS_PORT_TRAVELER.getInt(),
									Configuration.NTS_PORT_SERVLET.getInt(),
									DBSchemaConstants.CURRENTVERSION.getLongVersion(),
									true);
						}

					}
				} else {
					// A pool with no member in the directory stays in the map but is no longer
					// reported as deployed.
					ctx.setDeploymentState(SaaSDeploymentState.SAASSERVERDEPLOYED_PENDING);
				}
			} else if (ctx.getHaPoolName().isEmpty()) {

				String serverName = ctx.getName().toLowerCase(Locale.ENGLISH);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							323, 0,
							"Traveler Server Info created for stand alone server: "
									+ serverName);
				}
				// Standalone servers that are not deployed are left out of TravelerServerInfo.
				if (ctx.isDeployed()) {
					TravelerServerInfo.updateSaasServer(serverName, ctx.getHostName(),
							ctx.getHostName(),
							Configuration.NTS_PORT_TRAVELER.getInt(),
							Configuration.NTS_PORT_SERVLET.getInt(),
							DBSchemaConstants.CURRENTVERSION.getLongVersion(),
							true);
				}
			}

		}
	}

	/**
	 * Validates supported traveler FQDN
	 * 
	 * @param serverDN
	 *           the host abbreviate name or the pool name
	 * @return A SaaSServerContext object or null if non-existent server
	 */
	public SaaSServerContext getDeployedTravelerServerCtx(String serverDN) {
		final String logMethod = "getDeployedTravelerServerCtx";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", CLASSNAME, logMethod, 344,
					0, serverDN);
		}
		// Reads the static map through the normalized get, so "TRAV01/Org" and "trav01/org" find
		// the same context. A context that is not deployed is still returned, with only a warning
		// logged, so callers must check the state themselves. Null means the name is unknown.
		SaaSServerContext ctx = travelerServers.get(serverDN);
		if (ctx != null
				&& SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED != ctx
						.getDeploymentState()) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", CLASSNAME, logMethod, 348,
						0, "Server " + serverDN + " is not deployed.");
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", CLASSNAME, logMethod, 350,
					0, serverDN, ctx);
		}
		return ctx;

	}

	/**
	 * Retrieves information about the servers in a specified HA Traveler Pool.
	 * 
	 * @param haPoolName
	 *           The HA Traveler Pool name.
	 * @return A list of SaaSServerContext objects each containing information
	 *         about a server in the specified HA Traveler Pool.
	 */
	public List<SaaSServerContext> getHaPoolServerCtxList(String haPoolName) {
		final String logMethod = "getHaPoolServerCtxList";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", CLASSNAME, logMethod, 362,
					0, haPoolName);
		}
		List<SaaSServerContext> saasContexts = null;
	
		if (haPoolName != null) {
			// The name is only trimmed, not lowercased, while the stored keys are lowercase:
			// "pool1" finds the list but "Pool1" does not. The result is the list held by the
			// published map, or null for a null or unknown name.
			saasContexts = haPoolServers.get(haPoolName.trim());
			if (null == saasContexts) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
							369, 0,
							"No contexts (servers) available for pool "
									+ haPoolName);
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", CLASSNAME, logMethod, 372,
					0, haPoolName, saasContexts);
		}

		return saasContexts;

	}

	/**
	 * Adds standalone Traveler Servers to the tentative SaaS server map
	 * 
	 * @param serverCollection
	 *           The collection of servers to be added to the map. The list
	 *           includes all Traveler servers that are not bound to a HA Traveler
	 *           pool.
	 * @throws NotesException
	 */

    private void addServersToSiteMap(DocumentCollection serverCollection, SaaSServerRoles collectionRole, SaaSTravelerServersMap newTravelerServers) throws NotesException
    {
        final String logMethod = "addServersToSiteMap";

        
        Document docServer = null;
        Document newdoc = null;
        String strCurrentCanonical = "";
        String strDeploymentState = "";
        int subCount = 0;
        
        // Read once per call. A server is kept only when its DeliverySite parses to this number.
        Integer currentSite = DominoConfig.getSaaSSiteLocationId();

        boolean local = false;

            // The loop also ends when a quit is requested. The partly filled map is still
            // published by initServerMaps, because the later passes stop in the same way and the
            // method then continues normally.
            docServer = serverCollection.getFirstDocument();
            while(docServer != null && !Dispatch.isQuitRequested(false))
            {

                // local becomes true only when the abbreviated form of ServerName equals this
                // process's server name, ignoring case. It is reset at the end of every iteration.
                strCurrentCanonical	= docServer.getItemValueString("ServerName");
                // If this server is the local server for this process
                if ( (DominoConfig.getServerName() != null)
                && ( DominoConfig.getServerName().equalsIgnoreCase( DominoUtil.getAbbreviatedName( strCurrentCanonical ) ) ) )
                {
                	local = true;
                }
                
                strDeploymentState	= docServer.getItemValueString("ServerDeployed");
                
                SaaSDeploymentState deployState = SaaSDeploymentState
						.getServerDeployment(strDeploymentState);
                
                 if (docServer.hasItem("TravelerUserCount"))
                 {
                	 subCount = docServer.getItemValueInteger("TravelerUserCount");
                 	                    	                    
                 }
                 else {
                	 subCount = 0;
                 }
              
                // get only the servers on this site that are not conflicted
                if( (docServer.hasItem("$Conflict") == false) &&
                		isDeliverySite(docServer.getItemValueString("DeliverySite"), currentSite) )
                {
                		
                		// Only documents without a $Conflict item and with a matching DeliverySite
                		// get here. For example, DeliverySite "2" on site 2 is kept, while "" or
                		// "2a" is dropped because isDeliverySite treats unparsable text as no
                		// match.
                		String fullHostname = docServer.getItemValueString("SMTPFullHostDomain");                		
                		String serverName = strCurrentCanonical.toLowerCase(Locale.ENGLISH).trim();
                		SaaSServerContext serverCtx = new SaaSServerContext(serverName, collectionRole, deployState, docServer.getUniversalID(), fullHostname,
                				subCount, false, local, ""); // standalone servers belong to no pool
                		if (XLog.isLoggable(XLog.FINEST)) {
            				XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
            						424, 0, serverName + " context = " + serverCtx.toString());
            				}
                		// A later document with the same lowercased ServerName replaces this
                		// entry.
                		newTravelerServers.put(serverName, serverCtx);
                		
                }

                // The next document must be fetched before the current one is recycled, because
                // getNextDocument navigates from it.
                newdoc = serverCollection.getNextDocument(docServer);
                ContentStore.recycleDominoObject(docServer);
                docServer = newdoc;
                local = false;
            }
            
            return;
    }

	/**
	 * Adds HA Traveler Pools to the tentative SaaS server map
	 * 
	 * @param viewByRole
	 *           The view used to look up the servers with the HA Traveler role.
	 * @param haPoolCollection
	 *           The collection of HA Traveler pool configuration entries.
	 * @throws NotesException
	 */

	private void addHAPoolsToSiteMap
	(View viewByRole, 
			ViewEntryCollection haPoolCollection, 
			SaaSServerRoles collectionRole,
			SaaSTravelerServersMap newTravelerServers,
			Map<String, List<SaaSServerContext>> newHAhaPoolServers) 
					throws NotesException {
		final String logMethod = "addHAPoolsToSiteMap";

		Document docHaPool = null;
		String strCurrentPoolName = "";
		String strDeploymentState = "2"; // Enabled as default
		int subCount = 0;
		DocumentCollection travelerCollection = null;

		ViewEntry entry = haPoolCollection.getFirstEntry();

		// The role lookup runs once per call, and only when there is at least one pool entry and a
		// view. The collection is shared by every pool below and recycled after the loop.
		if (entry != null && viewByRole != null) {
			// First get the collection containing all the available servers to add
			travelerCollection = viewByRole.getAllDocumentsByKey(
					SaaSServerRoles.HA_TRAVELER.getValue(), true);

			if (null != travelerCollection) {
				if (travelerCollection.getCount() == 0) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
								"com.pelrara.sync.util",
								CLASSNAME,
								logMethod,
								458,
								0,
								"No Traveler servers deployed with HA_TRAVELER role in service directory");
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								CLASSNAME,
								logMethod,
								462,
								0,
								"Found "
										+ travelerCollection.getCount()
										+ " Traveler server documents with HA Traveler role in directory");
					}
				}
			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							CLASSNAME,
							logMethod,
							468,
							0,
							"Traveler collection was null for HA Traveler role.");
				}
			}
		}

		while (entry != null && !Dispatch.isQuitRequested(false)) {
			// Get all the HA Traveler pools
			docHaPool = entry.getDocument();
			// The entry is advanced before the null check, so a null document is skipped instead
			// of stalling the loop.
			ContentStore.addDominoObject(docHaPool);

			entry = haPoolCollection.getNextEntry();
			if (docHaPool == null) {
				continue;
			}

			strCurrentPoolName = docHaPool
					.getItemValueString("HATravelerPoolName");
			// A pool state of "1" becomes deployment code "2"; any other value becomes "3".
			strDeploymentState = ("1".equals(docHaPool
					.getItemValueString("HATravelerPoolState")) ? "2" : "3"); // If
																				// pool
																				// state
																				// is
																				// configured,
																				// it
																				// is
																				// deployed

			SaaSDeploymentState deployState = SaaSDeploymentState
					.getServerDeployment(strDeploymentState);

			if (docHaPool.hasItem("TravelerUserCount")) {
				subCount = docHaPool.getItemValueInteger("TravelerUserCount");
			} else {
				subCount = 0;
			}

			// get only the pools that are not conflicted
			if (docHaPool.hasItem("$Conflict") == false) {

				// Get this pool hostname
				int currentSite = DominoConfig.getSaaSSiteLocationId();
				// Only sites 1 and 2 have a virtual server item. On any other site the host name
				// stays empty, and the pool is forced to code "1", which the warning below reports
				// as deployment pending.
				String fullHostname = "";
				if (1 == currentSite) {
					fullHostname = docHaPool
							.getItemValueString("HATravelerF5VirtualServer");
				} else if (2 == currentSite) {
					fullHostname = docHaPool
							.getItemValueString("HATravelerF5VirtualServer_SITE2");
				}
				if (fullHostname.isEmpty()) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning(
								"com.pelrara.sync.util",
								CLASSNAME,
								logMethod,
								516,
								0,
								"MDM Virtual server name not found. Treat " + strCurrentPoolName
										+ " as deployment pending.");
					}
					deployState = SaaSDeploymentState.getServerDeployment("1"); // Override
																				// if
																				// MDM
																				// VS
																				// name
																				// is
																				// missing.
				}

				// This trimmed, lowercased name is both the server-map key and the pool name given
				// to the members, which is the form getHaPoolServerCtxList expects.
				String currentPoolName = strCurrentPoolName.toLowerCase(Locale.ENGLISH).trim();

				SaaSServerContext serverCtx = new SaaSServerContext(
						currentPoolName, collectionRole, deployState,
						docHaPool.getUniversalID(), fullHostname, subCount,
						true, false, ""); // pools are not local
				// The pool context is stored before its members are added. Every key later placed
				// in the pool-list map therefore has a pool entry here, and listAllPools and
				// setTravelerServersForDebug rely on that.
				newTravelerServers.put(currentPoolName, serverCtx);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							524, 0,
							currentPoolName + " context = "
									+ serverCtx.toString());
				}

				// Add traveler servers that belong to this pool
				addTravelerServersToHAPoolMap(travelerCollection, currentPoolName,
						SaaSServerRoles.HA_TRAVELER, newTravelerServers,
						newHAhaPoolServers);

			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.util",
							CLASSNAME,
							logMethod,
							530,
							0,
							"Cannot initate SaaS Servers Map. Pool configuration document has a replication conflict.");
				}
			}
			// Recycled on both the kept path and the conflict path.
			ContentStore.recycleDominoObject(docHaPool);
		}

		if (travelerCollection != null) {
			ContentStore.recycleDominoObject(travelerCollection);
			travelerCollection = null;
		}
	}

	/**
	 * Adds MailCluster Pools to the tentative SaaS server map
	 * 
	 * @param viewByRole
	 *           The view used to look up the servers with the mail server role.
	 * @param clusterPoolCollection
	 *           The collection of mail cluster configuration entries.
	 * @throws NotesException
	 */

	private void addClusterPoolsToSiteMap(View viewByRole, ViewEntryCollection clusterPoolCollection, SaaSServerRoles collectionRole,
			SaaSTravelerServersMap newTravelerServers, Map<String, List<SaaSServerContext>> newHAhaPoolServers) throws NotesException {

		final String logMethod = "addClusterPoolsToSiteMap";

		Document docHaPool = null;
		String strCurrentClusterName = "";
		int subCount = 0;
		SaaSDeploymentState deployState = null;
		DocumentCollection travelerCollection = null;
		String travelerServiceReady = "";

		// Deployment code given to a cluster that is ready or has users.
		final String CLUSTERSTATE_ENABLED = "2";

		ViewEntry entry = clusterPoolCollection.getFirstEntry();
		// As in the HA pass, members are looked up once, here by the MAILSERVER role, and shared
		// by all clusters.
		if (entry != null && viewByRole != null) {
			// First get the collection containing all the servers available to add
			travelerCollection = viewByRole.getAllDocumentsByKey(
					SaaSServerRoles.MAILSERVER.getValue(), true);
			if (null != travelerCollection) {
				if (travelerCollection.getCount() == 0) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								565, 0,
								"No Traveler servers deployed with MAIL SERVER role in service directory");
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
								569, 0,
								"Found " + travelerCollection.getCount()
										+ " server documents with Mail Server role in directory");
					}
				}
			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
							575, 0,
							"Traveler collection was null for Mail Server role.");
				}
			}
		}

		while (entry != null && !Dispatch.isQuitRequested(false)) {
			// Get all the cluster logical pools
			docHaPool = entry.getDocument();
			ContentStore.addDominoObject(docHaPool);
			entry = clusterPoolCollection.getNextEntry();
			if (docHaPool == null) {
				continue;
			}

			strCurrentClusterName = docHaPool.getItemValueString("ClusterName");
			deployState = null;

			if (docHaPool.hasItem("TravelerServiceReady")) {
				travelerServiceReady = docHaPool
						.getItemValueString("TravelerServiceReady");
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							597, 0,
							"Mail Cluster " + strCurrentClusterName
									+ ", TravelerServiceReady: "
									+ travelerServiceReady);
				}
			} else {
				travelerServiceReady = "0"; // Consider Not ready if custom
																// config missing
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							602, 0,
							"Mail Cluster " + strCurrentClusterName
									+ " TravelerServiceReady not found");
				}
			}

			if (docHaPool.hasItem("TravelerUserCount")) {
				subCount = docHaPool.getItemValueInteger("TravelerUserCount");
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							609, 0,
							"Mail Cluster " + strCurrentClusterName
									+ " Traveler user count: " + subCount);
				}
			} else {
				subCount = 0;
			}

			// Examples: ready "1" with 0 users gets CLUSTERSTATE_ENABLED, and ready "0" with 5
			// users also does. Only a not-ready cluster with zero or negative users gets code "1".
			if (!"1".equals(travelerServiceReady) && subCount <= 0) { // If
																															// Traveler
																															// not
																															// configured
																															// and
																															// no
																															// users
																															// assigned
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							CLASSNAME,
							logMethod,
							628,
							0,
							"Traveler service is not ready and has no users. Consider "
									+ strCurrentClusterName
									+ " as deployment pending");
				}
				deployState = SaaSDeploymentState
						.getServerDeployment("1"); // Override
																												// deployment
																												// state
			} else {
				deployState = SaaSDeploymentState
						.getServerDeployment(CLUSTERSTATE_ENABLED);
			}

			// get only the clusters that are not conflicted
			if (!docHaPool.hasItem("$Conflict")) {

				// Get this pool hostname
				int currentSite = DominoConfig.getSaaSSiteLocationId();
				String fullHostname = "";
				if (1 == currentSite) {
					fullHostname = docHaPool
							.getItemValueString("MailClusterF5VirtualServer");
				} else if (2 == currentSite) {
					fullHostname = docHaPool
							.getItemValueString("MailClusterF5VirtualServer_SITE2");
				}

				// A missing virtual server name overrides the state chosen above, so even a ready
				// cluster on site 3 ends up pending.
				if (fullHostname.isEmpty()) {

					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning(
								"com.pelrara.sync.util",
								CLASSNAME,
								logMethod,
								651,
								0,
								"Marking " + strCurrentClusterName
										+ " as deployment pending. MDM Virtual server name not found.");
					}
					deployState = SaaSDeploymentState.getServerDeployment("1"); // Override
																				// if
																				// MDM
																				// VS
																				// name
																				// is
																				// missing
				}

				// Lowercased but, unlike the HA pool name, not trimmed. put still trims the
				// server-map key, but the pool-list key and the members' pool name keep any
				// surrounding spaces.
				String currentClusterName = strCurrentClusterName.toLowerCase(Locale.ENGLISH);

				SaaSServerContext serverCtx = new SaaSServerContext(
						currentClusterName, collectionRole, deployState,
						docHaPool.getUniversalID(), fullHostname, subCount,
						true, false, ""); // pools are not local
				newTravelerServers.put(currentClusterName, serverCtx);

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod,
							660, 0,
							currentClusterName + " context = "
									+ serverCtx.toString());
				}

				// Add traveler servers that belong to this pool
				addTravelerServersToHAPoolMap(travelerCollection, currentClusterName,
						SaaSServerRoles.MAILSERVER, newTravelerServers,
						newHAhaPoolServers);

			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.util",
							CLASSNAME,
							logMethod,
							666,
							0,
							"Cannot initiate SaaS Servers Map. Cluster configuration document has a replication conflict.");
				}
			}
			ContentStore.recycleDominoObject(docHaPool);
		}

		if (travelerCollection != null) {
			ContentStore.recycleDominoObject(travelerCollection);
			travelerCollection = null;
		}
	}

	/**
	 * Adds Traveler Servers to the tentative SaaS HA server map
	 * 
	 * @param serverCollection
	 *           The collection of servers to be added to the map
	 * @param clusterName 
	 * 			 The name of the cluster to add the servers to
	 * @throws NotesException
	 */
	private void addTravelerServersToHAPoolMap(DocumentCollection serverCollection, String clusterName, SaaSServerRoles collectionRole,
			SaaSTravelerServersMap newTravelerServers, Map<String, List<SaaSServerContext>> newHAhaPoolServers) throws NotesException {
		final String logMethod = "addTravelerServersToHAPoolMap";
		Document docServer = null;
		Document newdoc = null;
		String strCurrentCanonical = "";
		String strDeploymentState = "";
		int subCount = 0;
		Integer currentSite = DominoConfig.getSaaSSiteLocationId();
		boolean local = false;

		// The collection is null when viewByRole was missing or the role lookup returned null. The
		// pool then gets no members and is later set to pending by populateTravelerServerInfo.
		if (serverCollection == null) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo(
						"com.pelrara.sync.util",
						CLASSNAME,
						logMethod,
						696,
						0,
						"Traveler collection was null for role: "
								+ collectionRole.toString());
			}
			return;
		}
		
		// Each call walks the whole shared collection: with 3 pools and 40 role documents,
		// documents are visited 120 times. The ClusterName test below picks out each pool's
		// members.
		docServer = serverCollection.getFirstDocument();
		while (docServer != null && !Dispatch.isQuitRequested(false)) {
			strCurrentCanonical = docServer
					.getItemValueString("ServerName");
			// If this server is the local server for this process
			if ((DominoConfig.getServerName() != null)
					&& (DominoConfig.getServerName().equalsIgnoreCase(DominoUtil
							.getAbbreviatedName(strCurrentCanonical)))) {
				local = true;
			}

			strDeploymentState = docServer
					.getItemValueString("ServerDeployed");

			SaaSDeploymentState deployState = SaaSDeploymentState.getServerDeployment(strDeploymentState);

			if (docServer.hasItem("TravelerUserCount")) {
				subCount = docServer.getItemValueInteger("TravelerUserCount");
			} else {
				subCount = 0;
			}

			// get only the servers on this site that are not conflicted
			if ((!docServer.hasItem("$Conflict")) && (isDeliverySite(docServer
					.getItemValueString("DeliverySite"), currentSite))) {

				String fullHostname = docServer.getItemValueString("SMTPFullHostDomain");
				String serverName = strCurrentCanonical.toLowerCase(Locale.ENGLISH).trim();
				// A context is built for every on-site, non-conflicted document, but it is kept
				// only when the document's ClusterName equals this pool name, ignoring case.
				SaaSServerContext serverCtx = new SaaSServerContext(serverName,
						collectionRole, deployState, docServer.getUniversalID(),
						fullHostname, subCount, false, local, clusterName);	
				
				if(clusterName.equalsIgnoreCase(docServer.getItemValueString("ClusterName"))){
				
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod, 737, 0, clusterName + ": " +
								serverName + " context = " + serverCtx.toString());
					}

					// Members go into both maps: the server map for lookup by server name, and the
					// pool list for lookup by pool.
					newTravelerServers.put(serverName, serverCtx);
					putServerIntoPool(newHAhaPoolServers, clusterName, serverCtx);
				}
			}
			newdoc = serverCollection.getNextDocument(docServer);
			ContentStore.recycleDominoObject(docServer);
			docServer = newdoc;
			local = false;
		}

		return;
	}

	/**
	 * Returns true only when deliverySite parses as a decimal integer equal to currentSite. "1" on
	 * site 1 is true; " 1" and "" are false because parseInt rejects spaces and empty text; null
	 * also gives false because parseInt throws NumberFormatException for it.
	 */
	private static boolean isDeliverySite(String deliverySite, int currentSite) {
		try {
			return Integer.parseInt(deliverySite) == currentSite;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Adds serverCtx to the named pool's list, creating the list on first use. If a context with
	 * the same host name, ignoring case, is already there, the new one is inserted in front of it
	 * and the old one is kept; e.g. [a.x, b.x] plus B.X gives [a.x, B.X, b.x]. Otherwise it is
	 * appended. A null or empty pool name only logs.
	 */
	private void putServerIntoPool(Map<String, List<SaaSServerContext>> newHAPoolServers, String poolName, SaaSServerContext serverCtx) {
		final String logMethod = "putServerIntoPool";
		if (poolName != null && !poolName.isEmpty()) {
			if (newHAPoolServers.containsKey(poolName)) {
				boolean found = false;
				int i = 0;
				for (SaaSServerContext ctx : newHAPoolServers.get(poolName)) {
					if (ctx.getHostName().equalsIgnoreCase(serverCtx.getHostName())) {
						found = true;
						newHAPoolServers.get(poolName).add(i, serverCtx);
						// Breaking right after the insert keeps the for-each iterator from
						// advancing over the changed list, which would throw
						// ConcurrentModificationException.
						break;
					}
					i++;
				}
				if (!found) {
					newHAPoolServers.get(poolName).add(serverCtx);
				}
			} else {
				List<SaaSServerContext> saasserverlist = new ArrayList<SaaSServerContext>();
				saasserverlist.add(serverCtx);
				newHAPoolServers.put(poolName, saasserverlist);
			}
		} else {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo(
						"com.pelrara.sync.util",
						CLASSNAME,
						logMethod,
						792,
						0,
						"Traveler Server's pool name was null for HA Traveler role. "
								+ serverCtx.getHostName());
			}
		}
	}

	/**
	 * Display All HA Pool and servers
	 */
	public void printStatus(AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("\t Traveler Mail Clusters");
		// Pool and cluster contexts come first, in HashMap order; then each pool follows, sorted
		// by name, with its members.
		for (String serverKey : travelerServers.keySet()) {
			SaaSServerContext ctx = travelerServers.get(serverKey);
			if (ctx.isHaPool()) {
				tellCmd.printMessage("\t" + ctx.toString());
			}
		}
		if (!haPoolServers.isEmpty()) {
			Set<String> travelerPoolNames = new TreeSet<String>();
			travelerPoolNames.addAll(haPoolServers.keySet());
			for (String poolName : travelerPoolNames) {
				tellCmd.printMessage("\t--- Mail Cluster: " + poolName + " ---");
				// Each key has a non-null list, because lists are created only together with their
				// first member.
				for (SaaSServerContext ctx : haPoolServers.get(poolName )) {
					tellCmd.printMessage("\t\t" + ctx.toString());
				}
			}
		}
	}

	/**
	 * Lists all servers followed by all pools.
	 * 
	 * @return The string representation of the servers and pools
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1000);
		// The server listing already includes pool and cluster contexts, so pools appear in both
		// parts.
		sb.append(listAllServers());
		sb.append(listAllPools());
		return sb.toString();
	}

	/**
	 * Lists all visible servers.
	 * 
	 * @return The string representation of each server.
	 */
	private String listAllServers() {
		StringBuilder sb = new StringBuilder(500);

		// A sorted copy of the keys, so the output is alphabetical and does not depend on HashMap
		// order.
		Set<String> travelerServersName = new TreeSet<String>();
		travelerServersName.addAll(travelerServers.keySet());

		sb.append("\tTraveler Pool(s) and Servers List.\n");
		for (String serverName : travelerServersName) {
			sb.append('\t' + travelerServers.get(serverName).toString() + '\n');
		}
		return sb.toString();
	}

	/**
	 * Returns the names of the available HA pools.
	 * 
	 * @return A sorted set of all of the available HA Traveler Pools.
	 */

	public Set<String> getPoolServers() {
		// A sorted copy, so callers can change it without touching the map. It names only pools
		// and clusters that have at least one member.
		Set<String> travelerPoolNames = new TreeSet<String>();
		travelerPoolNames.addAll(haPoolServers.keySet());
		return travelerPoolNames;
	}

	/**
	 * Lists all visible HA pools.
	 * 
	 * @return The string representation of each pool name.
	 */
	private String listAllPools() {
		StringBuilder sb = new StringBuilder(500);
		if (!haPoolServers.isEmpty()) {

			Set<String> travelerPoolNames = new TreeSet<String>();
			travelerPoolNames.addAll(haPoolServers.keySet());

			sb.append("\tAvailable Traveler Pools/Clusters.\n");
			for (String poolName : travelerPoolNames) {
				// The lookup finds a context because pools are stored before their members are
				// added.
				sb.append('\t' + travelerServers.get(poolName).toString()
						+ '\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Refreshes the server map every specified interval.
	 */
	@Override
	public void alarmCallback() {
		final String logMethod = "alarmCallback";
		// On quit the method returns before the try block, so no new alarm is added and the
		// periodic refresh ends.
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", CLASSNAME, logMethod, 874,
						0,
						"Quit has been requested, so this alarm is being aborted");
			}
			return;
		}

		// Cache the current Servers map after a specified interval
		try {
			// refreshSaaSTravelerServersMap catches NotesException itself, so only other
			// exceptions reach the catch below.
			refreshSaaSTravelerServersMap();

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.util", CLASSNAME, logMethod, 881, 0,
						"Traveler SAAS Servers Map refreshed");
			}
		} catch (Exception e) {
			// Such a failure stops the periodic refresh for good. The early return below still
			// runs the finally block, which then adds no alarm.
			repeat = false;
			if (!XLog.isLoggable(XLog.WARNING)) {
				return;
			}
			XLog.zIMPLwarning("com.pelrara.sync.util", CLASSNAME, logMethod, 886,
					0, "Unable to refresh the Traveler SAAS Servers list.",
					e);
		} finally {

			// Each run adds the next alarm under the same name, with a delay of the configured
			// interval times 60; e.g. an interval of 15 gives 900.
			if (repeat) {
				// reschedule the task
				int saas_refresh_interval = Configuration.NTS_SAAS_SERVERMAP_REFRESH_INTERVAL
						.getInt();
				WallClock.getInstance().addAlarm(
						"saas.autoupdateServersMap",
						60 * saas_refresh_interval, this);

			}
		}
	}

	/**
	 * Stops the refresh alarm from being rescheduled.
	 */
	@Override
	public void alarmShutdown() {
		// Takes effect at the next callback, whose finally block then adds no new alarm.
		repeat = false;
	}

	/**
	 * Re-reads SaaS content of names.nsf and initializes servers' maps.
	 */
	public void refreshSaaSTravelerServersMap() {
		final String logMethod = "refreshSaaSTravelerServersMap";

		// The dispatch thread data supplies the database handle. It is destroyed in the finally
		// block on every path, including a missing database and a NotesException.
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();

		try {
			Database db = dtData.getDatabaseNoFailover("",
					"names.nsf", true);
			// A missing or closed names.nsf is logged and leaves the published maps unchanged.
			if ((null == db) || (!db.isOpen())) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							CLASSNAME,
							logMethod,
							924,
							0,
							"Unable to get names.nsf. Refresh of SaasServerMap failed");
				}
			} else {
				SaaSTravelerServersMap serversMap = getInstance();
				// Called on the current singleton, but it builds and publishes new objects, so
				// afterwards getInstance returns a different map.
				serversMap.initServerMaps(db);
				// Released only after the build, because the views and documents read during the
				// build come from this database.
				dtData.recycleDatabase("", "names.nsf");
			}
		} catch (NotesException e) {
			if (!XLog.isLoggable(XLog.SEVERE)) {
				return;
			}
			XLog.zIMPLerror("com.pelrara.sync.util", CLASSNAME, logMethod, 929,
					0, "Failed to refresh SaaSServerMap", e.text);
		} finally {
			Dispatch.destroyDispatchThreadData();
		}
	}

	public void addSaaSTravelerServersMapListener(
			SaaSTravelerServersMapListener listener) {
		// The list is static, so registering through any instance, old or new, adds to the same
		// list.
		listeners.add(listener);
	}

	public void removeSaaSTravelerServersMapListener(
			SaaSTravelerServersMapListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Set configured SaaS pools for API debugging purpose. <br>
	 * Pools without a server on this host are marked as deployment pending.
	 */
	public void setTravelerServersForDebug() {

		final String logMethod = "setTravelerServersForDebug";
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
					965, 0, "Configuring traveler pool contexts for API debug");
		}
		// Works on the published maps, so it must run after initServerMaps has swapped them, as it
		// does there.
		if (!haPoolServers.isEmpty()) {

			Set<String> travelerPoolNames = new TreeSet<String>();
			travelerPoolNames.addAll(haPoolServers.keySet());
			for (String poolName : travelerPoolNames) {
				boolean localServerForPoolFound = false;

				// A pool counts as locally served if any member matched this process's server name
				// when the map was built.
				for (SaaSServerContext ctx : haPoolServers.get(poolName)) {
					if (ctx.isLocal()) {
						localServerForPoolFound = true;

					}
				}
				if (!localServerForPoolFound) {


					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", CLASSNAME, logMethod,
								982, 0, "No local server found in pool " + poolName + 
								" Will treat as Deployment pending for API debugging");
					}
					SaaSServerContext poolContext = travelerServers.get(poolName);
					// The state is changed on the existing pool context object.
					poolContext.setDeploymentState(SaaSDeploymentState.SAASSERVERDEPLOYED_PENDING);
					// remove is not overridden and uses poolName as given. The put that follows
					// normalizes the key and stores the same context again.
					travelerServers.remove(poolName);
					travelerServers.put(poolName, poolContext);
				}
			}
		}
	}
}
