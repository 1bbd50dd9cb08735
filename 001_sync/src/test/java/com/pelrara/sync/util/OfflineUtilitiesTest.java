package com.pelrara.sync.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * travelerUtil as its launcher runs it: OfflineUtilities' main in its own JVM, started in the data
 * directory with the program directory, the data directory and notes.ini as the first arguments,
 * here on a copy of the example data directory.
 */
class OfflineUtilitiesTest {

    @TempDir
    Path data;

    @Test
    void pushDbAndNetaddrCommandsOnTheDataDirectory() throws Exception {
        Path example = Paths.get("..", "stubs", "domino", "data");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path notesIni = data.resolve("notes.ini");

        assertTrue(run("push", "fcm", "set", "user=fcmuser", "pw=fcmpw").contains("fcm username and password have been saved."));
        assertTrue(run("push", "fcm", "show").contains("NTS_PUSH_FCM_PROXY_USER: fcmuser"));
        assertTrue(run("push", "fcm", "remove").contains("fcm credentials have been removed."));
        // a command that fails exits with its return code: 8 for a misspelled option
        run(OfflineUtilities.RC_MALFORMED_OPTION, "push", "fcm", "set", "user=fcmuser", "password=fcmpw");

        // -f saves the settings although no MySQL driver can be loaded from this file
        Path driver = Files.write(data.resolve("driver.jar"), new byte[0]);
        run("db", "set", "-f", "url=jdbc:mysql://localhost:3306/TRAVELER", "path=" + driver, "user=dbuser", "pw=dbpw");
        assertTrue(Files.readAllLines(notesIni).contains("NTS_DBCONNECTIONURL=jdbc:mysql://localhost:3306/TRAVELER"));
        assertTrue(run("db", "show").contains("DB username:                dbuser"));
        run("db", "remove", "-f");
        assertTrue(Files.readAllLines(notesIni).contains("NTS_DBCONNECTIONURL=jdbc:derby:ntsdb;create=true"));
        // the local Derby database has nothing to check: the check succeeds
        assertTrue(run("db", "check").contains("Nothing to check for JDBC URL: jdbc:derby:ntsdb;create=true"));

        // a trust store given on the command line is saved with the key store
        run("ssl", "set", "-f", "key=kspass1", "keystore=" + data.resolve("ks.p12"), "trust=tspass1", "truststore=" + data.resolve("ts.p12"));
        assertTrue(Files.readAllLines(notesIni).contains("NTS_SSL_TRUSTSTORE=" + data.resolve("ts.p12")), String.join("\n", Files.readAllLines(notesIni)));

        assertTrue(run("netaddr").contains("Addr:       127.0.0.1"));
    }

    private String run(String... command) throws Exception {
        return run(OfflineUtilities.RC_NO_ERRORS, command);
    }

    private String run(int rc, String... command) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Ddomino.data=" + data,
                OfflineUtilities.class.getName(),
                data.toString(), data.toString(), data.resolve("notes.ini").toString()));
        cmd.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(cmd).directory(data.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(rc, p.exitValue(), out);
        return out;
    }
}
