package com.pelrara.sync.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * The filter of the activity log: applies the package filter that "tell traveler log filter"
 * keeps in XLogManager (the PackageFilter setting). An empty package filter passes every record.
 */
public class PackageFilter implements Filter {

    public PackageFilter() {
    }

    public boolean isLoggable(LogRecord record) {
        // Only a record that names its source package is tested; usage and audit records, and
        // records of other loggers, carry no package and always pass.
        if (record instanceof XLogRecord) {
            String sourcePackage = ((XLogRecord) record).getSourcePackage();
            if (null != sourcePackage) {
                // The package filter is asked on every record, so a changed filter applies to the
                // next record without creating this filter again.
                return XLogManager.getInstance().isLoggablePackage(sourcePackage);
            }
        }
        return true;
    }

}
