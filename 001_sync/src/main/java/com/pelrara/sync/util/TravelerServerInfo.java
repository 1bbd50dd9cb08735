/*
 * Keeps an in-memory registry of sync servers, indexed by lid, by normalized name and by IP in
 * three synchronized maps, plus a separate name-keyed map of SaaS servers and a lazily built
 * record for the local server. updateServer and newRemoteServer add or refresh entries.
 * checkServerHealthFromDB reloads one server's database row, at most once per interval and one run
 * per lid at a time, then passes it to updateServer or drops the entry. Additions, removals and
 * changes to alive or reachability state become usage records when usage logging is on.
 * offsetForReroute shifts affinity indexes between two servers after a reroute.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectHeartbeatForLid;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds one server's address, ports, lid, heartbeat and load figures. The
 * constructors are private, so instances come only from the static methods below, and all shared
 * state lives in the static maps and fields.
 */
public final class TravelerServerInfo {

    // key is the long lid
    private static final Map<Long, TravelerServerInfo> serversByLid = Collections.synchronizedMap(new HashMap<Long, TravelerServerInfo>());

    // key is the String name of the server
    private static final Map<String, TravelerServerInfo> serversByName = Collections.synchronizedMap(new HashMap<String, TravelerServerInfo>());

    // key is the IP address of the server
    private static final Map<String, TravelerServerInfo> serversByIp = Collections.synchronizedMap(new HashMap<String, TravelerServerInfo>());

    // key is the String name of the SaaS server
    private static final Map<String, TravelerServerInfo> saasServersByName = Collections.synchronizedMap(new HashMap<String, TravelerServerInfo>());

    // the server we're running on
    private static TravelerServerInfo localServerInfo = null;

    /**
     * Cutoff used by isShutdown: a heartbeat stamped earlier than this instant marks a server as
     * shut down.
     */
    private static final Date YEAR_1990 = new Date(630720000000L);

    // used for usage logging
    private static final String USAGE_HB_DEVICE_ID = "Heartbeat";
    
    // LIDs whose health check against the TS_GLOBAL DB table is currently running, so that
    // only one check per server runs at a time.
    private static final Set<Long> setServerHealthCheckRunning = new HashSet<Long>();
    
    // Map of LIDs to times (returned by System.currentTimeMillis()) most recently checked.
    // We use this so we don't query the TS_GLOBAL table too often.
    private static final Map<Long, Long> mapServerHealthCheckTimes = new HashMap<Long, Long>();
    
    /**
     * Final, because the normalized name is the key that updateServer uses to find an existing
     * record; every other field below may be overwritten in place.
     */
    private final String name;

    private String hostname;

    private String ip;

    private int serverPort;

    private int servletPort;

    private long lid;

    private Timestamp heartBeat;

    private Timestamp startup;

    /**
     * Starts true, so a new record counts as alive until an update says otherwise.
     */
    private boolean alive = true;

    private boolean serverReachable = true;

    /**
     * Starts false, unlike serverReachable, so the first setServletReachable(true) writes a usage
     * record.
     */
    private boolean servletReachable = false;

    private long version;

    private int ai; // affinity index

    private long numberUsers;

    private long numberDevices;

    private long status;

    private String buildLevel;

    private int site;

    /**
     * Full constructor used for records built from database rows and for placeholders; it only
     * stores values and registers nothing in the maps.
     */
    private TravelerServerInfo(String name, String hostname, String ip,
            int serverPort, int servletPort, long lid, Timestamp heartBeat, Timestamp startup,
            long version, int ai, boolean alive, long numberUsers, long numberDevices, long status, String buildLevel,
            int site) {
        this.name = name;
        this.hostname = hostname;
        this.ip = ip;
        this.serverPort = serverPort;
        this.servletPort = servletPort;
        this.lid = lid;
        this.heartBeat = heartBeat;
        this.startup = startup;
        this.version = version;
        this.ai = ai;
        this.numberUsers = numberUsers;
        this.numberDevices = numberDevices;
        this.alive = alive;
        this.status = status;
        this.buildLevel = buildLevel;
        this.site = site;
    }

    /**
     * SaaS constructor: lid, heartbeat, startup, counts, status, build level and site keep their
     * Java defaults (0 or null).
     */
    private TravelerServerInfo(String name, String hostname, String ip,
            int serverPort, int servletPort, long version, boolean alive) {
        this.name = name;
        this.hostname = hostname;
        this.ip = ip;
        this.serverPort = serverPort;
        this.servletPort = servletPort;
        this.version = version;
        this.alive = alive;
    }

    /**
     * Builds the local record from configuration instead of from a database row; site, counts and
     * heartbeat keep their defaults.
     */
    private TravelerServerInfo() {
        hostname = DominoConfig.getFullHostname();
        // Falls back to the hostname when the configured server name is empty.
        name = DominoConfig.getServerName().isEmpty() ? hostname : DominoConfig.getServerName();
        ip = Configuration.NTS_HOST_IP_ADDR.getString();
        serverPort = Configuration.NTS_PORT_TRAVELER.getInt();
        servletPort = Configuration.NTS_PORT_SERVLET.getInt();
        // Outside HADR the lid is 0; under HADR it is the lid the heartbeat reports for this
        // server.
        lid = ! HADRUtil.isHADR() ? 0 : Heartbeat.getInstance().getServerLid();
        version = DBSchemaConstants.CURRENTVERSION.getLongVersion();
    }

    /**
     * The local lid always resolves to the local record, which is created if needed, even when
     * that record was never stored under that lid. Any other lid is looked up in serversByLid,
     * giving null when unknown.
     */
    public static TravelerServerInfo findServerByLid(long lid) {
        if (lid == Heartbeat.getInstance().getServerLid()) {
            return getLocalServerInfo();
        }
        return serversByLid.get(lid);
    }

    /**
     * The lookup key is the normalized name, so case differences in the argument don't matter; a
     * null name gives null.
     */
    public static TravelerServerInfo findServerByName(String name) {
        return name != null ? serversByName.get(getNormalizedName(name)) : null;
    }

    /**
     * Besides guarding the map lookup, the null check stops the comparison below from being made
     * with a null argument.
     */
    public static TravelerServerInfo findServerByIp(String ip) {
        if (ip == null) {
            return null;
        }

        // if we're looking for this machine, make sure localServerInfo is set
        if (ip.equals(TravelerServerInfo.getLocalServerInfo().getIp())) {
            return TravelerServerInfo.getLocalServerInfo();
        }

        return serversByIp.get(ip);
    }

    /**
     * Searches only the SaaS map, so servers added through updateServer are never found here.
     */
    public static TravelerServerInfo findSaaSServerByName(String name) {
        return name != null ? saasServersByName.get(getNormalizedName(name)) : null;
    }

    /**
     * Copies the values into a new list so callers can iterate without holding the map's lock;
     * servers added later do not appear in the returned collection.
     */
    public static Collection<TravelerServerInfo> getSaaSServers() {
        return Collections.unmodifiableCollection(new ArrayList<TravelerServerInfo>(saasServersByName.values()));
    }

    /**
     * Built from configuration on first call and reused until clear() resets it or updateServer or
     * newRemoteServer replaces it with a database-backed record.
     */
    public static TravelerServerInfo getLocalServerInfo() {
        if (null == localServerInfo) {
            localServerInfo = new TravelerServerInfo();
        }
        return localServerInfo;
    }

    /**
     * Find the TS server with the passed in name, and update it if it exists
     */
    public static TravelerServerInfo updateServer(String name, String hostname, String ip,
            int serverPort, int servletPort, long lid, Timestamp heartBeat, Timestamp startup,
            long version, int ai, boolean alive, long numberUsers, long numberDevices, long status, String buildLevel,
            int site) {
        // The name is the identity: a server whose lid or IP has changed is still matched by its
        // normalized name and updated in place.
        TravelerServerInfo tsi = findServerByName(name);
        if (tsi == null) {
            tsi = new TravelerServerInfo(name, hostname, ip, serverPort, servletPort,
                    lid, heartBeat, startup, version, ai, alive, numberUsers, numberDevices, status, buildLevel, site);
            // A new record is filed under all three keys; a later record with the same lid or IP
            // replaces the earlier one in that map.
            serversByLid.put(lid, tsi);
            serversByName.put(getNormalizedName(name), tsi);
            serversByIp.put(ip, tsi);
            // The row describing this very server becomes the local record, replacing the one
            // built from configuration, and is not logged as an added server.
            if (lid == Heartbeat.getInstance().getServerLid()) {
                localServerInfo = tsi;
            } else {
                usageLogNewServer(tsi);
            }
        } else {
            // For an existing record, hostname, IP, ports and lid are overwritten, with a FINE
            // trace of each difference. Only the fields change: the record stays under its old
            // keys in serversByLid and serversByIp.
            if (!tsi.hostname.equalsIgnoreCase(hostname)) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "updateServer", 250, 0,
                                   "Server hostname mismatch for server named " + name + ", old=" + tsi.hostname + ", new=" + hostname);
                }
                tsi.hostname = hostname;
            }

            if (!tsi.ip.equals(ip)) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "updateServer", 256, 0,
                                   "Server IP mismatch for server named " + name + ", old=" + tsi.ip + ", new=" + ip);
                }
                tsi.ip = ip;
            }
            
            if (serverPort != tsi.serverPort) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "updateServer", 261, 0,
                                   "Server port mismatch for server named " + name + ", old=" + tsi.serverPort + ", new=" + serverPort);
                }
                tsi.serverPort = serverPort;
            }
            
            if (servletPort != tsi.servletPort) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "updateServer", 267, 0,
                                   "Servlet port mismatch for server named " + name + ", old=" + tsi.servletPort + ", new=" + servletPort);
                }
                tsi.servletPort = servletPort;
            }

            if (lid != tsi.lid) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "updateServer", 273, 0,
                                   "Server info LID mismatch for server named " + name + ", old=" + tsi.lid + ", new=" + lid);
                }
                tsi.lid = lid;
            }
            
            // Heartbeat, startup, version and affinity index are replaced on every update without
            // comparison.
            tsi.heartBeat = heartBeat;
            tsi.startup = startup;
            tsi.version = version;
            tsi.ai = ai;
            
            // The comparison must happen before the assignment below, or a change in alive state
            // could never be detected; the usage record receives the new state.
            if (alive != tsi.alive) {
                usageLogAliveChange(tsi, alive);
            }
            tsi.alive = alive;
            
            tsi.numberUsers = numberUsers;
            tsi.numberDevices = numberDevices;
            tsi.status = status;
            tsi.buildLevel = buildLevel;
            tsi.site = site;
        }
        return tsi;
    }

    /**
     * If no server with this name is known yet, insert a local copy of it into our
     * maps.
     */
    public static TravelerServerInfo newRemoteServer(String name, String hostname, String ip, int serverPort) {
        // An existing record with this name is returned untouched. Only an unknown name creates a
        // placeholder with lid 0, zero counts, alive set to true, the current Version build level
        // and the configured SaaS site location.
        TravelerServerInfo tsi = findServerByName(name);
        if (tsi == null) {
            Timestamp timestamp = new java.sql.Timestamp(1452724437L);
            tsi = new TravelerServerInfo(name, hostname, ip, serverPort, 0,
                    0L, timestamp, timestamp, 0L, 0, true, 0L, 0L, 0L, Version.getVersion(),
                    DominoConfig.getSaaSSiteLocationId());
            // The placeholder is filed under lid 0 and replaces any other record held under lid 0.
            serversByLid.put(0L, tsi);
            serversByName.put(getNormalizedName(name), tsi);
            serversByIp.put(ip, tsi);
            // When the heartbeat's local lid is also 0, the placeholder becomes the local record;
            // otherwise it is logged as an added server.
            if (0L == Heartbeat.getInstance().getServerLid()) {
                localServerInfo = tsi;
            } else {
                usageLogNewServer(tsi);
            }
        }
        return tsi;
    }

    public static TravelerServerInfo updateSaasServer(String name, String hostname, String ip,
            int serverPort, int servletPort, long version, boolean alive) {
        // SaaS servers live only in saasServersByName, so lookups by lid or IP never return them.
        // On a repeat call only alive and version change, hostname, IP and ports keep their first
        // values, and no usage record is written.
        TravelerServerInfo tsi = findSaaSServerByName(name);
        if (tsi == null) {
            tsi = new TravelerServerInfo(name, hostname, ip, serverPort, servletPort, version, alive);
            saasServersByName.put(getNormalizedName(name), tsi);
        } else {
            tsi.alive = alive;
            tsi.version = version;
        }
        return tsi;
    }

    /**
     * Writes one usage record with the server's hostname, lid and IP, this host's configured IP
     * and the current time; the code and text depend on the new alive state.
     */
    private static void usageLogAliveChange(TravelerServerInfo tsi, boolean alive) {
        if (XLogManager.getInstance().isLoggingUsage()) {
            XLogUsageRecord xlr = new XLogUsageRecord(null, tsi.hostname, Long.toString(tsi.lid), "", tsi.ip,
                                                      Configuration.NTS_HOST_IP_ADDR.getString(), new Date(),
                                                      0L, alive ? "350" : "351",
                                                      USAGE_HB_DEVICE_ID, alive ? "Alive" : "Dead");
            XLog.usage(xlr);
        }
    }

    /**
     * Same record layout as usageLogAliveChange, with a fixed code and the text "Added"; callers
     * skip it for the local server.
     */
    private static void usageLogNewServer(TravelerServerInfo tsi) {
        if (XLogManager.getInstance().isLoggingUsage()) {
            XLogUsageRecord xlr = new XLogUsageRecord(null, tsi.hostname, Long.toString(tsi.lid), "", tsi.ip,
                                                      Configuration.NTS_HOST_IP_ADDR.getString(), new Date(),
                                                      0L, "352",
                                                      USAGE_HB_DEVICE_ID, "Added");
            XLog.usage(xlr);
        }
    }

    /**
     * Same record layout, with a fixed code and the text "Removed"; only the public removeServer
     * calls it.
     */
    private static void usageLogRemovedServer(TravelerServerInfo tsi) {
        if (XLogManager.getInstance().isLoggingUsage()) {
            XLogUsageRecord xlr = new XLogUsageRecord(null, tsi.hostname, Long.toString(tsi.lid), "", tsi.ip,
                                                      Configuration.NTS_HOST_IP_ADDR.getString(), new Date(),
                                                      0L, "353",
                                                      USAGE_HB_DEVICE_ID, "Removed");
            XLog.usage(xlr);
        }
    }

    /**
     * Same record layout; the code and text depend on the new server reachability state.
     */
    private static void usageLogServerReachableChange(TravelerServerInfo tsi, boolean reachable) {
        if (XLogManager.getInstance().isLoggingUsage()) {
            XLogUsageRecord xlr = new XLogUsageRecord(null, tsi.hostname, Long.toString(tsi.lid), "", tsi.ip,
                                                      Configuration.NTS_HOST_IP_ADDR.getString(), new Date(),
                                                      0L, reachable ? "360" : "361",
                                                      USAGE_HB_DEVICE_ID, reachable ? "Server-Reachable" :
                                                                                      "Server-Unreachable");
            XLog.usage(xlr);
        }
    }

    /**
     * Same record layout; the code and text depend on the new servlet reachability state.
     */
    private static void usageLogServletReachableChange(TravelerServerInfo tsi, boolean reachable) {
        if (XLogManager.getInstance().isLoggingUsage()) {
            XLogUsageRecord xlr = new XLogUsageRecord(null, tsi.hostname, Long.toString(tsi.lid), "", tsi.ip,
                                                      Configuration.NTS_HOST_IP_ADDR.getString(), new Date(),
                                                      0L, reachable ? "362" : "363",
                                                      USAGE_HB_DEVICE_ID, reachable ? "Servlet-Reachable" :
                                                                                      "Servlet-Unreachable");
            XLog.usage(xlr);
        }
    }

    /**
     * Lowercases the server name and normalizes it as a canonical address.
     * 
     * @param name is the server name string fully qualified domain name
     * @return the lowercased and normalized name
     */
    private static String getNormalizedName(String name) {
        // A null name passes straight through, so callers get a null key rather than an exception.
        if (null == name) {
            return name;
        }
        return StringUtil.normalizeCanonicalAddress(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * A snapshot of the records in serversByName; SaaS servers are not included.
     */
    public static Collection<TravelerServerInfo> getServers() {
        return Collections.unmodifiableCollection(new ArrayList<TravelerServerInfo>(serversByName.values()));
    }

    /**
     * Counts distinct normalized names, so records filed only in the lid or IP maps are not
     * counted.
     */
    public static int getNumberServers() {
        return serversByName.size();
    }

    public Timestamp getHeartBeat() {
        return heartBeat;
    }

    public Timestamp getStartup() {
        return startup;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getIp() {
        return ip;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getServletPort() {
        return servletPort;
    }

    public long getLid() {
        return lid;
    }

    public long getVersion() {
        return version;
    }

    public int getAI() {
        return ai;
    }

    public long getNumberUsers() {
        return numberUsers;
    }
    
    public long getNumberDevices() {
        return numberDevices;
    }
    
    public long getStatus() {
        return status;
    }

    public String getBuildLevel() {
        return buildLevel;
    }

    public int getSite() {
        return site;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isServerReachable() {
        return serverReachable;
    }

    public boolean isServletReachable() {
        return servletReachable;
    }

    /**
     * Only the heartbeat timestamp decides this; the alive flag is not consulted.
     */
    public boolean isShutdown() {
        return this.getHeartBeat().before(YEAR_1990);
    }

    /**
     * No equals override exists, so this is an identity check against the current local record. A
     * record replaced by a later updateServer for the local lid no longer counts as local.
     */
    public boolean isLocalServer() {
        return this.equals(getLocalServerInfo());
    }

    /**
     * Compares names ignoring case but without the canonical normalization that findServerByName
     * applies.
     */
    public static boolean isLocalServer(String serverName) {
        return getLocalServerInfo().getName().equalsIgnoreCase(serverName);
    }

    /**
     * A plain comparison of site numbers; a local record built from configuration has site 0.
     */
    public boolean isLocalSite() {
        return site == getLocalServerInfo().getSite();
    }

    /**
     * A usage record is written only when the value actually changes; repeated calls with the same
     * value are silent.
     */
    public void setServerReachable(boolean reachable) {
    	if (serverReachable != reachable)
    		usageLogServerReachableChange(this, reachable);

    	serverReachable = reachable;
    }

    /**
     * Same rule as setServerReachable, applied to the servlet flag.
     */
    public void setServletReachable(boolean reachable) {
    	if (servletReachable != reachable)
    		usageLogServletReachableChange(this, reachable);

    	servletReachable = reachable;
    }

    /**
     * Calls isLocalSite and isLocalServer, so printing any record can create the local record on
     * first use.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("TravelerServerInfo: name=");
        sb.append(name);
        sb.append(", hostname=");
        sb.append(hostname);
        sb.append(", lid=");
        sb.append(lid);
        sb.append(", ip=");
        sb.append(ip);
        sb.append(", serverPort=");
        sb.append(serverPort);
        sb.append(", servletPort=");
        sb.append(servletPort);
        sb.append(", alive=");
        sb.append(alive);
        sb.append(", serverReachable=");
        sb.append(serverReachable);
        sb.append(", servletReachable=");
        sb.append(servletReachable);
        sb.append(", version=");
        sb.append(version);
        sb.append(", buildLevel=");
        sb.append(buildLevel);
        sb.append(", site=");
        sb.append(site);
        sb.append(", isLocalSite=");
        sb.append(isLocalSite());
        sb.append(", isLocalServer=");
        sb.append(isLocalServer());
        sb.append(", startup=");
        sb.append(startup);
        sb.append(", heartBeat=");
        sb.append(heartBeat);
        sb.append(", status=");
        sb.append(status);
        sb.append(", ai=");
        sb.append(ai);
        sb.append(", numberUsers=");
        sb.append(numberUsers);
        sb.append(", numberDevices=");
        sb.append(numberDevices);
        return sb.toString();
    }

    /**
     * After a reroute, raises the affinity index of the server with lid fromServer and lowers it
     * on the server with lid toServer. The step is (100 - ai) times a configured factor divided by
     * numberUsers, clamped to 1..10; with no users, or an index of 100 or more, the step is 1.
     * Example: ai 60, add factor 50 and 400 users give 40*50/400 = 5, so ai becomes 65.
     */
    public static void offsetForReroute(long fromServer, long toServer) {
        // Iterates a snapshot, but the records are the same objects the maps hold, so the changes
        // are visible at once to every lookup.
        for (TravelerServerInfo tsi : getServers()) {
            if (tsi.lid == fromServer) {
                if (tsi.numberUsers > 0 && tsi.ai < 100) {
                    // make sure affinity index is raised,
                    long rerouteKey = (100 - tsi.ai) * Configuration.NTS_ROUTE_AI_ADD.getInt() / tsi.numberUsers;
                    rerouteKey = Math.min(rerouteKey, 10L); // at most by 10
                    rerouteKey = Math.max(rerouteKey, 1L); // at least by 1
                    tsi.ai = (int) (tsi.ai + rerouteKey);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", "TravelerServerInfo", "offsetForReroute", 653, 0,
                                         "fromServer:" + tsi.ai + "," + rerouteKey);
                    }
                } else {
                    // The source index has no upper cap: at 100 or above it keeps growing by 1 per
                    // reroute.
                    tsi.ai = tsi.ai + 1;
                }
            } else if (tsi.lid == toServer && tsi.ai > 0) {
                if (tsi.numberUsers > 0 && tsi.ai < 100) {
                    // make sure affinity index is lowered
                    long rerouteKey = (100 - tsi.ai) * Configuration.NTS_ROUTE_AI_SUBTRACT.getInt() / tsi.numberUsers;
                    rerouteKey = Math.min(rerouteKey, 10L); // at most by 10
                    rerouteKey = Math.max(rerouteKey, 1L); // at least by 1
                    tsi.ai = (int) (tsi.ai - rerouteKey);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", "TravelerServerInfo", "offsetForReroute", 669, 0,
                                         "toServer:" + tsi.ai + "," + rerouteKey);
                    }
                } else {
                    tsi.ai = tsi.ai - 1;
                }
                // The target's index never drops below 1, so it stays positive and remains
                // eligible for later reductions.
                if (tsi.ai <= 0) {
                    tsi.ai = 1;
                }
            }
        }
    }

    /**
     * Removes the record from the three main maps and from the health-check bookkeeping, then logs
     * it. The SaaS map and localServerInfo are left as they are.
     */
    public static void removeServer(TravelerServerInfo tsi) {
        removeServer(tsi.lid, tsi.name, tsi.ip);
        usageLogRemovedServer(tsi);
    }
    
    /**
     * The name is normalized the same way as in updateServer, so the same key is removed.
     */
    private static void removeServer(long lid, String name, String ip) {
        serversByLid.remove(lid);
        serversByName.remove(getNormalizedName(name));
        serversByIp.remove(ip);
        
        // The health-check map and set are plain collections guarded by their own monitors, so
        // every access holds that lock.
        synchronized(mapServerHealthCheckTimes) {
            mapServerHealthCheckTimes.remove(lid);
        }

        synchronized (setServerHealthCheckRunning) {
            setServerHealthCheckRunning.remove(lid);
        }
    }

    /**
     * Resets every map and the local record; the next getLocalServerInfo rebuilds the local record
     * from configuration.
     */
    public static void clear() {
        serversByLid.clear();
        serversByName.clear();
        serversByIp.clear();
        saasServersByName.clear();
        localServerInfo = null;
        synchronized(mapServerHealthCheckTimes) {
            mapServerHealthCheckTimes.clear();
        }

        synchronized (setServerHealthCheckRunning) {
            setServerHealthCheckRunning.clear();
        }
    }

    // Check a server's health (i.e. get the heartbeat, etc.) from the TS_GLOBAL DB table.
    public static void checkServerHealthFromDB(long serverLid) {
        // Three gates run in order: the per-lid minimum interval, then the one-at-a-time set, then
        // the query. Example: with a recheck interval of 5000 ms and the last check at time T, any
        // call before T+5000 returns without touching the database.
        Long lastTime = null;
        synchronized(mapServerHealthCheckTimes) {
            lastTime = mapServerHealthCheckTimes.get(serverLid);
        }
        
        if (null != lastTime &&
            System.currentTimeMillis() < (lastTime + Configuration.NTS_TSS_HEARTBEAT_MIN_DB_RECHECK_INTERVAL.getLong())) {
            // We've queried the DB for this LID very recently. NTS_TSS_HEARTBEAT_MIN_DB_RECHECK_INTERVAL has not
            // passed, so we won't query the DB for this LID.
            
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "checkServerHealthFromDB", 754, 0,
                               "Server health check against the DB was run only " +
                               (System.currentTimeMillis() - lastTime) +
                               "ms ago, so this request to check will be ignored, serverLid=" + serverLid);
            }
            
            return;
        }
        
        // Checking and adding under one lock means two threads can't both start a query for the
        // same lid.
        synchronized(setServerHealthCheckRunning) {
            if (setServerHealthCheckRunning.contains(serverLid)) {
                // A health check for this LID is already running, so this request is ignored.
                
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "checkServerHealthFromDB", 763, 0,
                                   "Server health check against the DB is already running, so this request to check" +
                                   " will be ignored, serverLid=" + serverLid);
                }
                
                return;
            }
            
            setServerHealthCheckRunning.add(serverLid);
        }

        try {
            TravelerServerInfo tsi;

            SelectHeartbeatForLid.ResultRow rr = SelectHeartbeatForLid.getOneRow(serverLid);
            // A missing row means the server is gone from the table. It is dropped from
            // serversByLid and, when the record found still carries this lid, from serversByName.
            // serversByIp keeps it, and no removed-server usage record is written.
            if (rr == null) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "TravelerServerInfo", "checkServerHealthFromDB", 777, 0,
                                   "Server was removed from TS_GLOBAL, serverLid=" + serverLid);
                }
                tsi = TravelerServerInfo.findServerByLid(serverLid);
                serversByLid.remove(serverLid);
                if ( null != tsi && tsi.getLid() == serverLid ) {
                    serversByName.remove(getNormalizedName(tsi.name));
                }
            }
            else {
                // The local server is always passed as alive. Any other server must have a
                // heartbeat newer than the database clock minus the timeout in seconds. Example:
                // timeout 120 and database time D mean a heartbeat after D - 120000 ms counts as
                // alive, and updateServer logs any change from the old state.
                TravelerServerInfo.updateServer(rr.name, rr.hostname,
                                                rr.ip, rr.port, rr.servletPort,
                                                rr.lid, rr.heartBeat, rr.startUp, rr.version, rr.ai,
                                                Heartbeat.getInstance().getServerLid() == rr.lid ||
                                                rr.heartBeat.after(new Timestamp(Heartbeat.getInstance().databaseTimeMillis()
                                                                                 - Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt() * 1000L)),
                                                rr.numberUsers,
                                                rr.numberDevices,
                                                rr.status,
                                                rr.buildLevel,
                                                rr.site);
            }
        } catch (DBConnectionsAllUsedException e) {
            // Running out of pooled connections is logged at INFO, and other persistence errors at
            // SEVERE; neither is rethrown to the caller.
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.util", "TravelerServerInfo", "checkServerHealthFromDB", 798, 0, e);
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "TravelerServerInfo", "checkServerHealthFromDB", 802, 0, e);
        } finally {
            // Runs on success and on any exception. The lid is released for the next check, and
            // the time is stamped even after a failure, so a failed check also holds off retries
            // for the full interval.
            synchronized(setServerHealthCheckRunning) {
                setServerHealthCheckRunning.remove(serverLid);
            }

            synchronized(mapServerHealthCheckTimes) {
                mapServerHealthCheckTimes.put(serverLid, System.currentTimeMillis());
            }
        }
    }
}
