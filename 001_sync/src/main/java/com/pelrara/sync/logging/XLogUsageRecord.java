/*
 * Builds a log record at the USAGE level for a sync request. The constructor writes the request's
 * core fields into the attribute map inherited from XLogRecord, putting fixed defaults in place of
 * some null arguments. It keeps the caller's session statistics map apart from those attributes,
 * and getUsageData returns it. The static arrays name the core attributes and the 36
 * per-direction, per-type counters, along with parallel stat names and short header parts for
 * them.
 */
package com.pelrara.sync.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 **********************************************************
 * XLogUsageRecord is an XLogRecord at the USAGE level carrying
 * usage attributes and session statistics.
 **********************************************************
 */
public class XLogUsageRecord extends XLogRecord
{

  private static final long serialVersionUID = 5687221809110887489L;
  
  /**
   * Unlike the other core keys, this attribute holds a Date object rather than a String, and it is
   * left out of coreKeysArray.
   */
  public static final String USAGE_KEY_DATE_TIME = "date_time";
  public static final String USAGE_KEY_CIP = "c_ip";
  public static final String USAGE_KEY_SIP = "s_ip";
  public static final String USAGE_KEY_CS_USERNAME = "cs_username";
  public static final String USAGE_KEY_CS_URI_STEM = "cs_uri_stem";
  /**
   * Holds the statusCode argument as given, for example one of the STATUS_ constants below.
   */
  public static final String USAGE_KEY_SC_STATUS = "sc_status";
  /**
   * Holds the duration as a decimal string, so a duration of 1500 is stored as "1500".
   */
  public static final String USAGE_KEY_TIME_TAKEN = "time_taken";
  public static final String USAGE_KEY_CS_USER_AGENT = "cs_user_agent";
  public static final String USAGE_KEY_DEV_ID = "dev_id";
  public static final String USAGE_KEY_SYNC_ORIGIN = "origin";  
  /**
   * The constructor sets none of the DS_ and SD_ counter keys; they are reachable as a group only
   * through USAGE_KEYS.
   */
  public static final String USAGE_KEY_DS_EMAIL_ADD = "DS_EMAIL_ADD";
  public static final String USAGE_KEY_DS_EMAIL_MOD = "DS_EMAIL_MOD";
  public static final String USAGE_KEY_DS_EMAIL_DEL = "DS_EMAIL_DEL";
  public static final String USAGE_KEY_DS_CONTACT_ADD = "DS_CONTACT_ADD";
  public static final String USAGE_KEY_DS_CONTACT_MOD = "DS_CONTACT_MOD";
  public static final String USAGE_KEY_DS_CONTACT_DEL = "DS_CONTACT_DEL";
  public static final String USAGE_KEY_DS_EVENT_ADD = "DS_EVENT_ADD";
  public static final String USAGE_KEY_DS_EVENT_MOD = "DS_EVENT_MOD";
  public static final String USAGE_KEY_DS_EVENT_DEL = "DS_EVENT_DEL";
  public static final String USAGE_KEY_DS_TASK_ADD = "DS_TASK_ADD";
  public static final String USAGE_KEY_DS_TASK_MOD = "DS_TASK_MOD";
  public static final String USAGE_KEY_DS_TASK_DEL = "DS_TASK_DEL";
  public static final String USAGE_KEY_DS_NOTE_ADD = "DS_NOTE_ADD";
  public static final String USAGE_KEY_DS_NOTE_MOD = "DS_NOTE_MOD";
  public static final String USAGE_KEY_DS_NOTE_DEL = "DS_NOTE_DEL";
  public static final String USAGE_KEY_DS_FOLDER_ADD = "DS_FOLDER_ADD";
  public static final String USAGE_KEY_DS_FOLDER_MOD = "DS_FOLDER_MOD";
  public static final String USAGE_KEY_DS_FOLDER_DEL = "DS_FOLDER_DEL";
  public static final String USAGE_KEY_SD_EMAIL_ADD = "SD_EMAIL_ADD";
  public static final String USAGE_KEY_SD_EMAIL_MOD = "SD_EMAIL_MOD";
  public static final String USAGE_KEY_SD_EMAIL_DEL = "SD_EMAIL_DEL";
  public static final String USAGE_KEY_SD_CONTACT_ADD = "SD_CONTACT_ADD";
  public static final String USAGE_KEY_SD_CONTACT_MOD = "SD_CONTACT_MOD";
  public static final String USAGE_KEY_SD_CONTACT_DEL = "SD_CONTACT_DEL";
  public static final String USAGE_KEY_SD_EVENT_ADD = "SD_EVENT_ADD";
  public static final String USAGE_KEY_SD_EVENT_MOD = "SD_EVENT_MOD";
  public static final String USAGE_KEY_SD_EVENT_DEL = "SD_EVENT_DEL";
  public static final String USAGE_KEY_SD_TASK_ADD = "SD_TASK_ADD";
  public static final String USAGE_KEY_SD_TASK_MOD = "SD_TASK_MOD";
  public static final String USAGE_KEY_SD_TASK_DEL = "SD_TASK_DEL";
  public static final String USAGE_KEY_SD_NOTE_ADD = "SD_NOTE_ADD";
  public static final String USAGE_KEY_SD_NOTE_MOD = "SD_NOTE_MOD";
  public static final String USAGE_KEY_SD_NOTE_DEL = "SD_NOTE_DEL";
  public static final String USAGE_KEY_SD_FOLDER_ADD = "SD_FOLDER_ADD";
  public static final String USAGE_KEY_SD_FOLDER_MOD = "SD_FOLDER_MOD";
  public static final String USAGE_KEY_SD_FOLDER_DEL = "SD_FOLDER_DEL";  
  
  /**
   * Nine core attribute keys in a fixed order; date_time is not among them, even though the
   * constructor also sets it.
   */
  private static final String[] coreKeysArray = new String[] {
    USAGE_KEY_CIP, 
    USAGE_KEY_SIP, 
    USAGE_KEY_CS_USERNAME,
    USAGE_KEY_CS_URI_STEM,
    USAGE_KEY_SYNC_ORIGIN,
    USAGE_KEY_SC_STATUS,
    USAGE_KEY_TIME_TAKEN,
    USAGE_KEY_CS_USER_AGENT,
    USAGE_KEY_DEV_ID};
  
  public static List<String> coreKeys = new ArrayList<String>();
    
  static{
    // Runs once at class load and copies the array in order, so coreKeys starts with c_ip and ends
    // with dev_id.
    for(String key: coreKeysArray) coreKeys.add(key);
  }
    
  /**
   * Holds all 18 DS_ keys first, then the 18 SD_ keys. Within each direction come six item types
   * in the same order, each with ADD, MOD and DEL, giving 36 entries in all.
   */
  public static final String[] USAGE_KEYS = new String[] {
    USAGE_KEY_DS_EMAIL_ADD, USAGE_KEY_DS_EMAIL_MOD, USAGE_KEY_DS_EMAIL_DEL,
    USAGE_KEY_DS_CONTACT_ADD, USAGE_KEY_DS_CONTACT_MOD, USAGE_KEY_DS_CONTACT_DEL,
    USAGE_KEY_DS_EVENT_ADD, USAGE_KEY_DS_EVENT_MOD, USAGE_KEY_DS_EVENT_DEL,
    USAGE_KEY_DS_TASK_ADD, USAGE_KEY_DS_TASK_MOD, USAGE_KEY_DS_TASK_DEL,
    USAGE_KEY_DS_NOTE_ADD, USAGE_KEY_DS_NOTE_MOD, USAGE_KEY_DS_NOTE_DEL,
    USAGE_KEY_DS_FOLDER_ADD, USAGE_KEY_DS_FOLDER_MOD, USAGE_KEY_DS_FOLDER_DEL,
    USAGE_KEY_SD_EMAIL_ADD, USAGE_KEY_SD_EMAIL_MOD, USAGE_KEY_SD_EMAIL_DEL,
    USAGE_KEY_SD_CONTACT_ADD, USAGE_KEY_SD_CONTACT_MOD, USAGE_KEY_SD_CONTACT_DEL,
    USAGE_KEY_SD_EVENT_ADD, USAGE_KEY_SD_EVENT_MOD, USAGE_KEY_SD_EVENT_DEL,
    USAGE_KEY_SD_TASK_ADD, USAGE_KEY_SD_TASK_MOD, USAGE_KEY_SD_TASK_DEL,
    USAGE_KEY_SD_NOTE_ADD, USAGE_KEY_SD_NOTE_MOD, USAGE_KEY_SD_NOTE_DEL,
    USAGE_KEY_SD_FOLDER_ADD, USAGE_KEY_SD_FOLDER_MOD, USAGE_KEY_SD_FOLDER_DEL
  };
  
  /* Stat names matching USAGE_KEYS entry for entry. */
  public static final String[] USAGE_STATS = new String[] {
    "DeviceSync.Documents.ToServer.Mail.Add", 
    "DeviceSync.Documents.ToServer.Mail.Update", 
    "DeviceSync.Documents.ToServer.Mail.Delete",
    "DeviceSync.Documents.ToServer.Contacts.Add", 
    "DeviceSync.Documents.ToServer.Contacts.Update", 
    "DeviceSync.Documents.ToServer.Contacts.Delete",
    "DeviceSync.Documents.ToServer.Calendar.Add", 
    "DeviceSync.Documents.ToServer.Calendar.Update", 
    "DeviceSync.Documents.ToServer.Calendar.Delete",
    "DeviceSync.Documents.ToServer.ToDo.Add", 
    "DeviceSync.Documents.ToServer.ToDo.Update", 
    "DeviceSync.Documents.ToServer.ToDo.Delete",
    "DeviceSync.Documents.ToServer.Journal.Add", 
    "DeviceSync.Documents.ToServer.Journal.Update", 
    "DeviceSync.Documents.ToServer.Journal.Delete",
    "DeviceSync.Documents.ToServer.Folder.Add", 
    "DeviceSync.Documents.ToServer.Folder.Update", 
    "DeviceSync.Documents.ToServer.Folder.Delete",
    "DeviceSync.Documents.ToDevice.Mail.Add", 
    "DeviceSync.Documents.ToDevice.Mail.Update", 
    "DeviceSync.Documents.ToDevice.Mail.Delete",
    "DeviceSync.Documents.ToDevice.Contacts.Add", 
    "DeviceSync.Documents.ToDevice.Contacts.Update", 
    "DeviceSync.Documents.ToDevice.Contacts.Delete",
    "DeviceSync.Documents.ToDevice.Calendar.Add", 
    "DeviceSync.Documents.ToDevice.Calendar.Update", 
    "DeviceSync.Documents.ToDevice.Calendar.Delete",
    "DeviceSync.Documents.ToDevice.ToDo.Add", 
    "DeviceSync.Documents.ToDevice.ToDo.Update", 
    "DeviceSync.Documents.ToDevice.ToDo.Delete",
    "DeviceSync.Documents.ToDevice.Journal.Add", 
    "DeviceSync.Documents.ToDevice.Journal.Update", 
    "DeviceSync.Documents.ToDevice.Journal.Delete",
    "DeviceSync.Documents.ToDevice.Folder.Add", 
    "DeviceSync.Documents.ToDevice.Folder.Update", 
    "DeviceSync.Documents.ToDevice.Folder.Delete",
  };

  public static final String[] USAGE_HEADERS1 = new String[] {"D2S", "S2D"};
  public static final String[] USAGE_HEADERS2 = new String[] {"Mail", "Cntct", "Cal", "ToDo", "Jrnl", "Fldr"};
  public static final String[] USAGE_HEADERS3 = new String[] {"A", "U", "D"};

  public static final String USAGE_SUMMARY = "usage_summary";

  /**
   * Holds the session statistics and is kept apart from the attribute map. It is assigned only in
   * the constructor and is never null afterward.
   */
  private Map<String, Object> usageInfo = null;
  

  public static final String CONSOLE_USER_NAME = "*console";
  /**
   * Has the same text as the literal default the constructor uses for a missing user agent or
   * device id. A missing login name instead gets "*system", which is neither of these constants.
   */
  public static final String UNKNOWN_USER_NAME = "*unknown";

  /**
   * An alternative origin value to the "dm" default the constructor uses when syncOrigin is null.
   */
  public static final String ORIGIN_ROUTE = "route";
  
  /* constants that hold status codes*/
  public static final String STATUS_ROUTE_LOAD_BALANCER        = "301";
  public static final String STATUS_ROUTE_HEARTBEAT            = "302";
  public static final String STATUS_ROUTE_REMOTE_GIVEN         = "303";
  public static final String STATUS_ROUTE_REMOTE_TAKEN         = "304";
  
  /**
   * Heartbeat status codes in the 350 range, separate from the 30x route codes above.
   */
  public static final String STATUS_HEARTBEAT_ALIVE            = "350"; 
  public static final String STATUS_HEARTBEAT_DEAD             = "351"; 
  public static final String STATUS_HEARTBEAT_SERVER_ADDED     = "352"; 
  public static final String STATUS_HEARTBEAT_SERVER_REMOVED   = "353"; 
  
  /**
   * Reachability codes in the 360 range, with a reachable/unreachable pair for a server and a pair
   * for a servlet.
   */
  public static final String STATUS_HEARTBEAT_SERVER_REACHABLE    = "360"; 
  public static final String STATUS_HEARTBEAT_SERVER_UNREACHABLE  = "361"; 
  public static final String STATUS_HEARTBEAT_SERVLET_REACHABLE   = "362"; 
  public static final String STATUS_HEARTBEAT_SERVLET_UNREACHABLE = "363"; 

  /**
   * Construct a usage record; null arguments are replaced by defaults.
   */
  public XLogUsageRecord(Map<String, Object> sessionStats, String loginName, String userAgent, 
      String syncDB, String deviceAddress, String serverAddress, Date logTime, long duration, String statusCode, String deviceId, String syncOrigin)
  {
    // Goes through XLogRecord(Level), so the message is null and the thread name is captured from
    // the thread that constructs this record.
    super(XLog.USAGE);
    // logTime, syncDB and statusCode get no default. The attribute map is a Hashtable, which
    // throws NullPointerException on a null value, so these three arguments must be non-null.
    setAttribute(XLogUsageRecord.USAGE_KEY_DATE_TIME, logTime);
    // A null address on either side falls back to the loopback address.
    setAttribute(XLogUsageRecord.USAGE_KEY_CIP, (deviceAddress==null)?"127.0.0.1":deviceAddress); 
    setAttribute(XLogUsageRecord.USAGE_KEY_SIP, (serverAddress==null)?"127.0.0.1":serverAddress);
    setAttribute(XLogUsageRecord.USAGE_KEY_CS_USERNAME, ((loginName==null)?"*system":loginName));
    setAttribute(XLogUsageRecord.USAGE_KEY_CS_URI_STEM, syncDB); 
    setAttribute(XLogUsageRecord.USAGE_KEY_SC_STATUS, statusCode); 
    // The long is converted to a String here, so every core attribute except date_time is a
    // String.
    setAttribute(XLogUsageRecord.USAGE_KEY_TIME_TAKEN, Long.toString(duration)); 
    setAttribute(XLogUsageRecord.USAGE_KEY_CS_USER_AGENT, (userAgent==null)?"*unknown":userAgent); 
    setAttribute(XLogUsageRecord.USAGE_KEY_DEV_ID, (deviceId==null)?"*unknown":deviceId);
    setAttribute(XLogUsageRecord.USAGE_KEY_SYNC_ORIGIN, (syncOrigin==null)?"dm":syncOrigin);
    // The caller's map is stored by reference, not copied, so later changes by the caller show
    // through getUsageData. A null argument becomes the shared immutable empty map, and any put on
    // it throws UnsupportedOperationException.
    usageInfo = (sessionStats!=null)?sessionStats:Collections.emptyMap();
  }
  
  /**
   * Never returns null. It returns either the exact map passed to the constructor or the immutable
   * empty map.
   */
  public Map<String,Object> getUsageData()
  {
    return  usageInfo;
  }

}
