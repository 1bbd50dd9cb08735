package com.pelrara.sync.dca;

/**
 * Keys read from the adapter configuration, with the defaults used alongside them.
 */
public final class CAPropertyConstants {

	// default config file pre-load, components separated by ','
    public static final String PRELOAD_CONVERTER = "Converters"; 
    /**
     * The preload value uses two levels of splitting: "|" separates the main entries and ","
     * separates the components inside each entry.
     */
    public static final String PRELOAD_CONVERTER_SUB_DELIM  = ","; 
    public static final String PRELOAD_CONVERTER_MAIN_DELIM = "|"; 

    public static final String URI_LIST    = "URIList";
    public static final String MAP_DIR_DB = "MapDirDB";
    public static final String MAP_DIR_DB_CUSTOM = "MapDirDBCustom";
	
    
    // config file commands
    public static final String USER_EXIT_CLASSNAME = 	"UserExitClass";
    public static final String DominoLookupServers = 	"DominoLookupServers";
    public static final String MONITOR_USERNAME = 	"MonitorUsername";
    public static final String MONITOR_PASSWORD = 	"MonitorPassword";
    public static final String NUMBER_OF_ITEMS = 	"NumberOfItems";
    /**
     * Default paired with the NumberOfItems key.
     */
    public static final int NUMBER_OF_ITEMS_DEFAULT_VALUE = 	5;
    public static final String DEFAULT_TEMPLATE_NAME = 	"DefaultTemplateName";

    // debug switch for running as stand-alone version
    public static final String RUN_AS_STAND_ALONE_VERSION = 	"DMDebug";

    
    public static final String SUPPORT_DOWNLEVEL_DOMINO_SERVERS = 	"SupportDownLevelDominoServers";
    
    // if caServer should do unread replication
    public static final String SET_UNREAD_REPLICATION = 	"SetUnreadReplication";

	// size of the NSF application queue
    public static final String DB_APPL_QUEUE_SIZE = "NSFQueueSize"; 


	
}
