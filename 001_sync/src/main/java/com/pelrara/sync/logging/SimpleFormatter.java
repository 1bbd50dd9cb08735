package com.pelrara.sync.logging;

import com.pelrara.sync.util.ISyncConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.LogRecord;

/**
 * The formatter FileHandler uses when no formatter is configured for it: one line per record
 * with the time, the English level name, the source and the message, followed by the stack
 * trace of a thrown exception.
 */
public class SimpleFormatter extends BaseFormatter {

    /**
     * SimpleDateFormat is not thread-safe, so every use goes through the lock on it.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    @Override
    public String format(LogRecord record) {
        StringBuilder buffer = new StringBuilder(256);

        synchronized (sdf) {
            // The pattern has no year. The stamp is the record's time, not the time of formatting,
            // so delayed output keeps its original time.
            buffer.append('[').append(sdf.format(new Date(record.getMillis()))).append(']');
        }
        buffer.append(' ').append(getEnglishLevelName(record.getLevel()));

        // The source is the logger name when the record carries no class name.
        String source = record.getSourceClassName();
        if (null == source) {
            source = record.getLoggerName();
        } else if (null != record.getSourceMethodName()) {
            source = source + '.' + record.getSourceMethodName();
        }
        if (null != source) {
            buffer.append(' ').append(source);
        }

        buffer.append(' ').append(formatMessage(record));
        // The line ends in CRLF on every platform, so a stack trace starts on its own line.
        buffer.append(ISyncConstants.CRLF);

        if (null != record.getThrown()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            // Closing the writer flushes the trace into sw before it is read.
            pw.close();
            buffer.append(sw.toString());
        }

        return buffer.toString();
    }
}
