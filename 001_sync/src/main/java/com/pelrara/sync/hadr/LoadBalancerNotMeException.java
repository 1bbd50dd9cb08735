package com.pelrara.sync.hadr;

/**
 * Object to return back from load balancing servlet that a client will catch
 * and then need to respond to by re-binding to the given host.
 * 
 * Also send reason it failed (not monitor, monitor has wrong AI).
 */
public class LoadBalancerNotMeException extends Exception {

    /**
     * Fixed serial id keeps serialized instances compatible across server versions.
     */
    private static final long serialVersionUID = -5728089858291268311L;

    
    private long currentMonitorLID = 0;
    /**
     * Defaults of 0 and -300 remain when the no-argument constructor is used and the setters are
     * not called.
     */
    private long currentMonitorAI = -300;
    private String currentMonitorName = null;
    private String currentMonitorHostName = null;
    
    /**
     * Constructs a new <code>LoadBalancerNotMeException</code> with <code>null</code> as its error detail message.
     */
    public LoadBalancerNotMeException() {
        super();
    }

    /**
     * The fields describe the current monitor the client should re-bind to, along with the reason
     * in the message.
     */
    public LoadBalancerNotMeException(String message, long _currentMonitorLID, long _currentMonitorAI, String _currentMonitorName, String _currentMonitorHostName) {
        super(message);
        currentMonitorLID = _currentMonitorLID;
        currentMonitorAI = _currentMonitorAI;
        currentMonitorName = _currentMonitorName;
        currentMonitorHostName = _currentMonitorHostName;
    }

    public long getCurrentMonitorLID() {
        return currentMonitorLID;
    }

    public void setCurrentMonitorLID(long currentMonitorLID) {
        this.currentMonitorLID = currentMonitorLID;
    }

    public long getCurrentMonitorAI() {
        return currentMonitorAI;
    }

    public void setCurrentMonitorAI(long currentMonitorAI) {
        this.currentMonitorAI = currentMonitorAI;
    }

    public String getCurrentMonitorName() {
        return currentMonitorName;
    }

    public void setCurrentMonitorName(String currentMonitorName) {
        this.currentMonitorName = currentMonitorName;
    }

    public String getCurrentMonitorHostName() {
        return currentMonitorHostName;
    }

    public void setCurrentMonitorHostName(String currentMonitorHostName) {
        this.currentMonitorHostName = currentMonitorHostName;
    }

}
