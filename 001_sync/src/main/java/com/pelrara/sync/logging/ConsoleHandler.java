package com.pelrara.sync.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Prints log records to the standard output of the process (travelerUtil's console, where
 * XLogManagerProperties.setConsoleLevel adds this handler). Unlike AddinConsoleHandler it does
 * not go through the Domino server console.
 */
public class ConsoleHandler extends Handler {

    /**
     * Constructor. Configures the handler; without settings the level is INFO.
     */
    public ConsoleHandler() {
        this(Level.INFO);
    }

    ConsoleHandler(Level defaultLevel) {
        configure(defaultLevel);
    }

    // Initializing the level, filter, and formatter from properties
    // keyed by this handler's class name
    private void configure(Level defaultLevel) {
        String cname = getClass().getName();
        // The keys use the runtime class name, so a subclass reads its own properties.
        setLevel(LogManagerUtils.getLevelProperty(cname + ".level", defaultLevel));
        setFilter(LogManagerUtils.getFilterProperty(cname + ".filter", null));
        setFormatter(LogManagerUtils.getFormatterProperty(cname + ".formatter", new SimpleFormatter()));
    }

    /**
     * The stream is looked up on every use, so a stream the process swaps in later is used.
     */
    protected PrintStream getStream() {
        return System.out;
    }

    /**
     * Prints a record that passes the level and filter. The formatters end each record with its
     * own line end, so nothing is added.
     */
    public void publish(LogRecord record) {
        try {
            if (isLoggable(record)) {
                String text = getFormatter().format(record);
                PrintStream out = getStream();
                // Locking the stream keeps this record's print and flush together when other
                // threads write to the same stream.
                synchronized (out) {
                    out.print(text);
                    out.flush();
                }
            }
        } catch (Exception ex) {
            // ignore the exception. stop the endless loop.( logging error during logging ... )
        }
    }

    public void flush() {
        // This flushes the current stream, which may not be the one a record was printed to.
        getStream().flush();
    }

    /**
     * The process's stream stays open: closing the handler only flushes it.
     */
    public void close() throws SecurityException {
        flush();
    }
}
