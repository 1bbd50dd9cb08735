/*
 * Runs the Traveler REST admin API against a server fixture switched to cloud mode and checks both
 * the access rules and the data it returns. The setup step changes notes.ini, names.nsf and
 * saasdir.nsf in the data directory before loading Traveler, so the server starts with those
 * settings. Each request sends Basic credentials for alice plus front-end headers given as
 * name/value pairs. The list-and-action test first registers a device over ActiveSync, then polls
 * the device list until that device appears.
 */
package com.pelrara.sync.traveler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.util.MsgResource;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;

/**
 * Jobs 22 (its cloud part) and 23 on a server in cloud mode (notes.ini NTS_INSTALLATION_TYPE):
 * the directory names this server a member of a deployed HA pool reached at 127.0.0.1, Alice and
 * Bob are subscribers of customer 42, and the SaaS directory (saasdir.nsf) turns the device access
 * API on for that customer. The API trusts the headers of the SaaS front end (roles, customer,
 * person); lists are gathered from the pools, actions are forwarded to the user's server.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class CloudAdminTest
{
    private static final String DEVICE = "CloudDevice01";
    /**
     * Name/value pairs that send reads two at a time, so an array of odd length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] ADMIN = { "X-DominoRole", "CustomerAdministrator", "X-DominoCustomerID", "42", "X-DominoUserID", "1001" };
    /**
     * This role list adds SCNServer to the customer administrator role, and the move and load
     * subscriber calls below are accepted only with it.
     */
    private static final String[] GREEN_ZONE = { "X-DominoRole", "CustomerAdministrator,SCNServer", "X-DominoCustomerID", "42",
        "X-DominoMail", "gz-admin@service.example" };

    private static ServerFixture server;
    /**
     * Shared by all tests, with a 10 s connect timeout; each request sets its own 120 s overall
     * timeout in send.
     */
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        File dir = server.dataDir();
        Path ini = new File(dir, "notes.ini").toPath();
        // The setting is appended on a fresh line, and it must be in the file before loadTraveler
        // runs.
        Files.writeString(ini, Files.readString(ini) + System.lineSeparator() + "NTS_INSTALLATION_TYPE=LOTUS_LIVE_NOTES" + System.lineSeparator());
        Path names = new File(dir, "names.nsf").toPath();
        // Each replace is keyed on an exact line including its "\n". If an anchor is not found,
        // the text stays unchanged and no error is raised, so the pool, role and subscriber items
        // would simply be absent.
        Files.writeString(names, Files.readString(names)
            .replace("view InternetSites | WebSite | ISiteName | 1\n", "view InternetSites | WebSite | ISiteName | 1\n"
                + "view $ServersByRole | Server | ServerRole | 1\n"
                + "view ($HATravelerPoolConfig) | HATravelerPoolConfig | HATravelerPoolName | 1\n"
                + "view ($MailClusterConfigs) | MailClusterConfig | ClusterName | 1\n")
            // this server: HA pool member (role 14), deployed (2), at site 1, in pool HA_POOL1
            .replace("  item bOutlookSupport TEXT 0\n", "  item bOutlookSupport TEXT 0\n  item ServerRole TEXT 14\n"
                + "  item ServerDeployed TEXT 2\n  item DeliverySite TEXT 1\n  item ClusterName TEXT HA_POOL1\n")
            .replace("  item HTTPPassword TEXT alice-pw\n", "  item HTTPPassword TEXT alice-pw\n  item ibm-ndSaaSCustomerID TEXT 42\n"
                + "  item ibm-ndSaaSPersonID TEXT 1001\n  item ibm-ndSaaSSubscriberState TEXT ACTIVE\n")
            .replace("  item HTTPPassword TEXT bob-pw\n", "  item HTTPPassword TEXT bob-pw\n  item ibm-ndSaaSCustomerID TEXT 42\n"
                + "  item ibm-ndSaaSPersonID TEXT 1002\n  item ibm-ndSaaSSubscriberState TEXT ACTIVE\n")
            + "\ndocument 5D4C3B2A19080706050403020100A0C1\n  noteid 20A\n  item Form TEXT HATravelerPoolConfig\n"
            + "  item HATravelerPoolName TEXT HA_POOL1\n  item HATravelerPoolState TEXT 1\n  item HATravelerF5VirtualServer TEXT 127.0.0.1\n"
            // a pool member that is not yet deployed and has no delivery site
            + "\ndocument 5D4C3B2A19080706050403020100A0C2\n  noteid 20E\n  item Form TEXT Server\n  item ServerName NAMES CN=server2/O=example\n"
            + "  item ServerRole TEXT 14\n  item ServerDeployed TEXT 1\n  item ClusterName TEXT HA_POOL1\n");
        // The Server document gives server1 site 1, and the Gatekeeper document enables only the
        // device access feature and only for customer 42.
        Files.writeString(new File(dir, "saasdir.nsf").toPath(), "title SaaS Directory\nreplicaid 85258A1200030001\n"
            + "acl MANAGER SERVER - CN=server1/O=example\nacl NOACCESS UNSPECIFIED - -Default-\n"
            + "\ndocument 5D4C3B2A19080706050403020100B001\n  noteid 1F6\n  item Form TEXT Server\n"
            + "  item ServerName TEXT CN=server1/O=example\n  item Site NUMBERS 1\n"
            + "\ndocument 5D4C3B2A19080706050403020100B002\n  noteid 1FA\n  item Form TEXT Gatekeeper\n"
            + "  item Feature TEXT SAAS_FEATURE_TRAVELER_DEVICEACCESS_API\n  item CustomerID TEXT 42\n");
        String out = server.loadTraveler();
        // The whole loader output is passed as the failure message, so a failed start shows its
        // log.
        assertTrue(out.contains("HTTP Server: Started"), out);
    }

    @AfterAll
    static void stop()
    {
        // Guards against start having failed before server was assigned.
        if (null != server)
            server.close();
    }

    /** Alice's request with the headers of the front end (name, value, ...). */
    private static HttpResponse<String> send(String method, String path, String[] headers) throws Exception
    {
        // The body is empty for every method, PUT included, so all parameters travel in the query
        // string.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.httpBase() + path)).timeout(Duration.ofSeconds(120))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
            .method(method, HttpRequest.BodyPublishers.noBody());
        for (int i = 0; i < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject json(String method, String path, String[] headers) throws Exception
    {
        HttpResponse<String> r = send(method, path, headers);
        // Only HTTP 200 passes here. Some API errors still arrive as 200 with the error in the
        // JSON "code" field (see the move call below), so callers must check that field as well.
        assertEquals(200, r.statusCode(), method + ' ' + path + ": " + r.body());
        return new JSONObject(r.body());
    }

    @Test
    void osgiConsoleCommands() throws Exception
    {
        // The expected output is given as a regular expression, which is why the dots are escaped.
        server.command("tell http osgi saasServersMap refresh", "Saas Traveler Servers Map refreshed\\.", 60);
        server.command("tell http osgi saasServersMap list", "Invalid command option\\. Valid option is 'refresh'", 60);
        // the SaaS directory does not turn the migration on
        String migrate = server.command("tell http osgi approvalSettings migrate 42", "is not enabled", 60);
        assertTrue(migrate.contains("Gatekeeper SAAS_FEATURE_ADMIN_REST_API_TRAVELER_CONFIG_MIGRATION is not enabled"), migrate);
    }

    @Test
    void listsFromThePoolAndActionsOnTheUsersServer() throws Exception
    {
        JSONObject index = json("GET", "/api/traveler", ADMIN);
        assertEquals("cloud", index.getString("environment"));
        // The expected text uses escaped slashes because that is how the array's toString writes
        // "/".
        assertTrue(index.getJSONArray("links").toString().contains("\\/api\\/traveler\\/deviceaccess"), index.toString());

        // Builds a FolderSync with SyncKey 0, the request a new device sends first.
        Document fs = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
        ActiveSyncDTD.DTD.makeSubelement(fs.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        HttpResponse<String> first = http.send(HttpRequest.newBuilder(URI.create(server.httpBase()
            + "/traveler/Microsoft-Server-ActiveSync?Cmd=FolderSync&User=alice&DeviceId=" + DEVICE + "&DeviceType=iPhone"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
            .header("MS-ASProtocolVersion", "14.1").header("Content-Type", "application/vnd.ms-sync.wbxml")
            .POST(HttpRequest.BodyPublishers.ofByteArray(ActiveSyncDTD.WBXMLAS.encode(fs, (byte) 3, 106, null))).build(),
            HttpResponse.BodyHandlers.ofString());
        // Only the 449 status is checked. The device then shows up in the list later, not in this
        // response.
        assertEquals(449, first.statusCode());

        String devices = "";
        // Polls up to 120 times at 500 ms, so it waits about 60 s before the assertion below
        // fails.
        for (int i = 0; (i < 120) && !devices.contains(DEVICE); i++) {
            Thread.sleep(500);
            devices = json("GET", "/api/traveler/devices/", ADMIN).toString();
        }
        assertTrue(devices.contains(DEVICE), devices);
        assertTrue(json("GET", "/api/traveler/users/", ADMIN).toString().contains("Alice Smith\\/example"));

        // Path segments are Base64 of the URL-encoded name: "Alice Smith/example" becomes
        // "Alice%20Smith%2Fexample" and is then encoded; the device id is encoded as it stands.
        String device = "/api/traveler/users/" + Base64.getEncoder().encodeToString("Alice%20Smith%2Fexample".getBytes(StandardCharsets.UTF_8))
            + "/devices/" + Base64.getEncoder().encodeToString(DEVICE.getBytes(StandardCharsets.UTF_8));
        JSONObject deny = json("PUT", device + "/security?action=denyAccess", ADMIN);
        // The action's result is read from the JSON "code" field, where "0" means the call
        // succeeded.
        assertEquals("0", deny.getString("code"), deny.toString());

        JSONObject access = json("GET", "/api/traveler/deviceaccess", ADMIN);
        assertEquals("200", access.getString("code"), access.toString());
        assertEquals("0", access.getJSONObject("data").getString("approval_policy"));
    }

    @Test
    void frontEndHeaderAndCustomerRules() throws Exception
    {
        // With no role header the answer is 403. With a role but no customer header (next line) it
        // is 400.
        assertEquals(403, send("GET", "/api/traveler/users/", new String[] { "X-DominoCustomerID", "42" }).statusCode());
        assertEquals(400, send("GET", "/api/traveler/users/", new String[] { "X-DominoRole", "CustomerAdministrator" }).statusCode());
        // the device access API is on for customer 42 only
        assertEquals(403, send("GET", "/api/traveler/deviceaccess",
            new String[] { "X-DominoRole", "CustomerAdministrator", "X-DominoCustomerID", "43", "X-DominoUserID", "1001" }).statusCode());
        // move, load subscriber and uid belong to the service's own clients
        assertEquals(403, send("GET", "/api/traveler/uid/?count=2", ADMIN).statusCode());

        JSONObject move = json("GET", "/api/traveler/move/", GREEN_ZONE);
        // The HTTP status is 200, but the body reports "400" because no subscriber parameter was
        // given.
        assertEquals("400", move.getString("code"));
        assertEquals(MsgResource.getMessage("API_MOVE_SUBSCRIBER_REQUIRED"), move.getString("message"));
        JSONObject load = json("PUT", "/api/traveler/loadsubscriber/?subscriber=12a", GREEN_ZONE);
        // The code is compared via String.valueOf so that either a number or a string in the JSON
        // passes. "12a" is rejected, and the message carries the rejected value.
        assertEquals("400", String.valueOf(load.get("code")));
        assertEquals(MsgResource.getMessage("API_MOVE_SUBSCRIBER_INVALID", "12a"), load.getString("message"));

        String user = "/api/traveler/users/" + Base64.getEncoder().encodeToString("Alice%20Smith%2Fexample".getBytes(StandardCharsets.UTF_8));
        // dumpUser on the cloud API returns "405" in its JSON code while the HTTP status stays
        // 200.
        assertEquals("405", json("PUT", user + "?action=dumpUser", ADMIN).getString("code"));
    }
}
