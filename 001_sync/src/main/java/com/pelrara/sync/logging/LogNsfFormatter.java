package com.pelrara.sync.logging;

/**
 * Formats a log record as one line for the Domino server log and console: the level, the user
 * (or *system), the message and a short text of a thrown exception. The server log stamps the
 * time and the task name itself, and keeps no stack traces (those are in the activity log).
 */
public class LogNsfFormatter extends ActivityFormatter {

    @Override
    protected String format(final XLogRecord record) {
        StringBuffer buffer = new StringBuffer(BUFFER_SIZE);

        buffer.append(getEnglishLevelName(record.getLevel()));

        String label = record.getLabel();
        // A record with no label is written as *system, so every line has a user field.
        buffer.append(SEPARATOR).append((null != label) ? label : "*system");

        String message = formatMessage(record);
        // An empty message adds no separator, so the line does not end in a bare SEPARATOR.
        if ((null != message) && !message.isEmpty()) {
            buffer.append(SEPARATOR).append(message);
        }

        if (null != record.getThrown()) {
            addThrowableText(record.getThrown(), buffer);
        }

        return buffer.toString();
    }
}
