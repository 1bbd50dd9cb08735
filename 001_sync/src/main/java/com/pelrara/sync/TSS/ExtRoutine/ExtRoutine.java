package com.pelrara.sync.TSS.ExtRoutine;

import com.pelrara.sync.TSS.Util.UnrecoverableError;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Map;

/**
 * Every caller shares one configured implementation; subclasses supply authentication, logout
 * notification and device hooks.
 */
public abstract class ExtRoutine {

    /**
     * provides singleton instance of the external routine object
     */

    private static ExtRoutine s_instance = null;

    static {

        // The implementation class is named by configuration and must have a public no-arg
        // constructor; any failure here aborts class loading with an UnrecoverableError.
        try {
            String className = Configuration.NTS_TSS_EXTERNAL_ROUTINE_PATH.getString();
            Class<?> extRoutine = Class.forName(className);
            s_instance = (ExtRoutine) extRoutine.newInstance();
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine",
						"ExtRoutine", "<init>", 50, 0,
						"Error in processing external routine " + e.getMessage(), e);
            throw new UnrecoverableError("Error in processing external routine " + e.getMessage(), e);
        }

        // setup runs once, during static initialization, before any caller can reach get(); an
        // ExtRoutineException from it is also fatal.
        try {
            s_instance.setup();
        } catch (ExtRoutineException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine", "ExtRoutine",
						"<init>", 59, 0, "ERROR: cannot initialize external routine " + e.getMessage(), e);
			}
			throw new UnrecoverableError("ERROR: cannot initialize external routine " + e.getMessage(), e);
        }
    }

    /**
     * Never returns null once the class has loaded, since a failed load throws instead of leaving
     * the instance unset.
     */
    public final static ExtRoutine get() {
        return s_instance;
    }

    /***
     * This should do whatever is required to initialize the class
     * 
     * @throws ExtRoutineException
     */
    public abstract void setup() throws ExtRoutineException;

    /***
     * Builds an information string describing the current HTTP servlet request.
     * 
     * @param userAgent User-Agent header
     * @param remoteAddr remote address (IP address) of HTTP client
     * @param xSyncOrigUri sync originator of the request
     * @param command command, if it has been determined already.
     * @param collectionId collection id, if it has been determined already.
     * @param syncKey sync key, if it has been determined already.
     * @param requestHasLogin whether the current request is a login request
     * @param requestHasLogout whether the current request is a logout request
     * @return the information string
     */
    public abstract String getHTTPServletInfo(String userAgent, String remoteAddr,
        String xSyncOrigUri, String command, String collectionId, String syncKey,
        boolean requestHasLogin, boolean requestHasLogout);

    /**
     * Validates the given login info.
     * 
     * @param validateLoginInfo
     * @return AuthenticationInfo
     * @throws ExtRoutineException
     * @see AuthenticationInfo
     */
    public abstract AuthenticationInfo validateLogin(ValidateLoginInfo validateLoginInfo)
        throws ExtRoutineException;

    /**
     * 
     * This function is called when a user session is closed. Information is contained in passed
     * sclInfo
     * 
     * @param sclInfo
     * @throws ExtRoutineException
     * @see SessionCloseInfo
     */
    public abstract void notifyLogout(SessionCloseInfo sclInfo) throws ExtRoutineException;

    /**
     * Called when server is initializing a worker thread.
     */
    public void workerThreadStarted() {
        // Default only logs at FINEST; subclasses may override to prepare per-thread state.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.ExtRoutine", "ExtRoutine", "workerThreadStarted", 120, 0, "worker Thread Started "
                + Thread.currentThread().toString());
        }
    }

    /**
     * Called when TSS server is started.
     */
    public abstract void serverStarted();

    /**
     * Records the device's maximum object size for the given session.
     */
    public abstract void setDeviceMaxObjectSize(String sessionId, long maxObj);

    /**
     * This function is called to set Extended Device Information for the device.
     * 
     * @param sessionId
     * @param extendedDeviceInfo
     */
    public abstract void setDeviceInformation(String sessionId,
        Map<String, Object> extendedDeviceInfo);
}
