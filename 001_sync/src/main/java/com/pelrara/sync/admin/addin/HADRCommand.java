package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteBindingsForServer;
import com.pelrara.sync.db.queries.DeleteTsGlobalByName;
import com.pelrara.sync.db.queries.TravelerReplicasDeleteByServerId;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSServerPing;
import com.pelrara.sync.servlet.NTSServletPing;
import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.AvailabilityIndexObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;

/**
 * High availability cluster.
 *
 */
public class HADRCommand extends AbstractAddinCommand {

    /**
     * When showing the HA server views, shall we refresh the DB table?
     */
    boolean alwaysRefreshDb = false;

    /**
     *  constructor
     */
    public HADRCommand() {
        // The usage text is chosen once, at construction, from whether this server is in an HA
        // pool; a later change of mode is not reflected.
        super("HADR", "NTS_HELP_HADR", //$NON-NLS-1$ //$NON-NLS-2$
                (HADRUtil.isHADR()) ? "NTS_HELP_HADR_USAGE_HA" : "NTS_HELP_HADR_USAGE_STANDALONE"); //$NON-NLS-1$ //$NON-NLS-2$
        setDebugCommand(false);
    }

    /**
     * Processes the HADR command.
     * @return the $nts_rc value for the operation
     */
    @Override
    public int process() {
        int rc = 0;
        String msg = null;
        try {
            // With no sub-command the usage is printed and rc is 1; any unknown or pool-only
            // sub-command on a standalone server takes the same path.
            if (hasMoreParameters()) {
                String subCommand = nextParameter();
                if ("Help".equalsIgnoreCase(subCommand) || ("?".equals(subCommand))) { //$NON-NLS-1$ //$NON-NLS-2$
                    usage();
                } else if ("Show".equalsIgnoreCase(subCommand)) { //$NON-NLS-1$
                    boolean verbose = false;
                    boolean refreshDb = true;
                    // Extra words are scanned in any order; unrecognised ones are ignored rather
                    // than rejected.
                    while (hasMoreParameters()) {
                        String moreParm = nextParameter();
                        if ("verbose".equalsIgnoreCase(moreParm)) { //$NON-NLS-1$
                            verbose = true;
                        } else if ("norefresh".equalsIgnoreCase(moreParm)) { //$NON-NLS-1$
                            refreshDb = false;
                        }
                    }
                    show(verbose, refreshDb);
                } else if ("Ping".equalsIgnoreCase(subCommand) && HADRUtil.isHADR()) { //$NON-NLS-1$
                    ping();
                } else if ("PingServlet".equalsIgnoreCase(subCommand) && HADRUtil.isHADR()) { //$NON-NLS-1$
                    pingServlet();
                } else if ("Delete".equalsIgnoreCase(subCommand) && HADRUtil.isHADR()) { //$NON-NLS-1$
                    delete();
                } else if ("Commands".equalsIgnoreCase(subCommand) && HADRUtil.isHADR()) { //$NON-NLS-1$
                    dumpServerCommandTrackers();
                } else {
                    msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
                    printMessage(msg);
                    usage();
                    rc = 1;
                }
            } else { // no more parms
                msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
                printMessage(msg);
                usage();
                rc = 1;
            }
        } catch(IllegalArgumentException iaex) {
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
            rc = printException(msg, iaex);
        } catch(Exception ex) {
            rc = printException(ex);
        }
        return rc;
    }

    /**
     * Shows the pool's servers.
     * @param verbose Shall we display additional details?
     * @param refreshDb Shall we refresh the DB table before querying it?
     */
    public void show(boolean verbose, boolean refreshDb) {
        // A refresh only applies in a pool; it runs the heartbeat before reading so the table
        // reflects current state rather than the last periodic update.
        if (refreshDb && HADRUtil.isHADR()) {
            Heartbeat.getInstance().process(true, true);
        }
        
        //
        // Get the data to work on
        //
        Collection<TravelerServerInfo> tsiCollection;
        if (HADRUtil.isHADR()) { // HA pool
            tsiCollection = TravelerServerInfo.getServers();
        } else { // standalone server - fake a collection for the single server
            // get our NTS IP address
            String serverIp = Configuration.NTS_HOST_IP_ADDR.getString();
            try {
                // An empty configured address falls back to the local host address; if that lookup
                // fails the column shows "Error" rather than aborting the display.
                if (serverIp.isEmpty()) {
                    InetAddress address = InetAddress.getLocalHost();
                    serverIp = address.getHostAddress();
                }
            } catch (UnknownHostException e) {
                if (XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "HADRCommand", "show", 172, 0, "Unable to find IP address", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                serverIp = "Error"; //$NON-NLS-1$
            }
            AvailabilityIndexObject ao = AvailabilityIndex.getInstance().getAvailabilityIndex();
            Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());
            Timestamp tsStarted = new Timestamp(MainTaskUtil.getStartTime());
            tsiCollection = new ArrayList<TravelerServerInfo>();
            TravelerServerInfo tsi = TravelerServerInfo.updateServer(
                    DominoConfig.getServerName(), DominoConfig.getFullHostname(),
                    serverIp, Configuration.NTS_PORT_TRAVELER.getInt(), Configuration.NTS_PORT_SERVLET.getInt(), 0L,
                    tsCurrent, tsStarted, DBSchemaConstants.CURRENTVERSION.getLongVersion(), ao.getAvailabilityIndex(),
                    true /*alive*/, ao.getNumberOfUsers(), ao.getNumberOfDevices(),
                    StatusManager.getInstance().getSystemStatusLevel().getSeverity(),
                    com.pelrara.sync.util.Version.getVersionWithBuild(), DominoConfig.getSaaSSiteLocationId());
            // see if we can figure out if we are reachable or not
            if (0l < Stats.getStat("ConnectionManager.Peak.Total.Count").getLongValue()) { //$NON-NLS-1$
                tsi.setServletReachable(true);
                tsi.setServerReachable(true);
            } else {
                tsi.setServletReachable(false);
                tsi.setServerReachable(false);
            }
            tsiCollection.add(tsi);
        }

        // A pool with no rows prints a single message and no header.
        if (tsiCollection.isEmpty()) {
            printMessage(MsgResource.getMessage("NTS_HADR_NO_SERVERS")); //$NON-NLS-1$
        } else {
            // calculate how much space the data needs
            String dominoNameLabel = MsgResource.getMessage("NTS_HADR_DOMINO_NAME"); //$NON-NLS-1$
            String idLabel = MsgResource.getMessage("NTS_HADR_ID"); //$NON-NLS-1$
            String hostnameLabel = MsgResource.getMessage("NTS_HADR_HOST_NAME"); //$NON-NLS-1$
            String ipLabel = MsgResource.getMessage("NTS_HADR_IP_PORT"); //$NON-NLS-1$
            String aliveLabel = MsgResource.getMessage("NTS_HADR_ALIVE"); //$NON-NLS-1$
            String serverReachLabel = MsgResource.getMessage("NTS_HADR_SERVER_REACHABLE"); //$NON-NLS-1$
            String servletReachLabel = MsgResource.getMessage("NTS_HADR_SERVLET_REACHABLE"); //$NON-NLS-1$
            String lastHeartbeatLabel = MsgResource.getMessage("NTS_HADR_LAST_HEARTBEAT"); //$NON-NLS-1$
            String availabilityLabel = MsgResource.getMessage("NTS_HADR_AVAILABILITY"); //$NON-NLS-1$
            String buildLevelLabel = MsgResource.getMessage("NTS_HADR_BUILD_LEVEL"); //$NON-NLS-1$
            String usersLabel = MsgResource.getMessage("NTS_HADR_USERS"); //$NON-NLS-1$
            String devicesLabel = MsgResource.getMessage("NTS_HADR_DEVICES"); //$NON-NLS-1$
            String trueString = MsgResource.getMessage("NTS_TRUE"); //$NON-NLS-1$
            String falseString = MsgResource.getMessage("NTS_FALSE"); //$NON-NLS-1$
            String startupLabel = MsgResource.getMessage("NTS_HADR_STARTUP"); //$NON-NLS-1$
            String dbVersionLabel = MsgResource.getMessage("NTS_HADR_DB_VERSION"); //$NON-NLS-1$
            String siteLabel = MsgResource.getMessage("NTS_HADR_SITE"); //$NON-NLS-1$
            String statusLabel = MsgResource.getMessage("NTS_HADR_STATUS"); //$NON-NLS-1$

            // Each column is as wide as the longer of its label and its longest value, so the
            // fixed-width format lines up across rows.
            int dbVersionLength = dbVersionLabel.length();
            int statusLength = statusLabel.length();
            int siteLength = siteLabel.length();

            int dominoNameLength = dominoNameLabel.length();
            int idLength = idLabel.length();
            int hostnameLength = hostnameLabel.length();
            int timestampLength = 0;
            
            // adjust column widths to longest data element
            for (TravelerServerInfo tsi : tsiCollection) {
                int temp = tsi.getName().length();
                if (temp > dominoNameLength) {
                    dominoNameLength = temp;
                }
                temp = (Long.toString(tsi.getLid())).length();
                if (temp > idLength) {
                    idLength = temp;
                }
                temp = (tsi.getHostname()).length();
                if (temp > hostnameLength) {
                    hostnameLength = temp;
                }
                // The heartbeat width also sizes the verbose startup column, on the assumption
                // that both are timestamps of the same printed length.
                timestampLength = Math.max(timestampLength, tsi.getHeartBeat().toString().length());
            }
            int aliveLength = Math.max(aliveLabel.length(), trueString.length());
            aliveLength = Math.max(aliveLength, falseString.length());
            
            int serverReachLength = Math.max(serverReachLabel.length(), trueString.length());
            serverReachLength = Math.max(serverReachLength, falseString.length());

            int servletReachLength = Math.max(servletReachLabel.length(), trueString.length());
            servletReachLength = Math.max(servletReachLength, falseString.length());

            // Availability is at least 3 wide and users and devices at least 5, so short labels
            // still leave room for typical values.
            int availablityLength = Math.max(3, availabilityLabel.length());
            int usersLength = Math.max(5, usersLabel.length());
            int devicesLength = Math.max(5, devicesLabel.length());
            // The build level width uses only the local server's value; a longer build string on
            // another server will widen its own row and misalign it.
            int buildLevelLength = Math.max(TravelerServerInfo.getLocalServerInfo().getBuildLevel().length(), buildLevelLabel.length());

            // Print the header
            StringBuilder sb = new StringBuilder();
            sb.append("%-").append(dominoNameLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(idLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(hostnameLength);  //$NON-NLS-1$ 
            // The IP:port column is fixed at 27 characters.
            sb.append("s  %-27s  "); //$NON-NLS-1$ 
            sb.append("%-").append(aliveLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(serverReachLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(servletReachLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(timestampLength);  //$NON-NLS-1$ 
            sb.append("s  %-").append(availablityLength); //$NON-NLS-1$ 
            sb.append("s  %-").append(usersLength); //$NON-NLS-1$ 
            sb.append("s  %-").append(devicesLength); //$NON-NLS-1$ 
            sb.append("s  %-").append(buildLevelLength); //$NON-NLS-1$ 
            sb.append("s  %-").append(siteLength); //$NON-NLS-1$ 
            // The format has 13 columns, or 16 when verbose; 16 arguments are always passed and
            // Formatter ignores the surplus ones.
            if (verbose) {
                sb.append("s  %-").append(timestampLength); //$NON-NLS-1$ 
                sb.append("s  %-").append(dbVersionLength); //$NON-NLS-1$ 
                sb.append("s  %-").append(statusLength); //$NON-NLS-1$ 
            }
            sb.append('s');

            String format = sb.toString();

            sb.setLength(0);
            // One Formatter writes into the shared builder, which is cleared after every printed
            // line so each row starts empty.
            Formatter formatter = new Formatter(sb, locale);
            formatter.format(format, dominoNameLabel, idLabel, hostnameLabel, ipLabel, aliveLabel, serverReachLabel, servletReachLabel, lastHeartbeatLabel,
                availabilityLabel, usersLabel, devicesLabel, buildLevelLabel, siteLabel, startupLabel, dbVersionLabel, statusLabel);
            printMessage(sb.toString());

            sb.setLength(0);

            // Print the data from each server

            for (TravelerServerInfo tsi : tsiCollection) {
            	
                String idString = Long.toString(tsi.getLid());
                boolean isIsServletReachableSupported = true;
                String buildLevelFourDigits = Version.getFirstDigitsOfVersion(tsi.getBuildLevel(),4);
                if(null != buildLevelFourDigits && !buildLevelFourDigits.isEmpty()){
                    isIsServletReachableSupported = (0>=Version.versionCompare("9.0.1.0", buildLevelFourDigits));
                }
                // A server that is down and was shut down has stale heartbeat and load figures, so
                // those four columns show "-".
                if (!tsi.isAlive() && tsi.isShutdown()) {
                    formatter.format(format, tsi.getName(), idString, tsi.getHostname(), 
                            tsi.getIp() + ':' + tsi.getServerPort() + ',' + tsi.getServletPort(),
                            Boolean.valueOf(tsi.isAlive()), Boolean.valueOf(tsi.isServerReachable()),
                            isIsServletReachableSupported ? Boolean.valueOf(tsi.isServletReachable()):"n/a",
                            "-", "-", "-", "-", tsi.getBuildLevel(), Integer.valueOf(tsi.getSite()), tsi.getStartup(), //$NON-NLS-1$ //$NON-NLS-2$
                            Long.toString(tsi.getVersion()), Long.toString(tsi.getStatus()));
                } else {
                    formatter.format(format, tsi.getName(), idString, tsi.getHostname(), 
                            tsi.getIp() + ':' + tsi.getServerPort() + ',' + tsi.getServletPort(),
                            Boolean.valueOf(tsi.isAlive()), Boolean.valueOf(tsi.isServerReachable()), 
                            isIsServletReachableSupported ? Boolean.valueOf(tsi.isServletReachable()):"n/a",
                            tsi.getHeartBeat(), Integer.toString(tsi.getAI()), Long.valueOf(tsi.getNumberUsers()), 
                            Long.valueOf(tsi.getNumberDevices()), tsi.getBuildLevel(), Integer.valueOf(tsi.getSite()), tsi.getStartup(),
                            Long.toString(tsi.getVersion()), Long.toString(tsi.getStatus()));
                }
                printMessage(sb.toString());
                sb.setLength(0);
            }
            formatter.close();
        }
    }

    /**
     * Pings a server to check if it is up and running.
     */
    private void ping() {
        if (!hasMoreParameters()) {
            usage();
        } else {
            try {
                // get server to ping
                String serverName = lookupServerName(getAllRemainingParameters());
                NTSServerPing ping = new NTSServerPing(true);
                // The last argument differs from the servlet ping; both ping commands reach the
                // target through sendCommand.
                sendCommand(ping, serverName, "ping", true); //$NON-NLS-1$
            } catch(AddinCommandException ace) {
                printMessage(ace.getMessage());
            }
        }
    }

    /**
     * Queries a server's servlet to check if it is up and running.
     */
    private void pingServlet() {
        if (!hasMoreParameters()) {
            usage();
        } else {
            try {
                // get server to ping
                String serverName = lookupServerName(getAllRemainingParameters());
                NTSServletPing ping = new NTSServletPing(true);
                sendCommand(ping, serverName, "ping", false); //$NON-NLS-1$
            } catch(AddinCommandException ace) {
                printMessage(ace.getMessage());
            }
        }
    }

    /**
     * Removes a server from the HA pool.
     */
    private void delete() {
        if (!hasMoreParameters()) {
            usage();
        } else {
            String serverName = getAllRemainingParameters();
            
            // First, translate the ID/IP/name the user gave us into a name
            try {
                String lookUpServerName = lookupServerName(serverName);
                if (null != lookUpServerName && !lookUpServerName.isEmpty()) {
                    serverName = lookUpServerName;
                }
            } catch(AddinCommandException ace) {
                printMessage(ace.getMessage());
            }
            TravelerServerInfo tsi = TravelerServerInfo.findServerByName(serverName);
            if (tsi == null) {
                printMessage(MsgResource.getMessage("NTS_HADR_REMOTE_SERVER_NOT_IN_HA_POOL", serverName)); //$NON-NLS-1$
            } else {
                // A live server is never deleted; clearing the name skips the deletion step.
                if (tsi.isAlive()) {
                    printMessage("Cannot delete " + serverName + " because it is still active."); //$NON-NLS-1$    //$NON-NLS-2$
                    serverName = null;
                }
            }
            // A name not found in the pool still reaches the delete with a null server info, so
            // only the global row is removed by name.
            if (null != serverName && (false == serverName.isEmpty())) {
                try {
                    int count = HADRCommand.deleteHAServerAndBindingsAndTravelerReplicas(serverName, tsi);
                    if (count > 0) {
                        printMessage(serverName + " was deleted."); //$NON-NLS-1$
                    } else {
                        printMessage(serverName + " was not deleted."); //$NON-NLS-1$
                    }
                } catch (DBConnectionsAllUsedException e) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "HADRCommand", "delete", 432, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    printMessage(serverName + " was not deleted due to a DBConnectionsAllUsedException."); //$NON-NLS-1$
                } catch (PersistenceException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "HADRCommand", "delete", 437, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    printMessage(serverName + " was not deleted due to a PersistenceException."); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Deletes the server, its bindings and its Traveler replicas from the database.
     * @param serverName the server name
     * @param tsi the TravelerServerInfo object that may be null
     * @return the number of rows deleted
     * @throws PersistenceException
     */
    public static int deleteHAServerAndBindingsAndTravelerReplicas(String serverName, TravelerServerInfo tsi) throws PersistenceException {
        // Returns only the rows removed from the global table; bindings and replicas are deleted
        // by server ID only when tsi is known, and their counts are not included.
        int count = 0;
        // A null or empty name deletes nothing and returns 0.
        if (null != serverName && (false == serverName.isEmpty())) {
            count = DeleteTsGlobalByName.execute(serverName);
            if(null != tsi) {
                // remove user bindings (if any) that were assigned to this server
                DeleteBindingsForServer.execute(tsi.getLid());
                TravelerReplicasDeleteByServerId.execute(tsi.getLid());
                // The in-memory entry is dropped last, after its database rows are gone.
                TravelerServerInfo.removeServer(tsi);
            }
        }
        return count;
    }

    /**
     * Prints the dump of the server command trackers.
     */
    @SuppressWarnings("nls")
    private void dumpServerCommandTrackers() {
        String trackerDump = ServerCommandTracker.dumpCommands();
        printMessage(trackerDump);
    }

    /**
     * Indicates whether the command can be run remotely or not.
     *
     * @return AbstracAddinCommand.Remoteability.LocalOnly - commands that can be run only locally
     * AbstracAddinCommand.Remoteability.RemoteOnly - commands that can be run only remotely
     * AbstracAddinCommand.Remoteability.LocalAndRemote - commands that can be run remotely and locally
     */
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }
    
    /**
     * Writes the show output as text to the given stream.
     * @param verbose Shall we display additional details?
     * @param refreshDb Shall we refresh the DB table before querying it?
     * @param output the stream to write to
     */
    public static void getShowOutput(boolean verbose, boolean refreshDb, PrintStream output) {
        // A fresh command instance is used so the output stream and text format apply to this call
        // alone.
        HADRCommand hadr = new HADRCommand();
        hadr.setOutputStream(output);
        hadr.setFormat("text"); //$NON-NLS-1$
        hadr.show(verbose, refreshDb);
    }

    /**
     * Returns the show output as text.
     * @param verbose Shall we display additional details?
     * @param refreshDb Shall we refresh the DB table before querying it?
     * @return the output text
     */
    public static String getShowOutput(boolean verbose, boolean refreshDb) {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baStream);

        HADRCommand.getShowOutput(verbose, refreshDb, ps);
        // Decoded with the platform default charset, matching the PrintStream created without one.
        String results = baStream.toString();
        try {
            baStream.close();
        } catch (IOException e) {
            // ignore
        }
        return results;
    }
}
