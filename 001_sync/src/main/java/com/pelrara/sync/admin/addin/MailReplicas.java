/*
 * Runs the MailReplicas tell command, which reads a subcommand (Show, Update or Verify) and a user
 * name from the command parameters. For a given user, normalizeUser resolves the name into the
 * shared dbInfo, and the user's mail replica list is then read from ClusterData. Show prints that
 * list, and Update first refreshes it from a server. Verify pings each replica server, opens the
 * replica database and reports the ACL entries of the user and of the sync server or servers.
 * Errors are only logged, and process returns 0 in every case.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * MailReplicas tell command - shows, updates and verifies the mail replica info of a user.
 *
 */
public class MailReplicas extends AbstractAddinCommand {

    /**
    * Constructor specifying name of the command as "MailReplicas" with help string bundle name of "NTS_HELP_MAILREPLICAS"
    */
    public MailReplicas() {
        super("MailReplicas", "NTS_HELP_MAILREPLICAS");
    }

    /**
    * abstract method indicating whether the action can be done remotely or only on the sync server
    */
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }

    /**
    * main execution point for using the tell command
     * @return always 0
    */
    @Override
    int process() {
        String msg = null;

        try {
            // A command with no subcommand at all falls through to usage rather than defaulting to
            // Show.
            if (hasMoreParameters()) {
                String user, subCommand;

                subCommand = nextParameter();
                if ("Show".equalsIgnoreCase(subCommand)) {
                    // get user for which to process
                    user = nextParameter();
                    // A missing, empty or "*" user switches Show from one user's replicas to the
                    // status of all cluster data, printed by ClusterData.
                    if ((null == user) || (0 >= user.length()) || ("*".equalsIgnoreCase(user))) {
                        ClusterData.printStatus(this);
                    }
                    else {
                        // normalizeUser has to run before getCurrentReplica, because
                        // getCurrentReplica reads the user only through the dbInfo filled here. If
                        // it throws NTSBadUserException, the handler at the end only logs it and
                        // nothing is printed.
                        normalizeUser(user, null, dbInfo, true, false);
                        StringBuilder sbReplicas = getCurrentReplica();
                        printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041", locale, sbReplicas));
                    }
                } else if ("Update".equalsIgnoreCase(subCommand)) {
                    // get user for which to process
                    user = nextParameter();
                    // Unlike Show, Update does not test for a missing or "*" user before
                    // normalizing, so that input goes straight to normalizeUser.
                    normalizeUser(user, null, dbInfo, true, false);

                    String server = null;
                    // The server is optional and stays null when absent; whatever
                    // updateReplicaInfoFromServer does with null decides which server is used.
                    if (hasMoreParameters()){
                        server = nextParameter();
                    }

                    // The returned count is only reported in the message below; it does not change
                    // the return code.
                    int addedRecords = ClusterData.updateReplicaInfoFromServer( dbInfo, server );

                    StringBuilder sbReplicas = getCurrentReplica();
                    // Only the replica list part of this message comes from the message bundle;
                    // the surrounding text is fixed English.
                    printMessage("Just added " + addedRecords + " records for " + user + ". Current replica information is " + MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041", locale, sbReplicas));


                } else if ("Verify".equalsIgnoreCase(subCommand)) {
                    // Verify takes all remaining parameters as the user, so a name with spaces
                    // arrives whole, whereas Show and Update take a single parameter. A missing,
                    // empty or "*" user makes Verify print nothing.
                    user = getAllRemainingParameters();
                    if ((null != user) && (! user.isEmpty()) && (! "*".equalsIgnoreCase(user))) {
                        // retrieve user's mailserver_replicas
                        normalizeUser(user, null, dbInfo, true, false);
                        List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo);

                        // declare a string builder for individual replica info
                        StringBuilder sbReplicaInfoIndividual = new StringBuilder();
                        // declare a string builder for all replica info (to keep printing in order)
                        StringBuilder sbReplicaInfoAll = new StringBuilder();
                        // Each replica's text is built in the individual builder and then moved to
                        // the combined one. The first entry starts with two tabs and later entries
                        // start with a newline and two tabs, so every replica begins on its own
                        // line. For example, two replicas give "\t\t[A, ...]...\n\t\t[B, ...]...".
                        for (int i = 0; i < replicas.size(); i++) {
                            if (i > 0) {
                                sbReplicaInfoIndividual.append("\n\t\t");
                            }
                            else{
                                sbReplicaInfoIndividual.append("\t\t");
                            }
                            ClusterDataEntry replica = replicas.get(i);
                            StringBuilder sbReplicaName = new StringBuilder();
                            // The label has the form "[server, dbPath]" and is reused in every
                            // message about this replica.
                            sbReplicaName.append('[').append(replica.getServerName()).append(", ");
                            sbReplicaName.append(replica.getDbPath()).append(']');

                            // ping the server to see if it is reachable
                            DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(replica.getServerName());

                            // if reachable, log that it is reachable and try to open the database and get acl info
                            if (pingInfo.isReachable()) {
                                // The replica is opened on this exact server without failover, so
                                // the result reflects this replica only. The session argument
                                // comes from NativeAccess.useUserSession for the user's login
                                // name. A null result means the open failed; its status is read at
                                // 178.
                                Database dbReplica = Dispatch.getDispatchThreadData().getDatabaseNoFailover(replica.getServerName(), replica.getDbPath(), true, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
                                // if database was found, continue
                                if(null != dbReplica) {
                                    // update message with database path and server info
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_REACHABLE", locale, sbReplicaName);
                                    // The reachable line comes first, and the ACL lines below are
                                    // appended with three tabs so they sit indented under it.
                                    sbReplicaInfoIndividual.append(msg);

                                    // check if database is in service, if so, get the acl info, if not, print a message that the database is out of service
                                    if(dbReplica.isInService()) {
                                        // get acl info
                                        try {
                                            // The user's own ACL entry is described first: access
                                            // level, granted capabilities and missing
                                            // capabilities, all formatted through
                                            // NTS_ADDIN_SHOW_046.
                                            ACLMgr userAclReplica = new ACLMgr(dbReplica, dbInfo.getLoginUserCN(), true);
                                            String aclAccessLevel = userAclReplica.getAccessLevelString(locale);
                                            String aclCapabilities = userAclReplica.getCapabilitiesString(locale);
                                            String aclMissingCapabilities = userAclReplica.getMissingCapabilitiesString(locale);

                                            //add output to string builder
                                            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_046", locale, StringUtil.normalizeCanonicalAddress(userAclReplica.canonicalName), aclAccessLevel, aclCapabilities, aclMissingCapabilities);
                                            sbReplicaInfoIndividual.append("\n\t\t\t").append(msg);

                                            //check for travelers acl info on replica servers
                                            if(HADRUtil.isHADR()){
                                                //iterate through traveler servers and check their acl info
                                                for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
                                                    ACLMgr travelerAclReplica = new ACLMgr(dbReplica, tsi.getName(), false);
                                                    aclAccessLevel = travelerAclReplica.getAccessLevelString(locale);
                                                    aclCapabilities = travelerAclReplica.getCapabilitiesString(locale);
                                                    aclMissingCapabilities = travelerAclReplica.getMissingCapabilitiesString(locale);
                                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_046", locale, StringUtil.normalizeCanonicalAddress(travelerAclReplica.canonicalName), aclAccessLevel, aclCapabilities, aclMissingCapabilities);
                                                    sbReplicaInfoIndividual.append("\n\t\t\t").append(msg);
                                                }
                                            }
                                            else{
                                                ACLMgr travelerAclReplica = new ACLMgr(dbReplica, Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName(), false);
                                                aclAccessLevel = travelerAclReplica.getAccessLevelString(locale);
                                                aclCapabilities = travelerAclReplica.getCapabilitiesString(locale);
                                                aclMissingCapabilities = travelerAclReplica.getMissingCapabilitiesString(locale);
                                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_046", locale, StringUtil.normalizeCanonicalAddress(travelerAclReplica.canonicalName), aclAccessLevel, aclCapabilities, aclMissingCapabilities);
                                                sbReplicaInfoIndividual.append("\n\t\t\t").append(msg);
                                            }
                                        } catch (CanceledSyncException ex) {
                                            if (XLog.isLoggable(XLog.INFO)) {
                                                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "MailReplicas", "process", 170, 0, ex);
                                            }
                                        } catch (CAException ex) {
                                            if (XLog.isLoggable(XLog.INFO)) {
                                                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "MailReplicas", "process", 174, 0, ex);
                                            }
                                        } catch (NotesException ex) {
                                            if (XLog.isLoggable(XLog.INFO)) {
                                                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "MailReplicas", "process", 178, 0, ex);
                                            }
                                        }
                                    }
                                    else{
                                        //database was not in service
                                        msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_OUT_OF_SERVICE", locale, MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_041", locale, sbReplicaName), Integer.toHexString(pingInfo.getStatus()), Dispatch.getNativeAccess().getAPIErrorString(pingInfo.getStatus()));
                                        sbReplicaInfoIndividual.append(msg);
                                    }
                                    //recycle the database
                                    Dispatch.getDispatchThreadData().recycleDatabase(replica.getServerName(), replica.getDbPath());
                                }
                                else{
                                    // reachable servers with no database open
                                    int status = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
                                    // A server that answers the ping but whose database would not
                                    // open is reported with the same not-reachable message,
                                    // carrying the open status in hex and its API error text.
                                    msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_NOT_REACHABLE", locale, sbReplicaName, Integer.toHexString(status), Dispatch.getNativeAccess().getAPIErrorString(status));
                                    sbReplicaInfoIndividual.append(msg);
                                }
                            }
                            else{
                                // unreachable servers
                                msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_NOT_REACHABLE", locale, sbReplicaName, Integer.toHexString(pingInfo.getStatus()), Dispatch.getNativeAccess().getAPIErrorString(pingInfo.getStatus()));
                                sbReplicaInfoIndividual.append(msg);
                            }

                            //log what was added for the individual
                            if (XLog.isLoggable(XLog.FINEST)) {
                                // At FINEST level, each replica's text is logged as it is
                                // finished, before it is moved into the combined builder.
                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "MailReplicas", "process", 210, 0, "Replica info for " + replica.getServerName() + ":\n" + sbReplicaInfoIndividual.toString());
                            }
                            //add the individual string builder to the array string builder for all replicas info
                            sbReplicaInfoAll.append(sbReplicaInfoIndividual);
                            //clear out the individual string builder
                            sbReplicaInfoIndividual.setLength(0);
                        }
                        String finalSbReplicaInfoAllStr = sbReplicaInfoAll.toString();
                        //log filled final sb string
                        if (XLog.isLoggable(XLog.INFO)){
                            XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "MailReplicas", "process", 218, 0, "Final replica info:\n" + finalSbReplicaInfoAllStr);
                        }
                        // Everything is printed once after the loop, so the console shows all
                        // replicas together in list order. An empty replica list prints an empty
                        // message.
                        printMessage(finalSbReplicaInfoAllStr);
                    }
                }
                else{
                    usage();
                }
            }
            else{
                //if there was not a subcommand, then call usage
                usage();
            }
        } catch (NTSBadUserException ntsBadUserex) {
            if (XLog.isLoggable(XLog.INFO)) {
                // A rejected user is only logged at INFO, so the console shows nothing for it.
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "MailReplicas", "process", 234, 0, "NTSBadUserException:" + ntsBadUserex.toString(), ntsBadUserex);
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                // Any other exception, including one from a ClusterData or Dispatch call, is
                // logged as SEVERE, and the command still ends normally.
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MailReplicas", "process", 238, 0, "Exception:" + ex.toString(), ex);
            }
        }
        // The caller gets 0 on every path, so success and failure can only be told apart from the
        // printed output or the log.
        return 0;
    }

    /**
     * Formats the replicas of the user already in dbInfo as "[server, path]" entries joined by ",
     * ". For example, replicas A and B of mail/u.nsf give "[A, mail/u.nsf], [B, mail/u.nsf]". A
     * null list from ClusterData yields an empty builder rather than an error.
     */
    private StringBuilder getCurrentReplica(){
        // retrieve user's mailserver_replicas
        List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo, false);
        StringBuilder sbReplicas = new StringBuilder();
        if (null != replicas) {
            for (int i = 0; i < replicas.size(); i++) {
                ClusterDataEntry replica = replicas.get(i);
                // The separator is added only once something has been written, so the result never
                // starts with ", ".
                if (sbReplicas.length() > 0) {
                    sbReplicas.append(", ");
                }
                sbReplicas.append('[').append(replica.getServerName()).append(", ");
                sbReplicas.append(replica.getDbPath()).append(']');
            }
        }
        return sbReplicas;
    }

    /**
     * Print usage info for this command.
     */
    @Override
    public void usage() {
        // The usage text is a header followed by one line each for Show, Update and Verify, in
        // that order, all taken from the message bundle.
        List<String> usageMsgs = new ArrayList<>();

        usageMsgs.add(MsgResource.getMessage("NTS_MAILREPLICAS_USAGE"));
        usageMsgs.add(MsgResource.getMessage("NTS_MAILREPLICAS_SHOW"));
        usageMsgs.add(MsgResource.getMessage("NTS_MAILREPLICAS_UPDATE"));
        usageMsgs.add(MsgResource.getMessage("NTS_MAILREPLICAS_VERIFY"));

        printUsageMessages(usageMsgs);
    }
}
