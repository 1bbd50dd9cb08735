/*
 * Keeps an in-process table of named statistics (numeric counters, string values and histogram
 * buckets) and pushes the entries that changed to the native stat table under FACILITY_TRAVELER.
 * Callers update stats through the static setStat, inc, dec, addToStat and addToHistogram methods,
 * which pass the name through getSafeName, write into statsMap and record the name in
 * statsModified. The map, the modified set and isFlushRunning are guarded by synchronizing on
 * statsMap. flushToDomino drains statsModified to NativeAccess.statUpdate, either while holding
 * that lock or from a copy, depending on NTS_STATS_REFRESH_SYNCHRONIZED, and the WallClock alarm
 * re-arms itself after each flush. startup must run before flushing does anything; shutdown does a
 * last flush and then stops it, while printStats and clear serve tell commands and a static block
 * maps 65 native stat indices to names.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Implements WallClock.Alarmable so the one private instance can be handed to addAlarm as the
 * callback target. alarmCallback and alarmShutdown are the only instance methods. Every other
 * member is static, so all stat state is process-wide.
 */
public final class Stats implements WallClock.Alarmable{
    /**
     * Key under which the periodic flush alarm is registered with WallClock in alarmCallback.
     */
    private static final String ALARM_NAME = "Stats";
    /**
     * Gate for flushToDomino, which writes nothing while this is false. startup sets it to true as
     * its last step. shutdown clears it after the final flush, so alarm callbacks that run later
     * do nothing.
     */
    private static   boolean bStarted = false;
    
    /**
     * Facility names for the native stat table. Within this class only FACILITY_TRAVELER is used:
     * it is passed to statUpdate and processTravelerStats, and its length plus one (9 characters,
     * the dot included) is how much printStats and clear cut from the front of qualified names.
     */
    public static final String FACILITY_TRAVELER = "Traveler";
    public static final String FACILITY_CALENDAR = "Calendar";
    public static final String FACILITY_DATABASE = "Database";
    public static final String FACILITY_DISK = "Disk";
    public static final String FACILITY_DOMINO = "Domino";
    public static final String FACILITY_HTTP = "Http";
    public static final String FACILITY_MAIL = "Mail";
    public static final String FACILITY_NET = "NET";
    public static final String FACILITY_PLATFORM = "Platform";
    public static final String FACILITY_MEM = "Mem";
    public static final String FACILITY_SERVER = "Server";
    
    // Static Stats =====================================================================================
    public static final String STAT_VERSION = "Version";
    /**
     * Names for fixed stats that describe the host rather than count events.
     */
    public static final String STAT_ARCH = "Architecture";
    public static final String STAT_OS = "OS";
    public static final String STAT_MEMORY_TOTAL_MB = "Memory.RAM.TotalMBytes";
    
    /**
     * Works out to 254 - (8 + 1) = 245. getSafeName truncates every stat name to this length, so
     * that "Traveler." plus the name stays within 254 characters.
     */
    public static final int STAT_NAME_MAX_LENGTH = 254 - (FACILITY_TRAVELER.length() + 1);
    /**
     * 1,073,741,824. This is the threshold at which addToStat moves a byte counter over into its
     * GB counterpart. The value still fits in an int, below 2,147,483,647.
     */
    public static final int GB = 1024 * 1024 * 1024;
    public static final int MB = 1024 * 1024;
    /**
     * 86,400,000 milliseconds. This is the threshold at which addToStat moves a time stat's
     * ".Milliseconds" part over into its ".Days" part.
     */
    public static final int DAY = 24 * 60 * 60 * 1000;
    /**
     * Shared name suffix for count stats.
     */
    public static final String COUNT_POSTFIX = ".Count";
    
    // DCA Change Delay Time histogram
    public static final int[] DCA_CHANGE_DELAY_HISTOGRAM_BOUNDARIES = {0, 3, 5, 10, 30, 60, 120};
    /**
     * Bucket names pair by position with the boundaries above. addToHistogram picks names[i-1] for
     * the first i >= 1 with value < boundaries[i]. A value of 3 skips boundary 3 and lands at
     * boundary 5, giving "003-005", so each lower bound is inclusive. Any value of 120 or more
     * gets the last name, "120-Inf". Both arrays must have the same length, because the fallback
     * indexes the names array with boundaries.length - 1.
     */
    public static final String[] DCA_CHANGE_DELAY_HISTOGRAM_BOUNDARIES_NAMES = { "000-003", "003-005", "005-010", "010-030", "030-060", "060-120", "120-Inf" };
    // General Time histogram - seconds
    public static final int[] GENERAL_TIME_HISTOGRAM_BOUNDARIES = {0, 1, 2, 5, 10, 30, 60, 120};
    /**
     * Default bucket set for addToHistogram(int, long) and addToServerHistogram, counted in whole
     * seconds. A 2,500 ms delta becomes 2 seconds, fails "< 2", passes "< 5" and is counted under
     * "002-005".
     */
    public static final String[] GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES = { "000-001", "001-002", "002-005", "005-010", "010-030", "030-060", "060-120", "120-Inf" };
    // Helpers - update when adding new values
    public static final int[] SYNC_STATUS_POSTFIXES = {200, 408, 409, 412, 415, 500};
    /**
     * The six status codes above, with their count kept as a constant. Adding a code to the array
     * changes this value with it.
     */
    public static final int SYNC_STATUS_POSTFIXES_LENGTH = SYNC_STATUS_POSTFIXES.length;
    /**
     * Suffixes that addToStat appends to PrimeSync.Time.* and DeviceSync.Time.* names. The running
     * total sits under ".Milliseconds" and whole days carried over sit under ".Days".
     */
    public static final String SYNC_STATUS_TIME_POSTFIX_MILLISECONDS = ".Milliseconds";
    public static final String SYNC_STATUS_TIME_POSTFIX_DAYS = ".Days";
    // Sync function histogram
    public static final int[] SYNC_TIME_HISTOGRAM_BOUNDARIES = {0, 1, 2, 5, 10, 30, 60, 120};
    /**
     * Same boundaries and names as the general time histogram, kept separately for sync function
     * timing.
     */
    public static final String[] SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES = { "000-001", "001-002", "002-005", "005-010", "010-030", "030-060", "060-120", "120-Inf" };
    // Helpers - update when adding new values
    
    public static final String ACTION_PREFIX = "Action.";
    /**
     * Address cache counters: a current count, hit and miss counts per lookup kind, and removal
     * count and time.
     */
    public static final String ADDRESS_CACHE_COUNT = "AddressCache.Count";
    public static final String ADDRESS_CACHE_HIT_CANONICAL = "AddressCache.Hit.Canonical";
    public static final String ADDRESS_CACHE_HIT_CERTIFICATE = "AddressCache.Hit.Certificate";
    public static final String ADDRESS_CACHE_HIT_INTERNET = "AddressCache.Hit.Internet";
    public static final String ADDRESS_CACHE_MISSED_CANONICAL = "AddressCache.Missed.Canonical";
    public static final String ADDRESS_CACHE_MISSED_CERTIFICATE = "AddressCache.Missed.Certificate";
    public static final String ADDRESS_CACHE_MISSED_INTERNET = "AddressCache.Missed.Internet";
    public static final String ADDRESS_CACHE_REMOVED_COUNT = "AddressCache.Removed.Count";
    public static final String ADDRESS_CACHE_REMOVED_TIME = "AddressCache.Removed.Time";
    
    /**
     * AFS state counts, split by calendar and mail and by state name.
     */
    public static final String AFS_STATE_CALENDAR_NORMAL_COUNT = "AFS.State.Calendar.Normal.Count";
    public static final String AFS_STATE_CALENDAR_PROMOTED_COUNT = "AFS.State.Calendar.Promoted.Count";
    public static final String AFS_STATE_CALENDAR_PROMOTE_NEXT_PS_COUNT = "AFS.State.Calendar.PromoteNextPS.Count";
    public static final String AFS_STATE_CALENDAR_PROMOTED_DS_COMPLETED_COUNT = "AFS.State.Calendar.PromotedDSCompleted.Count";
    public static final String AFS_STATE_MAIL_NORMAL_COUNT = "AFS.State.Mail.Normal.Count";
    public static final String AFS_STATE_MAIL_PROMOTED_COUNT = "AFS.State.Mail.Promoted.Count";
    public static final String AFS_STATE_MAIL_PROMOTE_NEXT_PS_COUNT = "AFS.State.Mail.PromoteNextPS.Count";
    public static final String AFS_STATE_MAIL_PROMOTED_DS_COMPLETED_COUNT = "AFS.State.Mail.PromotedDSCompleted.Count";
    
    /**
     * AIS state counts. These mirror the AFS set and add Initial and InitialCompleted states.
     */
    public static final String AIS_STATE_CALENDAR_NORMAL_COUNT = "AIS.State.Calendar.Normal.Count";
    public static final String AIS_STATE_CALENDAR_PROMOTED_COUNT = "AIS.State.Calendar.Promoted.Count";
    public static final String AIS_STATE_CALENDAR_PROMOTE_NEXT_PS_COUNT = "AIS.State.Calendar.PromoteNextPS.Count";
    public static final String AIS_STATE_CALENDAR_INITIAL_COUNT = "AIS.State.Calendar.Initial.Count";
    public static final String AIS_STATE_CALENDAR_INITIAL_COMPLETED_COUNT = "AIS.State.Calendar.InitialCompleted.Count";
    public static final String AIS_STATE_MAIL_NORMAL_COUNT = "AIS.State.Mail.Normal.Count";
    public static final String AIS_STATE_MAIL_PROMOTED_COUNT = "AIS.State.Mail.Promoted.Count";
    public static final String AIS_STATE_MAIL_PROMOTE_NEXT_PS_COUNT = "AIS.State.Mail.PromoteNextPS.Count";
    public static final String AIS_STATE_MAIL_INITIAL_COUNT = "AIS.State.Mail.Initial.Count";
    public static final String AIS_STATE_MAIL_INITIAL_COMPLETED_COUNT = "AIS.State.Mail.InitialCompleted.Count";
    
    /**
     * API.* prefixes for per-proxy and per-organization allowed and denied totals. The *_REQUEST
     * constants below carry no "API." prefix of their own.
     */
    public static final String API_PREFIX = "API.";
    public static final String API_PREFIX_PROXY = "API.Proxy.";
    public static final String API_PREFIX_TOTAL_DENIED_ORG = "API.Total.Denied.Org.";
    public static final String API_PREFIX_TOTAL_ALLOWED_ORG = "API.Total.Allowed.Org.";
    public static final String API_TOTAL_DENIED = "API.Total.Denied";
    public static final String API_TOTAL_ALLOWED = "API.Total.Allowed";
    public static final String API_DEVICES_REQUEST = "Get.Devices";
    public static final String API_DEVICES_SECURITY_REQUEST = "Get.DevicesSecurity";
    public static final String API_PUSH_STATUS_REQUEST = "Get.PushStatus";
    public static final String API_UID_REQUEST = "Get.Uid";
    public static final String API_USERS_REQUEST = "Get.Users";
    public static final String API_USER_DEVICES_REQUEST = "Get.Users.Devices";
    public static final String API_USER_DEVICES_SECURITY_REQUEST = "Get.Users.DevicesSecurity";
    public static final String API_USER_REQUEST = "Get.Users.User";
    public static final String API_USER_DEVICE_REQUEST = "Get.Users.Device";
    public static final String API_USER_DEVICE_SECURITY_REQUEST = "Get.Users.DeviceSecurity";
    public static final String API_DEVICE_DELETE_REQUEST = "Delete.Users.Device";
    public static final String API_DEVICE_DELETE_SECURITY_REQUEST = "Delete.Users.DeviceSecurity";
    public static final String API_USER_DUMP_REQUEST = "Put.Users.UserDump";
    public static final String API_USER_RESET_REQUEST = "Put.Users.UserReset";
    public static final String API_DEVICE_RESET_REQUEST = "Put.Users.DeviceReset";
    public static final String API_DEVICE_WIPE_REQUEST = "Put.Users.DeviceWipe";
    public static final String API_DEVICE_CLEARWIPE_REQUEST = "Put.Users.DeviceClearWipe";
    public static final String API_DEVICE_DENYACCESS_REQUEST = "Put.Users.DeviceDenyAccess";
    public static final String API_DEVICE_CHANGEAPPROVAL_REQUEST = "Put.Users.DeviceChangeApproval";
    public static final String API_DEVICE_PREAPPROVE_REQUEST = "Put.Users.DevicePreapprove";
    public static final String API_DEVICE_UPDATESMS_REQUEST = "Put.Users.DeviceUpdateSMS";
    public static final String API_DEFAULTSETTINGS_REQUEST = "Get.DefaultSettings";
    public static final String API_DEFAULTSETTINGS_UPDATE_REQUEST = "Put.DefaultSettings";
    public static final String API_DEVICEACCESS_REQUEST = "Get.DeviceAccess";
    public static final String API_DEVICEACCESS_UPDATE_REQUEST = "Put.DeviceAccess";
    public static final String API_MOVE_REQUEST = "Get.Move";
    public static final String API_SERVERS_REQUEST = "Get.Servers";
    public static final String API_CLIENT_TYPES_REQUEST = "Get.ClientTypes";
    public static final String API_CLIENT_TYPE_REQUEST = "Get.ClientTypes.Type";
    public static final String API_CLIENTTYPE_DELETE_REQUEST = "Delete.ClientTypes";
    public static final String API_CLIENTTYPE_SETASSIGNMENT_REQUEST = "Put.ClientTypes.SetAssignment";
    public static final String API_CLIENTTYPE_MAKEDEFAULT_REQUEST = "Put.ClientTypes.MakeDefault";
    public static final String API_APPROVEDAPPS_REQUEST = "Get.ApprovedApps";
    public static final String API_APPROVEDAPP_REQUEST = "Get.ApprovedApps.App";
    public static final String API_APPROVEDAPPS_OSTYPE_REQUEST = "Get.ApprovedApps.OStype";
    public static final String API_APPROVEDAPPS_CREATE_REQUEST = "Post.ApprovedApps.CreateAll";
    public static final String API_APPROVEDAPP_CREATE_REQUEST = "Post.ApprovedApps.Create";
    public static final String API_APPROVEDAPP_UPDATE_REQUEST = "Put.ApprovedApps.Update";
    public static final String API_APPROVEDAPP_DELETE_REQUEST = "Delete.ApprovedApps.App";
    
    /**
     * The current availability index is a single stat. AVAILABILITY_PREFIX is the stem for the
     * bucketed histogram built from the arrays below.
     */
    public static final String AVAILABILITY_CURRENT = "Availability.Index.Current";
    public static final String AVAILABILITY_PREFIX = "Availability.Index.";
    /**
     * Integer.MIN_VALUE as the first boundary makes the first bucket open-ended downward. A value
     * of -5 is below 0 and is counted as "-Inf-000". A value of 95, or anything above 100, never
     * beats a boundary and falls to the last name, "090-100".
     */
    public static final int[] AVAILABILITY_HISTOGRAM_BOUNDARIES = { Integer.MIN_VALUE, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 };
    public static final String[] AVAILABILITY_HISTOGRAM_BOUNDARIES_NAMES = { "-Inf-000", "000-010", "010-020", "020-030", "030-040", "040-050", "050-060", "060-070", "070-080", "080-090", "090-100" };
    
    /**
     * Banned document counters. The candidate entry is a prefix that needs a further segment.
     */
    public static String BANNED_DOC_COUNT_BANNED = "BannedDoc.Count.Banned";
    public static String BANNED_DOC_COUNT_BANNED_REMOVED = "BannedDoc.Count.BannedRemoved";
    public static String BANNED_DOC_COUNT_CANDIDATE_PREFIX = "BannedDoc.Count.Candidate.";
    
    /**
     * The string values, spelling included, are the keys stored in the stat table. Changing them
     * renames the stats that are recorded.
     */
    public static final String CHECK_ACCESS_RIGHTS_PREFIX = "CheckAccesRights.Source.";
    public static final String CHECK_ACCESS_RIGHTS_TIMEHISTOGRAM_PREFIX = "CheckAccesRights.Time.Histogram.";
    
    /**
     * Connection manager names. The total and peak names stand alone. The PEAK prefix plus a
     * segment plus the ".Count" or ".Time" postfix builds per-item peak stats.
     */
    public static final String CONNECTION_MANAGER_COUNT_PREFIX = "ConnectionManager.Count.";
    public static final String CONNECTION_MANAGER_COUNT_TOTAL = "ConnectionManager.Count.Total";
    public static final String CONNECTION_MANAGER_PEAK_TOTAL_COUNT = "ConnectionManager.Peak.Total.Count";
    public static final String CONNECTION_MANAGER_PEAK_TOTAL_TIME = "ConnectionManager.Peak.Total.Time";
    public static final String CONNECTION_MANAGER_PEAK_PREFIX = "ConnectionManager.Peak.";
    public static final String CONNECTION_MANAGER_PEAK_POSTFIX_COUNT = ".Count";
    public static final String CONNECTION_MANAGER_PEAK_POSTFIX_TIME = ".Time";
    
    /**
     * Constrained count, and a histogram stem that ends in "." so that a bucket name can be
     * appended.
     */
    public static final String CONSTRAINED_COUNT = "Constrained.Count";
    public static final String CONSTRAINED_HISTOGRAM = "Constrained.Histogram.";
    
    public static final String CONSTRAINED_REASON = "Constrained.Reason";
    public static final String CONSTRAINED_STATE = "Constrained.State";
    
    /**
     * Per-reason constrained counters, all under "Constrained.Reason.".
     */
    public static final String CONSTRAINED_REASON_JAVA_MEMORY_COUNT = "Constrained.Reason.JavaMemoryCount";
    public static final String CONSTRAINED_REASON_DB_CONNECTIONS_COUNT = "Constrained.Reason.DbConnectionsCount";
    public static final String CONSTRAINED_REASON_DB_CONNECTION_WAIT = "Constrained.Reason.DBConnectionWait";
    public static final String CONSTRAINED_REASON_DB_DOWN = "Constrained.Reason.DbDownCount";
    public static final String CONSTRAINED_REASON_DISK_BUSY = "Constrained.Reason.DiskBusyCount";
    public static final String CONSTRAINED_REASON_PS_QUEUE_LENGTH_COUNT = "Constrained.Reason.PsQueueLengthCount";
    public static final String CONSTRAINED_REASON_THREADS_HIGH_USAGE_LONG_RUNNING = "Constrained.Reason.ThreadsHighUsageLongRunning";
    
    /**
     * Prefix for the CPU percentage histogram built from the arrays below.
     */
    public static final String CPU_PCT_PREFIX = "CPU.Pct.";
    public static final int[] CPU_PCT_HISTOGRAM_BOUNDARIES = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 101 };
    /**
     * A top boundary of 101 keeps 100 percent inside "090-100", because 100 < 101 matches at i =
     * 10. Only a value of 101 or more reaches "101-Inf". A value of 35 first matches "< 40" and is
     * counted under "030-039".
     */
    public static final String[] CPU_PCT_HISTOGRAM_BOUNDARIES_NAMES = { "000-009", "010-019", "020-029", "030-039", "040-049", "050-059", "060-069", "070-079", "080-089", "090-100", "101-Inf" };
    
    /**
     * These two begin and end with "." so that they can sit between other name segments.
     */
    public static final String DATABASE_COMMIT_SUCCESSFUL = ".Successful.";
    public static final String DATABASE_COMMIT_ROLLBACK = ".Rollback.";
    /**
     * Database histogram stems. "HISTROGRAM" is spelled as written in the identifiers.
     */
    public static final String DATABASE_COMMIT_HISTROGRAM = "Database.Commit.Histogram";
    public static final String DATABASE_QUERY_HISTROGRAM_PREFIX = "Database.Query.Histogram.";
    // Database query histogram
    public static final int[] DATABASE_QUERY_HISTOGRAM_BOUNDARIES = {0, 100, 200, 300, 400, 600, 800, 1000, 2000, 5000, 10000, 30000, 60000};
    /**
     * Thirteen buckets to match the thirteen boundaries. A value of 250 first satisfies "< 300" at
     * i = 3 and is counted under "00200-00300". Anything of 60000 or more goes to "60000-Inf".
     */
    public static final String[] DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES = {"00000-00100", "00100-00200", "00200-00300", "00300-00400", "00400-00600", "00600-00800", "00800-01000", "01000-02000", "02000-05000", "05000-10000", "10000-30000", "30000-60000", "60000-Inf"};
    // Helpers - update when adding new values
    
    public static final String DB_DUPLICATE_KEY = "DB.Duplicate.Key";
    /**
     * Database monitoring names: folder repair counts, connection monitor results, pool sizes and
     * peaks, tier changes, throttling and waiting threads.
     */
    public static final String DB_FOLDERS_CHECK_REPAIR_COUNT_USER_CURRENT = "DB.Folders.Check.Repair.User.Current";
    public static final String DB_FOLDERS_CHECK_REPAIR_COUNT_USER_TOTAL = "DB.Folders.Check.Repair.User.Total";
    public static final String DB_CONNECTION_MONITOR_SUCCESS = "DB.Connection.Monitor.Success";
    public static final String DB_CONNECTION_MONITOR_FAILURE = "DB.Connection.Monitor.Failure";
    public static final String DB_CONNECTION_MONITOR_FAILOVER = "DB.Connection.Monitor.Failover";
    public static final String DB_CONNECTION_MONITOR_SERVLET_SUCCESS = "DB.Connection.Monitor.Servlet.Success";
    public static final String DB_CONNECTION_MONITOR_SERVLET_FAILURE = "DB.Connection.Monitor.Servlet.Failure";
    public static final String DB_CONNECTION_MONITOR_SERVLET_FAILOVER = "DB.Connection.Monitor.Servlet.Failover";
    public static final String DB_CONNECTIONS = "DB.Connections";
    public static final String DB_POOL_CURRENT_CONNECTIONS = "DB.Connections.Current";
    public static final String DB_POOL_PEAK_CONNECTIONS_COUNT = "DB.Connections.Peak.Count";
    public static final String DB_POOL_PEAK_CONNECTIONS_TIME = "DB.Connections.Peak.Time";
    public static final String DB_POOL_AVAIL_CONNECTIONS = "DB.Connections.Idle";
    public static final String DB_CONNECTION_CURRENT_TIER = "DB.Connections.Tier.Level";
    public static final String DB_TIER_INCREMENTS = "DB.Connections.Tier.Increments";
    public static final String DB_TIER_DECREMENTS = "DB.Connections.Tier.Decrements";
    public static final String DB_TIER_INCREMENTS_IMMEDIATE = "DB.Connections.Tier.Increments.Immediate";
    public static final String DB_TIER_MONITOR_MOVE_CHECK = "DB.Connections.Tier.Monitor.Move.Increment";
    public static final String DB_THROTTLE_DOWN_COUNT = "DB.Connections.Throttle_Down.Count";
    public static final String DB_THREADS_WAITING_FOR_CONNECTION = "DB.Connections.Threads.Waiting";
    // DB.TableRepair.Repair.Required.<TableName>
    public static final String DB_TABLE_REPAIR_REQUIRED = "DB.TableRepair.Repair.Required.";
    /**
     * A single counter, unlike the prefix above, which takes the table name as its last segment.
     */
    public static final String DB_TABLE_REPAIR_USERS_RESET_FOR_TABLE = "DB.TableRepair.Users.Reset.Required";
    
    /**
     * DCA prefix for ACL internet-level stats.
     */
    public static final String DCA_ACL_INTERNETLEVEL_PREFIX = "DCA.ACL_InternetLevel.";
    /**
     * Document open and close counters. The .Key, .NoteId, .Total and .Unid suffixes split
     * document opens by lookup method.
     */
    public static final String DCA_OPEN_DOC = "DCA.DOCUMENT_OPEN";
    public static final String DCA_OPEN_DOC_BY_KEY_SUFFIX = ".Key";
    public static final String DCA_OPEN_DOC_BY_NOTEID_SUFFIX = ".NoteId";
    public static final String DCA_OPEN_DOC_BY_TOTAL_SUFFIX = ".Total";
    public static final String DCA_OPEN_DOC_BY_UNID_SUFFIX = ".Unid";
    public static final String DCA_CLOSE_DOC = "DCA.DOCUMENT_CLOSE";
    /**
     * Time histogram stems end in "." so that addToHistogram can append a bucket name such as
     * "001-002".
     */
    public static final String DCA_C_DB_OPEN_TIMEHISTOGRAM_PREFIX = "DCA.C.DB_OPEN.Time.Histogram.";
    public static final String DCA_C_STOP_SYNC = "DCA.C.STOP_SYNC";
    public static final String DCA_DB_OPEN_JAVA_TIMEHISTOGRAM_PREFIX = "DCA.DB_OPEN.Time.Java.Histogram.";
    public static final String DCA_DB_OPEN_NATIVE_TIMEHISTOGRAM_PREFIX = "DCA.DB_OPEN.Time.Native.Histogram.";
    public static final String DCA_DB_OPEN_REPLICA_TIMEHISTOGRAM_PREFIX = "DCA.DB_OPEN.Time.JavaReplica.Histogram.";
    /**
     * Ends with "#0x". printStats reads everything after this prefix as a hexadecimal status code
     * and appends the matching error text from NativeAccess.getAPIErrorString when it lists the
     * stat.
     */
    public static final String DCA_DB_OPEN_FAILURE_PREFIX = "DCA.DB_OPEN.Failure#0x";
    public static final String DCA_DB_OPEN_NOACCESS_RETRY = "DCA.DB_OPEN.NOACCESS.Retry";
    public static final String DCA_DB_OPEN_JAVA = "DCA.DB_OPEN.By.Java";
    public static final String DCA_DB_OPEN_NATIVE = "DCA.DB_OPEN.By.Native";
    public static final String DCA_DB_OPEN_REPLICA = "DCA.DB_OPEN.By.JavaReplica";
    public static final String DCA_DB_CLOSE = "DCA.DB_CLOSE";
    /**
     * Assorted DCA counters. Where a constant is a prefix/suffix pair, such as the GetServerName
     * ones, the caller supplies the middle segment.
     */
    public static final String DCA_CHANGE_DELAY_COUNT = "DCA.ChangeDelayCount";
    public static final String DCA_DOC_PROCESSING_DURATION_PREFIX = "DCA.DocProcessingDuration.";
    public static final String DCA_FIND_FOLDER_FOR_NOTEID_PREFIX = "DCA.FindFolderForNoteID.Histogram.";
    public static final String DCA_DOMINO_GET_SERVER_NAME_PREFIX = "DCA.GetServerName.";
    public static final String DCA_DOMINO_GET_SERVER_NAME_SUFFIX = ".Count";
    public static final String DCA_DOMINO_GET_DIRECTORY_DATABASE_NAME_PREFIX = "DCA.GetDirectoryDatabaseName.";
    public static final String DCA_DOMINO_GET_DIRECTORY_DATABASE_NAME_SUFFIX = ".Count";
    /**
     * Enable, disable and run counters for DCA groups, junk and trash handling.
     */
    public static final String DCA_GROUPS_DISABLE = "DCA.Groups.Disable.Count";
    public static final String DCA_GROUPS_ENABLE = "DCA.Groups.Enable.Count";
    public static final String DCA_GROUPS_RUN_COUNT = "DCA.Groups.Run.Count";
    public static final String DCA_JUNK_ENABLE = "DCA.Junk.Enable.Count";
    public static final String DCA_JUNK_DISABLE = "DCA.Junk.Disable.Count";
    /**
     * Session create and destroy counts, split by server and user sessions, plus thread init and
     * term counts for the Java and C sides.
     */
    public static final String DCA_NOTES_SESSION_CREATE_SERVER = "DCA.Notes.Session.CreateCount.Server";
    public static final String DCA_NOTES_SESSION_DESTROY_SERVER = "DCA.Notes.Session.DestroyCount.Server";
    public static final String DCA_NOTES_SESSION_CREATE_USER = "DCA.Notes.Session.CreateCount.User";
    public static final String DCA_NOTES_SESSION_DESTROY_USER = "DCA.Notes.Session.DestroyCount.User";
    public static final String DCA_NOTES_INIT_THREAD = "DCA.Notes.Thread.Init.Count";
    public static final String DCA_NOTES_TERM_THREAD = "DCA.Notes.Thread.Term.Count";
    public static final String DCA_NOTES_INIT_THREAD_C = "DCA.Notes.Thread.Init.C.Count";
    public static final String DCA_NOTES_TERM_THREAD_C = "DCA.Notes.Thread.Term.C.Count";
    /**
     * Ping and attachment streaming counters. The KBPS entries are prefixes, because they end in
     * ".".
     */
    public static final String DCA_PING_SERVER = "DCA.PingServer.Count";
    public static final String DCA_STREAM_ATTACHMENT_FILESIZE_MISMATCH = "DCA.Stream.Att.SizeMismatch.Count";
    public static final String DCA_STREAM_ATTACHMENT_KBPS_PREFIX = "DCA.Stream.Att.KBPS.Counts.";
    public static final String DCA_STREAM_BODY_KBPS_PREFIX = "DCA.Stream.Body.KBPS.Counts.";
    public static final String DCA_TRASH_ENABLE = "DCA.Trash.Enable.Count";
    public static final String DCA_TRASH_DISABLE = "DCA.Trash.Disable.Count";
    
        
    // DelayQueue Dequeue Delay Time histogram
    public static final String DELAYQUEUE_DEQUEUE_DELAY_PREFIX = "DelayQueue.DequeueDelayTime.";
    /**
     * Dequeue delay buckets. A value of 4 fails "< 3", passes "< 5" and is counted under "03-05".
     * Any value of 60 or more goes to "60-Inf".
     */
    public static final int[] DELAYQUEUE_DEQUEUE_DELAY_HISTOGRAM_BOUNDARIES = {0, 1, 2, 3, 5, 10, 60};
    public static final String[] DELAYQUEUE_DEQUEUE_DELAY_HISTOGRAM_BOUNDARIES_NAMES = {"00-01", "01-02", "02-03", "03-05", "05-10", "10-60", "60-Inf"};
    // Helpers - update when adding new values
    public static final String DELAYQUEUE_DEQUEUE_ORDER_PREFIX = "DelayQueue.Count.WrongOrder.";
    /**
     * Peak count and peak time stems, each followed by a queue-specific segment.
     */
    public static final String DELAYQUEUE_PEAK_COUNT_PREFIX = "DelayQueue.Peak.Count.";
    public static final String DELAYQUEUE_PEAK_TIME_PREFIX = "DelayQueue.Peak.Time.";
    
    /**
     * Device client suffix strings, declared as non-final statics, unlike most of the names in
     * this class.
     */
    public static String DEVICE_CLIENT_SUFFIX_OTHER = "other";
    public static String DEVICE_CLIENT_SUFFIX_IOS_APPLE = "ios";
    public static String DEVICE_CLIENT_SUFFIX_IOS_IBM = "iosibm";
    public static String DEVICE_CLIENT_SUFFIX_ANDROID = "android";
    public static String DEVICE_CLIENT_SUFFIX_WINPHONE = "winphone";
    public static String DEVICE_CLIENT_SUFFIX_WINPRO = "winpro";
    public static String DEVICE_CLIENT_SUFFIX_WINRT = "winrt";
    public static String DEVICE_CLIENT_SUFFIX_OUTLOOK = "outlook";
    public static String DEVICE_CLIENT_SUFFIX_BLACKBERRY = "blackberry";
    public static String DEVICE_CLIENT_SUFFIX_SYMBIAN = "symbian";
    public static String DEVICE_CLIENT_SUFFIX_WINMOBILE = "winmobile";
    public static String DEVICE_CLIENT_SUFFIX_MAAS360_ANDROID = "maas360android";
    public static String DEVICE_CLIENT_SUFFIX_MAAS360_APPLE = "maas360apple";
    public static String DEVICE_CLIENT_SUFFIX_MAAS360_WINPHONE = "maas360winphone";
    public static String DEVICE_CLIENT_SUFFIX_HTMO = "htmo";
    public static String DEVICE_CLIENT_SUFFIX_SECUREPIM = "securepim";
    public static String DEVICE_CLIENT_SUFFIX_BOXER = "boxer";
    public static String DEVICE_CLIENT_SUFFIX_WORXMAIL = "worxmail";
    public static String DEVICE_CLIENT_SUFFIX_OUTLOOK_MOBILE = "outlookMobile";
    
    // Specific devices
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_OTHER = "other";
    /**
     * Version-specific device suffixes that pair a client family with a version number.
     */
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_2 = "ios2";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_3 = "ios3";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_4 = "ios4";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_5 = "ios5";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_6 = "ios6";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_7 = "ios7";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_8 = "ios8";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_9 = "ios9";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_10 = "ios10";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_11 = "ios11";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_12 = "ios12";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_13 = "ios13";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_14 = "ios14";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_15 = "ios15";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_16 = "ios16";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_17 = "ios17";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_18 = "ios18";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_19 = "ios19";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_20= "ios20";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_7 = "winphone7";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_8 = "winphone8";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_10 = "winphone10";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_OUTLOOK_2013 = "outlook2013";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_OUTLOOK_365 = "outlook365";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_BLACKBERRY_2 = "blackberry2";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_BLACKBERRY_10 = "blackberry10";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_8 = "winpro8";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_10 = "winpro10";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_11 = "winpro11";
    public static String DEVICE_CLIENT_SUFFIX_SPECIFIC_WINRT_8 = "winrt8";
    
    
    // DeviceSync.*
    public static final String DEVICESYNC_ABORTEDSYNCS_TOTAL = "DeviceSync.AbortedSyncs.Total";
    /**
     * Prefix for aborted-sync counts keyed by tag record mapping. The total above stands alone.
     */
    public static final String DEVICESYNC_ABORTEDSYNCS_TAGRECORDMAPPINGS_PREFIX = "DeviceSync.AbortedSyncs.TagRecordMappings.";
    public static final String DEVICESYNC_COUNT_BODY_MIME_HISTOGRAM ="DeviceSync.Body.Mime.Histogram.";
    public static final String DEVICESYNC_COUNT_BODY_RTF_HISTOGRAM = "DeviceSync.Body.RTF.Histogram.";
    public static final String DEVICESYNC_COUNT_BODY_WAIT_COUNT = "DeviceSync.Body.Wait.Count";
    public static final String DEVICESYNC_COUNT_BODY_WAIT_HISTOGRAM = "DeviceSync.Body.Wait.Histogram.";
    public static final String DEVICESYNC_COUNT_BODY_WAIT_CURRENT = "DeviceSync.Body.Wait.Current";
    public static final String DEVICESYNC_COUNT_BODY_MIME_SIZE = "DeviceSync.Body.Mime.Size.Kb.Counts.";
    public static final String DEVICESYNC_COUNT_BODY_RTF_SIZE = "DeviceSync.Body.RTF.Size.Kb.Counts.";
    public static final int[] DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES = { 0, 1, 5, 10, 50, 100, 500, 1000 ,5000 , 10000 };
    /**
     * Ten bucket names for ten boundaries. A body size of 7 fails "< 5", passes "< 10" and is
     * counted under "00005-00010". Sizes of 10000 or more go to "10000-Inf".
     */
    public static final String[] DEVICESYNC_COUNT_BODY_SIZE_RANGE_BOUNDARIES_NAMES = 
    	{ "00000-00001", "00001-00005", "00005-00010", "00010-00050", "00050-00100", "00100-00500","00500-01000", "01000-05000", "05000-10000", "10000-Inf" };
    /**
     * addToStat checks names against the In.B and Out.B names with startsWith.
     * "DeviceSync.Bytes.In.GB" does not start with "DeviceSync.Bytes.In.B" (G against B), so the
     * GB counters are added to directly and are never rolled over.
     */
    public static final String DEVICESYNC_BYTES_IN = "DeviceSync.Bytes.In.B";;
    public static final String DEVICESYNC_BYTES_IN_GB = "DeviceSync.Bytes.In.GB";;
    public static final String DEVICESYNC_BYTES_OUT = "DeviceSync.Bytes.Out.B";;
    public static final String DEVICESYNC_BYTES_OUT_GB = "DeviceSync.Bytes.Out.GB";;
    public static final String DEVICESYNC_COMPRESSION_CLIENT_DISABLED_PREFIX = "DeviceSync.Compression.Client.Disabled.";
    public static final String DEVICESYNC_COMPRESSION_CLIENT_ENABLED_PREFIX = "DeviceSync.Compression.Client.Enabled.";
    /**
     * DEVICESYNC_COUNT is the overall count. The prefix form takes a further segment, such as a
     * status code, and the 503 and 410 names are fixed instances of it.
     */
    public static final String DEVICESYNC_COUNT_PREFIX = "DeviceSync.Count.";
    public static final String DEVICESYNC_COUNT = "DeviceSync.Count";
    public static final String DEVICESYNC_COUNT_503 = "DeviceSync.Count.503";
    public static final String DEVICESYNC_COUNT_410 = "DeviceSync.Count.410";
    public static final String DEVICESYNC_COUNT_PERCENTAGE_SUCCESSFUL = "DeviceSync.Count.Pct.Successful";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_MAIL_ADD = "DeviceSync.Documents.ToDevice.Mail.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_MAIL_UPDATE = "DeviceSync.Documents.ToDevice.Mail.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_MAIL_DELETE = "DeviceSync.Documents.ToDevice.Mail.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CAL_ADD = "DeviceSync.Documents.ToDevice.Calendar.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CAL_UPDATE = "DeviceSync.Documents.ToDevice.Calendar.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CAL_DELETE = "DeviceSync.Documents.ToDevice.Calendar.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CONTACTS_ADD = "DeviceSync.Documents.ToDevice.Contacts.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CONTACTS_UPDATE = "DeviceSync.Documents.ToDevice.Contacts.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_CONTACTS_DELETE = "DeviceSync.Documents.ToDevice.Contacts.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_TODO_ADD = "DeviceSync.Documents.ToDevice.ToDo.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_TODO_UPDATE = "DeviceSync.Documents.ToDevice.ToDo.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_TODO_DELETE = "DeviceSync.Documents.ToDevice.ToDo.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_JOURNAL_ADD = "DeviceSync.Documents.ToDevice.Journal.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_JOURNAL_UPDATE = "DeviceSync.Documents.ToDevice.Journal.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_JOURNAL_DELETE = "DeviceSync.Documents.ToDevice.Journal.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_FOLDER_ADD = "DeviceSync.Documents.ToDevice.Folder.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_FOLDER_UPDATE = "DeviceSync.Documents.ToDevice.Folder.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_FOLDER_DELETE = "DeviceSync.Documents.ToDevice.Folder.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TODEV_SUMMARY_MAIL = "DeviceSync.Document.ToDevice.Summary.Mail";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CAL_ADD = "DeviceSync.Documents.ToServer.Calendar.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CAL_UPDATE = "DeviceSync.Documents.ToServer.Calendar.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CAL_DELETE = "DeviceSync.Documents.ToServer.Calendar.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CONTACTS_ADD = "DeviceSync.Documents.ToServer.Contacts.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CONTACTS_UPDATE = "DeviceSync.Documents.ToServer.Contacts.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_CONTACTS_DELETE = "DeviceSync.Documents.ToServer.Contacts.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_FOLDER_ADD = "DeviceSync.Documents.ToServer.Folder.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_FOLDER_UPDATE = "DeviceSync.Documents.ToServer.Folder.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_FOLDER_DELETE = "DeviceSync.Documents.ToServer.Folder.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_JOURNAL_ADD = "DeviceSync.Documents.ToServer.Journal.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_JOURNAL_UPDATE = "DeviceSync.Documents.ToServer.Journal.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_JOURNAL_DELETE = "DeviceSync.Documents.ToServer.Journal.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_MAIL_ADD = "DeviceSync.Documents.ToServer.Mail.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_MAIL_UPDATE = "DeviceSync.Documents.ToServer.Mail.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_MAIL_DELETE = "DeviceSync.Documents.ToServer.Mail.Delete";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_TODO_ADD = "DeviceSync.Documents.ToServer.ToDo.Add";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_TODO_UPDATE = "DeviceSync.Documents.ToServer.ToDo.Update";
    public static final String DEVICE_SYNC_DOCUMENTS_TOSERVER_TODO_DELETE = "DeviceSync.Documents.ToServer.ToDo.Delete";
    /**
     * Fetch cache outcome counters.
     */
    public static final String DEVICESYNC_FETCHCACHE_OVERSIZE = "DeviceSync.FetchCache.Oversize";
    public static final String DEVICESYNC_FETCHCACHE_ADD = "DeviceSync.FetchCache.Add";
    public static final String DEVICESYNC_FETCHCACHE_EXPIRED = "DeviceSync.FetchCache.Expired";
    public static final String DEVICESYNC_FETCHCACHE_MISSING = "DeviceSync.FetchCache.Missing";
    /**
     * Initial sync totals by data type, counted per sync, per device and per user.
     */
    public static final String DEVICESYNC_INITIALSYNCS_TOTAL = "DeviceSync.InitialSyncs.Total";
    public static final String DEVICESYNC_INITIALSYNCS_CALENDAR = "DeviceSync.InitialSyncs.Calendar";
    public static final String DEVICESYNC_INITIALSYNCS_CONTACTS = "DeviceSync.InitialSyncs.Contacts";
    public static final String DEVICESYNC_INITIALSYNCS_FOLDER = "DeviceSync.InitialSyncs.Folder";
    public static final String DEVICESYNC_INITIALSYNCS_JOURNAL = "DeviceSync.InitialSyncs.Journal";
    public static final String DEVICESYNC_INITIALSYNCS_MAIL_INBOX = "DeviceSync.InitialSyncs.Mail.Inbox";
    public static final String DEVICESYNC_INITIALSYNCS_TODO = "DeviceSync.InitialSyncs.ToDo";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_TOTAL = "DeviceSync.InitialSyncsDevices.Total";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_CALENDAR = "DeviceSync.InitialSyncsDevices.Calendar";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_CONTACTS = "DeviceSync.InitialSyncsDevices.Contacts";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_FOLDER = "DeviceSync.InitialSyncsDevices.Folder";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_JOURNAL = "DeviceSync.InitialSyncsDevices.Journal";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_MAIL_INBOX = "DeviceSync.InitialSyncsDevices.Mail.Inbox";
    public static final String DEVICESYNC_INITIALSYNCSDEVICES_TODO = "DeviceSync.InitialSyncsDevices.ToDo";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_TOTAL = "DeviceSync.InitialSyncsUsers.Total";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_CALENDAR = "DeviceSync.InitialSyncsUsers.Calendar";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_CONTACTS = "DeviceSync.InitialSyncsUsers.Contacts";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_FOLDER = "DeviceSync.InitialSyncsUsers.Folder";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_JOURNAL = "DeviceSync.InitialSyncsUsers.Journal";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_MAIL_INBOX = "DeviceSync.InitialSyncsUsers.Mail.Inbox";
    public static final String DEVICESYNC_INITIALSYNCSUSERS_TODO = "DeviceSync.InitialSyncsUsers.ToDo";
    /**
     * Mismatch sync totals by kind (ClientAfter, ClientBefore, ServerZero) and by data type, with
     * device and user variants.
     */
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_TOTAL = "DeviceSync.MismatchSyncs.ClientAfter.Total";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_CALENDAR = "DeviceSync.MismatchSyncs.ClientAfter.Calendar";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_CONTACTS = "DeviceSync.MismatchSyncs.ClientAfter.Contacts";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_FOLDER = "DeviceSync.MismatchSyncs.ClientAfter.Folder";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_JOURNAL = "DeviceSync.MismatchSyncs.ClientAfter.Journal";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_MAIL_INBOX = "DeviceSync.MismatchSyncs.ClientAfter.Mail.Inbox";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTAFTER_TODO = "DeviceSync.MismatchSyncs.ClientAfter.ToDo";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_TOTAL = "DeviceSync.MismatchSyncs.ClientBefore.Total";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_CALENDAR = "DeviceSync.MismatchSyncs.ClientBefore.Calendar";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_CONTACTS = "DeviceSync.MismatchSyncs.ClientBefore.Contacts";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_FOLDER = "DeviceSync.MismatchSyncs.ClientBefore.Folder";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_JOURNAL = "DeviceSync.MismatchSyncs.ClientBefore.Journal";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_MAIL_INBOX = "DeviceSync.MismatchSyncs.ClientBefore.Mail.Inbox";
    public static final String DEVICESYNC_MISMATCHSYNCS_CLIENTBEFORE_TODO = "DeviceSync.MismatchSyncs.ClientBefore.ToDo";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_TOTAL = "DeviceSync.MismatchSyncs.ServerZero.Total";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_CALENDAR = "DeviceSync.MismatchSyncs.ServerZero.Calendar";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_CONTACTS = "DeviceSync.MismatchSyncs.ServerZero.Contacts";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_FOLDER = "DeviceSync.MismatchSyncs.ServerZero.Folder";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_JOURNAL = "DeviceSync.MismatchSyncs.ServerZero.Journal";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_MAIL_INBOX = "DeviceSync.MismatchSyncs.ServerZero.Mail.Inbox";
    public static final String DEVICESYNC_MISMATCHSYNCS_SERVERZERO_TODO = "DeviceSync.MismatchSyncs.ServerZero.ToDo";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_TOTAL = "DeviceSync.MismatchSyncsDevices.Total";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_CALENDAR = "DeviceSync.MismatchSyncsDevices.Calendar";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_CONTACTS = "DeviceSync.MismatchSyncsDevices.Contacts";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_FOLDER = "DeviceSync.MismatchSyncsDevices.Folder";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_JOURNAL = "DeviceSync.MismatchSyncsDevices.Journal";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_MAIL_INBOX = "DeviceSync.MismatchSyncsDevices.Mail.Inbox";
    public static final String DEVICESYNC_MISMATCHSYNCSDEVICES_TODO = "DeviceSync.MismatchSyncsDevices.ToDo";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_TOTAL = "DeviceSync.MismatchSyncsUsers.Total";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_CALENDAR = "DeviceSync.MismatchSyncsUsers.Calendar";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_CONTACTS = "DeviceSync.MismatchSyncsUsers.Contacts";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_FOLDER = "DeviceSync.MismatchSyncsUsers.Folder";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_JOURNAL = "DeviceSync.MismatchSyncsUsers.Journal";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_MAIL_INBOX = "DeviceSync.MismatchSyncsUsers.Mail.Inbox";
    public static final String DEVICESYNC_MISMATCHSYNCSUSERS_TODO = "DeviceSync.MismatchSyncsUsers.ToDo";
    public static final String DEVICESYNC_NUMBEROFCHANGES_PREFIX = "DeviceSync.NumberOfChanges.";
    public static final int[] DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES = { 0, 1, 2, 3, 5, 10, 60 };
    /**
     * Boundaries 0, 1, 2, 3 make the first three buckets single values. A value of 0 passes "< 1"
     * and is counted as "00-00". A value of 4 fails "< 3" and passes "< 5", so it is counted as
     * "03-04".
     */
    public static final String[] DEVICESYNC_NUMBEROFCHANGES_HISTOGRAM_BOUNDARIES_NAMES = 
    	{ "00-00", "01-01", "02-02", "03-04", "05-09", "10-59", "60-Inf" };
    public static final String DEVICESYNC_OUTBOX_MAILSENT = "DeviceSync.OutboxMailSent";
    /**
     * Pending and up-to-date device sync counts.
     */
    public static final String DEVICESYNC_PENDING_OFFLINE = "DeviceSync.Pending.Offline";
    public static final String DEVICESYNC_PENDING_ONLINE = "DeviceSync.Pending.Online";
    public static final String DEVICESYNC_PENDING_TOTAL = "DeviceSync.Pending.Total";
    public static final String DEVICESYNC_UPTODATE_TOTAL = "DeviceSync.UpToDate.Total";
    public static final String DEVICESYNC_PROTOCOL_EAS_PREFIX = "DeviceSync.Protocol.EAS.";
    public static final String DEVICESYNC_PROTOCOL_SYNCML_PREFIX = "DeviceSync.Protocol.SyncML.";
    /**
     * Any name that starts with this prefix, other than the histogram stems that begin with
     * DEVICESYNC_TIMEHISTOGRAM_PREFIX (the ".Resp." one included), is routed by addToStat into the
     * milliseconds-to-days rollover instead of being stored under its own name.
     */
    public static final String DEVICESYNC_TIME_PREFIX = "DeviceSync.Time.";
    public static final String DEVICESYNC_TIMEHISTOGRAM_PREFIX = "DeviceSync.Time.Histogram.";
    public static final String DEVICESYNC_TIMEHISTOGRAM_RESPONSE_PREFIX = "DeviceSync.Time.Histogram.Resp.";
    public static final String DEVICESYNC_BODY_MIME_TORFC822_WRITETO_PREFIX = "DeviceSync.Body.Mime.toRFC822.WriteTo.Time.Histogram.";
        
    /**
     * Global device type counts, split into generic and specific families by the segment that
     * follows.
     */
    public static final String DEVICETYPE_GENERIC_GLOBAL_PREFIX = "DeviceType.Generic.Global.Count.";
    public static final String DEVICETYPE_SPECIFIC_GLOBAL_PREFIX = "DeviceType.Specific.Global.Count.";
    
    // Disk Busy Time histogram
    public static final String DISK_BUSY_TIME_HISTOGRAM_PREFIX = "Disk.Busy.Time.Histogram.";
    public static final int[] DISK_BUSY_TIME_HISTOGRAM_BOUNDARIES = {0, 30, 60, 120, 240, 480};
    /**
     * Disk busy buckets. A value of 45 passes "< 60" and is counted under "030-060". 480 or more
     * goes to "480-Inf".
     */
    public static final String[] DISK_BUSY_TIME_HISTOGRAM_BOUNDARIES_NAMES = {"000-030", "030-060", "060-120", "120-240", "240-480", "480-Inf"};
    // Helpers - update when adding new values
    
    public static final String ENDPOINT_PREFIX = "EndPoint.";
    /**
     * Endpoint stats end with ".Total" after a caller-supplied segment.
     */
    public static final String ENDPOINT_POSTFIX_TOTAL = ".Total";
    
    // Support for errors logged to the log file
    public static final String ERRORS_LOGGED_PREFIX = "Errors";
    /**
     * Logged error counters, split by type, by location and by user. The restart-needed entries
     * form a separate group with their own total.
     */
    public static final String ERRORS_LOGGED_TYPE_PREFIX = "ErrorType.";
    public static final String ERRORS_LOGGED_WHERE_PREFIX = "ErrorWhere.";
    public static final String ERRORS_LOGGED_USER_PREFIX = "Errors.";
    public static final String ERRORS_RESTART_NEEDED_PREFIX = "Errors.RestartNeeded.";
    public static final String ERRORS_RESTART_NEEDED_TOTAL = "Errors.RestartNeeded.Total";
    
    /**
     * Prefix for gatekeeper stats raised when user information is missing.
     */
    public static final String GATEKEEPER_USER_INFO_MISSING_PREFIX = "GateKeeper.UserInfoMissing.";
    
    public static final String GET_ALARM_TIMEHISTOGRAM_PREFIX = "GetAlarm.Time.Histogram.";
    
    /**
     * HADR move counters. The to and from prefixes can be followed by one of the Primary.,
     * Secondary. or Unknown. segments below and then a caller-supplied segment.
     */
    public static final String HADR_CLIENT_MOVES = "HADR.ClientMoves";
    public static final String HADR_MONITOR_MOVES = "HADR.MonitorMoves";
    public static final String HADR_MONITOR_MOVES_TO_PREFIX = "HADR.MonitorMovesTo.";
    public static final String HADR_MONITOR_MOVES_FROM_PREFIX = "HADR.MonitorMovesFrom.";
    public static final String HADR_MONITOR_MOVES_PRIMARY_ADDITIONAL_PREFIX = "Primary.";
    public static final String HADR_MONITOR_MOVES_SECONDARY_ADDITIONAL_PREFIX = "Secondary.";
    public static final String HADR_MONITOR_MOVES_UNKNOWN_ADDITIONAL_PREFIX = "Unknown.";
    
    /**
     * HTTP header and request delay prefixes, plus a marker string used in header-related names.
     */
    public static final String HTTP_HEADERS_REQUEST_PREFIX = "HTTP.Headers.Request.";
    public static final String HTTP_HEADERS_RESPONSE_PREFIX = "HTTP.Headers.Response.";
    public static final String HTTP_REQUEST_DELAY_PREFIX = "HTTP.Request.DelayTime.";
    public static final String HTTP_HEADERS_REPLACEMENT_MARKER = "_Stat_Only_Value";
    
    // HTTP.Status.<status code> - for example: HTTP.Status.403
    public static final String HTTP_STATUS_PREFIX = "HTTP.Status.";
    // HTTP.Status.<status code>.[AllowFailover|IgnoreFailover] 
    public static final String HTTP_STATUS_POSTFIX_ALLOW_FAILOVER = ".AllowFailover";
    /**
     * These postfixes go after an "HTTP.Status.<code>" name, as the comment above shows.
     */
    public static final String HTTP_STATUS_POSTFIX_IGNORE_FAILOVER = ".IgnoreFailover";
    
    /**
     * Inter-server communication outcomes, split by server and servlet. Each ends in "." for the
     * target name.
     */
    public static final String INTERSERVER_COMMUNICATION_SERVER_FAILURE = "InterServer.Communication.Failure.Server.";
    public static final String INTERSERVER_COMMUNICATION_SERVER_SUCCESS = "InterServer.Communication.Success.Server.";
    public static final String INTERSERVER_COMMUNICATION_SERVLET_FAILURE = "InterServer.Communication.Failure.Servlet.";
    public static final String INTERSERVER_COMMUNICATION_SERVLET_SUCCESS = "InterServer.Communication.Success.Servlet.";
    
    /**
     * Initialization state and location. startup writes INITIALIZED_STATE right after clearing the
     * table.
     */
    public static final String INITIALIZED_STATE = "Initialized.State";
    public static final String INITIALIZED_LOCATION = "Initialized.Location";
    
    // IPC Delay Time histogram
    public static final String IPC_DELAY_PREFIX = "IPC.DelayTime.";
    public static final int[] IPC_DELAY_HISTOGRAM_BOUNDARIES = {0, 500, 1000, 2000, 5000, 10000};
    /**
     * IPC delay buckets. A value of 1500 passes "< 2000" and is counted under "01000-02000".
     */
    public static final String[] IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES = {"00000-00500", "00500-01000", "01000-02000", "02000-05000", "05000-10000", "10000-Inf"};
    // Helpers - update when adding new values
    
    public static final String MAIL_TOSERVER_MOVE_TRASH_FAILURE = "Mail.ToServer.Move.Trash.Failure";
    /**
     * Outcomes of moving or deleting mail to trash on the server side.
     */
    public static final String MAIL_TOSERVER_MOVE_TRASH_SUCCESS = "Mail.ToServer.Move.Trash.Success";
    public static final String MAIL_TOSERVER_DELETE_TRASH_PREVENTED = "Mail.ToServer.Delete.Trash.Prevented";
    
    /**
     * Current and available memory figures for the C side, the Java heap and the HTTP Java heap.
     */
    public static final String MEMORY_C_CURRENT = "Memory.C.Current";
    public static final String MEMORY_JAVA_CURRENT = "Memory.Java.Current";
    public static final String MEMORY_JAVA_AVAILABLE = "Memory.Java.Available";
    public static final String MEMORY_JAVA_USED = "Memory.Java.Used";
    public static final String MEMORY_JAVA_FREE = "Memory.Java.Free";
    public static final String MEMORY_HTTP_JAVA_AVAILABLE = "Memory.Http.Java.Available";
    public static final String MEMORY_HTTP_JAVA_USED = "Memory.Http.Java.Used";
    public static final String MEMORY_HTTP_JAVA_FREE = "Memory.Http.Java.Free";
    
    /**
     * Monitor counters, plus a loop-time histogram whose stem is MONITOR_LOOPTIME_PREFIX.
     */
    public static final String MONITOR_USERS = "Monitor.Users";
    public static final String MONITOR_ENABLE = "Monitor.Enable";
    public static final String MONITOR_DISABLE = "Monitor.Disable";
    public static final String MONITOR_RETRY = "Monitor.Retry";
    public static final String MONITOR_LOOPTIME_PREFIX = "Monitor.LoopTime.";
    public static final int[] MONITOR_LOOPTIME_HISTOGRAM_BOUNDARIES = { 0, 4, 6, 10, 30, 60 };
    /**
     * A 5-unit loop passes "< 6" and is counted under "004-006". 60 or more goes to "060-Inf".
     */
    public static final String[] MONITOR_LOOPTIME_HISTOGRAM_BOUNDARIES_NAMES = { "000-004", "004-006", "006-010", "010-030", "030-060", "060-Inf" };
    
    public static final int[] MOVE_USER_TIME_HISTOGRAM_BOUNDARIES = { 0, 5, 15, 30, 60, 120, 180, 240 };
    /**
     * Eight names for eight boundaries. A value of 100 passes "< 120" and is counted under
     * "060-120".
     */
    public static final String[] MOVE_USER_TIME_HISTOGRAM_BOUNDARIES_NAMES = { "000-005", "005-015", "015-030", "030-060", "060-120", "120-180", "180-240", "240-Inf" };
    
    /**
     * User move counters, a location prefix and a time histogram stem.
     */
    public static final String MOVE_ATTEMPTED = "Move.Count.Attempted";
    public static final String MOVE_FAILED = "Move.Count.Failed";
    public static final String MOVE_SUCCEEDED_PENDING = "Move.Count.SucceededPending";
    public static final String MOVE_SUCCEEDED = "Move.Count.Succeeded";
    public static final String MOVE_TDS_ONLY = "Move.Count.TDSOnly";
    public static final String MOVE_REQUESTED = "Move.Count.Requested";
    public static final String MOVE_USERS_FOUND = "Move.Count.MovableUsersFound";
    public static final String MOVE_REMAINING = "Move.Count.Remaining";
    public static final String MOVE_SUBSCRIBERS = "Move.Count.Subscribers";
    public static final String MOVE_LOCATION_PREFIX = "Move.Location.";
    public static final String MOVE_TIMEHISTOGRAM_PREFIX = "Move.Time.Histogram";
    
    /**
     * Name lookup stems. Joined as prefix + a NAMELOOKUP_SOURCE_* value + postfix, the strings
     * give names such as "NameLookup.Source.Bind.Count", or ".Count.Retry" with the retry postfix.
     */
    public static final String NAMELOOKUP_TIMEHISTOGRAM_PREFIX = "NameLookup.Time.Histogram.";
    public static final String NAMELOOKUP_SOURCE_PREFIX = "NameLookup.Source.";
    public static final String NAMELOOKUP_SOURCE_POSTFIX = ".Count";
    public static final String NAMELOOKUP_SOURCE_RETRY_POSTFIX = ".Count.Retry";
    public static final String NAMELOOKUP_SOURCE_ACLMGR = "ACLMgr";
    public static final String NAMELOOKUP_SOURCE_ADDRESS_CONVERSION_CALENDAR_D2S = "AddressConversionCalendarD2S";
    public static final String NAMELOOKUP_SOURCE_ADDRESS_CONVERSION_CALENDAR_S2D = "AddressConversionCalendarS2D";
    public static final String NAMELOOKUP_SOURCE_ADDRESS_CONVERSION_CONTACTS_S2D = "AddressConversionContactsS2D";
    public static final String NAMELOOKUP_SOURCE_ADDRESS_CONVERSION_MAIL_D2S = "AddressConversionMailD2S";
    public static final String NAMELOOKUP_SOURCE_ADDRESS_CONVERSION_MAIL_S2D = "AddressConversionMailS2D";
    public static final String NAMELOOKUP_SOURCE_ALERTS = "Alerts";
    public static final String NAMELOOKUP_SOURCE_ATTACHMENT_HOOK = "AttachmentHook";
    public static final String NAMELOOKUP_SOURCE_ATTACHMENT_STREAMING = "AttachmentStreaming";
    public static final String NAMELOOKUP_SOURCE_ATTENDEE = "Attendee";
    public static final String NAMELOOKUP_SOURCE_ATTENDEE_OR_ROOM_INTERNET = "AttendeeOrRoomInternet";
    public static final String NAMELOOKUP_SOURCE_ATTENDEE_OR_ROOM_CANONICAL = "AttendeeOrRoomCanonical";
    public static final String NAMELOOKUP_SOURCE_BIND = "Bind";
    public static final String NAMELOOKUP_SOURCE_BODY_STREAMING = "BodyStreaming";
    public static final String NAMELOOKUP_SOURCE_BUSY_SIGNAL_EAS = "BusySignalEAS";
    public static final String NAMELOOKUP_SOURCE_BUSY_SIGNAL_RETRIEVE_ENCRYPTED = "BusySignalRetrieveEncrypted";
    public static final String NAMELOOKUP_SOURCE_BUSY_SIGNAL_SYNCML = "BusySignalSyncML";
    public static final String NAMELOOKUP_SOURCE_COMPARE_USER = "CompareUser";
    public static final String NAMELOOKUP_SOURCE_CORPORATE = "Corporate";
    public static final String NAMELOOKUP_SOURCE_DEVICE_APPROVAL = "DeviceApproval";
    public static final String NAMELOOKUP_SOURCE_DEVICE_PROFILE_GET_ITEM_ESTIMATE = "DeviceProfileGetItemEstimate";
    public static final String NAMELOOKUP_SOURCE_DEVICE_PROFILE_PUSH = "DeviceProfilePush";
    public static final String NAMELOOKUP_SOURCE_DEVICE_PROFILE_SETTINGS = "DeviceProfileSettings";
    public static final String NAMELOOKUP_SOURCE_DEVICE_SYNC_THREAD_COMPANION = "DeviceSyncCompanion";
    public static final String NAMELOOKUP_SOURCE_DEVICE_SYNC_THREAD_EAS = "DeviceSyncThreadEAS";
    public static final String NAMELOOKUP_SOURCE_DEVICE_SYNC_THREAD_SYNCML = "DeviceSyncThreadSyncML";
    public static final String NAMELOOKUP_SOURCE_EVENT_UPDATE_REJECTED = "EventUpdateRejected";
    public static final String NAMELOOKUP_SOURCE_FIND_USER_IN_ATTENDEES = "FindUserInAttendees";
    public static final String NAMELOOKUP_SOURCE_GATE_KEEPER_DUMP_USER = "GateKeeperDumpUser";
    public static final String NAMELOOKUP_SOURCE_GATE_KEEPER_PREFIX = "GateKeeper.";
    public static final String NAMELOOKUP_SOURCE_HAS_TRAVELER_POLICY = "HasTravelerPolicy";
    public static final String NAMELOOKUP_SOURCE_ICAL_RNR = "ICalRnR";
    public static final String NAMELOOKUP_SOURCE_ICAL_ORGANIZER = "ICalOrganizer";
    public static final String NAMELOOKUP_SOURCE_INTERNET_ADDRESS_COMPARE = "InternetAddressCompare";
    public static final String NAMELOOKUP_SOURCE_MAIL_RECIPIENTS = "MailRecipients";
    public static final String NAMELOOKUP_SOURCE_MAIL_RECIPIENTS_ENCRYPTED = "MailRecipientsEncrypted";
    public static final String NAMELOOKUP_SOURCE_MAIL_REPLICA_INFO = "MailReplicaInfo";
    public static final String NAMELOOKUP_SOURCE_MONITOR = "Monitor";
    public static final String NAMELOOKUP_SOURCE_NAMELOOKUP_TELL_COMMAND = "NameLookupTellCommand";
    public static final String NAMELOOKUP_SOURCE_NO_SYNC_MAPPING = "NoSyncMapping";
    public static final String NAMELOOKUP_SOURCE_NORMALIZE_USER = "NormalizeUser";
    public static final String NAMELOOKUP_SOURCE_NOTICE_MANAGER = "NoticeManager";
    public static final String NAMELOOKUP_SOURCE_NOTICE_FINALIZE = "NoticeFinalize";
    public static final String NAMELOOKUP_SOURCE_OUT_OF_OFFICE = "OutOfOffice";
    public static final String NAMELOOKUP_SOURCE_PERSON_FINALIZE = "PersonFinalize";
    public static final String NAMELOOKUP_SOURCE_PRIME_SYNC = "PrimeSync";
    public static final String NAMELOOKUP_SOURCE_PUSH_BOXER = "PushBoxer";
    public static final String NAMELOOKUP_SOURCE_PUSH_SMS = "PushSMS";
    public static final String NAMELOOKUP_SOURCE_PUSH_USER = "PushUser";
    public static final String NAMELOOKUP_SOURCE_RESOLVE_RECIPIENTS_GET_CERTIFICATE = "ResolveRecipientsGetCertificate";
    public static final String NAMELOOKUP_SOURCE_SERVER_NAME = "ServerName";
    public static final String NAMELOOKUP_SOURCE_SERVER_IP = "ServerIP";
    public static final String NAMELOOKUP_SOURCE_SETTINGS = "Settings";
    public static final String NAMELOOKUP_SOURCE_TELL = "Tell";
    public static final String NAMELOOKUP_SOURCE_TELLDBRECORDS_CHECK = "TellDBRecordsCheck";
    public static final String NAMELOOKUP_SOURCE_TPR = "TPR";
    public static final String NAMELOOKUP_SOURCE_TRAVELER_ACCESS = "TravelerAccess";
    public static final String NAMELOOKUP_SOURCE_TRAVELER_REPLICAS_STORE = "TravelerReplicasStore";
    public static final String NAMELOOKUP_SOURCE_UA_VALID_USER = "UAValidUser";
    public static final String NAMELOOKUP_SOURCE_UA_VALIDATE_LOGIN = "UAValidateLogin";
    public static final String NAMELOOKUP_SOURCE_UPDATE_POLICY = "UpdatePolicy";
    public static final String NAMELOOKUP_SOURCE_UPLOAD = "Upload";
    public static final String NAMELOOKUP_SOURCE_USER_CACHE_GET_PREFERENCES = "UserCacheGetPreferences";
    public static final String NAMELOOKUP_SOURCE_USER_EMAIL = "UserEmail";
    public static final String NAMELOOKUP_SOURCE_USER_RENAME = "UserRename";
    public static final String NAMELOOKUP_SOURCE_UTIL_CUSTOMER = "UtilCustomer";
    public static final String NAMELOOKUP_SOURCE_UTIL_POLICY = "UtilPolicy";
    public static final String NAMELOOKUP_SOURCE_UTIL_USER = "UtilUser";
    public static final String NAMELOOKUP_SOURCE_UTIL_VALIDATE_DEVICE = "UtilValidateDevice";
    public static final String NAMELOOKUP_SOURCE_VALID_USER = "ValidUser";
    public static final String NAMELOOKUP_SOURCE_VCARD = "VCARD";
    
    /**
     * "PID" is also entry 19 of nativeStatNames, so the name-based and index-based setters update
     * the same stat.
     */
    public static final String PID = "PID";    
    /**
     * PrimeSync counters. PRIMESYNC_COUNT_LARGE is also native index 27.
     */
    public static final String PRIMESYNC_COULD_NOT_FIND_FOLDER = "PrimeSync.Count.NoFolder";
    public static final String PRIMESYNC_COUNT_INQUEUE = "PrimeSync.Count.InQueue";
    public static final String PRIMESYNC_COUNT_CURRENT = "PrimeSync.Count.Current";
    public static final String PRIMESYNC_COUNT_LARGE = "PrimeSync.Count.Large";
    public static final String PRIMESYNC_COUNT_LARGE_USERS = "PrimeSync.Count.Large.Users";
    public static final String PRIMESYNC_COUNT_QUEUE_DEPTH_COUNT = "PrimeSync.Count.QueueDepthCount";
    /**
     * Histogram stem for document-count ranges. It is also native index 28, and
     * addToHistogram(int, long) uses the range arrays below for
     * NativeAccess.Stats_Index_PRIMESYNC_RANGE.
     */
    public static final String PRIMESYNC_COUNT_RANGE = "PrimeSync.Count.Range.";
    /**
     * The range histogram is reached through addToHistogram(int, long), which divides its argument
     * by 1000 before bucketing. A raw value of 75,000 becomes 75, fails "< 50", passes "< 100" and
     * is counted under "PrimeSync.Count.Range.00050-00100".
     */
    public static final int[] PRIMESYNC_COUNT_RANGE_BOUNDARIES = { 0, 50, 100, 500, 1000, 10000, 50000 };
    public static final String[] PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES = 
    	{ "00000-00050", "00050-00100", "00100-00500", "00500-01000", "01000-10000", "10000-50000", "50000-Inf" };
    public static final String PRIMESYNC_COUNT_PREFIX = "PrimeSync.Count.";
    /**
     * As with DeviceSync.Time., names under PRIMESYNC_TIME_PREFIX but outside
     * PRIMESYNC_TIMEHISTOGRAM_PREFIX are stored by addToStat as ".Milliseconds" and ".Days" pairs.
     */
    public static final String PRIMESYNC_TIME_PREFIX = "PrimeSync.Time.";
    public static final String PRIMESYNC_TIMEHISTOGRAM_PREFIX = "PrimeSync.Time.Histogram.";
    /**
     * First-sync totals by data type, per-user limits and currently running first syncs.
     */
    public static final String PRIMESYNC_FIRSTSYNCS_TOTAL = "PrimeSync.FirstSyncs.Total";
    public static final String PRIMESYNC_FIRSTSYNCS_CALENDAR = "PrimeSync.FirstSyncs.Calendar";
    public static final String PRIMESYNC_FIRSTSYNCS_CONTACTS = "PrimeSync.FirstSyncs.Contacts";
    public static final String PRIMESYNC_FIRSTSYNCS_FOLDER = "PrimeSync.FirstSyncs.Folder";
    public static final String PRIMESYNC_FIRSTSYNCS_JOURNAL = "PrimeSync.FirstSyncs.Journal";
    public static final String PRIMESYNC_FIRSTSYNCS_MAIL = "PrimeSync.FirstSyncs.Mail";
    public static final String PRIMESYNC_FIRSTSYNCS_TODO = "PrimeSync.FirstSyncs.ToDo";
    public static final String PRIMESYNC_LIMIT_USER_TOTAL = "PrimeSync.Limit.User.Total";
    public static final String PRIMESYNC_LIMIT_USER_CALENDAR = "PrimeSync.Limit.User.Calendar";
    public static final String PRIMESYNC_LIMIT_USER_MAIL = "PrimeSync.Limit.User.Mail";
    public static final String PRIMESYNC_RUNNING_FIRSTSYNCS_TOTAL = "PrimeSync.Running.FirstSyncs.Total";
    public static final String PRIMESYNC_RUNNING_FIRSTSYNCS_HTMO = "PrimeSync.Running.FirstSyncs.HTMO";
    
    // Push statistics
    public static final String PUSH_USERS_TOTAL = "Push.Users.Total";
    /**
     * Push user and device totals and online counts, split by push transport.
     */
    public static final String PUSH_USERS_ONLINE = "Push.Users.Online";
    public static final String PUSH_DEVICES_TOTAL = "Push.Devices.Total";
    public static final String PUSH_DEVICES_ONLINE = "Push.Devices.Online";
    public static final String PUSH_DEVICES_ACTIVE_SYNC = "Push.Devices.ActiveSync";
    public static final String PUSH_DEVICES_HTTP = "Push.Devices.HTTP";
    public static final String PUSH_DEVICES_SMS = "Push.Devices.SMS";

 // Devices
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_APPLE_TODO_PRODUCTION = "Push.Devices.Manufacturer.APNS.Apple.ToDo.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_APPLE_VERSE_CITRIX_PRODUCTION = "Push.Devices.Manufacturer.APNS.Apple.Verse.Citrix.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_APPLE_VERSE_IBM_PRODUCTION = "Push.Devices.Manufacturer.APNS.Apple.Verse.IBM.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_MAAS360_DEVELOPMENT = "Push.Devices.Manufacturer.APNS.MaaS360.Development";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_MAAS360_PRODUCTION = "Push.Devices.Manufacturer.APNS.MaaS360.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_THIRD_PARTY_DEVELOPMENT = "Push.Devices.Manufacturer.APNS.ThirdParty.Development";
    public static final String PUSH_DEVICES_MANUFACTURER_APNS_THIRD_PARTY_PRODUCTION = "Push.Devices.Manufacturer.APNS.ThirdParty.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_FCM = "Push.Devices.Manufacturer.FCM";
    public static final String PUSH_DEVICES_MANUFACTURER_MPNS_MAAS360_DEVELOPMENT = "Push.Devices.Manufacturer.MPNS.MaaS360.Development";
    public static final String PUSH_DEVICES_MANUFACTURER_MPNS_MAAS360_PRODUCTION = "Push.Devices.Manufacturer.MPNS.MaaS360.Production";
    public static final String PUSH_DEVICES_MANUFACTURER_MPNS_MICROSOFT_DEVELOPMENT = "Push.Devices.Manufacturer.MPNS.Microsoft.Development";
    public static final String PUSH_DEVICES_MANUFACTURER_MPNS_MICROSOFT_PRODUCTION = "Push.Devices.Manufacturer.MPNS.Microsoft.Production";
    /**
     * TCP push devices, connected counts per transport, and sent and received counts per
     * transport.
     */
    public static final String PUSH_DEVICES_TCP = "Push.Devices.TCP";
    public static final String PUSH_DEVICES_CONNECTED_ACTIVE_SYNC = "Push.Devices.ActiveSync.Connected";
    public static final String PUSH_DEVICES_CONNECTED_HTTP = "Push.Devices.HTTP.Connected";
    public static final String PUSH_DEVICES_CONNECTED_TCP = "Push.Devices.TCP.Connected";
    public static final String PUSH_SENT_ACTIVE_SYNC = "Push.Sent.ActiveSync";
    public static final String PUSH_RECEIVED_ACTIVE_SYNC = "Push.Received.ActiveSync";
    public static final String PUSH_SENT_HTTP = "Push.Sent.HTTP";
    public static final String PUSH_RECEIVED_HTTP = "Push.Received.HTTP";
    public static final String PUSH_SENT_SMS = "Push.Sent.SMS";
    public static final String PUSH_SENT_TCP = "Push.Sent.TCP";
    public static final String PUSH_RECEIVED_TCP = "Push.Received.TCP";
    
    // Manufacturer
    public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_TODO_PRODUCTION = "Push.Sent.Manufacturer.APNS.Apple.ToDo.Production";
    /**
     * Sent counts per push channel. The ProductionSandbox variants are separate names from
     * Production.
     */
    public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_TODO_PRODUCTION_SANDBOX = "Push.Sent.Manufacturer.APNS.Apple.ToDo.ProductionSandbox";
    public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_VERSE_CITRIX_PRODUCTION = "Push.Sent.Manufacturer.APNS.Apple.Verse.Citrix.Production";
   public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX = "Push.Sent.Manufacturer.APNS.Apple.Verse.Citrix.ProductionSandbox";
    public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_VERSE_IBM_PRODUCTION = "Push.Sent.Manufacturer.APNS.Apple.Verse.IBM.Production";
    public static final String PUSH_SENT_MANUFACTURER_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX = "Push.Sent.Manufacturer.APNS.Apple.Verse.IBM.ProductionSandbox";
    public static final String PUSH_SENT_MANUFACTURER_APNS_MAAS360_DEVELOPMENT = "Push.Sent.Manufacturer.APNS.MaaS360.Development";
    public static final String PUSH_SENT_MANUFACTURER_APNS_MAAS360_PRODUCTION = "Push.Sent.Manufacturer.APNS.MaaS360.Production";
    public static final String PUSH_SENT_MANUFACTURER_APNS_THIRD_PARTY_DEVELOPMENT = "Push.Sent.Manufacturer.APNS.ThirdParty.Development";
    public static final String PUSH_SENT_MANUFACTURER_APNS_THIRD_PARTY_PRODUCTION = "Push.Sent.Manufacturer.APNS.ThirdParty.Production";
    public static final String PUSH_SENT_MANUFACTURER_FCM = "Push.Sent.Manufacturer.FCM";
    
    // Boxer
    public static final String PUSH_SENT_BOXER = "Push.Sent.Boxer";
    
    /**
     * Queue lock and QREP names. The QREP constants are prefixes for a caller-supplied segment.
     */
    public static final String QLOCK_BROKEN = "QLock.Broken";
    public static final String QREP_CAP_QDEPTH_PREFIX = "QREP.CAP.MQMESSAGES.";
    public static final String QREP_CAP_TRANSPUB_PREFIX = "QREP.CAP.TRANSPUBLISHED.";
    public static final String QREP_CAP_QFULLERRORS_PREFIX = "QREP.CAP.QFULLERRORS.";
    public static final String QREP_APPLY_LATENCY_PREFIX = "QREP.APPLY.LATENCY.";
    
    /**
     * Reap counters, named by object (device or user) and by the process that did the reaping.
     */
    public static final String REAP_DEVICE_ADMINDATA = "Reap.Device.AdminData";
    public static final String REAP_DEVICE_DELETEUSERPROCESS = "Reap.Device.DeleteUserProcess";
    public static final String REAP_DEVICE_CHANGEDEVICEID = "Reap.Device.ChangeDeviceId";
    public static final String REAP_DEVICE_STATECONTROLLER = "Reap.Device.StateController";
    public static final String REAP_USER_ADMINDATA = "Reap.User.AdminData";
    public static final String REAP_USER_DELETEUSERCLEANUP = "Reap.User.DeleteUserCleanup";
    public static final String REAP_USER_DELETEUSERPROCESS = "Reap.User.DeleteUserProcess";
    public static final String REAP_USER_DUMPUSER = "Reap.User.DumpUser";
    public static final String REAP_USER_INVALIDUSER = "Reap.User.InvalidUser";
    public static final String REAP_USER_SHOWUSER = "Reap.User.ShowUser";
    public static final String REAP_USER_STATECONTROLLER = "Reap.User.StateController";
    public static final String REAP_USER_TPR = "Reap.User.TPR";
    
    /**
     * Request mismatch counters, named by what disagreed.
     */
    public static final String REQUEST_MISMATCHID_BSS_HEADERS = "Request.MismatchID.BSSHeaders";
    public static final String REQUEST_MISMATCHID_BSS_USER = "Request.MismatchID.BSSUser";
    public static final String REQUEST_MISMATCHID_HEADERS_USER = "Request.MismatchID.HeadersUser";
    public static final String REQUEST_MISMATCHID_USER = "Request.MismatchID.User";
    public static final String REQUEST_MISMATCHID_NOT_ENOUGH_INFO = "Request.MismatchID.NotEnoughInfo";
    public static final String REQUEST_MISMATCHSITE = "Request.MismatchSite";
    
    /**
     * Duplicate send-mail detection prefixes, by hash and by client ID.
     */
    public static final String SENDMAIL_DUPLICATEHASH_PREFIX = "SendMail.DuplicateHash.";
    public static final String SENDMAIL_DUPLICATECLIENTID_PREFIX = "SendMail.DuplicateClientID.";
    
    public static final String SEARCH_TIMEHISTOGRAM_PREFIX = "Search.Time.Histogram.";
    
    public static final String SERVLET_WRITE_TIME_HISTOGRAM = "Servlet.Write.Time.Histogram.";

    /**
     * Per-component yellow and red counts are prefixes. The state, severity, yellow and red
     * entries are single stats.
     */
    public static final String STATUS_COUNT_YELLOW = "Status.Count.Yellow.";
    public static final String STATUS_COUNT_RED = "Status.Count.Red.";
    public static final String STATUS_STATE = "Status.State";
    public static final String STATUS_STATE_SEVERITY = "Status.State.Severity";
    public static final String STATUS_STATE_YELLOW = "Status.State.Yellow";
    public static final String STATUS_STATE_RED = "Status.State.Red";

    /**
     * Heartbeat counts per push channel. These mirror the Push.Sent manufacturer names under
     * "SyncHeartbeat.".
     */
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_TODO_PRODUCTION = "SyncHeartbeat.Manufacturer.APNS.Apple.ToDo.Production";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_TODO_PRODUCTION_SANDBOX = "SyncHeartbeat.Manufacturer.APNS.Apple.ToDo.ProductionSandbox";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_VERSE_CITRIX_PRODUCTION = "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.Citrix.Production";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX = "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.Citrix.ProductionSandbox";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_VERSE_IBM_PRODUCTION = "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.IBM.Production";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX = "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.IBM.ProductionSandbox";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_MAAS360_DEVELOPMENT = "SyncHeartbeat.Manufacturer.APNS.MaaS360.Development";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_MAAS360_PRODUCTION = "SyncHeartbeat.Manufacturer.APNS.MaaS360.Production";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_THIRD_PARTY_DEVELOPMENT = "SyncHeartbeat.Manufacturer.APNS.ThirdParty.Development";
    public static final String SYNC_HEARTBEAT_MANUFACTURER_APNS_THIRD_PARTY_PRODUCTION = "SyncHeartbeat.Manufacturer.APNS.ThirdParty.Production";
    
    /**
     * Histogram stem for how far a sync object's time runs ahead.
     */
    public static final String SYNC_OBJECT_TIME_AHEAD_HISTOGRAM_PREFIX = "SyncObj.TimeAhead.Histogram.";
        
    public static final String TELL_COMMAND_PREFIX = "TellCommand.";
    /**
     * Tell command prefix, plus one fixed bind check-site counter.
     */
    public static final String TELL_COMMAND_BIND_CHECKSITE_MOVED = "TellCommand.Bind.CheckSite.Moved";
    
    // ThreadPool stats
    public static final String THREADPOOL_DELAY_PREFIX = "ThreadPool.GetThreadDelayTime.";
    public static final int[] THREADPOOL_DELAY_HISTOGRAM_BOUNDARIES = {0, 2, 5, 10};
    /**
     * Thread pool delay buckets. A value of 3 passes "< 5" and is counted under "02-05".
     */
    public static final String[] THREADPOOL_DELAY_HISTOGRAM_BOUNDARIES_NAMES = {"00-02", "02-05", "05-10", "10-Inf"};
    // Helpers - update when adding new values
    public static final String THREADPOOL_COUNT_MAX_PREFIX = "ThreadPool.Count.Max.";
    /**
     * Max-thread stats take a pool segment after the prefix and then one of these postfixes.
     * Current counts take only the pool segment.
     */
    public static final String THREADPOOL_COUNT_MAX_POSTFIX_COUNT = ".Count";
    public static final String THREADPOOL_COUNT_MAX_POSTFIX_TIME = ".Time";
    public static final String THREADPOOL_COUNT_CURRENT_PREFIX = "ThreadPool.Count.Current.";
    
    // TPR Stat
    public static final String TPR_UPLOAD = "TPR.Upload.Total";
    /**
     * Upload total, and a per-kind prefix to be followed by a segment and the .Auto or .Manual
     * suffix.
     */
    public static final String TPR_UPLOAD_PREFIX = "TPR.Upload.";
    public static final String TPR_UPLOAD_SUFFIX_AUTO = ".Auto";
    public static final String TPR_UPLOAD_SUFFIX_MANUAL = ".Manual";

    /**
     * Assertion failure and assertion exception counters.
     */
    public static final String TSS_ASSERT_FAILED = "TSS.Assert.Failed";
    public static final String TSS_ASSERT_EXCEPTION = "TSS.Assert.Exception";
    
    /**
     * User cache hit and miss counters, one of each for every looked-up attribute.
     */
    public static final String USER_CACHE_HIT_ACCOUNTID = "UserCache.Hit.AccountId";
    public static final String USER_CACHE_HIT_DEVICEID = "UserCache.Hit.DeviceId";
    public static final String USER_CACHE_HIT_DEVICENAME = "UserCache.Hit.DeviceName";
    public static final String USER_CACHE_HIT_DEVICETYPE = "UserCache.Hit.DeviceType";
    public static final String USER_CACHE_HIT_MAILREPLICA = "UserCache.Hit.MailReplica";
    public static final String USER_CACHE_HIT_SYNCPROTOCOLVERSION = "UserCache.Hit.SyncProtocolVersion";
    public static final String USER_CACHE_HIT_USERNAME = "UserCache.Hit.UserName";
    public static final String USER_CACHE_MISS_ACCOUNTID = "UserCache.Miss.AccountId";
    public static final String USER_CACHE_MISS_DEVICEID = "UserCache.Miss.DeviceId";
    public static final String USER_CACHE_MISS_DEVICENAME = "UserCache.Miss.DeviceName";
    public static final String USER_CACHE_MISS_DEVICETYPE = "UserCache.Miss.DeviceType";
    public static final String USER_CACHE_MISS_MAILREPLICA = "UserCache.Miss.MailReplica";
    public static final String USER_CACHE_MISS_SYNCPROTOCOLVERSION = "UserCache.Miss.SyncProtocolVersion";
    public static final String USER_CACHE_MISS_USERNAME = "UserCache.Miss.UserName";
    
    /**
     * Same string as STAT_VERSION. setStaticStats writes this one and the build number after a
     * full clear.
     */
    public static final String VERSION = "Version";
    public static final String VERSION_BUILD_NUMBER = "Version.BuildNumber";
    
    /**
     * Via stats take a caller-supplied segment between the prefix and ".Total".
     */
    public static final String VIA_PREFIX = "Via.";
    public static final String VIA_POSTFIX_TOTAL = ".Total";
        
    // Define maps and structures to manage stats ====================================================================
    private static final Stats instance = new Stats();
    /**
     * The in-memory stat table, keyed by names already passed through getSafeName. The map object
     * is also the monitor for statsModified and isFlushRunning, so any code that touches them must
     * synchronize on statsMap.
     */
    private static final Map<String, StatValue> statsMap = new HashMap<String, StatValue>();
    /**
     * Names changed since the last flush. Every setter adds to it, and flushToDomino drains it. A
     * name appears at most once, however many times it changed.
     */
    private static final Set<String> statsModified = new HashSet<String>();
    
    /**
     * Set while a flush is writing. In the unsynchronized mode a second flusher that sees it set
     * skips its turn instead of starting an overlapping write.
     */
    private static boolean isFlushRunning = false;
    
    /**
     * Position in this list is the native stat index used by setStat(int, int), inc(int, int) and
     * addToHistogram(int, long). The static block at the end fills it.
     */
    static final List<String> nativeStatNames = new ArrayList<String>();
    
    // End of Static Stats ==============================================================================================
    
    private Stats() {
		
	}
    
    /**
     * Initializes the stats. On a server the stats are cleared and the
     * initialization state is set.
     */
    public static void startup(boolean isServer) {   	
    	// Entering and exiting trace calls run only when FINEST logging is enabled. The numeric
    	// arguments are passed through as given.
    	if (XLog.isLoggable(XLog.FINEST)) {
        	XLog.zIMPLentering("com.pelrara.sync.util", "Stats", "startup",
                    1915, 0);
    	}
    	// Built before anything else so that names written from here on are sanitized. When the
    	// configured regex is empty there is no pattern, and getSafeName only truncates.
    	patternDisallowedCharacters = ("".equals(Configuration.NTS_STATS_DISALLOWED_CHARACTERS_REGEX_EXT.getString()))
    		? null
    		: ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_DISALLOWED_CHARACTERS_REGEX_EXT, true);
    	// Only a server clears the table. clear(null) also re-seeds the version stats, and
    	// INITIALIZED_STATE is then written so that it is not wiped by the clear.
    	if (isServer) {
    		// Clear statistics
    		clear(null);
    		// Set the initialization state before any other stat updates
    		Stats.setStat(Stats.INITIALIZED_STATE, 41);
    		// Indicate that stats can be interpreted at this point, at least to the level of startup
    		MainTaskUtil.setInitializationStatusMessage(null, true);
    	}
	    // Set last, so flushToDomino stays a no-op until the pattern and the initial stats are in
	    // place.
	    bStarted = true;
    	if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLexiting("com.pelrara.sync.util", "Stats", "startup",
                    1933, 0);
    	}
    }

    /**
     * Called by Traveler shutdown to perform final stats cleanup
     * @param msTimeToWait total time for shutdown callbacks
     */
    public static void shutdown(long msTimeToWait) {
    	long timeStart = 0;

    	if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLentering("com.pelrara.sync.util", "Stats", "shutdown",
                   1938, 0, "Wait up to " + msTimeToWait + "ms");
    	}
    	// Start time for the trace message. The flush itself does not look at msTimeToWait.
    	timeStart = System.currentTimeMillis();
        // Final push of pending changes. It has to run before bStarted is cleared, because
        // flushToDomino does nothing once the flag is false.
        flushToDomino();
        bStarted = false;
    	if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLexiting("com.pelrara.sync.util", "Stats", "shutdown",
                   1942, 0, "Wait up to " + msTimeToWait + "ms",
                   "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }
    
    /**
     * Flushes the stats to Domino and reschedules the alarm when a refresh time is configured
     */
    public void alarmCallback() {
        // Exceptions are logged instead of rethrown, so a failing flush still reaches the finally
        // block and the alarm is re-armed.
        try {
            flushToDomino();
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "alarmCallback",
                        1955, 0, e);
            }
        } finally {
            // Re-arms on every run, which makes the alarm periodic. With a refresh time of zero or
            // less this callback is not scheduled again.
            if (0 < Configuration.NTS_STATS_REFRESH_TIME.getInt()) {
                WallClock.getInstance().addAlarm(ALARM_NAME,
                        Configuration.NTS_STATS_REFRESH_TIME.getInt(), instance);  
            }
        }
    }
    
    /**
     * Called when the alarm is shut down.
     */
    public void alarmShutdown() {
    }
    
    /**
     * Flush stats to Domino
     */
    public static void flushToDomino() {
    	// Elapsed time is compared at the end against half the refresh interval.
    	long timeStart = System.currentTimeMillis();
		int numStatsFlushed = 0;
		try {		
			// Both conditions must hold. Before startup, after shutdown, or while native access is
			// not initialized, the method only logs timing and returns.
			if (bStarted && 
			    Dispatch.getNativeAccess().isInitialized()) {
		        // Need to init threads here even though the previous condition account for this
				Dispatch.getDispatchThreadData().ensureNotesThreadInited();
				// In synchronized mode the whole write loop runs under the statsMap lock, so no
				// stat can change mid-flush. Updaters block until the native writes finish.
				if (Configuration.NTS_STATS_REFRESH_SYNCHRONIZED.getBoolean()) {
					synchronized(statsMap) {
						try {
							// Set under the lock. The finally block resets it even if a statUpdate
							// call throws.
							isFlushRunning = true;
							for (String name : statsModified) {
								// getStat re-takes the statsMap monitor, which this thread already
								// holds, and returns the map's own StatValue.
								StatValue statValue = getStat(name);
								if (null == Dispatch.getNativeAccess()) {
									if (XLog.isLoggable(XLog.FINEST)) {
								        XLog.zIMPLfinest("com.pelrara.sync.util", "Stats", "flushToDomino",
								        		2009, 0, "Stat " + name + "=" + statValue);
								    }
								}
								else {
									// Written with the fixed facility name and a zero short
									// argument.
									Dispatch.getNativeAccess().statUpdate(FACILITY_TRAVELER, name, (short)0, statValue);
								}
							}
							// Counted and cleared only after every write has succeeded. If a write
							// throws, the set is left intact and the same names are tried again on
							// the next flush.
							numStatsFlushed = statsModified.size();
							statsModified.clear();
						}
						finally {
							// if any other error happens don't do more cache work
							isFlushRunning = false;
						}
					}
				}
				else {
					// Allow new stats to be written to the hashMap while we're flushing to Domino
					Map<String, StatValue> statsModifiedClone = null;
					try {
						// Minimially block on statsMap object to create a clone of statsModified
						synchronized(statsMap) {
							// Only one flush copies at a time, and there is nothing to do when no
							// stat changed. In either case statsModifiedClone stays null.
							if (!isFlushRunning && !statsModified.isEmpty()) {
								isFlushRunning = true;
								// The copy holds each entry's clone() result, so the write loop
								// below uses those objects and never reads the shared map outside
								// the lock.
								statsModifiedClone = new HashMap<String, StatValue>();
								for (String name : statsModified) {
									statsModifiedClone.put(name, getStat(name).clone());
								}
								// Cleared as soon as the copy is taken. Stats changed while the
								// writes below run are recorded afresh and go out on the next
								// flush.
								numStatsFlushed = statsModified.size();
	    						statsModified.clear();
							}
						}
						// Writes happen outside the lock, so other threads can keep updating stats
						// during slow native calls.
						if (null != statsModifiedClone && !statsModifiedClone.isEmpty()) {
							// Once cloned, flush the stats to Domino while other threads can update the cache
							for (String name : statsModifiedClone.keySet()) {
								StatValue statValue = statsModifiedClone.get(name);
								if (null == Dispatch.getNativeAccess()) {
									if (XLog.isLoggable(XLog.FINEST)) {
								        XLog.zIMPLfinest("com.pelrara.sync.util", "Stats", "flushToDomino",
								        		2055, 0, "Stat " + name + "=" + statValue);
								    }
								}
								else {
									Dispatch.getNativeAccess().statUpdate(FACILITY_TRAVELER, name, (short)0, statValue);
								}
							}
						}
					}
					finally {
						// Only the flusher that set isFlushRunning resets it. A caller that
						// skipped because another flush was running leaves the flag alone.
						if (null != statsModifiedClone) {
							synchronized(statsMap) {
								isFlushRunning = false;
							}
						}
					}
				}
			}
		} 
		catch(Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "flushToDomino", 2080, 0, e);
			}
		}

		// NTS_STATS_REFRESH_TIME is treated as seconds: with 60 the limit is (60 / 2) * 1000 =
		// 30,000 ms. Integer division rounds down, so with 5 the limit is 2,000 ms.
		if ((System.currentTimeMillis() - timeStart) > ((Configuration.NTS_STATS_REFRESH_TIME.getLong() / 2) * 1000)) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "flushToDomino", 2085, 0, 
						"Flushing the stats to Domino took " + (System.currentTimeMillis() - timeStart) + "ms indicating a Domino performance issue " +
						"(probably a Domino semaphore issue).");
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "Stats", "flushToDomino",
	        		2089, 0, "number flushed=" + numStatsFlushed, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
	    }
	}
	    
    /**
     * Assigned in startup from configuration. It stays null when no regex is configured, and
     * getSafeName then skips the replacement.
     */
    static private Pattern patternDisallowedCharacters = null;

    /**
     * Converts <CODE>_name</CODE> to a safe name for Domino native objects
     * @param _name stat name
     * @return <CODE>_name</CODE> truncated to the maximum stat name length, with disallowed 
     * characters converted.
     */
    protected static String getSafeName(String _name) {
    	// If the name is too long, it will be truncated to 254 bytes due to the API defintion. Trim it down.
        String name = (_name.length() > STAT_NAME_MAX_LENGTH)?_name.substring(0, STAT_NAME_MAX_LENGTH):_name;
        // Every match of the configured pattern becomes "-". For example, if the pattern matched
        // spaces, "Via.My Proxy.Total" would become "Via.My-Proxy.Total". Truncation happens
        // first, so the result is at most 245 characters unless the replacement is longer than
        // what it replaces.
        if (null != patternDisallowedCharacters) {
        	name = patternDisallowedCharacters.matcher(name).replaceAll("-");
        }
        return name;
    }

    /**
     * Returns the stat value maintained by Stats, or an empty value if the stat is not found
     * @param name stat name
     * @return stat value
     */    
    public static StatValue getStat(String name) {
        // The lookup takes the map lock only for the get.
        StatValue statValue = null;        
        // Make re-entrant for single thread access
        synchronized(statsMap) {
            // The name is looked up as given, without getSafeName. It matches only if the caller
            // passes a name already in the stored form.
            statValue = statsMap.get(name);
        }
        // Missing stats come back as a fresh StatValue(null) that is not put into the map. Callers
        // such as the rollover code in addToStat then read it as a current value.
        if (null == statValue) {
            statValue = new StatValue(null);
        }
        return statValue;
    }

    /**
     * Gets all stats in the stats map that start with keyName
     * @param keyName The prefix for the stats that we want to get
     * @return A map of all the stat names and values that start with the keyName prefix
     */
    public static Map<String, StatValue> getStats(String keyName) {
        // Always returns a new map, so the caller can change it without touching statsMap. A null
        // prefix gives an empty map.
        Map<String, StatValue> retStats = new HashMap<String, StatValue>();
        if (null != keyName) {
            // Make re-entrant for single thread access
            synchronized(statsMap) {
                Set<String> keys = statsMap.keySet();
                Iterator<String> keysIter = keys.iterator();
                while(keysIter.hasNext()) {
                    String key = keysIter.next();
                    // A plain case-sensitive prefix test. The values put into the result are the
                    // same StatValue objects the table holds.
                    if (null != key && key.startsWith(keyName)) {
                        retStats.put(key, statsMap.get(key));
                    }
                }
            }
        }

        return retStats; 
    }

    
    /**
     * Core numeric writer used by every numeric setter and incrementer. With bAdd it adds value to
     * an existing entry, otherwise it overwrites the entry. The name is sanitized here as well as
     * in addToStat.
     */
    protected static void setStat(String name, long value, boolean bAdd, boolean isAllowedToBeNegative) {
    	String _name = getSafeName(name);
        // Make re-entrant for single thread access
    	synchronized(statsMap) {
    		StatValue existingValue = statsMap.get(_name);
    		// The first write for a name stores the value as given, whether bAdd is set or not.
    		if (null == existingValue) {
    			// Only insert new values into map if they won't be counted as negative
    			if ((0 > value) && (!isAllowedToBeNegative)) {
    				// A negative first value is dropped when negatives are not allowed. The name
    				// is not added to statsModified either, so dec on an absent stat creates
    				// nothing.
    				return;
    			}
    			statsMap.put(_name, new StatValue(value));
    		}
    		else if (bAdd) {
    			// How the sum treats a result below zero when negatives are not allowed is left to
    			// StatValue.addValue.
    			existingValue.addValue(value, isAllowedToBeNegative);
    		}
    		else {
    			existingValue.setValue(value);
    		}
            // Reached on both the insert path and the update path, so the next flush pushes this
            // name.
            statsModified.add(_name);
    	}
    }

    /**
     * Set the string stat value to <CODE>strValue</CODE>, overwriting any previous value.
     * The internal map of stats maintained by Stats is always updated. 
     * Any differences between that map and the corresponding
     * value in the Domino statsTable is resolved every <CODE>Configuration.NTS_STATS_REFRESH_TIME</CODE>
     * seconds.
     * @param name stat name
     * @param strValue stat value
     */
    public static void setStat(String name, String strValue) {
    	// String stats always replace the whole entry. There is no add form and no negative check.
    	String _name = getSafeName(name);
        // Make re-entrant for single thread access
        synchronized(statsMap) {
            statsMap.put(_name, new StatValue(strValue));
            statsModified.add(_name);
        }
    }

    /**
     * Set the stat value to <CODE>value</CODE>, overwriting any previous value.
     * The internal map of stats maintained by Stats is always updated. 
     * Any differences between that map and the corresponding
     * value in the Domino statsTable is resolved every <CODE>Configuration.NTS_STATS_REFRESH_TIME</CODE>
     * seconds.
     * @param name stat name
     * @param value stat bvalue
     */
    public static void setStat(String name, long value) {
    	// Overwrites, and allows negatives, so any value, including a negative one, is stored.
    	setStat(name, value, false, true);
    }

    /**
     * Set the stat value to <CODE>value</CODE>, overwriting any previous value.
     * The internal map of stats maintained by Stats is always updated. 
     * Any differences between that map and the corresponding
     * value in the Domino statsTable is resolved every <CODE>Configuration.NTS_STATS_REFRESH_TIME</CODE>
     * seconds.
     * @param name stat name
     * @param value stat bvalue
     */
    public static void setStat(String name, int value) {
    	// Same as the long overload. The int value is widened to long.
    	setStat(name, value, false, true);
    }

    /**
     * Set the value of the native stat at <CODE>cNameIndex</CODE> to <CODE>newValue</CODE>, overwriting any previous value.
     * @param cNameIndex native stat index
     * @param newValue stat value
     */
    public static void setStat(int cNameIndex, int newValue) {
    	// Index-based form for native stats. Indices that NativeAccess.isValidIndex rejects are
    	// ignored without any log.
    	if (NativeAccess.isValidIndex(cNameIndex)) {
    		setStat(nativeStatNames.get(cNameIndex), newValue);
    	}
    }

    /**
     * Increments the specified statistic by one.
     * If <code>name</code> is not in the stat table, add it with a value of 1.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative, 
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call 
     * <CODE>Stats.setStat()</CODE> with a value of one (1).
     * @param name stat name
     */
    public static void inc(String name) {
    	// Goes through addToStat(name, 1), which allows negatives, so the rollover rules for byte
    	// and time names apply here too.
    	addToStat(name, 1);
    	// The extension manager is told about the increment after the stat table is updated.
    	StatsExtensionManager.getInstance().handleStatInc(name, 1);
    }

    /**
     * Increments the specified statistic and increments the device specific variant of that statistic based on the specified
     * device client type. The device specific variant of the specified statistic is the specified statistic followed by the
     * specified device client type's stat suffix.
     * If <i>name</i> or its device suffix variant are not in the stat table, add it with a value of 1.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative,
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call
     * <CODE>Stats.setStat()</CODE> with a value of one (1).
     * @param name - the name of the stat to increment
     * @param deviceType - the device type for whom the stat should be incremented
     */
    public static void inc(String name, DeviceType deviceType) {
    	// The base name is always incremented and reported to the extension manager. The
    	// device-suffixed variant below is only written to the table and is not reported.
    	addToStat(name, 1);
    	StatsExtensionManager.getInstance().handleStatInc(name, 1);
    	// Skipped for a null device type and for prime-sync or unrecognized devices. Otherwise
    	// "DeviceSync.Count" with suffix "android" also increments "DeviceSync.Count.android".
    	if (deviceType != null && !deviceType.isPrimeSyncDevice() && !deviceType.isUnrecognizedDevice()) {
    		addToStat(name + "." + deviceType.getStatSuffix(), 1);
    	}
    }

    /**
     * Increments the specified statistic by incrementValue.
     * If <code>cNameIndex</code> is not in the stat table, add it with a value of incrementValue.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative, 
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call 
     * <CODE>Stats.setStat()</CODE>.
     * @param cNameIndex stat name
     * @param incrementValue how much to increment the stat
     */
    public static void inc(int cNameIndex, int incrementValue) {
    	// Unlike inc(String), this path disallows negatives, so a negative increment on an absent
    	// stat creates nothing.
    	if (NativeAccess.isValidIndex(cNameIndex)) {
    		addToStat(nativeStatNames.get(cNameIndex), incrementValue, false);
    		StatsExtensionManager.getInstance().handleStatInc(nativeStatNames.get(cNameIndex), incrementValue);
    	}
    }
    
    /**
     * Decrements the specified statistic by one.
     * If <code>name</code> is not in the stat table, nothing will occur.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.
     * @param name stat name
     */
    public static void dec(String name) {
    	// An absent stat stays absent, because the -1 would be a negative first value and
    	// negatives are not allowed.
    	addToStat(name, -1, false);
    }

    /**
     * Decrements the specified statistic by one.  If isAllowedToBeNegative is true then allow the stat to go negative otherwise
     *  stop at zero.
     * If <code>name</code> is not in the stat table, nothing will occur unless isAllowedToBeNegative is true.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.
     * @param name stat name
     */
    public static void dec(String name, boolean isAllowedToBeNegative) {
    	// With isAllowedToBeNegative true, a missing stat is created at -1.
    	addToStat(name, -1, isAllowedToBeNegative);
    }

    /**
     * Increments the specified statistic by value.
     * If <code>name</code> is not in the stat table, add it specifying value.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative, 
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call 
     * <CODE>Stats.setStat()</CODE> with a value of one (1).
     * @param name stat name
     */
    public static void addToStat(String name, int value) {
    	// Delegates with negatives allowed, so a negative value on an absent stat creates it with
    	// that negative value.
    	addToStat(name, value, true);
    }
    
    /**
     * Increments the specified statistic by value and increments the device specific variant of that statistic based on the
     * specified device client type. The device specific variant of the specified statistic is the specified statistic followed
     * by the specified device client type's stat suffix.
     * If <i>name</i> or its device suffix variant are not in the stat table, add it specifying value.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative,
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call
     * <CODE>Stats.setStat()</CODE> with a value of one (1).
     */
    public static void addToStat(String name, int value, DeviceType deviceType) {
        // Same device rule as inc(String, DeviceType). The suffixed name is built before
        // sanitizing, so both names go through getSafeName separately.
        addToStat(name, value, true);
        if (deviceType != null && !deviceType.isPrimeSyncDevice() && !deviceType.isUnrecognizedDevice()) {
        	addToStat(name + "." + deviceType.getStatSuffix(), value, true);
        }
    }
    
    /**
     * Increments the specified statistic by value.
     * Note that stats incrementing must be synchronized, which can cause a degradation in performance.
     * Only call this API when you can tolerate a performance degradation.  As an alternative, 
     * if you know a staitstic should be zero, but you want to be able to see a non-zero value, call 
     * <CODE>Stats.setStat()</CODE> with a value of one (1).
     * @param name stat name
     */
    public static void addToStat(String name, int value, boolean isAllowedToBeNegative) {
    	// A null name is ignored instead of failing in getSafeName.
    	if (null == name) return;
    	String _name = getSafeName(name);
    	
		// Roll byte counts over into GB and sync times over into days
		if (_name.startsWith(DEVICESYNC_BYTES_IN) ||
				_name.startsWith(DEVICESYNC_BYTES_OUT)) {
			// Reads and writes below take the statsMap lock separately for each call, not once
			// across the whole read-modify-write.
			StatValue currentValue = Stats.getStat(_name);
			long newValue = currentValue.getLongValue() + value;
			// Example: a counter at 1,073,741,000 plus 1,000 gives 1,073,742,000, which is at
			// least GB. The GB counter gains 1 and this counter is set to 176.
			if (GB <= newValue) {
				// The name is rewritten by replacing "In.B" with "In.GB", so a device-suffixed
				// "DeviceSync.Bytes.In.B.ios" carries over into "DeviceSync.Bytes.In.GB.ios".
				if (_name.startsWith(DEVICESYNC_BYTES_IN)) {
					Stats.setStat(_name.replaceAll(
							StringUtil.literalizeRegEx("In.B"),
							StringUtil.literalizeRegEx("In.GB")), 
							1, true, true);
				}
				else {
					Stats.setStat(_name.replaceAll(
							StringUtil.literalizeRegEx("Out.B"),
							StringUtil.literalizeRegEx("Out.GB")), 
							1, true, true);
				}
				// Overwrites with the remainder and returns. Below the threshold, control falls
				// through to the ordinary add at the end of the method.
				Stats.setStat(_name, newValue - GB);
				return;
			}
		}
		else if ((_name.startsWith(PRIMESYNC_TIME_PREFIX) && !_name.startsWith(PRIMESYNC_TIMEHISTOGRAM_PREFIX)) ||
				(_name.startsWith(DEVICESYNC_TIME_PREFIX) && !_name.startsWith(DEVICESYNC_TIMEHISTOGRAM_PREFIX))) {
			// Time stats are never stored under their own name: the running total lives under name
			// + ".Milliseconds".
			StatValue currentValue = Stats.getStat(_name + SYNC_STATUS_TIME_POSTFIX_MILLISECONDS);
			long newValue = currentValue.getLongValue() + value;
			// Example: 86,399,000 ms stored plus 5,000 gives 86,404,000, which is at least DAY.
			// ".Days" gains 1 and ".Milliseconds" becomes 4,000.
			if (DAY <= newValue){
				Stats.setStat(_name + SYNC_STATUS_TIME_POSTFIX_DAYS, 1, true, true);
				Stats.setStat(_name + SYNC_STATUS_TIME_POSTFIX_MILLISECONDS, newValue - DAY);
			}
			else {
				Stats.setStat(_name + SYNC_STATUS_TIME_POSTFIX_MILLISECONDS, newValue);
			}
			// The time path always returns here, so isAllowedToBeNegative is not applied to time
			// stats.
			return;
		}
		// Ordinary names, and byte counters still below GB, are added to directly.
		setStat(_name, value, true, isAllowedToBeNegative);
    }

    /**
     * Increments the correct histogram bucket based on nativeStatNames[cNameIndex]
     * @param cNameIndex nativeStats[] index
     * @param deltaTimeMSec = endMillis - startMillis
     */
    public static void addToHistogram(int cNameIndex, long deltaTimeMSec) {
		// Invalid indices are ignored. The millisecond delta is divided by 1000 and truncated
		// before bucketing.
		if (NativeAccess.isValidIndex(cNameIndex)) {
			// The histogram buckets are in seconds
			if (cNameIndex == NativeAccess.Stats_Index_PRIMESYNC_RANGE) {
				// The range index uses the document-count range buckets instead of the time
				// buckets. The value is divided by 1000 on this path too.
				addToHistogram(nativeStatNames.get(cNameIndex), PRIMESYNC_COUNT_RANGE_BOUNDARIES, PRIMESYNC_COUNT_RANGE_BOUNDARIES_NAMES, (int) (deltaTimeMSec/1000));
			}
			else {
				addToHistogram(nativeStatNames.get(cNameIndex), GENERAL_TIME_HISTOGRAM_BOUNDARIES, GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec/1000));	
			}
		}
	}

    /**
     * Increments the histogram bucket of <CODE>name</CODE> that <CODE>value</CODE> falls into, using the given boundaries
     * @param name The stat name
     */
    public static void addToHistogram(String name, int[] boundaries, String[] boundariesNames, int value) {
    	// Only the stem is sanitized here. The full bucket name passes through getSafeName again
    	// in addToStat.
    	String _name = getSafeName(name);
    	String fullName = null;
    	// The loop starts at 1, so boundaries[0] is never compared. Any value below boundaries[1],
    	// negatives included, lands in the first bucket.
    	for (int i = 1; i < boundaries.length; i++) {
    		if (value < boundaries[i]) {
    			fullName = _name + boundariesNames[i - 1];
    			break;
    		}
    	}
    	if (null == fullName) {
    		// No boundary exceeded the value, so the top, open-ended bucket is used. This indexes
    		// the names array with boundaries.length - 1, so both arrays must be the same length.
    		fullName = _name + boundariesNames[boundaries.length - 1];
    	}
    	// Adds one to the chosen bucket through the allow-negative path, creating the bucket stat
    	// on first use.
    	addToStat(fullName, 1);
    }

    /**
     * Records a general time histogram per server, and per user as well when the user matches the
     * configured regex. Each stem is the histogram name, the display form of the server, and ".",
     * followed by the bucket name.
     */
    public static void addToServerHistogram(String statHistogramName, String fixedServerName, String userName, int value) {
        String statServerName = fixedServerName;
        // A null or empty server name is recorded under "Local".
        if (null == fixedServerName || fixedServerName.isEmpty()) {
            statServerName = "Local";
        }

        // The server part is converted by StringUtil.getDisplayNameFromCanonicalAddress, with the
        // compact flag taken from configuration.
        addToHistogram(statHistogramName + StringUtil.getDisplayNameFromCanonicalAddress(statServerName,
        true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + ".",
        GENERAL_TIME_HISTOGRAM_BOUNDARIES, GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, value);
        // The per-user histogram needs a non-empty user name and a non-empty
        // NTS_STATS_PER_USER_REGEX. Otherwise only the server histogram is recorded.
        if (null != userName && !userName.isEmpty() && !"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
        	Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(
                    Configuration.NTS_STATS_PER_USER_REGEX, true);
        	// find() matches anywhere in the user name, not only the whole name. A matching user
        	// gets a second stem of server, user and then the bucket.
        	if ((null != statsPerUserPattern) && statsPerUserPattern.matcher(userName).find()) {
        		addToHistogram(statHistogramName + StringUtil.getDisplayNameFromCanonicalAddress(statServerName,
        		true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + "." + 
        		StringUtil.getDisplayNameFromCanonicalAddress(userName, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + ".",
        		GENERAL_TIME_HISTOGRAM_BOUNDARIES, GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, value);
        	}
        }
	}

    /**
     * Prints the value of one or more stats.
     * @param tellCmd TellCommand handling a request
     * @param statPattern name of the stat to return
     */
    @SuppressWarnings("deprecation")
	public static void printStats(AbstractAddinCommand tellCmd, String statPattern) {
    	// Lists stats for a tell command, either as text lines or as XML StatList values. A null
    	// pattern lists everything, a trailing "*" gives a case-insensitive prefix match, and
    	// anything else is a single case-insensitive exact name.
    	String pattern = statPattern;
    	// Convert the stat to a valid Domino stat name
    	if (null != pattern && pattern.toLowerCase(Locale.ENGLISH).startsWith(FACILITY_TRAVELER.toLowerCase(Locale.ENGLISH))) {
    		// A case-insensitive leading "Traveler" is removed together with the following
    		// character. "traveler.DeviceSync.Count" becomes "DeviceSync.Count", which is the form
    		// stored in the map.
    		pattern = pattern.substring(FACILITY_TRAVELER.length() + 1);
    	}

		// When flushes are not synchronized, stats are read from the in-memory map. In
		// synchronized mode the native table is queried instead.
		if (!Configuration.NTS_STATS_REFRESH_SYNCHRONIZED.getBoolean()) {
			synchronized (statsMap) {    		
		        // Sort the stat names
		        List<String> sortedKeys = new ArrayList<String>();
		        // The key copy is sorted alphabetically, so the output comes out in name order.
		        sortedKeys.addAll(statsMap.keySet());
		        try {
		            Collections.sort(sortedKeys);
		        }
		        catch (Exception e) {
		            if (XLog.isLoggable(XLog.INFO)) {
		                XLog.zIMPLinfo("com.pelrara.sync.util", "Stats", "printStats",
		                        2537, 0, "Exception sorting threads, so they will be left unsorted", e);
		            }
		            tellCmd.printMessage("Exception sorting threads, so they will be left unsorted: " + e);
		        }
		        String patternWithoutAsterisk = null;
		        // "DeviceSync.*" becomes the lowercase prefix "devicesync.", which is matched
		        // against lowercased keys.
		        if ((null != pattern) && pattern.endsWith("*")) {
		        	patternWithoutAsterisk = pattern.substring(0, pattern.length() - 1).toLowerCase(Locale.ENGLISH);
		        }
				for (String statKey : sortedKeys) {
					// With a wildcard the key must start with the prefix. Without one, a null
					// pattern matches every key and any other pattern must equal the key, ignoring
					// case.
					if ((null != patternWithoutAsterisk) ? statKey.toLowerCase(Locale.ENGLISH).startsWith(patternWithoutAsterisk) :
						((null == pattern) || (pattern.equalsIgnoreCase(statKey)))
					) {
						StatValue value = statsMap.get(statKey);
						if (tellCmd.isFormatText()) {
	        				tellCmd.printMessage("   " + statKey + " = " + value.getValue());
	        			}
						else {
	        				tellCmd.getXMLBuilder().addValue("StatList",  statKey,
	        						((null==value)?"null":value.getValue().toString()));
	        			}
						// A null pattern keeps printing every key.
						if (null == pattern) {
							continue;
						}
						// An exact-name pattern matches at most one key, so the loop stops after
						// the first hit. A wildcard pattern keeps scanning.
						if(null == patternWithoutAsterisk) {
							break;
						}
					}
				}
			}
    	}
    	else {
			synchronized (statsMap) {
		    	TreeMap<String, String> map = new TreeMap<String, String>();
		        // The native side fills the TreeMap (the 1 is passed as the first argument), so
		        // the keys come out sorted. Nothing is printed unless the call returns 0.
		        if (0 == Dispatch.getNativeAccess().processTravelerStats(1, FACILITY_TRAVELER, pattern, map)) {
		        	Iterator<String> iter = map.keySet().iterator();
		        	while (iter.hasNext()) {
		        		String statKey = iter.next();
		        		try {
		        			// Native keys carry the facility prefix, for example "Traveler.X".
		        			// Dropping its 9 characters leaves the stored name.
		        			StringBuilder statName = new StringBuilder(statKey.substring(FACILITY_TRAVELER.length()+1));
		        			try {
			        			// Lookup the results of the "DCA.DB_OPEN.Failure#0x" stat
				    	        if (statName.indexOf(DCA_DB_OPEN_FAILURE_PREFIX) >= 0) {
				    	        	// The text after "#0x" is parsed in base 16.
				    	        	// "...Failure#0x1A2B" becomes 6699, and the error string is
				    	        	// shown in parentheses. A parse or lookup failure is logged,
				    	        	// and the stat is still printed without the text.
				    	        	String status = statName.substring(DCA_DB_OPEN_FAILURE_PREFIX.length());
				    	        	// include the failure message based on the hex code
				    	        	statName.append(" (").append(Dispatch.getNativeAccess().getAPIErrorString(Integer.parseInt(status, 16))).append(')');
				    	        }
			        		}
			        		catch (Exception ex) {
			                    if (XLog.isLoggable(XLog.INFO)) {
			                        XLog.zIMPLinfo("com.pelrara.sync.util", "Stats", "printStats",
			                                2497, 0, "Error trying to get status meaning for " + statName, ex);
			                    }
			        		}
			        		// Text output prints an indented "name = value" line. XML output adds
			        		// a StatList entry with the adjusted name.
			        		if (tellCmd.isFormatText()) {
		        				tellCmd.printMessage("   " + statName + " = " + map.get(statKey));
		        			}
		        			else {
		        				tellCmd.getXMLBuilder().addValue("StatList",  statName.toString(),
		        						map.get(statKey));
		        			}
		        		}
		        		catch (Exception e) {
		        			if (XLog.isLoggable(XLog.SEVERE)) {
		        				XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "printStats",
		                                2512, 0, "Exception adding stat " + statKey + " which has value " + map.get(statKey), e);
		        			}
		        		}
		        	}
		        }
	    	}
    	}
    }        

    /**
     * Clears the stats matching the pattern, or all stats when the pattern is null
     */
    public static void clear(String statPattern) {
    	// Same facility-prefix stripping as printStats, so the native and in-memory forms of a
    	// name clear the same stats.
    	String pattern = statPattern;
    	if (null != pattern && pattern.toLowerCase(Locale.ENGLISH).startsWith(FACILITY_TRAVELER.toLowerCase(Locale.ENGLISH))) {
    		pattern = pattern.substring(FACILITY_TRAVELER.length() + 1);
    	}
    	
        TreeMap<String, String> map = new TreeMap<String, String>();
    	// In synchronized mode the native side decides which names match, and those same names are
    	// then removed from the map.
    	if (Configuration.NTS_STATS_REFRESH_SYNCHRONIZED.getBoolean()) {
			synchronized (statsMap) {
		        if (null != pattern) {
		            // The call with 2 as its first argument fills map with the native names it
		            // handled. Map entries are removed only if it returns 0.
		            if (0 == Dispatch.getNativeAccess().processTravelerStats(2, FACILITY_TRAVELER, pattern, map)) {
		            	Iterator<String> iter = map.keySet().iterator();
		            	while (iter.hasNext()) {
		            		try {
		            			String statKey = iter.next();
		            			// Native names are qualified with the facility, and the map is
		            			// keyed without it.
		            			if (statKey.startsWith(FACILITY_TRAVELER)) {
		            				statKey = statKey.substring(FACILITY_TRAVELER.length() + 1);
		            			}
		            			// Only statsMap is touched. statsModified keeps any matching
		            			// names, and a later flush reads them through getStat.
		            			statsMap.remove(statKey);
		            		}
		            		catch (Exception e) {
		            			if (XLog.isLoggable(XLog.SEVERE)) {
		            				XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "clear",
		                                    2619, 0, e);
		            			}
		            		}
		            	}
		            }
		        }
		        else {
					// Full clear: the map is emptied, then the native table, and then the version
					// stats are written back so they are present again.
					statsMap.clear();
					// A null pattern is passed to clear every native stat for the facility.
					Dispatch.getNativeAccess().processTravelerStats(2, FACILITY_TRAVELER, pattern, map);
					setStaticStats();
		        }				
			}
    	}
    	else {
			// Unsynchronized mode matches names in memory with the same rules as printStats, then
			// clears the native table with the same pattern at the end.
			if(null != pattern) {
				String patternWithoutAsterisk = null;
				// A trailing "*" turns the pattern into a lowercase prefix. Otherwise only an
				// exact, case-insensitive match is removed.
				if (pattern.endsWith("*")) {
					patternWithoutAsterisk = pattern.substring(0, pattern.length() - 1).toLowerCase(Locale.ENGLISH);
				}
				synchronized (statsMap) {
					for (Iterator<String> iter = statsMap.keySet().iterator(); iter.hasNext();) {
						try {
							String statKey = iter.next();
			            	if (statKey.equalsIgnoreCase(pattern) || ((null != patternWithoutAsterisk) && statKey.toLowerCase(Locale.ENGLISH).startsWith(patternWithoutAsterisk))) {
			            		// Removing through the iterator keeps the iteration valid. Calling
			            		// statsMap.remove inside this loop would throw
			            		// ConcurrentModificationException.
			            		iter.remove();
			            		// An exact pattern stops after its first removal.
			            		if(null == patternWithoutAsterisk) {
			            			break;
			            		}
			            	}
			        	}
			        	catch (Exception e) {
			    			if (XLog.isLoggable(XLog.SEVERE)) {
			    				XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "clear",
			                            2668, 0, e);
			    			}
			        	}
					}
				}
			} 
			else {
				synchronized (statsMap) {
					// Only the clear is under the lock. setStaticStats below takes the lock itself
					// for each write.
					statsMap.clear();
				}
				// Runs before the native clear below. The version stats are still queued in
				// statsModified, so the next flush writes them back to the native table.
				setStaticStats();
			}
	        // Runs for both the pattern and the null case in this mode, after the in-memory
	        // removal.
	        Dispatch.getNativeAccess().processTravelerStats(2, FACILITY_TRAVELER, pattern, map);
    	}
    }

    /**
     * Set the static stats in Domino.
     */
    private static void setStaticStats() {
        // The version without the build level
        Stats.setStat(Stats.VERSION, Version.getVersionWithoutBuild());
        // Set the build number as well
        Stats.setStat(Stats.VERSION_BUILD_NUMBER, Version.getBuildLevel());
	}

    /**
     *  Starts running the alarm manager.
     *  NOTE: This should be called from the main staup sequence of the program.
     */
    public static void startAlarm() {
        // Runs the first flush right away instead of waiting a full interval, and that call
        // schedules the following ones.
        instance.alarmCallback();
    }
    static {
		// Indices must stay in step with NativeAccess. Each add(i, ...) appends at the current
		// end, so the list order is the index order.
		nativeStatNames.add(0, "DCA.C.Count.NSFDbOpen");
		nativeStatNames.add(1, "DCA.C.Count.NSFDbClose");
		nativeStatNames.add(2, "DCA.C.Count.NSFNoteOpen.NoteId");
		nativeStatNames.add(3, "DCA.C.Count.NSFNoteOpen.Unid");
		nativeStatNames.add(4, "DCA.C.Count.NSFNoteOpen.Icon");
		nativeStatNames.add(5, "DCA.C.Count.NSFNoteOpen.Profile");
		nativeStatNames.add(6, "DCA.C.Count.NSFNoteClose");
		nativeStatNames.add(7, "DCA.C.NSFDbGetNoteInfo");
		nativeStatNames.add(8, "DCA.C.ModDoc.Time");
		nativeStatNames.add(9, "DCA.C.ModDoc.RunCount");
		nativeStatNames.add(10, "DCA.C.ModDocCountinue.RunCount");
		nativeStatNames.add(11, "DCA.C.ModDoc.SyncableDocs");
		nativeStatNames.add(12, "DCA.C.ModDoc.SkippedDocs");
		nativeStatNames.add(13, "DCA.C.NAMELookup");
		nativeStatNames.add(14, "DCA.C.NAMELookup2");
		nativeStatNames.add(15, "DCA.C.CheckAccessRights");
		nativeStatNames.add(16, "DCA.C.HTMLCreateConverter");
		nativeStatNames.add(17, "DCA.C.HTMLDestroyConverter");
		nativeStatNames.add(18, "DCA.C.GetUnreadTable");
		// Shares the "PID" name constant, so setStat(PID, ...) and setStat(19, ...) address the
		// same stat.
		nativeStatNames.add(19, PID);
		nativeStatNames.add(20, "DCA.C.Count.NSFDbOpen.Local.AsServer");
		nativeStatNames.add(21, "DCA.C.Count.NSFDbOpen.Local.AsUser");
		nativeStatNames.add(22, "DCA.C.Count.NSFDbOpen.Remote.AsServer");
		nativeStatNames.add(23, "DCA.C.Count.NSFDbOpen.Remote.AsUser");
		// Names ending in "." are histogram stems. addToHistogram(int, long) appends a bucket name
		// such as "001-002" to them.
		nativeStatNames.add(24, "DCA.C.MIMEGetEntityData.Histogram.");
		nativeStatNames.add(25, "DCA.C.MIMEGetDecodedEntityData.Histogram.");
		nativeStatNames.add(26, "DCA.C.MIMEGetDecodedEntityDataStream.Histogram.");
		// Indices 27 and 28 reuse the PrimeSync constants, so index-based and name-based updates
		// share one stat.
		nativeStatNames.add(27, PRIMESYNC_COUNT_LARGE);
		nativeStatNames.add(28, PRIMESYNC_COUNT_RANGE);
		nativeStatNames.add(29, "DCA.C.PS.DesignEnum.Public.Histogram.");
		nativeStatNames.add(30, "DCA.C.PS.DesignEnum.Private.Histogram.");
		nativeStatNames.add(31, "DCA.C.PS.NIFOpenCollectionExtended.Histogram.");
		nativeStatNames.add(32, "DCA.C.PS.NIFFindView.Histogram.");
		nativeStatNames.add(33, "DCA.C.PS.NIFFindViewPrivate.Histogram.");
		nativeStatNames.add(34, "DCA.C.PS.NSFSearch.Folders.Histogram.");
		nativeStatNames.add(35, "DCA.C.PS.NSFSearch.Contacts.Histogram.");
		nativeStatNames.add(36, "DCA.C.PS.NSFSearch.Calendars.Histogram.");
		nativeStatNames.add(37, "DCA.C.PS.NSFSearch.ToDos.Histogram.");
		nativeStatNames.add(38, "DCA.C.PS.NSFSearch.Journals.Histogram.");
		nativeStatNames.add(39, "DCA.C.Mime.AttNoDisposition");
		nativeStatNames.add(40, "DCA.C.Mime.NoCharSet");
		nativeStatNames.add(41, "DCA.C.Count.NSFNoteCreate");
		nativeStatNames.add(42, "DCA.C.Count.NSFGetPolicy");
		nativeStatNames.add(43, "DCA.C.NAMELookupFree");
		nativeStatNames.add(44, "DCA.C.NSFProfileOpenExt2.Histogram.");
		nativeStatNames.add(45, "DCA.C.SECidvIsIDInVault.Histogram.");
		nativeStatNames.add(46, "DCA.C.SECKFMAccess_GetNameLicense.Histogram.");
		nativeStatNames.add(47, "DCA.C.SECKFMChangePassword.Histogram.");
		nativeStatNames.add(48, "DCA.C.SECKFMClose.AttachIdFile.Histogram.");
		nativeStatNames.add(49, "DCA.C.SECKFMClose.EncryptionKey.Histogram.");
		nativeStatNames.add(50, "DCA.C.SECKFMOpen.AttachIdFile.Histogram.");
		nativeStatNames.add(51, "DCA.C.SECKFMOpen.EncryptionKey.Histogram.");
		nativeStatNames.add(52, "DCA.C.SECExtractIdFileFromDB_CrossDomain.Histogram.");
		nativeStatNames.add(53, "DCA.C.SECExtractIdFileFromDB_SameDomain.Histogram.");
		nativeStatNames.add(54, "DCA.C.SECGetIDFileFromMailFile.Histogram.");
		nativeStatNames.add(55, "DCA.C.SECPutIDFileInMailFile.Histogram.");
		nativeStatNames.add(56, "DCA.C.SECMMExtractIDFileFromDB_CrossDomain.Histogram.");
		nativeStatNames.add(57, "DCA.C.SECMMExtractIDFileFromDB_SameDomain.Histogram.");
		nativeStatNames.add(58, "DCA.C.SECMMExtractIDFileFromVault_CrossDomain.Histogram.");
		nativeStatNames.add(59, "DCA.C.SECMMExtractIDFileFromVault_SameDomain.Histogram.");
		nativeStatNames.add(60, "DCA.C.SECMMChangePassword.Histogram.");
		nativeStatNames.add(61, "DCA.C.SECMMGetIDFileFromMailFile.Histogram.");
		nativeStatNames.add(62, "DCA.C.SECMMPutIDFileInMailFile.Histogram.");
		nativeStatNames.add(63, "DCA.C.SECKFMGetPublicKeyExt.Histogram.");
		nativeStatNames.add(64, "DCA.C.SECValidateCertificatesFromABPI.Histogram.");

		// A list of any size other than 65 is logged as SEVERE and the class still loads. A lookup
		// at an index this list lacks would throw IndexOutOfBoundsException.
		if (nativeStatNames.size() != 65 && XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.util", "Stats", "<init>",
                    1903, 0,
                    "NativeAccess has defined 65 native stats but Stats has " + nativeStatNames.size()
                    + " native stats.  These must match.");
        }
	}
}
