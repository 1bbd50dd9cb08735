/*
 * An admin add-in command that reads a subcommand and then does one of five things: queue an
 * admin-DB field update, write organization default settings, reload default settings locally, ask
 * a remote SaaS server to sync settings, or refresh approved apps. process dispatches on the first
 * parameter and returns 0 for success and non-zero for failure. The UpdateSettings path (only when
 * the write succeeds) and the AppsRefresh path finish with updateServerCache, which reloads
 * settings locally and, on HADR, tells the other servers to run "AdminDBNsf Refresh". The Sync
 * path has sendServerCommand call getRemoteSaasServer repeatedly, and the instance fields orgId,
 * tracker, commandSuccess and failedServers carry state between those calls.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.dao.db2.DB2DefaultSettingsImplUtil;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.ApprovedAppsManager;
import com.pelrara.sync.servlet.NTSDefaultSettingsSync;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SaaSServerContext;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The AdminDBNsf add-in command is used to update the configuration Profile
 * fields in the LotusTraveler.nsf ADMIN-DB document.
 *
 */
public class AdminDBNsf extends AbstractAddinCommand {
 
    /**
     * Server picked by the latest getRemoteSaasServer call in sendServerCommand; its hostname is
     * recorded in failedServers if the sync fails.
     */
    TravelerServerInfo remoteServerTSI;
    /**
     * Org id taken from the remaining parameters by UpdateSettings or Sync; when Sync leaves it
     * null or empty, the sync command is built without an org.
     */
    String orgId;
    /**
     * Tracks the sync command in flight; sendServerCommand polls it for outstanding responses and
     * then checks it for failures.
     */
    ServerCommandTracker tracker;
    /**
     * Set only when a remote server answers without reported failures, and no method here resets
     * it; it is what ends the retry loop in sendServerCommand.
     */
    boolean commandSuccess = false;
    /**
     * Hostnames whose sync attempt failed; getRemoteSaasServer skips them, so each retry picks a
     * different server until none are left.
     */
    List<String> failedServers = new ArrayList<String>();
    /**
     * Configured seconds converted to milliseconds with long arithmetic; for example, 30 gives
     * 30000 ms, which allows at most 10 polls of 3 s.
     */
    final long serverToServerTimeout = Configuration.NTS_SERVER_PING_TIMEOUT.getInt() * 1000L;

    /**
     * Registers the command name and help key with the base class and flags the command as a debug
     * command.
     */
    public AdminDBNsf() {
        super( "AdminDBNsf", "NTS_HELP_925");
        setDebugCommand(true);
    }

    /**
     * Prints the usage of this add-in command
     */
    @Override
    public void usage() {
    	// Usage lines depend on the server: HADR servers show 1404 and 1405, other servers show
    	// 1400 and 1404, then 1401 follows, 1402 appears only on LotusLive installs, and 1403
    	// comes last.
    	List<String> usageMsgs = new ArrayList<String>();
    	
        if (HADRUtil.isHADR()) {
            usageMsgs.add(MsgResource.getMessage("NTS_HELP_1404"));
        	usageMsgs.add(MsgResource.getMessage("NTS_HELP_1405"));
        } else {
        	usageMsgs.add(MsgResource.getMessage("NTS_HELP_1400"));
        	usageMsgs.add(MsgResource.getMessage("NTS_HELP_1404"));
        }

        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1401"));

        if ( (Configuration.isInstallLotusLive()) ) {
	        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1402"));
        }

        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1403"));

        printUsageMessages(usageMsgs);
    }

    /**
     * Execution processing.
     *
     * @return rc (zero is good; non-zero indicates failure)
     */
    @Override
    public int process() {
        // Subcommands match case-insensitively; rc is 1 for usage errors, 2 for a bad user, and
        // otherwise whatever a helper or printException returns.
        int rc = 0; //0 is good; non-zero indicates failure
        String msg = null; //use MessageResource text

        try {
            String subCommand = null;

            // With no parameters subCommand stays null, which reaches the final else and reports
            // NTS_ADMN_509 with the command name.
            if (hasMoreParameters()) {
                subCommand = nextParameter();
            }

            if ("Update".equalsIgnoreCase(subCommand)) {
                // Exactly one remaining parameter means a field-only update, and only
                // registration_time or email_internet is accepted.
                if (getRemainingParameterCount() == 1) {
                    String field = getAllRemainingParameters();
                    if ( !"registration_time".equalsIgnoreCase(field) && !"email_internet".equalsIgnoreCase(field) ) {
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
                        printMessage(msg);
                        usage();
                        rc = 1;
                        return rc;
                    }
                    // Null user and device mean the update is not tied to one device; the request
                    // is only queued, which is what the message below reports.
                    UpdateTravelerDB.getInstance().setAdminDBData(null,null,field);
                    printMessage("Request to update "
                            + field + " in " + "LotusTraveler.nsf"
                            + " has been queued");
                    msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
                    printMessage(msg);
                    return rc;
               } else if (getRemainingParameterCount() >= 3) { 
                   String fieldValuePairs = nextParameter();
                   String devIdParam = nextParameter();
                   String userId = getAllRemainingParameters();
      
                   // A non-zero result from device id validation is returned to the caller
                   // unchanged.
                   int rcDeviceIdValidation = isDeviceIdValid(devIdParam);
                   if (0 != rcDeviceIdValidation) {
                       return rcDeviceIdValidation;
                   }

                   // Fills dbInfo, whose normalized Traveler user is then used for the logging
                   // context, the queued update and the reply message.
                   normalizeUser( userId, devIdParam, dbInfo, false, false );
                   XLog.setLoggingContext( dbInfo.getTravelerUser(), devIdParam );

                   UpdateTravelerDB.getInstance().setAdminDBData(dbInfo.getTravelerUser(), devIdParam, fieldValuePairs);
                   msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale, WorkManager_WebPages.getTranslatedCommand(locale, subCommand), devIdParam, dbInfo.getTravelerUser());

                   printMessage(msg);
                   return rc;
                } else {
                    msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
                    printMessage(msg);
                    usage();
                    rc = 1;
                    return rc;
               }
            } else if ("UpdateSettings".equalsIgnoreCase(subCommand)) {
                // UpdateSettings is accepted only on HADR servers; anywhere else it falls through
                // to the usage error.
                if (getRemainingParameterCount() >= 2 && HADRUtil.isHADR()) {
                    String fieldValuePairs = nextParameter();
                    orgId = getAllRemainingParameters();
                    // This only roughly checks for at least one "=" and a non-empty org; each pair
                    // is checked in detail in updateSettings.
                    if ( !fieldValuePairs.contains("=") || null == orgId || orgId.isEmpty() ) {
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
                        printMessage(msg);
                        usage();
                        rc = 1;
                        return rc;
                    }

                    rc = updateSettings(fieldValuePairs, orgId);
                    if (rc == 0) {
                       msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
                       printMessage(msg);
                       // The caches are refreshed only after the settings write succeeded, so
                       // peers are never told to reload settings that were not changed.
                       updateServerCache();
                    }
                    return rc;

               } else {
                    msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
                    printMessage(msg);
                    usage();
                    rc = 1;
                    return rc;
               }
            } else if ("Refresh".equalsIgnoreCase(subCommand)) {
                // Reloads only this server; updateServerCache sends this subcommand to peers, so
                // handling it there does not broadcast again.
                DefaultSettings.getInstance().refreshSettings();
                msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
                printMessage(msg);
                return rc;
            } else if ("Sync".equalsIgnoreCase(subCommand)) {
                // Everything after Sync is taken as the org id; "Help" or "?" shows usage and
                // returns 1 instead of contacting a server.
                orgId = getAllRemainingParameters();
                if (!"Help".equalsIgnoreCase(orgId) && !"?".equals(orgId)) {
                   rc = sendServerCommand();
                   return rc;
                } else {
                   rc = 1;
                   usage();
                   return rc;
                }
            } else if ("AppsRefresh".equalsIgnoreCase(subCommand)) {
                String osTypeParm = getAllRemainingParameters();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "process", 220, 0,
                        "Processing AdminDBNsf RefreshApps " + osTypeParm);
                }
                // Only apple or android is accepted, without regard to case; anything else,
                // including no parameter, is a usage error.
                ApprovedAppsManager.AppOS osType = null;
                if ("apple".equalsIgnoreCase(osTypeParm)) {
                    osType = ApprovedAppsManager.AppOS.APPLE;
                } else if ("android".equalsIgnoreCase(osTypeParm)) {
                    osType = ApprovedAppsManager.AppOS.ANDROID;
                } else {
                    rc = 1;
                    usage();
                    return rc;
                }
                
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "process", 238, 0,
                        "Now refreshing Approved Apps" );
                }
                ApprovedAppsManager.getInstance().refreshApps(osType, 0L);

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "process", 240, 0,
                        "Now refreshing default settings" );
                }
                // Apps are refreshed first and then default settings are reloaded, locally and on
                // HADR peers through updateServerCache.
                updateServerCache();
                msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
                printMessage(msg);
                return rc;

            } else {
                // A missing subcommand and an unknown one produce different messages, but both
                // return 1 after showing usage.
                if (null == subCommand) {
                    msg = MsgResource.getMessage("NTS_ADMN_509", this.getName());
                } else {
                    msg = MsgResource.getMessage("NTS_ADMN_003", subCommand);
                }
                printMessage(msg);
                usage();
                rc = 1;
                return rc;
            }
        } catch (NTSBadUserException bux) {
            // A bad user maps to rc 2, and no further message is printed here.
            rc = 2;
            return rc;
        } catch (Exception ex) {
            // For any other exception, printException reports it and decides the return code.
            rc = printException(ex);
            return rc;
        }
    }
    
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.Any;
    }

    /**
     * Finds a deployed remote SaaS server outside the current HA pool that
     * has not already failed, to send an internal command to.
     *
     * @return  remote server as a TravelerServerInfo
     * @throws  InterruptedException
     */
    private TravelerServerInfo getRemoteSaasServer()
            throws InterruptedException {
        // Walks the SaaS server map and skips local or undeployed entries. For an HA pool entry
        // outside the current pool, it returns the first deployed, not-yet-failed member whose
        // server info can be found. For a non-pool entry that has a pool name, it returns that
        // server if it is in another pool and has not failed. Entries with no pool name are
        // ignored.
        TravelerServerInfo tsi = null;
        String currentPoolName = getCurrentPoolName();
        SaaSTravelerServersMap saasServersMap = SaaSTravelerServersMap.getInstance();
        for (String key : saasServersMap.keySet()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 300, 0,
                    "Saas server key  = " + key);
            }
            SaaSServerContext context = saasServersMap.get(key);
            if (null != context) {
                String contextHaPoolName = context.getHaPoolName();
                String contextName = context.getName();
                if (context.isLocal() || !context.isDeployed()) {
                    continue;
                } else if (context.isHaPool()) {
                    // The local pool name is compared with the entry's own name here, while the
                    // member lookup below uses the entry's HA pool name.
                    if (!currentPoolName.equalsIgnoreCase(contextName)) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 313, 0,
                                        "Saas pool = " + contextHaPoolName);
                        }
                        String serverName = "";
                        List<SaaSServerContext> poolContexts = saasServersMap.getHaPoolServerCtxList(contextHaPoolName);
                        if (null != poolContexts) {
                            for (SaaSServerContext poolContext : poolContexts) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 321, 0,
                                            "Saas Traveler server from pool = " + poolContext.getName());
                                }
                                // failedServers holds hostnames, so this check uses getHostName
                                // while the info lookup uses getName.
                                if (poolContext.isDeployed() && !failedServers.contains(poolContext.getHostName())) { 
                                    serverName = poolContext.getName();
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 325, 0,
                                            "server name from pool = " + serverName);
                                    }                           
                                    tsi = TravelerServerInfo.findSaaSServerByName(serverName);
                                    if (null != tsi) {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 329, 0,
                                                    "Traveler Server info for " + serverName + ": " + tsi);
                                        }
                                        return tsi;                       
                                    } else {
                                        if (XLog.isLoggable(XLog.INFO)) {
                                            XLog.zIMPLinfo( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 332, 0,
                                                "unable to find traveler server info for server " + serverName);
                                        }
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue; //same as local pool so this is not valid target set
                    }
                } else if (contextHaPoolName != null){
                    if (!currentPoolName.equalsIgnoreCase(contextHaPoolName) 
                            && !failedServers.contains(context.getHostName())) {
                        tsi = TravelerServerInfo.findSaaSServerByName(contextName);
                        if (null != tsi) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 348, 0,
                                    "Traveler Server info for " + contextName + ": " + tsi);
                            }
                            return tsi;
                        } else {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getRemoteSaasServer", 351, 0,
                                    "unable to find traveler server info for server " + contextName);
                            }
                        }
                    } else {
                        continue; //same as local pool or a server that already failed
                    }
                }
            }
        }
        // Any non-null info was returned earlier, so reaching this line always returns null, which
        // the caller treats as no server available.
        return tsi;
    }
    
    /**
     * Get current Domino HADR pool name
     * @return String name of pool the local server 
     */
    private String getCurrentPoolName() {
        // The pool is looked up only on HADR servers, using the local server's canonical name to
        // find its deployed context.
        String currentPoolName = ""; //invalid pool name used if we're not HADR
        if (HADRUtil.isHADR()) {
            String currentServer = DominoConfig.getServerCanonicalName();

            SaaSServerContext context
                = SaaSTravelerServersMap.getInstance().getDeployedTravelerServerCtx(currentServer);
            currentPoolName = context.getHaPoolName();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "getCurrentPoolName", 379, 0,
                    "Current pool = " + currentPoolName);
            }
        }
        return currentPoolName;
    }
    
    /**
     * Send internal command
     * 
     * @throws  InterruptedException
     */
    private int sendServerCommand() throws InterruptedException {
        // Each pass sends to one server. The loop ends on success, when no candidate remains (rc
        // 4), or when a quit is requested; if quit comes first, rc stays 0. For example, if server
        // A fails it is added to failedServers, so the next pass picks B, and if B succeeds the
        // method returns 0.
        int rc = 0;
        
        while (!commandSuccess && (rc == 0) && !Dispatch.isQuitRequested()) {
            remoteServerTSI = getRemoteSaasServer();
            if ( null != remoteServerTSI ) {
                NTSDefaultSettingsSync cmd;
                // An org id builds an org-specific sync command; otherwise the command is built
                // without one.
                if (null != orgId && !orgId.isEmpty()) {
                    cmd = new NTSDefaultSettingsSync(orgId);
                } else {
                    cmd = new NTSDefaultSettingsSync();
                }
                printMessage("Sending sync command to " + remoteServerTSI.getHostname());

                tracker = sendToServer(remoteServerTSI, cmd);
                long waitTime = 0;

                // Polls every 3 s until there are no outstanding responses, the timeout passes, or
                // a quit is requested.
                while ( tracker.hasOutstanding() && waitTime < serverToServerTimeout && !Dispatch.isQuitRequested() ) {
                    printMessage("Awaiting response from " + remoteServerTSI.getHostname());
                    Thread.sleep(3000);
                    waitTime += 3000;
                }

                // The result is read after the wait whether or not responses are still
                // outstanding; only reported failures add the host to failedServers.
                if (tracker.hasFailures() || !tracker.getFailedServers().isEmpty()) {
                    printMessage("sync command failed with " + remoteServerTSI.getHostname());
                    failedServers.add(remoteServerTSI.getHostname());
                } else {
                    commandSuccess = true;
                }
            } else {
                printMessage("Unable to obtain remote server");
                rc = 4;
            }
        }

        return rc;
    }

    /**
     * Parses input such as "Foo=1,bar=2" into foo=1 and bar=2, then writes them for the org in a
     * single call. The first bad pair stops parsing with rc 4, and nothing is written. A value
     * that contains "=" splits into three parts and is rejected. "a=" splits into one part,
     * because String.split drops trailing empty strings. "=v" passes the length check but fails
     * the empty-key check.
     */
    private int updateSettings(String fieldsToUpdate, String _orgId) {
        int rc = 0;
        String[] pair;
        Properties dSettings = new Properties();
        String[] pairs = fieldsToUpdate.split(",");
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "updateSettings", 445, 0,
                pairs.length + " key value pairs specified in the input");
        }

        for (int i = 0; i < pairs.length; i++) {
            pair = pairs[i].split("=");
            if ( null == pair || pair.length != 2 ) {
                printMessage("Missing expected input for key value pairs");
                rc = 4;
                break;
            }

            if (null == pair[0] || pair[0].isEmpty() || null == pair[1] || pair[1].isEmpty() ) {
                printMessage("Key value pairs cannot be null or empty");
                rc = 4;
                break;
            }
            
            // Key names are checked in the case they were typed, but stored in lower case; if a
            // key appears twice, the later value wins.
            if ( !DB2DefaultSettingsImplUtil.isValidSetting(pair[0]) ) {
                printMessage("key name " + pair[0] + " is invalid");
                rc = 4;
                break;               
            } else {
                dSettings.put(pair[0].toLowerCase(), pair[1]);
            }       
        }

        if ((rc == 0)) {
           try {
              DB2DefaultSettingsImplUtil.updateDefaultSettings(dSettings, _orgId, false);
            } catch (DefaultsettingsDaoException e) {
                // On a settings DAO failure, printException reports it and supplies the return
                // code.
                rc = printException("Error updating settings for org " + _orgId, e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting( "com.pelrara.sync.admin.addin", "AdminDBNsf", "updateSettings", 489, 0, "rc=" + rc );
        }
        return rc;
    }
    
    /**
     * Public so it can be called on its own. It reloads this server's default settings first and
     * then, on HADR only, sends a new AdminDBNsf instance with parameters "AdminDBNsf Refresh" to
     * the other servers, wrapped in NTSRemoteTellCommand and flagged to ignore remote responses.
     * Broadcast errors are only logged and do not change the caller's return code.
     */
    public void updateServerCache() {
       
        DefaultSettings.getInstance().refreshSettings();
        
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine( "com.pelrara.sync.admin.addin", "AdminDBNsf", "updateServerCache", 500, 0,
                "Local server cache refresh complete.");
        }

        if (HADRUtil.isHADR()) {
            try {
                AdminDBNsf adminRefresh = new AdminDBNsf();
                adminRefresh.setIgnoreRemoteResponses(true);
                adminRefresh.setParameters("AdminDBNsf Refresh");
                NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(adminRefresh);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest( "com.pelrara.sync.admin.addin", "AdminDBNsf", "updateServerCache", 509, 0,
                        "Sending AdminDBNsf Refresh command to other servers");
                }
                sendToOtherServers(cmd);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror( "com.pelrara.sync.admin.addin", "AdminDBNsf", "updateServerCache", 514, 0,
                        "Error trying to tell other servers to refresh their client data.", e);
                }
            }
        } 
    }
}
