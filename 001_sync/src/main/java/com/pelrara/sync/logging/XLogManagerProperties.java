/*
 * Builds the logging configuration as java.util.logging-style key/value pairs and keeps existing
 * Properties in line with it. initializePropertiesToDefault writes four layers in order, each
 * overwriting the one before: the base table, an extra table used only when
 * Configuration.isInstallLotusLive() returns true, optional runtime overrides for LogLevel and
 * Privacy, and a console handler entry. arePropertiesUpToDate, resetPropertyToDefault and
 * validateProperties all judge completeness against the base table's keys, and the first two
 * rebuild a full default set to get replacement values. The static consoleLevel is shared state,
 * so setConsoleLevel only affects Properties built after it is called.
 */
package com.pelrara.sync.logging;

import com.pelrara.sync.util.Configuration;

import java.io.PrintStream;
import java.util.Formatter;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Holds all the Strings used while setting up properties
 */
public final class XLogManagerProperties
{
    /**
     * Logger names from the Pushy APNs library plus Netty's HTTP/2 frame logger. The base table
     * refers to each one by hand-written index 0 to 13 with its own useParentHandlers, handlers
     * and level entries, so adding a name here does nothing until a matching triple is added
     * there.
     */
    public static final String[] PUSHY_APNS_LOGGER_NAMES = new String[] {
            "com.eatthepath.pushy.apns.ApnsClient",
            "com.eatthepath.pushy.apns.ApnsClientBuilder",
            "com.eatthepath.pushy.apns.DeliveryPriority",
            "com.eatthepath.pushy.apns.PushNotificationResponse",
            "com.eatthepath.pushy.apns.PushType",
            "com.eatthepath.pushy.apns.proxy.HttpProxyHandlerFactory",
            "com.eatthepath.pushy.apns.proxy.Socks4ProxyHandlerFactory",
            "com.eatthepath.pushy.apns.proxy.Socks5ProxyHandlerFactory",
            "com.eatthepath.pushy.apns.util.ApnsPayloadBuilder",
            "com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder",
            "com.eatthepath.pushy.apns.util.SimpleApnsPushNotification",
            "com.eatthepath.pushy.apns.util.TokenUtil",
            "com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture",
            "io.netty.handler.codec.http2.Http2FrameLogger" };

    /**
     * The logger whose ".handlers" entry lists the file and console handlers;
     * initializePropertiesToDefault and arePropertiesUpToDate append extra handler class names to
     * that entry.
     */
    public static final String ACTIVITY_LOGGER_NAME = "NTSActivityLogger";
    /**
     * This key and the next match the ActivityFileHandler limit and count entries in the base
     * table.
     */
    public static final String ACTIVITY_FILE_SIZE = "com.pelrara.sync.logging.ActivityFileHandler.limit";
    public static final String ACTIVITY_FILE_COUNT = "com.pelrara.sync.logging.ActivityFileHandler.count";

    /**
     * These keys have no logger or handler prefix and sit at the top level of the Properties.
     */
    public static final String USER_FILTER_PROPERTY = "UserFilter";
    public static final String PACKAGE_FILTER_PROPERTY = "PackageFilter";
    public static final String ALLPACKAGES_PROPERTY = "AllPackages";
    public static final String PRIVACY_PROPERTY = "Privacy";
    public static final String LOG_LEVEL_PROPERTY = "LogLevel";
    public static final String USAGE_LOGGING_ENABLED_PROPERTY = "UsageLoggingEnabled";
    public static final String AUDIT_LOGGING_ENABLED_PROPERTY = "AuditLoggingEnabled";
    public static final String XML_LOGGING_ENABLED_PROPERTY = "XMLLoggingEnabled";
    public static final String LOG_DATAOBJECT_LENGTH_PROPERTY = "LogDataObjectLength";

    /**
     * Same value as DEFAULT_PRIVACY_FLAGS written the way getRuntimeOverrideProperties formats it:
     * 30 through "%0#6x" gives "0x001e". With this, the table default and the fallback path
     * produce identical text.
     */
    public static final String DEFAULT_PRIVACY_FLAGS_STRING = "0x001e";
    public static final int DEFAULT_PRIVACY_FLAGS = 30;
    public static final int MINIMUM_FILE_LIMIT = 1;
    public static final int FILE_LIMIT_MULTIPLIER = 1000000;
    public static final int MINIMUM_FILE_COUNT = 2;
    /**
     * Used as the maxage for the activity, error, usage, audit, XML and audit NSF entries; the
     * usage NSF handler and the extra table use 14 instead.
     */
    public static final int DEFAULT_MAXAGE = 90;

    /**
     * Its level, formatter and filter defaults are always written, but the class only joins the
     * activity logger's handler list when consoleLevel is non-null.
     */
    private static final String CONSOLE_HANDLER = "com.pelrara.sync.logging.ConsoleHandler";

    /**
     * Null means no console handler is added; a non-null level both adds the handler and sets its
     * level.
     */
    private static Level consoleLevel = null;

    private XLogManagerProperties() {}

    /**
     * Returns LogLevel FINE plus a Privacy value built by splitting NTS_LOG_PRIVACY on ':' or ';'
     * and OR-ing each piece parsed as a decimal int. For example, "2:4;8" gives 14, formatted as
     * "0x000e". Any piece that is not a decimal int, such as "0x10" or an empty piece between two
     * delimiters, abandons the whole value for the default.
     */
    private static String[][] getRuntimeOverrideProperties()
    {
        //Transfer the debug privacy flags
        int fieldFlags = 0;
        String fieldFlagsString = Configuration.NTS_LOG_PRIVACY.getString();
        String[] fieldFlagsList = fieldFlagsString.split("[:;]");

        try
        {
            for (String flag : fieldFlagsList)
            {
                fieldFlags |= Integer.parseInt(flag);
            }
        }
        catch (NumberFormatException nfe)
        {
            // The message names the setting as known to the source that currently supplies it, so
            // the reader knows where to correct it.
            StringBuilder sb = new StringBuilder(512);

            if (Configuration.Source.NOTES_INI.equals(Configuration.NTS_LOG_PRIVACY.getCurrentSource()))
            {
                sb.append("notes.ini contains invalid setting ")
                        .append(Configuration.NTS_LOG_PRIVACY.getNotesIniName());
            }
            else
            {
                sb.append("Server document contains invalid setting ")
                        .append(Configuration.NTS_LOG_PRIVACY.getServerDocName());
            }

            sb.append(fieldFlagsString)
                    .append(". Using default value for logging fields.");

            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.logging", "XLogManagerProperties", "getRuntimeOverrideProperties", 283,
                        0, sb.toString());
            }
            // Bits OR-ed in from pieces before the bad one are discarded as well, not kept.
            fieldFlags = DEFAULT_PRIVACY_FLAGS;
        }

        final Formatter formatter = new Formatter();
        // '#' adds the "0x" prefix and '0' pads with zeros to a total width of 6 including that
        // prefix. 30 becomes "0x001e", and values above 0xffff just grow longer, for example 65536
        // becomes "0x10000".
        formatter.format("%0#6x", Integer.valueOf(fieldFlags));

        // FINE here replaces the FINEST from the base table whenever overrides are included.
        String[][] overrides =
                {
                        { LOG_LEVEL_PROPERTY, Level.FINE.getName() },
                        { PRIVACY_PROPERTY, formatter.toString() }
                };

        // The formatted text is already captured in the array, so closing the formatter here does
        // not affect the result.
        formatter.close();
        return overrides;
    }

    /**
     * Base layer, written first. Its keys are also the set that validateProperties requires, that
     * arePropertiesUpToDate fills in, and that printProperties prints first in this order. The
     * activity logger and each Pushy logger stop using parent handlers and log at ALL, so every
     * record reaches their own handlers and the per-handler levels do the filtering: SEVERE for
     * errors, INFO for usage, audit and console, WARNING for the NSF and error-console handlers.
     * The activity file handler's trailing comment marks shiftdatedigits "0" as meaning no date
     * digits.
     */
    private static final String[][] defaultConstructorProperties =
    {
        { LOG_LEVEL_PROPERTY,                           Level.FINEST.getName() },
        { ACTIVITY_LOGGER_NAME + ".useParentHandlers",  "false",    },
        { ACTIVITY_LOGGER_NAME + ".handlers",
                  "com.pelrara.sync.logging.ActivityFileHandler" +  ' ' +
                  "com.pelrara.sync.logging.ErrorFileHandler" +     ' ' +
                  "com.pelrara.sync.logging.UsageFileHandler" +     ' ' +
                  "com.pelrara.sync.logging.AuditFileHandler" +     ' ' +
                  "com.pelrara.sync.logging.LogNsfHandler"                             },
        { ACTIVITY_LOGGER_NAME + ".level",              Level.ALL.getName(),     },
        { PUSHY_APNS_LOGGER_NAMES[0] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[0] + ".handlers",
            "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[0] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[1] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[1] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[1] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[2] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[2] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[2] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[3] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[3] + ".handlers",
            "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[3] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[4] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[4] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[4] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[5] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[5] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[5] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[6] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[6] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[6] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[7] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[7] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[7] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[8] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[8] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[8] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[9] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[9] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[9] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[10] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[10] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[10] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[11] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[11] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[11] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[12] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[12] + ".handlers",
                    "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[12] + ".level", Level.ALL.getName(), },
        { PUSHY_APNS_LOGGER_NAMES[13] + ".useParentHandlers", "false"},
        { PUSHY_APNS_LOGGER_NAMES[13] + ".handlers",
            "com.pelrara.sync.logging.APNSHandler" },
        { PUSHY_APNS_LOGGER_NAMES[13] + ".level", Level.ALL.getName(), },
        { "com.pelrara.sync.logging.ActivityFileHandler.level",          Level.ALL.getName(),                                                          },
        { "com.pelrara.sync.logging.ActivityFileHandler.filter",         "com.pelrara.sync.logging.PackageFilter",                                       },
        { "com.pelrara.sync.logging.ActivityFileHandler.formatter",      "com.pelrara.sync.logging.ActivityFormatter",                                   },
        { "com.pelrara.sync.logging.ActivityFileHandler.limit",          "50000000",                                                          },
        { "com.pelrara.sync.logging.ActivityFileHandler.count",          "20",                                                                },
        { "com.pelrara.sync.logging.ActivityFileHandler.maxage",         Integer.toString(DEFAULT_MAXAGE),                                    },
        { "com.pelrara.sync.logging.ActivityFileHandler.pattern",        "NTSActivity_%g.log",                                                },
        { "com.pelrara.sync.logging.ActivityFileHandler.append",         "true",                                                              },
        { "com.pelrara.sync.logging.ActivityFileHandler.shiftdatedigits", "0",                                                                }, // default to no date digits
        { "com.pelrara.sync.logging.ErrorFileHandler.level",             Level.SEVERE.getName(),                                                       },
        { "com.pelrara.sync.logging.ErrorFileHandler.formatter",         "com.pelrara.sync.logging.ActivityFormatter",                                   },
        { "com.pelrara.sync.logging.ErrorFileHandler.limit",             "50000000",                                                          },
        { "com.pelrara.sync.logging.ErrorFileHandler.count",             "5",                                                                 },
        { "com.pelrara.sync.logging.ErrorFileHandler.maxage",            Integer.toString(DEFAULT_MAXAGE),                                    },
        { "com.pelrara.sync.logging.ErrorFileHandler.pattern",           "NTSErrors_%g.log",                                                  },
        { "com.pelrara.sync.logging.ErrorFileHandler.append",            "true",                                                              },
        { "com.pelrara.sync.logging.ErrorFileHandler.shiftdatedigits",   "0",                                                                 },
        { "com.pelrara.sync.logging.UsageFileHandler.level",             Level.INFO.getName(),                                                     },
        { "com.pelrara.sync.logging.UsageFileHandler.formatter",         "com.pelrara.sync.logging.UsageFormatter",                                      },
        { "com.pelrara.sync.logging.UsageFileHandler.limit",             "50000000",                                                          },
        { "com.pelrara.sync.logging.UsageFileHandler.count",             "5",                                                                 },
        { "com.pelrara.sync.logging.UsageFileHandler.maxage",            Integer.toString(DEFAULT_MAXAGE),                                    },
        { "com.pelrara.sync.logging.UsageFileHandler.pattern",           "NTSUsage_%g.log",                                                   },
        { "com.pelrara.sync.logging.UsageFileHandler.append",            "true",                                                              },
        { "com.pelrara.sync.logging.UsageFileHandler.shiftdatedigits",    "0",                                                                },
        { "com.pelrara.sync.logging.UsageFileHandler.filter",            "com.pelrara.sync.logging.UsageFilter",                                         },
        { "com.pelrara.sync.logging.LogNsfHandler.level",                Level.WARNING.getName(),                                                      },
        { "com.pelrara.sync.logging.LogNsfHandler.formatter",            "com.pelrara.sync.logging.LogNsfFormatter",                                     },
        { "com.pelrara.sync.logging.AddinConsoleHandler.level",          Level.WARNING.getName(),                                                      },
        { "com.pelrara.sync.logging.AddinConsoleHandler.formatter",      "com.pelrara.sync.logging.LogNsfFormatter",                                     },
        { CONSOLE_HANDLER + ".level",                              Level.INFO.getName(),                                                  },
        { CONSOLE_HANDLER + ".formatter",                          "com.pelrara.sync.logging.ActivityFormatter",                                   },
        { CONSOLE_HANDLER + ".filter",                             "com.pelrara.sync.logging.Info2AllFilter",                                      },
        { "com.pelrara.sync.logging.ErrorConsoleHandler.level",          Level.WARNING.getName(),                                                      },
        { "com.pelrara.sync.logging.ErrorConsoleHandler.formatter",      "com.pelrara.sync.logging.ActivityFormatter",                                   },
        { "com.pelrara.sync.logging.XMLLogger.limit",                    "50000000",                                                          },
        { "com.pelrara.sync.logging.XMLLogger.count",                    "10",                                                                },
        { "com.pelrara.sync.logging.XMLLogger.maxage",                   Integer.toString(DEFAULT_MAXAGE),                                    },
        { "com.pelrara.sync.logging.XMLLogger.pattern",                  "xml/xml_%g",                                   },
        { "com.pelrara.sync.logging.XMLLogger.append",                   "true",                                                              },
        { "com.pelrara.sync.logging.XMLLogger.shiftdatedigits",          "0",                                                                 },
        { "com.pelrara.sync.logging.UsageNsfHandler.level",              Level.INFO.getName(),                                                     },
        { "com.pelrara.sync.logging.UsageNsfHandler.filter",             "com.pelrara.sync.logging.UsageFilter",                                         },
        { "com.pelrara.sync.logging.UsageNsfHandler.maxage",              "14",                                                               },
        { "com.pelrara.sync.logging.AuditFileHandler.level",             Level.INFO.getName(),                                                     },
        { "com.pelrara.sync.logging.AuditFileHandler.formatter",         "com.pelrara.sync.logging.AuditFormatter",                                                },
        { "com.pelrara.sync.logging.AuditFileHandler.limit",             "50000000",                                                          },
        { "com.pelrara.sync.logging.AuditFileHandler.count",             "10",                                                                },
        { "com.pelrara.sync.logging.AuditFileHandler.maxage",            Integer.toString(DEFAULT_MAXAGE),                                    },
        { "com.pelrara.sync.logging.AuditFileHandler.pattern",           "NTSAudit_%g.log",                                                   },
        { "com.pelrara.sync.logging.AuditFileHandler.append",            "true",                                                              },
        { "com.pelrara.sync.logging.AuditFileHandler.shiftdatedigits",    "0",                                                                },
        { "com.pelrara.sync.logging.AuditFileHandler.filter",            "com.pelrara.sync.logging.AuditFilter",                                         },
        { "com.pelrara.sync.logging.AuditNsfHandler.level",              Level.INFO.getName(),                                                     },
        { "com.pelrara.sync.logging.AuditNsfHandler.filter",             "com.pelrara.sync.logging.AuditFilter",                                         },
        { "com.pelrara.sync.logging.AuditNsfHandler.maxage",             Integer.toString(DEFAULT_MAXAGE),                                    },

        { USER_FILTER_PROPERTY,         "",     },
        { PACKAGE_FILTER_PROPERTY,      "",     },
        { PRIVACY_PROPERTY,             DEFAULT_PRIVACY_FLAGS_STRING,     },
        { USAGE_LOGGING_ENABLED_PROPERTY, "true"},
        { AUDIT_LOGGING_ENABLED_PROPERTY, "true"},
        { XML_LOGGING_ENABLED_PROPERTY, "true"},
        { LOG_DATAOBJECT_LENGTH_PROPERTY,                 "5000",}
    };

    /**
     * Applied over the base table only when Configuration.isInstallLotusLive() is true. Every key
     * here also exists in the base table, so this layer changes values but adds no keys, and the
     * base-table checks still cover it. It swaps LogNsfHandler out of the activity handler list
     * for two other handlers. For the activity, error, usage and audit file handlers it raises
     * file counts, turns append off and sets shiftdatedigits to 6. It also cuts the activity and
     * XML maxage to 14.
     */
    private static final String[][] defaultSCProperties =
    {
        { ACTIVITY_LOGGER_NAME + ".handlers",
              "com.pelrara.sync.logging.ActivityFileHandler" +  ' ' +
              "com.pelrara.sync.logging.ErrorFileHandler" +     ' ' +
              "com.pelrara.sync.logging.UsageFileHandler" +     ' ' +
              "com.pelrara.sync.logging.AuditFileHandler" +     ' ' +
                      "com.pelrara.sync.logging.AddinConsoleHandler" +  ' ' +
                      "com.pelrara.sync.logging.NewRelicInsightsHandler" },
        { "com.pelrara.sync.logging.ActivityFileHandler.count",          "2000",                                                               },
        { "com.pelrara.sync.logging.ActivityFileHandler.append",         "false",                                                             },
        { "com.pelrara.sync.logging.ActivityFileHandler.maxage",         "14",                                                                },
        { "com.pelrara.sync.logging.ActivityFileHandler.shiftdatedigits", "6",                                                                 },
        { "com.pelrara.sync.logging.ErrorFileHandler.count",             "200",                                                               },
        { "com.pelrara.sync.logging.ErrorFileHandler.append",            "false",                                                             },
        { "com.pelrara.sync.logging.ErrorFileHandler.shiftdatedigits",   "6",                                                                 },
        { "com.pelrara.sync.logging.UsageFileHandler.count",             "200",                                                               },
        { "com.pelrara.sync.logging.UsageFileHandler.append",            "false",                                                             },
        { "com.pelrara.sync.logging.UsageFileHandler.shiftdatedigits",    "6",                                                                },
        { "com.pelrara.sync.logging.AuditFileHandler.count",             "200",                                                               },
        { "com.pelrara.sync.logging.AuditFileHandler.append",            "false",                                                             },
        { "com.pelrara.sync.logging.AuditFileHandler.shiftdatedigits",    "6",                                                                },
        { "com.pelrara.sync.logging.XMLLogger.count",                    "200",                                                               },
        { "com.pelrara.sync.logging.XMLLogger.maxage",                   "14",                                                                },
        { "com.pelrara.sync.logging.XMLLogger.shiftdatedigits",          "6",                                                                 }
    };

    /**
     * Keys written here overwrite values already in props, while keys not in any layer are left
     * alone. Because each layer overwrites the earlier ones, the order of the blocks below decides
     * which value wins for a shared key.
     */
    public static void initializePropertiesToDefault(Properties props, boolean includeOverrides)
    {
        for (int i=0; i<defaultConstructorProperties.length; ++i)
        {
            props.setProperty(defaultConstructorProperties[i][0], defaultConstructorProperties[i][1]);
        }

        if (Configuration.isInstallLotusLive())
        {
            for (int i=0; i<defaultSCProperties.length; ++i)
            {
                props.setProperty(defaultSCProperties[i][0], defaultSCProperties[i][1]);
            }
        }

        // Runs after both tables so its LogLevel and Privacy values beat them; with
        // includeOverrides false, LogLevel stays FINEST and Privacy stays "0x001e".
        if(includeOverrides)
        {
            final String[][] allSettings = getRuntimeOverrideProperties();
            for (int i = 0; i < allSettings.length; i++)
            {
            	props.setProperty(allSettings[i][0], allSettings[i][1]);
            }
        }

        if(null != consoleLevel)
        {
            // Never null here, because the base table loop above has just written this key in the
            // same call.
            final String previousHandlers = props.getProperty(ACTIVITY_LOGGER_NAME + ".handlers");

            // Checks by substring, so repeated calls do not append the console handler twice; the
            // level below is refreshed on every call either way.
            if(-1 == previousHandlers.indexOf(CONSOLE_HANDLER))
            {
                final StringBuilder sb = new StringBuilder(previousHandlers);
                sb.append(' ').append(CONSOLE_HANDLER);
                props.setProperty(ACTIVITY_LOGGER_NAME + ".handlers", sb.toString());
            }

            props.setProperty(CONSOLE_HANDLER + ".level", consoleLevel.getName());
        }
    }

    /**
     * Not read-only: adds every base key missing from props and returns false if it added
     * anything. Replacement values come from a full default build that includes overrides, the
     * extra table and the console entry, not just the base table. For example, a missing LogLevel
     * comes back as "FINE" rather than "FINEST".
     */
    public static boolean arePropertiesUpToDate(Properties props)
    {
        boolean propsAreUpToDate = true;
        Properties propsDefault = null;

        for (int i=0; i<defaultConstructorProperties.length; ++i)
        {
            if (props.getProperty(defaultConstructorProperties[i][0]) == null)
            {
                propsAreUpToDate = false;
                // The default set is built lazily, at most once per call, and only when a key is
                // actually missing.
                if (null == propsDefault)
                {
                    propsDefault = new Properties();
                    initializePropertiesToDefault(propsDefault, true);
                }
                props.setProperty(defaultConstructorProperties[i][0], propsDefault.getProperty(defaultConstructorProperties[i][0]));
            }
        }

        // When the flag reads true, setToDefaultValue is called on it before the handler list is
        // checked, whether or not an append follows.
        if (Configuration.NTS_LOG_ADD_AUDIT_HANDLER.getBoolean())
        {
        	Configuration.NTS_LOG_ADD_AUDIT_HANDLER.setToDefaultValue();
            final String loggerHandlers = AuditFileHandler.class.getName();
            // Non-null because the loop above has already filled every base key, including this
            // one; trim keeps the appended entry to a single separating space.
            final String ntsActivityLoggerHandlers = props.getProperty(ACTIVITY_LOGGER_NAME + ".handlers").trim();
            if (ntsActivityLoggerHandlers.indexOf(loggerHandlers) == -1)
            {
                final StringBuilder newNTSActivityLoggerHandlers = new StringBuilder(ntsActivityLoggerHandlers);
                newNTSActivityLoggerHandlers.append(' ').append(loggerHandlers);
                props.setProperty(ACTIVITY_LOGGER_NAME + ".handlers", newNTSActivityLoggerHandlers.toString());
                // Appending the audit handler counts as an out-of-date change, just like filling a
                // missing key.
                propsAreUpToDate = false;
            }
        }

        return propsAreUpToDate;
    }

    /**
     * Attempts to reset one property to it's default value
     *
     * @return false if the default value was forced to set
     */
    public static boolean resetPropertyToDefault(Properties props, String key, String splitDelim)
    {
        // A null key returns false without touching props.
        if(null == key)
        {
            return false;
        }

        // Builds the full layered defaults, overrides included, on every call, so the expected
        // value tracks the current configuration and console level.
        Properties propsDefault = new Properties();
        initializePropertiesToDefault(propsDefault, true);

        // A key with no default leaves props unchanged and falls through to the final false.
        final String defaultValue = propsDefault.getProperty(key);
        if(null != defaultValue)
        {
            final String currentValue = props.getProperty(key);
            if(defaultValue.equals(currentValue))
            {
                return true;
            }

            // splitDelim is a regular expression for String.split and enables an order-insensitive
            // match. With default "A B C", current "C A B" and delimiter " ", the lengths match
            // and every piece is found, so the result is true with no write. Current "A B C D"
            // fails the length check and is overwritten.
            if ((null != currentValue) && (null != splitDelim))
            {
                if(defaultValue.length() == currentValue.length())
                {
                    // accept the default entries in any order
                    final String[] splitDefault = defaultValue.split(splitDelim);
                    for(int k=0; k<splitDefault.length; k++)
                    {
                        // Containment is tested as a substring of the whole current value, not
                        // against its split pieces.
                        if(-1 == currentValue.indexOf(splitDefault[k]))
                        {
                            props.setProperty(key, defaultValue);
                            return false;
                        }
                    }

                    return true;
                }
            }

            // Reached when the current value is absent, no delimiter was given, or the lengths
            // differ; the default is written and false reports the forced reset.
            props.setProperty(key, defaultValue);
            return false;
        }

        return false;
    }

    /**
     * Sets the level used for the console handler.
     */
    public static void setConsoleLevel(Level level)
    {
        // Only takes effect on the next initializePropertiesToDefault. Setting null stops the
        // console handler being added, but does not remove it from Properties already built.
        consoleLevel = level;
    }

    public static Level getConsoleLevel()
    {
        return consoleLevel;
    }

    public static void printProperties(Properties props, PrintStream out)
    {
        // The sorted copy leaves props itself untouched while keys are removed below.
        final Set<Object> propKeys = new TreeSet<Object>(props.keySet());
        String name;

        for (int i=0; i<defaultConstructorProperties.length; ++i)
        {
            name = defaultConstructorProperties[i][0];
            // Removing each base key here means the second loop prints only keys outside the base
            // table, sorted, with none printed twice.
            propKeys.remove(name);
            // A base key missing from props prints as "name=null", because string concatenation
            // turns a null value into "null".
            out.println(name + '=' + props.getProperty(name));
        }

        for (Object key : propKeys)
        {
            // Uses get rather than getProperty, so entries whose value is not a String still
            // print.
            out.println(key + "=" + props.get(key));
        }
    }

    // Checks that every default property key is present.
    public static boolean validateProperties(Properties props)
    {
        // Read-only, unlike arePropertiesUpToDate: only a null value fails, so a key present with
        // an empty value such as UserFilter passes.
        for (int i=0; i<defaultConstructorProperties.length; ++i)
        {
            if (props.getProperty(defaultConstructorProperties[i][0]) == null)
            {
                return false;
            }
        }

        return true;
    }
}
