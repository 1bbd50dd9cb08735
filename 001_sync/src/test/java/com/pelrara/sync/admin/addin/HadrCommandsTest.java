package com.pelrara.sync.admin.addin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelrara.sync.ServerFixture;

/**
 * Job 10: the sync task on an enterprise database (MariaDB, MySQL protocol, a server of this test
 * on a loopback port with its own data directory) runs in HADR mode: hadr, available, bind.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class HadrCommandsTest {
    private static Process mariadb;
    private static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        File mariadbd = new File("/usr/sbin/mariadbd");
        Assumptions.assumeTrue(mariadbd.canExecute(), "MariaDB is not installed (apt-get install mariadb-server)");
        Path dir = Files.createTempDirectory("mdb");
        run("mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"), "--auth-root-authentication-method=normal", "--skip-test-db");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        mariadb = new ProcessBuilder(mariadbd.getPath(), "--no-defaults", "--datadir=" + dir.resolve("data"), "--port=" + port,
                "--bind-address=127.0.0.1", "--socket=" + dir.resolve("sock"), "--pid-file=" + dir.resolve("pid"), "--user=" + System.getProperty("user.name"))
                .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        String url = "jdbc:mysql://127.0.0.1:" + port + "/";
        Connection c = null;
        for (int i = 0; (null == c) && (i < 60); i++) {
            try {
                c = DriverManager.getConnection(url, "root", "");
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE TRAVELER");
            st.execute("CREATE USER 'trav'@'127.0.0.1' IDENTIFIED BY 'trav-pw'");
            st.execute("GRANT ALL ON TRAVELER.* TO 'trav'@'127.0.0.1'");
        } finally {
            c.close();
        }

        server = ServerFixture.start();
        Path ini = new File(server.dataDir(), "notes.ini").toPath();
        Files.writeString(ini, Files.readString(ini).replaceAll("(?m)^NTS_DBCONNECTIONURL=.*$", "NTS_DBCONNECTIONURL=" + url + "TRAVELER")
                + System.lineSeparator() + "NTS_DBUSER=trav" + System.lineSeparator() + "NTS_DBPASSWORD=trav-pw" + System.lineSeparator());
        String out = server.loadTraveler();
        assertTrue(out.contains("Traveler will now start in HADR mode.") && out.contains("The sync task has started."), out);
    }

    @AfterAll
    static void stop() {
        if (null != server) {
            server.close();
        }
        if (null != mariadb) {
            mariadb.destroy();
        }
    }

    @Test
    void poolCommands() throws Exception {
        assertTrue(server.command("tell traveler status", "Overall status: \\w+", 60).contains("Database URL: jdbc:mysql://127.0.0.1:"));
        String pool = server.command("tell traveler hadr show", "CN=server1/O=example .*", 60);
        assertTrue(pool.matches("(?s).*CN=server1/O=example +\\d+ +\\S+ +\\S+ +true +true +true .*"), pool);
        server.command("tell traveler available off", "The availability offset is now Off\\.", 60);
        assertTrue(server.command("tell traveler hadr show", "CN=server1/O=example .*", 60).contains(" -100 "));
        server.command("tell traveler available on", "The availability offset is now On\\.", 60);
        assertTrue(server.command("tell traveler bind showall", "Bound users: 0[\\s\\S]*Bound users: 0", 60).contains("User   Server   Until"));
    }

    @Test
    void poolCommandRules() throws Exception {
        assertTrue(server.command("tell traveler available", "Available On \\| Off", 60).contains("missing parameters"));
        // move belongs to cloud mode only
        assertTrue(server.command("tell traveler move", "is not known", 60).contains("The command move is not known."));
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS) && (0 == p.exitValue()), String.join(" ", cmd));
    }
}
