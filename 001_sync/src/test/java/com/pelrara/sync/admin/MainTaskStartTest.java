/*
 * Starts a server fixture, loads the sync task from its console and then sends status commands,
 * each with a pattern that marks a line expected in that command's answer and a wait of 60
 * seconds, and checks another line of the returned text. After that it runs a command file, sends
 * a command addressed to this server with file output, and makes an authenticated HTTP request.
 * All steps run in order against one server inside one fixture.
 */
package com.pelrara.sync.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelrara.sync.ServerFixture;

/** Load traveler from the console, then the status commands answer and HTTP serves /traveler; then command control. */
class MainTaskStartTest {

    /**
     * The timeout covers the whole run, including starting the server and loading the task.
     */
    @Test
    @Timeout(value = 8, unit = TimeUnit.MINUTES)
    void startsAndAnswersStatusCommands() throws Exception {
        // The try-with-resources closes the fixture even when an assertion fails partway through.
        try (ServerFixture server = ServerFixture.start()) {
            String start = server.loadTraveler();
            assertTrue(start.contains("The sync task has started."), start);
            assertTrue(start.contains("HTTP Server: Started"), start);
            // Loading the task creates the ntsdb database directory under the fixture's data
            // directory.
            assertTrue(new File(server.dataDir(), "ntsdb").isDirectory(), "Derby database created");

            // Each command's pattern is written to match a line of its own answer, so the
            // assertion after it reads the same output.
            String out = server.command("tell traveler status", "Overall status: \\w+", 60);
            assertTrue(out.contains("Database URL: jdbc:derby:ntsdb"), out);
            out = server.command("tell traveler version", "database schema \\d+", 60);
            assertTrue(out.contains("running on Domino server Release 14.0.0"), out);
            out = server.command("tell traveler config", "SAAS_SERVER_ROLE = \\S+", 60);
            assertTrue(out.contains("NTS_AUTOSTART_HTTP = true"), out);
            out = server.command("tell traveler stat show", "Started: \\S+", 60);
            assertTrue(out.contains("ThreadPool."), out);
            // [\s\S]* also matches newlines, so this pattern spans from the mappings heading down
            // to a line starting with FMS.
            out = server.command("tell traveler threads", "Per Thread Type Mappings[\\s\\S]*FMS: .*", 60);
            assertTrue(out.contains("Threads total:"), out);
            // The \t escapes match the tab characters in the memory table row.
            out = server.command("tell traveler memory", "\\tC \\t\\t\\d+ MB", 60);
            assertTrue(out.contains("Max Total"), out);
            out = server.command("tell traveler active", "Active sessions: 0", 60);
            assertTrue(out.contains("TRAVELER:"), out);
            out = server.command("tell traveler users", "Users: 0", 60);
            assertTrue(out.contains("TRAVELER:"), out);
            out = server.command("tell traveler netaddr", "Traveler is using \\S+", 60);
            assertTrue(out.contains("Loopback:"), out);
            out = server.command("tell traveler help", "Version - .*", 60);
            assertTrue(out.contains("RunCommands <file>"), out);

            // Command control: runcommands runs a file's commands; -F writes the output to a file (under the log
            // directory when relative); -S naming this server runs the command here.
            File commands = new File(server.dataDir(), "commands.txt");
            // The file holds two commands, one per line, for runcommands to run in turn.
            Files.writeString(commands.toPath(), "version\ntellcommandtracker\n");
            // The parentheses are escaped so that the pattern matches them literally.
            String run = server.command("tell traveler runcommands " + commands, "Time Passed \\(ms\\)", 60);
            assertTrue(run.contains("using maximum database schema"), run);
            out = server.command("tell traveler -S CN=server1/O=example -F version.txt version", "was written to \\S+\\.\\s", 60);
            // Group 1 captures the path up to the period and whitespace that end the message.
            Matcher written = Pattern.compile("was written to (\\S+)\\.\\s").matcher(out);
            assertTrue(written.find(), out);
            // The relative name version.txt ends up under the logs directory, as the comment above
            // describes.
            assertTrue(written.group(1).endsWith("/traveler/logs/version.txt"), written.group(1));
            assertTrue(Files.readString(Path.of(written.group(1))).contains("running on Domino server"));

            // A GET of the web page with Basic credentials and a 60-second read timeout.
            HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + "/traveler").openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)));
            c.setReadTimeout(60000);
            assertEquals(200, c.getResponseCode());
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(page);
            }
            // The page must contain the display name of the user who signed in.
            assertTrue(page.toString(StandardCharsets.UTF_8).contains("Alice Smith"));
        }
    }
}
