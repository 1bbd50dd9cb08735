package com.pelrara.sync.hadr;

/**
 * Exception object used in Load Balancing to indicate that the request cannot
 * be serviced by this server, so either it is invalid, or this server cannot
 * handle this type of request at this time.
 */
public class LoadBalancerUnserviceableRequestException extends Exception {

    /**
     * Fixed serial id keeps serialized instances compatible between servers.
     */
    private static final long serialVersionUID = -8219273441746089139L;

    /**
     * Constructs a new <code>LoadBalancerUnserviceableRequestException</code> with <code>null</code> as its error detail message.
     */
    public LoadBalancerUnserviceableRequestException() {
        super();
    }

    /**
     * Use when the request is invalid or this server cannot take that type of request now.
     */
    public LoadBalancerUnserviceableRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoadBalancerUnserviceableRequestException(String message) {
        super(message);
    }

    public LoadBalancerUnserviceableRequestException(Throwable cause) {
        super(cause);
    }

}
