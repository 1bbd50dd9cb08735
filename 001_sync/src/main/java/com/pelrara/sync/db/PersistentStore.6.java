package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SqlSelectCurrentDBName;
import com.pelrara.sync.db.queries.SqlSelectIsolation;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import java.io.PrintStream;
import java.util.Map;

/**
 * Holds two static lookup tables that map configuration parameter names to readable labels, one
 * for SQL Server and one for DB2. It also prints a one-line SQL Server snapshot isolation report
 * for the current database.
 */
public final class PersistentStore implements IDominoConstants {
	  /**
	   * Must already hold a map when defineConfigMapDB2 runs, because that method calls put on it
	   * directly and never creates a map.
	   */
	  private static Map<String,String> db2Map;
	  /**
	   * Must already hold a map when defineConfigMapSQLServer runs, for the same reason as db2Map.
	   */
	  private static Map<String,String> SQLServerMap;

  /**
   * Adds each SQL Server option name with its label. Nothing is cleared first, so existing entries
   * stay and matching keys are overwritten. Calling it again leaves the same pairs in place.
   */
  private static void defineConfigMapSQLServer() {

	  SQLServerMap.put("recovery interval (min)", "Maximum recovery interval in minutes");
	  SQLServerMap.put("allow updates", "Allow updates to system tables");
	  // This key ends with a space. Map lookups compare keys with equals, so "user connections"
	  // without the trailing space does not find this entry.
	  SQLServerMap.put("user connections ", "Number of user connections allowed");
	  SQLServerMap.put("locks", "Number of locks for all users");
	  SQLServerMap.put("open objects", "Number of open database objects");
	  SQLServerMap.put("fill factor (%)", "Default fill factor percentage");
	  SQLServerMap.put("disallow results from triggers",
			  "Disallow returning results from triggers");
	  SQLServerMap.put("nested triggers",
			  "Allow triggers to be invoked within triggers");
	  SQLServerMap.put("server trigger recursion",
			  "Allow recursion for server level triggers");
	  SQLServerMap.put("remote access", "Allow remote access");
	  SQLServerMap.put("default language", "default language");
	  SQLServerMap.put("cross db ownership chaining",
			  "Allow cross db ownership chaining");
	  SQLServerMap.put("max worker threads", "Maximum worker threads");
	  // Unit suffixes such as "(B)", "(KB)", "(MB)" and "(s)" are part of the key, so a lookup
	  // must include them exactly.
	  SQLServerMap.put("network packet size (B)", "Network packet size");
	  SQLServerMap.put("show advanced options", "show advanced options");
	  SQLServerMap.put("remote proc trans",
			  "Create DTC transaction for remote procedures");
	  SQLServerMap.put("c2 audit mode", "c2 audit mode");
	  SQLServerMap.put("default full-text language",
			  "default full-text language");
	  SQLServerMap.put("two digit year cutoff", "two digit year cutoff");
	  SQLServerMap.put("index create memory (KB)",
			  "Memory for index create sorts (kBytes)");
	  SQLServerMap.put("priority boost", "Priority boost");
	  SQLServerMap.put("remote login timeout (s)", "remote login timeout");
	  SQLServerMap.put("remote query timeout (s)", "-remote query timeout");
	  SQLServerMap.put("cursor threshold", "cursor threshold");
	  SQLServerMap.put("set working set size", "set working set size");
	  SQLServerMap.put("user options", "user options");
	  SQLServerMap.put("affinity mask", "affinity mask");
	  SQLServerMap.put("max text repl size (B)",
			  "Maximum size of a text field in replication");
	  SQLServerMap.put("media retention", "Tape retention period in days");
	  SQLServerMap.put("cost threshold for parallelism",
			  "cost threshold for parallelism");
	  SQLServerMap.put("max degree of parallelism", "max degree of parallelism");
	  SQLServerMap.put("min memory per query (KB)",
			  "minimum memory per query (kBytes)");
	  SQLServerMap.put("query wait (s)",
			  "maximum time to wait for query memory (s)");
	  SQLServerMap.put("min server memory (MB)",
			  "Minimum size of server memory (MB)");
	  SQLServerMap.put("max server memory (MB)",
			  "Maximum size of server memory (MB)");
	  SQLServerMap.put("query governor cost limit",
			  "Maximum estimated cost allowed by query governor");
	  SQLServerMap.put("lightweight pooling",
			  "User mode scheduler uses lightweight pooling");
	  SQLServerMap.put("scan for startup procs",
			  "scan for startup stored procedures");
	  SQLServerMap.put("affinity64 mask", "affinity64 mask");
	  SQLServerMap.put("affinity I/O mask", "affinity I/O mask");
	  SQLServerMap.put("affinity64 I/O mask", "affinity64 I/O mask");
	  SQLServerMap.put("transform noise words",
			  "Transform noise words for full-text query");
	  SQLServerMap.put("precompute rank", "Use precomputed rank for full-text query");
	  SQLServerMap.put("PH timeout (s)",
			  "DB connection timeout for full-text protocol handler (s)");
	  SQLServerMap.put("clr enabled", "CLR user code execution enabled in the server");
	  SQLServerMap.put("max full-text crawl range",
			  "Maximum  crawl ranges allowed in full-text indexing");
	  SQLServerMap.put("ft notify bandwidth (min)",
			  "Number of reserved full-text notifications buffers");
	  SQLServerMap.put("ft notify bandwidth (max)",
			  "Max number of full-text notifications buffers");
	  SQLServerMap.put("ft crawl bandwidth (min)",
			  "Number of reserved full-text crawl buffers");
	  SQLServerMap.put("ft crawl bandwidth (max)",
			  "Max number of full-text crawl buffers");
	  SQLServerMap.put("default trace enabled",
			  "Enable or disable the default trace");
	  SQLServerMap.put("blocked process threshold (s)",
			  "Blocked process reporting threshold");
	  SQLServerMap.put("in-doubt xact resolution",
			  "Recovery policy for DTC transactions with unknown outcome");
	  SQLServerMap
	  .put("user instance timeout",
			  "The timeout of the user instance after no connection is made on the server");
	  SQLServerMap.put("user instances enabled",
			  "Enable or disable creation of user instances");
	  SQLServerMap.put("remote admin connections",
			  "Dedicated Admin Connections are allowed from remote clients");
	  SQLServerMap.put("filestream access level", "Sets the FILESTREAM access level");
	  SQLServerMap
	  .put("optimize for ad hoc workloads",
			  "When this option is set, plan cache size is further reduced for single-use adhoc OLTP workload");
	  SQLServerMap
	  .put("access check cache bucket count",
			  "Default hash bucket count for the access check result security cache");
	  SQLServerMap.put("access check cache quota",
			  "Default quota for the access check result security cache");
	  SQLServerMap.put("backup checksum default",
			  "Enable checksum of backups by default");
	  SQLServerMap.put("automatic soft-NUMA disabled",
			  "Automatic soft-NUMA is enabled by default");
	  SQLServerMap.put("external scripts enabled", "Allows execution of external scripts");
	  SQLServerMap.put("Agent XPs", "Enable or disable Agent XPs");
	  SQLServerMap.put("Database Mail XPs", "Enable or disable Database Mail XPs");
	  SQLServerMap.put("SMO and DMO XPs", "Enable or disable SMO and DMO XPs");
	  SQLServerMap.put("Ole Automation Procedures",
			  "Enable or disable Ole Automation Procedures");
	  SQLServerMap.put("xp_cmdshell", "Enable or disable command shell");
	  SQLServerMap.put("Ad Hoc Distributed Queries",
			  "Enable or disable Ad Hoc Distributed Queries");
	  SQLServerMap.put("Replication XPs", "Enable or disable Replication XPs");
	  SQLServerMap.put("contained database authentication",
			  "Enables contained databases and contained authentication");
	  SQLServerMap
	  .put("hadoop connectivity",
			  "Configure SQL Server to connect to external Hadoop or Microsoft Azure storage blob data sources through PolyBase");
	  SQLServerMap
	  .put("polybase network encryption",
			  "Configure SQL Server to encrypt control and data channels when using PolyBase");
	  SQLServerMap.put("remote data archive",
			  "Allow the use of the REMOTE_DATA_ARCHIVE data access for databases");
	  SQLServerMap.put("allow polybase export",
			  "Allow INSERT into a Hadoop external table");


  }

  /**
   * Adds each DB2 parameter name, in lower case, with its label. Several keys are put twice, and
   * the later put replaces the earlier value. The table therefore has fewer entries than there are
   * put calls.
   */
  private static void defineConfigMapDB2() {

	  db2Map.put("alt_collate", "Alternate Collating Sequence");
	  db2Map.put("app_ctl_heap_sz", "Application Control Heap Size Configuration");
	  db2Map.put("appgroup_mem_sz",
			  "Maximum Size of Application Group Memory Set");
	  db2Map.put("applheapsz", "Default Application Heap");
	  db2Map.put("appl_memory", "Application Memory");
	  db2Map.put("archretrydelay", "Log Archive Retry Delay(secs)");
	  db2Map.put("auto_del_rec_obj", "Auto Deletetion of Recovery Objects");
	  db2Map.put("auto_maint", "Automatic Maintenance");
	  db2Map.put("auto_db_backup", "Automatic Database Backup");
	  db2Map.put("auto_tbl_maint", "Automatic Table Maintenance");
	  db2Map.put("auto_runstats", "Automatic Runstats");
	  db2Map.put("auto_stmt_stats", "Real-time Statistics");
	  db2Map.put("auto_stats_views", "Satistical Views");
	  db2Map.put("auto_sampling", "Automatic Sampling");
	  db2Map.put("auto_reorg", "Automatic Reorganization");
	  db2Map.put("autorestart", "Auto Restart Enable");
	  db2Map.put("auto_reval", "Automatic Revalidation and Invalidation");
	  db2Map.put("avg_appls", "Average Number of Active Applications");
	  db2Map.put("backup_pending", "Backup Pending Indicator");
	  db2Map.put("blk_log_dsk_ful", "Block on Log Disk Full");
	  db2Map.put("blocknonlogged",
			  "Block Creation of Tables that Allow Non-Logged Activity");
	  db2Map.put("catalogcache_sz", "Catalong Cache Size");
	  db2Map.put("cf_db_mem_sz", "Database Memory Configuration");
	  db2Map.put("cf_catchup_trgt",
			  "Target for Catch Up Time of Seconday Cluster Caching Facility");
	  db2Map.put("cf_gbp_sz", "Group Buffer Pool");
	  db2Map.put("cf_sca_sz", "Shared Communication Area");
	  db2Map.put("cf_lock_sz", "Lock Manager Configuration");
	  db2Map.put("codepage", "Code Page for the Database");
	  db2Map.put("codeset", "Codeset for the Database");
	  db2Map.put("collate_info", "Collating Information");
	  db2Map.put("connect_proc", "Connect Procedure Name Database");
	  db2Map.put("country", "Territory Database Code");
	  db2Map.put("chngpgs_thresh", "Changed Pages Threshold");
	  db2Map.put("cur_commit", "Currently Committed");
	  db2Map.put("database_consistent", "Database is Consistent");
	  db2Map.put("database_level", "Database Release Level");
	  db2Map.put("database_memory", "Database Shared Memory Size");
	  db2Map.put("date_compat", "Date Compatibility");
	  db2Map.put("db_mem_thresh", "Database Memory Threshold");
	  db2Map.put("db_collname", "Database Collation Table");
	  db2Map.put("dbheap", "Database Heap");
	  db2Map.put("db_seed", "Database Seed");
	  db2Map.put("dec_to_char_fmt", "Decimal to Character Function");
	  db2Map.put("decflt_rounding", "Decimal Floating Point Rounding");
	  db2Map.put("dft_degree", "Default Degree");
	  db2Map.put("dft_extent_sz", "Default Extent Size of Table Spaces");
	  db2Map.put("dft_loadrec_ses", "Default Number of Load Recovery Sessions");
	  db2Map.put("dft_mttb_types", "Default Maintained Table Types for Optimization");
	  db2Map.put("dft_prefetch_sz", "Default Prefetch Size");
	  db2Map.put("dft_queryopt", "Default QueryOptimization Class");
	  db2Map.put("dft_refresh_age", "Default Refresh Age");
	  db2Map.put("dft_sqlmathwarn", "Continue Upon Arithmetic Exceptions");
	  db2Map.put("dft_schemas_dcc", "Default Data Capture on New Schemas");
	  db2Map.put("dft_table_org", "Default Table Organization");
	  db2Map.put("discover_db", "Discover Database");
	  db2Map.put("dlchktime", "Time Interval for Checking Deadlock");
	  db2Map.put("enable_xmlchar", "Enable Conversion to XML");
	  db2Map.put("extended_row_sz", "Extended Row Size");
	  db2Map.put("failarchpath", "Failover Log Archive Path");
	  db2Map.put("groupheap_ratio", "Pecent of Memory for Application Group Heap");
	  db2Map.put("hadr_db_role", "HADR Database Role");
	  db2Map.put("hadr_local_host", "HADR local host name");
	  db2Map.put("hadr_local_svc", "HADR Local Service Name");
	  db2Map.put("hadr_syncmode",
			  "HADR Synchronization Mode for Log Write in Peer State");
	  db2Map.put("hadr_timeout", "HADR Timeout Value");
	  db2Map.put("hadr_peer_window", "HADR Peer Window");
	  db2Map.put("hadr_remote_host", "HADR Remote Host Name");
	  db2Map.put("hadr_remote_inst", "HADR Instance Name of the Remote Server");
	  db2Map.put("hadr_remote_svc", "HADR Remote Service Name");
	  db2Map.put("hadr_replay_delay", "HADR Replay Delay");
	  db2Map.put("hadr_spool_limit", "HADR Spool Limit");
	  // Same key and text as the earlier hadr_syncmode put, so the map keeps one entry with the
	  // same value.
	  db2Map.put("hadr_syncmode",
			  "HADR Synchronization Mode for Log Write in Peer State");
	  db2Map.put("hadr_target_list", "HADR Target List");
	  // Same key and text as the earlier hadr_timeout put, so this leaves the entry unchanged.
	  db2Map.put("hadr_timeout", "HADR Timeout Value");
	  db2Map.put("indexrec", "Index Re-creation Time");
	  db2Map.put("jdk_64_path", "64-Bit Software Developer");
	  db2Map.put("locklist", "Maximum Storage for Lock List");
	  db2Map.put("locktimeout", "Lock Timeout");
	  db2Map.put("log_ddl_stmts", "Log Data Definition Language Statements");
	  db2Map.put("log_appl_info", "Application Information Log Record Database");
	  db2Map.put("log_retain_status", "Log Retain Status Indicator");
	  db2Map.put("logarchmeth1", "Primary Log Archive Method");
	  db2Map.put("logarchmeth2", "Secondary Log Archive Method");
	  db2Map.put("logarchopt1", "Primary Log Archive Options");
	  db2Map.put("logarchopt2", "Secondary Log Archive Options");
	  db2Map.put("logarchcompr1", "Primary Archived Log File");
	  db2Map.put("logarchcompr2", "Seconday Archived Log File");
	  db2Map.put("logbufsz", "Log Buffer Size");
	  db2Map.put("logfilsiz", "Size of Log Files");
	  db2Map.put("loghead", "First Active Log File");
	  db2Map.put("logindexbuild", "Log Index Pages Created");
	  db2Map.put("logpath", "Location of Log Files");
	  db2Map.put("logprimary", "Number of Primary Log Files");
	  db2Map.put("logretain", "Log Retain Enable");
	  // Replaces the earlier value for log_retain_status. Lookups return "Log Retain Status", not
	  // "Log Retain Status Indicator".
	  db2Map.put("log_retain_status", "Log Retain Status");
	  db2Map.put("logsecond", "Number of Secondary Log Files");
	  // Same key and text as the earlier logpath put, so the entry is unchanged.
	  db2Map.put("logpath", "Location of Log Files");
	  db2Map.put("max_log", "Maximum Log per Transaction");
	  db2Map.put("maxappls", "Maximum Number of Active Applications");
	  db2Map.put("maxfilop", "Maximum Database Files Open per Database");
	  db2Map.put("maxlocks", "Maximum Percent of Lock List before Escalation");
	  db2Map.put("min_dec_div_3", "Decimal Division Scale to 3");
	  db2Map.put("mincommit", "Number of Commits to Group");
	  db2Map.put("mirrorlogpath", "Mirror Log Path");
	  db2Map.put("mon_act_metrics", "Monitoring Activity Metrics");
	  db2Map.put("mon_deadlock", "Monitoring Deadlock");
	  db2Map.put("mon_locktimeout", "Monitoring Lock Timeout");
	  db2Map.put("mon_lockwait", "Monitoring Lock Wait");
	  db2Map.put("mon_lw_thresh", "Monitoring Lock Wait Threshold");
	  db2Map.put("mon_lck_msg_lvl", "Monitoring Lock Event Notification Messages");
	  db2Map.put("mon_obj_metrics", "Monitoring Data Object Metrics");
	  db2Map.put("mon_pkglist_sz", "Monitoring Package List Size");
	  db2Map.put("mon_req_metrics", "Monitoring Request Metrics");
	  db2Map.put("mon_rtn_data", "Monitoring Routine Capture");
	  db2Map.put("mon_rtn_execlist", "Monitoring Routine Executable List");
	  db2Map.put("mon_uow_data", "Monitoring Unit of Work Events");
	  db2Map.put("mon_uow_execlist",
			  "Monitoring Unit of Work Events with Executable List");
	  db2Map.put("mon_uow_pkglist", "Monitoring Unit of Work Events with Package List");
	  db2Map.put("multipage_alloc", "Multipage File Allocations");
	  db2Map.put("nchar_mapping", "National Character Mapping");
	  db2Map.put("newlogpath", "Change the Database Log Path");
	  db2Map.put("number_compat", "Number Compatibility");
	  db2Map.put("num_db_backups", "Number of Database Backups");
	  db2Map.put("num_freqvalues", "Number of Frequent Values Retained");
	  db2Map.put("num_iocleaners", "Number of ASynchronous Page Cleaners");
	  // The Java escape "\\" is one backslash, so the stored label is "Number of I\O Servers".
	  db2Map.put("num_ioservers", "Number of I\\O Servers");
	  db2Map.put("num_log_span", "Number of Log Span");
	  db2Map.put("num_quantiles", "Number of Quantiles for Columns");
	  db2Map.put("numarchretry", "Number of Retries on Error");
	  db2Map.put("numsegs", "Default Number of SMS Containers");
	  // Replaces the earlier number_compat value. Lookups return "Number Compatibility Database
	  // Configuration Parameter", not "Number Compatibility".
	  db2Map.put("number_compat", "Number Compatibility Database Configuration Parameter");
	  db2Map.put("opt_direct_wrkld", "Optimized Directed Workload");
	  db2Map.put("overflowlogpath", "Overflow Log Path");
	  db2Map.put("pagesize", "Databse Default Page Size");
	  db2Map.put("pckcachesz", "Package Cache Size");
	  db2Map.put("page_age_trgt_gcr", "Page Age Target Group Crash Recovery");
	  db2Map.put("page_age_trgt_mcr", "Page Age Target Member Crash Recovery");
	  db2Map.put("priv_mem_thresh", "Private Memory Threshold");
	  db2Map.put("release", "Release");
	  db2Map.put("rec_his_retentn", "Recovery History Retention Period");
	  db2Map.put("restore_pending", "Restore Pending");
	  db2Map.put("restrict_access", "Database has Restricted Access");
	  db2Map.put("rollfwd_pending", "Roll Forward Pending Indicator");
	  db2Map.put("section_actuals", "Section Actuals Configuration Parameter");
	  db2Map.put("self_tuning_mem", "Selft-Tuning Memory");
	  db2Map.put("seqdetect", "Sequential Detection Flag");
	  db2Map.put("sheapthres_shr", "Sort Heap Threshold for Shared Sorts");
	  db2Map.put("stmt_conc", "Statement Concentrator");
	  db2Map.put("smtp_server", "SMTP Server");
	  db2Map.put("softmax", "Recovery Range and Soft Checkpoint Interval");
	  db2Map.put("sortheap", "Sort Heap Size");
	  db2Map.put("sql_ccflags", "Conditional Compilation Flags");
	  db2Map.put("stat_heap_sz", "Statisticss Heap Size");
	  // Same key and text as the earlier stmt_conc put, so the entry is unchanged.
	  db2Map.put("stmt_conc", "Statement Concentrator");
	  db2Map.put("stmtheap", "Statement Heap Size");
	  db2Map.put("string_units", "Default String Unit");
	  // As with num_ioservers, the stored label contains a single backslash: "Database I\O
	  // Operations State".
	  db2Map.put("suspend_io","Database I\\O Operations State");
	  db2Map.put("systime_period_adj", "Adjust Temporal System Time Period");
	  db2Map.put("territory", "Database Territory");
	  db2Map.put("trackmod","Track Modified Pages Enable");
	  db2Map.put("tsm_mgmtclass", "Tivoli Storage Manager Management Class");
	  db2Map.put("tsm_nodename", "Tivoli Storage Manager Node Name");
	  db2Map.put("tsm_owner", "Tivoli Storage Manager Owner Name");
	  db2Map.put("tsm_password", "Tivoli Storage Manager Password");
	  db2Map.put("user_exit_status", "User Exit Status Indicator"); 
	  db2Map.put("userexit", "User Exit Enable"); 
	  db2Map.put("util_heap_sz", "Utility Heap Size");
	  db2Map.put("varchar2_compat", "Varchar2 Compatibility");
	  db2Map.put("vendoropt", "Vendor Options");
	  db2Map.put("wlm_collect_int", "Workload Management Collection Interval");
  
  }

  /**
   * Writes at most one line to out. It writes the isolation settings when both queries return a
   * row, and writes an "Unable to query" line when either query returns null. When a listed
   * exception is thrown it writes nothing to out and only logs.
   */
  private static void printSnapIso(PrintStream out) {
    try {
     // The current database name is needed first because the isolation query is keyed by that
     // name.
     SqlSelectCurrentDBName.ResultRow rr = SqlSelectCurrentDBName.getOneRow();
      if(rr != null) {
        SqlSelectIsolation.ResultRow r = SqlSelectIsolation.getOneRow(rr.dbName);
        if(r != null) {
          // The format has no space after the colon, and one space separates each field, e.g.
          // "SqlServer Snapshot Isolation:" followed by name, read_committed and
          // snapshotisolation.
          out.println("SqlServer Snapshot Isolation:"+r.name+" "+r.read_committed+" "+r.snapshotisolation);
          // Returns early so the fallback line below is not printed as well.
          return;
        }
      }
      // Reached when either the name query or the isolation query returns null.
      out.println("SqlServer Snapshot Isolation: Unable to query");

    } catch (DBConnectionsAllUsedException e) {
      // Running out of pooled connections is logged only at INFO and only when INFO is enabled.
      // The caller gets no output line and no exception.
      if (XLog.isLoggable(XLog.INFO))
        XLog.zIMPLinfo("com.pelrara.sync.db", "PersistentStore", "printSnapIso", 3311, 0, e);
    } catch (PersistenceException e) {
      // Other persistence failures are logged at SEVERE when enabled, and are likewise swallowed
      // without writing to out.
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.db", "PersistentStore", "printSnapIso", 3315, 0, e);
    }
  }
}
