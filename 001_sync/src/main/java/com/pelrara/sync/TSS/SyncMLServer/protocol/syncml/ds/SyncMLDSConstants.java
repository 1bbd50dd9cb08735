package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

/**
 * This class provides well-known constants from SyncML DS.
 */
public class SyncMLDSConstants {
    
    /** 
     * Version/Protocol Name used for SyncML version 1.0
     */
    public static final String VERPROTO10 = "SyncML/1.0";

    /** 
     * Version/Protocol Name used for SyncML version 1.1
     */
    public static final String VERPROTO11 = "SyncML/1.1";
    
    /** 
     * Version/Protocol Name used for SyncML version 1.2
     */
    public static final String VERPROTO12 = "SyncML/1.2";
    
    /** 
     * the DEVINF DTD version for SyncML version 1.0
     */
    public static final String DEVINF10 = "./devinf10";

    /** 
     * the DEVINF DTD version for SyncML version 1.1
     */
    public static final String DEVINF11 = "./devinf11";
    
    /** 
     * the DEVINF DTD version for SyncML version 1.2
     */
    public static final String DEVINF12 = "./devinf12";
    
    /**
     * <code>DISPLAY</code> alert.
     */
    public static final String ALERT_DISPLAY = "100";

    /**
     * <code>TWO-WAY</code> sync alert: alert for two-way synchronization.
     */
    public static final String ALERT_SYNC = "200";

    /**
     * <code>SLOW SYNC</code> alert.
     */
    public static final String ALERT_SLOWSYNC = "201";

    /**
     * <code>ONE-WAY FROM CLIENT</code> sync alert: the client sends its
     * changes to the server.
     */
    public static final String ALERT_1WAY_FROM_CLIENT = "202";

    /**
     * <code>REFRESH FROM CLIENT</code> sync alert: the client sends all its
     * items to the server.
     */
    public static final String ALERT_REFRESH_FROM_CLIENT = "203";

    /**
     * <code>ONE-WAY FROM SERVER</code> sync alert: the client receives the
     * server's changes.
     */
    public static final String ALERT_1WAY_FROM_SERVER = "204";

    /**
     * <code>REFRESH FROM SERVER</code> sync alert: the client receives all
     * items from the server.
     */
    public static final String ALERT_REFRESH_FROM_SERVER = "205";

    /**
     * <code>TWO-WAY BY SERVER</code> sync alert: server-alerted two-way
     * synchronization.
     */
    public static final String ALERT_BYSERVER_SYNC = "206";

    /**
     * <code>ONE-WAY FROM CLIENT BY SERVER</code> sync alert: server-alerted
     * one-way synchronization from the client.
     */
    public static final String ALERT_BYSERVER_1WAY_FROM_CLIENT = "207";

    /**
     * <code>REFRESH FROM CLIENT BY SERVER</code> sync alert: server-alerted
     * refresh from the client.
     */
    public static final String ALERT_BYSERVER_REFRESH_FROM_CLIENT = "208";

    /**
     * <code>ONE-WAY FROM SERVER BY SERVER</code> sync alert: server-alerted
     * one-way synchronization from the server.
     */
    public static final String ALERT_BYSERVER_1WAY_FROM_SERVER = "209";

    /**
     * <code>REFRESH FROM SERVER BY SERVER</code> sync alert: server-alerted
     * refresh from the server.
     */
    public static final String ALERT_BYSERVER_REFRESH_FROM_SERVER = "210";

    /**
     * Alert requesting results.
     */
    public static final String ALERT_REQUEST_RESULTS = "221";

    /**
     * Alert requesting continuation with the next message.
     */
    public static final String ALERT_CONTINUE = "222";

    /**
     * Alert indicating an incomplete large object.
     */
    public static final String ALERT_INCOMPLETE_LARGE_OBJECT = "223";

    /**
     * Alert interrupting the session.
     */
    public static final String ALERT_INTERRUPT_SESSION = "224";

    /**
     * Alert resuming the session.
     */
    public static final String ALERT_RESUME_SESSION = "225";
    
}
