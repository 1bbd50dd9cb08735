/*
 * Unchecked exception for a session that cannot be found, carrying a flag that says whether it has
 * already been logged; the flag can be changed later through the IAlreadyLogged methods.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.util.IAlreadyLogged;

public class SessionNotFoundException extends RuntimeException implements IAlreadyLogged {
    /**
     * The serialVersionUID for this Exception.
     */
    private static final long serialVersionUID = -3661832486171502271L;

    private boolean alreadyLogged = false;

    /**
     * Create a SessionNotFoundException.
     */
    public SessionNotFoundException() {
        super();
    }

    public SessionNotFoundException(String message) {
        super(message);
    }

    /**
     * When the cause implements IAlreadyLogged, this constructor takes over the cause's flag.
     * Other causes, and the shorter constructors, leave the flag false.
     */
    public SessionNotFoundException(String message, Throwable throwable) {
        super(message, throwable);

        if (throwable instanceof IAlreadyLogged) {
            alreadyLogged = ((IAlreadyLogged) throwable).isAlreadyLogged();
        }
    }

    @Override
    public void setAlreadyLogged(boolean _alreadyLogged) {
        this.alreadyLogged = _alreadyLogged;
    }

    @Override
    public boolean isAlreadyLogged() {
        return this.alreadyLogged;
    }
}
