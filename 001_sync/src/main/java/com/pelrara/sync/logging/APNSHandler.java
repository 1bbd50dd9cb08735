package com.pelrara.sync.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * APNS message logging handler class
 * 
 */
public class APNSHandler extends Handler {
    /**
     * Close the log.
     */
    @Override
    public void close() {
    }

    /**
     * Flush the log.
     */
    @Override
    public void flush() {
    }

    /**
     * Publish log messages.
     * 
     * @param record
     *            the log record
     */
    @Override
    public void publish(LogRecord record) {
        // strip leading package name
        String className = record.getSourceClassName();
        // Keeps only the simple class name, for example "a.b.Feedback" becomes "Feedback"; a name
        // with no dot is used as it is.
        int indexDot = className.lastIndexOf('.');
        if (-1 != indexDot) {
            className = className.substring(indexDot+1);
        }
        // log the record
        XLog.doLog(
                record.getLevel(),
                "com.notnoop.apns.internal",
                className,
                record.getSourceMethodName(),
                0, 
                0, 
                record.getMessage(),
                null,
                record.getThrown());
    }
}
