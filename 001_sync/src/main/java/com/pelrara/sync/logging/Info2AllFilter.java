package com.pelrara.sync.logging;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The filter of ConsoleHandler: passes the levels from INFO down to ALL (INFO, CONFIG, FINE,
 * FINER, FINEST). Warnings and errors are left to ErrorConsoleHandler, which prints them to the
 * error stream, so the two console handlers never print the same record.
 */
public class Info2AllFilter implements Filter {

    public Info2AllFilter() {
    }

    public boolean isLoggable(LogRecord record) {
        // Compares level numbers, so a custom level between INFO and WARNING is rejected and any
        // level at or below INFO passes.
        return (record.getLevel().intValue() <= Level.INFO.intValue());
    }

}
