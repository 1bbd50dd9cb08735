package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.InventoryDocumentsManager;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

/**
 * Clear the cache on any server.
 * Valid cache names are ("Address", "Alerts", "InventoryDocs", "Listener", "Security", "TravelerReplicas", "User").
 */
public class ClearCache extends AbstractAddinCommand {
	public ClearCache() {
		super("ClearCache", "NTS_HELP_CLEAR_CACHE",
				Configuration.isInstallLotusLive() ? "NTS_HELP_USAGE_CLEAR_CACHE_CLOUD" : "NTS_HELP_USAGE_CLEAR_CACHE_ONPREM" );

		// Marks the command as a debug command.
		setDebugCommand(true);
	}

	/**
	 * Parses the cache name, then a user or "*" where the cache takes one. Any bad or extra
	 * argument prints usage with rc 1, and a rejected user gives rc 2.
	 */
	public int process() {
		int rc = 0;
		String msg;
		String remoteUser = null;

		try {
			if (hasMoreParameters()) {
				String cacheName = nextParameter();

				if ( "Help".equalsIgnoreCase(cacheName) || "?".equals(cacheName) )
				{
					rc = 1;
					msg = getUsageMsg();
				}
				else if ("Address".equalsIgnoreCase(cacheName)) {
					// Clear the local server's AddressCacheManager.
					if (hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						AddressCacheManager.getInstance().clear();
						clearOtherServers();

						msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
					}
				}
				else if ("Alerts".equalsIgnoreCase(cacheName)) {
					// Clear the AlertManager cache for a specific user, or for all users.
					if (!hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						remoteUser = getAllRemainingParameters();

						if ("*".equals(remoteUser)) {
							AlertManager.getInstance().clear();
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
						}
						else {
							// Search for and normalize the user's name.
							normalizeUser(remoteUser, null, dbInfo, false, true);
							XLog.setLoggingContext(dbInfo.getTravelerUser());

							AlertManager.getInstance().clear(dbInfo.getTravelerUser(), null);
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						}
					}
				}
				else if ("InventoryDocs".equalsIgnoreCase(cacheName)) {
					// Clear the local server's InventoryDocumentsManager.
					if ( !Configuration.isInstallLotusLive() || hasMoreParameters() ) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						InventoryDocumentsManager.clear();
						clearOtherServers();

						msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
					}
				}
				else if ("Listener".equalsIgnoreCase(cacheName)) {
					// Clear all listener strings in the local server's ListenerStore for a specific user.
					if (!hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					} else {
						remoteUser = getAllRemainingParameters();
						// Listener has no "clear all" form, so "*" is treated as a usage error.
						if ("*".equals(remoteUser)) {
							rc = 1;
							msg = getUsageMsg();
						} else {
							// Search for and normalize the user's name.
							normalizeUser(remoteUser, null, dbInfo, false, true);
							XLog.setLoggingContext(dbInfo.getTravelerUser());

							ListenerStore.getInstance().clearCache(dbInfo.getTravelerUser());
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						}
					}
				}
				else if ("Security".equalsIgnoreCase(cacheName)) {
					// Clear the SecurityRecordStore caches in the local server for either a specific user,
					// or for all users.
					if (!hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						remoteUser = getAllRemainingParameters();

						if ("*".equals(remoteUser)) {
							SecurityRecordStore.getInstance().clearCache();
							clearOtherServers();

							// In this branch remoteUser is "*", so the per-user message names "*"
							// rather than a real user.
							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						} else {
							// Search for and normalize the user's name.
							normalizeUser(remoteUser, null, dbInfo, false, true);
							XLog.setLoggingContext(dbInfo.getTravelerUser());

							SecurityRecordStore.getInstance().clearCache(dbInfo.getTravelerUser());
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						}
					}
				}
				else if ("TravelerReplicas".equalsIgnoreCase(cacheName)) {
					// Clear the TravelerReplicasStore caches for a specific user, or all.
					if (!hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						remoteUser = getAllRemainingParameters();

						if ("*".equals(remoteUser)) {
							TravelerReplicasStore.getInstance().clearTravelerReplicaCache();
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
						} else {
							// Search for and normalize the user's name.
							normalizeUser(remoteUser, null, dbInfo, false, true);
							XLog.setLoggingContext(dbInfo.getTravelerUser());

							TravelerReplicasStore.getInstance().clearTravelerReplicaCacheForUser(dbInfo.getTravelerUser());
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						}
					}
				}
				else if ("User".equalsIgnoreCase(cacheName)) {
					// Clear the local server's UserCacheManager for a specific user, or for all users.
					if (!hasMoreParameters()) {
						rc = 1;
						msg = getUsageMsg();
					}
					else {
						remoteUser = getAllRemainingParameters();

						if ("*".equals(remoteUser)) {
							UserCacheManager.getInstance().clear();
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
						} else {
							// Search for and normalize the user's name.
							normalizeUser(remoteUser, null, dbInfo, false, true);
							XLog.setLoggingContext(dbInfo.getTravelerUser());

							UserCacheManager.getInstance().clear(dbInfo.getTravelerUser());
							clearOtherServers();

							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						}
					}
				}
				else {
					rc = 1;
					msg = getUsageMsg();
				}
			}
			else {
				// wrong number of arguments passed
				rc = 1;
				msg = getUsageMsg();
			}

			printMessage(msg);
		} catch (NTSBadUserException bux) {
			rc = 2;
		} catch (Exception ex) {
			rc = printException(ex);
		}

		return rc;
	}

	/**
	 * Clear the local cache on all the other servers.
	 */
	public void clearOtherServers() {
		// A command that was itself sent from another server is not sent on again. This stops
		// servers from endlessly telling each other to clear.
		if (HADRUtil.isHADR() && !isRemotelyIssuedCommand() ) {
			try {
				// Tell all other servers to also clear the cache, ignoring their responses.
				setIgnoreRemoteResponses(true);

				NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
				sendToOtherServers(cmd);

				// This reset is skipped when sending throws, so the ignore flag then stays true.
				setIgnoreRemoteResponses(false);
			} catch (Exception e) {
				// Log the error and continue.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin",
							"ClearCache", "clearOtherServers",
							266, 0,
							"Error trying to tell other servers to clear a cache.", e);
				}
			}
		}
	}

	protected Remoteability getRemoteability() {
		// Runs only on the server it was issued on; other servers are reached only through
		// clearOtherServers.
		return Remoteability.LocalOnly;
	}
}
