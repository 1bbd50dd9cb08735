package com.pelrara.sync.db;

import com.pelrara.sync.dca.IDominoConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PersistentStore implements IDominoConstants
{
	/**
	 * With create=true in the URL, Derby creates the embedded ntsdb database on first connect if
	 * it does not exist yet.
	 */
	public static final String CONNECTION_URL_DEFAULT_DERBY_VALUE = "jdbc:derby:ntsdb;create=true";
	public static final String DB_DRIVER_DEFAULT_VALUE = "org.apache.derby.jdbc.EmbeddedDriver";
	private static List<IConnectionFactory> factoryList = new ArrayList<IConnectionFactory>();

	private static final short STATE_NON_EXISTENT = 0;
	private static final short STATE_RUNNING = 2;
	private static final short STATE_STOPPED = 3;
	private static final short STATE_SHUTDOWN = 4;

	// Primary key constraint name -> table it belongs to
	private static Map<String, String> constraintMap = 
	        new HashMap<String, String>();	
	/**
	 * Filled once at class load. This map is a plain HashMap, unlike the synchronized maps below.
	 */
	static
	{
		constraintMap.put("PK_BANNED", "BANNEDDOC");
		constraintMap.put("PK_TSFILTERS", "TS_FILTERS");
		constraintMap.put("PK_TS_GUD_REC_EX", "TS_GUD_RECORD_EX");
		constraintMap.put("PK_TS_GUD_TSTAMP", "TS_GUD_TIMESTAMP");
		constraintMap.put("PK_TS_RECORD_MAP", "TS_RECORD_MAPPING");
		constraintMap.put("PK_TS_SYNC_TSTMP", "TS_SYNC_TIMESTAMP");
		constraintMap.put("PK_TST_F2", "TS_SYNC_TIMESTAMP_FOLDER");
		constraintMap.put("PK_SCHEMA", "SCHEMAVERSION");
		constraintMap.put("PK_INVMAP", "INV_MAP");
		constraintMap.put("PK_TRAVELERREPLICA", "TRAVELERREPLICAS");
		constraintMap.put("PK_DBMAINT", "DBMAINTENANCE");
	}
	public static int SQL_TRANSACTION_ISOLATION_LEVEL = 0;

	public static boolean MIGRATION_IN_PROGRESS = false;
	/**
	 * Starts in STATE_NON_EXISTENT; none of the state constants uses the value 1.
	 */
	private static short COMP_STATE = STATE_NON_EXISTENT;
	private static boolean m_runningFromServlet;

	private static Map<String, String> db2Map = Collections
			.synchronizedMap(new HashMap<String, String>());
	private static Map<String, String> mySQLMap = Collections
			.synchronizedMap(new HashMap<String, String>());
	private static Map<String, String> SQLServerMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Both URLs start as empty strings rather than null.
	 */
	private static String primaryURL = "";
	private static String secondaryURL = "";
	private static short usePrimaryURL = 1;
	private static boolean isMemcachedPrimary = false;

	/**
	 * All state is static, and the class cannot be instantiated outside itself.
	 */
	private PersistentStore()
	{
	}

}
