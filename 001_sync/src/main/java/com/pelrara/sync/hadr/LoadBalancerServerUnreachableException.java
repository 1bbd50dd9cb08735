package com.pelrara.sync.hadr;

/**
 * A wrapper object to send back the last exception received to the caller with
 * a simple error message.
 */
public class LoadBalancerServerUnreachableException extends Exception {

    /**
     * Fixed serial id keeps serialized instances compatible between servers.
     */
    private static final long serialVersionUID = 2476166606626822067L;

    /**
     * Constructs a new <code>LoadBalancerServerUnreachableException</code> with <code>null</code> as its error detail message.
     */
    public LoadBalancerServerUnreachableException() {
        super();
    }

    /**
     * The cause carries the last exception received while trying to reach the server.
     */
    public LoadBalancerServerUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoadBalancerServerUnreachableException(String message) {
        super(message);
    }

    public LoadBalancerServerUnreachableException(Throwable cause) {
        super(cause);
    }

}
