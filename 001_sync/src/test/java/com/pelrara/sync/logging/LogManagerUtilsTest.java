/*
 * Checks that LogManagerUtils' typed getters read level, int, boolean, formatter and string
 * settings from the LogManager. Every unusable value, or a missing key, makes a getter return the
 * given default. The test loads a usable set of values under "h." and an unusable set under "b.",
 * then asks each getter for both.
 */
package com.pelrara.sync.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.XMLFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A handler setting (as "log set" stores it) is used when it can be read; a setting that can't
 * be used gives the handler's default instead of failing the handler.
 */
class LogManagerUtilsTest
{
    @AfterEach
    void restoreLogging() throws Exception
    {
        // Rereads the default logging configuration so that the "h." and "b." keys do not reach
        // other tests.
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    void settingsAreReadAndUnusableOnesFallBackToDefaults() throws Exception
    {
        // The assertions expect " FINE" to be read despite its leading space and "0" to be read as
        // false. "LOUD", "seven", "maybe" and an unknown class name must each give the default.
        String props = "h.level= FINE\nh.count=7\nh.append=0\nh.formatter=java.util.logging.XMLFormatter\n"
                + "b.level=LOUD\nb.count=seven\nb.append=maybe\nb.formatter=no.such.Formatter\n";
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
        // A separate instance, so assertSame can show that the default object itself is returned
        // and not a new formatter.
        Formatter dflt = new XMLFormatter();

        assertEquals(Level.FINE, LogManagerUtils.getLevelProperty("h.level", Level.INFO));
        assertEquals(7, LogManagerUtils.getIntProperty("h.count", 1));
        assertFalse(LogManagerUtils.getBooleanProperty("h.append", true));
        assertTrue(LogManagerUtils.getFormatterProperty("h.formatter", null) instanceof XMLFormatter);

        assertEquals(Level.INFO, LogManagerUtils.getLevelProperty("b.level", Level.INFO));
        assertEquals(1, LogManagerUtils.getIntProperty("b.count", 1));
        assertTrue(LogManagerUtils.getBooleanProperty("b.append", true));
        assertSame(dflt, LogManagerUtils.getFormatterProperty("b.formatter", dflt));
        // No "b.encoding" key is set at all, so this covers the missing-key case.
        assertEquals("UTF-8", LogManagerUtils.getStringProperty("b.encoding", "UTF-8"));
    }
}
