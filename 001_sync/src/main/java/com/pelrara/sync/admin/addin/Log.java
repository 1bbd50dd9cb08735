/*
 * Implements the "Log" administration command, which reads a subcommand from its parameters and
 * applies it to the logging manager singleton held in xlm: levels, per-user and per-package
 * filters, file size and count, privacy fields, handlers and their properties, and collecting,
 * clearing, importing or exporting logs. process dispatches on the first parameter; each branch
 * consumes its own parameters and most return directly, while the rest drop to a shared
 * invalid-parameter message followed by the usage text. The PropName and LoggingHandler enums turn
 * typed handler and property names into "<class>.<property>" keys, limit each handler to a set of
 * properties, and validate values before they are stored. Show, Handler and ListPackages report
 * state as text or XML. Static helpers run a log collection and build and send a
 * configuration-changed message to the servlet connections.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogManagerProperties;
import com.pelrara.sync.logging.XLogUserContext;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.NTSServletLogSerializable;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Manages the NTS log(s), changing levels, etc. This command can collect
 * the current logs for returning to the user.
 * 
 */
public class Log extends AbstractAddinCommand
{
    // logging manager
    private final XLogManager xlm;

    // privacy tokens for the Fields subcommand
    static final char PRIVACY_TOKEN_SUBJECT = 'S';
    /**
     * The single-letter tokens are matched by parsePrivacyMask against input the Fields branch has
     * already upper-cased, so "sab" works the same as "SAB"; showPrivacyMask writes them back in
     * its own fixed order.
     */
    static final char PRIVACY_TOKEN_ADDRESS = 'A';
    static final char PRIVACY_TOKEN_LOCATION = 'L';
    static final char PRIVACY_TOKEN_BODY = 'B';
    static final char PRIVACY_TOKEN_PHONE = 'P';
    static final char PRIVACY_TOKEN_OTHER = 'O';
    /**
     * Only the whole argument "*" selects every field; a "*" mixed with letters, as in "S*",
     * reaches the default case of parsePrivacyMask and is rejected.
     */
    static final String PRIVACY_TOKEN_ALLFIELDS = "*";

    // minimum value for MaxEntrySize
    static final int MINIMUM_MAX_ENTRY_SIZE = 500;
    
    /**
     * Log command attribute names for the {@code Handler} subcommand
     */
    public static enum PropName {
        /**
         * Each constant supplies validateValue, which either returns the normalized string to
         * store or throws IllegalArgumentException with a localized message. The Handler and XML
         * subcommands call it after the key has been checked for the handler. Declaration order
         * matters: LoggingHandler builds several allowed sets with EnumSet.range, and showHandler
         * sorts by ordinal, so moving a constant changes which properties a handler accepts and
         * the order in which they are printed.
         */
        level 
        {
            public String validateValue(String value)
            {
                // Upper-casing with the English locale keeps the comparison independent of the
                // default locale, so "fine" always becomes "FINE".
                String upValue = value.toUpperCase(Locale.ENGLISH);
                
                // Only the nine standard names in levels are accepted; unlike the Level
                // subcommand, which uses Level.parse, a numeric level such as "800" is refused
                // here because it matches no name.
                for (Level l : levels) {
                    if (l.getName().equals(upValue)) {
                        return upValue;
                    }
                }
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()));
            }
        },
        // java.util.logging.Formatter implementation
        formatter 
        {
            // Only the package prefix and the "Formatter" suffix are checked, not whether such a
            // class exists; "com.pelrara.sync.logging.XFormatter" passes, while a formatter from
            // any other package is refused.
            public String validateValue(String value)
            {
                // just make sure it looks right
                if ((value != null) && value.startsWith("com.pelrara.sync.logging.") && value.endsWith("Formatter")) { //$NON-NLS-1$
                    return value;
                }
                // otherwise error
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()));
            }
        },
        // java.util.logging.Filter implementation
        filter 
        {
            // Same shape check as formatter but with the "Filter" suffix; a null value fails the
            // test and reaches the exception instead of causing a NullPointerException.
            public String validateValue(String value)
            {
                // just make sure it looks right
                if ((value != null) && value.startsWith("com.pelrara.sync.logging.") && value.endsWith("Filter")) { //$NON-NLS-1$
                    return value;
                }
                // otherwise error
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()));
            }
        },
        /**
         * The value is a byte count with a floor of 1000000: "500000" is refused, while
         * "+02000000" is parsed and returned as "2000000", so the stored text is always the
         * canonical decimal form.
         */
        limit 
        {
            public String validateValue(String value)
            {
                try {
                    int iVal = Integer.parseInt(value);
                    int lim = 1000000;
                    if (iVal < lim) {
                        throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()));
                    }
                    return Integer.toString(iVal);
                }
                catch (NumberFormatException nfe) {
                    // A non-numeric or out-of-int-range value gets the same message as a too-small
                    // one, with the parse failure kept as the cause.
                    throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()), nfe);
                }
            }
        },
        /**
         * The rotation file count must be at least 2, the same minimum the Count subcommand
         * enforces; "1" is refused and "3" is returned unchanged.
         */
        count 
        {
            public String validateValue(String value)
            {
                try {
                    int iVal = Integer.parseInt(value);
                    if (iVal < 2) {
                        throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()));
                    }
                    return Integer.toString(iVal);
                }
                catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()), nfe);
                }
            }
        },
        /**
         * The pattern is passed through as typed, so tokens such as %g reach the handler
         * untouched; showHandler doubles the % signs only when printing.
         */
        pattern 
        {
            public String validateValue(String value)
            {
                // no validation, just return it
                return value;
            }
        },
        /**
         * Boolean.parseBoolean yields true only for "true" in any case, so any other text, for
         * example "yes", is stored as "false" instead of being rejected.
         */
        append 
        {
            public String validateValue(String value)
            {
                boolean bVal = Boolean.parseBoolean(value);
                return Boolean.toString(bVal);
            }
        },
        // Used by the .nsf handlers for log retention
        maxage 
        {
            // Any int is accepted, including zero and negative numbers; only the number format is
            // checked.
            public String validateValue(String value)
            {
                try {
                    int iVal = Integer.parseInt(value);
                    return Integer.toString(iVal);                    
                }
                catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()), nfe);
                }
            }
        },
        /**
         * Same rule as maxage: any parseable int, returned in canonical form.
         */
        shiftdatedigits 
        {
            public String validateValue(String value)
            {
                try {
                    int iVal = Integer.parseInt(value);
                    return Integer.toString(iVal);                    
                }
                catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY_VALUE", value, this.name()), nfe);
                }
            }
        };
        
        abstract public String validateValue(String value);
        
        static final Level[] levels = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL};
        
        /**
         * Gets the PropertyName from the attribute name.
         * @param propName
         * @throws IllegalArgumentException if not found
         */
        static public PropName getPropName(String propName) throws IllegalArgumentException
        {
            // Lower-casing first lets users type "Level" or "LIMIT"; the constants are all
            // lower-case, so valueOf finds them, and a miss is rethrown with an
            // unrecognized-property message naming the input as typed.
            try {
                return PropName.valueOf(propName.toLowerCase(Locale.ENGLISH));
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_UNRECOGNIZED_PROPERTY", propName), iae);
            }
        }  // end getPropName()

        /**
         * Gets the PropertyName from a handler property name.
         * @param handlerProp
         * @return the PropName or null if not found
         */
        static public PropName getPropNameFromHandlerProp(String handlerProp)
        {
            // The property name is the text after the last dot, so
            // "com.pelrara.sync.logging.ActivityFileHandler.level" yields "level"; with no dot,
            // lastIndexOf gives -1 and the whole string is used.
            int start = handlerProp.lastIndexOf('.');
            PropName propName = null;
            try {
                // No case folding is done here, so a key ending in ".Level" gives null;
                // showHandler relies on that null to skip properties that are not PropName
                // constants.
                propName = PropName.valueOf(handlerProp.substring(start + 1));
            } catch (IllegalArgumentException iae) {
            	// do nothing here since it is used to just filter out the properties that
            	// are valid
            }
            return propName;
        } // end getPropNameFromHandlerProp()
        
    }  // end enum PropName
    
    /**
     * Handlers used by the Log command
     *
     */
    public static enum LoggingHandler {
        /**
         * Each constant pairs the user-facing name (the enum name, which getHandler matches) with
         * the logging class name used as the key prefix and the set of properties the Handler
         * subcommand may change.
         */
        activity("com.pelrara.sync.logging.ActivityFileHandler", EnumSet.allOf(PropName.class)),
        /**
         * complementOf leaves every property except filter: level, formatter, limit, count,
         * pattern, append, maxage and shiftdatedigits.
         */
        error("com.pelrara.sync.logging.ErrorFileHandler", EnumSet.complementOf(EnumSet.of(PropName.filter))),
        usage("com.pelrara.sync.logging.UsageFileHandler", EnumSet.allOf(PropName.class)),
        /**
         * range is inclusive and follows PropName declaration order, so this set is just level and
         * formatter; console on the next lines gets level, formatter and filter.
         */
        lognsf("com.pelrara.sync.logging.LogNsfHandler", EnumSet.range(PropName.level, PropName.formatter)),
        console("com.pelrara.sync.logging.ConsoleHandler", EnumSet.range(PropName.level, PropName.filter)),
        errorconsole("com.pelrara.sync.logging.ErrorConsoleHandler", EnumSet.range(PropName.level, PropName.formatter)),
        usagensf("com.pelrara.sync.logging.UsageNsfHandler", EnumSet.of(PropName.level, PropName.filter, PropName.maxage)),
        audit("com.pelrara.sync.logging.AuditFileHandler", EnumSet.allOf(PropName.class)),
        auditnsf("com.pelrara.sync.logging.AuditNsfHandler", EnumSet.of(PropName.level, PropName.filter, PropName.maxage)),
        addinconsole("com.pelrara.sync.logging.AddinConsoleHandler", EnumSet.of(PropName.level, PropName.formatter)),
        /**
         * xml gets limit through shiftdatedigits, that is limit, count, pattern, append, maxage
         * and shiftdatedigits, so its level, formatter and filter cannot be set through this enum.
         */
        xml("com.pelrara.sync.logging.XMLLogger", EnumSet.range(PropName.limit, PropName.shiftdatedigits)),
        /**
         * The APNS entries take their names from positions 0 through 12 of
         * XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES and allow only level; showHandlers looks
         * them up again through the same array.
         */
        apnspushyapnsclient(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[0], EnumSet.of(PropName.level)),
        apnspushyapnsclientbuilder(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[1], EnumSet.of(PropName.level)),
        apnspushydeliverypriority(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[2], EnumSet.of(PropName.level)),
        apnspushypushnotificationresponse(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[3], EnumSet.of(PropName.level)),
        apnspushypushtype(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[4], EnumSet.of(PropName.level)),
        apnspushyhttpproxyhandlerfactory(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[5], EnumSet.of(PropName.level)),
        apnspushysocks4proxyhandlerfactory(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[6], EnumSet.of(PropName.level)),
        apnspushysocks5proxyhandlerfactory(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[7], EnumSet.of(PropName.level)),
        apnspushyapnspayloadbuilder(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[8], EnumSet.of(PropName.level)),
        apnspushysimpleapnspayloadbuilder(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[9], EnumSet.of(PropName.level)),
        apnspushysimpleapnspushnotification(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[10], EnumSet.of(PropName.level)),
        apnspushytokenutil(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[11], EnumSet.of(PropName.level)),
        apnspushypushnotificationfuture(XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES[12], EnumSet.of(PropName.level));
        
        /**
         * Construct a LoggingHandler.
         * @param _className
         * @param _propertyNames
         */
        LoggingHandler(String _className, EnumSet<PropName> _propertyNames)
        {
            className = _className;
            propertyNames = _propertyNames;
        }

        /**
         * getHandlerByClassname matches against this value, and getKey uses it as the prefix of
         * every property key.
         */
        public final String className;
        public final EnumSet<PropName> propertyNames;
        
        /**
         * Gets the LoggingHandler from a handler name.
         * @param handlerName
         * @param isXMLValid - determines whether to accept xml as a valid handler name
         * @return the LoggingHandler value
         * @throws IllegalArgumentException if not found
         */
        static public LoggingHandler getHandler(String handlerName, boolean isXMLValid) throws IllegalArgumentException
        {
            // xml is tested before valueOf so callers can exclude it: AddHandler, RemoveHandler
            // and Handler pass false and get an unrecognized-handler error for "xml", while Shift
            // passes true; the XML subcommand uses LoggingHandler.xml directly.
            if (LoggingHandler.xml.name().equals(handlerName.toLowerCase(Locale.ENGLISH)) ) {
            	if (isXMLValid) {
            		return LoggingHandler.xml;
            	} else {
            		throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_UNRECOGNIZED_HANDLER", handlerName));
            	}         	
            }
            
            try {
                // Names are matched without regard to case by lower-casing, so "Activity" gives
                // activity; anything else becomes an IllegalArgumentException whose message names
                // the handler as typed.
                return LoggingHandler.valueOf(handlerName.toLowerCase(Locale.ENGLISH));
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_UNRECOGNIZED_HANDLER", handlerName), iae);
            }
        }  // end getHandler()

        /**
         * Gets the LoggingHandler from a handler class name.
         * @param className
         * @return the LoggingHandler value or null if not found
         */
        static public LoggingHandler getHandlerByClassname(String className)
        {
            // A linear scan with exact, case-sensitive comparison that returns the first match in
            // declaration order; a class name that matches no constant gives null, which showText
            // skips and showHandler ignores.
            for (LoggingHandler handler : values()) {
                if (handler.className.equals(className)) {
                    return handler;
                }
            }
            return null;
        } // end getHandlerByClassname()

        /**
         * Gets the long name for a property
         * @param propName
         * @throws IllegalArgumentException if not a valid property name for the handler
         */
        public String getKey(PropName propName) throws IllegalArgumentException
        {
            // Refuses a property the handler does not allow, for example filter on error or level
            // on xml, before any key is built, so setLoggingProperty is never reached with a
            // disallowed key.
            if (!this.propertyNames.contains(propName)) {
                throw new IllegalArgumentException(MsgResource.getMessage("NTS_ADDIN_LOG_INVALID_PROPERTY", propName.name(), this.name()));
            }
            
            // The full key is "<handler class>.<property>", for example
            // "com.pelrara.sync.logging.ActivityFileHandler.level".
            return className + '.' + propName.toString();
        } // end getKey()
    } // end LoggingHandler

    /**
     * Creates the Log command instance
     */
    public Log()
    {
        super("Log", "NTS_HELP_914"); //$NON-NLS-1$
        setDebugCommand(false);

        // The manager singleton is fetched once here; most subcommands work through this
        // reference, while Clear, Import and Export call XLogManager.getInstance() again.
        xlm = XLogManager.getInstance();
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#process()
     */
    public int process()
    {
        // Return codes: 0 for success, 1 for missing or malformed parameters shown together with
        // the usage text, and 4 where a value was rejected or the manager reported failure; this
        // holds in most branches.
        int rc = 0;
        String msg = null;

        try {
        	if (hasMoreParameters()) {
        		String userId = null;
                // The first parameter chooses the subcommand, compared without regard to case;
                // each branch then consumes its own parameters with nextParameter or
                // getAllRemainingParameters.
                String subCommands = nextParameter();

                if ("Help".equalsIgnoreCase(subCommands) || "?".equals(subCommands)) {   //$NON-NLS-1$ //$NON-NLS-2$
                    usage();
                    rc = 1;
                }
                else if("Level".equalsIgnoreCase(subCommands)) {   //$NON-NLS-1$
                    if(!hasMoreParameters()) {
                        // Message: Error. Invalid parameters for {0} command.
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommands); //$NON-NLS-1$
                        printMessage(msg);
                        usage();
                        rc = 1;
                        return rc;
                    }

                    String levelString = nextParameter();
                    try {
                        // Level.parse accepts a level name or an integer value, so "800" is taken
                        // as INFO; the text reply echoes what was typed, while the XML value uses
                        // logLevel.getName(), giving "INFO" for that example.
                        Level logLevel = Level.parse(levelString.toUpperCase(Locale.ENGLISH));
                        xlm.setActivityLevel(logLevel);
                        msg = "Log level is now " + levelString;
                        printMessage(msg);
                        if (isFormatXml()) {
                            getXMLBuilder().addValue(null, getName(), "LogLevel", logLevel.getName());
                        }
                    } catch (IllegalArgumentException ex) {
                        msg = "Invalid log level '" + levelString + "'";
                        printMessage(msg);
                        rc = 4;
                    }
                    return rc;
                }
                else if ("AddUser".equalsIgnoreCase(subCommands) || "AddUserPerm".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$ //$NON-NLS-2$
                    // The level comes first and everything after it becomes the user id, so names
                    // containing spaces stay whole.
                    String levelString = nextParameter();
                    userId = getAllRemainingParameters();
                    
                    // Both parts must be non-empty; otherwise the invalid-parameter message and
                    // usage are shown with rc 1.
                    if ((null != levelString && !levelString.isEmpty()) &&
                        (null != userId && !userId.isEmpty())) 
                    {
                        Level logLevel = null;
                        
                        // Any exception from parsing ends the subcommand with rc 4 before the user
                        // id is looked at.
                        try {
                            logLevel = Level.parse(levelString.toUpperCase(Locale.ENGLISH));
                        } catch (Exception ex) {
                            msg = "Invalid log level '" + levelString + "'";
                            printMessage(msg);
                            rc = 4;
                            return rc;
                        }
                        
                        // "*system" and the configured monitor id are used without a directory
                        // lookup; "*system" is stored in lower case whatever case was typed, and
                        // the monitor id keeps its configured case, so later lookups see a single
                        // spelling.
                        if ("*system".equalsIgnoreCase(userId)) {
                            userId = "*system";
                        } else if (Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(userId)) {
                           // use the exact case of the configured monitor id
                           userId = Configuration.NTS_SAAS_MONITOR_USERID.getString();
                        } else {
                            // Other ids are resolved through normalizeUser, which fills dbInfo;
                            // the id actually stored is dbInfo.getTravelerUser(). If the user
                            // cannot be resolved, NTSBadUserException goes to the outer catch and
                            // process returns with rc still 0.
                            normalizeUser(userId, null, dbInfo, false, AddressCacheManager.isDominoCanonicalAddress(userId));
                            userId = dbInfo.getTravelerUser();
                            XLog.setLoggingContext(userId);
                        }
                        
                        // The permanent variant passes Long.MAX_VALUE as the entry time in place
                        // of the current time in milliseconds; this time is what Show prints as a
                        // date when user log expiration is configured.
                        boolean isAddPerm = "AddUserPerm".equalsIgnoreCase(subCommands);
                        
                        // A regular add is refused for a user already in the permanent list, so a
                        // permanent override is not replaced by one carrying the current time; a
                        // permanent add over a regular entry is not checked here and goes straight
                        // to addUser.
                        if (!isAddPerm && xlm.isUserOverrideLogLevelPerm(userId)){
                        	msg = "Failed to add log level customization for user " + userId + " because the user is already in the permanent log level override list.  To add to the regular log level override list, the user will have to be removed using "
                        			+ "RemoveUser" + " first.";
                        	rc = 4;
                        }
                        else if (xlm.addUser(userId, logLevel,
                                                   (isAddPerm) ? Long.MAX_VALUE : System.currentTimeMillis()))
                        {
                        	if (isAddPerm){
                        		msg = "User " + userId + " was added to the permanent log level override list.";
                        	}
                        	else{
                        		msg = "User " + userId + " was added to the log level override list.";
                        	}
                        } else {
                            msg = "Failed to add log level customization for user " + userId;
                            rc = 4;
                        }
                        
                        // The outcome message is also written to the trace log at FINEST before it
                        // is printed.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Log", "process", 498, 0, msg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                        
                        printMessage(msg);
                    } else {
                        // Message: Error. Invalid parameters for {0} command.
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommands); //$NON-NLS-1$
                        printMessage(msg);
                        usage();
                        rc = 1;
                    }
                    return rc;
                }
                else if ("Refresh".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    userId = getAllRemainingParameters();
                    if (null != userId && !userId.isEmpty()) {
                        // "*" refreshes the whole logger; for "*system" and the monitor id the
                        // directory and database steps are skipped, so only the completion message
                        // is printed.
                        if ("*".equals(userId)) { //$NON-NLS-1$
                            xlm.refreshLogger();
                        } else {
                            if (!"*system".equalsIgnoreCase(userId) && !(Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(userId))) {
                                // Other ids are normalized first, so loadUserFromDB receives the
                                // same stored form of the name that AddUser records.
                                normalizeUser(userId, null, dbInfo, false, false);
                                XLog.setLoggingContext(dbInfo.getTravelerUser());
                                userId = dbInfo.getTravelerUser();
                                xlm.loadUserFromDB(userId);
                            }
                        }
                        printMessage("Refresh for " + userId + " complete");
                    } else {
                        // Message: Error. Invalid parameters for {0} command.
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommands); //$NON-NLS-1$
                        printMessage(msg);
                        usage();
                        rc = 1;
                    }
                    return rc;
                }
                else if ("RemoveUser".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    userId = getAllRemainingParameters();
                    if (null != userId && !userId.isEmpty()) {
                        boolean cmdOk;
                        // "*" is passed to removeUser unchanged.
                        if ("*".equals(userId)) { //$NON-NLS-1$
                            cmdOk = xlm.removeUser("*"); //$NON-NLS-1$
                        } else {
                            // The id is first tried exactly as typed, which finds entries such as
                            // "*system" or an already normalized name. Only when that fails, and
                            // the id is not one of the two special ids, is it normalized and tried
                            // again; a failed lookup at that step surfaces as NTSBadUserException.
                            cmdOk = xlm.removeUser(userId);
                            if(!cmdOk && !"*system".equalsIgnoreCase(userId) && !(Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(userId))) {
                                normalizeUser(userId, null, dbInfo, false, false);
                                XLog.setLoggingContext(dbInfo.getTravelerUser());
                                userId = dbInfo.getTravelerUser();
                                cmdOk = xlm.removeUser(userId);
                            }
                        }
                        if (cmdOk) {
                            msg = "User " + userId + " was removed from the log level override list.";
                        } else {
                            msg = "Failed to remove log level customization for user " + userId;
                            rc = 4;
                        }
                        printMessage(msg);
                    } else {
                        // Message: Error. Invalid parameters for {0} command.
                        msg = MsgResource.getMessage("NTS_ADMN_509", subCommands); //$NON-NLS-1$
                        printMessage(msg);
                        usage();
                        rc = 1;
                    }
                    return rc;
                }
                else if ("AddPackage".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String logPkg = nextParameter();
                    
                    // A false result means the manager did not accept the name, and is reported
                    // with rc 4.
                    if (xlm.addPackage(logPkg)) {
                        msg = "Added package " + logPkg + " to the logging filters.";
                    } else {
                        msg = "Log package " + logPkg + " is not valid.  Specify a different package name.";
                        rc = 4;
                    }
                    printMessage(msg);
                    return rc;
                }
                else if ("RemovePackage".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String logPkg = nextParameter();
                    
                    // A false result covers both an unknown package and one that is not in the
                    // filter list.
                    if (xlm.removePackage(logPkg)) {
                        msg = "Removed package " + logPkg + " from the logging filters.";
                    } else {
                        msg = "Log package " + logPkg + " is either invalid or is not present in the package filter list. Specify a different package name.";
                        rc = 4;
                    }
                    printMessage(msg);
                    return rc;
                }
                else if ("Show".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // The output form follows the command's format setting; both forms read the
                    // same manager values.
                    if (isFormatText()) {
                        showText();
                    }
                    else {
                        showXml();
                    }
                    return rc;
                }
                else if ("ListPackages".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Lists every package the manager knows about, not only the filter list that
                    // Show reports.
                    showAllPackages();
                    return rc;
                }
                else if ("Usage".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String parm = nextParameter();
                    // Only "ON" and "OFF" are accepted, in any case; any other word leaves the
                    // branch without returning and gets the common invalid-parameter message.
                    if ("OFF".equalsIgnoreCase(parm)) { //$NON-NLS-1$
                        xlm.setUsageLogging(false);
                        msg = "Usage logging is now DISABLED.";
                        printMessage(msg);
                        return rc;
                    }
                    else if ("ON".equalsIgnoreCase(parm)) { //$NON-NLS-1$
                        xlm.setUsageLogging(true);
                        msg = "Usage logging is now ENABLED.";
                        printMessage(msg);
                        return rc;
                    }
                }
                else if ("Audit".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    // Same ON/OFF handling as Usage, applied to audit logging.
                    String parm = nextParameter();
                    if ("OFF".equalsIgnoreCase(parm)) { //$NON-NLS-1$
                        xlm.setAuditLogging(false);
                        msg = "Audit logging is now DISABLED.";
                        printMessage(msg);
                        return rc;
                    }
                    else if ("ON".equalsIgnoreCase(parm)) { //$NON-NLS-1$
                        xlm.setAuditLogging(true);
                        msg = "Audit logging is now ENABLED.";
                        printMessage(msg);
                        return rc;
                    }
                }
                else if ("Size".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String parm = nextParameter();
                    try {
                        // The argument is in millions of bytes: 5 becomes 5000000 for the activity
                        // handler's limit property, and the reply reads that property back and
                        // divides by 1000000, printing "5 Million Bytes".
                        int iParm = Integer.parseInt(parm);
                        // Values below 1 only produce the explanatory message; nothing is changed.
                        if (iParm < 1) {
                            msg = "Maximum activity log size must be at least 1.  It specifies the maximum size of the log file in millions of bytes.";
                        } else {
                            xlm.setActivityFileLimit("com.pelrara.sync.logging.ActivityFileHandler.limit", iParm* 1000000);
                            msg = "Maximum activity log size is now " + Integer.parseInt(xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.limit"))/1000000 + " Million Bytes";
                        }
                        printMessage(msg);
                        return rc;
                    } catch (NumberFormatException e) {
                        // fall through to parameter error
                    }
                }
                else if ("Count".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String parm = nextParameter();
                    try {
                        // Uses the same minimum of 2 as PropName.count; the reply shows the value
                        // read back from the manager's configuration.
                        int iParm = Integer.parseInt(parm);
                        if (iParm < 2) {
                            msg = "Maximum activity file count must be at least 2.";
                        } else {
                            xlm.setActivityFileCount("com.pelrara.sync.logging.ActivityFileHandler.count", iParm);
                            msg = "Maximum activity file count is now " + xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.count");
                        }
                        printMessage(msg);
                        return rc;
                    } catch (NumberFormatException e) {
                        // fall through to parameter error
                    }
                }
                else if ("MaxEntrySize".equalsIgnoreCase(subCommands) && hasMoreParameters()) { //$NON-NLS-1$
                    String parm = nextParameter();
                    try {
                        // Values under MINIMUM_MAX_ENTRY_SIZE (500) are refused with rc 1;
                        // otherwise the reply shows getMaxTraceRecordSize(), so the user sees what
                        // the manager kept.
                        int size = Integer.parseInt(parm);
                        if (size < MINIMUM_MAX_ENTRY_SIZE) {
                            msg = "Maximum entry size must be at least " + MINIMUM_MAX_ENTRY_SIZE + ".";
                            rc = 1;
                        }
                        else {
                            xlm.setMaxTraceRecordSize(size);
                            msg = "Maximum entry size is now " + xlm.getMaxTraceRecordSize();
                        }
                        printMessage(msg);
                        return rc;
                    } catch (NumberFormatException e) {
                        // fall through to parameter error
                    }
                }
                else if ("Fields".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    String parm = null;
                    // With no argument parm stays null, which parsePrivacyMask turns into
                    // SHOW_NONE, so "Fields" on its own hides all fields.
                    if (hasMoreParameters()) {
                        parm = nextParameter().toUpperCase(Locale.ENGLISH);
                    }
                    {
                        // A mask of 0 means an unrecognized letter or an empty argument; the
                        // branch then does not return, and the common invalid-parameter message
                        // follows.
                        int mask = parsePrivacyMask(parm);
                        if (mask != 0) {
                            xlm.setPrivacyInfo(mask);
                            msg = "Privacy mask set.";
                            printMessage(msg);
                            return rc;
                        }
                    }
                }
                else if ("Write".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // The text is written only as an INFO entry in the log, and only when INFO is
                    // loggable; nothing is printed back on success.
                    if (hasMoreParameters()) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Log", "process", 779, 0, getAllRemainingParameters()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                        return rc;
                    } else {
                        msg = "You must specify a string to write to the log.";
                        printMessage(msg);
                        rc = 4;
                        return rc;
                    }
                }
                else if ("Collect".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Start a thread to show status output during collectLogs()
                	
                    AbstractAddinCommand.StatusRunnable statusRunnable = null;
                    // The status thread is started only for text output, so XML callers get no
                    // interim status lines; userId is still null at this point.
                    if (isFormatText()) {
                        statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
                        ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
                    }
                    
                    File f = null;
                    try {
                        // Collection runs on the current thread; the finally block stops the
                        // status thread, waiting up to 10000 milliseconds, even when logCollect
                        // throws, so the status thread does not outlive the command.
                        f = logCollect();
                    } finally {
                        if (null != statusRunnable) {
                            statusRunnable.shutdown(10000L);
                        }
                    }
                    // Message: Requested command {0} was successful. Result file: {1}
                    msg = MsgResource.getMessage("NTS_ADMN_004_FILE", subCommands, f); //$NON-NLS-1$
                    printMessage(msg);
                    return rc;
                }
                else if ("Shift".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Shift needs exactly one handler name; with any other count the branch does
                    // not return and ends in the common invalid-parameter message.
                    if (getRemainingParameterCount() == 1) {
                    
                        // Start a thread to show status output during shiftLogs()
                    	
                        AbstractAddinCommand.StatusRunnable statusRunnable = null;
                        if (isFormatText()) {
                            statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
                            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
                        }
                        
                        String handlerName = nextParameter();
                        try {
                            String className = handlerName;
                            // "*" goes to shiftLogs as it is; other names are mapped to their
                            // class name, and passing true lets "xml" be shifted, which AddHandler
                            // and RemoveHandler refuse.
                            if (!"*".equals(className)) {
                                className = LoggingHandler.getHandler(handlerName, true).className; 
                            }
                            
                            // A false result is reported with the handler-not-added message, and
                            // rc is still 0.
                            if (xlm.shiftLogs(className)) {
                                printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                            } else {
                                printMessage(MsgResource.getMessage("NTS_HELP_LOG_HANDLER_NOT_ADDED", className));
                            }
                            rc = 0;
                        } catch (IllegalArgumentException iae) {
                            printMessage(iae.getMessage());
                            printMessage(MsgResource.getMessage("NTS_HELP_LOG_SHIFT"));
                            rc = 4;
                        } finally {
                            if (null != statusRunnable) {
                                statusRunnable.shutdown(10000L);
                            }
                        }
                        return rc;
                    }
                }
                else if ("Clear".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Clear calls collectLogs with no directory name and false as the fourth
                    // argument, where logCollect passes a generated name and true, and it runs
                    // without a status thread.
                    XLogManager.getInstance().collectLogs(null, null, true, false, true, true);
                    msg = MsgResource.getMessage("NTS_ADMN_004", subCommands);
                    printMessage(msg);
                    return rc;
                }
                else if ("Import".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    if (hasMoreParameters()) {
                        String propFileName = nextParameter();
                        // The named file is handed to the manager to validate and save; a false
                        // result gives the failure message with rc 4.
                        if (XLogManager.getInstance().validateAndSaveLoggingProperties(propFileName)) {
                            msg = MsgResource.getMessage("NTS_ADMN_004.1_FILE", subCommands, propFileName);
                        }
                        else {
                            msg = MsgResource.getMessage("NTS_ADMN_004.2_FILE", subCommands, propFileName);
                            rc = 4;
                        }
                        printMessage(msg);
                        return rc;
                    } else {
                        msg = "You must specify the name of the properties file to import.";
                        printMessage(msg);
                        rc = 4;
                        return rc;
                    }
                }
                else if ("Export".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    if (hasMoreParameters()) {
                        String propFileName = nextParameter();
                        // The file at the given path is created or overwritten; an exception from
                        // opening it is caught by the generic handler at the end of process.
                        // Closing the PrintStream also closes the FileOutputStream beneath it.
                        FileOutputStream fos = new FileOutputStream(new File(propFileName));
                        PrintStream ps = new PrintStream(fos);
                        XLogManager.getInstance().writeProperties(ps);
                        ps.close();
                        msg = MsgResource.getMessage("NTS_ADMN_004_FILE", subCommands, propFileName);
                        printMessage(msg);
                        return rc;
                    } else {
                        msg = "You must specify the name of the file to which the exported log parameters will be written.";
                        printMessage(msg);
                        rc = 4;
                        return rc;
                    }
                }
                else if ("AddHandler".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Exactly one handler name is expected; "xml" is refused because getHandler is
                    // called with false.
                    if (getRemainingParameterCount() == 1) {
                        String handlerName = nextParameter();
                        try {
                            LoggingHandler loggingHandler = LoggingHandler.getHandler(handlerName, false);
                            
                            // The manager receives the class name, not the enum name; a false
                            // result gets the handler-not-added message while rc stays 0.
                            if (xlm.addHandler(loggingHandler.className)) {
                                printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                            } else {
                                printMessage(MsgResource.getMessage("NTS_HELP_LOG_HANDLER_NOT_ADDED", loggingHandler.name()));
                            }
                            rc = 0;
                        } catch (IllegalArgumentException iae) {
                            printMessage(iae.getMessage());
                            printMessage(MsgResource.getMessage("NTS_HELP_LOG_ADD_HANDLER"));
                            rc = 4;
                        }
                        return rc;
                    }
                }
                else if ("RemoveHandler".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    if (getRemainingParameterCount() == 1) {
                        String handlerName = nextParameter();
                        try {
                            LoggingHandler loggingHandler = LoggingHandler.getHandler(handlerName, false);
                            
                            // Same pattern as AddHandler: the class name goes to the manager, and
                            // a false result is reported without changing rc from 0.
                            if (xlm.removeHandler(loggingHandler.className)) {
                                printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                            } else {
                                printMessage(MsgResource.getMessage("NTS_HELP_LOG_HANDLER_NOT_REMOVED", loggingHandler.name()));
                            }
                            rc = 0;
                        } catch (IllegalArgumentException iae) {
                            printMessage(iae.getMessage());
                            printMessage(MsgResource.getMessage("NTS_HELP_LOG_REMOVE_HANDLER"));
                            rc = 4;
                        }
                        return rc;
                    }
                }
                else if ("Handler".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Three parameters mean handler, property and value: "Handler activity Count
                    // 5" finds activity, maps "Count" to PropName.count, builds
                    // "com.pelrara.sync.logging.ActivityFileHandler.count", checks 5 against the
                    // minimum of 2 and stores "5".
                    if (getRemainingParameterCount() == 3) {
                        String handlerName = nextParameter();
                        String propertyName = nextParameter();
                        String propertyValue = nextParameter();
                        try {
                            LoggingHandler loggingHandler = LoggingHandler.getHandler(handlerName, false);
                            
                            PropName propName = PropName.getPropName(propertyName);
                            String propertyKey = loggingHandler.getKey(propName);

                            // Validation runs after getKey, so a property the handler does not
                            // allow is reported as such even if its value is also bad; only a
                            // value that passes both checks reaches setLoggingProperty.
                            propertyValue = propName.validateValue(propertyValue);
                            xlm.setLoggingProperty(propertyKey, propertyValue);
                            
                            printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                            return 0;
                        } catch (IllegalArgumentException iae) {
                            printMessage(iae.getMessage());
                            printMessage(MsgResource.getMessage("NTS_HELP_LOG_SET_HANDLER"));
                            return 4;
                        } 
                    }
                    // With no further parameters the current settings of the installed handlers
                    // and of the APNS loggers are listed.
                    if (getRemainingParameterCount() == 0) {
                        showHandlers();
                        return 0;
                    }
                    // Any other parameter count prints the invalid-parameter message followed by
                    // the Handler help text.
                    printMessage(MsgResource.getMessage("NTS_ADMN_509", getInputCommand()));
                    printMessage(MsgResource.getMessage("NTS_HELP_LOG_SET_HANDLER"));
                    return 0;
                }
                else if ("XML".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    // Same steps as Handler with the handler fixed to xml, so only property and
                    // value are read; "XML limit 3000000" stores "3000000" under
                    // "com.pelrara.sync.logging.XMLLogger.limit".
                    if (getRemainingParameterCount() == 2) {
                        String propertyName = nextParameter();
                        String propertyValue = nextParameter();
                        try {
                            PropName propName = PropName.getPropName(propertyName);
                            String propertyKey = LoggingHandler.xml.getKey(propName);

                            propertyValue = propName.validateValue(propertyValue);
                            xlm.setLoggingProperty(propertyKey, propertyValue);
                            
                            printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                            return 0;
                        } catch (IllegalArgumentException iae) {
                            printMessage(iae.getMessage());
                            printMessage(MsgResource.getMessage("NTS_HELP_LOG_XML"));
                            return 4;
                        } 
                    }
                    if (getRemainingParameterCount() == 0) {
                        // With no parameters only the xml handler's current settings are shown.
                        showHandler(LoggingHandler.xml);
                        return 0;
                    }
                    printMessage(MsgResource.getMessage("NTS_ADMN_509", getInputCommand()));
                    printMessage(MsgResource.getMessage("NTS_HELP_LOG_XML"));
                    return 0;
                }
                else if ("ResetAll".equalsIgnoreCase(subCommands)) { //$NON-NLS-1$
                    xlm.resetAll();
                    printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommands));
                    
                    return 0;
                }
                
        	}
        	else {
        		
        		// print out an error message as well as a usage message here since stand alone log command should have more parms
        		
        		msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                printMessage(msg);
                
        		usage();
        		rc = 1;
        		return rc;
        	}

            // Message: Error. Invalid parameters for {0} command.
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
            printMessage(msg);
            usage();
            rc = 1;

        } catch (NTSBadUserException e) {
            // This happens when the user could not be normalized or in other words
            // it is not a user in the database.  For this instance the status messages
            // were already written to the output stream.  This catch block just stops
            // the execution.
        } catch (IllegalArgumentException iaex) {
            // An IllegalArgumentException not handled inside a branch is reported with the
            // invalid-parameter message for the whole input command; printException supplies rc.
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
            rc = printException(msg, iaex);

        } catch (Exception ex) {

            // Any other exception, including an I/O failure during Export, is reported through
            // printException, which supplies the return code.
            rc = printException(ex);
        }

        return rc;
    }	 // end process

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getStatusMessage()
     */
    protected String getStatusMessage()
    {
        // Text of the in-progress message for a running log collection.
        return MsgResource.getMessage("NTS_LOG_COLLECT_IN_PROGRESS"); //$NON-NLS-1$
    }

    public static NTSServletLogSerializable generateLogConfigChangedSerializable() {
        
        // Message type 1 carries the current LogLevel, PackageFilter and UserFilter configuration
        // values, with null as the second constructor argument.
        int msgType = 1;
        Map<String, String> mapProperties = new HashMap<String, String>();

        mapProperties.put( "LogLevel", XLogManager.getInstance().getConfigProperty("LogLevel"));
        mapProperties.put( "PackageFilter", XLogManager.getInstance().getConfigProperty("PackageFilter"));
        mapProperties.put( "UserFilter", XLogManager.getInstance().getConfigProperty("UserFilter"));
        return new NTSServletLogSerializable(msgType, null, mapProperties);
    }

    public static boolean sendLogSerializable(NTSServletLogSerializable ntssls)
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Log", "sendLogSerializable", 1107, 0, "Sending NTSServletLogSerializable(" + ntssls + ") to TravelerServlet");
        }
        
        //
        // get the port and ip address for the servlet
        //
        
        if(1 > ConnectionManager.getInstance().getHttpConnectionCount()){
            // When no HTTP connection exists yet, one is opened to the servlet host and port from
            // configuration before sending; if one or more already exist, none is added.
            int portNumber    = Configuration.NTS_PORT_SERVLET.getInt(); 
            String ipAddress  = Configuration.NTS_HOST_IP_ADDR.getString();  
            ConnectionManager.getInstance().getConnectionHTTPSender(ipAddress, portNumber);
        }

        // Iterate over the connections sending serializable
        return ConnectionManager.getInstance().sendMessageOnAllConnectionHTTPSenders(ntssls);
    }

    /**
     * Builds the mask from the Fields argument: null gives SHOW_NONE and "*" gives SHOW_ALL;
     * otherwise each letter ORs in its bit, so "SA" gives SHOW_SUBJECT_MASK | SHOW_ADDRESS_MASK,
     * and a repeated letter changes nothing. An empty string or any unknown character, as in "SX",
     * returns 0, which process treats as an error.
     */
    private int parsePrivacyMask(String strMask)
    {
        // Start with no fields; 0 is returned as the error condition
        int mask = 0;  
        
        if (strMask == null) {
            // No tokens means 'show no fields'
            mask = SessionPrivacyInfo.SHOW_NONE;  
        } else if (PRIVACY_TOKEN_ALLFIELDS.equals(strMask)) {
            // '*' means 'show all fields'
            mask = SessionPrivacyInfo.SHOW_ALL;
        } else {
            for (int i=0; i<strMask.length(); i++) {
                switch (strMask.charAt(i)) {
                case PRIVACY_TOKEN_SUBJECT:
                    mask |= SessionPrivacyInfo.SHOW_SUBJECT_MASK;
                    break;
                case PRIVACY_TOKEN_ADDRESS:
                    mask |= SessionPrivacyInfo.SHOW_ADDRESS_MASK;
                    break;
                case PRIVACY_TOKEN_LOCATION:
                    mask |= SessionPrivacyInfo.SHOW_LOCATION_MASK;
                    break;
                case PRIVACY_TOKEN_BODY:
                    mask |= SessionPrivacyInfo.SHOW_BODY_MASK;
                    break;
                case PRIVACY_TOKEN_PHONE:
                    mask |= SessionPrivacyInfo.SHOW_PHONE_MASK;
                    break;
                case PRIVACY_TOKEN_OTHER:
                    mask |= SessionPrivacyInfo.SHOW_OTHER_FIELDS;
                    break;
                default:
                    // Don't recognize the token
                    return 0; // error condition
                }
            }
        }
        return mask;
    }
    
    /**
     * Shows basic logging status and configuration in text display format.
     */
    private void showText()
    {
    	// The whole report is built in one buffer and printed with a single call; a log file line
    	// appears only when the manager reports a current file name for that handler.
    	final String LS = ISyncConstants.LS;
        StringBuilder sbuff = new StringBuilder(256);
        sbuff.append("Logging Status").append(LS);
        sbuff.append("Log Level:       ").append(xlm.getActivityLevel().getLocalizedName()).append(LS);
        
        String filename = xlm.getCurrentFilename("com.pelrara.sync.logging.ActivityFileHandler");
        if (filename != null) {
            sbuff.append("Activity Log:    ").append(filename).append(LS);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.ErrorFileHandler");
        if (filename != null) {
            sbuff.append("Error Log:       ").append(filename).append(LS);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.UsageFileHandler");
        if (filename != null) {
            sbuff.append("Usage Log:       ").append(filename).append(LS);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.AuditFileHandler");
        if (filename != null) {
            sbuff.append("Audit Log:       ").append(filename).append(LS);
        }

        sbuff.append("Usage Logging:   ").append(xlm.isLoggingUsage() ? "Enabled" : "Disabled").append(LS);
        sbuff.append("Audit Logging:   ").append(xlm.isLoggingAudit() ? "Enabled" : "Disabled").append(LS);
        sbuff.append("Max entry size:  ").append(xlm.getMaxTraceRecordSize()).append(LS);
        // The limit is shown in whole millions by integer division, so 2500000 bytes prints as 2.
        sbuff.append("Log size limit:  ").append(Integer.parseInt(xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.limit"))/1000000).append(" Million Bytes").append(LS);
        sbuff.append("Log file count:  ").append(xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.count")).append(LS);
        sbuff.append("Log Fields:      ").append(showPrivacyMask(xlm.getPrivacyInfo())).append(LS);

        // getHandlers returns class names separated by spaces; names without a matching
        // LoggingHandler are skipped, and if none match, the "Handlers:" label is left out but the
        // line separator is still appended, leaving a blank line.
        String [] classNames = xlm.getHandlers().split(" "); //$NON-NLS-1$
        boolean firstHandler = true;
        for (String className : classNames) {
            LoggingHandler handler = LoggingHandler.getHandlerByClassname(className);
            if (handler != null) {
                if (firstHandler) {
                    sbuff.append("Handlers:        ");
                    firstHandler = false;
                } else {
                    sbuff.append(", ");
                }
                sbuff.append(handler.name());
            }
        }
        sbuff.append(LS);        

        sbuff.append("User Logging:    ");
        Map<String, XLogUserContext> users = xlm.getUserList();
        if (!users.isEmpty()) {
            sbuff.append("Selected Users").append(LS);
            for (Iterator<Map.Entry<String, XLogUserContext>> it=users.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, XLogUserContext> entry = it.next();
                sbuff.append('\t').append(entry.getKey()).append('\t');
                // Level.ALL on a user entry is shown as "DEFAULT" in place of a level name.
                sbuff.append(entry.getValue().level == Level.ALL ? "DEFAULT" : entry.getValue().level);
                // The entry time is printed as a date only when user log expiration is configured
                // to a non-zero value; a permanent entry holds Long.MAX_VALUE and so prints as a
                // date far in the future.
                if (0 != Configuration.NTS_LOG_USER_EXPIRATION.getInt()) {
                    sbuff.append('\t').append(new Date(entry.getValue().time));
                }
                sbuff.append(LS);
            }
        } else {
            sbuff.append("All Users").append(LS);
        }
        
        sbuff.append("Package Logging: ");
        Set<String> packages = xlm.getPackageList();
        if (!packages.isEmpty()) {
            sbuff.append("Selected Packages").append(LS);
            for (Iterator<String> it=packages.iterator(); it.hasNext(); ) {
                sbuff.append('\t').append(it.next()).append(LS);
            }
        } else {
            sbuff.append("All Packages").append(LS);
        }

        
        // Clearing is checked before collecting, so when both are reported as running only the
        // clearing line appears.
        if (XLogManager.getInstance().isLogClearOngoing()) {
            sbuff.append("Logs are currently being cleared").append(LS);
        } else if (XLogManager.getInstance().isLogCollectOngoing()) {
            sbuff.append("Logs are currently being collected").append(LS);
        }
        
        // Replace all %g tokens in the log file names with 0
        int found = 0;
        // Every "%g" in the finished text, including any inside user or package names, becomes
        // "0", so a pattern like "activity-%g.log" prints as "activity-0.log"; the loop ends
        // because the replacement "0" cannot form a new "%g".
        while ((found = sbuff.indexOf("%g")) > -1) 
        {
            sbuff.replace(found, found+"%g".length(), "0");
        }
        
        printMessage(sbuff.toString());
    } // end showText()
    
    /**
     * Shows basic logging status and configuration in XML format
     */
    private void showXml()
    {
        // XML values are added to the builder one at a time under the command name; users and
        // packages go through the two helpers below, and unlike showText the handler list and
        // maximum entry size are not included.
        getXMLBuilder().addValue(null, getName(), "LogLevel", xlm.getActivityLevel().getLocalizedName());
        
        String filename = xlm.getCurrentFilename("com.pelrara.sync.logging.ActivityFileHandler");
        if (filename != null) {
            getXMLBuilder().addValue(null, getName(), "ActivityLog", filename);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.ErrorFileHandler");
        if (filename != null) {
            getXMLBuilder().addValue(null, getName(), "ErrorLog", filename);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.UsageFileHandler");
        if (filename != null) {
            getXMLBuilder().addValue(null, getName(), "UsageLog", filename);
        }
        filename = xlm.getCurrentFilename("com.pelrara.sync.logging.AuditFileHandler");
        if (filename != null) {
            getXMLBuilder().addValue(null, getName(), "AuditLog", filename);
        }
        getXMLBuilder().addValue(null, getName(), "UsageLogging", xlm.isLoggingUsage() ? "Enabled" : "Disabled");
        getXMLBuilder().addValue(null, getName(), "AuditLogging", xlm.isLoggingAudit() ? "Enabled" : "Disabled");
        // Uses the same whole-million division as the text report.
        getXMLBuilder().addValue(null, getName(), "ActivityFileHandlerLimit",
        		Integer.parseInt(xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.limit"))/1000000);
        getXMLBuilder().addValue(null, getName(), "LogFileCount", xlm.getConfigProperty("com.pelrara.sync.logging.ActivityFileHandler.count"));
        getXMLBuilder().addValue(null, getName(), "LogFields", showPrivacyMask(xlm.getPrivacyInfo()));

        Map<String, XLogUserContext> users = xlm.getUserList();
        showXmlUsers(users);

        Set<String> packages = xlm.getPackageList();
        showXmlPackages(packages);
        
        // Both progress flags are always written as booleans, whereas the text report shows at
        // most one of them.
        getXMLBuilder().addValue(null, getName(), "LogClearOngoing", xlm.isLogClearOngoing());
        getXMLBuilder().addValue(null, getName(), "LogCollectOngoing", xlm.isLogCollectOngoing());
    }

    private void showXmlPackages(Set<String> packages) 
    {
        if (!packages.isEmpty()) {
            // When packages exist, each is added under a new Packages element; an empty set gives
            // a single "All Packages" value instead, matching the text wording.
            Element eltPackages = getXMLBuilder().createElement(null, "Packages");
            for (Iterator<String> it=packages.iterator(); it.hasNext(); ) {
                getXMLBuilder().addValue(eltPackages, "Packages", "Package", it.next());
            }
        } else {
            getXMLBuilder().addValue(null, getName(), "Packages", "All Packages");
        }
    }

    private void showXmlUsers(Map<String, XLogUserContext> users)
    {
        if (!users.isEmpty()) {
            // One User element per entry holds the id, the level with ALL shown as "DEFAULT", and
            // the raw time in milliseconds instead of a formatted date.
            Element eltUsers = getXMLBuilder().createElement(null, "Users");
            for (Iterator<Map.Entry<String, XLogUserContext>> it=users.entrySet().iterator(); it.hasNext(); ) {
                Element eltUser = getXMLBuilder().createElement(eltUsers, "User");
                Map.Entry<String, XLogUserContext> entry = it.next();
                getXMLBuilder().addValue(eltUser, "User", "UserId", entry.getKey());
                getXMLBuilder().addValue(eltUser, "User", "LogLevel", 
                                         (entry.getValue().level == Level.ALL ? "DEFAULT" : entry.getValue().level).toString());
                getXMLBuilder().addValue(eltUser, "User", "LogLevelTime", entry.getValue().time);
            }
        } else {
            getXMLBuilder().addValue(null, getName(), "Users", "All Users");
        }
    }

    private String showPrivacyMask(SessionPrivacyInfo privacyInfo)
    {
        // Checks run from widest to narrowest: SHOW_ALL wins and prints "*", then SHOW_NONE prints
        // "None", and the single-field bits are listed only when neither is set.
        int mask = privacyInfo.getPrivacyMask();

        StringBuilder display = new StringBuilder();
        
        if ((mask & SessionPrivacyInfo.SHOW_ALL) != 0) {
            display.append(PRIVACY_TOKEN_ALLFIELDS);
        } else if ((mask & SessionPrivacyInfo.SHOW_NONE) != 0) {
            display.append("None");
        } else {
            // Letters come out in the fixed order A, S, B, L, P, O whatever order they were typed
            // in, so Fields "SA" is shown as "AS".
            if ((mask & SessionPrivacyInfo.SHOW_ADDRESS_MASK) != 0) 
            {
                display.append(PRIVACY_TOKEN_ADDRESS);
            }
            if ((mask & SessionPrivacyInfo.SHOW_SUBJECT_MASK) != 0) 
            {
                display.append(PRIVACY_TOKEN_SUBJECT);
            }
            if ((mask & SessionPrivacyInfo.SHOW_BODY_MASK) != 0) 
            {
                display.append(PRIVACY_TOKEN_BODY);
            }
            if ((mask & SessionPrivacyInfo.SHOW_LOCATION_MASK) != 0) 
            {
                display.append(PRIVACY_TOKEN_LOCATION);
            }
            if ((mask & SessionPrivacyInfo.SHOW_PHONE_MASK) != 0) 
            {
                display.append(PRIVACY_TOKEN_PHONE);
            }
            if ((mask & SessionPrivacyInfo.SHOW_OTHER_FIELDS) != 0) 
            {
                display.append(PRIVACY_TOKEN_OTHER);
            }
        }
        
        return display.toString();
    }

    
    /**
     * Shows all available logging packages, as plain text or XML.
     */
    public void showAllPackages()
    {
        Set<String> allpackages = xlm.getAllPackageList();
        // The output form depends on whether an XML builder exists, not on the format setting that
        // Show consults.
        if (null == getXMLBuilder()) {
            StringBuilder sbuff = new StringBuilder(256);
            sbuff.append("Available Logging Packages:").append(ISyncConstants.LS);
            for (Iterator<String> localIt=allpackages.iterator(); localIt.hasNext(); ) {
                sbuff.append('\t').append(localIt.next()).append(ISyncConstants.LS);
            }
            printMessage(sbuff.toString());
        } else {
            showXmlPackages(allpackages);
        }
    }


    /**
     * Shows logging handler configuration in plain text format.
     */
    private void showHandlers()
    {
        
        // Get all of the handlers that have been added to the XLog
        String [] classNames = xlm.getHandlers().split(" ");
        // Class names that match no LoggingHandler give null, which showHandler ignores.
        for (String className : classNames) {
            showHandler(LoggingHandler.getHandlerByClassname(className));
        }
        
        // Always display the Pushy APNS handlers
        for (String name : XLogManagerProperties.PUSHY_APNS_LOGGER_NAMES) { 
            // The APNS loggers are listed after the installed handlers, looked up through the same
            // name array their enum constants were built from.
            showHandler(LoggingHandler.getHandlerByClassname(name));
        }
        
    } // end showHandlers()

    
    /**
     * Show the properties for a specific handler
     * @param handler the LoggingHandler that you want to display properties information for
     */
    private void showHandler(LoggingHandler handler)
    {
        StringBuilder sb = new StringBuilder();
        // A TreeMap keyed by PropName orders output by enum declaration order, so level always
        // precedes limit whatever order the Properties object yields.
        Map<PropName,String> handlerProperties = new TreeMap<PropName,String>();
        
        if (handler != null) {
            handlerProperties.clear();
            // Only properties whose last dotted segment is a PropName constant are kept; any
            // others for the class are left out of the listing.
            Properties props = xlm.getPropertiesForHandler(handler.className);
            for (Iterator<String> it=props.stringPropertyNames().iterator(); it.hasNext(); ) {
                String prop = it.next();
                PropName propName = PropName.getPropNameFromHandlerProp(prop);
                if (propName != null) {
                    handlerProperties.put(propName, props.getProperty(prop));
                }
            }

            sb.setLength(0);
            sb.append(handler.name()).append(": ").append(handler.className).append(ISyncConstants.LS);
            for (PropName propName : handlerProperties.keySet()) {
                String value = handlerProperties.get(propName);
                // Need to replace % with %% since this string is used in a format()
                if ( propName.equals(PropName.pattern) ) {
                	value = value.replace("%", "%%");
                }
                sb.append("   ").append(propName.name()).append(": ").append(value).append(ISyncConstants.LS);
            }
            printMessage(sb.toString());
        }
        
    } // end showHandler()
    
    /**
     * This executes the log collect and returns the name of the collected logs.
     * @return the name of the collected logs
     */
    public static File logCollect()
    {
        // Collects into a new directory whose name the manager generates; Collect reports the
        // returned File to the user.
        return XLogManager.getInstance().collectLogs(XLogManager.getInstance().generateLogCollectDirName(), null, true, true, true, true);
    }
    
    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#usage()
     */
    public void usage()
    {
        // Help lines print in this list's order; NTS_HELP_961 receives MINIMUM_MAX_ENTRY_SIZE, so
        // its text stays in step with the check in MaxEntrySize.
        List<String> usageMsgs = new ArrayList<String>();

        usageMsgs.add(MsgResource.getMessage("NTS_HELP_949")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_951")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_953")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_953_PERM")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_954")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_955")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_956")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_960")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_965")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_965.1")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_965.2")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_961", MINIMUM_MAX_ENTRY_SIZE)); //$NON-NLS-1$
    	usageMsgs.add(MsgResource.getMessage("NTS_HELP_962")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_963")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_964")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_957")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_958")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_959")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_SHIFT")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_959.1")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_959.2")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_ADD_HANDLER")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_REMOVE_HANDLER")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_SET_HANDLER")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_RESET_ALL")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_LOG_XML")); //$NON-NLS-1$
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_950")); //$NON-NLS-1$
        
        printUsageMessages(usageMsgs);
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
     */
    protected Remoteability getRemoteability()
    {
        
        String subcommand = peakNextParameter();
        // Only Collect and Clear may run remotely; every other subcommand, and a missing
        // subcommand, is local only.
        return (null != subcommand && ("Collect".equalsIgnoreCase(subcommand) || "Clear".equalsIgnoreCase(subcommand))) ? Remoteability.Any : Remoteability.LocalOnly;  //$NON-NLS-1$  //$NON-NLS-2$
    }

    /**
     * Override the default remote timeout to specify local timeout value on a per command basis.
     */
	@Override
	public long getRemoteTimeout() {
		 // 110% of the command status interval
    	return (Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100);
	}

    
} // end Log class
