package com.pelrara.sync.caf.admin;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.caf.devcap.DeviceCapabilitiesWrapper;
import com.pelrara.sync.dca.BackEndManager;
import com.pelrara.sync.dca.BackEndMonitor;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.MsgResource;

/**
 * The caf component administration class. This class is used to issue commands to caf components.
 *
 *
 */
public final class CAFAdmin
// < semantics >
// Singleton Administration CAF control
// < /semantics >
    implements IESMComponentTypes {

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static CAFAdmin instanceSelf = new CAFAdmin();

    /**
     * Method to get reference to the (static) CAFAdmin class
     *
     * @return reference to the CAFAdmin singleton object
     */
    // { returns }
    // the reference to the CAFAdmin singleton object
    public static CAFAdmin getInstance() {

        return instanceSelf;
    }

    private CAFAdmin () {

    }
    // < action >
    // Shutdown all CAF components. Note the use of the static shutdown methods for the class components.
    // Each component must know how to gracefully shutdown the component parts.
    // < /action >

    /**
     * Method to shutdown all CAF-related components.
     *
     * @param msTimeToWait long maximum time to wait in milliseconds
     */
    public void shutdownCAF(long msTimeToWait) {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.caf.admin", "CAFAdmin", "shutdownCAF", 79, 0,
                    "Wait up to " + msTimeToWait + "ms");
        }
        // The start time lets the second shutdown phase get only what is left of the overall
        // budget.
        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;
        try {
            // Device capabilities get at most half the budget; for example, with 10000 ms it may
            // take up to 5000 ms.
            DeviceCapabilitiesWrapper.getInstance().shutdown(timeRemaining/2); //wait up to 1/2 timeout for device capabilities
            // The remainder is measured, not assumed: if that step took 7000 of 10000 ms, 3000 ms
            // is left. A slow step can make this zero or negative.
            timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);

            // Steps run in sequence inside one try, so an exception here skips the back end and
            // content manager shutdowns.
            AuthWrapper.shutdown();
            BackEndManager.getInstance().shutdown(timeRemaining);
            ContentManager.shutdown();
        }
        // < pitfall condition = "Errors in shutdown." >
        // /pitfall>
        catch (Exception ex) {
            String msg = MsgResource.getMessage("ESM_CADM_004", "CAF", ex.toString());
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.admin", "CAFAdmin", "shutdownCAF", 107, 0, msg, ex);
            }
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.caf.admin", "CAFAdmin", "shutdownCAF", 111, 0,
                        "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
                        + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
    }
    // < action >
    // Start all CAF components. Let each of the components startup() methods handle the dependencies for
    // the individual component.
    //
    // Note that start CAF can throw ComponentNotStartedException, so we catch potential exceptions
    // from the components startup() methods and throw the exception
    // < /action >

    /**
     * Method to startup all CAF-related components.
     */
    public void startCAF()
        throws com.pelrara.sync.util.ComponentNotStartedException {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.caf.admin", "CAFAdmin", "startCAF", 126, 0);
        }
        try {
            // The status message is reset before any component starts.
            MainTaskUtil.setInitializationStatusMessage(null, true);

            // The content manager starts first and the back end manager next; shutdown runs in
            // roughly the reverse order.
            ContentManager.startup();
            BackEndManager.getInstance().startup();

            // the monitor is started after the components it watches
            BackEndMonitor.getInstance().startup();

            AuthWrapper.startup();

            DeviceCapabilitiesWrapper.getInstance().startup();
        }
        // < pitfall condition = "Component start failure." >
        // Throw ComponentNotStartedException
        // < /pitfall >
        catch (Exception ex) {
            String msg = MsgResource.getMessage("ESM_CADM_003", "CAF", ex.toString());
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.admin", "CAFAdmin", "startCAF", 145, 0, msg, ex);
            }
            // Any startup failure, checked or unchecked, reaches the caller as
            // ComponentNotStartedException, with the original failure kept as its cause.
            ComponentNotStartedException compNotStartedEx = new ComponentNotStartedException();
            compNotStartedEx.initCause(ex);
            throw compNotStartedEx;
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.caf.admin", "CAFAdmin", "startCAF", 152, 0);
            }
        }
    }

} // end public class CAFAdmin
