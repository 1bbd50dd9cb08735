package com.pelrara.sync.logging;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Prints log records to the standard error stream of the process. XLogManager adds it whenever the
 * NSF handlers are not allowed (travelerUtil), so that errors still have an output; without
 * settings the level is WARNING.
 */
public class ErrorConsoleHandler extends ConsoleHandler {

    /**
     * Passes WARNING to ConsoleHandler as the level used when no setting is given.
     */
    public ErrorConsoleHandler() {
        super(Level.WARNING);
    }

    @Override
    protected PrintStream getStream() {
        return System.err;
    }
}
