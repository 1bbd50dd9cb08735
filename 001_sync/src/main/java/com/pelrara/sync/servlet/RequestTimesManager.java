/*
 * Tracks, for each user, the newest request time seen for each device-and-operation key, so that a
 * request older than one already handled can be detected. Request handling calls setRequestTime to
 * record times and isRequestOld or getRequestTime to compare against them. The single shared
 * instance guards its outer map, keyed by user, with that map's lock, and each inner map with its
 * own lock. Callers take the outer lock only long enough to fetch or create an inner map, then
 * work under the inner lock. startup schedules a WallClock alarm whose callback expires stale
 * entries and reschedules itself until quit is requested.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RequestTimesManager implements WallClock.Alarmable {

    /**
     * Snapshot of one recorded request: its time, the name of the thread that built it, and the
     * request's string form, all fixed when it is constructed.
     */
    protected class RequestTime {

        private static final String format = "MM/dd HH:mm:ss.SSS";
        /**
         * Created lazily per instance and used only while holding the lock on that instance,
         * because SimpleDateFormat is not thread-safe.
         */
        private SimpleDateFormat sdfDate = null;

        public final long time;
        /**
         * Captured at construction, so it names the thread that called setRequestTime, not a later
         * reader.
         */
        public final String threadStr = Thread.currentThread().getName();
        public final String requestStr;

        RequestTime(final NTSServletRequestSerializable _sReq) {
            // A null request still yields an object, with time 0 and requestStr null; toString
            // then prints just "0".
            if (null == _sReq) { // should never happen
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "RequestTimesManager$RequestTime", "<init>", 51, 0, "_sReq should never be null", new Exception("check the caller"));
                }

                time = 0L;
                requestStr = null;
            } else {
                time = _sReq.time;
                requestStr = _sReq.toString();
            }
        } // end RequestTime(NTSServletRequestSerializable)

        @Override
        public String toString() {
            // A zero time is printed as "0" rather than formatted as a date.
            if (0L == time) return "0";
            
            synchronized (RequestTime.this) {
                if (null == sdfDate) { // Allocated the first time it is needed
                    sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
                }
                
                return time + " (" + sdfDate.format(new Date(time)) + ")";
            }
        } // end RequestTime.toString()
    } // end class RequestTime
    
    // Keyed by userId; the inner map is keyed by deviceId + operationKey
    private final Map<String, Map<String, RequestTime>> mapRequestTimes = new HashMap<String, Map<String, RequestTime>>();
    /**
     * The same name is used for the first alarm and for every rescheduled one.
     */
    private static final String ALARM_NAME = "ExpireReqTimes";
    private static final RequestTimesManager instance = new RequestTimesManager();

    protected RequestTimesManager() {
        // Do nothing
    }
    
    public static RequestTimesManager getInstance() {
        return instance;
    }
    
    public void startup() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "RequestTimesManager", "startup", 112, 0);
        }
        
        // The first delay is built from the lifetime setting, while later delays in alarmCallback
        // use the expiry interval setting; both multiply a configured count by 60.
        WallClock.getInstance().addAlarm(ALARM_NAME, (60 * Configuration.NTS_REQUEST_TIMES_LIFETIME.getInt()), this);
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "RequestTimesManager", "startup", 116, 0);
        }
    }
    
    public void shutdown(final long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "RequestTimesManager", "shutdown", 128, 0, "Wait up to " + msTimeToWait + "ms");
        }
        
        final long timeStart = System.currentTimeMillis();
        
        // Drops every stored time; the scheduled alarm is not removed here, and it stops itself
        // once quit is requested.
        synchronized (mapRequestTimes) {
            mapRequestTimes.clear();
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "RequestTimesManager", "shutdown", 134, 0, "Wait up to " + msTimeToWait + "ms",
                    ("Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"));
        }
    }
    
    /*
     * Get rid of entries that are older than Configuration.NTS_REQUEST_TIMES_LIFETIME.getInt()
     * minutes, and of users that no longer have any entries
     */
    public void expireOldEntries() {
        // Counts removed device entries; it is used only in the exit log.
        int count = 0;
        
        try {
            // Inner maps are changed under the outer lock and under their own locks, while
            // setRequestTime locks only the inner map.
            synchronized (mapRequestTimes) {
                // The lock order is outer map then inner map, the same order printStatus uses.
                // setRequestTime releases the outer lock before taking an inner one, so it never
                // holds both.
                for (final Iterator<Map.Entry<String, Map<String, RequestTime>>> it = mapRequestTimes.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry<String, Map<String, RequestTime>> record = it.next();

                    final Map<String, RequestTime> map = record.getValue();
                    synchronized (map) {
                    if (!map.isEmpty()) {
                        for (Iterator<Map.Entry<String, RequestTime>> itMap = map.entrySet().iterator(); itMap.hasNext();) {
                            Map.Entry<String, RequestTime> entry = itMap.next();

                            // An entry expires when its time is before now minus the lifetime in
                            // milliseconds. With a lifetime of 30, the cutoff is 1,800,000 ms ago,
                            // so an entry 31 minutes old is removed and one 29 minutes old stays.
                            // The current time is read again for each entry.
                            if (entry.getValue().time < (System.currentTimeMillis() - (60000L * Configuration.NTS_REQUEST_TIMES_LIFETIME.getInt()))) {
                                itMap.remove();
                                count++;
                            }
                        }
                    }

                    // Any user left with no entries is dropped, including a user whose map was
                    // already empty before this pass.
                    if (map.isEmpty()) {
                        it.remove();
                    }
                    } // end synchronized (map)
                }
            }
        } catch (Exception e) {
            // An exception stops the sweep part way; entries already removed stay removed, and the
            // rest wait for the next alarm.
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "RequestTimesManager", "expireOldEntries", 178, 0, e); }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "RequestTimesManager", "expireOldEntries", 181, 0, "count="+count);
        }
    } // end expireOldEntries()
    
    // WallClock.Alarmable implementation...start
    /**
     * Removes entries older than (Configuration.NTS_REQUEST_TIMES_LIFETIME.getInt()) minutes
     */
    @Override
    public void alarmCallback() {
        // Returning here without rescheduling ends the alarm chain once quit is requested.
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "RequestTimesManager", "alarmCallback", 189, 0, "Quit has been requested, so this alarm is being aborted");
            return;
        }
    	try {
    		expireOldEntries();
    	} finally {
    		// The finally block reschedules the alarm even when the sweep throws, so expiry keeps
    		// running.
    		WallClock.getInstance().addAlarm(ALARM_NAME, (60 * Configuration.NTS_REQUEST_TIMES_EXPINTERVAL.getInt()), this);
    	}
    }
    
    @Override
    public void alarmShutdown() {
    	// Do nothing
    }
    // WallClock.Alarmable implementation...end
    
    public void clearAll() {
        synchronized (mapRequestTimes) {
            mapRequestTimes.clear();
        }
    }
    
    /**
     * A null deviceID removes the user's whole map. Otherwise every key that begins with deviceID
     * is removed, because keys are the deviceId followed by the operation key.
     */
    public void clearRequestTimes(final String userID, final String deviceID) {
        if (null == userID) { // should never be null
            return;
        }
        
        if (null == deviceID) {
            synchronized (mapRequestTimes) {
                mapRequestTimes.remove(userID);
            }
            
            return;
        }
        
        Map<String, RequestTime> mapRequestTimesUser = null;
        synchronized (mapRequestTimes) {
            mapRequestTimesUser = mapRequestTimes.get(userID);
        }
        
        if (null == mapRequestTimesUser) return; // Nothing has been added
        
        boolean isUserMapEmpty = false;
        boolean isKeyRemoved = false;
        
        // We are only removing items from one user... so we only need to
        // synchronize on this one instance while iterating;
        synchronized (mapRequestTimesUser) {
            for (final Iterator<String> iterKeys = mapRequestTimesUser.keySet().iterator(); iterKeys.hasNext();) {
                final String key = iterKeys.next();
                if (key.startsWith(deviceID)) {
                    iterKeys.remove();
                    isKeyRemoved = true;
                }
            }
            
            isUserMapEmpty = mapRequestTimesUser.isEmpty();
        }
        
        // The outer entry is removed only when this call removed something and left the inner map
        // empty.
        if (!(isKeyRemoved && isUserMapEmpty)) return; // Removed nothing, or some entries left
        
        // The map is fetched again under the outer lock, because another thread may have removed
        // the user or added entries after the inner lock was released.
        synchronized (mapRequestTimes) {
            // Needed because it may have been removed before "synchronized"
            mapRequestTimesUser = mapRequestTimes.get(userID); 
            if ((null != mapRequestTimesUser) && 
                mapRequestTimesUser.isEmpty()) {
                mapRequestTimes.remove(userID);
            }
        }
    }
    
    /**
     * Returns the stored RequestTime only when it is strictly newer than the request. With a
     * stored 5000 and a request at 4000, 5000 - 4000 = 1000 > 0, so the stored one is returned.
     * With equal times the result is null, so the request counts as current.
     */
    protected RequestTime isRequestOld(final NTSServletRequestSerializable sReq, final boolean isIncludeOperationKey) {
        final RequestTime requestTimeMostRecent = getRequestTime(sReq, isIncludeOperationKey);
        if (null == requestTimeMostRecent) return null;
        
        if (((requestTimeMostRecent.time) - (sReq.time)) > 0L) {
            return requestTimeMostRecent;
        } else {   // OK
            return null;
        }
    }

    
    /**
     * Gets the most recent RequestTime for the user and device of the request
     * @param sReq
     * @return mostRecent or null (if none)
     */
    public RequestTime getRequestTime(final NTSServletRequestSerializable sReq, final boolean isIncludeOperationKey) {
        // Requests that are not device-specific are never recorded, so they are never found here
        // or judged old.
        if ((null == sReq) || (!sReq.isDeviceIdSpecific)) return null;

        /*
         * Keys have the form <deviceId><operationKey>
         */
        Map<String, RequestTime> mapRequestTimesUser = null;
        synchronized (mapRequestTimes) {
            mapRequestTimesUser = mapRequestTimes.get(sReq.userId);
        }
        
        RequestTime requestTimeMostRecent = null;
        if (null != mapRequestTimesUser) {
            synchronized (mapRequestTimesUser) {
                // With the operation key, this is an exact lookup on deviceId + operationKey.
                // Without it, all keys starting with the deviceId are scanned and the largest time
                // wins; on a tie the first one found is kept.
                if (isIncludeOperationKey) {
                    // We are comparing both device id and operation key
                    requestTimeMostRecent = mapRequestTimesUser.get(sReq.deviceId + sReq.operationKey);
                } else {

                    // We are comparing the device id but not the operation key, and thus,
                    // we search all keys of the device for the most recent time
                    Set<String> keys = mapRequestTimesUser.keySet();

                    for (String key : keys) {
                        if (key.startsWith(sReq.deviceId)) {
                            RequestTime requestTimeKey = mapRequestTimesUser.get(key);
                            if ( null == requestTimeMostRecent ||
                                 requestTimeKey.time > requestTimeMostRecent.time)
                                requestTimeMostRecent = requestTimeKey;
                        }
                    }
                }
            }
        }
        
        return requestTimeMostRecent;
    } // end getRequestTime(NTSServletRequestSerializable)
    
    /**
     * Each key keeps only its largest time. A request with the same or an earlier time than the
     * stored one leaves the stored entry, and its thread and request text, in place.
     */
    public void setRequestTime(final NTSServletRequestSerializable sReq) {
        if ((null == sReq)
            || (!sReq.isDeviceIdSpecific)) return;
        
        Map<String, RequestTime> mapRequestTimesUser = null;
        synchronized (mapRequestTimes) {
            mapRequestTimesUser = mapRequestTimes.get(sReq.userId);
            if (null == mapRequestTimesUser) {
                // An inner map is created on the first request for a user, under the outer lock,
                // so two threads cannot each install their own map for the same user.
                mapRequestTimesUser = new HashMap<String, RequestTime>();
                mapRequestTimes.put(sReq.userId, mapRequestTimesUser);
            }
        }
        
        synchronized (mapRequestTimesUser) {
            if (mapRequestTimesUser.isEmpty()) {
                mapRequestTimesUser.put((sReq.deviceId + sReq.operationKey), new RequestTime(sReq));
            } else {
                // Only keep the request time if it is newer than the stored one
                RequestTime requestTimeMostRecent = mapRequestTimesUser.get(sReq.deviceId + sReq.operationKey);
                if ((null == requestTimeMostRecent) || (requestTimeMostRecent.time < sReq.time)) {
                    mapRequestTimesUser.put((sReq.deviceId + sReq.operationKey), new RequestTime(sReq));
                }
            }
        } // end synchronized (mapRequestTimesUser)
    } // end setRequestTime(NTSServletRequestSerializable)
    
    public void printStatus(final AbstractAddinCommand tellCmd) {
        synchronized (mapRequestTimes) {
            // The outer lock is held for the whole listing, so new users cannot be added and
            // clears and expiry wait until printing finishes.
            tellCmd.printMessage("-- Request Times (" + new Date() + ") (" + mapRequestTimes.size() + " entries) --");
            tellCmd.flushOutputStream();
            
            if (!mapRequestTimes.isEmpty()) {
                List<String> keys = new ArrayList<String>();
                keys.addAll(mapRequestTimes.keySet());
                try {
                    // Sorting only changes the order of the output; if it fails, the unsorted keys
                    // are still printed and the failure is reported to the command.
                    Collections.sort(keys);
                } catch (Exception e) {
                    final String msg = "Exception sorting the keys, so the output will be unsorted";
                    if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.servlet", "RequestTimesManager", "printStatus", 440, 0, msg, e);}
                    tellCmd.printMessage(msg);
                }
                
                for (String key : keys) {
                    Map<String, RequestTime> map = mapRequestTimes.get(key);
                    // This skips a key whose value was missing when it was read.
                    if (null == map) continue;
                    
                    // The inner map is printed under its own lock, as setRequestTime changes it
                    // under that lock only.
                    synchronized (map) {
                        // The inner map is printed through its own toString, which calls
                        // RequestTime.toString for each entry.
                        tellCmd.printMessage("   " + key + ": " + map);
                    }
                }
            }
        } // end synchronized
    } // end printStatus(AbstractAddinCommand)
    
    /**
     * Print status for the specified user only
     * @param tellCmd
     * @param userId
     */
    public void printUserStatus(final AbstractAddinCommand tellCmd, final String userId) {
        // A null or empty userId prints nothing, not even the blank separator line.
        if ((null == userId) || (userId.isEmpty())) return;
        
        Map<String, RequestTime> mapRequestTimesUser = null;
        synchronized (mapRequestTimes) {
            mapRequestTimesUser = mapRequestTimes.get(userId);
        }
        
        if (null != mapRequestTimesUser) {
            if (!mapRequestTimesUser.isEmpty()) {
                tellCmd.printMessage("");
                
                // The keys are copied and sorted, and each entry is read, under the inner lock, so
                // setRequestTime cannot change the map during the listing.
                synchronized (mapRequestTimesUser) {
                    List<String> keys = new ArrayList<String>();
                    keys.addAll(mapRequestTimesUser.keySet());
                    try {
                        Collections.sort(keys);
                    } catch (Exception e) {
                        final String msg = "Exception sorting the keys, so the output will be unsorted";
                        if (XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.servlet", "RequestTimesManager", "printUserStatus", 494, 0, msg, e);}
                        tellCmd.printMessage(msg);
                    }
                    
                    for (String key : keys) {
                        RequestTime rt = mapRequestTimesUser.get(key);
                        // A key whose stored value is missing is skipped and not printed.
                        if (null == rt) continue;
                        
                        tellCmd.printMessage(key + ": " + rt);
                    }
                } // end synchronized
            }
        }
    } // end printUserStatus(AbstractAddinCommand, String)
    
} // end class RequestTimesManager
