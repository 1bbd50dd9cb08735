/*
 * Implements the administrative command that reports on one Traveler user: it turns the command
 * parameters into a canonical user name and account ID, then either builds the report on this
 * server or forwards the command to another server and later takes that server's return code.
 * process() parses the parameters and picks the route, processLocally() writes the mailbox-level
 * sections and then calls showDevices() for each device row of the account, and commandComplete()
 * finishes a forwarded run or falls back to local processing. Output goes through printMessage for
 * text or through the XML builder, and an HTML friendlyMessage builder is filled alongside for the
 * servlet entry point executeForServlet. The resolved userId, the account ID pair, remoteTSI and
 * the friendly and masking flags are shared by these methods, so executeForServlet must set its
 * flags before it delegates to execute.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectBindingForUser;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.access.ShimmerIdProfileInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.w3c.dom.Element;

/**
 * The fields hold the state of one command run; commandComplete and cleanupIfNeeded read them
 * after process returns, so they carry values across the asynchronous remote path.
 */
public class ShowUser extends AbstractAddinCommand {
    /**
     * Starts as the raw remaining parameters and is replaced by dbInfo.getTravelerUser() once
     * normalizeUser succeeds, so the logging context, the status message, the nested MailReplicas
     * command text and the reap in cleanupIfNeeded all use the canonical name.
     */
    String userId = null;
    
    /**
     * Raw account key read from SelecttsAccountIDFromName; it stays 0 when no row is found, so
     * code checks tssAccountId for null rather than testing this value.
     */
    long tsAccountID;
    /**
     * Stays null when the user has no account row; that skips the HADR master lookup, the AIS
     * status line, the device list and all adaptive filter sync output.
     */
    TSSAccountID tssAccountId = null;
    
    // If running inside a cluster, this is for determining where to run the command.
    TravelerServerInfo remoteTSI = null;
    
    // This string builder will be made friendly and readonly suitable for users in UI
    StringBuilder friendlyMessage = new StringBuilder();
    
    /**
     * Set only by executeForServlet; when true, processLocally skips every mailbox-level section,
     * showDevices keeps mostly the friendlyMessage text, and cleanupIfNeeded does not reap the
     * user.
     */
    boolean bOnlyFriendly = false;
    
    // If we are asked to mask the data being displayed, device and user names are replaced
    // by a mask in the information shown to the end user.
    boolean bMaskDeviceNames = false;
    /**
     * Both masks can only be true in friendly mode, because each is ANDed with bOnlyFriendly; the
     * user mask is used only in the "no info" message, the device mask only in the friendly device
     * label.
     */
    boolean bMaskUserNames = false;
    
    // Constants
    private static final String NAME_MASK = "********";
    /**
     * Appended twice after each device in the friendly output to leave an empty line between
     * devices.
     */
    private static final String HTML_TAG_BR = "<br role=\"presentation\"/>";
    
    
    /**
     * Registers the command under the name "User" with the help message key, and adds "Show" as
     * its alias.
     */
    public ShowUser() {
        super("User", "NTS_HELP_913");
        setAliasName("Show");
    }
    
    //
    // Entry point for the servlet; the output goes to reqOut and a friendly version to friendlyMsg.
    // Expectation:
    //  1. friendlyMsg to be readable, and simplistic.
    //
    public int executeForServlet(StringBuilder reqCommand, Locale reqLocale, PrintStream reqOut, StringBuilder friendlyMsg, boolean bReqOnlyFriendly, String _newFormat) {
        // The three flags are set before delegating to execute, so any report code reached from it
        // sees the servlet settings. For example, bReqOnlyFriendly true with
        // NTS_SERVLET_ALLOW_DEVICE_NAMES false masks device names, while bReqOnlyFriendly false
        // leaves both masks false whatever the configuration says.
        bOnlyFriendly = bReqOnlyFriendly;
        bMaskDeviceNames = bOnlyFriendly && !Configuration.NTS_SERVLET_ALLOW_DEVICE_NAMES.getBoolean();
        bMaskUserNames = bOnlyFriendly && !Configuration.NTS_SERVLET_ALLOW_USER_NAMES.getBoolean();
        
        // The caller's builder is kept by reference, so text appended during the run is visible to
        // the caller after return; a null argument is replaced in process by a private builder,
        // and the caller then gets no friendly text.
        friendlyMessage = friendlyMsg;
        
        /*
         * No audit nor lookup object refresh when running in servlet mode.
         */
        disableAudit();
        disableLookupRefresh();
        
        // The format string passed by the servlet chooses between text and XML output for this
        // run.
        return(super.execute(reqCommand,reqLocale,reqOut,_newFormat));
    }
    
    
    /**
     * Process this command.
     * <p>
     * Note: All code depends on dbInfo being non-null! Make sure there is always a call before any code is executed to
     * make sure dbInfo is available!
     * <p>
     * In HADR the command is sent to the server monitoring the user, otherwise it is processed locally.
     */
    @Override
    public int process() {
        // Return codes set here: 0 for success, 1 when usage is shown, 2 for a user that
        // normalizeUser rejects, 4 when no server on the user's site is found; any other value
        // comes from processLocally, the remote server or printException.
        int rc = 0;
        String msg = null;
        
        try {
            // Covers runs that do not come through executeForServlet, and a null builder passed by
            // the servlet, so later appends never hit a null.
            if(null==friendlyMessage) {
                friendlyMessage = new StringBuilder();
            }
            // With no user name given, message NTS_ADMN_509 is printed with the input command,
            // then usage, and the run ends with rc 1.
            if(!hasMoreParameters()) {
                msg = MsgResource.getMessage("NTS_ADMN_509",getInputCommand()); 
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ShowUser", "process",138,0, msg);
                }
                printMessage(msg);
                usage();
                rc = 1;
            } else {
                // Get the required user name, this is the string of the remaining parameters.
                userId = getAllRemainingParameters();
                
                // Check for Help or ?, if detected, display usage
                if("Help".equalsIgnoreCase(userId) || "?".equals(userId)) {
                    // userId holds all remaining parameters joined, so only a lone "Help" in any
                    // case, or a lone "?", reaches this branch.
                    usage();
                    rc = 1;
                } else {
                    
                    // Set the dbInfo and verify user is valid.
                    try {
                        // normalizeUser fills dbInfo for the user and throws NTSBadUserException
                        // when the user is not valid; userId is then replaced by the canonical
                        // Traveler name, so every later lookup, log line and forwarded command
                        // uses that same form.
                        normalizeUser(userId,null,dbInfo,true, false);
                        userId = dbInfo.getTravelerUser();
                        XLog.setLoggingContext(userId);
                        
                        // Look up the account ID of the user, if there is one.
                        SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userId);
                        // No row means the user has no account yet: tsAccountID stays 0 and
                        // tssAccountId stays null, and the report still runs with only the
                        // account-based sections left out.
                        if (null!=rr)
                        {
                            tsAccountID = rr.tsAccountID;
                            tssAccountId = new TSSAccountID(tsAccountID);
                        }
                        
                        // If we are not in HADR or we know this is a remotely issued command... simply process locally
                        if(!HADRUtil.isHADR() || isRemotelyIssuedCommand()) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ShowUser", "process",238,0,
                                        "Processing command locally");
                            }
                            rc = processLocally();
                        } else {
                            // We are in HADR and not remotely issued. For the HADR case, find the monitor server
                            // for the specified user. If it's us, then process locally, otherwise, send to monitor.
                            
                            // Find the monitor for this user on this server.
                            try {
                                // With mustBeOnline true, a null result means no online monitor
                                // was found; only a non-null, non-local server leads to
                                // forwarding.
                                remoteTSI = getRemoteServerForUser(userId,true); // mustBeOnline==TRUE !!!
                                
                                // If the user is online (mustBeOnline)...
                                if(null!=remoteTSI && !remoteTSI.isLocalServer()) {
                                    // Send command to their push monitor.
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ShowUser", "process",173,0,
                                                "Sending " + getName() + " to " + remoteTSI.getName());
                                    }
                                    
                                    // The command is wrapped in a tell command and sent;
                                    // getAsyncRC gives the code known at this point, and the final
                                    // code is set later by commandComplete through setAsyncRC.
                                    NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                                    cmd.setLogContextUser(userId);
                                    // Clears the deleteDbDataOnCleanup flag that cleanupIfNeeded
                                    // passes to reapUserWithNoDevices, because the forwarded run
                                    // handles the user's data on the other server.
                                    disableDeleteDbDataOnCleanup();
                                    sendToServer(remoteTSI, cmd);
                                    rc = getAsyncRC();
                                } else {
                                    // The "not found" trace is only written when the deployment
                                    // has more than one server, where a remote monitor could
                                    // exist.
                                    if (TravelerServerInfo.getNumberServers() > 1
                                            && XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ShowUser", "process",184,0,
                                                "Monitor not found or is local server");
                                    }
                                    
                                    // Not with push on this or any other server, process locally
                                    // unless active-active is enabled and the user belongs to another site.
                                    if (!Gatekeeper.ACTIVE_ACTIVE_ENABLED.isFeatureEnabled()) {
                                        // Without active-active every user is served by any site,
                                        // so the report is built here.
                                        rc = processLocally();
                                    } else {
                                        // A result of -1 or the local site id keeps the work here;
                                        // any other site id sends the command to a server chosen
                                        // for that site.
                                        int siteCalculated = getUserCalculatedSite(userId);
                                        if ( -1 == siteCalculated ||
                                            DominoConfig.getSaaSSiteLocationId() == siteCalculated) {
                                            // Couldn't determine the calculated site, or it is our local site.
                                            // Therefore, force local processing
                                            remoteTSI = TravelerServerInfo.getLocalServerInfo();
                                            rc = processLocally();
                                        } else {
                                            // A null destination stops the run with a message
                                            // naming the site number and rc 4; otherwise the
                                            // command is forwarded the same way as in the monitor
                                            // case.
                                            remoteTSI = determineSiteDestination(userId,siteCalculated);
                                            if(null!=remoteTSI)
                                            {
                                               if (XLog.isLoggable(XLog.FINEST)) {
                                                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", 
                                                            "ShowUser",
                                                            "process",
                                                            204,
                                                            0,
                                                            "Sending " +
                                                            getName() +
                                                            " to " +
                                                            remoteTSI.getName());
                                               }
                                               NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                                               cmd.setLogContextUser(userId);
                                               disableDeleteDbDataOnCleanup();
                                               sendToServer(remoteTSI, cmd);
                                               rc = getAsyncRC();
                                            } else {
                                                printMessage("Unable to find a server on site " +
                                                        siteCalculated + " to service this command" );
                                                rc = 4;
                                            }
                                        }
                                    }
                                }
                            } catch (UserPermBoundException ue) {
                                // The monitor is perm bound, so process locally.
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "ShowUser", "process",232,0,
                                            "Monitor is perm bound, process locally");
                                }
                                // A perm-bound monitor cannot be resolved to one online server, so
                                // the report is built on this server instead.
                                rc = processLocally();
                            }
                        }
                    } catch (NTSBadUserException bux) {
                        // normalizeUser raised the bad-user error; this method only maps it to rc
                        // 2 and prints nothing more.
                        rc = 2;
                    }
                }
            }
        } catch (Exception ex) {
            // Any other failure during parsing or routing is printed and its code returned.
            rc = printException(ex);
        }
        return(rc);
    }
    
    
    
    /**
     * Gives the progress text shown while the command runs, built from message
     * NTS_SHOW_USER_IN_PROGRESS and the resolved userId.
     */
    @Override
    protected String getStatusMessage() {
        return(MsgResource.getMessage("NTS_SHOW_USER_IN_PROGRESS", userId));
    }
    
    /**
     * Called with the tracker of a forwarded command after process returned; the logging context
     * is set again to the user because this runs apart from process.
     */
    @Override
    public void commandComplete(ServerCommandTracker tracker) {
        XLog.setLoggingContext(userId);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "ShowUser", "commandComplete", 277, 0, tracker
                    .getCommand().toString());
        }
        
        // The base class handles the tracker first, then this method reads the reply.
        super.commandComplete(tracker);
        
        // Get the TELL response from the server we sent this command to: the local server when the
        // servlet sent the tell, else the server saved during process().
        TravelerServerInfo targetTSI = isSentByServlet() ? TravelerServerInfo.getLocalServerInfo() : remoteTSI;
        NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand) tracker.getServerResponse(targetTSI);
        // A null reply means the send failed: the message names the target server, the report is
        // built here and its code becomes the async rc, and cleanup runs only when the base class
        // enabled it.
        if (remoteTell == null) {
            // Send failed - so set up to process locally.
            printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", getInputCommand(),
                    userId, targetTSI.getName()));
            setAsyncRC(processLocally());
            if (isCleanupIfNeededEnabled) {
                cleanupIfNeeded();
            }
        } else {
            // The remote server's return code becomes this command's result.
            setAsyncRC(remoteTell.getRc());
        }
    }
    
    /**
     * Process the command on this server.
     * <p>
     * Note: All code depends on dbInfo being non-null! Make sure there is always a call before any code is executed to
     * make sure dbInfo is available!
     * 
     * @return
     */
    private int processLocally() {
        // rc holds the code returned at the end; it can be replaced by validate, by a quit
        // request, by showDevices or by printException.
        int rc = 0;
        String msg = null;
        // True when the user has a stored ID file or is a vaulted user; it is written to XML as
        // CanProcessEncryptedMail.
        boolean bCanProcessEncryptedMail = false;
        
        // These values are gathered by the text sections and reused when the XML UserInfo element
        // is built; each stays null or empty when its section is skipped, and aisStatus,
        // masterServer and masterLocked are only added to XML when non-null.
        String userStatus = null;
        String aisStatus = null;
        String masterServer = null;
        String masterLocked = null;
        StringBuilder sbReplicas = new StringBuilder();
        String mailServerVersion = null;
        
        // Started only for text output outside friendly mode, and stopped in the finally block
        // whatever path the method takes.
        StatusRunnable statusRunnable = null;
        
        /*
         * Report the progress status. Only for text format, and not if we're looking for
         * friendly only.
         */
        if (isFormatText() && !bOnlyFriendly) {
            // The runnable gets the name of the current thread and this command, and runs on the
            // thread pool under the user's name.
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
                    "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null,
                    null);
        }
        
        try {
            
            // If quit is requested, return error immediately.
            if (Dispatch.isQuitRequested()) {
                // A pending quit skips every section, including showDevices, and returns 9.
                rc = 9;
            } else {
                
                // In friendly mode none of the mailbox-level sections run; the report starts with
                // the device data from showDevices.
                if(!bOnlyFriendly){
                    
                    // Set the dispatch thread data DbInfo if it is not set yet
                    if (null == Dispatch.getDispatchThreadData().getDbInfo()
                            || !Dispatch.getDispatchThreadData().getDbInfo().isSet()) {
                        // Fills the dispatch thread's DbInfo only when it is absent or not set, so
                        // one that is already in place is kept.
                        Dispatch.getDispatchThreadData().setDbInfo(dbInfo);
                    }
                    // The replica list is read before validation and later used both for the
                    // replica display and for raising the open-database warning level.
                    List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo);
                    
                    // Validate the user; errors are reported here.
                    rc = validate();
                    
                    ShimmerIdProfileInfo sipi = null;
                    ACLMgr serverAcl = dbInfo.getServerAcl();
                    // Missing copy or delete access on the mail file each produce a separate
                    // warning naming the database path.
                    if (0 == rc) {
                        if (serverAcl != null) {
                            if (!serverAcl.hasCopyAccess()) {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_040", locale, dbInfo
                                        .getPath());
                                printMessage(msg);
                            }
                            if (!serverAcl.hasDeleteAccess()) {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_012", locale, dbInfo
                                        .getPath());
                                printMessage(msg);
                            }
                        }
                        
                        // Get the information about the ID file used by the NTS for encrypted messages
                        try {
                            // A failure reading the ID profile is printed and leaves sipi null,
                            // which leads to the vaulted-user check below.
                            sipi = ShimmerIdProfileInfo.getInfo(dbInfo);
                        } catch (Exception e) {
                            printException("Exception checking for the Notes ID file", e);
                        }
                        
                        // A stored ID file gives message 038 without asking about the vault;
                        // otherwise only a vault status of 0 gives 038, and any other status gives
                        // 039.
                        if (null != sipi && sipi.hasIdFile()) {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_038", locale);
                            bCanProcessEncryptedMail = true;
                        } else {
                            
                            // Check for vaulted user, whose ID can be used to process the encrypted mail.
                            int status = Dispatch.getNativeAccess()
                                    .isUserVaultedUser(dbInfo);
                            if (0 == status) {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_038", locale);
                                bCanProcessEncryptedMail = true;
                            } else {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_039", locale);
                                bCanProcessEncryptedMail = false;
                            }
                        }
                    }
                    printMessage(msg);
                    printMessage("");
                    
                    // ----[ User name information ]----
                    // Display information about the various names for the user. In the
                    // case of a Delegate, the login user and the mail owner are shown separately.
                    if (dbInfo.isDelegate()) {
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_010_LOGIN_USER", locale, dbInfo.getLoginUserCN());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_010_MAIL_OWNER", locale, dbInfo.getMailOwnerCN());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_010_TRAVELER_USER", locale, dbInfo.getTravelerUser());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_043_LOGIN_USER", locale, dbInfo.getLoginUserInternetAddress());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_043_MAIL_OWNER", locale, dbInfo.getMailOwnerInternetAddress());
                        printMessage(msg);
                    } else {
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_010", locale, dbInfo.getTravelerUser());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_043", locale, dbInfo.getMailOwnerInternetAddress());
                        printMessage(msg);
                   }
        
                    // ----[ LotusLive information ]----
                    // When running LotusLive, display the SaaS information of the user.
                    if (Configuration.isInstallLotusLive()) {
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_SAAS_IDENTIFIERS", locale, dbInfo.getSaaSCustomerId(),
                                dbInfo.getSaaSPersonId());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_SAAS_VERSE", locale, dbInfo.isSaaSEntitledForVerse());
                        printMessage(msg);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_SAAS_IMSMO", locale, dbInfo.isSaaSEntitledForIMSMO());
                        printMessage(msg);
                        // Get from LotusLive if the user can empty the trash.
                        if(!MainTaskUtil.runningJunit) {
                            try {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_SAAS_TRASH", locale,
                                        NativeAccess.getInstance().getSaaSUserCanEmptyTrash(dbInfo.getSaaSCustomerId()));
                                printMessage(msg);
                            } catch (Exception e) {
                                // Ignore, just value not shown
                            }
                        }
                        try {
                            // A remoteTSI already set by process is reused; otherwise the online
                            // monitor is looked up, and a perm-bound user leaves it null.
                            if (null == remoteTSI) {
                                remoteTSI = getRemoteServerForUser(dbInfo.getTravelerUser(), true);
                            }
                        } catch (UserPermBoundException e) {
                            // Ignore. If we can't determine the monitor, then we can't
                            // supply this information.
                        }
                        // With a known server the SaaS cluster name and that server are shown;
                        // otherwise only the server name held by dbInfo is shown.
                        if(null!=remoteTSI) {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_CLUSTER_NAME", locale, dbInfo
                                    .getSaaSClusterName());
                            printMessage(msg);
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_TRAVELER_SERVER", locale,
                                    remoteTSI.getName());
                            printMessage(msg);
                        } else {
                            // If we weren't able to obtain a TSI, display the server from dbInfo instead
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_TRAVELER_SERVER", locale,
                                    dbInfo.getDisplayServerName());
                            printMessage(msg);
                       }
                    }
                    
                    // HADR specific, display master monitor information
                    if (HADRUtil.isHADR() && tssAccountId != null) {
                        try {
                            SelectBindingForUser.ResultRow master = SelectBindingForUser.getOneRow(tssAccountId.getValue());
                            if (master != null) {
                                // A binding whose server id is not found still gets a line, with
                                // the unknown label in place of the server name.
                                TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(master.serverId);
                                String serverName = (tsi != null)
                                        ? tsi.getName()
                                        : MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_UNKNOWN_LABEL", locale);
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_MASTER_SERVER", locale,
                                        serverName, Long.toString(master.version));
                                // The formatted master line is kept for the MasterServer XML
                                // value.
                                masterServer = msg;
                                printMessage(msg);
                                // If the user is locked, tell that too.
                                if (master.locked != null) {
                                    // The lock counts only while its time is after the time
                                    // returned by databaseTSInFuture(0), so a lock whose time has
                                    // passed is not reported.
                                    Timestamp dbTimestamp = Heartbeat.getInstance()
                                            .databaseTSInFuture(0);
                                    if (master.locked.after(dbTimestamp)) {
                                        String lockType;
                                        // Lock types 0 to 3 pick a message key by replacing the
                                        // literal "{0}": lockType 2 gives
                                        // "NTS_ADDIN_SHOW_MASTER_SERVER_LOCK_2"; any other value
                                        // shows the unknown label.
                                        if (0<=master.lockType && master.lockType<=3){
                                            String lockTypeKey =
                                                    "NTS_ADDIN_SHOW_MASTER_SERVER_LOCK_{0}".replace(
                                                            "{0}",Integer.toString(master.lockType));
                                            lockType = MsgResource.getDeviceMessage(lockTypeKey, locale);
                                        } else {
                                            lockType = MsgResource.getDeviceMessage(
                                                    "NTS_ADDIN_SHOW_UNKNOWN_LABEL",locale);
                                        }
                                        
                                        // The lock time is formatted with a long date and a short
                                        // time in the requested locale, and kept for the
                                        // MasterLocked XML value.
                                        msg = MsgResource.getDeviceMessage(
                                            "NTS_ADDIN_SHOW_MASTER_SERVER_LOCKED", 
                                            locale, 
                                            DateFormat.getDateTimeInstance(
                                                DateFormat.LONG, 
                                                DateFormat.SHORT, 
                                                locale).format(new Date(master.locked.getTime())),
                                            lockType );
                                        masterLocked = msg;
                                        printMessage(msg);
                                    }
                                }
                            }
                        } catch (PersistenceException e) {
                            // A database failure ends processLocally at once with printException's
                            // code, so showDevices is not called; the finally block still stops
                            // the status runnable.
                            return(printException("Database exception checking the bind information to find the master monitor server", e));
                        }
                    }
                    
                    // ----[ Home information ]----
                    // Display the home mail file and server information.
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_HOME_MAIL_SERVER", locale, dbInfo
                            .getPrimaryServer());
                    printMessage(msg);
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_HOME_MAIL_FILE", locale, dbInfo
                            .getPrimaryPath());
                    printMessage(msg);
                    
                    // If one exists, show the monitor server.
                    DominoDBInfo monitorDbInfo = PushServer.getInstance().getUserCurrentDominoDBInfo(
                            dbInfo.getTravelerUser());
                    if (null != monitorDbInfo) {
                        
                        // Get the server version information & display.
                        mailServerVersion = Dispatch.getNativeAccess().getServerVersion(
                                monitorDbInfo.getServer());

                        // The version is appended after a space only when one was returned: server
                        // "S" with version "V" gives "S V", and a null version gives just "S".
                        msg = MsgResource.getDeviceMessage(
                                "NTS_ADDIN_SHOW_011_CURRENT_MONITOR_SERVER", locale, 
                                monitorDbInfo.getServer()+(null==mailServerVersion?"":(" "+mailServerVersion)));
                        printMessage(msg);

                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_011_CURRENT_MONITOR_FILE", locale,
                                monitorDbInfo.getPath());
                        printMessage(msg);
                    }
                    
                    // Construct the replica information to display - and verify the DB is accessible while doing so.
                    StringBuilder sbReplicaStatus = new StringBuilder(100);
                    // The loop below opens one database per replica, so the warning level is
                    // raised by the replica count: 3 replicas with a threshold of 10 gives 13.
                    Dispatch.getDispatchThreadData().setDatabaseWarningLevel(
                            replicas.size()+Configuration.NTS_THREAD_OPEN_NSF_THRESHOLD.getInt());

                    String priServer = dbInfo.getServer();
                    String priPath = dbInfo.getPath().replace("/", "\\");
                    for (int i = 0; i < replicas.size(); i++) {
                        ClusterDataEntry replica = replicas.get(i);
                        
                        // A separator is appended whenever the builder already holds text, then
                        // the replica is added as "[server, path]" unless it is the current server
                        // and path.
                        if (sbReplicas.length() > 0) {
                            sbReplicas.append(", ");
                        }
                        
                        // Both server and path are compared case-insensitively, and both must
                        // match for the entry to be left out.
                        if(!(    (priServer.equalsIgnoreCase(replica.getServerName()))
                              && (priPath.equalsIgnoreCase(replica.getDbPath())) )) 
                        {
                            sbReplicas
                                .append('[')
                                .append(replica.getServerName())
                                .append(", ")
                                .append(replica.getDbPath())
                                .append(']');
                        }

                        // Now verify that we can reach the host server of the replica.
                        DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(
                                replica.getServerName());
                        if (0 != pingInfo.getStatus()) {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_NOT_REACHABLE", locale,
                                    replica.getServerName(), Integer.toHexString(pingInfo.getStatus()), Dispatch
                                            .getNativeAccess().getAPIErrorString(pingInfo.getStatus()));
                            
                            sbReplicaStatus.append(msg).append('\n');
                        }
                        
                        // Now verify that the database is in service.
                        Database database = Dispatch.getDispatchThreadData().getDatabaseNoFailover(
                                replica.getServerName(), replica.getDbPath(), true, 
                                NativeAccess.useUserSession(dbInfo.getLoginUserCN()) );
                        try {
                            if (null != database && !database.isInService()) {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_NOT_OF_SERVICE", locale,
                                        replica.getServerName(), replica.getDbPath());
                                sbReplicaStatus.append(msg).append('\n');
                            }
                        } catch (NotesException notesEx) {
                            printException("Notes Exception checking the database for being in service", notesEx);
                        }
                    }
                    
                    // If there is at most one replica, check whether the CLDBDIR file can be accessed.
                    // Anything other than 0 or 259 results in a failure state displayed.
                    if (1 >= replicas.size()) {
                        // Status 582 replaces the list with the not-authorized message; 0 and 259
                        // keep the list as built; any other status replaces it with
                        // "Status(hex)=text", so 1000 gives "Status(3e8)=" followed by the API
                        // error string.
                        int status = Dispatch.getNativeAccess().doesDatabaseExist(dbInfo.getServer(),
                                "cldbdir.nsf", "");
                        if (582 == status) {
                            sbReplicas.setLength(0);
                            sbReplicas.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041_REPLICA_NOTAUTHORIZED",
                                    locale, "cldbdir.nsf", dbInfo.getServer()));
                        } else if (0 != status && 259 != status) {
                            sbReplicas.setLength(0);
                            String errMsg = "Status(" + Integer.toHexString(status) + ")="
                                    + Dispatch.getNativeAccess().getAPIErrorString(status);
                            sbReplicas.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041_REPLICA_UNKNOWN",
                                    locale, errMsg));
                        }
                    }
                    
                    // Label for mail file replicas
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041", locale, "");
                    printMessage(msg);
        
                    // Invoke the MailReplicas Verify command for this user and pass its output back.
                    MailReplicas mailReplicas = new MailReplicas();
        
                    // The nested command writes into a memory buffer instead of this command's
                    // stream, so its output can be decoded and passed through printMessage.
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    PrintStream ps = null;
                    try {
                        // UTF-8 is used both to encode and to decode the buffer, so the text
                        // survives the round trip; the catch falls back to the platform default on
                        // both sides.
                        ps = new PrintStream(bout, false, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "ShowUser", "processLocally",
                                    641,0, uee);
                        }
                        ps = new PrintStream(bout);
                    }
        
                    // For user "u1" the command text is "MailReplicas Verify u1".
                    StringBuilder sbCmd = new StringBuilder("MailReplicas");
                    sbCmd.append(' ').append("Verify");
                    sbCmd.append(' ').append(userId);
        
                    // One and only audit record per request!!
                    mailReplicas.disableAudit();
                    // The nested command also skips the lookup refresh, as this command does in
                    // servlet mode.
                    mailReplicas.disableLookupRefresh();
        
                    // Runs synchronously with text output whatever format this command uses, and
                    // its return code is not used.
                    mailReplicas.execute(sbCmd, locale, ps, "text");
        
                    byte[] boutBytes = bout.toByteArray();
                    String mailReplicasMsg = null;
        
                    try {
                        // The bytes written by the nested command are turned back into one string
                        // and printed as a block.
                        mailReplicasMsg = new String(boutBytes, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "ShowUser", "processLocally",
                                    660,0, uee);
                        }
                        mailReplicasMsg = new String(boutBytes);
                    }
        
                    printMessage(mailReplicasMsg);
                    
                    
                    // Show who updated the ID file and when.
                    if (null != sipi && sipi.hasIdFile()) {
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_036", locale, sipi.getUpdatedBy(),
                                DateFormat.getDateTimeInstance(DateFormat.FULL, 
                                DateFormat.FULL,locale).format(
                                        new Date(sipi.getLastModified())));
                    } else {
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_037", locale);
                    }
                    printMessage(msg);
                    
                    // The human-readable user state is kept for the XML UserStatus value.
                    userStatus = StateController.getInstance().getUserStateStringHuman(
                            dbInfo.getTravelerUser(), locale);
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_019", locale, userStatus);
                    printMessage(msg);
                    // The adaptive initial sync status needs an account ID, so it is left out for
                    // users without one.
                    if (tssAccountId != null) {
                        aisStatus = AISManager.getInstance().getStatusStringForAccount(tssAccountId,
                                dbInfo.getTravelerUser(), locale, false);
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_048_AIS", locale, aisStatus);
                        printMessage(msg);
                    }
                    
                    // Show the user's first sync anchors, if the prime sync time limits are configured
                    if( ( Gatekeeper.PRIME_SYNC_TIME_LIMITS_CALENDAR.isFeatureEnabled(dbInfo.getTravelerUser())
                          && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt() ) 
                    ||( Gatekeeper.PRIME_SYNC_TIME_LIMITS_MAIL.isFeatureEnabled(dbInfo.getTravelerUser())
                          && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt() ) )
                    {
                        // The profile document is registered with ContentStore and recycled in the
                        // finally block, whether reading it succeeds or throws.
                        Document userProfileDoc = null;
                        try {
                            // If quit is requested, return error immediately.
                            if (Dispatch.isQuitRequested()) {
                                // A quit request here skips reading the profile; the XML build and
                                // showDevices still run afterwards.
                                rc = 9;
                            } else {
                                ProfileAccessor profileAccessor = new ProfileAccessor( dbInfo.getServer(),
                                        dbInfo.getPath() );
                                // The "userprofile" profile is read for the Traveler user without
                                // creating it, and the anchors are only read when it exists and is
                                // valid.
                                userProfileDoc = profileAccessor.getProfileDocument("userprofile",
                                        dbInfo.getTravelerUser(), false);
                                ContentStore.addDominoObject(userProfileDoc);                                
                                
                                if (null != userProfileDoc && userProfileDoc.isValid()) {
                                    // Calendar first sync anchor date/time
                                    if( Gatekeeper.PRIME_SYNC_TIME_LIMITS_CALENDAR.isFeatureEnabled(dbInfo.getTravelerUser())
                                            && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt() )
                                    {
                                        String calFirstSyncAnchorStr =
                                            userProfileDoc.getItemValueString("FirstSyncAnchorCalendar");
                                    
                                        // Null, empty or "-1" gives the plain "enabled" text; "0"
                                        // gives "unlimited"; any other number is read as
                                        // milliseconds for new Date, so 86400000 shows the day
                                        // after the epoch.
                                        if (null != calFirstSyncAnchorStr
                                                && !calFirstSyncAnchorStr.isEmpty()
                                                && !"-1".equals(calFirstSyncAnchorStr))
                                        {
                                            try {
                                                long firstSyncAnchorTime=Long.parseLong(calFirstSyncAnchorStr);
                                                if(0l == firstSyncAnchorTime) {
                                                    msg = MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_CALENDAR",
                                                            locale,
                                                            MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED_UNLIMITED",
                                                                locale, 
                                                                Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt()) 
                                                    );
                                                } else {
                                                    msg = MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_CALENDAR",
                                                            locale,
                                                            MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED_LIMITED",
                                                                locale,
                                                                Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt(), 
                                                                DateFormat.getDateTimeInstance(DateFormat.FULL, 
                                                                        DateFormat.FULL,locale).format(
                                                                        new Date(firstSyncAnchorTime)) ) );
                                                }
                                                printMessage(msg);
                                            } catch (Exception e) {
                                                msg = MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_CALENDAR",
                                                        locale,
                                                        MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED",
                                                                    locale, 
                                                                    Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt() ) );
                                                printMessage(msg);
                                                printException("First sync anchor time for calendar is invalid: "
                                                                    + calFirstSyncAnchorStr,
                                                            e );
                                            }
                                        } else {
                                            msg = MsgResource.getDeviceMessage(
                                                    "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_CALENDAR",
                                                    locale,
                                                    MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED",
                                                        locale,
                                                        Configuration.NTS_PRIMESYNC_TIME_LIMITS_CALENDAR_DAYS.getInt() ) );
                                            printMessage(msg);
                                        }
                                    }
                                    
                                    // Mail first sync anchor date/time
                                    if( Gatekeeper.PRIME_SYNC_TIME_LIMITS_MAIL.isFeatureEnabled(dbInfo.getTravelerUser())
                                            && 0 < Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt() )
                                    {
                                        String mailFirstSyncAnchorStr =
                                            userProfileDoc.getItemValueString("FirstSyncAnchorMail");
                                    
                                        if (null != mailFirstSyncAnchorStr
                                                && !mailFirstSyncAnchorStr.isEmpty()
                                                && !"-1".equals(mailFirstSyncAnchorStr))
                                        {
                                            try {
                                                long firstSyncAnchorTime=Long.parseLong(mailFirstSyncAnchorStr);
                                                if(0l == firstSyncAnchorTime) {
                                                    msg = MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_MAIL",
                                                            locale,
                                                            MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED_UNLIMITED",
                                                                locale, 
                                                                Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt())
                                                   );
                                                } else {
                                                    msg = MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_MAIL",
                                                            locale,
                                                            MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED_LIMITED",
                                                                locale,
                                                                Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt(), 
                                                                DateFormat.getDateTimeInstance(DateFormat.FULL, 
                                                                        DateFormat.FULL,locale).format(
                                                                        new Date(firstSyncAnchorTime)) ) );
                                                }
                                                printMessage(msg);
                                            } catch (Exception e) {
                                                msg = MsgResource.getDeviceMessage(
                                                    "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_MAIL",
                                                    locale,
                                                    MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED",
                                                        locale, 
                                                        Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt() ) );
                                                printMessage(msg);
                                                printException("First sync anchor time for mail is invalid: "
                                                        + mailFirstSyncAnchorStr, e);
                                            }
                                        } else {
                                            msg = MsgResource.getDeviceMessage(
                                                    "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_MAIL",
                                                    locale,
                                                    MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_FIRST_SYNC_USER_LIMIT_STATE_ENABLED",
                                                        locale, 
                                                        Configuration.NTS_PRIMESYNC_TIME_LIMITS_MAIL_DAYS.getInt() ) );
                                            printMessage(msg);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure reading the profile is printed with dbInfo, and the rest
                            // of the report goes on.
                            printException("Exception getting first sync anchors from the userprofile profile for "
                                            + dbInfo, ex );
                        } finally {
                            ContentStore.recycleDominoObject(userProfileDoc);
                        }
                    }
                }
                
                // In XML format, start the building of the UserInfo element.
                Element eltUserInfo = null;
                // In XML the UserInfo element is built here even in friendly mode, from values
                // gathered above, so skipped sections leave nulls or an empty replica list.
                if( isFormatXml() )
                {
                    eltUserInfo = getXMLBuilder().createElement(null,"UserInfo");
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","UserId",dbInfo.getTravelerUser());
                    // CanonicalName is filled from the same Traveler user value as UserId.
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","CanonicalName",dbInfo.getTravelerUser());
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","InternetAddress",
                            dbInfo.getMailOwnerInternetAddress());
                    // XML only
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailServerCurrentVersion",
                            mailServerVersion);
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailServerCurrent",dbInfo.getServer());
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailFileCurrent",dbInfo.getPath());
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailServerHome",dbInfo.getPrimaryServer());
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailFileHome",dbInfo.getPrimaryPath());
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","CanProcessEncryptedMail",
                            bCanProcessEncryptedMail);
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","UserStatus",userStatus);
                    if (null != aisStatus) {
                        getXMLBuilder().addValue(eltUserInfo,"UserInfo","AISStatus",aisStatus);
                    }
                    if(null != masterServer) {
                        getXMLBuilder().addValue(eltUserInfo,"UserInfo","MasterServer",masterServer);
                    }
                    if(null != masterLocked) {
                        getXMLBuilder().addValue(eltUserInfo,"UserInfo","MasterLocked",masterLocked);
                    }
                    // The replica string is the one built earlier, including any replacement made
                    // after the directory check.
                    getXMLBuilder().addValue(eltUserInfo,"UserInfo","MailFileReplicas",sbReplicas);
                }
                // Devices are reported in every mode and format, and their result replaces any
                // earlier rc, including validate's.
                rc = showDevices(eltUserInfo);
            }
            
        } catch (Exception e) {
            rc = printException(e);
        }
        finally {
            // Stop the status runner if it was started...
            if(null!=statusRunnable) {
                // The status runnable is given a wait of 10 * 1000 = 10000 to stop, whatever path
                // led here.
                statusRunnable.shutdown(10 * 1000);
            }
        }
        
        return (rc);
    }
    
    /**
     * Validate the user mailbox and show whether the user is being monitored.
     * 
     * @return
     */
    private int validate() {
        // Returns 2 when dbInfo.validate rejects the user, printException's code for any other
        // failure, otherwise 0.
        int rc = 0;
        String msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_014", locale, dbInfo.getPath());
        try {
            try {
                // Cluster data is validated before the database info, and either call can end the
                // inner block.
                ClusterData.validate(dbInfo);
                
                // This will throw an exception if not valid.
                dbInfo.validate(locale);
                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_008", locale, dbInfo.getPath());
            } catch (InvalidUserException invalidUserEx) {
                // The exception's localized text replaces the success message, so the admin sees
                // why the user is not valid.
                msg = invalidUserEx.getLocalizedMessage();
                rc = 2;
            }
            printMessage(msg);
            
            // Tell the admin whether this user is currently being monitored...
            boolean bIsMonitoring = MasterMonitor.getInstance().isMonitoring(dbInfo.getTravelerUser());
            if (!bIsMonitoring) {
                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_NOT_MONITORING", locale);
            } else {
                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_IS_MONITORING", locale);
            }
            printMessage(msg);
        } catch (Exception ex) {
            rc = printException(ex);
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "ShowUser", "validate",937,0,"rc=" + rc);
        }
        return (rc);
    }
    
    
    /**
     * Show all the devices for this particular user.
     * @param eltUserInfo Only used if the output format is in XML (UserInfo element, add DeviceInfo elements)
     * @return
     */
    private int showDevices(Element eltUserInfo) {
        // Returns 0 after a full report or an empty user name, and printException's code when any
        // step throws.
        int rc = 0;
        
        String msg = null;
        // Read from dbInfo rather than the userId field; a null or empty name ends the method with
        // 0 and no output.
        String _userId = dbInfo.getTravelerUser();
        boolean isPSInProgress = false;
        long psLastSync = 0;
        List<String> devNamesDSInProgress = new ArrayList<String>();
        List<SelectDevicesByAccountID.ResultRow> devices = null;
        
        try {
            if (null == _userId || _userId.isEmpty()) {
                return(rc);
            }
            
            List<BannedDocObject> bannedDocs = null;

            // Get the list of devices from the DB
            if (tssAccountId != null)
            {
                // Get the list of banned docs for this user, only if a limit is configured...
                int bannedDocLimit = Configuration.NTS_BANNED_DOC_LIMIT.getInt();
                // A limit of zero or less skips the lookup, leaving bannedDocs null, which is
                // later shown as a count of "0".
                if (bannedDocLimit > 0) {
                    bannedDocs = BannedDocManager.getInstance().getBannedDocsForUser(tsAccountID);                
                }
                
                // Get the list of devices for this account.
                devices = SelectDevicesByAccountID.getArrayList(tssAccountId.getValue());
            }
            
            // The "no info" message is framed by blank lines and also goes into the friendly text,
            // with the user name replaced by the mask when masking is on.
            if (devices == null || devices.isEmpty()) {
                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_NO_INFO", locale, 
                        bMaskUserNames?NAME_MASK:_userId.trim());
                printMessage("");
                printMessage(msg);
                printMessage("");
                friendlyMessage.append(msg);
            } else {
                // Find out if there are sessions of this user on this server: a prime sync in progress
                // and the devices that are syncing right now.
                if (  !bOnlyFriendly && 
                    (null != SIServer.sessionMgr) && 
                    (SIServer.sessionMgr.isUserLoggedIn(_userId)) ) 
                {
                    List<String> sessionIDs = SIServer.sessionMgr.getAllSessionIDs();
                    for (int i = 0; i < sessionIDs.size(); i++) {
                        String sessionID = sessionIDs.get(i);
                        SessionInfo session = SIServer.sessionMgr.lookupBySessionId(sessionID, false);
                        // Login names are matched case-insensitively; a session with device name
                        // "primesync" marks a prime sync, any other adds its device name to the
                        // in-progress list.
                        if ((session != null) && (_userId.equalsIgnoreCase(session.getLoginName()))) {
                            if ( "primesync".equals(session.getDeviceName()) ) {
                                isPSInProgress = true;
                            } else {
                                devNamesDSInProgress.add(session.getDeviceName());
                            }
                        }
                    }
                }
                
                
                // One Date is reused: first for the prime sync time, then for each device's last
                // sync time.
                Date outDate = new Date(); // Storage for the last sync date/times display.
                
                // Determine what the user PRIMESYNC status is. If column does not exist, then
                // adjust what is displayed.
                if(!bOnlyFriendly) {
                    // Without an "EMail" field ID no timestamp can be read, so only the "never
                    // synced" or "now" wording is shown.
                    FieldID fieldId = OreDB.fieldNameToFieldID("EMail");
                    if (null == fieldId) {
                        
                        if (isPSInProgress) {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_002_NOW", locale);
                        } else {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_002", locale);
                        }
                        printMessage(msg);
                    } else {
                        long fieldIdValue = fieldId.getValue();
                        SelectSyncTimestampFolder.ResultRow timeStampResult =
                            SelectSyncTimestampFolder.getOneRow(tssAccountId.getValue(), fieldIdValue);
                        if (timeStampResult != null) {
                            // A stored time of 0 means no prime sync has finished, so the "never"
                            // wording is used, in its "now" form when a prime sync session is
                            // open.
                            if( 0l == timeStampResult.tsLastSyncTime ) {
                                if (isPSInProgress) {
                                    // Prime sync is in progress and there is no time stamp yet...
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_002_NOW", locale);
                                } else {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_002", locale);
                                }
                            } else {
                                // Set the display information.
                                outDate.setTime(timeStampResult.tsLastSyncTime);
                                // The prime sync time is kept for the LastPrimeSyncTimeStamp XML
                                // value, and stays 0 when no time is stored.
                                psLastSync = outDate.getTime();
                                if (isPSInProgress) {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_001_NOW", locale, DateFormat
                                            .getDateTimeInstance(0, 0, locale).format(outDate));
                                } else {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_001", locale, DateFormat
                                            .getDateTimeInstance(0, 0, locale).format(outDate));
                                }
                            }
                            printMessage(msg);
                        }
                    }
                    
                    // Always display the banned doc count. If there are no banned docs, then
                    // a value of zero (0) is shown.
                    String bannedDocCount = bannedDocs == null?"0":Integer.toString(bannedDocs.size());
                    
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_BANNED_DOC_COUNT",
                            locale,bannedDocCount);
                    printMessage(msg);
                    
                    // In the XML format case, include the Prime Sync information!
                    if( isFormatXml() ) {
                        // Prime sync progress, the last prime sync time and the banned documents
                        // are added only in XML, and only outside friendly mode.
                        getXMLBuilder().addValue(eltUserInfo,"UserInfo","PrimeSyncInProgress",isPSInProgress);
                        getXMLBuilder().addValue(eltUserInfo,"UserInfo","LastPrimeSyncTimeStamp",psLastSync);
                        
                        // Add the banned documents to the XML.
                        BannedDoc.processToXML(getXMLBuilder(),eltUserInfo,bannedDocs,false);
                    }
        
                    // ---[ Begin device information ]---
                    printMessage("");
                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_003", locale);
                    printMessage(msg);
                }
                
                // Work with the device list, building the information to be displayed.
                StringBuilder devInfo = new StringBuilder(256);
                // The loop writes text, XML and friendly output for each device in the order
                // returned by the query.
                for (SelectDevicesByAccountID.ResultRow device : devices) {
                    String deviceName = device.deviceName;
                    
                    // Work only with physical devices; skip the "Intera" and prime sync rows.
                    if( !("Intera".equals(deviceName) ) && !("primesync".equals(deviceName) ) ) {
        
                        // Reset data returned by rows first.
                        devInfo.setLength(0);
                        
                        // XML only
                        Element eltDeviceInfo = null;
                        
                        // These three values decide whether the friendly sync-state text is added
                        // for the device after the security checks.
                        boolean secLocked = false;
                        // Approval is assumed until a security record says otherwise, so a device
                        // without a record counts as approved.
                        boolean secApproved = true; // assume true first, so show unapproved by exception!
                        boolean isASProvisionPendingOrBanned = false;

                        // Text output prints the device ID; XML output instead opens a DeviceInfo
                        // element under UserInfo that the later device values are added to.
                        if( isFormatText() )
                        {
                            // Display the message about the device ID.
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_004", locale, deviceName);
                            printMessage(msg);
                        } else {
                            eltDeviceInfo = getXMLBuilder().createElement(eltUserInfo,"DeviceInfo");
                            getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceId",deviceName);
                        }
                        
                        // Describe the device by its description and its ID.
                        friendlyMessage.append( MsgResource.getDeviceMessage(
                                "NTS_ADDIN_SHOW_007_FRIENDLY_LABEL",
                                locale,
                                escapeHtml(device.deviceDescription.split(":")[0]),
                                bMaskDeviceNames?NAME_MASK:escapeHtml(deviceName),
                                " ") );
                        
                        // Device Description.
                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_007", locale,
                                device.deviceDescription);
                        // The full description is printed without escaping, since it goes to the
                        // text output and not the HTML.
                        printMessage(msg);
                         
                        // Get the device policy status
                        int statusCode = new DeviceProfileCmds().getDevicePolicyStatus(this,
                                _userId, deviceName, true, locale);
                        
                        // Get the device type, falling back to one built from the device description.
                        DeviceType devType = null;
                        try {
                            // The cached device type is read by user, account and device name; a
                            // database failure is only logged at INFO.
                            devType = UserCacheManager.getInstance().getDeviceTypeCached(_userId,
                                    tssAccountId.getValue(),
                                    deviceName);
                        } catch(PersistenceException e) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "ShowUser", "showDevices", 1133,0,
                                            "Unable to get the DeviceType from the DB",e);
                            }
                        }
                        // A missing or unrecognized type is rebuilt from the device description
                        // with no manager, profile or OS and a registration time of 0, so devType
                        // is never null after this point.
                        if( (null==devType) ||
                            (devType.isUnrecognizedDevice())) {
                            devType = new DeviceType(device.deviceDescription, null /* mgr*/, null /* profile */,
                                    deviceName, null /* OS */,0 /* Registration Time*/);
                        }
                        
                        // ---[ Device security information]---
                        
                        // Get the security record for the specified user and device.
                        SecurityRecord secRecord =
                            SecurityRecordStore.getInstance().getRecord(_userId, deviceName);
                        
                        // No record gives message 028; a locked record gives 030 with the request
                        // time and flags; an unlocked record leads to the ActiveSync checks and
                        // else to message 029.
                        if (null == secRecord) {
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_028", locale);
                        } else {
                            // There is a security record, determine if the device is locked or not...
                            secLocked = SecurityRecordStore.getInstance().isLocked(secRecord);
                            if (secLocked) {
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_030", locale, DateFormat
                                        .getDateTimeInstance(0, 0, locale).format(
                                                new Date(secRecord.getTimeRequested())),
                                        ChangeFlags.getFlagsInHumanText((byte) 64,
                                                secRecord.getAppFlags(), locale));
                                // Locked devices get the lock text in red in the friendly output,
                                // separate from the console message.
                                friendlyMessage.append("<span style=\"color:#FF0000\">");
                                friendlyMessage.append(MsgResource.getDeviceMessage(
                                        "NTS_ADDIN_SHOW_030_MSG_ONLY", locale, DateFormat.getDateTimeInstance(0,
                                                0, locale).format(new Date(secRecord.getTimeRequested())),
                                        ChangeFlags.getFlagsInHumanText((byte) 64,
                                                secRecord.getAppFlags(), locale)));
                                friendlyMessage.append("</span>");
                                
                            } else {
                                
                                // The device is unlocked...
                                if(devType.isActiveSyncDevice() &&
                                   -4 == statusCode) {
                                        // Provision pending
                                        isASProvisionPendingOrBanned = true;
                                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_045", locale);
                                    
                                        friendlyMessage.append("<span style=\"color:#FF0000\">");
                                        friendlyMessage.append(MsgResource.getDeviceMessage(
                                            "NTS_ADDIN_SHOW_045_MSG_ONLY", locale));
                                        friendlyMessage.append("</span>");
                                } else {
                                    
                                    if(devType.isActiveSyncDevice() &&
                                        -5 == statusCode) {
                                            // Device banned (Active Sync only)
                                            isASProvisionPendingOrBanned = true;
                                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_044", locale);
                                        
                                            friendlyMessage.append("<span style=\"color:#FF0000\">");
                                            friendlyMessage.append(MsgResource.getDeviceMessage(
                                                "NTS_ADDIN_SHOW_044_MSG_ONLY", locale));
                                            friendlyMessage.append("</span>");
                                    } else {
                                        // Desired state!
                                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_029", locale);
                                    }
                                }
                            }
                        }
                        
                        if (!bOnlyFriendly) {
                            if( isFormatText() )
                                printMessage(msg);
                            else {
                                // XML gives the security state as Locked, Clear or None, and adds
                                // the lock flags and request time when a record exists.
                                if(null != secRecord) {
                                    if(secLocked) {
                                        getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSecurityState","Locked");
                                    } else {
                                        getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSecurityState","Clear");
                                    }
                                    
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSecurityLockFlags",
                                            secRecord.getAppFlags());
                                    
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSecurityLockTime",
                                            secRecord.getTimeRequested());
                                    
                                } else {
                                    // No security record for this device.
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSecurityState","None");
                                }
                            }
                        }
                        
                        // ---[ Device security approval information]---
                        // This information is separate and distinct from locking information.
                        if(null!=secRecord) {
                            // Approval is separate from locking: the approval line is printed with
                            // a tab in text output, and only an unapproved device adds it, in red,
                            // to the friendly text.
                            msg = DeviceApproval.getShowApprovalState(secRecord, locale);
                            secApproved = DeviceApproval.isApproved(secRecord.getApprovalFlag());
                            // The approval status is only added to the friendly report if the device is NOT approved.
                            if(!secApproved){
                                friendlyMessage.append("<span style=\"color:#FF0000\">");
                                friendlyMessage.append("&nbsp;&nbsp;");
                                friendlyMessage.append(msg);
                                friendlyMessage.append("</span>");
                            }
                            
                            if (!bOnlyFriendly) {
                                if( isFormatText() ) {
                                    printMessage("\t"+msg);
                                } else {
                                    // XML carries both the readable approval state and the raw
                                    // flag, approver ID and approval time.
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceApprovalState",
                                            DeviceApproval.getHumanReadableApprovalState(
                                                    secRecord.getApprovalFlag()));
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceApprovalFlag",
                                            secRecord.getApprovalFlag());
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceApproverID",
                                            secRecord.getApproverID());
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceApprovalTime",
                                            secRecord.getApprovalTime());
                                }
                            }
                        }
                        
                        // ---[ Device specific push and timestamp information ]---
                        Listener listener = ListenerStore.getInstance().getRecord(_userId, deviceName);
                        // Is a device sync in progress?
                        boolean bDevDSinProgress = false;
                        
                        // The stored value is multiplied by 1000 before use as milliseconds, so
                        // 120 becomes 120000, and 0 stays 0 to mean "never synced" in the friendly
                        // text below.
                        outDate.setTime((0 == device.timeSyncInGud) ? 0 : device.timeSyncInGud * 1000);
                        
                        if (!bOnlyFriendly) {
                            if (0 == device.timeSyncInGud) {
                                
                                // The "now" wording and bDevDSinProgress come from the session
                                // scan: the device name must be in the list of open device
                                // sessions.
                                if (devNamesDSInProgress.contains(deviceName)){
                                    // The device is syncing and there is no time stamp yet...
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_006_NOW", locale);
                                    bDevDSinProgress = true;
                                } else {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_006", locale);
                                }
                            } else {
                                if (devNamesDSInProgress.contains(deviceName)) {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_005_NOW", locale, 
                                            DateFormat.getDateTimeInstance(0, 0, locale).format(
                                                outDate));
                                    bDevDSinProgress = true;
                                } else {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_005", locale, DateFormat
                                        .getDateTimeInstance(0, 0, locale).format(outDate));
                                }
                            }
                            
                            if( isFormatText() )
                                printMessage(msg);
                            else {
                                // XML always carries the progress flag, the sync time in
                                // milliseconds and the full description.
                                getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceSyncInProgress",
                                        bDevDSinProgress);
                                getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","LastDeviceSyncTimeStamp",
                                        outDate.getTime());
                                getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceDescription",
                                        device.deviceDescription);
                            }
                            
                            // Show the registration time of the device, if there is one.
                            long registration_time = UpdateTravelerDB.getInstance().getRegistrationTime(_userId,
                                    deviceName);
                            if (0 != registration_time) {
                                if (isFormatText()) {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_049", locale, DateFormat
                                            .getDateTimeInstance(0, 0, locale).format(new Date(registration_time)),
                                            Long.toString(registration_time));
                                    printMessage(msg);
                                } else {
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceRegistrationTime",
                                            registration_time);
                                }
                            }
    
    
                            // ---[ Device specific adaptive filter sync information ]---
                            if(tssAccountId != null)
                            {
                                try
                                {
                                    // A device ID of -2 from the cache leaves out the adaptive
                                    // filter sync line; any exception here is printed and the
                                    // device report goes on.
                                    long devId = UserCacheManager.getInstance().getDeviceIdCached(_userId,tsAccountID,deviceName);
                                    if(-2L!=devId)
                                    {
                                        String gsStatus = AFSManager.getInstance().
                                        getStatusStringForAccountAndDevice(_userId,
                                               tssAccountId,devId,locale, false);
        
                                        if(isFormatText())
                                        {
                                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_048_AFS", locale, gsStatus);
                                            printMessage(msg);
                                        } else
                                        {
                                            getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceAFSState",gsStatus);
                                        }
                                    }
                                } catch(Exception e)
                                {
                                    printException(e);
                                }
                                
                                // Determine whether the device sync time limits for calendar and mail are enabled
                                boolean isDeviceLimitCalEnabled = (!devType.isOutlookDevice() &&
                                    Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE.isFeatureEnabled(
                                        dbInfo.getTravelerUser())
                                    && 0 < Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS.getInt())
                                    || (devType.isOutlookDevice() &&
                                    Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO.isFeatureEnabled(
                                        dbInfo.getTravelerUser())
                                    && 0 < Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS.getInt());
                                boolean isDeviceLimitMailEnabled = (!devType.isOutlookDevice() &&
                                    Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE.isFeatureEnabled(
                                        dbInfo.getTravelerUser())
                                    && 0 < Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS.getInt())
                                    || (devType.isOutlookDevice() &&
                                    Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO.isFeatureEnabled(
                                        dbInfo.getTravelerUser())
                                    && 0 < Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS.getInt());
                                if(isDeviceLimitCalEnabled || isDeviceLimitMailEnabled) 
                                {
                                    // The "devprofile" profile for this device name is read
                                    // without creating it, registered with ContentStore and
                                    // recycled in the finally block.
                                    Document deviceProfileDoc = null;
                                    try {
                                        ProfileAccessor profileAccessor = new ProfileAccessor( dbInfo.getServer(),
                                                dbInfo.getPath() );
                                        deviceProfileDoc = profileAccessor.getProfileDocument("devprofile",
                                                deviceName, false);
                                        ContentStore.addDominoObject(deviceProfileDoc);                                        
                                        
                                        if (null != deviceProfileDoc && deviceProfileDoc.isValid()) {
                                            if(isDeviceLimitCalEnabled) {
                                                // Device calendar sync time limit date/time
                                                String calDeviceSyncTimeLimitStr = deviceProfileDoc.getItemValueString(
                                                    DevProfileConstants.DeviceSyncTimeLimitCal[0]);
                                                // The day count shown comes from the same IMSMO or
                                                // mobile setting that enabled the limit.
                                                int numDays = devType.isOutlookDevice() ?
                                                    Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS.getInt() :
                                                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS.getInt();
                                                // The stored limit follows the prime sync anchor
                                                // rules: null, empty or "-1" shows plain "enabled",
                                                // "0" shows "unlimited", any other number is shown
                                                // as a full date and time, and an unparsable value
                                                // shows "enabled" and prints the exception.
                                                if (null != calDeviceSyncTimeLimitStr
                                                    && !calDeviceSyncTimeLimitStr.isEmpty()
                                                    && !"-1".equals(calDeviceSyncTimeLimitStr)) 
                                                {
                                                    try {
                                                        long deviceSyncTimeLimitTime=Long.parseLong(calDeviceSyncTimeLimitStr);
                                                        if(0 == deviceSyncTimeLimitTime) {
                                                            msg = MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_CALENDAR",
                                                                locale, 
                                                                MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED_UNLIMITED",
                                                                    locale, 
                                                                    numDays));
                                                        } else {
                                                            msg = MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_CALENDAR",
                                                                locale,
                                                                MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED_LIMITED",
                                                                    locale, 
                                                                    numDays, 
                                                                    DateFormat.getDateTimeInstance(DateFormat.FULL, 
                                                                            DateFormat.FULL,locale).format(new Date(
                                                                            deviceSyncTimeLimitTime)) ) );
                                                        }
                                                        printMessage(msg);
                                                    } catch (Exception e) {
                                                        msg = MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_CALENDAR",
                                                            locale,
                                                            MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED",
                                                                locale, numDays) );
                                                        printMessage(msg);
                                                        printException(
                                                        "Device sync time limit for calendar is invalid: "
                                                            + calDeviceSyncTimeLimitStr,e );
                                                    }
                                                } else {
                                                    msg = MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_CALENDAR",
                                                        locale,
                                                        MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED",
                                                            locale,numDays));
                                                    printMessage(msg);
                                                }
                                            }
                                            
                                            if(isDeviceLimitMailEnabled) {
                                                // Device mail sync time limit date/time
                                                String mailDeviceSyncTimeLimitStr = deviceProfileDoc.getItemValueString(
                                                    DevProfileConstants.DeviceSyncTimeLimitEmail[0]);
                                                // The mail limit repeats the calendar logic with the
                                                // mail item name and the mail day counts.
                                                int numDays = devType.isOutlookDevice() ?
                                                    Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS.getInt() :
                                                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS.getInt();
                                                if (null != mailDeviceSyncTimeLimitStr
                                                    && !mailDeviceSyncTimeLimitStr.isEmpty()
                                                    && !"-1".equals(mailDeviceSyncTimeLimitStr)) 
                                                {
                                                    try {
                                                        long deviceSyncTimeLimitTime=
                                                            Long.parseLong(mailDeviceSyncTimeLimitStr);
                                                        if(0 == deviceSyncTimeLimitTime) {
                                                            msg = MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_MAIL",
                                                                locale,
                                                                MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED_UNLIMITED",
                                                                    locale, numDays)
                                                            );
                                                        } else {
                                                            msg = MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_MAIL",
                                                                locale,
                                                                MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED_LIMITED",
                                                                    locale, 
                                                                    numDays, 
                                                                    DateFormat.getDateTimeInstance(DateFormat.FULL, 
                                                                            DateFormat.FULL,locale).format(new Date(
                                                                            deviceSyncTimeLimitTime)) ) );
                                                        }
                                                        printMessage(msg);
                                                    } catch (Exception e) {
                                                        msg = MsgResource.getDeviceMessage(
                                                                "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_MAIL",
                                                                locale,
                                                                MsgResource.getDeviceMessage(
                                                                    "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED",
                                                                    locale, numDays) );
                                                        printMessage(msg);
                                                        printException(
                                                        "Device sync time limit for mail is invalid: "
                                                        + mailDeviceSyncTimeLimitStr, e);
                                                    }
                                                } else {
                                                    msg = MsgResource.getDeviceMessage(
                                                        "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_MAIL",
                                                        locale,
                                                        MsgResource.getDeviceMessage(
                                                            "NTS_ADDIN_SHOW_DEVICE_SYNC_TIME_LIMIT_STATE_ENABLED",
                                                            locale, numDays) );
                                                    printMessage(msg);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failure reading the device profile is printed with
                                        // dbInfo, and the device report goes on.
                                        printException(
                                        "Exception getting device sync time limit from the devprofile profile for "
                                        + dbInfo, ex );
                                    } finally {
                                        ContentStore.recycleDominoObject(deviceProfileDoc);
                                    }
                                }
                            }
        
                            // If no listener, will not be able to display these values...
                            if (null != listener) {
        
                                // The push state line in text or XML is built from the state
                                // controller, not from the listener itself.
                                if( isFormatText() ) {
                                     msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_020", locale,
                                             StateController.getInstance().getDeviceStateStringHuman(_userId, deviceName,
                                                     locale));
                                 printMessage(msg);
                                } else {
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DevicePushState",
                                            StateController.getInstance().getDeviceStateStringHuman(
                                                    _userId, deviceName,locale));
                                }
        
                                // Show when the device went into the offline state.
                                if(48 ==
                                    StateController.getInstance().getDeviceState(_userId,deviceName)) {
                                    if( isFormatText() ) {
                                         msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_047", locale, DateFormat
                                                 .getDateTimeInstance(0, 0, locale).format(new Date(
                                                         listener.getOfflineTime())) );
                                         printMessage(msg);
                                    } else {
                                        getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","DeviceOfflineTime",
                                                DateFormat.getDateTimeInstance(0, 0, locale).format(new Date(
                                                        listener.getOfflineTime())));
                                    }
                                }
        
                                // The listener will be running or not...
        
                                if (listener.isConnected()) {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_021", locale, DateFormat
                                            .getDateTimeInstance(0, 0, locale).format(
                                                    new Date(listener.getConnectionTime())));
                                } else if (listener.getConnectionTime() > 0) {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_022", locale, DateFormat
                                            .getDateTimeInstance(0, 0, locale).format(
                                                    new Date(listener.getConnectionTime())));
                                } else {
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_023", locale);
                                }
                                printMessage(msg);
        
                                // Show the applications to be synchronized for this device.
                                msg =
                                    MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_024", locale, 
                                        listener.getAppsToSyncInHumanText(locale));
                                printMessage(msg);
                            }
                        }
                        
                        ChangeFlags flags = null;
                        if (null != listener) {
                            // The first argument is true only when bit 8 of the notification type
                            // is clear: type 1 gives true, type 9 gives false.
                            flags = listener.getSendableChangeFlags( ((8 & listener.getNotificationType()) != 8), devType);
                            
                            // A null flag set is passed on as a null message argument.
                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_025", locale, (flags == null) ? null
                                    : flags.toString(false, locale));
                            
                            if(!bOnlyFriendly) {
                                if( isFormatText() )  {
                                    printMessage(msg);
                                } else {
                                    
                                    // XML reports the connection state as 1 or 0 together with its
                                    // time, and adds ChangeFlags only when flags are present.
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","ConnectionState",
                                            listener.isConnected()?1:0);
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","ConnectionStateTimeStamp",
                                            listener.getConnectionTime());
                                    getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","ApplicationsToSync",
                                            listener.getAppsToSyncInHumanText(locale));
                                    if( null != flags )
                                        getXMLBuilder().addValue(eltDeviceInfo,"DeviceInfo","ChangeFlags",flags.toString());
                                }
                            }
                             
                             // The sync state is only added to the friendly report for devices
                             // which are not locked, are approved and are not pending provision or banned.
        
                             if( (!secLocked) &&
                                 (secApproved) &&
                                 (!isASProvisionPendingOrBanned) )
                             {
                                  // The online test uses the userId field for the whole user, not
                                  // this device. An offline user gets only the last sync time or
                                  // "never synced"; an online user gets "syncing now", pending
                                  // changes or a clear state.
                                  if(!StateController.getInstance().isUserStateOnline(userId)) {
                                      if( 0 == outDate.getTime()) {
                                          friendlyMessage.append( MsgResource.
                                              getDeviceMessage("NTS_ADDIN_SHOW_026_NOT_ONLINE_NEVER_SYNCED", locale) );
                                      } else {
                                         friendlyMessage.append( MsgResource.
                                             getDeviceMessage("NTS_ADDIN_SHOW_026_NOT_ONLINE_SYNCED",
                                                 locale, DateFormat.getDateTimeInstance(0, 0, locale).
                                                 format(outDate)) );
                                      }
                                  } else {
                                      if( bDevDSinProgress) {
                                          friendlyMessage.append( MsgResource.
                                              getDeviceMessage("NTS_ADDIN_SHOW_026_SYNCING_NOW", locale) );
                                      } else {
                                          // Pending changes need a non-null flag set that is not
                                          // clear; the flag text is included with or without the
                                          // last sync time, which depends on whether outDate is 0.
                                          if( (null!=flags) && (! flags.isClear()) ) {
                                              if( 0 == outDate.getTime()) {
                                                  friendlyMessage.append( 
                                                          MsgResource.getDeviceMessage(
                                                          "NTS_ADDIN_SHOW_027_CHANGES_NEVER_SYNCED",
                                                          locale,
                                                          flags.toString(false, locale) ) );
                                              } else {
                                                  friendlyMessage.append(
                                                      MsgResource.getDeviceMessage(
                                                          "NTS_ADDIN_SHOW_027_CHANGES_SYNCED",
                                                          locale,
                                                          DateFormat.getDateTimeInstance(0, 0, locale).
                                                              format(outDate),
                                                          flags.toString(false, locale) ) );
                                              }
                                          } else {
                                              if( 0 == outDate.getTime()) {
                                                  friendlyMessage.append(MsgResource.getDeviceMessage(
                                                      "NTS_ADDIN_SHOW_027_CLEAR_NEVER_SYNCED",
                                                      locale) );
                                              } else {
                                                  friendlyMessage.append(MsgResource.getDeviceMessage(
                                                      "NTS_ADDIN_SHOW_027_CLEAR_SYNCED",
                                                      locale, DateFormat.getDateTimeInstance(0, 0, locale).
                                                      format(outDate)) );
                                              }
                                          }
                                      }
                                  }
                             }
                        }
                        
                        // Separate the devices with empty lines
                        friendlyMessage.append(HTML_TAG_BR);
                        friendlyMessage.append(HTML_TAG_BR);
                        printMessage("");
                    }
                }
            }
            } catch (Exception ex) {
            // A failure ends the device report and is returned as printException's code; devices
            // not yet reached are not reported.
            rc = printException(ex);
        }
        
        return (rc);
    }
    
    
    /**
     * Encodes plain text for inclusion in the HTML of the friendly message.
     */
    private static String escapeHtml(String text) {
        // A null input is returned as null; otherwise the five HTML-special characters are
        // replaced one by one, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if (null == text) {
            return null;
        }
        // The extra 16 characters of capacity leave room for a few entities before the builder has
        // to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Reports Remoteability.LocalOnly to the base class; forwarding to other servers is done
     * inside process through sendToServer.
     */
    @Override
    protected Remoteability getRemoteability() {
        return( Remoteability.LocalOnly );
    }
    
    
    /**
     * The status interval plus 10%, as the server occasionally checks whether the command is complete while
     * waiting for the results.
     */
    @Override
    public long getRemoteTimeout() {
        // The interval is multiplied by 1100, which is 1000 plus a tenth, so an interval of 30
        // gives 33000.
        return(Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100L);
    }

    /**
     * After a local run outside friendly mode, the push server reaps the user if no devices are
     * left, passing the deleteDbDataOnCleanup flag that process clears before forwarding.
     */
    @Override
    protected void cleanupIfNeeded() {
        if( !bOnlyFriendly )
            PushServer.getInstance().reapUserWithNoDevices(userId, deleteDbDataOnCleanup, false,
                    "Reap.User.ShowUser", false);
    }
}
