package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;

import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;
import lotus.notes.internal.MessageQueue;

/**
 * Class for managing the HTTP task.
 */
public class HttpTaskManager implements WallClock.Alarmable {

    // Internal enumeration of HTTP states.
    public enum TaskState {
        LOADING, LOADED,
        QUITTING, QUIT,
        RESTARTING
    }

    // State of HTTP.  This state needs to be kept in sync with the real-life
    // HTTP task state that is being sent commands.  The setLoadNeeded(),
    // setRestartNeeded(), or setQuitNeeded() methods are used to tell
    // Traveler when a particular command needs to be issued, but the actual
    // real-world state of HTTP might be different than the state that
    // Traveler believes it to be in, perhaps because HTTP was changed outside
    // of Traveler.  The Traveler HTTP task manager periodically checks the real
    // HTTP task state and makes adjustments to its internal state where
    // necessary.
    private TaskState state = TaskState.QUIT;


    // Timestamp for last time that a load request was made.  Set to 0 if
    // there is no load request currently outstanding.
    private long timeLoadRequested = 0;

    // Timestamp for last time that a restart request was made.  Set to 0 if
    // there is no restart request currently outstanding.
    private long timeRestartRequested = 0;

    // Timestamp for last time that a quit request was made.  Set to 0 if
    // there is not quit request currently outstanding.
    private long timeQuitRequested = 0;

    // alarm name under which our dispatch alarm is running.
    private static final String ALARM_NAME = "HttpTaskMgr";

    // Singleton instance.
    private static final HttpTaskManager instance = new HttpTaskManager();

    //
    // constructors
    //

    protected HttpTaskManager() {
        // prevent instantiation by others.
        // NOP
    }


    /**
     * Returns the singleton instance of the HttpTaskManager.
     */
    public static HttpTaskManager getInstance() {
        return instance;
    }


    //
    // methods
    //

    /**
     * Start up the HttpTaskManager.
     */
    public void startup() {
        if (XLog.isLoggable(XLog.FINEST)) {
            String methodName = "startup";     
            XLog.zIMPLentering("com.pelrara.sync.admin", "HttpTaskManager",
                               methodName, 61, 0);
        }

        // Clear out the initialization status message so that the status bar
        // in the Traveler console goes blank.
        MainTaskUtil.setInitializationStatusMessage(null, true);

        // Register a dispatch alarm to check whether the HTTP task is loaded.
        WallClock.getInstance().addAlarm(HttpTaskManager.ALARM_NAME,
                                         1,
                                         this);

        if (XLog.isLoggable(XLog.FINEST)) {
            String methodName = "startup";     
            XLog.zIMPLexiting("com.pelrara.sync.admin", "HttpTaskManager",
                              methodName, 64, 0);
        }
    } // startup


    /**
     * Shut down the HttpTaskManager.
     *
     * @param   msTimeToWait    maximum number of milliseconds to wait before
     *                          returning to the caller.
     * @throws  none.
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            String methodName = "shutdown";
            XLog.zIMPLentering("com.pelrara.sync.admin", "HttpTaskManager",
                               methodName, 76, 0,
                               "Wait up to " + msTimeToWait + "ms");
        }

        // compute in case of timeout
        long timeStart = System.currentTimeMillis();

        if (XLog.isLoggable(XLog.FINEST)) {
            String methodName = "shutdown";
            XLog.zIMPLexiting("com.pelrara.sync.admin", "HttpTaskManager",
                              methodName, 78, 0,
                              "Wait up to " + msTimeToWait + "ms",
                              "Elapsed time: "
                              + (System.currentTimeMillis() - timeStart)
                              + "ms");
        }

    } // shutdown


    /*
     * Method required by the WallClock.Alarmable interface.
     *
     * @param   none.
     * @return  none.
     * @throws  none.
     */
    @Override
    public void alarmCallback() {

        // check for the dispatcher being told to shut down now.
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                String methodName = "alarmCallback";
                XLog.zIMPLfinest("com.pelrara.sync.admin", "HttpTaskManager",
                                 methodName, 87, 0, 
                                 "Quit has been requested, so this alarm is "
                                 + "being aborted. State=" + state);
            }
            return;
        }

        this.alarmCallbackImpl();

    } // alarmCallback


    /*
     * Implementation of WallClock.Alarmable interface callback.  This method
     * manages the loading, restarting and quitting of HTTP.
     */
    private void alarmCallbackImpl() {
        if (XLog.isLoggable(XLog.FINEST)) {
            String methodName = "alarmCallbackImpl";
            XLog.zIMPLentering("com.pelrara.sync.admin", "HttpTaskManager",
                               methodName, 96, 0, 
                               "state=" + state,
                               (0L == timeLoadRequested
                                    ? "no load requested"
                                    : ("load requested "
                                       + (System.currentTimeMillis()
                                          - timeLoadRequested)
                                       + "ms ago")),
                               (0L == timeRestartRequested
                                    ? "no restart requested"
                                    : ("restart requested "
                                       + (System.currentTimeMillis()
                                          - timeRestartRequested)
                                       + "ms ago")),
                               (0L == timeQuitRequested
                                    ? "no quit requested"
                                    : ("quit requested "
                                       + (System.currentTimeMillis()
                                          - timeQuitRequested)
                                       + "ms ago")));
        }

        // true if HTTP is running.
        boolean isHttpRunning = (TaskState.LOADED == state);

        // The finally block always re-arms the alarm, even if a handler throws, so polling
        // continues until the WallClock shuts down.
        try {
            // Get the real-world state of HTTP.  If the state of HTTP has
            // changed to Loaded or Unloaded outside the control of Traveler,
            // then change Traveler's internal state value to reflect the real
            // state of HTTP.
            isHttpRunning = isHttpRunning(true);
            // The probe result overrides the internal state only for the two settled states;
            // LOADING, QUITTING and RESTARTING are left to their handlers, which compare against
            // the probe themselves.
            if (!isHttpRunning && TaskState.LOADED == state) {
                if (XLog.isLoggable(XLog.FINE)) {
                    String methodName = "alarmCallbackImpl";
                    XLog.zIMPLfine("com.pelrara.sync.admin", "HttpTaskManager",
                                   methodName, 115, 0, 
                                   "HTTP was quit outside of Traveler");
                }
                // Clearing the quit timestamp here keeps handleState_Quit from treating a quit
                // that Traveler never issued as an outstanding request.
                state = TaskState.QUIT;
                timeQuitRequested = 0L;
            }
            else if (isHttpRunning && TaskState.QUIT == state) {
                if (XLog.isLoggable(XLog.FINE)) {
                    String methodName = "alarmCallbackImpl";
                    XLog.zIMPLfine("com.pelrara.sync.admin", "HttpTaskManager",
                                   methodName, 121, 0, 
                                   "HTTP was loaded outside of Traveler");
                }
                // Any pending load is dropped because HTTP is already up, so handleState_Loaded
                // starts from a clean load timestamp.
                state = TaskState.LOADED;
                timeLoadRequested = 0L;
            }

            switch (state) {
                case LOADING:
                    this.handleState_Loading(isHttpRunning);
                    break;
                case LOADED:
                    this.handleState_Loaded();
                    break;
                case QUITTING:
                    this.handleState_Quitting(isHttpRunning);
                    break;
                case QUIT:
                    this.handleState_Quit();
                    break;
                case RESTARTING:
                    this.handleState_Restarting(isHttpRunning);
                    break;
                default:
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        String methodName = "alarmCallbackImpl";
                        XLog.zIMPLerror("com.pelrara.sync.admin",
                                        "HttpTaskManager", methodName,
                                        156, 0, 
                                        "Unknown state: " + state);
                    }
                    break;
            } // state switch
        }
        finally {
            // re-register the alarm unless we are shutting down.
            if (!WallClock.getInstance().isShutdown()) {
                // The poll interval depends on the probed state, not on the internal one, so a
                // just-issued LOAD is rechecked at the not-loaded rate until HTTP actually
                // answers.
                WallClock.getInstance().addAlarm(
                    HttpTaskManager.ALARM_NAME,
                    (isHttpRunning
                        ? Configuration.NTS_HTTP_TASK_MANAGER_INTERVAL_LOADED.getInt()
                        : Configuration.NTS_HTTP_TASK_MANAGER_INTERVAL_NOT_LOADED.getInt()),
                    this);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                String methodName = "alarmCallbackImpl";
                XLog.zIMPLexiting("com.pelrara.sync.admin", "HttpTaskManager",
                                  methodName, 172, 0, 
                                  "state=" + state,
                                  "isHttpRunning=" + isHttpRunning);
            } // debug tracing
        } // finally
    } // alarmCallbackImpl

    @Override
    public void alarmShutdown() {
    } // alarmShutdown
    public TaskState getState() {
        return this.state;
    } // getState
    public void setState(TaskState _state) {
        this.state = _state;
    } // setState


    //
    // state handlers
    //


    /*
     * Handles the TaskState.LOADING state.  Once HTTP is running, it
     * transitions to the LOADED state.  Otherwise the load command is
     * reissued when the configured reissue interval has passed.
     */
    private void handleState_Loading(boolean isHttpRunning) {
        if (isHttpRunning) {
            timeLoadRequested = 0L;
            state = TaskState.LOADED;
        } else if ((Configuration.NTS_HTTP_TASK_MANAGER_INTERVAL_REISSUE.getInt() * 1000L) < (System.currentTimeMillis() - timeLoadRequested)) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Loading";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 202, 0, 
                               "reissuing the load command after "
                               + (System.currentTimeMillis() - timeLoadRequested)
                               + "ms");
            } // debug tracing

            // Generate an NTS_ADMN_116 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_116"));

            try {
                this.sendConsoleCommand("LOAD HTTP");
                // The timestamp is refreshed only after a successful send, so a failed send is
                // retried on the next alarm rather than after a full reissue interval.
                timeLoadRequested = System.currentTimeMillis();
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Loading";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 211, 0, 
                                   "Error loading HTTP task", e);
                }
                // do nothing
            }
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Loading";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 216, 0, 
                               "still not loaded after "
                               + (System.currentTimeMillis() - timeLoadRequested)
                               + "ms");
            }
        }
    } // handleState_Loading


    /*
     * Handles the TaskState.LOADED state.  This examines the currently
     * outstanding requests for restarting or quitting HTTP and issues the
     * appropriate command.  A restart request takes precedence over a quit
     * request.
     */
    private void handleState_Loaded() {
        // A LOADED state means any earlier load request is satisfied.
        if (0L != timeLoadRequested) {
            timeLoadRequested = 0L;
        }

        // check for a restart request.
        if (0L != timeRestartRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Loaded";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 230, 0, 
                               "issuing the restart command after "
                               + (System.currentTimeMillis() - timeRestartRequested)
                               + "ms");
            } // debug tracing

            // Generate an NTS_ADMN_107 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_107"));

            try {
                // The state is changed before sending so that a failure can be rolled back in the
                // catch; the restart timestamp stays set, so the restart is attempted again on the
                // next alarm.
                state = TaskState.RESTARTING;

                this.sendConsoleCommand("RESTART TASK HTTP");
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Loaded";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 239, 0, 
                                   "Error restarting HTTP task", e);
                }

                // unable to restart.
                state = TaskState.LOADED;
            }
        }

        // check for a quit request.
        else if (0L != timeQuitRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Loaded";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 245, 0, 
                               "issuing the quit command after "
                               + (System.currentTimeMillis() - timeQuitRequested)
                               + "ms");
            } // debug tracing

            // Generate an NTS_ADMN_117 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_117"));

            try {
                // On a failed send the state returns to LOADED with the quit timestamp still set,
                // so the quit is retried on the next alarm.
                state = TaskState.QUITTING;

                this.sendConsoleCommand("TELL HTTP QUIT");
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Loaded";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 254, 0, 
                                   "Error quitting HTTP task", e);
                }
                // unable to quit.
                state = TaskState.LOADED;
            }
        }
    } // handleState_Loaded


    /*
     * Handles the TaskState.QUITTING state.
     */
    private void handleState_Quitting(boolean isHttpRunning) {
        if (!isHttpRunning) {
            timeQuitRequested = 0L;
            state = TaskState.QUIT;
        } else if ((Configuration.NTS_HTTP_TASK_MANAGER_INTERVAL_REISSUE.getInt() * 1000L) < (System.currentTimeMillis() - timeQuitRequested)) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Quitting";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 270, 0, 
                               "reissuing the quit command after "
                               + (System.currentTimeMillis() - timeQuitRequested)
                               + "ms");
            } // debug tracing

            // Generate an NTS_ADMN_117 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_117"));

            try {
                this.sendConsoleCommand("TELL HTTP QUIT");
                timeQuitRequested = System.currentTimeMillis();
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Quitting";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 279, 0, 
                                   "Error quitting HTTP task", e);
                }
                // do nothing
            }
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Quitting";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 284, 0, 
                               "still not quit after "
                               + (System.currentTimeMillis() - timeQuitRequested)
                               + "ms");
            }
        }
    } // handleState_Quitting


    /*
     * Handles the TaskState.QUIT state.  Checks to see if there is a
     * load, restart, or quit request outstanding and takes appropriate action.
     *
     * A quit request is cleared; a restart request is converted into a load
     * request or cleared.
     */
    private void handleState_Quit() {
        // In QUIT a pending quit is already satisfied, so it is cleared before restart and load
        // are considered.
        if (0L != timeQuitRequested) {
            // Quit accomplished.
            timeQuitRequested = 0L;
        }

        // Check for a restart.
        if (0L != timeRestartRequested) {
            if (0L == timeLoadRequested) {
                // treat the restart as a load.
                if (XLog.isLoggable(XLog.FINE)) {
                    String methodName = "handleState_Quit";
                    XLog.zIMPLfine("com.pelrara.sync.admin", "HttpTaskManager",
                                   methodName, 301, 0, 
                                   "Converting a restart request into a load "
                                   + "request because HTTP is not running");
                }
                // The restart's original timestamp is reused so the elapsed time logged for the
                // load covers the whole wait since the restart was asked for.
                timeLoadRequested = timeRestartRequested;
            } else {
                // there already is a load request pending.  the restart is
                // ignored.
                if (XLog.isLoggable(XLog.FINE)) {
                    String methodName = "handleState_Quit";
                    XLog.zIMPLfine("com.pelrara.sync.admin", "HttpTaskManager",
                                   methodName, 306, 0, 
                                   "Clearing a restart request in favor of the "
                                   + "existing load request because HTTP is "
                                   + "not running");
                }
            }
            // The restart is always cleared here, because a restart of a stopped task is either
            // handled by the load or made redundant by it.
            timeRestartRequested = 0L;
        }

        // Check for a load request.
        if (0L != timeLoadRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Quit";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 314, 0, 
                               "issuing the load command after "
                               + (System.currentTimeMillis() - timeLoadRequested)
                               + "ms");
            }

            // Generate an NTS_ADMN_116 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_116"));

            // Issue the load command.
            try {
                // On failure the state goes back to QUIT with timeLoadRequested still set, so the
                // load is retried on every following alarm.
                state = TaskState.LOADING;

                this.sendConsoleCommand("LOAD HTTP");
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Quit";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 323, 0, 
                                   "Error loading HTTP task", e);
                }
                // unable to load.
                state = TaskState.QUIT;
            }
        }
    } // handleState_Quit


    /*
     * Handle the TaskState.RESTARTING state.
     */
    private void handleState_Restarting(boolean isHttpRunning) {
        if (isHttpRunning) {
            timeRestartRequested = 0L;
            state = TaskState.LOADED;
        } else if ((Configuration.NTS_HTTP_TASK_MANAGER_INTERVAL_REISSUE.getInt() * 1000L) < (System.currentTimeMillis() - timeRestartRequested)) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Restarting";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 341, 0, 
                               "reissuing the restart command after "
                               + (System.currentTimeMillis() - timeRestartRequested)
                               + "ms");
            }

            // Generate an NTS_ADMN_107 message in the Traveler console window.
            MainTask.getInstance().consoleMessage(
                MsgResource.getMessage("NTS_ADMN_107"));

            try {
                this.sendConsoleCommand("RESTART TASK HTTP");
                timeRestartRequested = System.currentTimeMillis();
            } catch (Exception e) { // NotesException
                if (XLog.isLoggable(XLog.WARNING)) {
                    String methodName = "handleState_Restarting";
                    XLog.zIMPLwarning("com.pelrara.sync.admin",
                                   "HttpTaskManager", methodName, 350, 0, 
                                   "Error restarting HTTP task", e);
                }
                // do nothing
            }
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "handleState_Restarting";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 355, 0, 
                               "still not restarted after "
                               + (System.currentTimeMillis() - timeRestartRequested)
                               + "ms");
            }
        }
    } // handleState_Restarting


    //
    // public API
    //


    /**
     * Tells the HTTP task manager that HTTP needs to be loaded.  The actual
     * time at which the load command is sent may not happen immediately.
     */
    public void setLoadNeeded() {
        // A zero timestamp means no request is pending; a repeat call keeps the first timestamp,
        // so reissue timing is not pushed back.
        if (0L != timeLoadRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "setLoadNeeded";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 363, 0, 
                               "load was already requested "
                               + (System.currentTimeMillis() - timeLoadRequested)
                               + "ms ago");
            }
            return;
        }

        // set the current time
        timeLoadRequested = System.currentTimeMillis();

        // register alarm
        WallClock.getInstance().replaceAlarm(HttpTaskManager.ALARM_NAME,
                                             0L,
                                             this);
    } // setLoadNeeded


    /**
     * Tells the HTTP task manager that HTTP needs to be restarted.  The actual
     * time at which the restart command is sent may not happen immediately.
     */
    public void setRestartNeeded() {
        if (0L != timeRestartRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "setRestartNeeded";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 375, 0, 
                               "restart was already requested "
                               + (System.currentTimeMillis() - timeRestartRequested)
                               + "ms ago");
            }
            return;
        }

        // set the current time
        timeRestartRequested = System.currentTimeMillis();

        // register alarm
        WallClock.getInstance().replaceAlarm(HttpTaskManager.ALARM_NAME,
                                             0L,
                                             this);
    } // setRestartNeeded


    /**
     * Tells the HTTP task manager that HTTP needs to be quit.  The actual time
     * at which the quit command is sent may not happen immediately.
     */
    public void setQuitNeeded() {
        if (0L != timeQuitRequested) {
            if (XLog.isLoggable(XLog.FINE)) {
                String methodName = "setQuitNeeded";
                XLog.zIMPLfine("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 387, 0, 
                               "quit was already requested "
                               + (System.currentTimeMillis() - timeQuitRequested)
                               + "ms ago");
            }
            return;
        }

        // set the current time
        timeQuitRequested = System.currentTimeMillis();

        // handle it now if the wall clock is shut down, otherwise register alarm
        if (WallClock.getInstance().isShutdown()) {
            this.alarmCallbackImpl();
        }
        else {
            WallClock.getInstance().replaceAlarm(HttpTaskManager.ALARM_NAME,
                                             0L,
                                             this);
        }
    } // setQuitNeeded


    /**
     * Returns true if HTTP is running.
     *
     * @param   isRefreshState  if true, a MessageQueue is used to find the
     *                          real HTTP server state.  If false, the internal
     *                          state variable of the HttpTaskManager is used.
     * @return  true if HTTP is running; false otherwise.
     * @throws  none.
     */
    public boolean isHttpRunning(boolean isRefreshState) {
        if (isRefreshState) {
            // A refresh probes the HTTP message queue; without one the cached state is returned,
            // which can be stale if HTTP changed outside Traveler.
            return (TaskState.LOADED == this.getHttpState());
        }
        return (TaskState.LOADED == state);
    }
    /**
     * Only LOADED or QUIT is ever returned; any error while probing counts as not running.
     */
    private TaskState getHttpState() {
        if (MainTaskUtil.runningJunit) {
            return TaskState.LOADED;
        }

        try {
            // try to open the HTTP task's message queue
            MessageQueue httpQueue = new MessageQueue();
            // A zero return from open on the HTTP queue is taken to mean HTTP is running.
            if (0 == httpQueue.open("MQ$HTTP", MainTaskUtil.MQ_OPEN_DO_NOT_CREATE)) {
                // HTTP is running
                httpQueue.close(0);
                return TaskState.LOADED;
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.WARNING)) {
                String methodName = "getHttpState";
                XLog.zIMPLwarning("com.pelrara.sync.admin",
                               "HttpTaskManager", methodName, 436, 0, 
                               "Error checking whether HTTP task is loaded or not", e);
            }
            // do nothing
        }

        return TaskState.QUIT;
    } // getHttpState


    // 
    // private helpers
    // 


    /*
     * Send a console command to the domino server.
     *
     * @param   cmd     console command string.
     * @return  none.
     * @throws  NotesException   if the command could not be sent.
     */
    private void sendConsoleCommand(String cmd)
        throws NotesException {

        DominoServer server = new DominoServer(null/*use local server*/);
        // CRLF is put before the command when it is sent to the local server.
        server.sendConsoleCommand(ISyncConstants.CRLF + cmd);
    } // sendConsoleCommand

} // HttpTaskManager
