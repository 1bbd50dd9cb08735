package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.util.Configuration;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds the schema version strings and the current, minimum and data-migration versions checked
 * against the version string stored in the database.
 */
public class DBSchemaConstants
{
    /**
     * Declaration order matters. determineVersion, longVersionFor and isKnownVersion take the
     * first prefix match in this order, and the TreeMap in DATA_MIGRATION_MAP sorts keys by this
     * order, not by the strings. New versions go at the end.
     */
    public enum DatabaseVersion
    {
        /**
         * Listed first so it wins the prefix scan whenever a stored string starts with its value.
         */
        FAKE_FUTURE_VERSION("22501230", 100000L),
        /**
         * Entries built with this constructor report a long version of 0.
         */
        VERSION80( "8.0." ),
        VERSION85("8.5.0."),
        VERSION851_BETA1("8.5.1.0.20090327"),
        VERSION851 ("8.5.1.0.20090514"),
        VERSION851_1021("8.5.1.0.20091021"),
        VERSION851_0119 ("8.5.1.0.20100119"),
        VERSION852_BETA1 ("8.5.2.0.20091112"),
        VERSION852 ("8.5.2.0.20100129"),
        VERSION852_NLV ("8.5.2.0.20100630"),
        VERSION8522("8.5.2.2.20110130"),
        VERSION8522_BANNEDDOC("8.5.2.2.20110321"),
        VERSION853("8.5.3.0.20110215"),
        VERSION853_317("8.5.3.20110317"),
        VERSION853_1111("8.5.3.1.20111111"),
        VERSION853_UP1_ALPHA1("8.5.3.100.20111004", 1),
        VERSION853_UP1_BETA1("8.5.3.100.20120301", 2),
        VERSION853_UP1_BETA2("8.5.3.100.20120328", 3),
        VERSION853_UP1_BETA2_1("8.5.3.100.20120426", 4),
        VERSION853_UP1_BETA2_2("8.5.3.100.20120430", 5),
        VERSION853_UP1_GA7 ("8.5.3.101.20120831"),
        VERSION854_BETA1 ("8.5.4.0.20120515", 6),
        VERSION853_UP2 ("8.5.3.200.20120831", 7),
        VERSION854_BETA2("8.5.4.0.20120831", 8),
        VERSION9("9.0.0.0.20130121", 9),
        VERSION9_FP1_1("9.0.0.100.20130319", 10),
        VERSION9_FP1_2("9.0.0.1.20130411", 11),
        VERSION9_FP1_3("9.0.0.1.20130514", 12),
        VERSION901_1("9.0.1.0.20130520", 13),
        VERSION901_2("9.0.0.1.20130613", 14),
        VERSION901_3("9.0.1.0.20130712", 15),
        VERSION901_4( "9.0.1.0.20130801", 16),
        VERSION901_5("9.0.1.0.20130819", 17),
        VERSION901_6("9.0.1.0.20131217", 18),
        VERSION901_7("9.0.1.0.20140104", 19),
        VERSION901_8("20140415", 20),
        VERSION901_9("20140428", 21),
        VERSION901_10("20140619", 22),
        VERSION901_11("20140701", 23),
        VERSION901_12("20140923", 24),
        VERSION901_13("20141010", 25),
        VERSION901_14("20141118", 26),
        VERSION901_15("20150115", 27),
        VERSION_28("20150202",28),
        VERSION_29("20150314", 29),
        VERSION_30("20150528", 30),
        VERSION_31("20150721", 31),
        VERSION_32("20150909", 32),
        VERSION_33("20160111", 33),
        VERSION_34("20160301", 34),
        VERSION_35("20160601", 35),
        VERSION_36("20160606", 36),
        VERSION_37("20160608", 37),
        VERSION_38("20160716", 38),
        VERSION_39("20160726", 39),
        VERSION_40("20160812", 40),
        VERSION_41("20180717", 41),
        VERSION_42("20190101", 42),
        VERSION_43("20190922",43),
        VERSION_44("20230417",44);
        
        private final String m_str;
        private final long m_longVersion;
        
        DatabaseVersion(String strVersion)
        {
        	m_str = strVersion;
        	m_longVersion = 0;
        }

        /**
         * The long version is the numeric schema level returned by getLongVersion and
         * longVersionFor.
         */
        DatabaseVersion(String strVersion, long version)
        {
        	m_str = strVersion;
        	m_longVersion = version;
        }
        
        /**
         * Returns the raw version string, which is the prefix used for matching and the value
         * compared by isCurrentVersion and isMinimumVersion.
         */
        public String toString()
        {
           return m_str;
        }
        
        public long getLongVersion()
        {
        	return m_longVersion;
        }
        
        /**
         * Returns true if the version string is null, starts with the 8.0 prefix,
         * or matches a version other than 8.0.
         * 
         * @param versionFromDB
         * @return true if a prior version
         */
        public static boolean isPriorVersion(String versionFromDB)
        {
            boolean retval = false;  
            if (versionFromDB == null)
            {
                retval = true;
            }
            else if (versionFromDB.startsWith(DatabaseVersion.VERSION80.toString()))
            {                
                retval = true;
            }
            else if (determineVersion(versionFromDB) != VERSION80)
            {
                retval = true;
            }
            return retval;
        }
        
        /**
         * Determine the database version based on a version string.
         * 
         * @param versionFromDB
         * @return DatabaseVersion
         */
        @SuppressWarnings("boxing")
        public static DatabaseVersion determineVersion(String versionFromDB)
        {
            DatabaseVersion retval = DatabaseVersion.VERSION80;
            // given the version string from the database hunt for a prefix match in the list of
            // versions above.
            if (versionFromDB == null)
            {
                retval = DatabaseVersion.VERSION80;
            }
            else
            {
            	for ( DatabaseVersion v : values() )
            	{
                    // A prefix match, not equality, so a string with extra trailing text still
                    // matches its entry, for example "20150202.extra" matches VERSION_28.
                    if (versionFromDB.startsWith(v.toString()))
                    {
                        retval = v;
                        break;
                    }
            	}
            }
            return retval;
        }
        
        /**
         * The version must not be null, because startsWith is called on it. Unmatched strings and
         * entries with no long version both return 0.
         */
        public static long longVersionFor(String version)
        {
        	for ( DatabaseVersion v : values() ) 
        	{ 
        		if (version.startsWith(v.toString()))
                    return v.getLongVersion();
        	}
        	return 0;
        }
        
        /**
         * Compares the database version with expected and returns true
         * if equal.
         *
         * @param version
         * @return true if same as Current Version
         */
        public static boolean isCurrentVersion(String version)
        {
            return CURRENTVERSION.toString().equals(version);
        }
        
        /**
         * Compares the database version with expected and returns true
         * if equal.
         *
         * @param version
         * @return true if same as Minimum Version
         */
        public static boolean isMinimumVersion(String version)
        {
            return MINIMUMVERSION.toString().equals(version);
        }

        /**
         * Compares the DatabaseVersion with a min and max version range
         * 
         * @param minVersion
         * @param maxVersion
         * @return true if the database version is in range
         */
        public static boolean isAcceptableVersion(String minVersion, String maxVersion)
        {
        	String min = minVersion;
        	String max = maxVersion;
            if (minVersion.contains("."))
            	min = minVersion.substring(minVersion.lastIndexOf('.') + 1);
            
            if (maxVersion.contains("."))
            	max = maxVersion.substring(maxVersion.lastIndexOf('.') + 1);
            
            return ( CURRENTVERSION.toString().compareTo(min) >= 0 
            		&&  CURRENTVERSION.toString().compareTo(max) <= 0);            
        }
        
        
        /**
         * Find out if this version is earlier than the first key of the
         * data migration map.
         * 
         * @param versionFromDB
         * @return true if null, empty or earlier than the first migration key
         */
        @SuppressWarnings({ "boxing" })
        public static boolean isEarlyDataVersion(String versionFromDB)
        {
        	if ((null == versionFromDB) || versionFromDB.isEmpty())
        		return true;
        	
        	String firstKey = DATA_MIGRATION_MAP.toString();
        	String version = versionFromDB;
        	
        	if ( firstKey.contains("."))
        	{
        		// firstKey() is the entry declared earliest among the map keys, here VERSION901_4,
        		// giving ".20130801".
        		firstKey = DATA_MIGRATION_MAP.firstKey().toString().substring(DATA_MIGRATION_MAP.firstKey().toString().lastIndexOf('.')); 
        	}

        	if ( version.contains("."))
        	{
        		version = versionFromDB.substring(versionFromDB.lastIndexOf('.'));
        	}
        	
            return  (version.compareTo(firstKey) < 0);                        
        }

        /**
         * Checks if the version string starts with a known database version.
         *
         * @param versionFromDB
         * @return true if a known version
         */
        public static boolean isKnownVersion(String versionFromDB)
        {
            // Null is never known. Otherwise this matches by prefix in declaration order, like
            // determineVersion.
            if (versionFromDB == null)
                return false;

            for ( DatabaseVersion v : values() )
            {
                if (versionFromDB.startsWith(v.toString()))
                return true;
            }

            return false;
        }
    }
    

    /**
     * Read once when the class is initialized. Changing the debug setting later has no effect
     * until the class is loaded again.
     */
    public final static DatabaseVersion CURRENTVERSION = Configuration.NTS_DEBUG_FUTURE_VERSION.getBoolean()
                       ? DatabaseVersion.FAKE_FUTURE_VERSION : DatabaseVersion.VERSION_44;

    public final static DatabaseVersion MINIMUMVERSION = DatabaseVersion.VERSION_30;
    
    /**
     * Maps a data version to the version its migration leads to. The map is read-only after static
     * initialization.
     */
    public static final SortedMap<DatabaseVersion, DatabaseVersion> DATA_MIGRATION_MAP;
    static {
    	SortedMap<DatabaseVersion, DatabaseVersion> aMap = new TreeMap<DatabaseVersion, DatabaseVersion>();
    	aMap.put(DatabaseVersion.VERSION901_4, DatabaseVersion.VERSION901_5);
    	aMap.put(DatabaseVersion.VERSION901_5, DatabaseVersion.VERSION901_7);
    	DATA_MIGRATION_MAP = Collections.unmodifiableSortedMap(aMap);
    }
 
}
