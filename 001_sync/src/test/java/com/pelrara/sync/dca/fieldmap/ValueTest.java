package com.pelrara.sync.dca.fieldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Value's conversions, run in a JVM of their own where the platform charset is not UTF-8 (as on a
 * server started with LANG=C), since a running JVM can't change its default charset.
 */
class ValueTest {

    static final String TEXT = "Gr\u00fc\u00dfe";

    /** Text to BINARY, and the bytes back to TEXT in a fresh Value; prints the results. */
    public static void main(String[] args) throws Exception {
        Value binary = new Value(TEXT, Value.VALUE_TYPE_BINARY);
        Value text = new Value(Value.VALUE_TYPE_BINARY, binary.getValues());
        text.convertData(Value.VALUE_TYPE_TEXT);
        System.out.print(TEXT.equals(text.getFirstValue()) + " " + TEXT.equals(binary.toString()));
    }

    @Test
    void nonAsciiTextSurvivesBinaryOnANonUtf8Platform() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), ValueTest.class.getName())
                .redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals("true true", out);
    }
}
