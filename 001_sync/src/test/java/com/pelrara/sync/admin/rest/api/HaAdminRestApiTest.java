/*
 * Starts a private MariaDB server and points a fresh server at it before any test runs. The
 * database is installed into a temporary directory and listens on a free loopback port. A TRAVELER
 * database and its user are created, and notes.ini gets the connection URL, credentials and driver
 * jar before the Traveler task is loaded. The tests then call the REST API as alice. They check
 * the pool's server list, an unsupported sort field, and a default setting written and read back
 * through the enterprise database.
 */
package com.pelrara.sync.admin.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.admin.dto.ServerAPI;
import com.pelrara.sync.util.MsgResource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * On a server of an HA pool (enterprise database: MariaDB, MySQL protocol, a server of this
 * test on a loopback port): notes.ini names the JDBC driver jar (NTS_DBPATH), which the sync task
 * hands to the HTTP task's config.ini (NTS_DB_JAR), so the API reads the enterprise database
 * itself; the servers resource is there.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class HaAdminRestApiTest
{
    /**
     * The running mariadbd, stopped in stop(); it stays null when setup ends before the database
     * is launched.
     */
    private static Process mariadb;
    private static ServerFixture server;
    /**
     * Shared by all requests; it bounds only connecting, while alice() sets a 120-second limit on
     * each whole request.
     */
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @BeforeAll
    static void start() throws Exception
    {
        File mariadbd = new File("/usr/sbin/mariadbd");
        // A failed assumption skips every test of the class rather than failing it; stop() still
        // runs, which is why it checks both fields for null.
        Assumptions.assumeTrue(mariadbd.canExecute(), "MariaDB is not installed (apt-get install mariadb-server)");
        Path dir = Files.createTempDirectory("mdb");
        // Builds the system tables in an empty data directory, and its output is discarded. With
        // the normal root authentication method, root can sign in by password over TCP, which the
        // JDBC login below uses with an empty password.
        Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"),
            "--auth-root-authentication-method=normal", "--skip-test-db").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor returns false on timeout, and the && then skips exitValue(), which would throw
        // on a process still running.
        assertTrue(install.waitFor(120, TimeUnit.SECONDS) && (0 == install.exitValue()));
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so that mariadbd
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // --no-defaults ignores any system option files, and the socket and pid files live in the
        // temporary directory, so a MariaDB already installed on the machine is left alone.
        mariadb = new ProcessBuilder(mariadbd.getPath(), "--no-defaults", "--datadir=" + dir.resolve("data"), "--port=" + port,
            "--bind-address=127.0.0.1", "--socket=" + dir.resolve("sock"), "--pid-file=" + dir.resolve("pid"), "--user=" + System.getProperty("user.name"))
            .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        // The URL names no database yet, because TRAVELER is created only after connecting; the
        // notes.ini line later appends it.
        String url = "jdbc:mysql://127.0.0.1:" + port + "/";
        Connection c = null;
        // Retries every 500 ms, at most 60 times (about 30 seconds), while mariadbd is still
        // starting up.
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

        // The fixture is started first so that its notes.ini exists to edit, and the Traveler task
        // is loaded only after the edit, so the database settings are already there.
        server = ServerFixture.start();
        // The file system path of the jar (or class folder) that holds the MySQL driver on this
        // test's classpath.
        String driverJar = new File(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Path ini = new File(server.dataDir(), "notes.ini").toPath();
        Files.writeString(ini, Files.readString(ini).replaceAll("(?m)^NTS_DBCONNECTIONURL=.*$", "NTS_DBCONNECTIONURL=" + url + "TRAVELER")
            + System.lineSeparator() + "NTS_DBUSER=trav" + System.lineSeparator() + "NTS_DBPASSWORD=trav-pw" + System.lineSeparator()
            + "NTS_DBPATH=" + driverJar + System.lineSeparator());
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
        if (null != mariadb)
            mariadb.destroy();
    }

    /**
     * Sends one request as alice with Basic credentials and returns the body as JSON. Any status
     * other than 200 fails the test, with the method, path and body in the message.
     */
    private static JSONObject alice(String method, String path, String formBody) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.httpBase() + path)).timeout(Duration.ofSeconds(120))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)));
        if (null != formBody)
            b.header("Content-Type", "application/x-www-form-urlencoded");
        // method() carries PUT as well as GET; the form body and its content type are sent only
        // when one is given.
        b.method(method, (null == formBody) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(formBody));
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), method + ' ' + path + ": " + r.body());
        return new JSONObject(r.body());
    }

    @Test
    void serversOfThePool() throws Exception
    {
        JSONObject index = alice("GET", "/api/traveler", null);
        assertEquals("high availability", index.getString("mode"));
        // The serialized links write each slash as \/, so the expected text is escaped the same
        // way.
        assertTrue(index.getJSONArray("links").toString().contains("\\/api\\/traveler\\/servers"), index.toString());

        JSONObject servers = alice("GET", "/api/traveler/servers", null);
        // Only the fixture's own server is in the pool.
        assertEquals("1", servers.getString("totalRecords"), servers.toString());
        JSONObject row = (JSONObject) servers.getJSONArray("data").get(0);
        assertEquals("CN=server1/O=example", row.getString("server_name"));
        assertEquals("100", row.getString("availability_index"));

        // An unknown sort field still gets status 200, with code 102. The expected message is
        // built from the same resource and field list the API uses, so wording changes do not
        // break the test.
        JSONObject sort = alice("GET", "/api/traveler/servers?sortFields=bogus", null);
        assertEquals("102", sort.getString("code"));
        assertEquals(MsgResource.getApiMessage(APIMsgID.API_GENERAL_UNSUPPORTED_SORT_FIELD, Locale.US, "bogus", ServerAPI.externalFieldnamesToString()),
            sort.getString("message"));
    }

    @Test
    void defaultSettingsInTheEnterpriseDatabase() throws Exception
    {
        // The default is read first, changed by a form-encoded PUT (code 0), then read again to
        // show 2048 was stored.
        assertEquals("4000", alice("GET", "/api/traveler/defaultsettings", null).getJSONObject("data").getString("admin_max_attachment_size"));
        assertEquals("0", alice("PUT", "/api/traveler/defaultsettings", "admin_max_attachment_size=2048").getString("code"));
        assertEquals("2048", alice("GET", "/api/traveler/defaultsettings", null).getJSONObject("data").getString("admin_max_attachment_size"));
    }
}
