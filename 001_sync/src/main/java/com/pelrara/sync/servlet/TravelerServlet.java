/*
 * Forwards HTTP requests to a separate backend task over sockets and writes its answers back to
 * the HTTP client. service passes each request to doRequestResponse. That method finds the backend
 * configuration, sends a serialized copy of the request through a ConnectionHTTPSender, and blocks
 * on a per-request sorted set until the ConnectionListener handler adds a response, an abort
 * marker or a quit marker to it. Responses may arrive as ordered chunks, which are written in
 * sequence; when the backend is not running, times out, quits, or the request is displaced by a
 * newer one with the same key, the client gets a 503 or 409 text response instead. Static maps
 * hold the pending response sets, backend configurations and senders, and each map is guarded by
 * synchronizing on itself. init(ServletConfig) must run first to create the sentinels, ports,
 * listener and senders; destroy shuts them down and wakes every waiting request, while a
 * QuitListener thread and a GetServerLID alarm run in the background.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.dao.exceptions.DaoConfigurationException;
import com.pelrara.sync.admin.rest.api.RestRequestSender;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.DatabaseConnectionMonitor;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.traveler.admin.TravelerAdminService;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.JavaMemoryMonitor;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.Version;
import com.vladium.emma.rt.RT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Session;

/**
 * All working state is static and shared by every instance, so the flags guarded by
 * LOCK_INIT_CALLED and LOCK_DESTROY_CALLED let only the first init(ServletConfig), and the first
 * destroy after it, do any work, even if the container creates several instances.
 */
public class TravelerServlet extends HttpServlet {
    private static final long serialVersionUID = 8949627575857229203L;

    /**
     * Taken from the "initlogging" init parameter. When true, init copies directory settings from
     * the server session into system properties before logging starts, and destroy shuts the
     * logging manager down. It stays true when the parameter is absent, and any value other than
     * "true" (ignoring case) turns it off.
     */
    private static boolean bInitLogging = true;
    
    /**
     * Port of the backend task that requests are sent to. The literal is only a default that init
     * replaces from NTS_PORT_TRAVELER; with hostName it forms the default configuration key, e.g.
     * "localhost" and 50125 give "localhost:50125".
     */
    static int portNumberOut = 50125;

    /**
     * Port that the ConnectionListener binds for messages coming back from the backend. It is also
     * placed in every request and configuration poll so the backend knows where to reply. init
     * replaces it from NTS_PORT_SERVLET.
     */
    static int portNumberIn = 50126;
    static String hostName = "localhost";
    /**
     * Extra milliseconds added to the backend's own timeout while a request thread waits for its
     * response. init sets it from NTS_SERVLET_TIMEOUT_BUFFER, which is given in seconds, so a
     * setting of 5 gives 5000.
     */
    private static long socketTimeoutOutBuffer = 5000;
    
    /**
     * Sentinel put into a waiting set when its request is displaced by a newer request with the
     * same key, or when its leftovers are cleaned up. It is recognised only by identity (==),
     * never by content, and stays null until init creates it.
     */
    protected static NTSServletHttpResponseSerializable RESPONSE_ABORTED = null;
    /**
     * Sentinel put into every waiting set when the backend quits or the servlet shuts down. Like
     * RESPONSE_ABORTED it is compared by identity, and the comparator sorts it ahead of every
     * other response.
     */
    protected static NTSServletHttpResponseSerializable RESPONSE_TRAVELER_QUIT = null;
    
    /**
     * Maps a request key to the sorted set its HTTP thread waits on. Lock the map itself around
     * every access, and lock each set around changes to it. The set's monitor is also the one the
     * request thread waits on, so any add that should wake that thread must be followed by
     * notifyAll under the same lock.
     */
    protected static Map<String, SortedSet<NTSServletHttpResponseSerializable>> userDevice2Responses = new HashMap<String, SortedSet<NTSServletHttpResponseSerializable>>();
    /**
     * Senders keyed by configuration key. The map is a synchronized wrapper, but code that
     * iterates it or does a get followed by an action still locks the map explicitly; that works
     * because the wrapper uses itself as its mutex.
     */
    protected static Map<String, ConnectionHTTPSender> mapConnectionHTTPSenders = Collections.synchronizedMap(new HashMap<String, ConnectionHTTPSender>());
    
    /**
     * Backend configurations keyed by their refId_RecipientOfSender, guarded by synchronizing on
     * the map. init seeds one default entry, and the quit handler re-seeds it whenever removing a
     * backend leaves the map empty.
     */
    protected static Map<String, NTSServletConfigSerializable> mapServerConfigs = new HashMap<String, NTSServletConfigSerializable>();
    /**
     * The only key findTravelerServerConfig looks up. init sets it once to hostName + ":" +
     * portNumberOut, so entries stored under other keys are never used to route requests.
     */
    protected static String keyForSingleMapServerConfigs = null;
    
    private static ConnectionListener connectionListener = null;

    /**
     * Monitor for the run-once check in init(ServletConfig). destroy clears hasInited under
     * LOCK_DESTROY_CALLED instead, and that is what lets a later init run again.
     */
    private static final Object LOCK_INIT_CALLED = new Object();
    private static boolean hasInited = false;
    
    /**
     * Monitor for the run-once check in destroy. init clears hasDestroyed, so each init that does
     * its work allows one more destroy.
     */
    private static final Object LOCK_DESTROY_CALLED = new Object();
    private static boolean hasDestroyed = false;

    /**
     * Guards the two timestamps below. They rate-limit the INFO message for "backend not running"
     * and the one for "backend not responding" independently.
     */
    protected static final Object LOCK_TRAVELER_TIMEOUT_MESSAGES_TIMES = new Object();
    /**
     * Time in ms when the "not running" message was last logged. It starts at zero, so the first
     * failure logs once the clock is more than one interval past zero.
     */
    protected static long travelerTimeoutMsgTime_NotRunning = 0;
    protected static long travelerTimeoutMsgTime_NotResponding = 0;
    /**
     * Minimum gap in ms between repeats of each message; init replaces the 20000 default with
     * NTS_SERVLET_NO_RESPONSE_MSG_INTERVAL seconds times 1000. Example: interval 20000 and last
     * log at 100000; a failure at 110000 logs nothing (10000 is not > 20000), one at 125000 logs
     * and resets the time. When NTS_DEBUG_LOG_IPC is on, every failure logs.
     */
    protected static long travelerTimeoutMsgInterval = 20000;
    
    /**
     * Created and started in init, then stopped, joined and cleared in destroy. It is an instance
     * field, while the maps its thread works on are static.
     */
    private QuitListener quitListener = null;
    /**
     * Checked only against 1 at the start of QuitListener.run: any value below 1 makes the thread
     * return at once, and no quit polling takes place. The polling sleep inside run is a fixed
     * second and does not depend on this value.
     */
    public static long quitListenerSleepTime = 1000;
    
    /**
     * Background thread that checks once per second whether the server has requested a quit. When
     * it has, the thread wakes every waiting HTTP request with RESPONSE_TRAVELER_QUIT, so none of
     * them blocks for its full timeout.
     */
    protected class QuitListener extends Thread
    {
        /**
         * Set by shutdown, which destroy calls from another thread, and by run itself when a quit
         * is seen. It ends both the startup wait and the polling loop.
         */
        boolean bShutdown = false;
        
        @Override
        public void run()
        {
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 310, 0); }
            if (1 > TravelerServlet.quitListenerSleepTime) { return; }
            String prevThreadName = Thread.currentThread().getName();
            try
            {
                // Without native access the quit flag cannot be polled, so the thread ends here;
                // the finally block still restores the name and releases the dispatch thread data.
                if (null == Dispatch.getNativeAccess())
                {
                    if (!XLog.isLoggable(XLog.FINEST)) { return; }
                    XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 324, 0, "Cannot run because NativeAccess is null");
                    return;
                }
                TravelerServletUtil.updateThreadName("Traveler-QuitListener");
                // Gives native access up to 10 seconds, checked every 100 ms, to finish
                // initializing before this thread's Notes and JNI setup. Under JUnit, or once
                // shutdown is requested, the wait is skipped. An interrupt is only logged and the
                // wait goes on until the deadline.
                long endWaitTime = 10000 + System.currentTimeMillis();
                boolean isNativeAccessInitialized = Dispatch.getNativeAccess().isInitialized();
                while (!isNativeAccessInitialized && !MainTaskUtil.runningJunit && endWaitTime > System.currentTimeMillis() && !bShutdown)
                {
                    try {
                        Thread.sleep(100);
                        isNativeAccessInitialized = Dispatch.getNativeAccess().isInitialized();
                    }
                    catch (InterruptedException interruptedEx)
                    {
                        if (!XLog.isLoggable(XLog.INFO)) { continue; }
                        XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 343, 0, "Sleep was interrupted", interruptedEx);
                    }
                }
                // Both must run on this thread before isQuitRequested is polled below. The finally
                // block's destroyDispatchThreadData call releases what they create.
                Dispatch.getDispatchThreadData().ensureNotesThreadInited();
                Dispatch.getDispatchThreadData().ensureJNIThreadInited();
                while (!bShutdown)
                {
                    try
                    {
                        // A quit is acted on once: bShutdown ends the loop after this pass. Only
                        // the emptiness check holds the map lock here, because quitPendingRequests
                        // takes that lock itself and, with a null message, marks and removes every
                        // pending entry.
                        if (Dispatch.isQuitRequested())
                        {
                            bShutdown = true;
                            boolean bRequestsExist = false;
                            synchronized (TravelerServlet.userDevice2Responses)
                            {
                                bRequestsExist = !TravelerServlet.userDevice2Responses.isEmpty();
                            }
                            if (bRequestsExist)
                            {
                                if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 367, 0, "Traveler: Quit is pending for HTTP, so aborting all requests"); }
                                quitPendingRequests(null, false);
                            }
                        }
                        else
                        {
                            // One-second poll, so a quit reaches waiting request threads within
                            // about a second.
                            sleep(1000);
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception raised after bShutdown is set is not logged. Any other
                        // exception is logged, and the loop is stopped through shutdown rather
                        // than left to repeat the same failure every pass.
                        if (!bShutdown)
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 381, 0, "Traveler: Error monitoring the message queue for a quit", e); }
                            shutdown();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (!XLog.isLoggable(XLog.SEVERE)) { return; }
                XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet$QuitListener", "run", 392, 0, "Traveler: Exception during run: " + e, e);
            }
            finally
            {
                // Restores the name the thread had before updateThreadName renamed it for logging.
                if (null != prevThreadName)
                {
                    this.setName(prevThreadName);
                }
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLexiting("com.pelrara.sync.servlet",
                        "TravelerServlet$QuitListener", "run", 401, 0,
                        "shutdown", "Quit Requested=" + Dispatch.isQuitRequested());
                }
                // Runs on every exit path, including the early return when native access is
                // missing.
                Dispatch.destroyDispatchThreadData();
            }
        }
        
        /**
         * Only sets the flag; the loop may take up to one polling interval to see it. Callers that
         * must wait for the thread to end have to join it, as destroy does for up to 10 seconds.
         */
        public void shutdown()
        {
            bShutdown = true;
        }
    }


	/**
	 * Orders a pending-response set so first() is what the waiting thread must act on next. The
	 * order is: null, then RESPONSE_TRAVELER_QUIT, then RESPONSE_ABORTED, then responses of
	 * non-zero type in ascending type, and last user-agent responses (type 0) in ascending
	 * chunkId. Since the sets are TreeSets, two elements that compare equal are one element: a
	 * second copy of a sentinel, or a repeated chunk with the same type and chunkId, is silently
	 * not added.
	 */
	private static final Comparator<NTSServletHttpResponseSerializable> ntssHttpResComparator = new Comparator<NTSServletHttpResponseSerializable>()
	{
		public int compare(NTSServletHttpResponseSerializable ntssHttpRes1, NTSServletHttpResponseSerializable ntssHttpRes2)
		{
			if (null == ntssHttpRes1) // If ntssHttpRes1 is null
			{
				if (null == ntssHttpRes2) // If ntssHttpRes2 is also null
				{
					return 0; // ntssHttpRes1 equals ntssHttpRes2
				}
				else
				{
					return -1; // ntssHttpRes1 is less than ntssHttpRes2
				}
			}
			else if (null == ntssHttpRes2) // If ntssHttpRes1 is not null, but ntssHttpRes2 is null, then ntssHttpRes1 is greater than ntssHttpRes2
			{
				return 1; // ntssHttpRes1 is greater than ntssHttpRes2
			}
			
			// At this point we are guaranteed that neither ntssHttpRes1 nor ntssHttpRes2 are null
			
			if (RESPONSE_TRAVELER_QUIT == ntssHttpRes1) // If ntssHttpRes1 is RESPONSE_TRAVELER_QUIT
			{
				if (RESPONSE_TRAVELER_QUIT == ntssHttpRes2) // If ntssHttpRes2 is also RESPONSE_TRAVELER_QUIT
				{
					return 0; // ntssHttpRes1 equals ntssHttpRes2
				}
				else // If ntssHttpRes2 is something else, then ntssHttpRes1 is less than ntssHttpRes2
				{
					return -1; // ntssHttpRes1 is less than ntssHttpRes2
				}
			}
			else if (RESPONSE_ABORTED == ntssHttpRes1) // If ntssHttpRes1 is RESPONSE_ABORTED
			{
				if (RESPONSE_ABORTED == ntssHttpRes2) // If ntssHttpRes2 is also RESPONSE_ABORTED
				{
					return 0; // ntssHttpRes1 equals ntssHttpRes2
				}
				else if (RESPONSE_TRAVELER_QUIT == ntssHttpRes2) // If ntssHttpRes2 is RESPONSE_TRAVELER_QUIT, then ntssHttpRes1 is greater than ntssHttpRes2
				{
					return 1; // ntssHttpRes1 is greater than ntssHttpRes2
				}
				else // ntssHttpRes2 is something other than RESPONSE_ABORTED or RESPONSE_TRAVELER_QUIT, then ntssHttpRes1 is less than ntssHttpRes2
				{
					return -1; // ntssHttpRes1 is less than ntssHttpRes2
				}
			}
			else if (RESPONSE_TRAVELER_QUIT == ntssHttpRes2 || RESPONSE_ABORTED == ntssHttpRes2)
            {
                return 1;
            }
			
			// At this point neither ntssHttpRes1 nor ntssHttpRes2 is null, RESPONSE_ABORTED or RESPONSE_TRAVELER_QUIT
			
			if (ntssHttpRes1.type != ntssHttpRes2.type)
			{
				if (0 == ntssHttpRes1.type) // If User Agent Response (TYPE_UA_RESPONSE)
				{
					return 1; // ntssHttpRes1 is greater than ntssHttpRes2
				}
				else if (0 == ntssHttpRes2.type) // If ntssHttpRes2 is a User Agent Response (TYPE_UA_RESPONSE)
				{
					return -1; // ntssHttpRes1 is less than ntssHttpRes2
				}
				else // If neither ntssHttpRes1 nor ntssHttpRes2 are a User Agent Response (TYPE_UA_RESPONSE)
				{
					// Among two different non-zero types the smaller one comes first; types 3 and
					// 1 compare as 3 - 1 = 2, so type 1 sorts ahead.
					return ntssHttpRes1.type - ntssHttpRes2.type;
				}
			}
			// Same type: ascending chunkId. Chunks that arrive as 2, 0, 1 are held as 0, 1, 2, so
			// once the next needed chunk has arrived it is first().
			return ntssHttpRes1.chunkId - ntssHttpRes2.chunkId;
		}
	};
    
    public TravelerServlet()
    {
        super();
    }

    // Inherits servlet class, init method
    @Override
    public void init() throws ServletException
    {
        // GenericServlet.init(ServletConfig) calls this overload, so it runs inside the
        // super.init(config) call in the other overload as well as for any direct caller. It marks
        // the thread as running in HTTP, runs the superclass setup, and restores the thread name
        // and dispatch thread data afterwards.
        String prevThreadName = Thread.currentThread().getName();
        try
        {
            Thread.currentThread().setName("Traveler-InitNoConfig");
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet", "init", 485, 0); }
            Dispatch.setInHttp(true);
            ClassLoader oldcl = Thread.currentThread().getContextClassLoader();
            // Superclass code that loads classes through the context class loader then sees this
            // servlet's own loader. The inner finally puts the container's loader back even if
            // super.init throws.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            try
            {
                super.init();
            } finally
            {
                Thread.currentThread().setContextClassLoader(oldcl);
            }
        } finally
        {
            // Releases dispatch thread data created on this container thread before the container
            // takes the thread back.
            Dispatch.destroyDispatchThreadData();
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet", "init", 506, 0); }
            if (null != prevThreadName)
            {
                Thread.currentThread().setName(prevThreadName);
            }
        }
        
    }

    // Inherits servlet class, init method
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // Only the first caller continues; the flags are set under the lock before
        // super.init(config) runs. Clearing hasDestroyed re-arms destroy for this initialization.
        synchronized(LOCK_INIT_CALLED)
        {
            if (hasInited)
            {
                return;
            }
            hasInited = true;
            hasDestroyed = false;
        }
        
        // Initialize this servlet with the config parameters
        super.init(config);
        
        String prevThreadName = Thread.currentThread().getName();
        try
        {
            Thread.currentThread().setName("Traveler-InitConfig");
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet", "init", 546, 0); }
            
            try
            {
                Dispatch.setInHttp(true);
                
                // An absent parameter keeps the current value. Any present value other than "true"
                // (ignoring case) disables the session lookup below and the logging shutdown in
                // destroy.
                if (null != config.getInitParameter("initlogging"))
                {
                    try
                    {
                        bInitLogging = Boolean.parseBoolean(config.getInitParameter("initlogging"));
                    }
                    catch (Exception e) {}
                }
                
                // Tells the logging configuration it runs inside the servlet. It is set before
                // XLog.initialize further down.
                System.setProperty("com.pelrara.sync.logging.config.env.servlet", "true");
                
                // Copies the program, data and diagnostics directories from the server session
                // environment into system properties, so they are in place before XLog and
                // Configuration are initialized below. A missing or empty value leaves its
                // property unset.
                if (bInitLogging)
                {
                    // Initialize the NotesSession to get the environment variables
                    Session session = Dispatch.getDispatchThreadData().getNotesSessionServer();
                    
                    // Get the directory where the program files are installed
                    String binaryDir = session.getEnvironmentString("NotesProgram", true);

                    // If we could retrieve the Domino program directory
                    if (null != binaryDir && !binaryDir.isEmpty())
                    {
                        // Set the server binary directory setting
                        System.setProperty("server.binary.dir", binaryDir);
                    }
                    
                    // Get the directory where the data files are installed
                    String dataDir = session.getEnvironmentString("Directory", true);

                    // If we could retrieve the Domino data directory
                    if (null != dataDir && !dataDir.isEmpty())
                    {
                        // Set the Domino data directory
                        System.setProperty("domino.data.dir", dataDir);
                    }

                    // Get the directory where the diagnostic files are installed
                    String diagDir = session.getEnvironmentString("logfile_dir", true);

                    // If we could retrieve the Domino diagnostics directory
                    if (null != diagDir && !diagDir.isEmpty())
                    {
                        // Set the Domino diagnostics directory
                        System.setProperty("domino.diag.dir", diagDir);
                    }

                    // Runs only when the session was obtained, so the version comes from the same
                    // session as the directories.
                    Version.initialize(session, null);
                }
            }
            catch (Exception e)
            {
                // A failure while reading the environment is only logged. Initialization goes on
                // without the properties the failed step would have set.
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "init", 610, 0, "Traveler: Exception during init trying to find the Domino data directory: " + e, e); }
            }
    
            // Starts native access only when none exists yet. The inner check repeats the lookup
            // and also treats an existing but uninitialized instance as needing startup; startup
            // failures are logged and init continues.
            if (null == Dispatch.getNativeAccess())
            {
                try
                {
                    NativeAccess na = Dispatch.getNativeAccess();
                    if (null == na || !na.isInitialized())
                    {
                        Dispatch.startupNativeAccess(true);
                    }
                }
                catch (Exception e)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "init", 631, 0, "Traveler: Exception trying to initialize NativeAccess: " + e, e); }
                }
            }
            
            TravelerServletUtil.updateThreadName("Traveler-InitConfig");
            // Marks logging settings as loaded and then initializes XLog, so messages from the
            // following steps go to the normal log.
            XLogManager.getInstance().setSettingsLoadCompleted(true);
            XLog.initialize();
            
            // DominoConfig is skipped under JUnit. A failure is logged and startup continues
            // without it.
            if (!MainTaskUtil.runningJunit)
            {
                try
                {
                    DominoConfig.initialize(false);
                }
                catch (Exception e)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "init", 652, 0, "Unable to initialize the DominoConfig.", e); }
                }
            }
    
            // The ports, host and timeouts read below come from Configuration, so it is
            // initialized, refreshed and validated first. Audit logging of configuration is
            // switched off for this process.
            Configuration.setAllowedToAuditLog(false);
            Configuration.initialize();
            Configuration.refresh();
            Configuration.validateConfiguration();
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "init", 661, 0,
                    "Traveler: Domino data directory is " + Configuration.NTS_DIR_DOMINO_DATA.getString()
                    + ", Domino diagnostics directory is " + Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString()
                    + ", Traveler data directory is " + Configuration.NTS_DIR_TRAVELER_DATA.getString()
                    + " and Traveler binary directory is " + Configuration.NTS_DIR_TRAVELER_BINARY.getString()); }
            
            // The thread pool is not started under JUnit; destroy skips its shutdown under the
            // same condition.
            if (!MainTaskUtil.runningJunit)
            {
                ThreadPool.getInstance().startup();
            }
            // WallClock is started here, before GetServerLID and the optional database monitor
            // register their alarms with it further down.
            WallClock.getInstance().startup();
            Stats.startup(false);
            JavaMemoryMonitor.getInstance().initialize(true);
    
            // These replace the static defaults. A configuration change made later takes effect
            // only when init runs again after a destroy.
            portNumberOut = Configuration.NTS_PORT_TRAVELER.getInt();
            portNumberIn = Configuration.NTS_PORT_SERVLET.getInt();
            hostName = Configuration.NTS_HOST_IP_ADDR.getString();
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "init", 690, 0, "Traveler: " + Configuration.NTS_HOST_IP_ADDR.name() + "=" + hostName); }
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "init", 691, 0, "Traveler: " + Configuration.NTS_PORT_SERVLET.name() + "=" + portNumberIn); }
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "init", 693, 0, "Traveler: " + Configuration.NTS_PORT_TRAVELER.name() + "=" + portNumberOut); }
            // Seeds the default backend configuration only when none is present. Its key and its
            // own refId_RecipientOfSender are both "host:portOut", e.g. "localhost:50125", which
            // is the key findTravelerServerConfig looks up.
            synchronized (mapServerConfigs)
            {
                if (mapServerConfigs.isEmpty())
                {
                    keyForSingleMapServerConfigs = hostName + ":" + portNumberOut;
                    NTSServletConfigSerializable ntsscs = new NTSServletConfigSerializable(hostName, portNumberOut);
                    ntsscs.refId_RecipientOfSender = keyForSingleMapServerConfigs;
                    mapServerConfigs.put(keyForSingleMapServerConfigs, ntsscs);
                }
            }
            
            // The sentinels are created before the quit listener and connection listener start,
            // because both compare against them by identity. Each init creates a new pair.
            RESPONSE_ABORTED = new NTSServletHttpResponseSerializable();
            RESPONSE_TRAVELER_QUIT = new NTSServletHttpResponseSerializable();
    
            // Multiplying by 1000L does the arithmetic in long; 5 seconds becomes 5000 ms.
            socketTimeoutOutBuffer = Configuration.NTS_SERVLET_TIMEOUT_BUFFER.getInt() * 1000L;
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "init", 715, 0, "Traveler: " + Configuration.NTS_SERVLET_TIMEOUT_BUFFER.name() + "=" + socketTimeoutOutBuffer); }
            
            travelerTimeoutMsgInterval = Configuration.NTS_SERVLET_NO_RESPONSE_MSG_INTERVAL.getInt() * 1000L;
            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet",
                "init", 721, 0, "Traveler: " + Configuration.NTS_SERVLET_NO_RESPONSE_MSG_INTERVAL.name()
                + "=" + travelerTimeoutMsgInterval); }
            
            // Started before the connection listener, so a quit requested during the rest of init
            // is still noticed.
            quitListener = new QuitListener();
            quitListener.start();
            
            
            // An unresolvable host name is not reported; addressIn stays null and is passed to the
            // listener as is.
            InetAddress addressIn = null;
    
            try
            {
                addressIn = InetAddress.getByName(hostName);
            }
            catch (UnknownHostException e)
            {
            }
    
            // Handles each object the backend sends to portNumberIn, choosing the action by the
            // object's runtime class. It runs on the listener's side, not on a request thread, and
            // shares the static maps with the request threads through their locks.
            connectionListener = new ConnectionListener(addressIn, portNumberIn, 1)
            {
                @Override
                protected void handleNTSSerializable(NTSServletSerializableBase obj, Socket socket)
                {
                    // Quit from a backend. quitPendingRequests wakes waiting requests only if the
                    // quit names the default key, then restarts that key's sender. After that the
                    // key's configuration is forgotten, and it is also dropped from
                    // listServerConfigsReceivedFromTraveler, so the next request polls the backend
                    // for a fresh configuration. The default entry is re-seeded if the map became
                    // empty, so findTravelerServerConfig still finds something to poll with; the
                    // sender for the key is finally removed from mapConnectionHTTPSenders.
                    if (obj instanceof NTSServletQuitSerializable)
                    {
                        NTSServletQuitSerializable ntssqs = (NTSServletQuitSerializable)obj;
                        TravelerServlet.this.quitPendingRequests(ntssqs, true);
                        
                        String key = ntssqs.refId_RecipientOfSender;
                        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                            "handleNTSSerializable", 751, 0, "Traveler: Server configuration for Traveler identified by key " + key + " being removed because Traveler was quit: " + ntssqs); }
                        TravelerServletUtil.listServerConfigsReceivedFromTraveler.remove(key);
                        synchronized (mapServerConfigs)
                        {
	                        mapServerConfigs.remove(key);
	                        // If <key> was the last Traveler server configuration in mapServerConfigs
	                        if (mapServerConfigs.isEmpty())
	                        {
	                        	// Make sure there is a default Traveler server configuration in mapServerConfigs
	                            NTSServletConfigSerializable ntsscs = new NTSServletConfigSerializable(TravelerServlet.hostName, TravelerServlet.portNumberOut);
	                            ntsscs.refId_RecipientOfSender = TravelerServlet.keyForSingleMapServerConfigs;
	                            TravelerServlet.mapServerConfigs.put(TravelerServlet.keyForSingleMapServerConfigs, ntsscs);
	                        }
                        }
                        // Remove the ConnectionHTTPSender associated with <key>
                        mapConnectionHTTPSenders.remove(key);
                    }
                    else if (obj instanceof NTSServletConfigSerializable)
                    {
                        // Configuration reply. Adding the key to
                        // listServerConfigsReceivedFromTraveler is what ends the polling loop in
                        // findTravelerServerConfig, which then reads the entry stored here. If a
                        // sender already exists under the key, it is given the key as its
                        // recipient reference.
                        NTSServletConfigSerializable ntsscs = (NTSServletConfigSerializable)obj;
                        String key = ntsscs.refId_RecipientOfSender;
                        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                            "handleNTSSerializable", 777, 0, "Traveler: Server configuration for Traveler identified by key " + key + " received: " + ntsscs); }
                        TravelerServletUtil.listServerConfigsReceivedFromTraveler.add(key);
                        synchronized (mapServerConfigs)
                        {
                            mapServerConfigs.put(key, ntsscs);
                        }
                        synchronized (mapConnectionHTTPSenders)
                        {
                            ConnectionHTTPSender workingConnectionHTTPSender = mapConnectionHTTPSenders.get(key);
                            if (null != workingConnectionHTTPSender)
                            {
                                workingConnectionHTTPSender.setRefId_RecipientOfSender(key);
                            }
                        }
                    }
                    else if (obj instanceof NTSServletLogSerializable)
                    {
                        // Logging settings are applied only from a backend whose key is a known
                        // configuration. For action 1, each property present changes one setting:
                        // LogLevel goes through Level.parse (a level name such as "FINE" or a
                        // number) and is set only if it differs; PackageFilter and UserFilter are
                        // passed on as received.
                        NTSServletLogSerializable ntssls = (NTSServletLogSerializable)obj;
                        String key = ntssls.refId_RecipientOfSender;
                        if (!mapServerConfigs.containsKey(key))
                        {
                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "handleNTSSerializable", 806, 0,
                                "Traveler: Log serializable for Traveler identified by key " + key + " received: " + ntssls + ", but it will be ignored as this isn't a Traveler server to which requests are being sent.");}
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "handleNTSSerializable", 812, 0,
                                "Traveler: Log serializable for Traveler identified by key " + key + " received: " + ntssls);}
                            if (1 == ntssls.action)
                            {
                                String newLevelProp = ntssls.mapProperties.get("LogLevel");
                                if (null != newLevelProp)
                                {
                                    Level newLevel = Level.parse(newLevelProp);
                                    if (!(XLogManager.getInstance().getActivityLevel().equals(newLevel)))
                                    {
                                        XLogManager.getInstance().setActivityLevel(newLevel);
                                    }
                                }
        
                                String newPackageFilterProp = ntssls.mapProperties.get("PackageFilter");
                                if (null != newPackageFilterProp)
                                {
                                    XLogManager.getInstance().parseFilterData(newPackageFilterProp, XLogManager.getInstance().getPackageList());
                                }
                                
                                String newUserFilterProp = ntssls.mapProperties.get("UserFilter");
                                if (null != newUserFilterProp)
                                {
                                    XLogManager.getInstance().setUserFilter(newUserFilterProp);
                                }
                            }
                        }
                    }
                    else if (obj instanceof NTSServletPing)
                    {
                        ((NTSServletPing)obj).process();
                    }
                    else if (obj instanceof NTSServerToServerSerializable)
                    {
                        ((NTSServerToServerSerializable)obj).setRemoteAddr(socket.getInetAddress());
                        // Server-to-server objects are stamped with the socket's remote address
                        // before being handed to InterServerTransport.
                        InterServerTransport.objectReceived((NTSServerToServerSerializable)obj);
                    }
                    else if (obj instanceof NTSServletHttpResponseSerializable)
                    {
                        // HTTP response from the backend, routed by keyRequest to the set of the
                        // request thread waiting for it.
                        NTSServletHttpResponseSerializable ntssHttpRes = (NTSServletHttpResponseSerializable)obj;

                        try
                        {
                            // Use the part of the request key after the second underscore as the logging context
                            int indexUnderscore = ntssHttpRes.keyRequest.indexOf('_');
		                    // Example: key "a_b_user_x" has underscores at 1 and 3, so the context
		                    // becomes "user_x". A key with fewer than two underscores leaves the
		                    // context unchanged, and any exception here is ignored so routing
		                    // still goes ahead.
		                    if (-1 != indexUnderscore)
		                    {
		                    	indexUnderscore = ntssHttpRes.keyRequest.indexOf('_', indexUnderscore + 1);
		                        if (-1 != indexUnderscore)
		                        {
		                        		XLog.setLoggingContext(ntssHttpRes.keyRequest.substring(indexUnderscore + 1));
		                        }
		                    }
                        }
                        catch (Exception e)
                        {
                        }
                        
                        // A chunk of a user-agent response leaves its set mapped so later chunks
                        // can still find it. Any other response ends the exchange: its set is
                        // removed from the map here, and after that only the waiting thread, which
                        // already holds the set, can read it.
                        SortedSet<NTSServletHttpResponseSerializable> responses = null;
                        if (ntssHttpRes.isBodyChunked && 0 == ntssHttpRes.type) // If User Agent Response (TYPE_UA_RESPONSE)
                        {
                        	// Get, but don't remove, the existing responses associated with the request key,
                        	// so that further chunks of this response can still be added to them
                            synchronized (userDevice2Responses)
                            {
                                responses = userDevice2Responses.get(ntssHttpRes.keyRequest);
                            }
                        }
                        else // If this isn't a chunk of a User Agent Response
                        {
                        	// Remove the existing responses (if any) associated with the request key
                            synchronized (userDevice2Responses)
                            {
                                responses = userDevice2Responses.remove(ntssHttpRes.keyRequest);
                            }
                        }
                        // No set means the request has already timed out, been cleaned up, been
                        // displaced or been quit. The response is dropped with only a log line.
                        if (null == responses)
                        {
                            if (0 != ntssHttpRes.type) // If not User Agent Response (TYPE_UA_RESPONSE)
                            {
                                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                                    "handleNTSSerializable", 923, 0, "Traveler: There is not a corresponding request for the response with key " + ntssHttpRes.keyRequest
                                    + ", so this response of type " + NTSServletHttpResponseSerializable.getTypeString(ntssHttpRes.type)
                                    + " will be ignored.  " + ntssHttpRes); }
                            }
                            else if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet", "handleNTSSerializable", 931, 0, "Traveler: There is not a corresponding request for the response with key " + ntssHttpRes.keyRequest + ", so this response will be ignored.  " + ntssHttpRes);
                            }
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "handleNTSSerializable", 940, 0,
                                    "Traveler: There is a corresponding request for the response with key "
                                    + ntssHttpRes.keyRequest + (ntssHttpRes.isBodyChunked? (" and chunk ID "
                                    + ntssHttpRes.chunkId) : "") + ", so this response of type "
                                    + NTSServletHttpResponseSerializable.getTypeString(ntssHttpRes.type)
                                    + " will be processed as normal.");
                            }
                            
                            // Add this response to the set and wake up the thread waiting for it in doRequestResponse
                            synchronized (responses)
                            {
                                // Add and notify under the set's own lock, the same monitor the
                                // request thread waits on. Because the thread checks isEmpty and
                                // waits while holding this lock, the wakeup cannot fall between
                                // its check and its wait.
                                responses.add(ntssHttpRes);
                                responses.notifyAll();
                            }
                        }
                    }
                    else
                    {
                        // Objects of any other class are logged as a warning and ignored.
                        if (XLog.isLoggable(XLog.WARNING)) { XLog.zIMPLwarning("com.pelrara.sync.servlet", "TravelerServlet", "handleNTSSerializable", 870, 0,
                            "Traveler: WARNING - " + obj + " is of an unknown object type: " + obj.getClass().getName()); }
                    }
                }
            };
            // The listener starts only after its handler is in place. The senders are started
            // right after it, so a response has somewhere to arrive as soon as a request can be
            // sent.
            connectionListener.startup();
            
            
            // Create and start up all the ConnectionHTTPSender threads
            startupAllConnectionHTTPSenders();
            
            // The admin service is started only when Configuration.isInstallLotusLive() holds and
            // NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES is off.
            if (Configuration.isInstallLotusLive() && !(Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()))
            {
                TravelerAdminService.init();
            }
            ConfigEngine.getCurrentInstance().startup();
            
            // With the DB2_USE_MANUAL_FAILOVER gate on, the database connection monitor is told it
            // runs in the servlet and is registered as a WallClock alarm at
            // NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.
            if (Gatekeeper.DB2_USE_MANUAL_FAILOVER.isFeatureEnabled())
            {
                DatabaseConnectionMonitor.getInstance().runningFromServlet();
                WallClock.getInstance().addAlarm("DatabaseConnectionMonitorServlet",
                    Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getLong(),
                    DatabaseConnectionMonitor.getInstance());
            }
            
            // Constructing the object registers its alarm; after that only WallClock holds a
            // reference to it.
            new GetServerLID();
            
            ServerCommandTracker.startup();
            
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "init", 989, 0, "Traveler " + Version.getVersion());
            }
        }
        catch (Exception e)
        {
            // An exception here skips every remaining step and is only logged. hasInited stays
            // true, so a later init call returns at once and does not retry.
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "init", 993, 0, "Traveler: Exception during init: " + e, e); }
        }
        finally
        {
            // Runs even after a failed init: restores the thread name and releases the dispatch
            // thread data created on this container thread.
            if (null != prevThreadName)
            {
                Thread.currentThread().setName(prevThreadName);
            }
            Dispatch.destroyDispatchThreadData();
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet", "init", 1004, 0); }
        }
    }
    
    @Override
    public void destroy()
    {        
        // Only the first destroy after an init does the work. Clearing hasInited lets a later init
        // run again.
        synchronized(LOCK_DESTROY_CALLED)
        {
            if (hasDestroyed)
            {
                return;
            }
            hasDestroyed = true;
            hasInited = false;
        }
        
        // Each shutdown step has its own try, so one failure does not skip the rest. Incoming
        // traffic stops first (listener), then outgoing (senders), then the quit listener;
        // remaining request threads are woken next, and the shared services stop last.
        long timeStart = System.currentTimeMillis();
        String prevThreadName = Thread.currentThread().getName();
        try
        {
            TravelerServletUtil.updateThreadName("Traveler-Destroy");
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1034, 0); }

            try
            {
                super.destroy();
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1042, 0, "Traveler: Exception during destroy (super.destroy()): " + e, e); }
            }
    
            try
            {
                // The listener gets up to 10000 to stop and is then dropped, so a later init
                // creates a new one.
                if (null != connectionListener)
                {
                    connectionListener.shutdown(10000);
                    connectionListener = null;
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1056, 0, "Traveler: Exception during destroy (shutting down listener): " + e, e); }
            }

            try
            {
                // Each sender first sends a quit message naming its recipient reference and is
                // then shut down; the map is emptied afterwards.
                shutdownAllConnectionHTTPSenders();
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1066, 0, "Traveler: Exception during destroy (shutting down ConnectionHTTPSenders): " + e, e); }
            }

            try
            {
                // Sets the flag and joins for up to 10000 ms; if the join times out, the thread is
                // no longer referenced but may still be running.
                if (null != quitListener)
                {
                    quitListener.shutdown();
                    quitListener.join(10000);
                    quitListener = null;
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1081, 0, "Traveler: Exception during destroy (shutting down the quit listener): " + e, e); }
            }
            
            try
            {
            	// Any request thread still waiting gets RESPONSE_TRAVELER_QUIT and answers with a
            	// 503 instead of waiting out its timeout.
            	quitPendingRequests(null, false);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1094, 0, "Traveler: Exception during destroy (quitting any pending requests): " + e, e); }
            }
            
            try
            {
                // Coverage data is written only when the debug coverage file setting is non-empty.
                // Throwable is caught, so even an Error from the coverage runtime does not stop
                // the shutdown.
                String emmaCoverageFilename = Configuration.NTS_DEBUG_EMMA_COVERAGE_FILE_HTTP.getString();
                if (null != emmaCoverageFilename && !emmaCoverageFilename.isEmpty())
                {
                    File emmaCoverageFile = new File(emmaCoverageFilename);
                    RT.dumpCoverageData(emmaCoverageFile, true, true);
                }
            }
            catch (Throwable t)
            {
            }
    
            try
            {
                WallClock.getInstance().shutdown(10000);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1123, 0, "Traveler: Error shutting down wallclock", e); }
            }
            
            try
            {
                RestRequestSender.shutdown();
            }
            catch (DaoConfigurationException e)
            {
                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1132, 0, "Traveler: Error shutting down RestRequestSender", e); }
            }
            
            try
            {
                ConfigEngine.getCurrentInstance().shutdown(60000);
            }
            catch (DaoConfigurationException e)
            {
                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1141, 0, "Traveler: Error shutting down ConfigEngine", e); }
            }
            
            try {
                ServerCommandTracker.shutdown(60000);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1150, 0, "Traveler: Exception during destroy (shutting down ServerCommandTracker): " + e, e); }
            }
            
            try
            {
                Stats.shutdown(10000);
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1161, 0, "Traveler: Error shutting down Stats", e); }
            }

            // Mirrors init: the thread pool is shut down only outside JUnit, where init started
            // it.
            if (!MainTaskUtil.runningJunit)
            {
                try
                {
                    ThreadPool.getInstance().shutdown(60000);
                }
                catch (Exception e)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1172, 0, "Traveler: Exception during destroy (shutting down ThreadPool): " + e, e); }
                }
            }
        }
        finally
        {
            // Runs even if a step above threw: releases this thread's dispatch data, logs the
            // elapsed time, and flushes the log before the logging manager is shut down, so
            // destroy's own messages are written.
            Dispatch.destroyDispatchThreadData();
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1183, 0, "Elapsed Time=" + (System.currentTimeMillis() - timeStart) +
                "ms"); }
            XLog.flush(true);
            
            // The logging manager is shut down only when bInitLogging is set.
            if (bInitLogging)
            {
                XLogManager.getInstance().shutdown(60000, false);
            }
            if (null != prevThreadName)
            {
                Thread.currentThread().setName(prevThreadName);
            }
            // Native access is shut down last, after logging, and only if it exists and is
            // initialized.
            try
            {
                NativeAccess na = Dispatch.getNativeAccess();
                if (null != na && na.isInitialized())
                {
                    na.shutdown();
                    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1206, 0, "Traveler: Native access shutdown complete"); }
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "destroy", 1211, 0, "Traveler: Exception during destroy (shutting down NativeAccess): " + e, e); }
            }
        }
    }

    /**
     * Entry point for every HTTP method. The logging context and thread name carry the remote user
     * for the whole request. While a quit is pending, every request gets a 503 at once; otherwise
     * doRequestResponse does the work. An exception is only logged, and this method writes no
     * response for it.
     */
    public final void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        long timeReqStarted = System.currentTimeMillis();
        XLog.setLoggingContext(req.getRemoteUser());
        String prevThreadName = Thread.currentThread().getName();
        try
        {
            TravelerServletUtil.updateThreadName("Traveler-" + req.getRemoteUser());
            try
            {
                if (Dispatch.isQuitRequested())
                {
                    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE , "Quit Requested", "ESM_WEB_002");
                }
                else
                {            
                    doRequestResponse(req, res, timeReqStarted);
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "service", 1263, 0, "Traveler: Exception during " + req.getMethod() + ": " + e, e); }
            }
        }
        finally
        {
            // Container threads are reused, so the dispatch data, logging context and thread name
            // set for this request are all undone before returning.
            Dispatch.destroyDispatchThreadData();
            XLog.clearLoggingContext();
            if (null != prevThreadName)
            {
                Thread.currentThread().setName(prevThreadName);
            }
        }

    }    

    /**
     * Sends one HTTP request to the backend and writes back the response it gets. A new sorted set
     * is registered under the request key and the thread waits on it; the first arrival decides
     * the outcome, then any further chunks are written in chunkId order within the same time
     * budget. The finally block removes the key's set only while this request still owns the key,
     * and closes the output stream when a chunked response was cut short.
     */
    protected void doRequestResponse(HttpServletRequest req, HttpServletResponse res, long timeReqStarted)
    {
        try
        {
            // A null result means findTravelerServerConfig has already written the error response,
            // so nothing more is done here.
            NTSServletConfigSerializable ntsscs = findTravelerServerConfig(req, res, timeReqStarted);
            if (null == ntsscs)
            {
                return;
            }
            
            // The key whose set the finally block removes. It is cleared whenever the mapping has
            // already been removed or taken over by someone else, so cleanup cannot remove a newer
            // request's set.
            String keyToCleanup = null;
            boolean isResponseChunked = false;
            boolean bCloseOutputStreamOnError = false;
            boolean isErrorWritingChunk = false;
            boolean isTimeoutForChunks = false;
            
            try
            {
	            // The request carries this servlet's host and portNumberIn so the backend knows
	            // where to reply. Its key identifies the request and is the key of the response
	            // set.
	            NTSServletHttpRequestSerializable ntssHttpReq = new NTSServletHttpRequestSerializable(hostName, portNumberIn, req);
	            keyToCleanup = ntssHttpReq.key;
                TravelerServletUtil.updateThreadName("Traveler-" + ntssHttpReq.key);
	            ntssHttpReq.time = timeReqStarted;
	            // The whole body is read before anything is sent; see getBody for how short, empty
	            // and all-zero bodies are handled.
	            ntssHttpReq.body = getBody(req);
	            ntssHttpReq.timeCreationFinished = System.currentTimeMillis();
	            if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1322, 0, "Traveler: " + ntssHttpReq); }
	            
	            // For this install type, every request whose first "action" parameter (name
	            // matched ignoring case) is not getStatus gets an attribute on the HTTP request
	            // telling a monitoring agent not to record its response time.
	            if (Configuration.isInstallLotusLive())
	            {
	                String actionStr = null;
	                
	                if (!ntssHttpReq.mapParameters.isEmpty())
	                {
	                    for (Map.Entry<String, String> entry : ntssHttpReq.mapParameters.entrySet())
	                    {
	                        if ("action".equalsIgnoreCase(entry.getKey()))
	                        {
	                            actionStr = entry.getValue();
	                            break;
	                        }
	                    }
	                }
	                
	                if (!("getStatus".equalsIgnoreCase(actionStr)))
	                {
	                    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1345, 0,
	                        "Specified action " + actionStr + " is not " + "getStatus" + ", so setting the HttpServletRequest attribute "
	                        + "com.newrelic.agent.IGNORE" + " to true to prevent NewRelic from tracking the response time."); }
	                    req.setAttribute("com.newrelic.agent.IGNORE", true);
	                }
	            }
	            
	            // Each request gets its own new set, ordered by ntssHttpResComparator.
	            SortedSet<NTSServletHttpResponseSerializable> responses = new TreeSet<NTSServletHttpResponseSerializable>(ntssHttpResComparator);
	            NTSServletHttpResponseSerializable ntssHttpRes = null;
	            SortedSet<NTSServletHttpResponseSerializable> oldResponses;
	            
	            // Associate the new request with the new SortedSet in userDevice2Responses - the previous
	            // set for this key, if any, is returned and its waiting thread is notified that it was aborted
	            synchronized (userDevice2Responses)
	            {
	                // The set is registered before the request is sent, so even a very fast
	                // response finds it. put returns the set of an earlier request with the same
	                // key; that request, if still waiting, wakes with RESPONSE_ABORTED and answers
	                // 409, while this request takes over the key.
	                oldResponses = userDevice2Responses.put(ntssHttpReq.key, responses);
	            }
	            if (null != oldResponses)
	            {
	                synchronized (oldResponses)
	                {
	                    oldResponses.add(RESPONSE_ABORTED);
	                    oldResponses.notifyAll();
	                }
	            }
                ConnectionHTTPSender connectionHTTPSender = ConnectionManager.getInstance().getConnectionHTTPSender(ntsscs.ipAddress, ntsscs.portNumber);
                // false here means the request never left; later that selects the "not running"
                // message instead of the timeout message.
                boolean bRequestSent = connectionHTTPSender.sendMessage(ntssHttpReq, false);
	    
	            long timeStart = System.currentTimeMillis();
	            // Example: timeout_NTS 60000 plus a 5000 buffer gives 65000 ms. A total of zero or
	            // less skips waiting altogether. timeStart is taken here so the chunk loop below
	            // uses up the same budget.
	            long timeout = ntsscs.timeout_NTS + socketTimeoutOutBuffer;
	            if (bRequestSent && 0L < timeout)
		        {
			        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1381, 0, "Traveler: Waiting " + timeout + "ms for response for key " + ntssHttpReq.key); }
			        synchronized (responses)
			        {
			            // The thread waits only if nothing has arrived yet, since the listener may
			            // already have answered. It waits once, for at most timeout ms, and then
			            // takes whatever is first(); an early wakeup with nothing in the set
			            // counts as no response.
			            if (responses.isEmpty())
			            {
			                try
			                {
			                    responses.wait(timeout);
			                }
			                catch (InterruptedException e)
			                {
			                    printError(req, "Interrupted while waiting " + timeout + "ms for a response from Traveler task", e);
			                }
			            }
	    
			            if (!responses.isEmpty())
			            {
			                // Extract the first NTSServletHttpResponseSerializable object from the set and remove it so we don't process it again
			                ntssHttpRes = responses.first();
			    
			                responses.remove(ntssHttpRes);
			            }
			        }
		        }
	            
	            if (null == ntssHttpRes)
	            {
	                if (bRequestSent && XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1412, 0, "Traveler: Response from Traveler task for key " + ntssHttpReq.key + " was not received within " + timeout + "ms"); }
	            }
	            else if (RESPONSE_ABORTED == ntssHttpRes)
	            {
	                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1419, 0, "Traveler: Response from Traveler task for key " + ntssHttpReq.key + " was not received because the request was aborted"); }
	                // ABORTED means the key now belongs to a newer request or has already been
	                // cleaned up, so cleanup must not remove the mapping; it could be the newer
	                // request's set.
	                keyToCleanup = null;
	            }
	            else if (RESPONSE_TRAVELER_QUIT == ntssHttpRes)
	            {
	                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1429, 0, "Traveler: Response from Traveler task for key " + ntssHttpReq.key + " was not received because Traveler task is no longer available"); }
	                // quitPendingRequests has already removed every mapping.
	                keyToCleanup = null;
	            }
	            else if (0 != ntssHttpRes.type)
	            {
	                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1439, 0, "Traveler: Response from Traveler task for key " + ntssHttpReq.key + " was received, but it was an abort of type "
	                    + NTSServletHttpResponseSerializable.getTypeString(ntssHttpRes.type) + " of this connection and isn't a real response"); }
	                // The listener removes the set as soon as any response that is not a chunk of
	                // a type-0 response arrives, so there is nothing left to clean up.
	                keyToCleanup = null;
	            }
	            else if (XLog.isLoggable(XLog.FINEST))
	            {
	                XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1451, 0, "Traveler: Response from Traveler task for key " + ntssHttpReq.key + " was received");
	            }
	        
	            // Only a real user-agent response is written here. A chunked one that arrived
	            // first with a chunkId other than 0 or -1 is put back into the set, so the chunk
	            // loop below can take it in order.
	            if (null != ntssHttpRes && RESPONSE_ABORTED != ntssHttpRes && RESPONSE_TRAVELER_QUIT != ntssHttpRes && 0 == ntssHttpRes.type)
	            {
	                if (ntssHttpRes.isBodyChunked && 0 != ntssHttpRes.chunkId && -1 != ntssHttpRes.chunkId)
	                {
	                    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
	                        "doRequestResponse", 1535, 0, "Traveler: The response is chunked but the first chunk has ID " + ntssHttpRes.chunkId
	                        + " which isn't the real first chunk which would have chunk ID 0, so waiting for the real first chunk."); }
	                    // Put the chunk back so it is processed in order below
	                    synchronized (responses)
	                    {
	                        responses.add(ntssHttpRes);
	                    }
	                }
	                else
	                {
	                    // For an unchunked response or chunk 0, this writes headers, status and
	                    // body. The returned byte count is not checked on this path.
	                    setNTSResponse(req, res, ntssHttpRes, timeReqStarted);
	                }
	            }
	            else if (RESPONSE_ABORTED != ntssHttpRes && (null == ntssHttpRes || 0 == ntssHttpRes.type || 3 == ntssHttpRes.type))
	            {
	                if (!bRequestSent)
	                {
	                    String errMsg = "Traveler: " + MsgResource.getMessage("NTS_SERVLET_001", req.getRemoteUser());
	                    synchronized (LOCK_TRAVELER_TIMEOUT_MESSAGES_TIMES)
	                    {
	                        // Logged at most once per travelerTimeoutMsgInterval; see that field
	                        // for a worked example. The client gets the 503 every time.
	                        if (((System.currentTimeMillis() - travelerTimeoutMsgTime_NotRunning) > travelerTimeoutMsgInterval)
	                            || Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
	                        {
	                            travelerTimeoutMsgTime_NotRunning = System.currentTimeMillis();
	                            if (XLog.isLoggable(XLog.INFO)) { XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1485, 0, errMsg); }
	                        }
	                    }
	                    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg, "ESM_WEB_002");
	                }
	                else if (RESPONSE_TRAVELER_QUIT != ntssHttpRes && (null == ntssHttpRes || 3 != ntssHttpRes.type))
	                {
	                    String errMsg = "Traveler: " + MsgResource.getMessage("NTS_SERVLET_001_TIMEOUT", Long.valueOf(timeout), req.getRemoteUser());
	                    synchronized (LOCK_TRAVELER_TIMEOUT_MESSAGES_TIMES)
	                    {
	                        if (((System.currentTimeMillis() - travelerTimeoutMsgTime_NotResponding) > travelerTimeoutMsgInterval)
	                            || Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
	                        {
	                            travelerTimeoutMsgTime_NotResponding = System.currentTimeMillis();
	                            if (XLog.isLoggable(XLog.INFO)) { XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1524, 0, errMsg); }
	                        }
	                    }
	                    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg, "ESM_WEB_002_TIMEOUT");
	                }
	                else
	                {
	                    String errMsg = "Traveler: " + MsgResource.getMessage("NTS_SERVLET_001_TRAVELER_QUIT", req.getRemoteUser());
                        if (Configuration.NTS_DEBUG_LOG_IPC.getBoolean()) {
                            if (XLog.isLoggable(XLog.INFO)) { XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1502, 0, errMsg); }
                        } else if (XLog.isLoggable(XLog.FINE)) { XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1506, 0, errMsg); }
	                    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg, "ESM_WEB_002");
	                }
	            }
	            else
	            {
	                // Reached for RESPONSE_ABORTED and for any non-zero type other than 3, all
	                // answered with 409 Conflict.
	                setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_CONFLICT, "Request is being aborted because a new request was received.", "ESM_WEB_027");
	            }
	        
	            // Determine whether the response body is chunked and further chunks still have to be processed
	            isResponseChunked = null != ntssHttpRes && ntssHttpRes.isBodyChunked;
	            // The chunk loop is skipped when there are no more chunks to expect: an unchunked
	            // response, a single chunk 0 that is also the last, or chunkId -1. Example: chunk
	            // 0 arrives first and is not the last, so it was written above and the loop starts
	            // looking for chunk 1.
	            if (null != ntssHttpRes && ntssHttpRes.isBodyChunked && (!ntssHttpRes.isLastChunk || 0 != ntssHttpRes.chunkId) && -1 != ntssHttpRes.chunkId)
	            {
	                // Set the next chunk ID to be processed to...
	                //   0, if the first chunk hasn't been processed yet
	                //   1, if the first chunk (chunk ID 0) has already been processed
	                int nextChunkId = (0 != ntssHttpRes.chunkId) ? 0 : 1;
	                
	                // Holds the set size seen when the front chunk was out of order. While the
	                // size stays the same, the loop waits rather than checking the same front
	                // again. Any pass that does not take the out-of-order continue resets it to
	                // -1.
	                int prevResponsesSize = -1;
	                // The time left is measured from timeStart, so the first wait and the chunk
	                // waits share one budget.
	                long timeoutRemaining = timeout - (System.currentTimeMillis() - timeStart);
	                long chunksProcessed = 0;
	                while (0 < timeoutRemaining && !Dispatch.isQuitRequested())
	                {
	                    NTSServletHttpResponseSerializable ntssHttpResChunk = null;
	                    synchronized (responses)
	                    {
	                        // The loop waits when the set is empty or has not grown since the
	                        // out-of-order check; the listener's notifyAll after each add ends the
	                        // wait.
	                        if (responses.isEmpty() || prevResponsesSize == responses.size())
	                        {
	                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                                    "doRequestResponse", 1580, 0, "Traveler: Waiting " + timeoutRemaining + "ms for chunked response for key "
                                    + ntssHttpReq.key + " with chunk ID " + nextChunkId + ".  The list currently contains " + responses.size()
                                    + " chunks and the next chunk available has chunk ID " + ((0 < responses.size())? responses.first().chunkId : "NA")); }

	                            try
	                            {
	                                responses.wait(timeoutRemaining);
	                            }
	                            catch (InterruptedException e)
	                            {
	                                printError(req, "Interrupted while waiting " + timeoutRemaining + "ms for a response from Traveler task", e);
	                            }
	                        }
	                        timeoutRemaining = timeout - (System.currentTimeMillis() - timeStart);
	                        // Less than 1 ms left counts as a timeout; the flag tells the cleanup
	                        // why chunks may have been left behind.
	                        isTimeoutForChunks = 1L > timeoutRemaining;
	                        
	                        // Example: nextChunkId is 1 and the set holds {3}. 3 is not 1 and the
	                        // set is under the limit, so prevResponsesSize becomes 1 and the loop
	                        // waits. Chunk 1 arrives, the size becomes 2 and first() is 1, which
	                        // is removed and written, and nextChunkId becomes 2. On the next pass
	                        // 3 is again out of order and the loop waits for 2.
	                        if (!responses.isEmpty() && prevResponsesSize != responses.size())
	                        {
	                            ++chunksProcessed;
	                            ntssHttpResChunk = responses.first();
	                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                                    "doRequestResponse", 1609, 0, "Traveler: Chunked response from Traveler task with chunk ID " + ntssHttpResChunk.chunkId
                                    + " and type " + NTSServletHttpResponseSerializable.getTypeString(ntssHttpRes.type) + " for key "
                                    + ntssHttpReq.key + " was received while looking for the chunk with chunk ID " + nextChunkId + ".  There are "
                                    + responses.size() + " pending chunks including this one."); }
	                            // Sentinels and non-zero types sort ahead of every user-agent
	                            // chunk, so when one is present it is first(). Any of them ends
	                            // the response: the output stream is closed to cut the client off
	                            // mid-body, and cleanup is skipped because the mapping is already
	                            // gone or reassigned.
	                            if (RESPONSE_TRAVELER_QUIT == ntssHttpResChunk || RESPONSE_ABORTED == ntssHttpResChunk || null == ntssHttpResChunk || 0 != ntssHttpResChunk.type)
	                            {
	                                keyToCleanup = null;
	                                bCloseOutputStreamOnError = true;
	                                break;
	                            }
	                            // A chunkId of -1 on either side skips the order check, and such a
	                            // chunk is taken as it comes.
	                            if (nextChunkId != -1 && -1 != ntssHttpResChunk.chunkId && nextChunkId != ntssHttpResChunk.chunkId)
	                            {
	                                // When the number of chunks held reaches
	                                // NTS_SERVLET_CHUNKS_PENDING_LIMIT while the needed one is
	                                // still missing, the set is cleared and the loop ends. The
	                                // stream is not closed by this path; the cleanup then finds
	                                // the set empty and removes it.
	                                if (Configuration.NTS_SERVLET_CHUNKS_PENDING_LIMIT.getInt() <= responses.size())
                                    {
                                        if (XLog.isLoggable(XLog.WARNING)) { XLog.zIMPLwarning("com.pelrara.sync.servlet", "TravelerServlet",
                                            "doRequestResponse", 1631, 0, "Traveler: " + responses.size() + " pending chunks have been received"
                                            + " while looking for the chunk with chunk ID " + nextChunkId + ".  This meets or exceeds the limit of "
                                            + Configuration.NTS_SERVLET_CHUNKS_PENDING_LIMIT.getInt() + " pending chunks as indicated by "
                                            + Configuration.NTS_SERVLET_CHUNKS_PENDING_LIMIT.getNotesIniName() + ", so this response will be aborted."); }
	                                    responses.clear();
                                        break;
                                    }
                                    if (XLog.isLoggable(XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest("com.pelrara.sync.servlet",
                                            "TravelerServlet", "doRequestResponse", 1642, 0,
                                            "Traveler: Chunked response from Traveler task for key "
                                            + ntssHttpReq.key + " was received, but its chunk ID is "
                                            + ntssHttpResChunk.chunkId + " and the next chunk should have"
                                            + " chunk ID " + nextChunkId + ", so the chunk will be put"
                                            + " back in the list current containing " + responses.size()
                                            + " chunks to wait for chunk ID " + nextChunkId
                                            + " to be received first.");
                                    }
                                    // Leave the out-of-order chunk in the set and wait for more chunks to arrive
                                    prevResponsesSize = responses.size();
                                    continue;
	                            }
	                            // The in-order chunk is removed so the next pass does not see it
	                            // again; a failed remove is only logged.
	                            if (!responses.remove(ntssHttpResChunk))
	                            {
	                                if (XLog.isLoggable(XLog.FINEST))
                                    { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
	                                    "doRequestResponse", 1660, 0,
	                                    "Traveler: Chunked response from Traveler task with chunk ID " + ntssHttpResChunk.chunkId
	                                    + " and type " + NTSServletHttpResponseSerializable.getTypeString(ntssHttpRes.type)
	                                    + " for key " + ntssHttpReq.key + " could not be removed.  There are " + responses.size()
	                                    + " pending chunks.");
	                                }
	                            }
	                        }
	                        // Reached after a chunk was taken, or after a wait that brought
	                        // nothing new; the size check starts fresh on the next pass.
	                        prevResponsesSize = -1;
	                    }
	                    
	                    // If the response hasn't timed out or aborted:
	                    if (null != ntssHttpResChunk && RESPONSE_TRAVELER_QUIT != ntssHttpResChunk && RESPONSE_ABORTED != ntssHttpResChunk && 0 == ntssHttpResChunk.type)
	                    {
	                        // setNTSResponse returns the number of body bytes written. A body part
	                        // (isChunk) for which it reports fewer than 1 counts as a write error
	                        // and ends the loop. Otherwise, if the chunk is not the last, the loop
	                        // moves on to the next chunkId.
	                        isErrorWritingChunk = (1 > setNTSResponse(req, res, ntssHttpResChunk, timeReqStarted)) && ntssHttpResChunk.isChunk;
	                        if (!isErrorWritingChunk && !ntssHttpResChunk.isLastChunk)
	                        {
	                            nextChunkId++;
	                            continue;
	                        }
	                        if (isErrorWritingChunk)
	                        {
	                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
	                                "doRequestResponse", 1736, 0, "Traveler: Error chunk with ID " + ntssHttpResChunk.chunkId
	                                + " processed.  Worked through " + chunksProcessed + " chunks along the way. Total time="
	                                + (System.currentTimeMillis() - timeStart) + "ms."); }
	                        }
	                        else
	                        {
	                            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
	                                "doRequestResponse", 1743, 0, "Traveler: Last chunk with ID " + ntssHttpResChunk.chunkId
	                                + " processed.  Worked through " + chunksProcessed + " chunks along the way. Total time="
	                                + (System.currentTimeMillis() - timeStart) + "ms."); }
	                        }
	                        break;
	                    }
	                    
	                    // Any pass that took no chunk ends the response here: a timeout, a quit,
	                    // or a wakeup with nothing new in the set. The output stream is then
	                    // closed, so the client sees the body end early.
	                    if (null == ntssHttpResChunk)
	                    {
	                        if (bRequestSent && XLog.isLoggable(XLog.FINEST))
                            { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                                "doRequestResponse", 1683, 0, "Traveler: Chunked response from Traveler task for key "
                                + ntssHttpReq.key + " was not received within " + timeout + "ms"); }
	                    }
	                    else if (RESPONSE_TRAVELER_QUIT == ntssHttpResChunk)
	                    {
	                        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
	                            "doRequestResponse", 1691, 0, "Traveler: Chunked response from Traveler task for key "
	                            + ntssHttpReq.key + " was aborted because Traveler was quit."); }
	                        keyToCleanup = null;
	                    }
	                    else if (RESPONSE_ABORTED == ntssHttpResChunk)
	                    {
	                        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
            				    "doRequestResponse", 1701, 0, "Traveler: Chunked response from Traveler task for key "
            				    + ntssHttpReq.key + " was aborted on the HTTP side."); }
	                        keyToCleanup = null;
	                    }
	                    else
	                    {
	                        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
            				    "doRequestResponse", 1711, 0, "Traveler: Chunked response from Traveler task for key "
            				    + ntssHttpReq.key + " was aborted of type " + NTSServletHttpResponseSerializable.getTypeString(ntssHttpResChunk.type)
            				    + " on the Traveler side."); }
	                        keyToCleanup = null;
	                    }
	                    bCloseOutputStreamOnError = true;
	                    break;
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            // The error is logged and the client is sent a 500 with the exception text.
	            printError(req, "Exception encountered: " + e, e);
	            setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception encountered: " + e, "ESM_WEB_002");
            }
            finally
            {
                // Runs only while this request still owns its key. The map lock and the set lock
                // are taken one after the other, never together. Any leftover set that is not the
                // normal empty end of a chunked response gets RESPONSE_ABORTED, so a thread still
                // holding it wakes up.
                if (null != keyToCleanup)
                {
                    // Remove the SortedSet<NTSServletHttpResponseSerializable> instance associated with the HTTP request,
                    // because either we just processed the last chunk if it was chunked, or we couldn't process it because it wasn't received before
                    // the timeout, or we received another response later that doesn't match the chunk we were waiting for and so we abandoned the wait
                    SortedSet<NTSServletHttpResponseSerializable> oldResponses;
                    synchronized (userDevice2Responses)
                    {
                        oldResponses = userDevice2Responses.remove(keyToCleanup);
                    }
                    if (null != oldResponses)
                    {
                        boolean isCancelRequests = false;
                        
                        // An empty set is normal once a chunked response has finished. For a
                        // non-chunked response it means nothing arrived, since the listener would
                        // have removed the set on arrival; a timeout is one example.
                        if (oldResponses.isEmpty())
                        {
                            if (!isResponseChunked)
                            {
                                if (XLog.isLoggable(XLog.FINE)) { XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet",
                                    "doRequestResponse", 1780, 0, "Traveler: Request for key " + keyToCleanup
                                    + " should not have any pending responses at this point and there are no pending responses"
                                    + " but the set associated with the key still exists.  The empty set of responses has been cleaned up."); }
                                isCancelRequests = true;
                            }
                        }
                        else if (isErrorWritingChunk)
                        {
                            if (XLog.isLoggable(XLog.FINE)) { XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet",
                                "doRequestResponse", 1787, 0, "Traveler: Request for key " + keyToCleanup
                                + " will often not have any pending responses at this point, but there were " + oldResponses.size()
                                + ".  However, there was an error processing one of the responses and timing could have allowed other"
                                + " responses to have been queued during that error processing.  The set of responses after the response"
                                + " that encountered the error has been cleaned up.  Pending responses: " + oldResponses); }
                            isCancelRequests = true;
                        }
                        else if (isTimeoutForChunks)
                        {
                            if (XLog.isLoggable(XLog.FINE)) { XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet",
                                "doRequestResponse", 1796, 0, "Traveler: Request for key " + keyToCleanup
                                + " timed out and there were " + oldResponses.size()
                                + " pending responses that will be cleaned up.  The pending responses are not an error here, but"
                                + " why the timeout happened probably should be investigated further.  Pending responses: "
                                + oldResponses); }
                            isCancelRequests = true;
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet",
                                "doRequestResponse", 1804, 0, "Traveler: Request for key " + keyToCleanup
                                + " should not have any pending responses at this point, but there were "
                                + oldResponses.size() + ".  This indicates a code bug that should be investigated further via"
                                + " a PMR, but to avoid leaking memory, the pending responses have been cleaned up.  Pending responses: "
                                + oldResponses);
                            }
                            isCancelRequests = true;
                        }
                        // The sentinel wakes any thread still waiting on this set. When none is
                        // waiting, the set is simply no longer referenced.
                        if (isCancelRequests)
                        {
                            synchronized (oldResponses)
                            {
                                oldResponses.add(RESPONSE_ABORTED);
                                oldResponses.notifyAll();
                            }
                        }
			        }
                }
                // Closing the stream ends the partly written chunked body the client is receiving;
                // errors while closing are ignored.
                if (bCloseOutputStreamOnError) {
                    try
                    {
                        OutputStream out = res.getOutputStream();
                        if(null != out)
                            out.close();
    			    }
    			    catch (Exception e)
    			    {
    	    	    }
                }
            }
            
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "doRequestResponse", 1848, 0, "Traveler: Exception during doRequestResponse: " + e, e); }
        }
    } // End doRequestResponse
    
    /**
     * Starts a sender for each known backend configuration. The configurations are copied under
     * their own lock first, so that lock is not held while senders start. Senders come from
     * ConnectionManager by address and port, and are stored under the key
     * getConnectionHTTPSenderKey builds from the same pair.
     */
    private void startupAllConnectionHTTPSenders()
    {
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet",
            "startupAllConnectionHTTPSenders", 1857, 0); }
        int count = 0;
        List<NTSServletConfigSerializable> listServerConfigs = new ArrayList<NTSServletConfigSerializable>();
        synchronized (mapServerConfigs)
        {
            listServerConfigs.addAll(mapServerConfigs.values());
        }
        synchronized (mapConnectionHTTPSenders)
        {
            for (NTSServletConfigSerializable ntsscs : listServerConfigs)
            {
                ++count;
                ConnectionHTTPSender workingConnectionHTTPSender = ConnectionManager.getInstance().getConnectionHTTPSender(ntsscs.ipAddress, ntsscs.portNumber);
                workingConnectionHTTPSender.startup();
                String key = ConnectionHTTPSender.getConnectionHTTPSenderKey(ntsscs.ipAddress, ntsscs.portNumber);
                mapConnectionHTTPSenders.put(key, workingConnectionHTTPSender);
            }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
            "startupAllConnectionHTTPSenders", 1876, 0, count); }
    }

    /**
     * For each sender, sends a quit naming the sender's recipient reference, then shuts the sender
     * down; the map is emptied afterwards. All of this happens under the map lock, so no sender is
     * added or looked up while it runs.
     */
    private void shutdownAllConnectionHTTPSenders()
    {
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet",
            "shutdownAllConnectionHTTPSenders", 1884, 0); }
        int count = 0;
        synchronized (mapConnectionHTTPSenders)
        {
            Iterator<ConnectionHTTPSender> iter = mapConnectionHTTPSenders.values().iterator();
            while (iter.hasNext())
            {
                ++count;
                ConnectionHTTPSender workingConnectionHTTPSender = iter.next();
                NTSServletQuitSerializable _ntssqs = new NTSServletQuitSerializable();
                _ntssqs.refId_RecipientOfSender = workingConnectionHTTPSender.getRefId_RecipientOfSender();
                workingConnectionHTTPSender.sendMessage(_ntssqs, true);
                workingConnectionHTTPSender.shutdown();
            }
            mapConnectionHTTPSenders.clear();
        }
        
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
            "shutdownAllConnectionHTTPSenders", 1901, 0, count); }
    }
    
    /**
     * Answers a backend's quit on the sender registered under its recipient reference: sends a
     * quit back, then shuts the sender down and starts it again. A null message, or no sender
     * under that key, does nothing.
     */
    private void restartConnectionHTTPSender(NTSServletQuitSerializable ntssqs)
    {
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet",
            "restartConnectionHTTPSender", 1912, 0, ntssqs); }
        if (null == ntssqs)
        {
            return;
        }
        int count = 0;
        synchronized (mapConnectionHTTPSenders)
        {
            ConnectionHTTPSender workingConnectionHTTPSender = mapConnectionHTTPSenders.get(ntssqs.refId_RecipientOfSender);
            if (null != workingConnectionHTTPSender)
            {
                ++count;
                NTSServletQuitSerializable _ntssqs = new NTSServletQuitSerializable();
                // The quit message is sent back, so the recipient and sender references are swapped
                _ntssqs.refId_RecipientOfSender = ntssqs.refId_SenderOfRecipient;
                _ntssqs.refId_SenderOfRecipient = ntssqs.refId_RecipientOfSender;
                workingConnectionHTTPSender.sendMessage(_ntssqs, true);
                workingConnectionHTTPSender.shutdown();
                workingConnectionHTTPSender.startup();
            }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
            "restartConnectionHTTPSender", 1936, 0, ntssqs, count); }
    }

    /**
     * Wakes pending requests with RESPONSE_TRAVELER_QUIT and, when asked, restarts the sender of
     * the backend that quit. Requests are woken only when the quit is local (null message) or
     * names the default key, because findTravelerServerConfig routes every request through that
     * key.
     */
    protected void quitPendingRequests(NTSServletQuitSerializable ntssqs, boolean bRecreateConnections)
    {
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet",
            "quitPendingRequests", 1951, 0, ntssqs, "keyForSingleMapServerConfigs=" + keyForSingleMapServerConfigs,
            "bRecreateConnections=" + bRecreateConnections); }

        // If <ntssqs> is null (the quit comes from the servlet itself) or matches the single configuration key
    	if (null == ntssqs || (null != ntssqs.refId_RecipientOfSender && (null != keyForSingleMapServerConfigs && keyForSingleMapServerConfigs.equals(ntssqs.refId_RecipientOfSender))))
        {
	        // Lock order here is the map, then each set. Every set gets the quit sentinel and is
	        // removed from the map, so the woken threads' cleanup finds nothing to remove.
	        synchronized (userDevice2Responses)
	        {
	            Iterator<Map.Entry<String, SortedSet<NTSServletHttpResponseSerializable>>> iter = userDevice2Responses.entrySet().iterator();
	            while (iter.hasNext())
	            {
                        String key = iter.next().getKey();
                        if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet",
                            "quitPendingRequests", 1966, 0, "Traveler: Closing pending request for key " + key); }
                        SortedSet<NTSServletHttpResponseSerializable> responses = userDevice2Responses.get(key);
                        if (null != responses)
                        {
                            synchronized (responses)
                            {
                        	        responses.add(RESPONSE_TRAVELER_QUIT);
                        	        responses.notifyAll();
                            }
                        }
                        iter.remove();
	            }
	            userDevice2Responses.clear();
	        }
        }
        
        // Only a quit message from a backend with a recipient reference leads to a restart.
        // Forgetting that key in listServerConfigsReceivedFromTraveler makes the next request poll
        // again for the backend's configuration.
        if (bRecreateConnections && null != ntssqs && null != ntssqs.refId_RecipientOfSender)
        {
            synchronized (mapConnectionHTTPSenders)
            {
                restartConnectionHTTPSender(ntssqs);
                
                TravelerServletUtil.listServerConfigsReceivedFromTraveler.remove(ntssqs.refId_RecipientOfSender);
            }        
        }
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
            "quitPendingRequests", 2000, 0, ntssqs, "keyForSingleMapServerConfigs=" + keyForSingleMapServerConfigs,
            "bRecreateConnections=" + bRecreateConnections); }
    }

    // Find the Traveler server config information in mapServerConfigs; if it hasn't been received from the Traveler server yet,
    // poll the Traveler server for it. If unsuccessful, respond to the user-agent with an error.
	protected NTSServletConfigSerializable findTravelerServerConfig(HttpServletRequest req, HttpServletResponse res, long timeReqStarted)
    {
        // Returns the configuration to send the request to, or null after writing an error
        // response when res is not null. Output stays equal to input when the configuration was
        // already confirmed; otherwise it is whatever entry the backend's reply stored, and it is
        // null on a timeout or quit.
        NTSServletConfigSerializable ntsscsInput = null;
        NTSServletConfigSerializable ntsscsOutput = null;
        boolean bRequestSent = false;
        boolean bResponseReceived = false;
        
        try
        {
            synchronized (mapServerConfigs)
            {
                if (!mapServerConfigs.isEmpty())
                {
                    // Only the default key is looked up, whatever other entries the map holds.
                    ntsscsInput = mapServerConfigs.get(keyForSingleMapServerConfigs);
                }
                else
                {
                	if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                        "findTravelerServerConfig", 2038, 0, "Traveler: Traveler server configuration information could not be found",
                        new Exception("check the caller")); }
                }
            }
            ntsscsOutput = ntsscsInput;
            if (null == ntsscsInput)
            {
                printError(req, "Traveler server configuration information could not be found", null);
    			if (null != res)
    			{
    			    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Traveler server configuration information could not be found", "ESM_WEB_002");
    			}
            }
            else if (!TravelerServletUtil.listServerConfigsReceivedFromTraveler.contains(ntsscsInput.refId_RecipientOfSender))
            {
                // The default entry exists, but the backend has not confirmed it yet, so the
                // backend is polled with configuration requests until its reply arrives, time runs
                // out or a quit is requested.
                ntsscsOutput = null;
                // Example: timeout_NTS 60000 gives 30000 ms. A request parameter busySignalTimeout
                // of "10" gives 10000, which is smaller and therefore used. A missing or
                // non-numeric value leaves 30000, and the cap below then lowers it to 25000.
                long timeoutRemaining = ntsscsInput.timeout_NTS / 2;
                long busySignalTimeout = timeoutRemaining;
                try
                {
                    busySignalTimeout = 1000L * Long.parseLong(TravelerServletUtil.getParameterIgnoreCase(req, "busySignalTimeout", true));
                    if (0 <= busySignalTimeout && busySignalTimeout < timeoutRemaining)
                    {
                        timeoutRemaining = busySignalTimeout;
                    }
                }
                catch (NumberFormatException ne)
                {
                }
                if (timeoutRemaining > 25000)
                {
                    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                        "findTravelerServerConfig", 2081, 0, "Traveler: Timeout is not allowed to exceed 25 seconds, so " + timeoutRemaining
            	        + "ms is being changed to 25000ms."); }
                    timeoutRemaining = 25000;
                }
                String key = ntsscsInput.refId_RecipientOfSender;
                // Each pass sends one configuration request, then watches for the reply in
                // one-second steps.
                while (!TravelerServletUtil.listServerConfigsReceivedFromTraveler.contains(key) && timeoutRemaining > 0 && !Dispatch.isQuitRequested())
                {
                    long timeStart = System.currentTimeMillis();
                    bRequestSent = false;
                    bResponseReceived = false;
                    try
                    {
                        ConnectionHTTPSender connectionHTTPSender = ConnectionManager.getInstance().getConnectionHTTPSender(ntsscsInput.ipAddress, ntsscsInput.portNumber);
                        // The poll carries hostName and portNumberIn so the backend can send its
                        // configuration back to this servlet's listener.
                        bRequestSent = connectionHTTPSender.sendMessage(new NTSServletConfigSerializable(hostName, portNumberIn), false);
                    }
                    catch (Exception ex)
                    {
                        if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig",
                            2106, 0, "Traveler: Exception requesting Traveler configuration from " + ntsscsInput.ipAddress + ":"
                            + ntsscsInput.portNumber, ex); }
                    }
        
                    if (bRequestSent)
                    {
        	            // Example: 25000 ms left gives 12 one-second checks before the request is
        	            // sent again. An interrupt sets the time left to zero and ends the watch.
        	            int timeoutCounter = (int)(timeoutRemaining / 2000);
    	        	    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig", 2122, 0, "Traveler: Config request message was sent to the Traveler server (" + key + "), so waiting up to " + timeoutCounter + " seconds (total wait time remaining is " + (timeoutRemaining / 1000) + " seconds) for a response."); }
                        while (!(bResponseReceived = TravelerServletUtil.listServerConfigsReceivedFromTraveler.contains(key)) && 0 < timeoutCounter && !Dispatch.isQuitRequested())
                        {
                            --timeoutCounter;
                            try
                            {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException e)
                            {
    	                        timeoutRemaining = 0;
    	                        break;
                            }
                        }
                    }
                    else if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig", 2113, 0, "Traveler: Config request message was not sent to the Traveler server (" + key + ") because the Traveler server does not appear to be running (total wait time remaining is " + (timeoutRemaining / 1000) + " seconds).");
                    }
    
                    // After the reply, the stored entry becomes the result, and continue re-tests
                    // the loop condition, which now fails because the key has been recorded.
                    if (bResponseReceived)
                    {
    	                synchronized (mapServerConfigs)
    	                {
    	                    ntsscsOutput = mapServerConfigs.get(key);
    	                }
    	                continue;
                    }
        
                    // The time spent on this pass is subtracted, then the loop pauses one more
                    // second before sending again. Example: 25000 left, a 12-second pass, then the
                    // pause leave about 12000.
                    timeoutRemaining -= System.currentTimeMillis() - timeStart;
                    if (0 < timeoutRemaining && !Dispatch.isQuitRequested())
                    {
        	            try
        	            {
        	                Thread.sleep(1000L);
        	                timeoutRemaining -= 1000;
        	            }
        	            catch (InterruptedException e)
        	            {
        	                break;
        	            }
                    }
                }
    	        // A quit discards any configuration found, so the request gets the "Quit
    	        // Requested" 503 instead of being sent.
    	        if (Dispatch.isQuitRequested())
    	        {
    	            ntsscsOutput = null;
    	        }
            
                // If <ntsscsOutput> is null
                if (null == ntsscsOutput)
                {
    		        if (Dispatch.isQuitRequested())
    		        {
    		            if (null != res)
                        {
                            setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Quit Requested", "ESM_WEB_002");
                        }
    		        }
    		        else if (!bRequestSent)
        	        {
        	            String errMsg = "Traveler: " + MsgResource.getMessage("NTS_SERVLET_001", req.getRemoteUser());
        	            synchronized (LOCK_TRAVELER_TIMEOUT_MESSAGES_TIMES)
        	            {
        	            	// Limit how often this message is logged
    	                    if (((System.currentTimeMillis() - travelerTimeoutMsgTime_NotRunning) > travelerTimeoutMsgInterval)
        		                || Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
    	                    {
            	        	        travelerTimeoutMsgTime_NotRunning = System.currentTimeMillis();
        	                        if (XLog.isLoggable(XLog.INFO)) { XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig", 2195, 0, errMsg); }
    	                    }
        	            }
        	            
        	            if (null != res)
                        {
                        	// Send the error message with a "503 Service Unavailable" status
    	                    setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg, "ESM_WEB_002");
                        }
        	        }
                    else
                    {
                        // The message reports timeout_NTS / 2 even when busySignalTimeout or the
                        // 25000 cap made the real wait shorter.
                        String errMsg = "Traveler: " + MsgResource.getMessage("NTS_SERVLET_001_TIMEOUT", ntsscsInput.timeout_NTS / 2, req.getRemoteUser());
                        synchronized (LOCK_TRAVELER_TIMEOUT_MESSAGES_TIMES)
                        {
                        	// Limit how often this message is logged
                            if (((System.currentTimeMillis() - travelerTimeoutMsgTime_NotResponding) > travelerTimeoutMsgInterval)
                                || Configuration.NTS_DEBUG_LOG_IPC.getBoolean())
                            {
                            	travelerTimeoutMsgTime_NotResponding = System.currentTimeMillis();
                                if (XLog.isLoggable(XLog.INFO)) { XLog.zIMPLinfo("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig", 2217, 0, errMsg);}
                            }
                        }
                        
                        if (null != res)
                        {
                        	// Send the error message with a "503 Service Unavailable" status
                            setTextResponse(req, res, timeReqStarted, HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg, "ESM_WEB_002_TIMEOUT");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "findTravelerServerConfig", 2232, 0, "Traveler: Exception trying to find the Traveler server configuration", e); }
        }
        
        // Only traces the outcome when the result is null or differs from the default entry; the
        // return value is not affected.
        if (null == ntsscsOutput || ntsscsOutput != ntsscsInput)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                synchronized (mapServerConfigs)
                {
                    if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
                        "findTravelerServerConfig", 2240, 0, "Quit Requested? " + Dispatch.isQuitRequested(), "keyForSingleMapServerConfigs="
                        + keyForSingleMapServerConfigs, "null", (null == ntsscsOutput)
                        ? "null with mapServerConfigs=" + mapServerConfigs : ntsscsOutput.refId_RecipientOfSender,
                        "Request sent? " + bRequestSent, "Response received? " + bResponseReceived); }
                }
            }
            
        }
        return ntsscsOutput;
	}
    
    /**
     * Reads the full request body into memory. Short and empty reads are accepted as they are, and
     * a body made only of zero bytes is replaced by an empty array. Reading stops early if a quit
     * is requested.
     */
    protected byte[] getBody(HttpServletRequest req) throws IOException
    {
        long timeStart = System.currentTimeMillis();
        String method = req.getMethod();
        int contentLength = 0;
        byte[] data = null;
    
        // GET and OPTIONS get an empty body without touching the input stream.
        if ("GET".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method))
        {
            data = new byte[0];
        }
        else
        {
            contentLength = req.getContentLength();
            boolean isNoBytesRead = false;
            ServletInputStream inputStream = req.getInputStream();

            // A length below 1 means unknown, so the stream is read until end-of-stream or a quit,
            // 256 KiB at a time.
            if (contentLength < 1)
            {
                // Content length unknown, so read until the end of the stream
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(256 * 1024);
                byte[] buf = new byte[256 * 1024];
                int count;
                while (!Dispatch.isQuitRequested() && (count = inputStream.read(buf)) >= 0)
                    bytes.write(buf, 0, count);
                bytes.close();
                data = bytes.toByteArray();
            } else
            {
                // Grow the buffer as data actually arrives rather than sizing it from the header
                int initialSize = Math.min(contentLength, 256 * 1024);
                // Example: a Content-Length of 1,000,000 gives a 262,144-byte buffer. Each read
                // asks for the smaller of the buffer size and the bytes still expected, so no read
                // goes past the declared length; a short final read just ends the loop.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(initialSize);
                byte[] buf = new byte[initialSize];
                int index = 0;
                int count;
                while (index < contentLength && !Dispatch.isQuitRequested()
                    && (count = inputStream.read(buf, 0, Math.min(buf.length, contentLength
                        - index))) >= 0)
                {
                    bytes.write(buf, 0, count);
                    index += count;
                }
                bytes.close();
                data = bytes.toByteArray();
                // A declared length with nothing read gives an empty body. The flag skips the
                // zero-byte check below.
                if (0 == index)
                {
                    if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet",
                	    "TravelerServlet", "getBody", 2309, 0, "Traveler: Content-Length is "
                        + contentLength + ", but no bytes were read."); }
                    isNoBytesRead = true;
                    data = new byte[0];
                }
                else if (index < contentLength)
                {
                    if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet",
                	    "TravelerServlet", "getBody", 2316, 0, "Traveler: Content-Length is "
                        + contentLength + ", but only " + index + " bytes were read."); }
                }
            }

            try
            {
                inputStream.close();
            } catch (IOException e)
            {
            }

            if (!isNoBytesRead)
            {
                // The incoming buffer may be filled with all '\0's, which may
                // happen when the client times out while uploading the data.
                // Check for this and ignore the data if we get it
                int i;
                // Counts the leading zero bytes. Example: [0,0,0,0] gives i = 4 = length, so the
                // body becomes empty; [0,0,7] stops at i = 2 and is kept.
                for (i = 0; i < data.length && data[i] == 0; i++)
                {
                    // looping only for loop condition evaluation to count bytes
                }
                if ((i == data.length && data.length > 0)
                    || (data.length <= 0 && contentLength > 0))
                {
                    if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet",
                        "getBody", 2345, 0, "Traveler: Data is all null characters (this may"
                        + " occur if the client timed out while uploading the data), so"
                        + " setting data to an empty array of bytes.  i=" + i
                        + ", data.length=" + data.length + ", and Content-Length="
                        + contentLength); }
                    data = new byte[0];
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
            "getBody", 2354, 0, "Method=" + method, "Content-Length=" + contentLength, "Data="
            + data.length + " bytes", "Elapsed Time=" + (System.currentTimeMillis() - timeStart)
            + "ms"); }
        return data;
    }

    
    // Method to print an error message with username and stack trace
    private void printError(HttpServletRequest req, String msg, Throwable throwable)
    {
        String fullMsg = "Traveler: (" + req.getRemoteUser() + "): " + msg; 
        if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet", "printError", 2372, 0, fullMsg); }
        if (null != throwable)
        {
            if (XLog.isLoggable(XLog.FINE)) { XLog.zIMPLfine("com.pelrara.sync.servlet", "TravelerServlet", "printError", 2375, 0, fullMsg, throwable); }
        }
        else
        {
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
                "printError", 2379, 0, fullMsg, new Exception("check the caller")); }
        }
    }
    
    private final void disableHttpResponseCache(HttpServletRequest req, HttpServletResponse res)
    {
        res.setHeader("Pragma", "no-cache");
        // If HTTP/1.1
        if ("HTTP/1.1".equalsIgnoreCase(req.getProtocol())){
            res.setHeader("Cache-Control", "no-store");
        }
    }
    
    /**
     * The header value is the number of ms since the request started. It is sent only when
     * timeReqStarted is not 0 and the configuration flag is on.
     */
    private final void setHeaderResponseTime(HttpServletResponse res, long timeReqStarted)
    {
        if (0 != timeReqStarted && Configuration.NTS_HTTP_HEADERS_RESPONSE_X_IBM_TRAVELER_HTTP_TIME.getBoolean())
        {
            res.setHeader("X-IBM-TRAVELER-HTTP-TIME", Long.toString(System.currentTimeMillis() - timeReqStarted));
        }
    }
    
    // Method to set the servlet response including the http error code to be reported back to the user-agent.
    private void setTextResponse(HttpServletRequest req, HttpServletResponse res,
        long timeReqStarted, int rspCode, String errMessage, String message, Object... arguments)
    {
        if (null != errMessage && !errMessage.isEmpty()){
            res.setHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errMessage);
        }

        String xlatedMessage = message;
        if (null != message)
        {
            // For the not-available message, the monitoring user and the TravelerCompanion/TravelerToDo
            // user agents get a fixed untranslated message and a marker header instead
            String userAgent = TravelerServletUtil.getParameterIgnoreCase(req, "User-Agent", false);
            // && binds tighter than ||, so the fixed text applies when the key is ESM_WEB_002 and
            // either (the install type matches and the remote user is the configured monitor user)
            // or the User-Agent starts with one of the two prefixes. Those callers also get the
            // status marker header instead of a translated message.
            if ("ESM_WEB_002".equals(message) && null != req && (com.pelrara.sync.util.Configuration.isInstallLotusLive()
                && (com.pelrara.sync.util.Configuration.NTS_SAAS_MONITOR_USERID.getString().equals(req.getRemoteUser()))
                || (null != userAgent && (userAgent.startsWith("TravelerCompanion") || userAgent.startsWith("TravelerToDo")))))
            {
                xlatedMessage = "Lotus Notes Traveler server is not available.";
                res.setHeader("X-IBM-GETSTATUS", "1");
            } else {
                // Figure out what the locale is so we can translate the error message into the locale the user chose on the device
                Locale userLocale = TravelerServletUtil.getRequestLocale(req);
                // Translation uses the locale from the request, or the default locale when the
                // request gives none; arguments fill the message's placeholders.
                if (null == userLocale)
                {
                    userLocale = SyncLocale.getDefault();
                }
                xlatedMessage = MsgResource.getDeviceMessage(message, userLocale, arguments);
            }
            // Only the timeout key adds the header telling a proxy not to fail over this request.
            if ("ESM_WEB_002_TIMEOUT".equals(message)) {
                // Tell the proxy that this request timed out and should not fail over
                res.setHeader("X-IgnoreFailover", "true");
            }
        }
        disableHttpResponseCache(req, res);
        setHeaderResponseTime(res, timeReqStarted);
        res.setStatus(rspCode);
        
        if (null != xlatedMessage)
        {
            byte[] bytes = null;
            try
            {
                // The content length is the encoded byte count, not the character count; for
                // example "é" is one character but two bytes in UTF-8.
                bytes = xlatedMessage.getBytes("UTF-8");
                res.setContentType("text/plain; charset=UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
                bytes = xlatedMessage.getBytes();
                res.setContentType("text/plain");
            }
            if (null != bytes)
            {
                res.setContentLength(bytes.length);
                try
                {
    		        ServletOutputStream out = res.getOutputStream();
    		        out.write(bytes); //write the body
                    out.flush();
    		        // The stream is closed after the body, so nothing more can be written to this
    		        // response. A failure is logged only at FINEST.
    		        out.close();
                }
        	    catch (Exception e)
        	    {
        	        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.servlet", "TravelerServlet",
            	        "setTextResponse", 2541, 0, "Traveler: Exception trying to send back an HTTP "
            	        + rspCode + " with message " + message, e); }
        	    }
        	}
        }
    }
    
    // Method to set the servlet "response" obtained from Traveler (returned to the Traveler Servlet in "ntssHttpRes")
    // to the servlet response to be reported back to the user-agent. Returns the number of body bytes written.
    private int setNTSResponse(HttpServletRequest req, HttpServletResponse res, NTSServletHttpResponseSerializable ntssHttpRes, long timeReqStarted)
        throws IOException
    {
        // A null response writes nothing and returns 0. To a chunk loop caller that counts as
        // nothing written.
        if (null == ntssHttpRes)
        {
    	    printError(req, "ntssHttpRes is null and cannot be null", null);
            return 0;
        }

        long timeStart = System.currentTimeMillis();
        
        if (XLog.isLoggable(XLog.FINER)) { XLog.zIMPLfiner("com.pelrara.sync.servlet", "TravelerServlet",
            "setNTSResponse", 2573, 0, "Traveler: " + ntssHttpRes); }

        String exitMessage = "Unknown Error";
        
        try
        {
            boolean isFirstResponse;
            // If this is not a body chunk, set details in HTTP response
            if (!ntssHttpRes.isChunk)
            {
            	// isChunk marks a later body part that carries no header data, so this header
            	// section is skipped for it. isFirstResponse holds for an unchunked response and
            	// for chunk 0, and only those set the cache headers, timing header, content type,
            	// status and length.
            	isFirstResponse = (!ntssHttpRes.isBodyChunked) || (0 == ntssHttpRes.chunkId);
            	// If this is not a chunked response, or if this is the first chunk of a chunked response...
    	        if (isFirstResponse)
    	        {
    	            disableHttpResponseCache(req, res);
    	            setHeaderResponseTime(res, timeReqStarted);
    	        }
    	        
                if (null != ntssHttpRes.mapHeaders)
                {
                    Set<String> headersSet = ntssHttpRes.mapHeaders.keySet();
                    for (String header : headersSet)
                    {
    					// All three cookie header names are sent as Set-Cookie with addHeader, so
    					// a cookie already present is kept and a second Set-Cookie header is
    					// added. Any other header replaces an earlier value of the same name.
    					if( ("Set-Cookie".equalsIgnoreCase(header)) ||
    						("Set-Cookie-Failover".equalsIgnoreCase(header)) ||
    						("Set-Cookie-Traveler".equalsIgnoreCase(header)))
    					{
                            // Add the Set-Cookie header
                            res.addHeader("Set-Cookie", ntssHttpRes.mapHeaders.get(header));
                        }
    					else
    					{
                            res.setHeader(header, ntssHttpRes.mapHeaders.get(header));
    					}
                    }
                }
                // An errorCode of -1 means no error. Otherwise sendError answers the client, and
                // the message length is returned so a caller sees a non-zero count.
                if (-1 != ntssHttpRes.errorCode)
                {
                    if (null != ntssHttpRes.errorMsg)
                    {
                        res.sendError(ntssHttpRes.errorCode, ntssHttpRes.errorMsg);
                        exitMessage = "Error Code with a Message";
                        return ntssHttpRes.errorMsg.length();
                    }
                    else
                    {
                        res.setContentLength(0);
                        res.sendError(ntssHttpRes.errorCode);
                        exitMessage = "Error Code without a Message";
                        return 0;
                    }
                }
                // A redirect URL ends the response with sendRedirect and no body.
                if (null != ntssHttpRes.redirectURL)
                {
                    res.sendRedirect(ntssHttpRes.redirectURL);
                    exitMessage = "Redirected";
                    return 0;
                }
                if (null != ntssHttpRes.contentType && isFirstResponse)
                {
                    res.setContentType(ntssHttpRes.contentType);
                }
                if (isFirstResponse)
                {
                    res.setStatus(ntssHttpRes.status);
                }
                // An unchunked response without a body is sent with Content-Length 0 and nothing
                // written.
                if ((null == ntssHttpRes.body || 1 > ntssHttpRes.body.length)
                    && !ntssHttpRes.isBodyChunked)
                {
                    res.setContentLength(0);
                    exitMessage = "No Body";
                    return 0;
                }
                // A contentLength of -1 means unknown, so no length header is set.
                if(-1 != ntssHttpRes.contentLength && isFirstResponse)
                {
                    res.setContentLength(ntssHttpRes.contentLength);
                }
            }
    
            ServletOutputStream out = null;
            boolean bCloseOutputStream = true;
            
            try
            {
                // The stream is closed after writing an unchunked response, or a body part that is
                // the last one or has chunkId -1. Chunk 0 carries headers (isChunk false), so it
                // leaves the stream open for the parts that follow.
                bCloseOutputStream = (!ntssHttpRes.isBodyChunked)
                	|| (ntssHttpRes.isBodyChunked && ntssHttpRes.isChunk && (ntssHttpRes.isLastChunk || -1 == ntssHttpRes.chunkId));

                // The stream is obtained only when there is a body to write or the stream must be
                // closed.
                if (bCloseOutputStream || null != ntssHttpRes.body)
                {
                    out = res.getOutputStream();
                }
                if (null != out && null != ntssHttpRes.body)
                {
                    out.write(ntssHttpRes.body);
                    out.flush();
                }
            }
            catch (IOException ioe)
            {
                // A write failure returns 0 and still closes the stream. For a body part, the
                // chunk loop treats that as a write error and stops.
                exitMessage = "IOException probably caused by the client already having closed the connection: " + ioe;
                bCloseOutputStream = true;
                return 0;
            }
            finally
            {
                if (bCloseOutputStream && null != out)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ioe2)
                    {
                    }
                }
            }
            // The return value is the body length written, or 0 when there was no body.
            int bodyLen = (null == ntssHttpRes.body) ? 0 : ntssHttpRes.body.length;
            exitMessage = "Body";
            return bodyLen;
        }
        finally
        {
	        // The histogram gets whole seconds: 2500 ms is recorded as 2.
	        long elapsedTime = System.currentTimeMillis() - timeStart;
	        Stats.addToHistogram("Servlet.Write.Time.Histogram.", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int)(elapsedTime / 1000));
	        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet",
	            "setNTSResponse", 2712, 0, ntssHttpRes, exitMessage, "Elapsed Time=" + elapsedTime + "ms"); }
        }
    }

    /**
     * Alarm that keeps trying to get the server LID until it is known
     */
    protected class GetServerLID implements WallClock.Alarmable
    {
        private static final String ALARM_NAME = "TravelerServlet-GetServerLID";

        /**
         * Registers with WallClock at delay 0, so the first attempt comes without any wait after
         * init.
         */
        GetServerLID()
        {
            WallClock.getInstance().addAlarm(GetServerLID.ALARM_NAME, 0, this);
        }

        /**
         * Does nothing once the server LID is known, and in that case does not reschedule itself.
         * Otherwise, when the persistent store is running, the heartbeat is started and stopped
         * once; errors are logged, and the finally block schedules another try at
         * NTS_SERVLET_GET_SERVER_LID_INTERVAL while the LID is still null.
         */
        public void alarmCallback()
        {
            if (!Heartbeat.getInstance().isServerLidNull())
            {
                return;
            }
            try
            {
                if (PersistentStore.isRunning())
                {
                    Heartbeat.getInstance().startup(false);
                    Heartbeat.getInstance().shutdown(10000);
                }
            } catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.servlet", "TravelerServlet$GetServerLID", "alarmCallback", 449, 0, e); }
            } finally
            {
                if (Heartbeat.getInstance().isServerLidNull())
                {
                    WallClock.getInstance().addAlarm(GetServerLID.ALARM_NAME,
                        Configuration.NTS_SERVLET_GET_SERVER_LID_INTERVAL.getInt(), this);
                }
            }
        }
        
        /**
         * Holds no resources, so shutdown only traces entry and exit.
         */
        public void alarmShutdown()
        {
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.servlet", "TravelerServlet$GetServerLID", "alarmShutdown", 469, 0); }
            if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.servlet", "TravelerServlet$GetServerLID", "alarmShutdown", 470, 0); }
        }
    }
    
}
