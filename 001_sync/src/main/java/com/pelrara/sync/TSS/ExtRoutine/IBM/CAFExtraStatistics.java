package com.pelrara.sync.TSS.ExtRoutine.IBM;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.ExtraStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * JavaBean used to store statistics info for a CAF client session.
 * Overridden methods are used to export current statistics.
 */
public class CAFExtraStatistics implements ExtraStatistics {
    
    // CONSTANTS
    // Session statistics keys.
    public static final String USER_ID                  = "USER_ID";
    /**
     * Key names double as the map keys returned by toValuePairs, so renaming one changes the
     * exported statistics.
     */
    public static final String DEVICE_ID                = "DEVICE_ID";
    public static final String DBM                      = "DBM";
    public static final String SESSION_START_TIME       = "SESSION_START_TIME";
    public static final String SESSION_END_TIME         = "SESSION_END_TIME";
    public static final String SESSION_DURATION         = "SESSION_DURATION";
    public static final String SESSION_TRAFFIC          = "SESSION_TRAFFIC";

    // Action count keys are built as KEY_PREFIX_xxx + info type + KEY_SUFFIX_xxx
    public static final String KEY_PREFIX_DEVICE_TO_SERVER  = "DS_";
    public static final String KEY_PREFIX_SERVER_TO_DEVICE  = "SD_";

    public static final String KEY_SUFFIX_OPERATION_ADD          = "_ADD";
    public static final String KEY_SUFFIX_OPERATION_DELETE       = "_DEL";
    public static final String KEY_SUFFIX_OPERATION_UPDATE       = "_MOD";
    
    // END CONSTANTS
    
    private String                      userId          = null;
    private String                      deviceID        = null;
    private String                      dbm             = null;
    private Date                        sessionStartTime= null;
    private Date                        sessionEndTime  = null;
    /**
     * Running byte total; only positive amounts are added, so it never goes negative.
     */
    private long                        payLoad         = 0;
    
    /**
     * One map holds both the fixed session fields and the action counters, so a counter key must
     * not collide with a session key.
     */
    private final Map<String, Object>   map             = new HashMap<String, Object>();
    
    public void setUserId(String val) {
        userId = val;
    }
    
    public void setDeviceID(String val) {
        deviceID = val;
    }
    
    public void setDBM(String val) {
        dbm = val;
    }
    
    public void setSessionStartTime(Date val) {
        sessionStartTime = val;
    }
    
    public void setSessionEndTime(Date val) {
        sessionEndTime = val;
    }    
    
    public void addPayLoad(long val) {
        // Zero and negative sizes are ignored, so an unset or failed size never lowers the total.
        if (val > 0) payLoad += val;
    }
    
    public CAFExtraStatistics() {
        // Empty strings rather than null, so toValuePairs exports these keys even if a setter is
        // never called.
        userId          = "";/* UNKNOWN at this time */
        deviceID        = "";/* UNKNOWN at this time */
        dbm             = "";/* UNKNOWN at this time */
    }
    
    @Override
    public Map<String, Object> toValuePairs() {
        // update map with current statistics
        
        // constant statistics
        if ( userId != null ) map.put( USER_ID, userId);
        if ( deviceID != null ) map.put( DEVICE_ID, deviceID);
        if ( dbm != null ) map.put( DBM, dbm);
        
        // dates: calculate duration at this time and map other fields
        if ( sessionStartTime != null || sessionEndTime != null) {
            // SimpleDateFormat is not thread-safe, so fresh instances are built per call; the
            // result looks like "20240131T142500" in the JVM default time zone.
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            SimpleDateFormat tFormat = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
            if ( sessionStartTime != null) {
                map.put( SESSION_START_TIME, dFormat.format(sessionStartTime) + "T" + tFormat.format(sessionStartTime));
            }
            if (sessionEndTime != null) {
                map.put( SESSION_END_TIME, dFormat.format(sessionEndTime) + "T" + tFormat.format(sessionEndTime));
                if ( sessionStartTime != null) {// calculate duration in milliseconds
                    // Duration is only put when both dates are known; e.g. end 10:00:05.000 minus
                    // start 10:00:00.000 gives 5000.
                    map.put( SESSION_DURATION, sessionEndTime.getTime() - sessionStartTime.getTime() );
                }
            }
        }
        
        // A zero total leaves SESSION_TRAFFIC absent, or leaves a value from an earlier call in
        // place.
        if ( payLoad != 0 ) map.put( SESSION_TRAFFIC, payLoad);
        
        // The live internal map is returned, so later increments and calls show through to whoever
        // holds it.
        return map;
    }
    
    /**
     * Increments action code statistics using action type and session
     * direction values to form values pair key.
     *
     * @param action_type   action type value (-32 add, -31 modify, -33 delete)
     * @param info_type     INFOTYPE_xxx string value
     * @param fromServlet    session type ( to or from servlet)
     */
    public void incrementAction(int  action_type, String  info_type, boolean fromServlet) {
        StringBuilder statKey = new StringBuilder();
        statKey.append( fromServlet ? KEY_PREFIX_DEVICE_TO_SERVER : KEY_PREFIX_SERVER_TO_DEVICE );
        // A null info_type throws NullPointerException here, before the action type is checked.
        statKey.append(info_type.toUpperCase(Locale.ENGLISH));
        
        // other action types are not counted
        switch(action_type) {
            case ActionConstants.ACTION_INSERT_RECORD : statKey.append(KEY_SUFFIX_OPERATION_ADD); break;
            case ActionConstants.ACTION_UPDATE_RECORD : statKey.append(KEY_SUFFIX_OPERATION_UPDATE); break;
            case ActionConstants.ACTION_DELETE_RECORD : statKey.append(KEY_SUFFIX_OPERATION_DELETE); break;
            default  : return; 
        }
        
        // Assumes any value under this key is an Integer; a non-Integer stored there throws
        // ClassCastException.
        Integer   value = (Integer)map.get(statKey.toString());
        if (value == null) {
            map.put(statKey.toString(), 1);
        } else {
            map.put(statKey.toString(), value.intValue() + 1);
        }
    }
    
    /**
     * Increments exact count.
     *
     * @param key    statistics key
     */
    public void incrementStat(String key) {
       // Same counting as incrementAction, but with a caller-chosen key that may overwrite a
       // session field.
       Integer   value = (Integer)map.get(key);
       if (value == null) {
           map.put(key, 1);
       } else {
           map.put(key, value.intValue() + 1);
       }
    
    }
}
