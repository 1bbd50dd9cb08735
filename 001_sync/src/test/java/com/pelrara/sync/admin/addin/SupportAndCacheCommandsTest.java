/*
 * Runs the sync task's log, systemdump, support, admindbnsf, clearcache and disasterrecovery
 * console commands against one server started for the whole class, and checks what each prints. A
 * loopback FTP server is opened first, on a free port. That port goes into notes.ini before the
 * sync task loads, so the support command's upload reaches it. The FTP thread files each upload in
 * the shared stored map, which the support test then reads.
 */
package com.pelrara.sync.admin.addin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.servlet.EasClient;

/**
 * Jobs 8 (log, systemdump, support upload) and 9 (admindbnsf, clearcache, disasterrecovery), typed at the
 * console; the support upload goes by FTP to a loopback server of this test, set in notes.ini.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class SupportAndCacheCommandsTest {
    /**
     * Shared by every test, so a command's effect stays for the tests after it; the tests set the
     * log level back to info and stop disaster recovery for that reason.
     */
    private static ServerFixture server;
    /**
     * Control socket of the FTP server; closing it in stop makes accept throw and isClosed true,
     * which ends the serveFtp loop.
     */
    private static ServerSocket ftp;
    /** Files stored on the loopback FTP server: name, bytes. */
    private static final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port, and the socket listens on loopback only. It must be open
        // before the notes.ini lines below are written, because they need its port.
        ftp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(SupportAndCacheCommandsTest::serveFtp, "loopback FTP");
        // A daemon thread, so the blocking accept loop does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        server = ServerFixture.start();
        Path ini = new File(server.dataDir(), "notes.ini").toPath();
        // Appends to the existing notes.ini. The leading line separator starts the first setting
        // on its own line even when the file has no final newline. This must run before
        // loadTraveler, or the task would start without these upload settings.
        Files.writeString(ini, Files.readString(ini) + System.lineSeparator() + "NTS_PMRUPLOAD_HOST=127.0.0.1" + System.lineSeparator()
                + "NTS_PMRUPLOAD_PORT=" + ftp.getLocalPort() + System.lineSeparator() + "NTS_PMRUPLOAD_PROTOCOL=FTP" + System.lineSeparator()
                + "NTS_PMRUPLOAD_PATH=/upload" + System.lineSeparator());
        String out = server.loadTraveler();
        assertTrue(out.contains("The sync task has started."), out);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when ServerFixture.start threw in start; the FTP socket is still closed.
        if (null != server) {
            server.close();
        }
        ftp.close();
    }

    @Test
    void loggingAndSupport() throws Exception {
        String out = server.command("tell traveler log show", "Package Logging: .*", 60);
        assertTrue(out.contains("Handlers:"), out);
        // the packages that can be logged are those of the product jar in the program folder
        out = server.command("tell traveler log addpackage com.pelrara.sync.push", "Added package .*|is not valid", 60);
        assertTrue(out.contains("Added package com.pelrara.sync.push"), out);
        out = server.command("tell traveler log level finest", "Log level is now finest", 60);
        assertTrue(out.contains("Logging is set to FINEST"), out);
        server.command("tell traveler log level info", "Log level is now info", 60);
        out = server.command("tell traveler log adduser finest alice", "log level override list\\.", 60);
        assertTrue(out.contains("was added to the log level override list."), out);
        // a command that names a user is listed by the tracker once it has run
        server.command("tell traveler tellcommandtracker", "log \\(adduser finest alice\\)\\s+complete", 60);
        out = server.command("tell traveler log collect", "The command collect wrote .*\\.zip", 120);
        assertTrue(out.contains("collecting LotusTraveler.nsf"), out);
        String dump = server.command("tell traveler systemdump +netstat", "The command systemdump.* wrote \\S+\\.log", 120);
        assertTrue(dump.contains("dumps/systemdump."), dump);
        // the NetStat section holds what the OS command (ss on Linux) printed
        Matcher written = Pattern.compile("wrote (\\S+\\.log)").matcher(dump);
        assertTrue(written.find(), dump);
        String file = Files.readString(server.dataDir().toPath().resolve(written.group(1)));
        // Cuts from the NetStat header to the next line starting with ##########, keeping only
        // that section; indexOf gives -1 when the header is missing, and substring then throws.
        String netStat = file.substring(file.indexOf("########## Operating System NetStat")).split("\n##########")[0];
        assertTrue(netStat.contains("Netid"), netStat);

        // Waiting for completed or failed lets a failed upload be reported by the assertion below
        // instead of by a timeout.
        String upload = server.command("tell traveler support CS1234567", "The command support CS1234567 (completed|failed)", 180);
        assertTrue(upload.contains("completed"), upload);
        // The FTP thread files each upload under the STOR argument, so the name must start with
        // the case number, end in .zip, and hold at least one byte.
        assertTrue(stored.keySet().stream().anyMatch(n -> n.startsWith("CS1234567_") && n.endsWith(".zip") && stored.get(n).length > 0), stored.keySet().toString());
    }

    @Test
    void logAndSupportRules() throws Exception {
        String out = server.command("tell traveler support 12345", "is not valid\\.", 60);
        assertTrue(out.contains("The case number 12345 is not valid."), out);
        out = server.command("tell traveler log bogus", "Log Help - ", 60);
        assertTrue(out.contains("missing parameters"), out);
    }

    @Test
    void configurationAndCaches() throws Exception {
        String out = server.command("tell traveler admindbnsf refresh", "The command refresh completed", 60);
        assertTrue(out.contains("refresh"), out);
        // clearcache user alice drops what her Traveler name holds in the user cache, so she is looked up
        // again (her device's next request or her prime sync)
        EasClient device = new EasClient(server.httpBase(), "alice", "alice-pw", "CACHEDEV1", "iPhone");
        device.provision();
        // Counters after the device's first provision, with the user already in the cache.
        String before = server.command("tell traveler stat show NameLookup.Source.*", "Started: .*", 60);
        out = server.command("tell traveler clearcache user alice", "completed for user alice", 60);
        assertTrue(out.contains("clearcache user alice"), out);
        device.provision();
        String after = server.command("tell traveler stat show NameLookup.Source.*", "Started: .*", 60);
        // After the cache is cleared, provisioning looks the user up again, so at least one user
        // lookup counter differs and the two lists are not equal.
        assertNotEquals(lookups(before), lookups(after), after);
        out = server.command("tell traveler clearcache security *", "completed for user \\*\\.", 60);
        assertTrue(out.contains("security *"), out);
        out = server.command("tell traveler disasterrecovery start", "Disaster recovery mode is started", 60);
        assertTrue(out.contains("Yellow"), out);
        out = server.command("tell traveler disasterrecovery status", "time remaining: .*", 60);
        assertTrue(out.contains("mode:               On"), out);
        server.command("tell traveler disasterrecovery stop", "Disaster recovery mode is stopped", 60);
    }

    @Test
    void cacheRules() throws Exception {
        // the listener cache has no clear-all form
        String out = server.command("tell traveler clearcache listener *", "TravelerReplicas <user \\| \\*> \\| Help", 60);
        assertTrue(out.contains("ClearCache User <user | *> |"), out);
        // the help gives the arguments as the commands read them
        out = server.command("tell traveler clearcache help", "TravelerReplicas <user \\| \\*> \\| Help", 60);
        assertTrue(out.contains("Listener <user> | Security <user | *> | Alerts <user | *> | TravelerReplicas <user | *>"), out);
        out = server.command("tell traveler log help", "Log Help - ", 60);
        assertTrue(out.contains("Log Shift <handler | *>") && out.contains("Log Refresh <user | *>"), out);
    }

    /** The counts of user lookups in stat show's output: not those of console commands (Tell), servers or addresses. */
    private static List<String> lookups(String stats) {
        // The negative lookahead drops the Tell, ServerIP and UserEmail counters. For example,
        // NameLookup.Source.Tell.X = 3 is left out, while NameLookup.Source.Foo = 5 is kept as the
        // whole line.
        return Pattern.compile("NameLookup\\.Source\\.(?!(Tell|ServerIP|UserEmail)\\.)\\S+ = \\d+").matcher(stats).results().map(MatchResult::group).collect(Collectors.toList());
    }

    /** A loopback FTP server, enough for the support upload: sign-in, passive LIST and STOR. */
    private static void serveFtp() {
        // Serves one control connection at a time until the control socket is closed; any
        // exception just moves on to the next accept.
        while (!ftp.isClosed()) {
            // Each control connection gets its own passive data socket on a free loopback port,
            // closed with the connection.
            try (Socket s = ftp.accept(); ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // Replies end in CRLF as FTP requires, so print is used rather than println;
                // auto-flush acts only on println, so every reply is flushed by hand.
                out.print("220 ready\r\n");
                out.flush();
                String line;
                while (null != (line = in.readLine())) {
                    // The command is the first word in upper case, and the argument is everything
                    // after the first space, or empty. For example, STOR CS1234567_a.zip gives
                    // STOR and CS1234567_a.zip.
                    String cmd = line.split(" ")[0].toUpperCase();
                    String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
                    if ("PASV".equals(cmd)) {
                        int p = data.getLocalPort();
                        // The port is sent as high byte and low byte. For example, port 50000
                        // gives 50000>>8 = 195 and 50000&255 = 80, and 195*256+80 = 50000.
                        out.print("227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")\r\n");
                    } else if ("LIST".equals(cmd) || "STOR".equals(cmd)) {
                        // The 150 reply is flushed before accept, so the client gets the
                        // preliminary reply and then opens the data connection.
                        out.print("150 ok\r\n");
                        out.flush();
                        try (Socket d = data.accept()) {
                            if ("STOR".equals(cmd)) {
                                ByteArrayOutputStream b = new ByteArrayOutputStream();
                                try (InputStream din = d.getInputStream()) {
                                    // Reads until the client closes the data connection, which
                                    // marks the end of the file.
                                    din.transferTo(b);
                                }
                                // A second upload with the same name replaces the first.
                                stored.put(arg, b.toByteArray());
                            } else {
                                try (OutputStream dout = d.getOutputStream()) {
                                    // Sends an empty listing: closing the stream is the whole
                                    // reply.
                                    dout.flush();
                                }
                            }
                        }
                        // Sent only after the data socket is closed, so the transfer is complete
                        // before the client reads 226.
                        out.print("226 done\r\n");
                    } else if ("USER".equals(cmd)) {
                        out.print("331 password\r\n");
                    } else if ("PASS".equals(cmd)) {
                        out.print("230 signed in\r\n");
                    } else if ("SYST".equals(cmd)) {
                        out.print("215 UNIX Type: L8\r\n");
                    } else if ("QUIT".equals(cmd)) {
                        out.print("221 bye\r\n");
                        out.flush();
                        // Leaves this connection; the try block closes both sockets, and the outer
                        // loop waits for the next client.
                        break;
                    } else {
                        // Any command not handled above is acknowledged with 200 and has no other
                        // effect.
                        out.print("200 ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // next connection
            }
        }
    }
}
