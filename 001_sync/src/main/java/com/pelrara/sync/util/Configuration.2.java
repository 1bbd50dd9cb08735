package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single point of reference for getting configuration values.
 */
public enum Configuration{
    ;

    /**
     * Parameters whose values are passwords or user names for stores and proxies. These are the
     * parameters that may lack a backend value without being reported (see ignoreNoBackendValue).
     */
    private static final EnumSet<Configuration> passwordParms = EnumSet.of(
            Configuration.NTS_DBUSER,
            Configuration.NTS_DBPASSWORD,
            Configuration.NTS_PMRUPLOAD_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_KEYSTORE_PASSWORD_OVERRIDE,
            Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_DEVELOPMENT_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_MAAS360_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_DEVELOPMENT_PROXY_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_KEYSTORE_PASSWORD,
            Configuration.NTS_PUSH_APNS_THIRD_PARTY_PRODUCTION_PROXY_PASSWORD,
            Configuration.NTS_PUSH_FCM_PROXY_PASSWORD,
            Configuration.NTS_SSL_KEYSTORE_PASSWORD,
            Configuration.NTS_SSL_TRUSTSTORE_PASSWORD);

    /**
     * Copies passwordParms before adding to it, so NTS_HOST_IP_ADDR never becomes a member of
     * passwordParms itself.
     */
    private static final EnumSet<Configuration> ignoreNoBackendValue = EnumSet.copyOf(passwordParms);
    static {
        ignoreNoBackendValue.add(Configuration.NTS_HOST_IP_ADDR);
    }

    /**
     * Holds every Source whose name starts with "SERVER_DOC". It is empty until preInitialize
     * runs.
     */
    private static EnumSet<Source> ServerDocSources = EnumSet.noneOf(Source.class);

    public static String KEYWORD_MYSTORE = "MyStore";

    private static boolean isAllowedToAuditLog = true;

    private static InitializationState initializationState = InitializationState.UNINITIALIZED;

    public static enum InitializationState{
        UNINITIALIZED,
        PREINITIALIZED,
        POSTINITIALIZED,
        REFRESHED,
        AUDITED;
    }

    public enum Source {
        DEFAULT,
        ENVIRONMENT,
        RUNTIME,
        PROPERTIES,
        OTHER_BACKEND,
        SERVER_DOC_INT,
        SERVER_DOC_STRING,
        SERVER_DOC_STRING_AS_INT,
        SERVER_DOC_STRING_VECTOR_AS_ARRAY,
        SERVER_DOC_INT_AS_BOOLEAN,
        SERVER_DOC_LIST_AS_DELIMITED_STRING,
        NOTES_INI,
        TRAVELER_DB,
        CONFIG_ACTION,
        EXT_VALUE,
        NATIVE
    }

    private static long timeBackendRefreshStarted;

    /**
     * A concurrent map, so listeners can be added or removed while refresh is notifying them on
     * the alarm thread.
     */
    private static Map<ConfigurationListener, EnumSet<Configuration>>listeners = new java.util.concurrent.ConcurrentHashMap<ConfigurationListener, EnumSet<Configuration>>();

    private static ConfigurationBackend backend;
    /**
     * Reads under the class lock so the caller sees a backend assigned by another thread under the
     * same lock.
     */
    static ConfigurationBackend getBackend(){
        synchronized (Configuration.class){
            return backend;
        }
    }

    /**
     * Replaces any existing backend unconditionally, unlike setBackendDomino, which keeps an
     * existing one.
     */
    private static void setBackendProperties(Properties properties) {
        synchronized (Configuration.class) {
            backend = new ConfigurationBackendPropertiesBased(properties);
        }
    }

    /**
     * Keeps a backend that is already set. This covers initialize() called after
     * initialize(Properties), and repeated calls.
     */
    private static void setBackendDomino() {
        synchronized (Configuration.class) {
            if (backend == null) {
                backend = new ConfigurationBackendDomino();
            }
        }
    }

    private static EnumSet<Configuration> environmentVariables = EnumSet.noneOf(Configuration.class);

    private static EnumSet<Configuration> extParms = EnumSet.noneOf(Configuration.class);

    private static EnumSet<Configuration> nativeParms = EnumSet.noneOf(Configuration.class);

    static String NEWLINE = System.getProperty("line.separator");

    private final Source defaultSource;

    private Source currentSource = Source.DEFAULT;

    private final Object defaultValue;

    Object currentValue;

    private String key1;

    private String key2;

    /**
     * Puts every parameter back to its default, drops the backend and returns the state to
     * UNINITIALIZED. The three sets filled in preInitialize are not cleared, and preInitialize
     * adds to them again only through EnumSet, so it adds no duplicates.
     */
    public static void reset(){
        if (XLog.isLoggable(XLog.FINEST)){
              XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "reset", 3866, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
        synchronized (Configuration.class){
            for (Configuration parm: values()){
                parm.setToDefaultValue();
            }
            backend = null;
            initializationState = InitializationState.UNINITIALIZED;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "reset", 3876, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Perform initial processing before any backend is set.
     */
    public static void preInitialize(){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "preInitialize",
                    3882, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }

        synchronized (Configuration.class){
            // Makes preInitialize idempotent. Any state beyond UNINITIALIZED skips the
            // classification and post-processing, so they run once per reset.
            if (initializationState == InitializationState.UNINITIALIZED){
                incrementInitializationState(InitializationState.PREINITIALIZED);
                // The source is matched by name prefix, so any Source constant added later with a
                // "SERVER_DOC" prefix is picked up automatically.
                for (Source source: Source.values()) {
                    if (source.name().startsWith("SERVER_DOC")) {
                        ServerDocSources.add(source);
                    }
                }
                for (Configuration parm : values()) {

                    // Only ENVIRONMENT, EXT_VALUE and NATIVE defaults are tracked here. All other
                    // sources fall through without being recorded.
                    switch (parm.defaultSource) {
                        case ENVIRONMENT:
                            environmentVariables.add(parm);
                            break;
                        case EXT_VALUE:
                            extParms.add(parm);
                            break;
                        case NATIVE:
                            nativeParms.add(parm);
                            break;
                    }

                    // Runs for every parameter, whatever its source, after it has been classified.
                    parm.postProcessValue();
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "preInitialize",
                    3920, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Initialize Configuration from Domino Database.
     */
    public static void initialize() {
        // Runs all three steps under one lock, so no other thread sees a state between
        // PREINITIALIZED and POSTINITIALIZED with the backend only half set.
        synchronized(Configuration.class) {
            preInitialize();
            setBackendDomino();
            postInitialize();
        }
    }

    public static void initialize(Properties properties) {
        synchronized(Configuration.class) {
            preInitialize();
            setBackendProperties(properties);
            postInitialize();
        }
    }

    /**
     * Code common to all postInitialize calls
     */
    private static void postInitialize(){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "postInitialize", 3954, 0,initializationState);
        }
        incrementInitializationState(InitializationState.POSTINITIALIZED);
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "postInitialize", 3956, 0,initializationState);
        }
    }

    /**
     * The state only moves forward. For example, calling setRefreshed when the state is already
     * AUDITED leaves it AUDITED. Only reset() moves it back.
     */
    private static void incrementInitializationState(InitializationState newState){
        if (XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "incrementInitializationState", 3966, 0,"initializationState=" + initializationState, "newState=" + newState);
        }
        synchronized (Configuration.class){
            // Enum order defines the progression UNINITIALIZED < PREINITIALIZED < POSTINITIALIZED
            // < REFRESHED < AUDITED.
            if (initializationState.compareTo(newState) < 0){
                initializationState = newState;
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "incrementInitializationState", 3975, 0, "initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static WallClock.Alarmable alarmable = new WallClock.Alarmable() {

        @Override
        public void alarmShutdown() {
        }

        @Override
        public void alarmCallback() {
            // Defaults to true, so an exception thrown by refresh still reschedules the alarm and
            // the cycle keeps running.
            boolean repeatRefresh = true;
            try {
                repeatRefresh = refresh();
            }
            catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "Configuration", "alarmCallback", 3802, 0, e); //$NON-NLS-1$
                }
            }
            finally {
                // The interval is read again on every cycle, so a refreshed
                // NTS_CONFIG_REFRESH_INTERVAL takes effect on the next scheduling. The cycle stops
                // only when refresh returns false without throwing.
                if (repeatRefresh) {
                    WallClock.getInstance().addAlarm(ALARM_NAME, NTS_CONFIG_REFRESH_INTERVAL.getInt(), this);
                }
            }
        }
    };
    private static final String ALARM_NAME = "Config";

    public static void startRefreshCycle() {
        WallClock.getInstance().addAlarm(ALARM_NAME, NTS_CONFIG_REFRESH_INTERVAL.getInt(), alarmable);
    }

    public static boolean refresh() {
        return refresh(false);
    }

    public static boolean refresh(boolean force) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "Configuration", "refresh", 4000, 0, "force=" + force + ", initializationState=" + initializationState); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        long timeStart = System.currentTimeMillis();

        EnumSet<Configuration> changeSet = EnumSet.noneOf(Configuration.class);
        // Reads JVM system properties, not OS environment variables, and parses each one as a
        // boolean. Any text other than "true" (ignoring case) gives false.
        for (Configuration parm : environmentVariables) {
            String envString = System.getProperty(parm.getEnvVarName());
            if (envString != null) {
                boolean newValue = Boolean.parseBoolean(envString);
                Object defaultValObj = parm.getDefaultValue();
                // An override equal to the Boolean default is skipped. This means a property
                // cannot put a parameter back to its default once an earlier refresh has set it to
                // a non-default value.
                if (null != defaultValObj && defaultValObj instanceof Boolean && newValue == ((Boolean)defaultValObj).booleanValue()) {
                    continue;  // value equals the Boolean default, nothing to set
                }
                boolean isSet = parm.setValue(Source.ENVIRONMENT, newValue, false);
                if (isSet) {
                    changeSet.add(parm);
                }
            }
        }

        boolean repeatRefresh = false;

        // Taken before waiting for the lock. If another thread has started a backend refresh after
        // this moment, this call skips its own backend refresh and relies on that one.
        long timeStartBackendRefreshWait = System.currentTimeMillis();
        synchronized (Configuration.class) {
            // Zero means no backend refresh has ever run. For example, a thread that stamps its
            // wait at 1000 while another thread sets the start to 1005 under the lock will skip
            // its own refresh.
            if (0 == timeBackendRefreshStarted || timeBackendRefreshStarted <= timeStartBackendRefreshWait) {
                timeBackendRefreshStarted = System.currentTimeMillis();
                ConfigurationBackend currentBackend = getBackend();
                // With no backend, which is the case before initialize or after reset, only the
                // system-property changes are applied and repeatRefresh stays false.
                if (currentBackend != null) {
                    // The backend adds the parms it changed to changeSet
                    repeatRefresh = currentBackend.refresh(changeSet, force);
                }
            }
        }

        // Called outside the class lock, so listener callbacks run without holding the
        // configuration lock.
        notifyListeners(changeSet);

        // Changes are listed only once initialization has reached POSTINITIALIZED, which keeps the
        // log quiet during startup.
        if (XLog.isLoggable(XLog.FINEST) && !changeSet.isEmpty() && initializationState.compareTo(InitializationState.POSTINITIALIZED) >= 0) {
            StringBuilder sb = new StringBuilder("Configuration changes:").append(NEWLINE); //$NON-NLS-1$
            for (Configuration parm : changeSet) {
                sb.append("  ").append(parm.toString()).append(NEWLINE); //$NON-NLS-1$
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "Configuration", "refresh", 4050, 0, sb.toString()); //$NON-NLS-1$
            }
        }

        // Runs on every refresh, even when nothing changed.
        Constrained.getInstance().setConstraintThresholds();

        // Each refresh, including the first, moves the state to at least REFRESHED.
        setRefreshed();

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "Configuration", "refresh", 4057, 0, "force=" + force, "repeatRefresh=" + repeatRefresh, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return repeatRefresh;
    }

    public static void setRefreshed() {
        incrementInitializationState(InitializationState.REFRESHED);
    }

    public static void setAudited() {
        incrementInitializationState(InitializationState.AUDITED);
    }

    public static boolean isAudited() {
        return initializationState.compareTo(InitializationState.AUDITED) >= 0;
    }

    public static boolean isRefreshed() {
        return initializationState.compareTo(InitializationState.REFRESHED) >= 0;
    }

    public static boolean isAllowedToAuditLog() {
        return isAllowedToAuditLog;
    }

    public static void setAllowedToAuditLog(boolean isAllowedToAuditLog) {
        Configuration.isAllowedToAuditLog = isAllowedToAuditLog;
    }

    /**
     * Each parameter checks itself. The first failure throws and the remaining parameters are not
     * checked.
     */
    public static void validateConfiguration() throws ComponentNotStartedException {
        for (Configuration parm : values()) {
            parm.checkValidity();
        }
    }

    /**
     * Marks the state AUDITED even when audit logging is disabled or not allowed, so isAudited()
     * reports that the audit step ran, not that records were written.
     */
    public static void auditNonDefaults() {
        if (isAllowedToAuditLog && XLogManager.getInstance().isLoggingAudit()) {
            for (Configuration parm : values()) {
                if(!parm.isDefaultValue()) {
                    XLogAuditRecord.auditConfigurationNonDefault(parm);
                }
            }
        }
        setAudited();
    }

    // selects the installation type (on premise, live, etc)
    public static enum InstallationType  {
        ON_PREMISE ,           // For on premise installations
        LOTUS_LIVE_NOTES       // For Live Notes Traveler installations
    }

    public static enum CompanionPolicy {
        nountrustedcert ,
        noprint ,
        noexport
    }

    // default action for send mail requests which duplicate prior requests
    public static enum SendMailDuplicateAction  {
        DISCARD ,
        DELIVER
    }

    public static enum SendMailEncryption {
        /**
         * The numeric codes are returned by getType(), so they must stay stable if constants are
         * reordered.
         */
        notesonly(0) ,
        prefersmime(1) ,
        prefernotes(2);
        private int type;
        private SendMailEncryption(final int type) {
            this.type = type;
        }
        public int getType() { return type; }
    }

    public static enum SendMailSaveOptions {
        user ,
        always ,
        never ,
        noatt
    }

    // load balancing algorithm for multiple specified server
    public static enum LoadBalancingAlgorithm {
        AI ,
        REQUEST
    }

    // algorithm to use to determine the mail server
    public static enum MailServersAlgorithm {
        PRIMARY,
        PINGTIME,
        LOCALONLY,
        LOCALPREFER
    }

    // applications that can be synced during a first sync
    public static enum PrimeSyncFirstSyncApplications {
        FOLDERS,
        MAIL_INSIDE_AIS,
        MAIL_OUTSIDE_AIS,
        CALENDAR_INSIDE_AIS,
        CALENDAR_OUTSIDE_AIS,
        CONTACTS,
        TODOS,
        JOURNAL
    }

    /**
     * Bundles characteristics of all JDBC drivers that have been used for sync storage thus far
     */
    public static enum JDBCDriverInfo {
        /**
         * Derby's prefix "jdbc:derby" is matched first in getForUrl. The order matters only if one
         * prefix were ever a prefix of another.
         */
        derby(false,
                "jdbc:derby:ntsdb;create=true",
                "jdbc:derby",
                "org.apache.derby.jdbc.EmbeddedDriver",
                "derby.jar",
                ""),
        db2(true,
                "jdbc:db2://db2server.example.com:50000/TRAVELER",
                "jdbc:db2",
                "com.ibm.db2.jcc.DB2Driver",
                "db2jcc4.jar",
                "9.7.5"),
        sql(true ,
                "jdbc:sqlserver://sqlserver.example.com:1433;databasename=traveler",
                "jdbc:sqlserver",
                "com.microsoft.sqlserver.jdbc.SQLServerDriver" ,
                "mssql-jdbc-12.8.1.jre8.jar",
                "10.0"),
        as400(true ,
                "jdbc:as400://as400server.example.com/LNT",
                "jdbc:as400",
                "com.ibm.as400.access.AS400JDBCDriver" ,
                "jt400.jar",
                "6.1"),
        mysql(true ,
                "jdbc:mysql://mysqlserver.example.com:3306/TRAVELER",
                "jdbc:mysql",
                "com.mysql.cj.jdbc.Driver" ,
                "mysql-connector-j-9.1.0.jar",
                "8.0.20");

        // is the driver usable from a remote location
        public final boolean canRemote;
        // example url for connecting with the driver
        public final String  url;
        // the prefix unique to the URL of the driver.  For SQL Server it is "jdbc:sqlserver"
        public final String  urlPrefix;
        // the driver class name
        public final String  driver;
        // file name of the driver
        public final String  jar;
        // minimum supported version
        public final String  minVersion;

        JDBCDriverInfo(final boolean _canRemote ,
                       final String _url ,
                       final String _urlPrefix,
                       final String _driver,
                       final String _jar ,
                       final String _minVersion) {
            canRemote  = _canRemote;
            url        = _url;
            urlPrefix  = _urlPrefix;
            driver     = _driver;
            jar        = _jar;
            minVersion = _minVersion;
        }

        public String getJarName() {
            return this.jar;
        }

        /**
         * The path is built from the jar file name. For example, db2 gives
         * "/Traveler/lib/db2jcc4.jar".
         */
        public String getJarPath() {
            return "/Traveler/lib/" + this.jar;
        }

        /**
         * Matching ignores case only on the URL side. The urlPrefix values are already lowercase,
         * so they must stay lowercase. Returns null for a null URL or one with no known prefix.
         */
        public static JDBCDriverInfo getForUrl(String dburl) {
            if (null != dburl) {
                for (final JDBCDriverInfo driverInfo: JDBCDriverInfo.values()) {
                    if (dburl.toLowerCase(Locale.ENGLISH).startsWith(driverInfo.urlPrefix)) {
                        return driverInfo;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Log levels with their numeric values.
     */
    public static enum LogLevel {
        SEVERE(1),
        WARNING(2),
        INFO(3),
        FINE(4),
        FINER(5),
        FINEST(6);

        private int level;

        private LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Throws instead of returning null for an unknown level, such as 0 or 7.
         */
        public static LogLevel valueByInt(int level) {
            for (LogLevel log: values()) {
                if (level == log.level) {
                    return log;
                }
            }
            throw new IllegalArgumentException(level + " is not a recognized value.");
        }

        /**
         * A single character is first tried as a numeric level. For example, "3" gives INFO. If
         * that character is not a digit, or the number is not a known level, the name lookup
         * follows. A non-digit reaches valueOf directly. A digit that is not a known level makes
         * valueByInt throw IllegalArgumentException first, so valueOf is never reached for it.
         * valueOf is case-sensitive, and a null name throws NullPointerException.
         */
        public static LogLevel valueByString(String name) {

            if (name.length() == 1) {
                try {
                    int level = Integer.valueOf(name);
                    LogLevel log = valueByInt(level);
                    if (log != null) {
                        return log;
                    }
                } catch (NumberFormatException e) {
                    // nothing to do;
                }
            }
            return valueOf(name);
        }
    }

    public static enum ConvertDocSizeType {
        ALL,
        MIME,
        RTF
    }

    /**
     * Orders parameters alphabetically by constant name rather than by declaration order.
     */
    public static final Comparator<Configuration> comparator = new Comparator<Configuration>() {

        @Override
        public int compare(Configuration c1, Configuration c2) {
            return c1.name().compareTo(c2.name());

        }
        
    };

    Configuration(InstallationType itVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = itVal;
    }

    Configuration(SendMailDuplicateAction smdaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = smdaVal;
    }

    Configuration(SendMailEncryption smeVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = smeVal;
    }

    Configuration(LoadBalancingAlgorithm lbaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = lbaVal;
    }

    Configuration(MailServersAlgorithm msaVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = msaVal;
    }

    Configuration(ConvertDocSizeType cdstVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = cdstVal;
    }

    Configuration(Boolean bVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = bVal;
    }

    /**
     * Source-qualified constructors let a parameter take its value from somewhere other than
     * DEFAULT. ENVIRONMENT, EXT_VALUE and NATIVE are collected into their own sets in
     * preInitialize.
     */
    Configuration(Source source, Boolean bVal) {
        defaultSource = source;
        defaultValue = bVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, Boolean bVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = bVal;
    }

    Configuration(Integer iVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = iVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, Integer iVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = iVal;
    }

    Configuration(Source source, Integer iVal) {
        defaultSource = source;
        defaultValue = iVal;
    }

    Configuration(Long lVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = lVal;
    }

    Configuration(Source source, Long lVal) {
        defaultSource = source;
        defaultValue = lVal;
    }

    Configuration(Float fVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = fVal;
    }

    Configuration(Source source, Float fVal) {
        defaultSource = source;
        defaultValue = fVal;
    }

    Configuration(Double dVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = dVal;
    }

    Configuration(Source source, Double dVal) {
        defaultSource = source;
        defaultValue = dVal;
    }

    Configuration(Short sVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = sVal;
    }

    Configuration(Source source, Short sVal) {
        defaultSource = source;
        defaultValue = sVal;
    }

    Configuration(String sVal) {
        defaultSource = Source.DEFAULT;
        defaultValue = sVal;
    }

    Configuration(String propName, String sVal) {
        this(Source.DEFAULT, propName, sVal);
    }

    /**
     * key1 is set only through this constructor, from the property name. The other constructors
     * leave it null.
     */
    Configuration(Source source, String propName, String sVal) {
        defaultSource = source;
        key1 = propName;
        defaultValue = sVal;
    }

    Configuration(Source source, String sVal) {
        defaultSource = source;
        defaultValue = sVal;
    }

    Configuration(Source source, String[] saVal) {
        defaultSource = source;
        defaultValue = saVal;
    }

    Configuration(Source source, int[] iaVal) {
        defaultSource = source;
        defaultValue = iaVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, String sVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = sVal;
    }

    Configuration(Source source, String serverDocName, String notesIniName, String[] saVal) {
        defaultSource = source;
        setServerDocName(serverDocName);
        setNotesIniName(notesIniName);
        defaultValue = saVal;
    }
}
