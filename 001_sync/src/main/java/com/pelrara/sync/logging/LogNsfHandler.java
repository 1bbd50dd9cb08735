package com.pelrara.sync.logging;

import com.pelrara.sync.admin.MainTask;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes log records to the Domino server log (log.nsf), which also shows them on the server
 * console. AddinConsoleHandler does the same for the console alone.
 */
public class LogNsfHandler extends Handler {

    private boolean silentMode = false;
    private final Formatter formatter;

    /**
     * Constructor. Configures the handler and keeps its formatter.
     */
    public LogNsfHandler() {
        this.configure();
        // Read after configure, so it holds the configured formatter. A later setFormatter call
        // does not change what publish uses.
        this.formatter = getFormatter();
    }

    // Initializing the level, filter, and formatter from properties
    // keyed by this handler's class name
    private void configure() {
        String cname = getClass().getName();
        // When no properties are set, the level is WARNING and the formatter is a new
        // LogNsfFormatter.
        setLevel(LogManagerUtils.getLevelProperty(cname + ".level", Level.WARNING));
        // There is no filter by default, so only the level decides.
        setFilter(LogManagerUtils.getFilterProperty(cname + ".filter", null));
        setFormatter(LogManagerUtils.getFormatterProperty(cname + ".formatter", new LogNsfFormatter()));
    }

    /**
     * Silent mode stops writing to the server log; records are still filtered.
     */
    public void setSilentMode(boolean _silentMode) {
        this.silentMode = _silentMode;
    }

    /**
     * Nothing to close.
     */
    public void close() throws SecurityException {
    }

    /**
     * Nothing to flush: each record is written when published.
     */
    public void flush() {
    }

    /**
     * Writes an XLogRecord that passes the level and filter to the server log.
     */
    public void publish(LogRecord record) {
        try {
            // Only XLogRecords are written; a plain LogRecord is dropped even when its level
            // passes.
            if ((record instanceof XLogRecord) && isLoggable(record) && !silentMode) {
                // Not through XLog again (useXLog false), so logging can't loop back here.
                MainTask.getInstance().consolePrintLine(this.formatter.format(record), false, true);
            }
        } catch (Exception ex) {
            // ignore the exception. stop the endless loop.( logging error during logging ... )
        }
    }
}
