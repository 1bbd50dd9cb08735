package com.pelrara.sync.admin;

import com.pelrara.sync.util.ISyncConstants;

/**
 * Constants shared by the sync task and its console (tell) commands. It extends ISyncConstants,
 * so the implementing classes use LS, CRLF, FS and the other platform strings unqualified.
 */
public interface ITaskConstants extends ISyncConstants {

	/*
	 * The options of "tell traveler systemdump". SystemDump builds its list of valid options from
	 * every String constant here whose name starts with TASK_CMD_SYSTEM_DUMP_, so an option is
	 * added by adding a constant (and its section in SystemDump.process()). The values are matched
	 * without regard to case.
	 */
	String TASK_CMD_SYSTEM_DUMP_STATUS = "Status";
	/**
	 * Operators type these values, so changing one changes the command. Values must stay unique
	 * ignoring case: "HA" and "ha" would be one option.
	 */
	String TASK_CMD_SYSTEM_DUMP_HA = "HA";
	/**
	 * "nsd" and "nsdNoMemCheck" are two separate options, and each needs its own section in
	 * SystemDump.process().
	 */
	String TASK_CMD_SYSTEM_DUMP_NSD = "nsd";
	String TASK_CMD_SYSTEM_DUMP_NSD_NO_MEM_CHECK = "nsdNoMemCheck";
	String TASK_CMD_SYSTEM_DUMP_JAVA = "Java";
	String TASK_CMD_SYSTEM_DUMP_HEAP = "Heap";
	String TASK_CMD_SYSTEM_DUMP_SYSTEM = "System";
	String TASK_CMD_SYSTEM_DUMP_PROCESSES = "Processes";
	String TASK_CMD_SYSTEM_DUMP_LIMITS = "Limits";
	String TASK_CMD_SYSTEM_DUMP_JAR_FILES = "JarFiles";
	String TASK_CMD_SYSTEM_DUMP_CONFIGURATION = "Configuration";
	String TASK_CMD_SYSTEM_DUMP_THREADS = "Threads";
	String TASK_CMD_SYSTEM_DUMP_THREAD_DATA = "ThreadData";
	String TASK_CMD_SYSTEM_DUMP_WALL_CLOCK = "WallClock";
	String TASK_CMD_SYSTEM_DUMP_NATIVE_ACCESS = "NativeAccess";
	String TASK_CMD_SYSTEM_DUMP_STAT = "Stat";
	String TASK_CMD_SYSTEM_DUMP_PUSH = "Push";
	String TASK_CMD_SYSTEM_DUMP_SECURITY = "Security";
	String TASK_CMD_SYSTEM_DUMP_DISASTER_RECOVERY = "DisasterRecovery";
	String TASK_CMD_SYSTEM_DUMP_SYNC = "Sync";
	String TASK_CMD_SYSTEM_DUMP_DB_CONNECTION_POOL = "DbConnectionPool";
	String TASK_CMD_SYSTEM_DUMP_DB_CONFIG = "DbConfig";
	String TASK_CMD_SYSTEM_DUMP_BANNED_DOC = "BannedDoc";
	String TASK_CMD_SYSTEM_DUMP_MAIL_SERVERS = "MailServers";
	String TASK_CMD_SYSTEM_DUMP_MAIL_REPLICAS = "MailReplicas";
	String TASK_CMD_SYSTEM_DUMP_SERVER_UID_MANAGER = "ServerUIDManager";
	String TASK_CMD_SYSTEM_DUMP_MOVE_USER = "MoveUser";
	String TASK_CMD_SYSTEM_DUMP_MOVE_USER_BASIC = "MoveUserBasic";
	String TASK_CMD_SYSTEM_DUMP_DB_TRANSACTIONS = "DbTransactions";
	String TASK_CMD_SYSTEM_DUMP_DERBY_PAGE_USAGE = "DerbyPageUsage";
	String TASK_CMD_SYSTEM_DUMP_DB_USAGE = "DbUsage";
	String TASK_CMD_SYSTEM_DUMP_AIS = "AIS";
	String TASK_CMD_SYSTEM_DUMP_AFS = "AFS";
	String TASK_CMD_SYSTEM_DUMP_DATABASE = "Database";
	String TASK_CMD_SYSTEM_DUMP_DB_ACCOUNTS_CHECK = "DbAccountsCheck";
	String TASK_CMD_SYSTEM_DUMP_DB_RECORDS_CHECK = "DbRecordsCheck";
	String TASK_CMD_SYSTEM_DUMP_DB_TRASH_CHECK = "DbTrashCheck";
	String TASK_CMD_SYSTEM_DUMP_DB_TABLES_ALL_ORDERED = "DbTablesAllOrdered";
	String TASK_CMD_SYSTEM_DUMP_DB_TABLES_ALL = "DbTablesAll";
	String TASK_CMD_SYSTEM_DUMP_DB_TABLES = "DbTables";
	String TASK_CMD_SYSTEM_DUMP_TABLE_REPAIR = "TableRepair";
	/**
	 * Any String constant added with this name prefix becomes a valid option, even without a
	 * section in SystemDump.process(). Only option names belong under this prefix.
	 */
	String TASK_CMD_SYSTEM_DUMP_NET_STAT = "NetStat";
}
