package com.pelrara.sync.util;

/** 
 * Global Constants for Lotus Traveler 
 *
 */

public interface ISyncConstants {
	// Copyright string for all Traveler classes to embed as comment header.
	String TRAVELER_COPYRIGHT = "© Copyright IBM Corp. 2007, 2017.  All Rights Reserved. © Copyright HCL Technologies Ltd. 2018.";
	
	// System Properties constants that are common to the whole product
	String TRAVELER_SYS_PROP_LOGGING_ENV_SERVLET = "com.pelrara.sync.logging.config.env.servlet";
	
	/* Platform Specific Strings */
	String FS = System.getProperty( "file.separator" );
	/**
	 * The separators below come from the JVM running the code, so they differ by platform.
	 */
	String TAB = "\t";
	String PS = System.getProperty( "path.separator" );
	String LS = System.getProperty( "line.separator" );
	/**
	 * Same value as LS; on Windows this is CR LF, elsewhere just LF.
	 */
	String CRLF = LS;
	String OS_STRING = System.getProperty( "os.name" );
	
	/* Strings needed in the product */
	String TRAVELER_DEVICES_XML_FILENAME = "Devices.xml";
    String TRAVELER_USERS_XML_FILENAME = "Users.xml";
    String TRAVELER_USERS2_XML_FILENAME = "Users2.xml";

    /**
     * These client paths are relative and use forward slashes whatever FS is.
     */
    String TRAVELER_CLIENT_CONFIG_FILENAME_VERSIONS = "client/VersionInfo.txt";
    String TRAVELER_CLIENT_CONFIG_FILENAME_APPLE = "client/Apple.xml";
    String TRAVELER_CLIENT_CONFIG_TEMPLATE_FILENAME_APPLE = "client/AppleTemplate.xml";
    String TRAVELER_CLIENT_JAVASCRIPT = "lnt_clients.js";
    
    
    /* Originator constants */
    String SYNC_ORIGINATOR_DEVICE_MANUAL = "dm";
    String SYNC_ORIGINATOR_DEVICE_PUSH = "dp";    
    String SYNC_ORIGINATOR_SERVER_PUSH = "sp";
    String SYNC_ORIGINATOR_PRIMESYNC = "ps";
    
    /* DB INFO - common across modules - directories, DB filenames, and template filenames */
    String CAL_MAP = "CalMap.nsf"; //$NON-NLS-1$  
    String INOTES_MAP = "iNotesPMap.nsf"; //$NON-NLS-1$
    String JOURNAL_MAP = "JournalEntryMap.nsf"; //$NON-NLS-1$
    String MAP_DIR = "MapDir.nsf"; //$NON-NLS-1$
    String MEMO_MAP = "MemoMap.nsf"; //$NON-NLS-1$
    String PERSON_MAP = "PersonMap.nsf"; //$NON-NLS-1$
    String R6_JOURNAL_MAP = "R6JournalEntryMap.nsf"; //$NON-NLS-1$
    String R6_MEMO_MAP = "R6MemoMap.nsf"; //$NON-NLS-1$
    String R6_PERSON_MAP = "R6PersonMap.nsf"; //$NON-NLS-1$
    
    
    /**
     * Templates from which the map directory and the map databases are built.
     */
    String MAP_DIR_TEMPLATE = "EsmMapDirTemplate.ntf";
    String MAP_TEMPLATE = "EsmMapTemplate.ntf";
    
    /**
     * Each database name is paired with the template it is built from.
     */
    String TRAVELER_ADMIN_DB_NAME = "LotusTraveler.nsf";
    String TRAVELER_ADMIN_DB_TEMPLATE_NAME = "LotusTraveler.ntf";
    String TRAVELER_USAGE_DB_TEMPLATE_NAME = "TravelerUsage.ntf";
    String TRAVELER_USAGE_DB_NAME = "TravelerUsage.nsf";
    String TRAVELER_AUDIT_DB_TEMPLATE_NAME = "TravelerAudit.ntf";
    String TRAVELER_AUDIT_DB_NAME = "TravelerAudit.nsf";
    
    /* Name of the text file used as the ban list */
    String TRAVELER_BANFILE_NAME = "ToBeBanned.txt";
}
