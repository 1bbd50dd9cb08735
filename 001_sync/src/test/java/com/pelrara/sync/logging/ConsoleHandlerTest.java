/*
 * Checks how the logging package's two console handlers split records between standard output and
 * the error stream. The test loads handler settings from an in-memory properties text and swaps
 * System.out and System.err for byte buffers. It then publishes four records of rising level to
 * both handlers and compares the last word of each printed line. restore() puts the streams back
 * and rereads the default configuration so that later tests start clean.
 */
package com.pelrara.sync.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * travelerUtil's console: with the console settings of the defaults, records from INFO down are
 * printed to standard output and warnings and errors to the error stream, each record once.
 */
class ConsoleHandlerTest
{
    /**
     * Captured when the test instance is built, before any swap, so restore() has the original
     * streams to put back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @AfterEach
    void restore() throws Exception
    {
        System.setOut(stdout);
        System.setErr(stderr);
        // With no argument the LogManager rereads its default configuration, dropping the
        // in-memory settings loaded by the test.
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    void infoGoesToOutputAndWarningsToTheErrorStream() throws Exception
    {
        String props = "com.pelrara.sync.logging.ConsoleHandler.level=INFO\n"
                + "com.pelrara.sync.logging.ConsoleHandler.filter=com.pelrara.sync.logging.Info2AllFilter\n"
                + "com.pelrara.sync.logging.ErrorConsoleHandler.level=WARNING\n";
        // LogManager reads the stream as properties, which are ISO 8859-1, so the text is encoded
        // the same way.
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on so that each printed line reaches the buffer before the assertions read
        // it.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));

        ConsoleHandler console = new ConsoleHandler();
        ErrorConsoleHandler errorConsole = new ErrorConsoleHandler();
        // FINE is below both handlers' levels and must print nowhere, INFO only on the console,
        // and WARNING and SEVERE only on the error stream.
        for (LogRecord record : new LogRecord[] { new LogRecord(Level.FINE, "detail"), new LogRecord(Level.INFO, "started"),
                new LogRecord(Level.WARNING, "slow"), new LogRecord(Level.SEVERE, "failed") }) {
            console.publish(record);
            errorConsole.publish(record);
        }

        assertEquals("[started]", messages(out));
        assertEquals("[slow, failed]", messages(err));
    }

    /** The message (last word) of each printed line. */
    private static String messages(ByteArrayOutputStream printed)
    {
        StringBuilder sb = new StringBuilder("[");
        // \R splits on any line break, LF or CRLF, and empty pieces such as a trailing break are
        // skipped.
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\\R")) {
            if (!line.isEmpty()) {
                // A line ending in " slow" gives "slow". A line with no space gives the whole
                // line, since lastIndexOf returns -1.
                sb.append(sb.length() > 1 ? ", " : "").append(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return sb.append(']').toString();
    }
}
