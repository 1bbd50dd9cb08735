/*
 * Tracks statistics for each session from login to logout in a static synchronized map keyed by
 * session ID. At login, performSpecificLoginInitializations builds a CAFExtraStatistics holding
 * the user, the device, the device-type name, the logon payload and a start time, then registers
 * it. The incoming and outgoing observers look the entry up by the same key to add traffic and
 * action counts. At logout, notifyLogout stamps the end time, copies the exported values into the
 * close info and removes the entry. The static s_ entry points route through one shared instance.
 */
package com.pelrara.sync.TSS.ExtRoutine.IBM;

import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.ExtRoutine.SessionCloseInfo;
import com.pelrara.sync.TSS.Util.DeviceTypeConstants;
import com.pelrara.sync.TSS.Util.ExtraStatistics;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Centralized class for handling introduction of IBM-specific requirements
 * into the CAF core.
 */
public class IBMSpecific {

    private static final IBMSpecific instance = new IBMSpecific();
    private static IBMSpecific get() {
        return instance;
    }

    // Notify of logout event
    public static void s_notifyLogout(SessionCloseInfo sInfo)
    {
        // Any NullPointerException that escapes notifyLogout, such as one from a null sInfo
        // reaching the finally block, is discarded here without logging.
        try {
            get().notifyLogout(sInfo);
        }catch(NullPointerException ex)
        {
        }
    }

    // Performs any IBM-specific initializations at login
    public static void s_performSpecificLoginInitializations(ActionLogon al, SessionInfo sInfo)
    {
        // A NullPointerException during login set-up, for instance from a logon action with no
        // action object, is discarded. The session then has no statistics entry, so the observers
        // skip it and notifyLogout only logs at FINE.
        try {
            get().performSpecificLoginInitializations(al, sInfo);
        }catch(NullPointerException ex)
        {
        }
    }

    /**
     * Shared by all threads and sessions; synchronizedMap makes each single get, put or remove
     * atomic.
     */
    private static final Map<String, Object> sessionStat = Collections.synchronizedMap(new HashMap<String, Object>());

    public void notifyLogout(SessionCloseInfo sInfo)
    {
        try {
            CAFExtraStatistics xStat = (CAFExtraStatistics)findBySessionId(sInfo.getSession());

            if(xStat != null) {
                // The end time is taken at logout, so SESSION_DURATION in the exported map is
                // logout time minus login time in milliseconds, e.g. 330000 for a session of five
                // and a half minutes.
                xStat.setSessionEndTime(new Date(System.currentTimeMillis()));

                sInfo.setSessionProperties(xStat.toValuePairs());

                if(XLog.isLoggable(XLog.FINEST)){
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.ExtRoutine.IBM","IBMSpecific", "notifyLogout",80 ,0, sInfo.getSessionProperties().toString());
                }
            }else {
                if(XLog.isLoggable(XLog.FINE)){
                    XLog.zIMPLfine("com.pelrara.sync.TSS.ExtRoutine.IBM", "IBMSpecific", "notifyLogout",84,0, "XStat is null.  Session " + sInfo.getSession() + " may have been reaped.");
                }
            }
        }catch (Exception ex) {
            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine.IBM", "IBMSpecific", "notifyLogout",89,0, "notifyLogout() failed for session " + sInfo.getSession(), ex);
            }
        } finally {
            // Runs even when the lookup or export throws, so the entry is always dropped; a second
            // logout for the same session finds null.
            removeStatById( sInfo.getSession());
        }
    }

    // IBM-specific initializations at login time
    public void performSpecificLoginInitializations(ActionLogon al, SessionInfo sInfo)
    {
        CAFExtraStatistics xStat = new CAFExtraStatistics();
        xStat.setUserId(sInfo.getLoginName());
        xStat.setDeviceID(sInfo.getDeviceName());
        xStat.setDBM(DeviceTypeConstants.deviceIdToName(al.getDeviceType()));
        // The logon request's own size counts toward SESSION_TRAFFIC; a size of zero or less adds
        // nothing.
        xStat.addPayLoad(al.getActionObject().getObjectSize());
        xStat.setSessionStartTime(new Date(System.currentTimeMillis()));

        // Keyed by getSessionID(); a later login with the same ID replaces the earlier entry.
        mapStatToSessionId(sInfo.getSessionID(), xStat);
    }

    public static ExtraStatistics findBySessionId(String session_id) {
        return (ExtraStatistics)sessionStat.get(session_id);
    }

    // Create a session to statistics mapping
    public static void mapStatToSessionId(String session_id, ExtraStatistics stat) {
        sessionStat.put(session_id, stat);
    }

    // Remove a session to statistics mapping
    public static void removeStatById(String session_id) {
        sessionStat.remove(session_id);
    }
}
