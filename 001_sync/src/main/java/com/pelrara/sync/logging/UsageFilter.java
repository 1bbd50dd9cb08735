/*
 * Passes only usage records and rejects every other LogRecord, so a handler using this filter logs
 * usage alone.
 */
package com.pelrara.sync.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class UsageFilter implements Filter {

    public UsageFilter() {
    }

    public boolean isLoggable(LogRecord record) {
        return (record instanceof XLogUsageRecord);
    }

}
