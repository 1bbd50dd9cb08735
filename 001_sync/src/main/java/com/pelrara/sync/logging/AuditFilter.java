package com.pelrara.sync.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * The filter of the audit handlers (audit log file and audit NSF).
 */
public class AuditFilter implements Filter {

    public AuditFilter() {
    }

    /**
     * Only the record's class is checked. Level and message play no part.
     */
    public boolean isLoggable(LogRecord record) {
        // Passes only audit records. Plain usage records, which UsageFilter passes, are rejected.
        return (record instanceof XLogAuditRecord);
    }

}
