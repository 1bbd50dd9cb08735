/*
 * Runs the mobility server as a Domino Java addin. main() gets the singleton, init() resets the
 * shared MainTaskUtil flags and loads configuration, and runNotes() opens the MQ$ queue, starts
 * every component in loadMobilityServer(), then loops in runDominoQueue() passing console commands
 * to thread-pool threads. Whether startup fails or the loop ends, runNotes()'s finally block calls
 * quitMobilityServerImpl(). That method stops the components roughly in reverse order, allows each
 * half the time left, and requests a system dump on overruns or stray threads. Static MainTaskUtil
 * fields (started, stopRequested, loadCompleted, quitCompleted, msgQueue, taskID) carry state
 * between steps, so init() must precede run() and the queue must open before loading.
 */
package com.pelrara.sync.admin;

import com.ibm.domino.saas.dirsvc.JSaaSDirServerCtx;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.HeartbeatJavaCoreMonitor;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.Cleanup;
import com.pelrara.sync.admin.addin.Client;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.admin.addin.HADRCommand;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.admin.addin.TellCommandResultsManager;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.caf.admin.CAFAdmin;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.db.DatabaseConnectionMonitor;
import com.pelrara.sync.db.DefragCommand;
import com.pelrara.sync.db.DriverManagerPoolingConnectionFactory;
import com.pelrara.sync.db.MoveUserCommand;
import com.pelrara.sync.db.MoveUserManager;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.QrepStatusManager;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.dca.DominoChangeTracker;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.InviteeStatus;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUserContext;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.MessageHandler;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.ApprovedAppsManager;
import com.pelrara.sync.servlet.Actions;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.ConnectionNotificationSenderFCM;
import com.pelrara.sync.servlet.NTSServerPing;
import com.pelrara.sync.servlet.NTSServletPing;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationListener;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ITThreadTracker;
import com.pelrara.sync.util.JavaMemoryMonitor;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.NewRelicInsightsEvent;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.StatsCalculationManager;
import com.pelrara.sync.util.ThreadNamer;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.TravelerSocketFactory;
import com.pelrara.sync.util.Version;
import com.vladium.emma.rt.RT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.notes.addins.DominoServer;
import lotus.notes.addins.JavaServerAddin;
import lotus.notes.addins.util.EventTimer;
import lotus.notes.internal.MessageQueue;

/**
 * This is the main task for the Traveler addin.
 */
public class MainTask extends JavaServerAddin implements IESMComponentTypes, ITaskConstants, ConfigurationListener
{
    /**
     * Copyright notice.
     */
    public static final String COPYRIGHT = "\u00a9 Copyright Example Corp. 2007, 2017.  All Rights Reserved. \u00a9 Copyright Sample Technologies Ltd. 2018.";

    /**
     * Class Name used for trace.
     */
    public static final String EXTERNAL_CLASS_NAME = "com.pelrara.sync.admin.MainTask";

    /**
     * Name of the main thread. Used in several places in the code.
     */
    public static final String THREAD_NAME_MAIN = "main";
    
    /**
     * The maximum length of a console message line.
     */
    private static final int CONSOLE_MESSAGE_WRAP_LINE_LENGTH = 256;
    
    /**
     * Thread to detect if Domino is asking that we quit.
     */
    private TermCheckerThread termCheckerThread = null;
    
    /**
     * Log level to restore once startup has completed.
     */
    private Level postStartupLogLevel = null;
    
    /**
     * The name of the Alarmable to dump all threads during startup.
     */
    private static final String ALARM_NAME_STARTUP_SYSTEM_DUMP = "MainTaskStartupSystemDump";
    
    /**
     * Alarm for dumping all threads during startup.
     */
    WallClock.Alarmable alarmableStartupThreads = null;

    /**
     * Keeps the only instance of this class alive.
     */
    private static final MainTask instanceSelf = new MainTask();
    
    /**
     * Opens the local directory database.
     *
     * @return The open Database instance
     */
    public static Database openLocalDirectoryDatabase()
    {
        // The database is opened through the calling thread's dispatch data, so the returned
        // Database belongs to that thread's context; the name comes from
        // MainTaskUtil.localDirectoryDatabaseName.
        return Dispatch.getDispatchThreadData().getDatabaseNoFailover("", MainTaskUtil.localDirectoryDatabaseName, true);
    }

    /**
     * @return Singleton instance of this class
     */
    public static MainTask getInstance()
    {
        // instanceSelf is created when the class loads, so main(), configurationChanged() and
        // every other caller share this one object, its helper threads and its
        // postStartupLogLevel.
        return instanceSelf;
    }

    /**
     * Load the server and log required events.
     *
     * @throws ComponentNotStartedException Failure to start
     * @throws NTSInitException Failure to start component
     */
    @SuppressWarnings("nls")
    public void loadMobilityServer() throws ComponentNotStartedException, NTSInitException
    {
        // runNotes() calls this once the message queue is open. Components start in a fixed order
        // because later ones depend on earlier ones: ThreadPool comes before the alarms that need
        // it, and ServerUIDManager comes after Heartbeat. A ComponentNotStartedException aborts
        // the load and reaches runNotes(), which still runs the quit sequence for whatever had
        // started. timeStart only feeds the elapsed-time trace in the finally block.
        long timeStart = System.currentTimeMillis();
        try
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 218, 0, "Starting Traveler server version " + Version.getVersion());
            }

            // Clears the initialization status message before anything starts. Later steps set
            // messages such as "Starting ServerUIDManager", so the status reflects the current
            // startup step.
            MainTaskUtil.setInitializationStatusMessage(null, true);
            // Make sure we have the latest notes.ini values
            Configuration.refresh(true);

            // The DO_NOT_RUN check runs right after the notes.ini refresh, so a freshly set value
            // stops the load before any component, thread or connection is started. The message
            // goes to the console without XLog, and the exception then ends loadMobilityServer().
            if (Gatekeeper.DO_NOT_RUN.isFeatureEnabled())
            {
                String msg = MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) + " Notes.ini " + Configuration.NTS_DEBUG_DO_NOT_RUN.getNotesIniName() + " is set not to run. The value is " + Gatekeeper.DO_NOT_RUN.isFeatureEnabled();
                consoleMessage(msg, false);
                // Do not run
                throw new ComponentNotStartedException(msg, true);
            }

            // Unless configured otherwise, check that the jar files in the classpath are compatible with the JVM.
            if (!Configuration.NTS_FORCE_START.getBoolean())
            {
                try
                {
                    // Loads one class from each classpath jar, which finds jars built for a newer
                    // JVM or with unresolved dependencies before any component relies on them.
                    // Only the first packaged class of each jar is tried, and a successful load
                    // moves on to the next jar, so each entry costs about one class load.
                    Properties sysProps = System.getProperties();
    
                    // Get Classpath, which is a list of jar files separated by path.separator
                    final String classPath = sysProps.getProperty("java.class.path");
                    // Splits the class path on path.separator, so "a.jar:b.jar" on a platform
                    // whose separator is ':' yields two entries that are checked one after the
                    // other.
                    String[] classPathFiles = classPath.split(sysProps.getProperty("path.separator"));
    
                    // Check the first class with a package in each jar file in the classpath
                    for (String jarFileName : classPathFiles)
                    {
                        if (XLog.isLoggable(XLog.FINER))
                        {
                            XLog.zIMPLfiner("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 246, 0, "Checking " + jarFileName + " for compatibility with the current JVM...");
                        }
                        // Blank entries, for example from a doubled separator, are skipped. An
                        // entry that is not a readable jar, such as a directory, makes the stream
                        // constructor throw; the inner catch logs that and the loop goes on to the
                        // next entry.
                        if (!StringUtil.isBasicallyEmpty(jarFileName))
                        {
                            JarInputStream jarFileIS = null;
                            try
                            {
                                jarFileIS = new JarInputStream(new FileInputStream(jarFileName));
                                // Reads entries until getNextJarEntry() returns null or a class
                                // has been tried. Every outcome of the try below either breaks or
                                // throws, so at most one class per jar is loaded.
                                while (true)
                                {
                                    // Check the next file
                                    JarEntry jarEntry = jarFileIS.getNextJarEntry();
                                    if (null == jarEntry)
                                    {
                                        break; // No more entries in this jar
                                    }
                                    // A multi-release jar's classes for later Java versions (META-INF/versions/9/...) are not named by their path
                                    if (jarEntry.getName().endsWith(".class") && !jarEntry.getName().startsWith("META-INF/"))
                                    {
                                        // Get name of class including all packages
                                        String className = jarEntry.getName().replaceAll("/", "\\.");
                                        // Turns the entry path into a class name:
                                        // "com/x/Util.class" becomes "com.x.Util.class", and
                                        // cutting at the last dot gives "com.x.Util". A
                                        // default-package entry such as "Util.class" gives "Util",
                                        // which has no dot and is skipped below.
                                        String classNameShort = className.substring(0, className.lastIndexOf('.'));
                                        // No packages in the class, so ignore the class
                                        if (-1 == classNameShort.lastIndexOf('.'))
                                        {
                                            continue;
                                        }
        
                                        // Class.forName also runs the class's static initializers,
                                        // so this check executes code from the jar during startup.
                                        try
                                        {
                                            if (XLog.isLoggable(XLog.FINEST))
                                            {
                                                XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 278, 0, "Checking class " + classNameShort + " in " + jarFileName + " for JVM compatibility.");
                                            }

                                            // Can we make this class? Then we are good.
                                            Class.forName(classNameShort);
        
                                            break;  // Go to the next jar file; no need to continue on with this one
                                        }
                                        catch (UnsupportedClassVersionError e)
                                        { // If we can't load this class, then the jar is not compatible. Stop and tell the user to remove it.
                                            // The two blocking failures name the jar in the
                                            // message and throw ComponentNotStartedException. The
                                            // rethrowing catch blocks further down keep this
                                            // exception from being swallowed by the generic
                                            // Exception handlers, so it ends the load.
                                            String msg = jarFileName + " is not supported by the JVM and must be removed.";
                                            if (XLog.isLoggable(XLog.SEVERE))
                                            {
                                                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 285, 0, msg, e);
                                            }
                                            throw new ComponentNotStartedException(msg, e, false);
                                        }
                                        catch (NoClassDefFoundError e)
                                        { // If a class definition is missing, then the jar depends on things that may not be loaded.
                                            String msg = jarFileName + " is missing some dependencies which must be resolved or the jar file must be removed.";
                                            if (XLog.isLoggable(XLog.SEVERE))
                                            {
                                                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 295, 0, msg, e);
                                            }
                                            throw new ComponentNotStartedException(msg, e, false);
                                        }
                                        catch (Exception e)
                                        { // Just log it and continue.
                                            // Any other exception while loading the class is only
                                            // logged. The break still moves on to the next jar, so
                                            // one odd class does not stop startup.
                                            if (XLog.isLoggable(XLog.SEVERE))
                                                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 300, 0, "Exception checking class " + classNameShort + " in " + jarFileName + " for JVM compatibility.", e);
                                            break; // Go to the next jar file; no need to continue on with this one
                                        }
                                    }
                                }
                            }
                            catch (ComponentNotStartedException cnse)
                            {
                            	// Bubble up error to user
                            	throw cnse;
                            }
                            catch (Exception e)
                            {
                                // Reached for I/O problems while opening or reading this entry.
                                // The entry is logged and the outer for loop continues with the
                                // next classpath entry.
                                if (XLog.isLoggable(XLog.SEVERE))
                                {
                                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 313, 0, "Unknown exception checking " + jarFileName + " for JVM compatibility.", e);
                                }
                            }
                            finally
                            {
                                // Closing in finally releases the file handle on every path,
                                // including the rethrow. An IOException from close() leaves the
                                // for loop, and the outer catch logs it, which ends the whole jar
                                // check.
                                if (null != jarFileIS)
                                {
                                    jarFileIS.close();
                                }
                            }
                        }
                    }
                }
                catch (ComponentNotStartedException cnse)
                {
                	// Bubble up error to user
                	throw cnse;
                }
                catch (Exception e)
                {
                    // Anything not tied to one jar is logged here and startup continues. One
                    // example is a missing java.class.path property, which makes split() throw on
                    // null.
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 330, 0, "Unknown exception checking jar files for JVM compatibility.", e);
                    }
                }
            }

            // When NTS_TIME_ZONE_DEFAULT_JVM is set, it replaces the JVM default zone for the
            // whole process before any component starts. TimeZone.getTimeZone returns GMT for an
            // unrecognized ID, and the INFO line then shows that result.
            String defaultTimeZoneStr = Configuration.NTS_TIME_ZONE_DEFAULT_JVM.getString();
            if (null != defaultTimeZoneStr && !defaultTimeZoneStr.isEmpty())
            {
                TimeZone.setDefault(TimeZone.getTimeZone(defaultTimeZoneStr));
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 339, 0, Configuration.NTS_TIME_ZONE_DEFAULT_JVM.getNotesIniName() + " has been set to " + defaultTimeZoneStr + ", so the default time zone for the JVM is " + TimeZone.getDefault());
                }
            }
            
            // NativeAccess must start after Configuration and before Stats. A failure in either is
            // wrapped into ComponentNotStartedException with the original message, which stops the
            // load.
            try
            {
                // Start Domino access after Configuration, but before Stats.
                Dispatch.startupNativeAccess(false);

                // After NativeAccess is up, make sure Stats is initialized.
                Stats.startup(true);
            }
            catch (Exception ex)
            {
                String msg = ex.getMessage();
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 359, 0, ex);
                }

                // Do not run
                throw new ComponentNotStartedException(msg, ex);
            }

            // Check that domino version is okay
            if ((Configuration.NTS_DOMINO_VERSION_CHECK.getBoolean()) && (DominoConfig.isInvalidVersion()))
            {
                // The version check only runs when NTS_DOMINO_VERSION_CHECK is true. A rejected
                // version ends startup with the same NTS_ADMN_009 message that the DO_NOT_RUN
                // check uses.
                String msg = MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue());
                // Invalid Domino version
                throw new ComponentNotStartedException(msg, false);
            }

            // Set main thread's name
            StringBuilder threadName = new StringBuilder(THREAD_NAME_MAIN);
            // The name is built from THREAD_NAME_MAIN. consoleMessage(), consolePrintLine() and
            // the quit-time thread scan accept or skip threads whose name starts with that prefix.
            ThreadNamer.generateThreadName(threadName);
            Thread.currentThread().setName(threadName.toString());

            // Make sure to initialize ThreadPool first so there is a thread pool
            // to run any of the alarm callbacks created by the other classes
            ThreadPool.getInstance().startup();
            // A TermCheckerThread left from an earlier load in this JVM is stopped first, waiting
            // up to 10 s. The field is then replaced, so the object keeps only one checker.
            if (null != termCheckerThread)
            {
                termCheckerThread.shutdown(10000);
            }
            termCheckerThread = new TermCheckerThread();
            termCheckerThread.start();
            // PersistentStore opens before WallClock. WallClock starts before the startAlarm() and
            // refresh-cycle calls that follow and before the alarms added further down with
            // addAlarm().
            PersistentStore.startup(false, true, true, true);
            WallClock.getInstance().startup();
            Stats.startAlarm();
            TransactionManager.startAlarm();
            Configuration.startRefreshCycle();


            // Up Logging so that messages are logged during start process
            if (Configuration.NTS_DEBUG.getBoolean())
            {
                // NTS_DEBUG forces FINEST for the whole run. Otherwise
                // NTS_DEBUG_LOG_LEVEL_DURING_STARTUP can raise the level for startup only:
                // reinitialize() returns a Level, which is kept in postStartupLogLevel and
                // restored by runNotes() after loading. An empty setting, or one that fails to
                // parse, reinitializes with null.
                XLogManager.getInstance().reinitialize(Level.FINEST);
            }
            else if (!Configuration.NTS_DEBUG_LOG_LEVEL_DURING_STARTUP.getString().isEmpty())
            {
                try
                {
                    Level startupLevel = Level.parse(Configuration.NTS_DEBUG_LOG_LEVEL_DURING_STARTUP.getString());
                    // Level.parse accepts standard names such as FINE or integer values, and
                    // throws IllegalArgumentException for anything else; the catch below handles
                    // that case.
                    postStartupLogLevel = XLogManager.getInstance().reinitialize(startupLevel);
                }
                catch (Exception e)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 421, 0, Configuration.NTS_DEBUG_LOG_LEVEL_DURING_STARTUP.getNotesIniName() + " is invalid and will be ignored: " + Configuration.NTS_DEBUG_LOG_LEVEL_DURING_STARTUP.getString() , e);
                    }
                    XLogManager.getInstance().reinitialize(null);
                }
            }
            else
            {
                XLogManager.getInstance().reinitialize(null);
            }

            // Only worry about dumping config to the logs if debugging configuration and logging to FINEST
            if (XLog.isLoggable(Level.FINEST))
            {
                // The configuration dump is written only when NTS_DEBUG is set and FINEST is
                // loggable. With NTS_DEBUG set, the reinitialize call above has already chosen
                // FINEST.
                if (Configuration.NTS_DEBUG.getBoolean())
                {
                	if (XLog.isLoggable(XLog.FINEST))
                	{
                		XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 434, 0, "Configuration data:");
                	}
                	if (XLog.isLoggable(XLog.FINEST))
                	{
                		XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 435, 0, Configuration.configToString());
                	}
                }
            }

            // Validation, the audit of non-default settings and the time-zone check run after
            // logging has been reinitialized, so their messages use the startup log level.
            Configuration.validateConfiguration();

            // Audit any non-default notes.ini settings
            Configuration.auditNonDefaults();

            // Check the timezone against the database and log as appropriate.
            DateUtil.checkTimeZone();

            if (Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled())
            {
                // With manual failover enabled, the first run of the connection monitor alarm is
                // scheduled after the initial interval when isMemcachedPrimary() is true, and
                // after the polling interval otherwise.
                WallClock.getInstance().addAlarm("DatabaseConnectionMonitor", (PersistentStore.isMemcachedPrimary() ? Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_INITIAL_INTERVAL.getLong() : Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getLong()) , DatabaseConnectionMonitor.getInstance());
            }
            if ((HADRUtil.isHADR()) && (Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled())
                    && (Configuration.NTS_DB_POOL_STEP_MONITOR_MOVE_CHECK_INTERVAL.getInt() > 0))
            {
                // The DMPCF move-check alarm needs all three conditions: HADR, the throttling
                // feature and a positive interval. An interval of 0 or less leaves it off.
                WallClock.getInstance().addAlarm("DMPCF-MonitorMoves", Configuration.NTS_DB_POOL_STEP_MONITOR_MOVE_CHECK_INTERVAL.getInt(), DriverManagerPoolingConnectionFactory.alarmableMMCheck);
            }

            // A positive NTS_DEBUG_STARTUP_SYSTEM_DUMP_INTERVAL arms repeated system dumps while
            // startup is still running. The callback re-adds itself in finally after each dump,
            // even when the dump throws, and ends the chain by returning without re-adding once
            // loadCompleted is set. The same interval is used for the first run and for every
            // later run.
            if (0 < Configuration.NTS_DEBUG_STARTUP_SYSTEM_DUMP_INTERVAL.getInt())
            {
                alarmableStartupThreads = new WallClock.Alarmable()
                {
                    @Override
                    public void alarmCallback()
                    {
                        // runNotes() sets loadCompleted in its finally block after loading,
                        // whether the load succeeded or not, so this return is where the repeating
                        // dump ends.
                        if (MainTaskUtil.loadCompleted)
                        {
                            return;
                        }
                        try
                        {
                            SystemDump.createSystemDump(Configuration.NTS_DEBUG_STARTUP_SYSTEM_DUMP_COMMANDS_EXT);
                        }
                        finally
                        {
                            WallClock.getInstance().addAlarm(ALARM_NAME_STARTUP_SYSTEM_DUMP, Configuration.NTS_DEBUG_STARTUP_SYSTEM_DUMP_INTERVAL.getInt() , alarmableStartupThreads);
                        }
                    }

                    // Nothing is held by this alarm, so there is nothing to release when WallClock
                    // shuts it down.
                    @Override
                    public void alarmShutdown()
                    {
                    }
                };
                WallClock.getInstance().addAlarm(ALARM_NAME_STARTUP_SYSTEM_DUMP, Configuration.NTS_DEBUG_STARTUP_SYSTEM_DUMP_INTERVAL.getInt() , alarmableStartupThreads);
            }

            // Startup HeartBeat class
            Heartbeat.getInstance().startup(false);

            // Make sure to call this after Heartbeat, otherwise ID data WON'T BE CORRECT!
            MainTaskUtil.setInitializationStatusMessage("Starting ServerUIDManager", true);
            // ServerUIDManager receives the server LID and name that Heartbeat.startup(false) has
            // just established.
            ServerUIDManager.initialize(Heartbeat.getInstance().getServerLid(), Heartbeat.getInstance().getServerName());
            
            LoadBalancer.getInstance().startup();
            // LoadBalancer starts before the banned-document pass and before CAF, which the
            // comment below requires to follow Heartbeat and LoadBalancer.
            BannedDocManager.getInstance().processToBeBanned();

            // ServerCommandTracker starts only for HADR or isInstallLotusLive().
            // quitMobilityServerImpl() tests the same condition before stopping it, and the
            // background pings below require isStarted().
            if (HADRUtil.isHADR() || Configuration.isInstallLotusLive())
            {
                ServerCommandTracker.startup();
            }
            Reaper.getInstance().startUp();

            // Start CAF after Heartbeat and LoadBalancer.
            MainTaskUtil.adminForCAF = CAFAdmin.getInstance();
            // The CAF and TSS admin objects are kept in MainTaskUtil statics so
            // quitMobilityServerImpl() can shut them down and then set them to null. A null field
            // at quit time means that component was never created.
            MainTaskUtil.adminForCAF.startCAF();

            if (Configuration.NTS_DEBUG.getBoolean() && XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 533, 0, "CAF configuration data: " + MainTaskUtil.adminForCAF);
            }

            // Initialize DisasterManager.
            DisasterManager.getInstance().initialize();

            // Start TSS.
            MainTaskUtil.adminForTSS = new TSSAdminWrapper();
            MainTaskUtil.adminForTSS.startTSS();

            // Start the heartbeat alarm.
            MainTaskUtil.setInitializationStatusMessage("Starting HeartBeat", true);
            // The heartbeat alarm starts only after TSS, although Heartbeat itself was set up
            // earlier so that ServerUIDManager could use its data.
            Heartbeat.getInstance().startupAlarm();
            HeartbeatJavaCoreMonitor.getInstance().startup();
            
            AISManager.getInstance().startup();
            AFSManager.getInstance().startup();

            OrderedLatchManager.getInstance().startup();
            // ClientManager.startup() reports whether other servers must refresh their client
            // data. The HADR background task below captures this value and ORs in the result of
            // its own loadMap() call.
            boolean bNeedToRefreshClientsOnOtherServers = ClientManager.getInstance().startup();
            ApprovedAppsManager.getInstance();

            // Start recurring statistics
            StatusManager.getInstance().startup(false);
            NoticeManager.getInstance().startup();

            // Schedule the Q replication status alarm
            if (Configuration.NTS_DB_QREP.getBoolean())
            {
                // The Q replication status alarm is scheduled only when NTS_DB_QREP is true;
                // StateController and StatsCalculationManager start in every case.
                QrepStatusManager.getInstance().scheduleAlarm();
            }
            StateController.getInstance().startupAlarm();
            StatsCalculationManager.getInstance().startup();

            // Verifies the socket factory selected by NTS_SSL before the inter-server and servlet
            // classes below start.
            TravelerSocketFactory.getInstance(Configuration.NTS_SSL.getBoolean()).verifyInitialization();

            // Initialize the servlet classes
            InterServerTransport.startup();
            // quitMobilityServerImpl() stops these in a set order: ConnectionManager first, then
            // WorkManager, then InterServerTransport.
            WorkManager.getInstance().startup();
            ConnectionManager.getInstance().startup();
            DominoChangeTracker.startPurgeCycle();
            InviteeStatus.startPurgeCycle();
            
            // Regularly clean up sendMail cache.
            SendMailCacheManager.getInstance().startPurgeCycle();
            
            // Regularly clean up any unprocessed banned documents.
            BannedDocManager.startPurgeCycle();

            JavaMemoryMonitor.getInstance().initialize(false);
            
            // start tell commands result manager.
            TellCommandResultsManager.getInstance().startup();

            // In the background, check the sites of the other servers, ping the other servers
            // and servlets, and refresh the client data.
            if (HADRUtil.isHADR())
            {
                // Runs as a pool task rather than on this thread. For isInstallLotusLive() without
                // ACTIVE_ACTIVE, it compares each other server's site with this one; mismatches
                // are logged and, if NTS_SAAS_SITE_SERVERS_CLEANUP is set, the server and its
                // bindings are deleted. MoveUserCommand processing starts for every
                // isInstallLotusLive() install. The task then pings servers and servlets and,
                // outside isInstallLotusLive(), reloads client data.
                Runnable runnable = new Runnable()
                {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run()
                    {
                        if (Configuration.isInstallLotusLive())
                        {
                            try
                            {
                                if (!Gatekeeper.ACTIVE_ACTIVE_ENABLED.isFeatureEnabled())
                                {
                                    JSaaSDirServerCtx saasDirServer = new JSaaSDirServerCtx();
                                    Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();
                                    // currentSite comes from DominoConfig and each remote site
                                    // comes from the directory context by server name. Servers are
                                    // matched by LID, so this server is never compared with
                                    // itself.
                                    int currentSite = DominoConfig.getSaaSSiteLocationId();
                                    if (XLog.isLoggable(XLog.FINE))
                                    {
                                        XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 621, 0, "Current server site is " + currentSite);
                                    }
                                    long myLid = TravelerServerInfo.getLocalServerInfo().getLid();

                                    for (TravelerServerInfo tsi : TravelerServerInfo.getServers())
                                    {
                                        if (myLid != tsi.getLid())
                                        {
                                            try
                                            {
                                                // A NotesException for one server is logged and the
                                                // loop moves on to the next server. Any other
                                                // exception falls to the outer catch, which also
                                                // skips MoveUserCommand.startUpProcessing().
                                                int remoteSite = saasDirServer.getServerSite(notesSession, tsi.getName());
                                                if (currentSite != remoteSite)
                                                {
                                                    if (XLog.isLoggable(XLog.WARNING))
                                                    {
                                                        // The warning is logged for every mismatch and
                                                        // includes the cleanup flag, so even with cleanup
                                                        // disabled the log shows which servers would be
                                                        // removed.
                                                        XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 635, 0, "Deleting(" + Configuration.NTS_SAAS_SITE_SERVERS_CLEANUP.getBoolean() + ") " + tsi.getName() + " because its site " + remoteSite + " is not equal to current site " + currentSite + ". TravelerServerInfo=" + tsi);
                                                    }
                                                    // Remove server from cluster
                                                    if (Configuration.NTS_SAAS_SITE_SERVERS_CLEANUP.getBoolean())
                                                    {
                                                        HADRCommand.deleteHAServerAndBindingsAndTravelerReplicas(tsi.getName(), tsi);
                                                    }
                                                }
                                                else
                                                {
                                                    if (XLog.isLoggable(XLog.FINE))
                                                    {
                                                        XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 647, 0, "Server " + tsi.getName() + " is in current site " + currentSite + ". TravelerServerInfo=" + tsi);
                                                    }
                                                }
                                            }
                                            catch (lotus.domino.NotesException notesEx)
                                            {
                                                if (XLog.isLoggable(XLog.SEVERE))
                                                {
                                                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 653, 0, "NotesException on getting site for " + tsi + " Id(" + notesEx.id + ")=" + notesEx.text, notesEx);
                                                }
                                            }
                                        }
                                    }
                                }

                                MoveUserCommand.startUpProcessing();
                            }
                            catch (Exception ex)
                            {
                                if (XLog.isLoggable(XLog.SEVERE))
                                {
                                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 666, 0, ex);
                                }
                            }
                        }

                        // Ping the other servers and the servlets.
                        if (ServerCommandTracker.isStarted() && Gatekeeper.HEARTBEAT_PINGS.isFeatureEnabled())
                        {
                        	// First do server pings
                            try
                            {
                                // Server pings and servlet pings sit in separate try blocks, so a
                                // failure in the first does not skip the second. Both need the
                                // tracker started and the HEARTBEAT_PINGS feature enabled.
                                NTSServerPing.pingOtherServers(false);
                            }
                            catch (Exception e)
                            {
                            	if (XLog.isLoggable(XLog.SEVERE))
                            	{
                                	XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 678, 0, "Error trying to ping other servers.", e);
                            	}
                            }
                            
                            // Second do pings of servlets on this and other servers
                            try
                            {
                                NTSServletPing.pingAllServlets(false);
                            }
                            catch (Exception e)
                            {
                            	if (XLog.isLoggable(XLog.SEVERE))
                            	{
                                	XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 687, 0, "Error trying to ping all servlets.", e);
                            	}
                            }
                        }

                        if (!Configuration.isInstallLotusLive())
                        {
	                        // Finally make sure our client data is up-to-date
	                        boolean _bNeedToRefreshClientsOnOtherServers = ClientManager.getInstance().loadMap(null);
	                        // Either flag triggers the refresh: the one from
	                        // ClientManager.startup() on the main thread, or
	                        // _bNeedToRefreshClientsOnOtherServers from the loadMap(null) call
	                        // made here.
	                        if (bNeedToRefreshClientsOnOtherServers || _bNeedToRefreshClientsOnOtherServers)
	                        {
	                            try
	                            {
	                                (new Client()).tellOtherServersToRefresh();
	                            }
	                            catch (Exception e)
	                            {
	                            	if (XLog.isLoggable(XLog.SEVERE))
	                            	{
	                                	XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 709, 0, "Error trying to tell other servers to refresh their client data.", e);
	                            	}
	                            }
	                        }
                        }
                    }

                };
                // The runnable is submitted to ThreadPool as a THREAD_TYPE_MISC task with a
                // descriptive name, rather than being called directly.
                ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Startup check servers, ping other servers and ClientManager refresh", null, false, runnable, null, null);
                // Defrag maintenance is checked only for HADR installs that are not
                // isInstallLotusLive(). SaaSTravelerServersMap is initialized below for every
                // install.
                if (!Configuration.isInstallLotusLive())
                {
	                // Check to see if this machine needs to compact Traveler databases.
	                DefragCommand.checkMaintenance();
                }
            }
            SaaSTravelerServersMap.getInstance().init(true);
            if (Configuration.NTS_CLEANUP_ON_STARTUP.getBoolean())
            {
                // With NTS_CLEANUP_ON_STARTUP set, the Cleanup console command runs in a MISC pool
                // task with its output captured in memory. The text reaches the log only at FINE,
                // and failures are logged as SEVERE without affecting startup.
                Runnable r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Cleanup cleanupTask = new Cleanup();
                                StringBuilder sbCmd = new StringBuilder("Cleanup"); //$NON-NLS-1$
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                PrintStream printStream = new PrintStream(out);
                                // execute() receives the command name in a StringBuilder, the
                                // console locale, the in-memory PrintStream and the "text" format.
                                cleanupTask.execute(sbCmd, CommandList.getConsoleLocale(), printStream, "text");
                                if (XLog.isLoggable(XLog.FINE))
                                {
                                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 748, 0, out.toString());
                                }
                                out.flush();
                                out.close();
                            }
                            catch (Exception e)
                            {
                                if (XLog.isLoggable(XLog.SEVERE))
                                {
                                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "run", 754, 0, "Unable to clean up traveler database", e);
                                }
                            }
                        }
                    };
                ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Initiate database Cleanup", null, false, r, null, null);
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 761, 0, "Traveler database cleanup initiated");
                }
            }

            // The coverage file name is stored in MainTaskUtil so runNotes() can write coverage
            // data to it after the quit sequence. A null or empty value means no coverage dump.
            MainTaskUtil.emmaCoverageFilename = Configuration.NTS_DEBUG_EMMA_COVERAGE_FILE_TASK.getString();
            if ((null != MainTaskUtil.emmaCoverageFilename) && (!MainTaskUtil.emmaCoverageFilename.isEmpty()))
            {
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 769, 0, "NTS_DEBUG_EMMA_COVERAGE_FILE_TASK is set in notes.ini with value "
                            + MainTaskUtil.emmaCoverageFilename);
                }
            }

            // Log a warning that the unavailable header is enabled for testing.
            if ((!Configuration.NTS_ROUTE_HADR_AVAILABLE.isDefaultValue()) && (HADRUtil.isHADR()))
            {
            	// Either debug routing setting, when not at its default on an HADR server,
            	// produces a warning at every start, so a test-only setting stays visible in the
            	// log.
            	if (XLog.isLoggable(XLog.WARNING))
            	{
                	XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 776, 0, "LNT_DEBUG_MARKED_UNAVAILABLE");
            	}
            }
            if ((!Configuration.NTS_DEBUG_ROUTE_AI_OFFSET.isDefaultValue()) && (HADRUtil.isHADR()))
            {
            	if (XLog.isLoggable(XLog.WARNING))
            	{
	            	XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 782, 0, "LNT_DEBUG_USING_AVAILABILITY_OFFSET",
	            			Configuration.NTS_DEBUG_ROUTE_AI_OFFSET.getEnvVarName(),
	            			Configuration.NTS_DEBUG_ROUTE_AI_OFFSET.getInt());
            	}
            }
            // Warn once if any user has been set to log at FINEST.
            Map<String, XLogUserContext> userLogLevels = XLogManager.getInstance().getUserList();
            // Only the first user context found at FINEST produces a warning; the break stops the
            // scan.
            for (XLogUserContext xluc : userLogLevels.values())
            {
            	if (xluc.level == Level.FINEST)
            	{
            		if (XLog.isLoggable(XLog.WARNING))
            		{
    	            	XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 791, 0, "LNT_DEBUG_OVERRIDE_LOGS_ENABLED");
            		}
            		break;
            	}
            }
  
            String version = Version.getVersion();
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 797, 0, "Traveler server version " + version + " is now started.");
            }

            // runNotes() later destroys this thread's whole dispatch data as well, before the
            // queue loop starts.
            Dispatch.getDispatchThreadData().setDbInfo(null); // clear any information that may have been needed prior to startup

            // The audit record is written only after every component above has started, together
            // with the version string.
            XLogAuditRecord.auditServerStarted(version);

            // Test FCM configuration/connectivity after configuration is complete.
            ConnectionNotificationSenderFCM.getInstance().testClassesAndConnectivity();
        }
        finally
        {
            // Runs on success and on failure, so the exit trace always reports how long the load
            // took.
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "loadMobilityServer", 808, 0, (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
    }

    /**
     * Has the addin been told to shutdown?
     * @return True if the Addin has stopped or is in the process of stopping
     */
    @SuppressWarnings("nls")
    public boolean shouldTerm()
    {
        // Under JUnit the addin never reports termination, so any loop that polls this method
        // keeps running; otherwise the addin base class answers.
        if (MainTaskUtil.runningJunit)
        {
            return false;
        }
        return AddInShouldTerminate();
    }

    /**
     * Request the server to quit by flagging the quit request in NativeAccess.
     *
     * @param msTimeToWait Number of milliseconds to wait (only logged)
     */
    public void quitMobilityServer(long msTimeToWait)
    {
        // Only flags the quit in NativeAccess; no component is stopped here, and msTimeToWait
        // appears only in the traces. The main-thread queue loop and TermCheckerThread poll
        // Dispatch.isQuitRequested().
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServer", 835, 0, "Wait up to " + msTimeToWait + "ms");
        }

        long timeStart = System.currentTimeMillis();

        // Tell NativeAccess that a quit has been requested.
        NativeAccess na = Dispatch.getNativeAccess();
        // When NativeAccess was never created, the request has nothing to flag and the method only
        // traces.
        if (null != na)
        {
            na.setQuitRequested(true);
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServer", 844, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Quit the server by shutting down each component in turn, and request a system dump
     * if any of them takes too long or unexpected threads remain.
     *
     * @param msTimeToWait Number of milliseconds to wait
     */
    @SuppressWarnings("synthetic-access")
    private void quitMobilityServerImpl(long msTimeToWait)
    {
        // runNotes()'s finally calls this with NTS_MAINTASK_QUIT_WAIT_TIME seconds converted to
        // milliseconds. Every step follows one pattern: allowance = max(1000, remaining / 2), shut
        // the component down, then checkShutdownTime() compares the time it took with the
        // allowance. With 60000 ms, ExternalInterfaces may use 30000; if it takes 4000, 56000
        // remain and WallClock may use 28000. Failures are logged and never stop the sequence.
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 856, 0, "Wait up to " + msTimeToWait + "ms");
        }

        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;

        // The quit is flagged before anything else. isDominoQuitting is read now and again before
        // NativeAccess stops, and it selects which dump commands are used if a dump is needed.
        NativeAccess na = Dispatch.getNativeAccess();
        boolean isDominoQuitting = false;
        if (null != na)
        {
            try
            {
                na.setQuitRequested(true);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 870, 0, "Unable to set quit requested in NativeAccess", e);
                }
            }
            try
            {
                isDominoQuitting = na.isDominoQuitting();
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 879, 0, "Unable to use NativeAccess to determine if Domino is quitting or not, so we will assume Domino is not quitting", e);
                }
            }
        }

        // Nothing to do if the server already quit.
        if (MainTaskUtil.quitCompleted)
        {
            // quitCompleted is set only at the end of this method and reset only by init(), so a
            // second call returns here before touching any component.
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 887, 0, "Wait up to " + msTimeToWait + "ms", "Already quit, so nothing to do", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
            }
            return;
        }

        // Stop logging to the console handlers during shutdown.
        if (!XLog.isInitialized())
        {
            // XLog is initialized on demand, then its console handlers are disabled.
            // consoleMessage() below writes through the addin console call as well, so the stop
            // message still reaches the console.
            XLog.initialize();
        }
        XLogManager.getInstance().disableConsoleHandlers(true, true);

        consoleMessage(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()));
        XLogAuditRecord.auditServerStopped();

        // Start Thread to periodically Dump while debugging shutdown
        ShutdownSystemDumperThread shutdownSystemDumperThread = null;
        // The dumper thread starts only for a positive NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_INTERVAL and
        // keeps dumping until it is stopped near the end of this method, after NativeAccess.
        if (0 < Configuration.NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_INTERVAL.getInt())
        {
            shutdownSystemDumperThread = new ShutdownSystemDumperThread();
            shutdownSystemDumperThread.start();
        }

        // Collects the names of components that used at least their allowance. A non-empty list
        // skips the stray-thread scan later and forces a system dump.
        List<String> listComponentShutdownTooLong = new ArrayList<String>();

        // Knock out any external interactions with the components as soon as possible.
        timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        // ExternalInterfaces goes first, so actions, logins and push messaging are off before
        // inner components stop. Its half of the time is split further inside
        // shutdownExternalInterfaces(). Passing false leaves the dump decision to this method, and
        // overrunning sub-steps are added to the same list.
        long timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 924, 0, "Quitting ExternalInterfaces.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            shutdownExternalInterfaces(timeComponentAllowed, false, listComponentShutdownTooLong);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 931, 0, MsgResource.getMessage("NTS_ADMN_525", "ExternalInterfaces", e.toString()), e);
            }
        }
        finally
        {
            // newTimeRemaining can go negative once the overall time is used up. The difference
            // timeRemaining - newTimeRemaining is how long this step took.
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "ExternalInterfaces", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop WallClock
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 954, 0, "Quitting WallClock.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // WallClock is stopped before the managers whose alarms were registered on it during
            // startup.
            WallClock.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 961, 0, MsgResource.getMessage("NTS_ADMN_525", "WallClock", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "WallClock", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Shutdown OS Event Loop
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 972, 0, "Quitting Addin.  Allowing infinite ms.");
        }
        try
        {
            // stopAddin() has no allowance and no timing check. It sets
            // MainTaskUtil.stopRequested, and if the queue was created it also runs doCleanUp(),
            // which clears msgQueue and taskID.
            stopAddin();
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 979, 0, MsgResource.getMessage("NTS_ADMN_525", "Addin", e.toString()), e);
            }
        }

        // Stop StatsCalculationManager
        timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
        // timeRemaining is recomputed because the untimed stopAddin() step has used some of the
        // time.
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 985, 0, "Quitting StatsCalculationManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            StatsCalculationManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 992, 0, MsgResource.getMessage("NTS_ADMN_525", "StatsCalculationManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "StatsCalculationManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop StatusManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1004, 0, "Quitting StatusManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            StatusManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1011, 0, MsgResource.getMessage("NTS_ADMN_525", "StatusManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "StatusManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop OrderedLatchManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1023, 0, "Quitting OrderedLatchManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            OrderedLatchManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1030, 0, MsgResource.getMessage("NTS_ADMN_525", "OrderedLatchManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "OrderedLatchManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }
        
        // ConnectionManager before WorkManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1042, 0, "Quitting ConnectionManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            ConnectionManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1049, 0, MsgResource.getMessage("NTS_ADMN_525", "ConnectionManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "ConnectionManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop work manager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1061, 0, "Quitting WorkManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            WorkManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1068, 0, MsgResource.getMessage("NTS_ADMN_525", "WorkManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "WorkManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop InterServerTransport
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1080, 0, "Quitting InterServerTransport.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // InterServerTransport stops only after ConnectionManager and WorkManager, the two
            // servlet-side managers started just after it during loading.
            InterServerTransport.shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1087, 0, MsgResource.getMessage("NTS_ADMN_525", "InterServerTransport", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "InterServerTransport", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop ClientManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1099, 0, "Quitting ClientManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            ClientManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1106, 0, MsgResource.getMessage("NTS_ADMN_525", "ClientManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "ClientManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop NoticeManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1118, 0, "Quitting NoticeManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            NoticeManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1125, 0, MsgResource.getMessage("NTS_ADMN_525", "NoticeManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "NoticeManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop AdaptiveFilterSyncManager
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1136, 0, "Quitting AdpativeFilterSyncManager");
        }
        // For this step the allowance is computed after the FINE line, so that log line omits the
        // allowance; the budget rule itself is unchanged.
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        try
        {
            AFSManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1144, 0, MsgResource.getMessage("NTS_ADMN_525", "AdpativeFilterSyncManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "AdpativeFilterSyncManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop AdaptiveInitialSyncManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1156, 0, "Quitting AdaptiveInitialSyncManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            AISManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1163, 0, MsgResource.getMessage("NTS_ADMN_525", "AdaptiveInitialSyncManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "AdaptiveInitialSyncManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop CAF
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1175, 0, "Quitting CAF.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // adminForCAF is null when startup stopped before CAF was created. The finally block
            // sets it to null in every case, so no stale object stays in MainTaskUtil.
            if (null != MainTaskUtil.adminForCAF)
            {
                MainTaskUtil.adminForCAF.shutdownCAF(timeComponentAllowed);
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1185, 0, MsgResource.getMessage("NTS_ADMN_525", "CAF", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "CAF", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
            MainTaskUtil.adminForCAF = null;
        }

        // Stop Reaper
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1199, 0, "Quitting Reaper.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // Reaper stops before TSS, and Heartbeat is stopped further down after both, as its
            // own comment requires.
            Reaper.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1206, 0, MsgResource.getMessage("NTS_ADMN_525", "Reaper", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "Reaper", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop TSS
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1218, 0, "Quitting TSS.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            String stoppingTSS = "";
            // Synchronize so that TSS is not concurrently shutdown
            // from multiple calls
            synchronized (stoppingTSS)
            {
                // A null adminForTSS means TSS was never started. The finally block clears the
                // field after the shutdown attempt, whatever its outcome.
                if (null != MainTaskUtil.adminForTSS)
                {
                    MainTaskUtil.adminForTSS.shutdownTSS();
                }
            }
        }
        catch (final Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1233, 0, MsgResource.getMessage("NTS_ADMN_525", "TSS", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "TSS", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
            MainTaskUtil.adminForTSS = null;
        }

        // Stop LoadBalancer
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1246, 0, "Quitting LoadBalancer.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            LoadBalancer.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1253, 0, MsgResource.getMessage("NTS_ADMN_525", "LoadBalancer", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "LoadBalancer", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop ServerCommandTracker
        if (HADRUtil.isHADR() || Configuration.isInstallLotusLive())
        {
            // Same condition as the ServerCommandTracker startup in loadMobilityServer(), so the
            // tracker is stopped only where it was started.
            timeComponentAllowed = Math.max(1000, timeRemaining / 2);
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1266, 0, "Quitting ServerCommandTracker.  Allowing " + timeComponentAllowed + "ms.");
            }
            try
            {
                ServerCommandTracker.shutdown(timeComponentAllowed);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1273, 0, MsgResource.getMessage("NTS_ADMN_525", "SrvCmdTrkr", e.toString()), e);
                }
            }
            finally
            {
                long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                checkShutdownTime(listComponentShutdownTooLong, "ServerCommandTracker", timeComponentAllowed, timeRemaining - newTimeRemaining);
                timeRemaining = newTimeRemaining;
            }
        }
        
        if (Configuration.isInstallLotusLive())
        {
            // MoveUserManager is stopped only for isInstallLotusLive() installs, the same installs
            // where startup began MoveUserCommand processing.
            timeComponentAllowed = Math.max(1000, timeRemaining / 2);
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1287, 0, "Qutting MoveUserManager. Allowing " + timeComponentAllowed + "ms.");
            }
            try
            {
                MoveUserManager.getInstance().shutdown(timeComponentAllowed);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1294, 0, MsgResource.getMessage("NTS_ADMN_525", "MoveUserManager", e.toString()), e);
                }
            }
            finally
            {
                long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                checkShutdownTime(listComponentShutdownTooLong, "MoveUserManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
                timeRemaining = newTimeRemaining;
            }
        }
        
        // Stop JavaCore monitoring
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1307, 0, "Quitting HeartbeatJavaCoreMonitor.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            HeartbeatJavaCoreMonitor.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1314, 0, MsgResource.getMessage("NTS_ADMN_525", "HeartbeatJavaCoreMonitor", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "HeartbeatJavaCoreMonitor", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop HTTPTaskManager
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1326, 0, "Quitting HttpTaskManager.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // HttpTaskManager is started by runNotes() after loading, not by loadMobilityServer(),
            // yet it is stopped here like the others.
            HttpTaskManager.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1333, 0, MsgResource.getMessage("NTS_ADMN_525", "HttpTaskManager", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "HttpTaskManager", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop Heartbeat after TSS and Reaper
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1345, 0, "Quitting Heartbeat.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            Heartbeat.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1352, 0, MsgResource.getMessage("NTS_ADMN_525", "Heartbeat", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "Heartbeat", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop ThreadPool
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1368, 0, "Quitting ThreadPool.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // ThreadPool stops after every component that submits work to it. PersistentStore and
            // Stats follow, and PersistentStore is skipped under JUnit.
            ThreadPool.getInstance().shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1375, 0, MsgResource.getMessage("NTS_ADMN_525", "ThreadPool", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "ThreadPool", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop PersistentStore 
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1387, 0, "Quitting PersistentStore.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            if (!MainTaskUtil.runningJunit)
            {
                PersistentStore.shutdown(timeComponentAllowed);
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1397, 0, MsgResource.getMessage("NTS_ADMN_525", "PersistentStore", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "PersistentStore", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }
        
        // Stop Stats
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1412, 0, "Quitting Stats.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            Stats.shutdown(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1419, 0, MsgResource.getMessage("NTS_ADMN_525", "Stats", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "Stats", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Check again whether Domino is quitting
        if ((!isDominoQuitting) && (null != na))
        {
            try
            {
                // Re-read because Domino may have started quitting during the steps above. Once
                // the value is true it is not read again, and a failure keeps the earlier value.
                isDominoQuitting = na.isDominoQuitting();
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1440, 0, "Unable to use NativeAccess to determine if Domino is quitting or not, so we will assume Domino is not quitting", e);
                }
            }
            finally
            {
                timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            }
        }

        // Shutdown NativeAccess, giving it the bulk of the remaining time.
        timeComponentAllowed = Math.max(1000, (timeRemaining * 9) / 10);
        // NativeAccess gets nine tenths of what remains: with 20000 ms left it may use 18000. If
        // the budget is already spent, max() still gives it 1000 ms.
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1450, 0, "Quitting NativeAccess.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            Dispatch.shutdownNativeAccess(timeComponentAllowed);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1457, 0, MsgResource.getMessage("NTS_ADMN_525", "NativeAccess", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "NativeAccess", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Stop the thread that takes system dumps during shutdown
        if (null != shutdownSystemDumperThread)
        {
            // The dumper thread also gets nine tenths of what remains, and it stops only after
            // NativeAccess so dumps can continue through the last component.
            timeComponentAllowed = Math.max(1000, (timeRemaining * 9) / 10);
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1470, 0, "Quitting ShutdownSystemDumperThread.  Allowing " + timeComponentAllowed + "ms.");
            }
            try
            {
                shutdownSystemDumperThread.shutdown(timeComponentAllowed);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1477, 0, MsgResource.getMessage("NTS_ADMN_525", "ShutdownSystemDumperThread", e.toString()), e);
                }
            }
            finally
            {
                long newTimeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                checkShutdownTime(listComponentShutdownTooLong, "ShutdownSystemDumperThread", timeComponentAllowed, timeRemaining - newTimeRemaining);
                timeRemaining = newTimeRemaining;
            }
        }

        // Filled only when no component timed out and NTS_MAINTASK_QUIT_CHECK_THREADS is true, so
        // the scan does not run when a dump is already due.
        List<String> listUnexpectedThreads = new ArrayList<String>();

        // If all components shutdown in time as far as we can tell, check to
        // see if there are other threads running.
        if (listComponentShutdownTooLong.isEmpty())
        {
            if (Configuration.NTS_MAINTASK_QUIT_CHECK_THREADS.getBoolean())
            {
                try
                {
                    // Thread.getAllStackTraces() gives a snapshot of live threads. Threads whose
                    // names start with "main" (this thread) or match the listed logging, upload,
                    // file-handler and push helper names are skipped.
                    Map<Thread,StackTraceElement[]> mapStacks = Thread.getAllStackTraces();
                    Iterator<Thread> iterThreads = mapStacks.keySet().iterator();
                    // Loop through all threads
                    while (iterThreads.hasNext())
                    {
                        Thread t = iterThreads.next();
                        String threadName = t.getName();
                        // Don't worry about the main thread or the known helper threads
                        if (threadName.startsWith(THREAD_NAME_MAIN) || threadName.startsWith("LogNsf") || threadName.startsWith("XMLLogger-DelQ") || threadName.startsWith("SupportUploadFTP-")
                                || threadName.startsWith("UsageNsf") || threadName.startsWith("AuditNsf") || threadName.startsWith("FC-Dumper-Thread")
                                || threadName.contains("-Traveler-FileHandler-shiftFiles_Async")
                                || threadName.contains("VersionCalcIsVM")
                                || threadName.contains("PushSendBoxer")
                                || threadName.contains("PushCreateServiceAPNSHTTP2") || threadName.contains("PushSendAPNSHTTP2") ||  threadName.contains("PushStopServicesAPNSHTTP2")
                                || threadName.contains("PushSendFCM"))
                        {
                            continue;
                        }

                        // Make sure none of the stack frames are inside our code.
                        StackTraceElement[] steAllStackTraces = mapStacks.get(t);
                        for (StackTraceElement ste : steAllStackTraces)
                        {
                            // A thread counts as unexpected if any frame of its stack is in a
                            // com.pelrara.sync class. Each thread is recorded only once, because of
                            // the break below.
                            if (ste.toString().startsWith("com.pelrara.sync"))
                            {
                                listUnexpectedThreads.add(threadName);
                                if (XLog.isLoggable(XLog.FINE))
                                {
                                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1522, 0, "Thread " + threadName + " was not expected, so a thread dump will be requested.\n" + ThreadPool.getThreadStack(t, steAllStackTraces));
                                }
                                break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1532, 0, MsgResource.getMessage("NTS_ADMN_525", "Checking Threads", e.toString()), e);
                    }
                }
            }
        }
        
        // Releases this thread's dispatch data before ITThreadTracker validates the threads that
        // are still active.
        Dispatch.destroyDispatchThreadData();
        ITThreadTracker.getInstance().validateActiveThreads();

        long timeElapsed = System.currentTimeMillis() - timeStart; 
        // A dump is taken for any of three reasons, and the message names the first that applies
        // in this order: components over their allowance, total elapsed time of at least
        // msTimeToWait, then unexpected threads. NTS_MAINTASK_QUIT_DOMINO_DUMP_COMMANDS_EXT is
        // used only for isInstallLotusLive() while Domino is quitting; every other case uses
        // NTS_MAINTASK_QUIT_TRAVELER_DUMP_COMMANDS_EXT.
        if ((!listUnexpectedThreads.isEmpty()) || (!listComponentShutdownTooLong.isEmpty()) || (timeElapsed >= msTimeToWait))
        {
            Configuration configDumpCommands = ((Configuration.isInstallLotusLive()) && (isDominoQuitting)) ? Configuration.NTS_MAINTASK_QUIT_DOMINO_DUMP_COMMANDS_EXT
                    : Configuration.NTS_MAINTASK_QUIT_TRAVELER_DUMP_COMMANDS_EXT;
            
        	// Take a system dump and log what happened.
        	String msg;
        	if (!listComponentShutdownTooLong.isEmpty())
        	{
        		msg = MsgResource.getMessage("NTS_ADMN_539_TIMEOUT_COMPONENTS", listComponentShutdownTooLong.toString(), configDumpCommands.getString());
        	}
        	else if (timeElapsed >= msTimeToWait)
        	{
        		msg = MsgResource.getMessage("NTS_ADMN_539_TIMEOUT_OVERALL", msTimeToWait, configDumpCommands.getString());    		
        	}
        	else // !listUnexpectedThreads.isEmpty()
        	{
        		msg = MsgResource.getMessage("NTS_ADMN_539_UNEXPECTED_THREADS", listUnexpectedThreads.size(), configDumpCommands.getString());    		
        	}
        	
        	if (XLog.isLoggable(XLog.WARNING))
        	{
        		XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1568, 0, msg + "  " + listUnexpectedThreads);
        	}
        	consoleMessage(msg);
        	SystemDump.createSystemDump(configDumpCommands);
        }

        // Set even when a dump was taken, so any later call returns at the quitCompleted check.
        MainTaskUtil.quitCompleted = true;
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "quitMobilityServerImpl", 1576, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Determine if the time allowed for the shutdown of a component
     * is not more than the elapsed time and add the component to the list for which
     * the shutdown timed out.
     * 
     * @param listComponentShutdownTooLong The mutable List to add the component
     *        to as appropriate
     * @param componentName The name of the component
     * @param timeAllowed How long is the component allowed
     * @param timeElapsed How long the component took to shutdown
     */
    private void checkShutdownTime(List<String> listComponentShutdownTooLong, String componentName, long timeAllowed, long timeElapsed)
    {
        // The boundary counts as a timeout: a step allowed 1000 ms that took 1000 ms is added.
        // Every allowance is at least 1000 ms, so a step can only fail this check after using a
        // second or more.
        if (timeElapsed >= timeAllowed)
        {
            listComponentShutdownTooLong.add(componentName);
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "checkShutdownTime", 1599, 0, "Quitting " + componentName + " timed out by taking " + timeElapsed + "ms while only allowed " + timeAllowed + "ms, so a system dump will be requested.");
            }
        }
    }

    /**
     * Shutdown all operations that may appear to the outside world to still be running.
     *
     * @param msWaitForIdle Number of milliseconds to wait
     * @param isSystemDumpOnTimeout True if a system dump should be triggered on timeout of the overall call or any of the components,
     *        False if the calling code handles the system dump.
     * @param listComponentShutdownTooLong List to which the names of the components that do not complete their quit logic in time are added
     */
    @SuppressWarnings("synthetic-access")
    public void shutdownExternalInterfaces(long msWaitForIdle, boolean isSystemDumpOnTimeout, List<String> listComponentShutdownTooLong)
    {
        // quitMobilityServerImpl() passes false, which leaves the dump decision to it; a caller
        // passing true has this method dump on overrun instead. The steps run in order: disable
        // actions and logins, stop the four push-messaging parts, then drain the thread-pool
        // threads. Each step that overruns is appended to the caller's list.
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1618, 0, "Wait up to " + msWaitForIdle + "ms", "isSystemDumpOnTimeout=" + isSystemDumpOnTimeout);
        }

        long timeStart = System.currentTimeMillis();
        long timeRemaining = msWaitForIdle;

        NativeAccess na = Dispatch.getNativeAccess();

        // Stop all actions
        long timeComponentAllowed = Math.max(1000, (timeRemaining * 3) / 4);
        // Actions get three quarters of the budget: with 30000 ms that is 22500 ms, and a budget
        // of 1333 ms or less still gives 1000.
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1625, 0, "Shutting down Actions.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // Disable the actions that accept new requests
            Actions.setActionEnabled(4L, false);
            Actions.setActionEnabled(16L, false);
            Actions.setActionEnabled(128L, false);
            Actions.setActionEnabled(256L, false);
            Actions.setActionEnabled(512L, false);
            Actions.setActionEnabled(131072L, false);
            Actions.setActionEnabled(8192L, false);
            Actions.setActionEnabled(16384L, false);
            Actions.setActionEnabled(262144L, false);
            Actions.setActionEnabled(524288L, false);
            Actions.setActionEnabled(1048576L, false);
            Actions.setActionEnabled(2097152L, false);
            Actions.setActionEnabled(4194304L, false);
            Actions.setActionEnabled(2147483648L, false);
            Actions.setActionEnabled(4294967296L, false);
            Actions.setActionEnabled(1024L, false);
            Actions.setActionEnabled(33554432L, false);
            Actions.setActionEnabled(1073741824L, false);
            Actions.setActionEnabled(32768L, false);
            Actions.setActionEnabled(65536L, false);
            Actions.setActionEnabled(8589934592L, false);
            Actions.setActionEnabled(17179869184L, false);

            // Make sure we are not authorizing anyone new
            AuthWrapper.stopNewLogins();

            // Disable the remaining actions
            Actions.setActionEnabled(32L, false);
            // The flags are disabled in two groups around stopNewLogins(): the first group before
            // new logins stop, this group after.
            Actions.setActionEnabled(64L, false);
            Actions.setActionEnabled(8388608L, false);
            Actions.setActionEnabled(16777216L, false);
            Actions.setActionEnabled(268435456L, false);
            Actions.setActionEnabled(536870912L, false);
            Actions.setActionEnabled(2048L, false);
            Actions.setActionEnabled(4096L, false);
            Actions.setActionEnabled(34359738368L, false);
            Actions.setActionEnabled(68719476736L, false);
        }
        catch (Exception e)
        {
            // If one call throws, the flags after it in the block are not disabled by this method.
            // The failure is logged with NTS_ADMN_524 and shutdown continues.
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1703, 0, MsgResource.getMessage("NTS_ADMN_524", "Actions", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "Actions", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Shutdown MasterMonitor
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1715, 0, "Shutting down MasterMonitor.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            // MasterMonitor, MessageHandler, DiscoveryQueue and MessageSender stop in that order,
            // each handed half of what remains at its turn.
            MasterMonitor.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1722, 0, MsgResource.getMessage("NTS_ADMN_524", "MasterMonitor", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "MasterMonitor", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Shutdown MessageHandler
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1734, 0, "Shutting down MessageHandler.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            MessageHandler.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1741, 0, MsgResource.getMessage("NTS_ADMN_524", "MessageHandler", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "MessageHandler", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }
        
        // Shutdown DiscoveryQueue
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1753, 0, "Shutting down DiscoveryQueue.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            DiscoveryQueue.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1760, 0, MsgResource.getMessage("NTS_ADMN_524", "DiscoveryQueue", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "DiscoveryQueue", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }
        
        // Shutdown MessageSender
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1772, 0, "Shutting down MessageSender.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
            MessageSender.getInstance().shutdown(timeRemaining / 2);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1779, 0, MsgResource.getMessage("NTS_ADMN_524", "MessageSender", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "MessageSender", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // Wait for the ThreadPool threads to finish, forcing them if needed.
        // This may require multiple attempts
        int threadsStillRunning = 0;
        // Up to three rounds. First, wait half the remaining time for DS, PS, worker and TC
        // threads to finish on their own, then cancel all NativeAccess threads for every user. If
        // any threads remain and time is left, reap all sessions and unbind every token of the
        // five types, wait a quarter of the time, then interrupt them and wait another quarter.
        timeComponentAllowed = Math.max(1000, timeRemaining / 2);
        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1792, 0, "Shutting down Threads.  Allowing " + timeComponentAllowed + "ms.");
        }
        try
        {
	        if (timeRemaining > 0) // Don't do the first wait if the call limit has already expired
	        {
	            // Wait for threads to return on their own.
	            threadsStillRunning = waitOnThreadsToFinish(timeRemaining / 2);
	            timeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
	        }
	
	        if (null != na)
	        {
	            // Cancel all threads in NativeAccess
	            if (XLog.isLoggable(XLog.FINE))
	            {
	                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1805, 0, "Cancelling all threads in NativeAccess.");
	            }
	            // The cancel runs whenever NativeAccess exists, even when the first wait found no
	            // threads left or was skipped.
	            na.cancelThreadsForUser(null, "*");
	        }
	        
	        // If threads didn't return on their own, reap the sessions and unbind the threads
	        if ((threadsStillRunning > 0) && (timeRemaining > 0))
	        {
	            List<Integer> threadTypes = new ArrayList<Integer>();
	            threadTypes.add(Integer.valueOf(ThreadPool.THREAD_TYPE_DS));
	            threadTypes.add(Integer.valueOf(ThreadPool.THREAD_TYPE_WORKER_SYSTEM));
	            threadTypes.add(Integer.valueOf(ThreadPool.THREAD_TYPE_WORKER_DEVICE));
	            threadTypes.add(Integer.valueOf(ThreadPool.THREAD_TYPE_PS));
	            threadTypes.add(Integer.valueOf(ThreadPool.THREAD_TYPE_TC));
	            
	            // Reap any sessions that are still around
	            if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1821, 0, "Reaping all sessions.");
	            }
	            SIServer.sessionMgr.reapAllSessions();
	            
	            // Unbind all ThreadPool threads
	            for (int i = 0; i < threadTypes.size(); i++)
	            {
	                // Each type's token set from ThreadPool is walked and every token is unbound;
	                // namesThreads, indexed by the type, supplies the label for the trace.
	                int threadType = threadTypes.get(i);
	                Set<String> tokens = ThreadPool.getInstance().getThreadTokens(threadType);
	                if (!tokens.isEmpty())
	                {
	                    Iterator<String> tokenIter = tokens.iterator();
	                    while (tokenIter.hasNext())
	                    {
	                        String token = tokenIter.next();
	                        if (XLog.isLoggable(XLog.FINEST))
	                        {
	                            XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1835, 0, "Unbinding existing " + ThreadPool.getInstance().namesThreads[threadType] + " thread with token " + token);
	                        }
	                        ThreadPool.getInstance().unbind(threadType, token);
	                    }
	                }
	            }
	    
	            // Wait a little bit for threads to finish
	            timeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
	            // Quarter waits: with 8000 ms left the first wait lasts up to 2000 ms, and the
	            // second is a quarter of whatever remains after it.
	            threadsStillRunning = waitOnThreadsToFinish(timeRemaining / 4);
	            timeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
	            // If threads still don't return on their own, interrupt them
	            if ((threadsStillRunning > 0) && (timeRemaining > 0))
	            {
	                for (int i = 0; i < threadTypes.size(); i++)
	                {
	                    ThreadPool.getInstance().interruptThreadsByType(threadTypes.get(i));
	                }
	                threadsStillRunning = waitOnThreadsToFinish(timeRemaining / 4);
	                timeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
	            }
        
	        }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1864, 0, MsgResource.getMessage("NTS_ADMN_524", "Threads", e.toString()), e);
            }
        }
        finally
        {
            long newTimeRemaining = msWaitForIdle - (System.currentTimeMillis() - timeStart);
            checkShutdownTime(listComponentShutdownTooLong, "Threads", timeComponentAllowed, timeRemaining - newTimeRemaining);
            timeRemaining = newTimeRemaining;
        }

        // If we still haven't shutdown, trigger a system dump.
        long timeElapsed = System.currentTimeMillis() - timeStart; 
        // A dump is taken here only when the caller asked for it. Both component overruns and a
        // total elapsed time of at least msWaitForIdle qualify, and the log message tells the two
        // apart.
        if (isSystemDumpOnTimeout && ((!listComponentShutdownTooLong.isEmpty()) || (timeElapsed >= msWaitForIdle)))
        {
            Configuration configDumpCommands = ((Configuration.isInstallLotusLive()) && (null != na) && (na.isDominoQuitting())) ? Configuration.NTS_MAINTASK_QUIT_DOMINO_DUMP_COMMANDS_EXT
                    : Configuration.NTS_MAINTASK_QUIT_TRAVELER_DUMP_COMMANDS_EXT;
            
            if (timeElapsed >= msWaitForIdle)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1885, 0, "Failed to shutdown cleanly in less than " + msWaitForIdle + " ms, so taking a " + configDumpCommands.getString() + " systemdump.");
                }
            }
            else
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1890, 0, "Failed to shutdown cleanly but did not timeout, so taking a " + configDumpCommands.getString() + " systemdump.");
                }
            }
            SystemDump.createSystemDump(configDumpCommands);
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "shutdownExternalInterfaces", 1897, 0, "Wait up to " + msWaitForIdle + "ms", "Current running thread count=" + threadsStillRunning, "isSystemDumpOnTimeout=" + isSystemDumpOnTimeout, "listComponentShutdownTooLong=" + listComponentShutdownTooLong, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Wait for threads to finish. As they finish, the count will decrease. This is a primary way to allow threads
     * to shutdown on their own. 
     *  
     * @param msWaitTime Time to wait for all threads to finish
     * @return The number of threads still running
     */
    private int waitOnThreadsToFinish(long msWaitTime)
    {
        // DS threads are counted with getBusyThreadCount() and the PS, worker and TC types with
        // getAllocatedThreadCount(). The loop polls about once a second until the sum is zero, the
        // budget is used or stopRequested is set, and it returns the last sum.
        long timeStart = System.currentTimeMillis();

        long count = 0;
        long msWaitRemaining = msWaitTime;

        int[] threadTypesDS = { ThreadPool.THREAD_TYPE_DS };
        int countDS = ThreadPool.getInstance().getBusyThreadCount(threadTypesDS);
        int countPS = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_PS);
        int countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_SYSTEM);
        int countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);
        int countTC = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_TC);

        // If we are running on a TC thread, don't count the current thread.
        boolean isCurrentThreadTC = ((0 < countTC) && (ThreadPool.THREAD_TYPE_TC == ThreadPool.getInstance().getCurrentType()));
        // Without this adjustment a caller running on a TC thread would wait for itself: with
        // countTC 3 and the current thread of type TC, 2 are counted.
        if ((isCurrentThreadTC) && (0 < countTC))
        {
            --countTC;
        }
        
        int threadsRemaining = countDS + countPS + countWorkerSystem + countWorkerDevice + countTC;
        // With msWaitTime of 0 or less the loop is skipped and the current counts are returned at
        // once.
        while ((0 < threadsRemaining) && (0 < msWaitRemaining) && (!MainTaskUtil.stopRequested))
        {
            try
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 1938, 0, "Waiting up to " + msWaitRemaining + "ms more for " + threadsRemaining + " thread(s) that still need to finish: "
                        + countDS + " DS, " + countPS + " PS, " + countWorkerSystem + " WS, " + countWorkerDevice + " WD and " + countTC + " TC");
                }

                // Log what threads are left once every 30 passes
                if (0 == (count % 30))
                {
                    // count starts at 0, so the first pass logs. With 1000 ms sleeps, passes 0, 30
                    // and 60 fall about 30 seconds apart, and each of them also prints
                    // NTS_ADMN_013 to the console.
                    logThreadsRemaining(threadsRemaining, countDS, countPS, countWorkerSystem, countWorkerDevice, countTC);
                    consoleMessage(MsgResource.getMessage("NTS_ADMN_013", msWaitRemaining, threadsRemaining));
                }

                ++count;

                // Each sleep is capped at 1000 ms and at what is left: a budget of 2500 ms sleeps
                // 1000, 1000 and then 500.
                long sleepTime = (1000 > msWaitRemaining) ? msWaitRemaining : 1000; // Wait at most 1000 ms
                msWaitRemaining -= sleepTime;
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
                // Ignore this
            }
            // The counts are re-read after every pass, even an interrupted one. An interrupt ends
            // a pass early, but the full sleepTime has already been charged against the budget.
            countDS = ThreadPool.getInstance().getBusyThreadCount(threadTypesDS);
            countPS = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_PS);
            countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_SYSTEM);
            countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);
            countTC = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_TC);
            if ((isCurrentThreadTC) && (0 < countTC))
            {
                --countTC;
            }
            threadsRemaining = countDS + countPS + countWorkerSystem + countWorkerDevice + countTC;
        }

        // After the loop, the names of the busy threads of each remaining type are logged at FINE,
        // the same detail logThreadsRemaining() gives during the wait.
        if (0 < threadsRemaining)
        {
            if (0 < countDS)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 1974, 0, countDS + " " + ThreadPool.getInstance().getTypeName(0) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypesDS));
                }
            }
            if (0 < countPS)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_PS };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 1981, 0, countPS + " " + ThreadPool.getInstance().getTypeName(1) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countWorkerSystem)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_WORKER_SYSTEM };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 1988, 0, countWorkerSystem + " " + ThreadPool.getInstance().getTypeName(2) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countWorkerDevice)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_WORKER_DEVICE };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 1996, 0, countWorkerDevice + " " + ThreadPool.getInstance().getTypeName(3) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countTC)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_TC };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 2004, 0, countTC + " " + ThreadPool.getInstance().getTypeName(4) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "waitOnThreadsToFinish", 2009, 0, "Total=" + threadsRemaining, "DS=" + countDS, "PS=" + countPS, "WS=" + countWorkerSystem, "WD=" + countWorkerDevice, "TC=" + countTC, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
        return threadsRemaining;
    }

    /**
     * Log the names of the busy threads of each type that still remain.
     * 
     * @param threadsRemaining The total number of threads of all types remaining
     * @param countDS The number of DS type threads remaining
     * @param countPS The number of PS type threads remaining
     * @param countWorkerSystem The number of WORKERSYSTEM type threads remaining
     * @param countWorkerDevice The number of WORKERDEVICE type threads remaining
     * @param countTC The number of TC type threads remaining
     */
    private final void logThreadsRemaining(int threadsRemaining, int countDS, int countPS, int countWorkerSystem, int countWorkerDevice, int countTC)
    {
        // Called every 30th pass of waitOnThreadsToFinish(). It logs only the types with a
        // positive count, and nothing at all when the total is 0.
        if (0 < threadsRemaining)
        {
            if (0 < countDS)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_DS };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "logThreadsRemaining", 2024, 0, countDS + " " + ThreadPool.getInstance().getTypeName(0) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countPS)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_PS };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "logThreadsRemaining", 2031, 0, countPS + " " + ThreadPool.getInstance().getTypeName(1) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countWorkerSystem)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_WORKER_SYSTEM };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "logThreadsRemaining", 2038, 0, countWorkerSystem + " " + ThreadPool.getInstance().getTypeName(2) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countWorkerDevice)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_WORKER_DEVICE };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "logThreadsRemaining", 2046, 0, countWorkerDevice + " " + ThreadPool.getInstance().getTypeName(3) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
            if (0 < countTC)
            {
                int[] threadTypes = { ThreadPool.THREAD_TYPE_TC };
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "logThreadsRemaining", 2054, 0, countTC + " " + ThreadPool.getInstance().getTypeName(4) + " threads remain: " + ThreadPool.getInstance().getBusyThreadNames(threadTypes));
                }
            }
        }
    }

    /**
     * Enqueue a message to quit the server. This starts the shutdown
     * sequence from a component thread.
     */
    public void enqueueServerQuit()
    {
        // When the queue is open, a quit message is placed on it. runDominoQueue() checks
        // isQuitPending() and ERR_MQ_QUITTING and then returns, after which runNotes() runs the
        // quit. Before openDominoQueue() and after doCleanUp() the queue is null and the call does
        // nothing.
        if (null != MainTaskUtil.msgQueue)
        {
            MainTaskUtil.msgQueue.putQuitMsg();
        }
    }

    /**
     * Opens the message queue Traveler uses for running commands from Domino.
     * @return 0 once the queue has been opened
     */
    @SuppressWarnings("nls")
    private int openDominoQueue() throws NTSInitException
    {
        // Registers for NTS_DEBUG_DO_NOT_RUN changes, then uses the queue as a single-instance
        // check. QueueName defaults to TRAVELER, giving the queue name MQ$TRAVELER.
        int mqError = 0;
        Configuration.addListener(this, EnumSet.of(Configuration.NTS_DEBUG_DO_NOT_RUN));
        String queueName = System.getProperty("QueueName", "TRAVELER");
        MainTaskUtil.msgQueue = new MessageQueue();
        // If an open without create succeeds, another task already owns the queue. It is closed
        // again, alreadyStarted is set so runNotes() and main() skip their failure and stop
        // messages, and NTSInitException ends this start.
        mqError = MainTaskUtil.msgQueue.open("MQ$" + queueName, MainTaskUtil.MQ_OPEN_DO_NOT_CREATE);
        if (0 == mqError)
        {
            MainTaskUtil.msgQueue.close(0);
            // Already loaded?
            consoleMessage(MsgResource.getMessage("NTS_ADMN_513", queueName, Long.toHexString(mqError)));
            MainTaskUtil.alreadyStarted = true;
            throw new NTSInitException(MsgResource.getMessage("NTS_ADMN_513"));
        }

        // The queue is created only when none exists. A non-zero code from this open is shown in
        // hex, doCleanUp() clears the status and queue fields, and startup stops.
        mqError = MainTaskUtil.msgQueue.open("MQ$" + queueName, MainTaskUtil.MQ_OPEN_CREATE);
        if (0 != mqError)
        {
            String errorMsg = MsgResource.getMessage("NTS_ADMN_502", queueName, Long.toHexString(mqError));
            consoleMessage(errorMsg);
            doCleanUp();
            throw new NTSInitException(errorMsg);
        }

        // started gates stopAddin(): only a task that created its queue calls the base stopAddin()
        // and doCleanUp(). The return value is always 0 here, because every failure throws.
        MainTaskUtil.started = true;
        return mqError;
    }

    /**
     * Process messages which were placed on the ("MQ$TRAVELER") Domino message queue.
     */
    @SuppressWarnings("nls")
    private void runDominoQueue()
    {
        // Main-thread command loop, run after loading. It publishes the running state, waits up to
        // 10 s for NativeAccess, prepares this thread for Notes and JNI calls, then polls the
        // queue every 500 ms until a stop, a quit or a queue error ends it. Each received message
        // runs on a TC pool thread on behalf of SYSADMIN instead of on this thread.
        int mqError = 0;
        StringBuffer qBuffer = new StringBuffer();
        consoleMessage(MsgResource.getMessage("NTS_ADMN_000"));

        updateStatus("NTS_ADMN_803", false);

        StatValue initState = Stats.getStat("Initialized.State");
        // Initialized.State is expected to be zero by now. A non-zero value is only logged and
        // reset to 0.
        if (initState.getLongValue() != 0)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runDominoQueue", 2128, 0, "Initial state count mismatch. Expecting to be zero but was " + initState.getLongValue() + ". No functional problem.");
            }
            Stats.setStat("Initialized.State", 0); // not equal to zero, correct, no funtional problem
        }
        Stats.setStat("Initialized.Location", "Running");

        // Update status every 5 minutes
        int eventTimerDelay = 300000;
        // 300000 ms is 5 minutes. The false argument is passed to EventTimer unchanged, and during
        // the loop the status line is refreshed whenever isElapsed() reports true.
        EventTimer eventTimer = new EventTimer(eventTimerDelay, false);

        try
        {
            // Wait up to 10 seconds on the main thread for NativeAccess to initialize.
            long endWaitTime = 10000 + System.currentTimeMillis();
            // The wait checks every 100 ms and ends early under JUnit, on stopRequested or on a
            // quit request. NativeAccess may still be null or uninitialized when the wait ends,
            // and the queue loop runs anyway.
            NativeAccess na = Dispatch.getNativeAccess();
            boolean isNativeAccessInitialized = null != na && na.isInitialized();
            while ((!isNativeAccessInitialized) &&
                    (!MainTaskUtil.runningJunit) &&
                    (endWaitTime > System.currentTimeMillis()) &&
                    (!MainTaskUtil.stopRequested) &&
                    (!Dispatch.isQuitRequested()))
            {
                try
                {
                    Thread.sleep(100);
                    if (null == na)
                    {
                        na = Dispatch.getNativeAccess();
                    }
                    isNativeAccessInitialized = null != na && na.isInitialized();
                }
                catch (InterruptedException interruptedEx)
                {
                    if (XLog.isLoggable(XLog.INFO))
                    {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runDominoQueue", 2158, 0, "Sleep was interrupted waiting for NativeAccess to get initialized", interruptedEx);
                    }
                }
            }

            Dispatch.getDispatchThreadData().ensureNotesThreadInited();
            Dispatch.getDispatchThreadData().ensureJNIThreadInited();
            // The loop ends when msgQueue is cleared by doCleanUp(), the addin stops running, the
            // queue reports ERR_MQ_QUITTING, stopRequested is set or a quit was requested.
            // shouldTerminate() or a pending quit message makes it return at once.
            while ((MainTaskUtil.msgQueue != null) && addInRunning() && (mqError != MainTaskUtil.ERR_MQ_QUITTING) && (!MainTaskUtil.stopRequested) && (!Dispatch.isQuitRequested()))
            {
                OSPreemptOccasionally();
                if (shouldTerminate() || (MainTaskUtil.msgQueue != null && MainTaskUtil.msgQueue.isQuitPending()))
                {
                    return;
                }
                // block with a timeout
                // so we get at least one chance per 500 ms to handle the OS messages
                mqError = MainTaskUtil.msgQueue.get(qBuffer, CONSOLE_MESSAGE_WRAP_LINE_LENGTH, MainTaskUtil.MQ_WAIT_FOR_MSG, 500);
                if (mqError == 0)
                {
                    // Do not process commands on this main thread
                    DominoQueueListener.TellCommandRunnable runnable = new DominoQueueListener.TellCommandRunnable(qBuffer);
                    ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null /*user*/, "SYSADMIN" /*runOnBehalfOf*/, qBuffer.toString(),
                        null /*directive*/, false /*unbind*/, runnable, null /*threadToAccept*/, null /*tokenToReject*/);
                }
                else
                {
                    // These 2 codes are expected and not logged
                    if (!((mqError == MainTaskUtil.ERR_MQ_QUITTING) || (mqError == MainTaskUtil.ERR_MQ_TIMEOUT)))
                    {
                        if (XLog.isLoggable(XLog.FINE))
                        {
                            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runDominoQueue", 2199, 0, " MQ Error = " + mqError + "," + Integer.toHexString(mqError) + " Message=" + qBuffer);
                        }
                    }
                }
                if (eventTimer.isElapsed())
                {
                    // Regularly update the status line.
                    updateStatus("NTS_ADMN_803", false);
                }
            }
        }
        catch (Exception ex)
        {
            // An exception ends the loop: it is logged, shown on the console, and this thread's
            // dispatch data is released. runNotes() then continues to the quit sequence as if the
            // loop had ended normally.
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runDominoQueue", 2210, 0, ex);
            }
            consoleMessage(ex.getLocalizedMessage());
            Dispatch.destroyDispatchThreadData();
        }
    }

    /**
     * Post a message on the Domino queue.
     * @param strMessage the string to post
     */
    public void postMessage(String strMessage)
    {
        // Null and empty strings are dropped; any other text is put with its length and zero for
        // the remaining arguments. Nothing is sent before the queue opens or after doCleanUp().
        if (null != MainTaskUtil.msgQueue)
        {
            if (strMessage != null && !(strMessage.equals("")))
            {
                MainTaskUtil.msgQueue.put(0, strMessage, strMessage.length(), 0, 0);
            }
        }
    }

    public void consolePrintLine(String msg, boolean useXLog, boolean includeLogNsf)
    {
        // Logs at INFO first, even a null message, then prints in chunks of up to 256 characters,
        // using AddInLogMessageText when includeLogNsf is true and PrintConsoleText otherwise.
        // Unlike consoleMessage(), the JUnit check comes before the thread check. Messages from
        // threads that are neither pool threads nor named with the "main" prefix are dropped
        // silently.
        if ((useXLog) && (XLog.isLoggable(XLog.INFO)))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "consolePrintLine", 2238, 0, msg);
        }

        if (null == msg)
        {
            return;
        }

        if (!MainTaskUtil.runningJunit)
        {
            // Only print from ThreadPool threads or the main thread
            if (ThreadPool.getInstance().isCurrentThreadAThreadPoolThread() || (Thread.currentThread().getName().startsWith(THREAD_NAME_MAIN)))
            {
                Dispatch.getDispatchThreadData().ensureNotesThreadInited();
            }
            else
            {
                return;
            }
            // Print the message in pieces of at most CONSOLE_MESSAGE_WRAP_LINE_LENGTH characters
            int width = CONSOLE_MESSAGE_WRAP_LINE_LENGTH;
            int len = msg.length();
            // A 600-character message prints as characters 0–256, 256–512 and 512–600. An empty
            // message prints nothing, because 0 * 256 < 0 is false.
            for (int i = 0; i * width < len; i++)
            {
                if (includeLogNsf)
                {
                    AddInLogMessageText(MainTaskUtil.displayName + getSafeConsoleMessage(msg.substring(i * width, Math.min(len, (1 + i) * width))));
                }
                else
                {
                    PrintConsoleText(MainTaskUtil.displayName + getSafeConsoleMessage(msg.substring(i * width, Math.min(len, (1 + i) * width))));
                }
            }
        }
    }

    public void consoleStream(ByteArrayOutputStream baos)
    {
        try
        {
            // Decodes the buffer as UTF-8 and sends each line to consoleMessage(), which also logs
            // it. Splitting on \n leaves a trailing \r from CRLF output, and String.split drops
            // trailing empty lines. A decoding failure is logged and nothing is printed.
            String messageStream = new String(baos.toString("UTF-8")); //$NON-NLS-1$
            for (String message : messageStream.split("\n")) //$NON-NLS-1$
            {
                consoleMessage(message);
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "consoleStream", 2295, 0, e);
            }
        }
    }

    /**
     * Display a message on Domino's console.
     * @param msg the string to send to the console
     */
    public void consoleMessage(String msg)
    {
        // Always logs through XLog as well.
        consoleMessage(msg, true);
    }

    /**
     * Display a message on Domino's console.
     * @param msg the string to send to the console
     * @param useXLog True to also log the message with XLog
     */
    public void consoleMessage(String msg, boolean useXLog)
    {
        // XLog logging happens before the null and thread checks. Only ThreadPool threads and
        // threads named with the THREAD_NAME_MAIN prefix print, after their Notes thread setup;
        // all others return silently. Under JUnit nothing is printed. Text is sent through
        // AddInLogErrorText with ID 0 in 256-character pieces, each prefixed with displayName.
        if ((useXLog) && (XLog.isLoggable(XLog.INFO)))
        {
            XLog.zIMPLinfo("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "consoleMessage", 2320, 0, msg);
        }

        if (null == msg)
        {
            return;
        }

        // Only print from ThreadPool threads or the main thread
        if (ThreadPool.getInstance().isCurrentThreadAThreadPoolThread() || (Thread.currentThread().getName().startsWith(THREAD_NAME_MAIN)))
        {
            Dispatch.getDispatchThreadData().ensureNotesThreadInited();
        }
        else
        {
            return;
        }

        if (!MainTaskUtil.runningJunit)
        {
            // Print the message in pieces of at most CONSOLE_MESSAGE_WRAP_LINE_LENGTH characters
            int width = CONSOLE_MESSAGE_WRAP_LINE_LENGTH;
            int len = msg.length();
            for (int i = 0; i * width < len; i++)
            {
                AddInLogErrorText(MainTaskUtil.displayName + getSafeConsoleMessage(msg.substring(i * width, Math.min(len, (1 + i) * width))),
                        /* nID */ 0);
            }
        }
    }

    /**
     * Need to get rid of any percents so the console messages don't garble.
     * @param msg the string to process
     * @return A console message safe string
     */
    private String getSafeConsoleMessage(String msg)
    {
        // Every percent sign is doubled: "50% done" becomes "50%% done". A null message passes
        // through unchanged.
        if (null == msg)
        {
            return null;
        }
        return msg.replaceAll("%", "%%"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // UPDATE STATUS LINES
    protected void updateStatus(String msgID, boolean printit)
    {
        // taskID is 0 until runNotes() creates the status line and again after doCleanUp(), so
        // status updates outside that window are skipped. printit also prints the text through
        // consolePrintLine() with log output.
        if (0 != MainTaskUtil.taskID) // only set the status if the addin created a status line
        {
            AddInSetStatusLine(MainTaskUtil.taskID, MainTaskUtil.getStatusMessage(msgID));
        }
        if (printit)
        {
            consolePrintLine(MainTaskUtil.getStatusMessage(msgID), true, true);
        }
    }

    /**
     * Cleanup from what runNotes() started.
     */
    @SuppressWarnings("nls")
    private void doCleanUp()
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "doCleanUp", 2408, 0);
        }
        try
        {
            // Shows NTS_ADMN_100, then closes the queue; a non-zero close code is logged and
            // shown. The finally block deletes the status line and zeroes taskID and msgQueue even
            // after a failure. That ends runDominoQueue()'s loop and makes postMessage() and
            // enqueueServerQuit() do nothing.
            if (null != MainTaskUtil.msgQueue)
            {
                // give unloading message, then close the queue
                updateStatus("NTS_ADMN_100", false);
                int rc = MainTaskUtil.msgQueue.close(0);
                if (0 != rc)
                {
                    if (XLog.isLoggable(XLog.WARNING))
                    {
                        XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "doCleanUp", 2418, 0, "NTS_ADMN_514", rc);
                    }
                    consoleMessage(MsgResource.getMessage("NTS_ADMN_514", rc));
                }
            }

            updateStatus("NTS_ADMN_101", false);
        }
        catch (Exception ex)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "doCleanUp", 2427, 0, ex);
            }
        }
        finally // make sure ids get reset
        {
            AddInDeleteStatusLine(MainTaskUtil.taskID);
            MainTaskUtil.taskID = 0;
            MainTaskUtil.msgQueue = null;
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "doCleanUp", 2435, 0);
        }
    }

    /**
     * Flag that a stop was requested and, if the addin was started, stop it and clean up.
     */
    @Override
    public synchronized void stopAddin()
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "stopAddin", 2444, 0);
        }
        // The method is synchronized, so concurrent stop calls run one at a time. stopRequested is
        // set in every case, but the base stopAddin() and doCleanUp() run only after
        // openDominoQueue() created the queue. quitMobilityServerImpl() calls this in the middle
        // of shutdown.
        MainTaskUtil.stopRequested = true;
        if (MainTaskUtil.started)
        {
            super.stopAddin();
            doCleanUp();
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "stopAddin", 2451, 0);
        }
    }

    /**
     * Initialize this task for operation. This is called before run();
     *
     * @return int = 0 for success, else an error code > 0 indicates failure.
     */
    @SuppressWarnings("nls")
    private int init()
    {
        // Resets the MainTaskUtil lifecycle flags so a fresh start in the same JVM begins clean,
        // then refreshes DominoConfig and Configuration. Any exception returns 202, and main()
        // then skips run(). trustedServerSupported is only ever set to true here and never
        // cleared.
        int rc = 0;

        MainTaskUtil.started = false;
        MainTaskUtil.restartNeeded = false;
        MainTaskUtil.loadCompleted = false;
        MainTaskUtil.loadCompletedTime = 0;
        MainTaskUtil.stopRequested = false;
        MainTaskUtil.quitCompleted = false;

        try
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "init", 2467, 0, "Initialization in progress...");
            }

            MainTaskUtil.setInitializationStatusMessage(null, true);

            // Make sure DominoConfig is refreshed now
            DominoConfig.initialize(true);

            Configuration.setAllowedToAuditLog(true);
            Configuration.initialize();

            // Test if the server supports creating trusted sessions.
            Method methodTrusted = null;
            try
            {
                // On a trusted server, a reflection lookup of NotesFactory.createTrustedSession
                // checks that the API exists. If it is absent, NoSuchMethodException is logged and
                // trustedServerSupported stays unchanged.
                if (DominoConfig.isTrustedServer())
                {
                    // Trusted servers should be able to create trusted sessions
                    methodTrusted = NotesFactory.class.getMethod("createTrustedSession");
                }
            }
            catch (NoSuchMethodException noSuchMethodEx)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "init", 2488, 0, "NTS_ADMN_522");
                }
            }
            if (null != methodTrusted)
            {
                MainTaskUtil.trustedServerSupported = true;
            }

            Properties sysProps = System.getProperties();
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "init", 2497, 0, "MainTask instance created on a free port.  Using java version "
                    + sysProps.getProperty("java.version") + " from " + sysProps.getProperty("java.home") + " with classpath " + sysProps.getProperty("java.class.path"));
            }
        }
        catch (Exception ex)
        {
            String msg = MsgResource.getMessage("NTS_ADMN_510", ex.toString());
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "init", 2504, 0, msg, ex);
            }
            rc = 202;
        }

        if (XLog.isLoggable(XLog.FINE))
        {
            XLog.zIMPLfine("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "init", 2508, 0, "rc=" + rc);
        }
        return rc;
    }

    /**
     * Run the addin: open the message queue, load the server, process commands
     * and then quit the server.
     */
    @Override
    @SuppressWarnings("nls")
    public void runNotes()
    {
        // Addin body: startTime is recorded, the queue is opened, the status line is created and
        // the server loads. Whatever happens afterwards, the finally block stops
        // TermCheckerThread, runs quitMobilityServerImpl(), releases thread data, requests GC and
        // writes coverage data if configured. systemExitRC is local here and only decides whether
        // the restart-needed message is logged.
        int systemExitRC = 0;
        boolean shuttingDownNormally = false;
        consoleMessage(MsgResource.getMessage("NTS_ADMN_010"));
        
        // Track when the addin starts
        MainTaskUtil.startTime = System.currentTimeMillis();

        try
        {
            int mqError = 0;
            mqError = openDominoQueue();
            MainTaskUtil.taskID = AddInCreateStatusLine(MainTaskUtil.addinName);
            // after creating the message q, report default text
            MainTaskUtil.setInitializationStatusMessage(null, true); 
            // mqError is always 0 at this point because openDominoQueue() throws on every failure,
            // so the load branch is the one taken.
            if (0 != mqError)
            {
                consoleMessage("Error initializaing the message queue: " + mqError);
                // Early Abort
            }
            else
            {
                try
                {
                    loadMobilityServer();
                    // HttpTaskManager starts after the core load, and NTS_AUTOSTART_HTTP only
                    // marks that an HTTP load is needed.
                    HttpTaskManager.getInstance().startup();
                    if (Configuration.NTS_AUTOSTART_HTTP.getBoolean())
                    {
                        HttpTaskManager.getInstance().setLoadNeeded();
                    }

                    // Set up constraint thresholds
                    MainTaskUtil.setInitializationStatusMessage("Setting Constraint Thresholds", true);
                    Constrained.getInstance().setConstraintThresholds();

                    MainTaskUtil.setInitializationStatusMessage("Clearing Dispatch Thread Data", true);
                    // Dispatch thread data built up on this thread during loading is dropped
                    // before the queue loop, which calls ensureNotesThreadInited() again before it
                    // starts.
                    Dispatch.destroyDispatchThreadData();

                    NativeAccess na = Dispatch.getNativeAccess();
                    if (null != na)
                    {
                        // Start the QOS probe after NativeAccess is started up
                        na.startQOSProbe();
                    }

                    if (NewRelicInsightsEvent.isEnabled())
                    {
                        NewRelicInsightsEvent nrie = new NewRelicInsightsEvent();
                        nrie.addAttribute("name", "MainTask");
                        nrie.addAttribute("version", Version.getVersion());
                        nrie.send("Initialization");
                    }

                    // TermCheckerThread is only used while loading. It is stopped here once the
                    // load succeeds, and again in finally if an exception skipped this point.
                    if (null != termCheckerThread)
                    {
                        termCheckerThread.shutdown(10000);
                        termCheckerThread = null;
                    }
                }
                finally
                {
                    // loadCompleted is set even when loading threw, which also ends the repeating
                    // startup dump alarm.
                    MainTaskUtil.loadCompleted = true;
                    MainTaskUtil.loadCompletedTime = System.currentTimeMillis();
                }

                // The upload runs only when enabled and when more than
                // NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_INTERVAL minutes have passed since the
                // stored timestamp; with 1440 the gap must exceed 86,400,000 ms. The command goes
                // to the server console as a tell command, and the timestamp is saved immediately.
                // Failures only log a warning.
                try
                {
                	// Collect and upload logs if configured and the interval since the last upload has passed.
                    if (Configuration.NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP.getBoolean()
                            && ((System.currentTimeMillis() - Configuration.NTS_PMRUPLOAD_LAST_UPLOAD_TIMESTAMP.getLong()) > (Configuration.NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_INTERVAL.getInt() * 60 * 1000)))
                    {
                        consoleMessage("Running Auto PMR Upload...");

                        DominoServer server = new DominoServer(null);
                        server.sendConsoleCommand(CRLF + "tell traveler pmr "
                                + Configuration.NTS_LOG_COLLECT_AND_UPLOAD_ON_STARTUP_PREFIX.getString()); //$NON-NLS-1$

                        // save the uploading time stamp
                        Configuration.NTS_PMRUPLOAD_LAST_UPLOAD_TIMESTAMP.setValue(Long.valueOf(System.currentTimeMillis()), true);
                    }
                }
                catch (Exception ex)
                {
                    if (XLog.isLoggable(XLog.WARNING))
                    {
                        XLog.zIMPLwarning("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2616, 0, "Exception caught processing Auto PMR Upload", ex);
                    }
                }
                
                // Restore the log level that was in effect before startup.
                if (null != postStartupLogLevel)
                {
                	// Restores the level that reinitialize() returned during startup, after the
                	// automatic upload, then clears the field so it is restored only once.
                	XLogManager.getInstance().setActivityLevel(postStartupLogLevel);
                	postStartupLogLevel = null;
                }
                
                // runDominoQueue() loops until the MainTask is asked to stop
                // or the Domino queue is closed.
                runDominoQueue();

                // Reached once runDominoQueue() returns; the finally block below then performs the
                // quit.
                shuttingDownNormally = true;
            }
        }
        catch (ComponentNotStartedException compNotStartedEx)
        {
            // 201 is recorded, and shouldLogError() decides whether the failure is logged and
            // audited. The return still runs finally, so quitMobilityServerImpl() stops whatever
            // had started.
            systemExitRC = 201;

            if (compNotStartedEx.shouldLogError())
            {
                if (!shuttingDownNormally)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2641, 0, MsgResource.getMessage("NTS_ADMN_510", compNotStartedEx.getClass().getSimpleName()), compNotStartedEx);
                    }
                }
                else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2646, 0, MsgResource.getMessage("NTS_ADMN_523", compNotStartedEx.getClass().getSimpleName()), compNotStartedEx);
                    }
                }
                XLogAuditRecord.auditServerStartFailed(compNotStartedEx.getClass().getSimpleName());
            }
            return;
        }
        catch (Exception ex)
        {
            // When another task owns the queue (alreadyStarted), the failure is expected and is
            // neither logged nor audited; otherwise it is logged, audited and 203 is recorded.
            if (!MainTaskUtil.alreadyStarted)
            {
                if (!shuttingDownNormally)
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2658, 0, MsgResource.getMessage("NTS_ADMN_510", ex.toString()), ex);
                    }
                }
                else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2662, 0, MsgResource.getMessage("NTS_ADMN_523", ex.toString()), ex);
                    }
                }
                XLogAuditRecord.auditServerStartFailed(ex.toString());
                systemExitRC = 203;
            }
            return;
        }
        catch (Throwable error) // truly and fatally failing to load
        {
            // Throwables that are not Exceptions are logged and audited without a code, and
            // finally still runs the quit sequence.
            String msg = MsgResource.getMessage("NTS_ADMN_510", error.toString());
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2671, 0, msg, error);
            }
            XLogAuditRecord.auditServerStartFailed(error.toString());
            return;
        }
        finally
        {
            try
            {
                // Stops TermCheckerThread if an early failure left it running, then runs the timed
                // quit. The cast to long happens before the multiplication by 1000, so a large
                // seconds value cannot overflow int.
                if (null != termCheckerThread)
                {
                    termCheckerThread.shutdown(10000);
                    termCheckerThread = null;
                }

                // Shutdown the server in a manner that we notice and report problems in shutting down.
                quitMobilityServerImpl((long) Configuration.NTS_MAINTASK_QUIT_WAIT_TIME.getInt() * 1000);
            }
            catch (Exception ex)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2687, 0, MsgResource.getMessage("NTS_ADMN_523", ex.toString()), ex);
                }
            }
            
            Dispatch.destroyDispatchThreadData();
            
            // Only a request to the JVM, made after all components have stopped.
            System.gc();

            // Make coverage data persist to disk if Emma code coverage has been invoked
            if ((null != MainTaskUtil.emmaCoverageFilename) && (!MainTaskUtil.emmaCoverageFilename.isEmpty()))
            {
                // Writes the collected coverage data to the configured file. Any Throwable is
                // swallowed, so a failure here does not disturb the rest of shutdown.
                File emmaCoverageFile = new File(MainTaskUtil.emmaCoverageFilename);
                try
                {
                    RT.dumpCoverageData(emmaCoverageFile, true, true);
                }
                catch (Throwable e)
                {
                }
            }

            // restartNeeded is reported only when no startup failure code was recorded in this
            // method.
            if (MainTaskUtil.restartNeeded && (systemExitRC == 0))
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "runNotes", 2715, 0, "NTS_ADMN_008");
                }
            }
        }
    }

    /**
     * Pass a stat value down to Domino.
     *
     * @param facility the perfmon counter facility
     * @param statName the perfmon counter name
     * @param flag add this perfmon instance to any above
     * @param statValue The StatValue object
     * @return Status code
     */
    @SuppressWarnings("nls")
    public int statUpdate(String facility, String statName, short flag, StatValue statValue)
    {
        // A null StatValue or a null value returns 1805 after logging. Otherwise the value and its
        // type go to the addin's StatUpdate call, and its status code is returned.
        if (null == statValue)
        {
            Exception ex = new Exception("Null Stat Value for " + statName + " StatValue=" + statValue);
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "statUpdate", 2737, 0, ex.toString(), ex);
            }
            return 1805; //FAILED
        }

        Object valueObject = statValue.getValue();
        if (null == valueObject)
        {
            Exception ex = new Exception("Invalid Stat Value for " + statName + " StatValue=" + statValue);
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "statUpdate", 2744, 0, ex.toString(), ex);
            }
            return 1805;
        }

        return StatUpdate(facility, statName, flag, statValue.getValueType(), valueObject);
    }

    /**
     * Get the message for a status code.
     *
     * @param status Resource index for the message to retrieve
     * @return The message
     */
    @SuppressWarnings("nls")
    public String getStatusMessage(int status)
    {
        // OSLoadString maps the status code to message text, and the FINEST trace shows the code
        // in hex beside the result.
        String errorMsg = OSLoadString(status);
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "getStatusMessage", 2760, 0, "Status(" + Integer.toHexString(status) + ")=" + errorMsg);
        }
        return errorMsg;
    }

    /**
     * Get the sequence number of the notes.ini environment.
     *
     * @return Sequence Number from OSGetEnvironmentSequence()
     */
    public int getNotesIniSequenceNumber()
    {
        // The caller can compare this number between calls to tell whether the notes.ini
        // environment has changed in between.
        return OSGetEnvironmentSequence();
    }

    /**
     * the main entry point of the addin for Domino
     * @param args command line arguments
     * @return system exit or error code
     */
    @SuppressWarnings("nls")
    public static int main(String[] args)
    {
        // Entry point called by Domino. run() is called directly rather than start(), so the addin
        // body runs on the calling thread and main() returns only after runNotes() finishes. A
        // failure in init() skips run(). The method returns -13 when restartNeeded was set and 0
        // otherwise, even after a logged exception.
        int systemExitRC = 0; // Normal exit

        MainTask mainTask = null;

        try
        {
            mainTask = MainTask.getInstance();
            int rc = mainTask.init();
            if (rc == 0)
            {
                mainTask.run();
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "main", 2804, 0, "After run() on MainTask.  isStarted()=" + MainTaskUtil.started);
            }
        }
        catch (Exception ex)
        {
            String msg = MsgResource.getMessage("NTS_ADMN_510", ex.toString());
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin", MainTask.class.getSimpleName(), "main", 2810, 0, msg, ex);
            }
        }
        finally
        {
            if ((null != mainTask) && (MainTaskUtil.restartNeeded))
            {
                // Tell the caller that a restart is needed
                systemExitRC = -13;
            }

            // Only write the "server stopped" message if we did not quit right away because someone else has the Queue open.
            if ((null != mainTask) && (!MainTaskUtil.alreadyStarted))
            {
                // The stop message is skipped when another task already owned the queue, since
                // this start never began.
                mainTask.consoleMessage(MsgResource.getMessage("NTS_ADMN_011"));
            }

            // Teardown order: thread data, then Dispatch, then a log flush, then the XLogManager
            // shutdown with up to 60000 ms. Logging stops last so the earlier steps can still
            // write to it.
            Dispatch.destroyDispatchThreadData();
            Dispatch.shutdown();

            XLog.flush(true);

            XLogManager.getInstance().shutdown(1000 * 60, false); // Make sure Logging stops
        }
        mainTask = null;
        return systemExitRC;
    }

    /**
     * Thread used to detect if Domino is asking Traveler to quit.
     */
    private class TermCheckerThread extends Thread
    {
        /** Name of thread we execute in */
        private static final String THREAD_NAME_TERM_CHECKER = "TermChecker";

        /**
         * Flag that indicates if we should shutdown
         */
        private boolean shouldShutdown = false;

        /**
         * Create the thread.
         */
        public TermCheckerThread()
        {
        }

        /**
         * Shutdown the thread.
         * 
         * @param msTimeToWait - milliseconds to wait for thread to shutdown
         */
        public void shutdown(long msTimeToWait)
        {
            // Sets the flag and interrupts the sleep so run() exits within one pass, then joins.
            // The join is skipped when the thread stops itself, because a thread joining itself
            // would wait forever.
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + TermCheckerThread.class.getSimpleName(), "shutdown", 2872, 0, "Wait up to " + msTimeToWait + "ms");
            }

            long timeStart = System.currentTimeMillis();

            shouldShutdown = true;
            this.interrupt();

            if (this != java.lang.Thread.currentThread())
            {
                try
                {
                    // max() gives the join at least 1000 ms, even with a zero or negative budget.
                    this.join(Math.max(1000, msTimeToWait));
                }
                catch (InterruptedException e)
                {
                }
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + TermCheckerThread.class.getSimpleName(), "shutdown", 2892, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
                    + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }

        /**
         * Loop until a shutdown is requested or Dispatch reports that a quit was requested.
         **/
        @SuppressWarnings("synthetic-access")
        @Override
        public void run()
        {
            // Set thread name
            StringBuilder threadName = new StringBuilder(THREAD_NAME_TERM_CHECKER);
            // Wakes every second to check its flag and Dispatch.isQuitRequested(). A quit request
            // only sets the flag so the next pass breaks; the thread takes no other action, and it
            // always releases its dispatch thread data on exit.
            ThreadNamer.generateThreadName(threadName);
            Thread.currentThread().setName(threadName.toString());

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + TermCheckerThread.class.getSimpleName(), "run", 2903, 0);
            }

            try
            {
                while (true)
                {
                    if (shouldShutdown)
                    {
                        break;
                    }
                    else if (Dispatch.isQuitRequested())
                    {
                        shouldShutdown = true; // No point in running anymore
                        continue;
                    }

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            finally
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + TermCheckerThread.class.getSimpleName(), "run", 2929, 0, "Quit Requested=" + Dispatch.isQuitRequested(), "shouldShutdown="
                        + shouldShutdown);
                }
                Dispatch.destroyDispatchThreadData();
            }
        }
    }
    
    /**
     * Thread that periodically takes system dumps while the server is shutting down.
     */
    private class ShutdownSystemDumperThread extends Thread
    {
        /** Name of thread we execute in */
        private static final String THREAD_NAME = "ShutdownSystemDumper"; //$NON-NLS-1$
        
        
        /**
         * Flag that indicates if we should shutdown
         */
        private boolean shouldShutdown = false;

        /**
         * Create the thread.
         */
        public ShutdownSystemDumperThread()
        {
        }

        /**
         * Shutdown the thread.
         * 
         * @param msTimeToWait - milliseconds to wait for thread to shutdown
         */
        public void shutdown(long msTimeToWait)
        {
            // Same stop pattern as TermCheckerThread: set the flag, interrupt to cut the sleep
            // short, and join for at least 1000 ms unless called from this thread.
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + ShutdownSystemDumperThread.class.getSimpleName(), "shutdown", 2954, 0, "Wait up to " + msTimeToWait + "ms");
            }

            long timeStart = System.currentTimeMillis();

            shouldShutdown = true;
            this.interrupt();

            if (this != java.lang.Thread.currentThread())
            {
                try
                {
                    this.join(Math.max(1000, msTimeToWait));
                }
                catch (InterruptedException e)
                {
                }
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + ShutdownSystemDumperThread.class.getSimpleName(), "shutdown", 2974, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
                    + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }

        /**
         * Take a system dump, then sleep for the configured interval, until shutdown is requested.
         **/
        @Override
        public void run()
        {
            // Set thread name
            StringBuilder threadName = new StringBuilder(THREAD_NAME);
            ThreadNamer.generateThreadName(threadName);
            Thread.currentThread().setName(threadName.toString());

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLentering("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + ShutdownSystemDumperThread.class.getSimpleName(), "run", 2985, 0);
            }

            try
            {
            	// Takes a dump as soon as it starts, then one every
            	// NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_INTERVAL seconds; the value is multiplied by
            	// 1000L, so 30 gives 30000 ms. An interrupt during the sleep is caught and the
            	// flag is checked again.
            	while (true)
                {
                    if (shouldShutdown)
                    {
                        break;
                    }
                
                	try
                    {
                    	SystemDump.createSystemDump(Configuration.NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_COMMANDS_EXT);
                    	
                    	// Don't sleep if we are done.
                    	if (!shouldShutdown)
                    	{
                    		Thread.sleep(Configuration.NTS_DEBUG_SHUTDOWN_SYSTEM_DUMP_INTERVAL.getInt() * 1000L);
                    	}
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            finally
            {
                Dispatch.destroyDispatchThreadData();
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLexiting("com.pelrara.sync.admin", MainTask.class.getSimpleName() + "$" + ShutdownSystemDumperThread.class.getSimpleName(), "run", 3011, 0, "shouldShutdown="
                        + shouldShutdown);
                }
            }
        }
    }
    
	/**
	 * Quit Traveler if the configuration specifies that the server should not run.
	 * 
	 * @param changeSet EnumSet describing which parameters have been changed.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void configurationChanged(EnumSet<Configuration> changeSet)
    {
		// Registered in openDominoQueue() for NTS_DEBUG_DO_NOT_RUN only. When that setting changes
		// and is now true, a quit message is queued so the running server stops through the normal
		// queue-loop path. Changing it to false does nothing to a running server.
		if ((changeSet.contains(Configuration.NTS_DEBUG_DO_NOT_RUN)) && (Configuration.NTS_DEBUG_DO_NOT_RUN.getBoolean()))
		{
			enqueueServerQuit();
		}
    }    
}
