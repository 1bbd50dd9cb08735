/*
 * Stand-in for the native library travelerca (libtravelerca.so): its start-up and shutdown, the
 * threads and sessions the product runs in it, cancelling them, the server's quit state, tracing,
 * the fatal-crash listener and the texts of its status codes.
 *
 * A session is named by the product's token (thread name and thread id); the library keeps for it
 * the SaaS customer it runs for, whether it was cancelled, and the status of its last database
 * open. Once cancelled (or while the server quits) a session's calls end with ERR_CANCEL (413).
 */
package travelercastub;

import dominostub.data.NotesIni;
import dominostub.server.ConsoleLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lotus.domino.NotesException;

public final class Library {

    /** A session of the library: the calls made under one token. */
    static final class Session {
        final String customerId;
        volatile boolean cancelled;
        volatile int dbOpenStatus;
        /** The note the session keeps open: { "server!!path", universal id }. */
        String[] openNote;
        /** The database an Outlook device works on in this session ("server!!path"). */
        volatile String outlookDatabase;

        Session(String customerId) {
            this.customerId = customerId;
        }
    }

    private static volatile boolean initialized;
    private static volatile int traceLevel = -1;
    private static volatile boolean runningHttp;
    private static volatile boolean fatalHandler;
    private static volatile int saasSite;
    private static volatile String serverName;
    private static volatile boolean quitRequested;
    private static volatile long qosProbeStarted;

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<String, Session>();
    private static final ThreadLocal<int[]> THREAD_INITS = ThreadLocal.withInitial(() -> new int[1]);
    /** notes.ini settings the library read, until jniRefreshNotesIniSettings. */
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<String, String>();

    // The fatal-crash listener
    private static final Object CRASH = new Object();
    private static long crashedThreadId;
    private static boolean listenerShutDown;

    private Library() {
    }

    // ---- start-up -----------------------------------------------------------------------------

    /**
     * Starts the library for this process. Called (NativeAccess.startup) with the trace level, whether
     * the process is the HTTP task, whether the fatal-crash handler is wanted, the SaaS site and the
     * name of the server the process runs on, which must be the server of the data directory.
     */
    public static int jniInitDll(int trace, boolean inHttp, boolean withFatalHandler, int site, String server) {
        if (!new File(dominostub.data.DataDirectory.root(), "notes.ini").isFile()) {
            return Codes.ERR_NOEXIST;
        }
        try {
            String own = lotus.domino.local.Session.forServer().getServerName();
            if (null != server && !server.isEmpty() && !Names.same(own, server)) {
                return Codes.ERR_SERVER_NOT_RESPONDING;
            }
            serverName = own;
        } catch (NotesException e) {
            return e.id;
        }
        traceLevel = trace;
        runningHttp = inHttp;
        fatalHandler = withFatalHandler;
        saasSite = site;
        SETTINGS.clear();
        synchronized (CRASH) {
            crashedThreadId = 0;
            listenerShutDown = false;
        }
        initialized = true;
        trace(2, "jniInitDll", "Initialized for server " + serverName + (runningHttp ? " in the HTTP task" : "")
                + (fatalHandler ? " with the fatal handler" : "") + ", SaaS site " + saasSite);
        return Codes.NOERROR;
    }

    /** Ends the library for this process: its sessions end and the crash listener returns. */
    public static int jniCloseDll(boolean inHttp, boolean waitForListener) {
        initialized = false;
        for (Session s : SESSIONS.values()) {
            s.cancelled = true;
        }
        SESSIONS.clear();
        jniShutDownFCListener();
        trace(2, "jniCloseDll", "Closed" + (inHttp ? " in the HTTP task" : ""));
        return Codes.NOERROR;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static String serverName() {
        return serverName;
    }

    static boolean isRunningHttp() {
        return runningHttp;
    }

    static int saasSite() {
        return saasSite;
    }

    // ---- threads and sessions ----------------------------------------------------------------

    public static int jniInitThread() {
        THREAD_INITS.get()[0]++;
        return Codes.NOERROR;
    }

    public static int jniTermThread() {
        int[] n = THREAD_INITS.get();
        if (n[0] > 0) {
            n[0]--;
        }
        return Codes.NOERROR;
    }

    /** Starts the session of a token, for a SaaS customer (null: none); a new start is a fresh session. */
    public static int jniStartSession(String token, String customerId) {
        if (!initialized) {
            return Codes.ERR_CANCEL;
        }
        SESSIONS.put(null == token ? "" : token, new Session(customerId));
        return Codes.NOERROR;
    }

    public static int jniEndSession(String token) {
        SESSIONS.remove(null == token ? "" : token);
        return Codes.NOERROR;
    }

    /** Cancels the session of a token (null: every session). Returns how many were cancelled. */
    public static int jniCancelThreadsForUser(String token) {
        int count = 0;
        if (null == token) {
            for (Session s : SESSIONS.values()) {
                s.cancelled = true;
                count++;
            }
        } else {
            // the calls of a thread that has not started a session stop as well
            Session s = SESSIONS.get(token);
            if (null != s && !s.cancelled) {
                count++;
            }
            session(token).cancelled = true;
        }
        if (count > 0) {
            trace(3, "jniCancelThreadsForUser", "Cancelled " + count + " session(s) of " + (null == token ? "all threads" : token));
        }
        return count;
    }

    /** The session of a token (one is started when the product made its calls without a start). */
    static Session session(String token) {
        return SESSIONS.computeIfAbsent(null == token ? "" : token, t -> new Session(null));
    }

    /** ERR_CANCEL when the calls of that token have to stop, else NOERROR. */
    static int check(String token) {
        if (!initialized || quitRequested) {
            return Codes.ERR_CANCEL;
        }
        Session s = (null == token) ? null : SESSIONS.get(token);
        return (null != s && s.cancelled) ? Codes.ERR_CANCEL : Codes.NOERROR;
    }

    /** A session of the Domino API for a user, whose database access the ACLs decide. */
    public static Object jniGetNotesSession(String token, String userName) throws NotesException {
        if (Codes.NOERROR != check(token)) {
            return null;
        }
        return lotus.domino.local.Session.forUser(userName);
    }

    // ---- server state ------------------------------------------------------------------------

    public static boolean jniProcessShouldQuit() {
        return quitRequested || ConsoleLink.get().isTerminateRequested();
    }

    public static void jniSetQuitRequested(boolean quit) {
        quitRequested = quit;
    }

    public static boolean jniIsServerRunning() {
        return !ConsoleLink.get().isTerminateRequested();
    }

    /** A notes.ini setting as the library last read it (null: none). */
    static String setting(String name) {
        String v = SETTINGS.get(name);
        if (null == v) {
            String read = NotesIni.get(name);
            v = (null == read) ? "" : read.trim();
            SETTINGS.put(name, v);
        }
        return v.isEmpty() ? null : v;
    }

    /** The library reads notes.ini again (after the product changed settings). */
    public static void jniRefreshNotesIniSettings() {
        SETTINGS.clear();
    }

    public static void jniSetSaaSSite(int site) {
        saasSite = site;
    }

    /**
     * Starts the quality-of-service probe of a SaaS server: from now on the server's statistics
     * carry the probe's start and, each minute, the time of its last run.
     */
    public static void jniStartQOSProbe() {
        synchronized (Library.class) {
            if (0 != qosProbeStarted) {
                return;
            }
            qosProbeStarted = System.currentTimeMillis();
        }
        ConsoleLink.get().stat("Traveler", "QOS.Probe.Started", Long.toString(qosProbeStarted));
        Thread probe = new Thread(() -> {
            while (initialized && !jniProcessShouldQuit()) {
                ConsoleLink.get().stat("Traveler", "QOS.Probe.LastRun", Long.toString(System.currentTimeMillis()));
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "QOS-Probe");
        probe.setDaemon(true);
        probe.start();
    }

    public static String jniGetAPIErrorString(int status) {
        return Codes.text(status);
    }

    // ---- tracing -----------------------------------------------------------------------------

    public static int jniTraceControl(int level) {
        traceLevel = level;
        return Codes.NOERROR;
    }

    public static int jniStopTracing() {
        traceLevel = -1;
        return Codes.NOERROR;
    }

    /** Traces through the product's log (NativeAccess.Trace) when the level asks for it. */
    static void trace(int severity, String function, String text) {
        if (severity <= traceLevel) {
            try {
                Calls.callStatic("com.pelrara.sync.dca.access.NativeAccess", "Trace", "travelerca", function,
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(severity), text);
            } catch (RuntimeException e) {
                // tracing never stops the call it traces
            }
        }
    }

    // ---- crashes -----------------------------------------------------------------------------

    /** The id the operating system gives the current thread. */
    public static long jniGetCurrentThreadId() {
        try {
            String self = Files.readSymbolicLink(Paths.get("/proc/thread-self")).toString();
            return Long.parseLong(self.substring(self.lastIndexOf('/') + 1));
        } catch (IOException | RuntimeException e) {
            return Thread.currentThread().getId();
        }
    }

    /** Waits for a fatal crash: returns the id of the crashing thread, or 0 once the listener is shut down. */
    public static long jniFCListener() throws InterruptedException {
        synchronized (CRASH) {
            while (0 == crashedThreadId && !listenerShutDown) {
                CRASH.wait();
            }
            return listenerShutDown && 0 == crashedThreadId ? 0 : crashedThreadId;
        }
    }

    public static void jniShutDownFCListener() {
        synchronized (CRASH) {
            listenerShutDown = true;
            CRASH.notifyAll();
        }
    }

    /**
     * Crashes the process on purpose (tell traveler crash): the fatal-crash listener is woken with
     * this thread's id and given time to write its dump (until it shuts down, at most a minute),
     * then the process ends abnormally as after a fatal error.
     */
    public static void jniCrash(String message) throws InterruptedException {
        long tid = jniGetCurrentThreadId();
        System.err.println("travelerca: fatal error requested on thread " + tid + ": " + message);
        synchronized (CRASH) {
            if (fatalHandler && !listenerShutDown) {
                crashedThreadId = tid;
                CRASH.notifyAll();
                long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
                while (!listenerShutDown && System.nanoTime() < end) {
                    CRASH.wait(TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime()) + 1);
                }
            }
        }
        Runtime.getRuntime().halt(134);
    }

    // ---- programs ----------------------------------------------------------------------------

    /**
     * Runs a program (OSLoadProgram): progName with the arguments (split at blanks) in the directory
     * path, waiting at most timeoutMs for it; returns its exit code. A server that is quitting runs
     * none unless asked to.
     */
    public static int jniDominoOSLoadProgram(String progName, String path, String arguments, int flags,
            long timeoutMs, boolean runIfTerminating) throws InterruptedException {
        if (!runIfTerminating && jniProcessShouldQuit()) {
            return Codes.ERR_CANCEL;
        }
        File program = new File(progName);
        if (!program.isFile()) {
            return Codes.ERR_NOEXIST;
        }
        List<String> command = new ArrayList<String>();
        command.add(program.getAbsolutePath());
        if (null != arguments && !arguments.trim().isEmpty()) {
            for (String a : arguments.trim().split("\\s+")) {
                command.add(a);
            }
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        if (null != path && new File(path).isDirectory()) {
            pb.directory(new File(path));
        }
        pb.redirectErrorStream(true);
        // OS_LOADPROG_BACKGROUND (0x2) and OS_LOADPROG_DETACHED (0x8): no output to this process
        pb.redirectOutput(0 != (flags & 0xa) ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.INHERIT);
        try {
            Process p = pb.start();
            if (timeoutMs > 0 && !p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                return Codes.ERR_TIMEOUT;
            }
            return p.waitFor();
        } catch (IOException e) {
            return Codes.ERR_NOEXIST;
        }
    }
}
