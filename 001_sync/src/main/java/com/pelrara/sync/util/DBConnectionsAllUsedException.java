/*
 * A PersistenceException subtype, so catch blocks for PersistenceException also receive it; each
 * of the four constructors hands its message and cause straight to the matching superclass
 * constructor.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.db.PersistenceException;

public class DBConnectionsAllUsedException extends PersistenceException {
    private static final long serialVersionUID = -956161465455636822L;

    public DBConnectionsAllUsedException() {
    }

    public DBConnectionsAllUsedException(String message) {
        super(message);
    }

    public DBConnectionsAllUsedException(Throwable cause) {
        super(cause);
    }

    public DBConnectionsAllUsedException(String message, Throwable cause) {
        super(message, cause);
    }
}
