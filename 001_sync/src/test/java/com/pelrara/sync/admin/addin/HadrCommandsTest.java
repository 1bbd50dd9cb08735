package com.pelrara.sync.admin.addin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.servlet.EasClient;

/**
 * The sync task on an enterprise database (MariaDB, MySQL protocol, a server of this test
 * on a loopback port with its own data directory) runs in HADR mode: hadr, available, bind; a
 * second server shares the database, and a command and a device request go from one to the other.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class HadrCommandsTest {
    /**
     * Set up once for the whole class, so every test shares both servers and the database; a test
     * that changes pool state sets it back, because test order is not fixed.
     */
    private static Process mariadb;
    private static ServerFixture server;
    private static ServerFixture server2;

    /** The interface that carries the second server's address. */
    private static final String IF = "trvlha0";

    @BeforeAll
    static void start() throws Exception {
        File mariadbd = new File("/usr/sbin/mariadbd");
        // Skips the whole class, rather than failing it, when the MariaDB server binary is
        // missing.
        Assumptions.assumeTrue(mariadbd.canExecute(), "MariaDB is not installed (apt-get install mariadb-server)");
        Path dir = Files.createTempDirectory("mdb");
        // --no-defaults keeps system option files out; the normal root method lets root log in
        // with the empty password over TCP, as the connection loop does.
        run("mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"), "--auth-root-authentication-method=normal", "--skip-test-db");
        int port;
        // Port 0 lets the system pick a free loopback port, and the socket is closed so mariadbd
        // can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Same data directory as the install step; --user is the current user, and the socket, pid
        // and log files stay in the temporary directory.
        mariadb = new ProcessBuilder(mariadbd.getPath(), "--no-defaults", "--datadir=" + dir.resolve("data"), "--port=" + port,
                "--bind-address=127.0.0.1", "--socket=" + dir.resolve("sock"), "--pid-file=" + dir.resolve("pid"), "--user=" + System.getProperty("user.name"))
                .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        String url = "jdbc:mysql://127.0.0.1:" + port + "/";
        Connection c = null;
        // Up to 60 tries 500 ms apart, about 30 s, for the new server to accept connections.
        for (int i = 0; (null == c) && (i < 60); i++) {
            try {
                c = DriverManager.getConnection(url, "root", "");
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        try (Statement st = c.createStatement()) {
            // The database name and the trav account must match what join writes into each
            // notes.ini: the URL plus TRAVELER, NTS_DBUSER and NTS_DBPASSWORD.
            st.execute("CREATE DATABASE TRAVELER");
            st.execute("CREATE USER 'trav'@'127.0.0.1' IDENTIFIED BY 'trav-pw'");
            st.execute("GRANT ALL ON TRAVELER.* TO 'trav'@'127.0.0.1'");
        } finally {
            c.close();
        }

        // Pool members tell each other apart by IP address (NTS_HOST_IP_ADDR, which outgoing sockets
        // are bound to: the loopback address or one of a non-loopback interface). The second server
        // takes 127.0.0.2 on an interface the test makes, so all traffic stays on the loopback range.
        String ip2 = "127.0.0.2";
        // Making a veth pair needs network admin rights; when that fails the class is skipped.
        Assumptions.assumeTrue(0 == new ProcessBuilder("ip", "link", "add", IF, "type", "veth", "peer", "name", IF + "p")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(), "no interface can be made (ip link)");
        // A /32 gives the interface only this one address.
        run("ip", "addr", "add", ip2 + "/32", "dev", IF);
        run("ip", "link", "set", IF + "p", "up");
        run("ip", "link", "set", IF, "up");
        // Both servers must exist before join, since the Server document for the second one is
        // built from its HTTP port.
        server = ServerFixture.start();
        server2 = ServerFixture.start();
        String servers = serverDocument(2, server2);
        join(server, url, "CN=server1/O=example", "127.0.0.1", servers);
        join(server2, url, "CN=server2/O=example", ip2, servers);
        // the second server is one of the domain's servers (LocalDomainServers, Manager in the mail files' ACLs), and it opens
        // the first one's databases (the users' mail files) from the data directory the first one's Server document names
        for (ServerFixture s : new ServerFixture[] {server, server2}) {
            Path names = new File(s.dataDir(), "names.nsf").toPath();
            // (?m) anchors each pattern to one line. If a line is not found, replaceFirst leaves
            // the file unchanged and nothing is added. These edits come before loadTraveler, so
            // the task reads them on start.
            Files.writeString(names, Files.readString(names).replaceFirst("(?m)^(\\s*item Members NAMES CN=server1/O=example)$", "$1\n  item Members NAMES CN=server2/O=example")
                    .replaceFirst("(?m)^(\\s*item ServerName NAMES CN=server1/O=example)$", "$1\n  item DataDirectory TEXT " + server.dataDir().getAbsolutePath()));
        }
        // The first server is loaded first and must report HADR mode before the second one starts.
        String out = server.loadTraveler();
        assertTrue(out.contains("Traveler will now start in HADR mode.") && out.contains("The sync task has started."), out);
        out = server2.loadTraveler();
        assertTrue(out.contains("The sync task has started."), out);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks cover a setup that stopped early, for example on a skipped assumption.
        if (null != server) {
            server.close();
        }
        if (null != server2) {
            server2.close();
        }
        if (null != mariadb) {
            mariadb.destroy();
        }
        // Deleting one end of a veth pair removes both ends; the exit code is ignored, so a
        // missing interface does not fail the cleanup.
        new ProcessBuilder("ip", "link", "del", IF).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    void poolCommands() throws Exception {
        String status = server.command("tell traveler status", "Overall status: \\w+", 60);
        assertTrue(status.contains("Database URL: jdbc:mysql://127.0.0.1:"), status);
        String pool = server.command("tell traveler hadr show", "CN=server1/O=example .*", 60);
        assertTrue(pool.matches("(?s).*CN=server1/O=example +\\d+ +\\S+ +\\S+ +true +true +true .*"), pool);
        server.command("tell traveler available off", "The availability offset is now Off\\.", 60);
        // the offset takes the index below zero
        pool = server.command("tell traveler hadr show", "CN=server2/O=example .*", 60);
        // With availability off, the first server's row shows a negative number.
        assertTrue(pool.matches("(?s).*CN=server1/O=example [^\\n]* -\\d+ .*"), pool);
        // Turned back on so the other tests find the first server available.
        server.command("tell traveler available on", "The availability offset is now On\\.", 60);
        String bound = server.command("tell traveler bind showall", "Bound users: 0[\\s\\S]*Bound users: 0", 60);
        assertTrue(bound.contains("User   Server   Until"), bound);
    }

    @Test
    void poolCommandRules() throws Exception {
        // Without On or Off the command reports missing parameters and prints its usage.
        String out = server.command("tell traveler available", "Available On \\| Off", 60);
        assertTrue(out.contains("missing parameters"), out);
        // move belongs to cloud mode only
        out = server.command("tell traveler move", "is not known[\\s\\S]*Version - .*", 60);
        assertTrue(out.contains("The command move is not known."), out);
    }

    @Test
    void commandForwardedToOtherServer() throws Exception {
        String pool = server.command("tell traveler hadr show", "CN=server2/O=example .*", 60);
        assertTrue(pool.matches("(?s).*CN=server2/O=example +\\d+ +\\S+ +\\S+ +true +true +true .*"), pool);
        // Lower-case -s names another server, and the wait allows 120 s. The check uses server2's
        // URL with everything up to the last colon replaced by "localhost:", so only its port
        // remains.
        String out = server.command("tell traveler -s CN=server2/O=example status", "return code \\d+|not acknowledged", 120);
        // the status comes from the second server: its own HTTP port
        assertTrue(out.contains("Response of the command Status from server CN=server2/O=example:")
                && out.contains(server2.httpBase().replaceAll(".*:", "localhost:") + "/traveler")
                && out.contains("completed on server CN=server2/O=example with return code 0"), out);
    }

    @Test
    void deviceRequestForwarded() throws Exception {
        // the first server takes the device (its mail file is there), then the second server gets
        // a request of that device and forwards it to the first one, which answers it
        assertEquals(200, device(server));
        assertEquals(200, device(server2));
        // Both requests for device HADR1 are logged by the first server, whichever server received
        // them.
        Pattern handled = Pattern.compile("Alice Smith\\[HADR1\\] TravelerServletUtil.printResponse#\\d+ \\(Alice Smith, HADR1\\) getConfigAS D<-S \\(\\d+b, \\d+ms, 200rc\\)");
        long count = 0;
        // Polls up to 60 × 500 ms, about 30 s, until both lines appear; each pass recounts across
        // all NTSActivity files.
        for (int i = 0; (count < 2) && (i < 60); i++) {
            Thread.sleep(500);
            try (Stream<Path> logs = Files.list(new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs").toPath())) {
                count = logs.filter(f -> f.getFileName().toString().startsWith("NTSActivity")).flatMap(HadrCommandsTest::lines)
                        .filter(l -> handled.matcher(l).find()).count();
            }
        }
        assertEquals(2, count);
    }

    @Test
    void deviceOfUserOnSecondServer() throws Exception {
        // bob's device on the second server, which opens his mail file on the first one: his folders, then his Inbox
        EasClient device = new EasClient(server2.httpBase(), "bob", "bob-pw", "HADR2", "iPhone");
        // bob's mail file is on the first server, but this device talks only to the second.
        device.provision();
        Document folders = device.firstFolderSync().doc;
        assertTrue(null != folders && text(folders, "DisplayName").contains("Inbox"), "FolderSync answered no folders");
        // Sync key "0" starts the collection; GetChanges and Options are sent only after a real
        // key has come back.
        String key = "0";
        // Subjects build up across syncs until "Build report" shows up or 90 s pass; the assertion
        // then shows what was gathered.
        String subjects = "";
        // the server collects the mail file's changes in the background: the Inbox fills over a few syncs
        for (long end = System.currentTimeMillis() + 90000; !subjects.contains("Build report") && System.currentTimeMillis() < end;) {
            Document d = EasClient.newDoc("AirSync:", "Sync");
            Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", "AirSync:"), "Collection", "AirSync:");
            EasClient.add(col, "SyncKey", "AirSync:", key);
            EasClient.add(col, "CollectionId", "AirSync:", "4");
            if (!"0".equals(key)) {
                EasClient.add(col, "GetChanges", "AirSync:");
                EasClient.add(EasClient.add(EasClient.add(col, "Options", "AirSync:"), "BodyPreference", "AirSyncBase:"), "Type", "AirSyncBase:", "1");
            }
            Document r = device.post("Sync", d).doc;
            // When the reply has no document, wait a second and send the same key again.
            if (null == r) {
                Thread.sleep(1000);
                continue;
            }
            key = text(r, "SyncKey");
            subjects += text(r, "Subject");
        }
        assertTrue(subjects.contains("Build report"), subjects);
        String bound = server2.command("tell traveler bind showall", "Bound users: \\d+[\\s\\S]*Bound users: \\d+", 60);
        // After his syncs bob is bound to the second server.
        assertTrue(bound.matches("(?s).*CN=Bob Jones/O=example +CN=server2/O=example .*"), bound);
    }

    /** The texts of the elements of that local name in the document, one a line. */
    private static String text(Document d, String name) {
        // Any namespace matches; texts are joined by newlines, the last newline is trimmed, and no
        // match gives "".
        StringBuilder sb = new StringBuilder();
        NodeList l = d.getElementsByTagNameNS("*", name);
        for (int i = 0; i < l.getLength(); i++) {
            sb.append(l.item(i).getTextContent()).append('\n');
        }
        return sb.toString().trim();
    }

    /**
     * A file that cannot be read counts as having no lines, so the log poll carries on.
     */
    private static Stream<String> lines(Path f) {
        try {
            return Files.readAllLines(f).stream();
        } catch (Exception e) {
            return Stream.empty();
        }
    }

    /** Provision's first step (the policy) for a device of alice. */
    private static int device(ServerFixture s) throws Exception {
        // Only the policy request is sent, and the caller needs only the status code.
        Document d = ActiveSyncDTD.DTD.newDocument("Provision:", "Provision");
        Element policy = ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(d.getDocumentElement(), "Policies", "Provision:"), "Policy", "Provision:");
        ActiveSyncDTD.DTD.makeSubelement(policy, "PolicyType", "Provision:", "MS-EAS-Provisioning-WBXML");
        // The query names user alice, device HADR1 and its type; protocol 14.1 and the WBXML
        // content type tell the server how to read the body.
        HttpRequest r = HttpRequest.newBuilder(URI.create(s.httpBase() + "/traveler/Microsoft-Server-ActiveSync?Cmd=Provision&User=alice&DeviceId=HADR1&DeviceType=iPhone"))
                .timeout(Duration.ofSeconds(60)).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
                .header("User-Agent", "iPhone/1.0").header("MS-ASProtocolVersion", "14.1").header("Content-Type", "application/vnd.ms-sync.wbxml")
                .POST(HttpRequest.BodyPublishers.ofByteArray(ActiveSyncDTD.WBXMLAS.encode(d, (byte) 3, 106, null))).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /** The server's notes.ini on the pool's database under its own name; names.nsf holds the Server document of the second server too. */
    private static void join(ServerFixture s, String url, String name, String ip, String servers) throws Exception {
        Path ini = new File(s.dataDir(), "notes.ini").toPath();
        // (?m) replaces whole lines; the database keys and NTS_HOST_IP_ADDR are appended at the
        // end, each on its own line.
        Files.writeString(ini, Files.readString(ini).replaceAll("(?m)^NTS_DBCONNECTIONURL=.*$", "NTS_DBCONNECTIONURL=" + url + "TRAVELER")
                .replaceAll("(?m)^ServerName=.*$", "ServerName=" + name) + System.lineSeparator() + "NTS_DBUSER=trav" + System.lineSeparator()
                + "NTS_DBPASSWORD=trav-pw" + System.lineSeparator() + "NTS_HOST_IP_ADDR=" + ip + System.lineSeparator());
        Path names = new File(s.dataDir(), "names.nsf").toPath();
        // Both servers' names.nsf get the same document for the second server.
        Files.writeString(names, Files.readString(names) + servers);
    }

    private static String serverDocument(int n, ServerFixture s) {
        // n goes into the document id, the note id and the server name; HTTP_Port is the part of
        // httpBase after the last colon.
        return "\ndocument 5D4C3B2A19080706050403020100B00" + n + "\n  noteid 3F" + n + "\n  created 2026-11-02T07:00:00Z\n  modified 2026-11-02T07:00:00Z\n"
                + "  item Form TEXT Server\n  item Type TEXT Server\n  item ServerName NAMES CN=server" + n + "/O=example\n  item Domain TEXT example\n"
                + "  item SMTPFullHostDomain TEXT localhost\n  item Administrator NAMES CN=Alice Smith/O=example\n  item HTTP_Port NUMBERS " + s.httpBase().replaceAll(".*:", "") + "\n  item HTTP_NormalMode TEXT 1\n"
                + "  item HTTP_SSLMode TEXT 0\n  item HTTP_EnforceAccess TEXT 0\n  item LdISite TEXT 0\n  item bOutlookSupport TEXT 0\n";
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // exitValue is read only after waitFor returned true, since it would throw on a process
        // still running; a failure message carries the command line.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS) && (0 == p.exitValue()), String.join(" ", cmd));
    }
}
