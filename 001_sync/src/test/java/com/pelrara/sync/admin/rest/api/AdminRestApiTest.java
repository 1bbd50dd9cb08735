/*
 * Drives the admin REST API of a server started once for the whole class, over plain HTTP with
 * Basic credentials, and checks its JSON answers. send builds every request; alice wraps it,
 * insists on HTTP 200 and parses the body, so API-level failures appear as a code field inside a
 * 200 answer rather than as an HTTP status. Changes made through the API are carried out by the
 * sync task, so row polls a list until the written record appears. The server and HTTP client are
 * static and shared by all tests, so records one test leaves behind are visible to the others;
 * each test that adds approved apps deletes them again before it ends.
 */
package com.pelrara.sync.admin.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.util.MsgResource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;

/**
 * On an on-premises server (database Derby, the API reading LotusTraveler.nsf): the admin
 * REST API at /api/traveler, signed in as Alice (LocalDomainAdmins, [Administrator] in
 * LotusTraveler.nsf); the actions are run by the sync task.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class AdminRestApiTest
{
    /**
     * Device id used both in the ActiveSync request that registers the device and in the Base64
     * path segments that address it through the API.
     */
    private static final String DEVICE = "ApiDevice01";

    /**
     * Started once in start and closed in stop; every test talks to this same instance, so its
     * database state carries over between tests.
     */
    private static ServerFixture server;
    /**
     * One client reused for every request; only the connect timeout is set here, and each request
     * sets its own 120 s response timeout in send.
     */
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        // Loading the sync task returns console output; the API is only reachable once the HTTP
        // server reports it has started, which the assertion below checks before any test runs.
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
    }

    @AfterAll
    static void stop()
    {
        // Guards against start having failed before the fixture was assigned.
        if (null != server)
            server.close();
    }

    /**
     * Sends one request as the given user, whose password follows the fixture's user + "-pw"
     * convention; a null user sends no Authorization header, which is how the 401 case is
     * produced.
     */
    private static HttpResponse<String> send(String user, String method, String path, String formBody) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.httpBase() + path)).timeout(Duration.ofSeconds(120));
        if (null != user)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ':' + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        // The form content type is set only when there is a body, so GET and DELETE go out without
        // one.
        if (null != formBody)
            b.header("Content-Type", "application/x-www-form-urlencoded");
        // method() is used instead of GET/PUT helpers so any verb, including PUT and DELETE with
        // or without a form body, goes through the same path.
        b.method(method, (null == formBody) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(formBody));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Alice's request; the JSON answer of a 200. */
    private static JSONObject alice(String method, String path, String formBody) throws Exception
    {
        HttpResponse<String> r = send("alice", method, path, formBody);
        // The API reports its own errors as a code inside a 200 answer, so callers still check
        // code after this passes; the body is included in the failure message to show that error.
        assertEquals(200, r.statusCode(), method + ' ' + path + ": " + r.body());
        return new JSONObject(r.body());
    }

    /** The row of a list whose field has the value, waiting for the sync task to write it (null: none after 60 s). */
    private static JSONObject row(String list, String field, String value) throws Exception
    {
        // Up to 120 polls at 500 ms each gives the 60 s limit; every poll refetches the whole
        // list, not a page of it.
        for (int i = 0; i < 120; i++) {
            JSONArray data = alice("GET", list, null).getJSONArray("data");
            for (Object o : data)
                if (value.equals(((JSONObject) o).getString(field)))
                    return (JSONObject) o;
            // The sleep happens only after a full pass finds no match, so a row already present is
            // returned without any delay.
            Thread.sleep(500);
        }
        return null;
    }

    @Test
    void indexUsersDevicesAndActions() throws Exception
    {
        JSONObject index = alice("GET", "/api/traveler", null);
        assertEquals("on-premises", index.getString("environment"));
        assertEquals("standalone", index.getString("mode"));
        assertTrue(index.getJSONArray("links").toString().contains("\\/api\\/traveler\\/users\\/"), index.toString());

        // The device makes itself known with its first request (the server asks it to provision).
        Document fs = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
        // A FolderSync with SyncKey 0 is the device's first request; sending it is what makes the
        // server record the device.
        ActiveSyncDTD.DTD.makeSubelement(fs.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        HttpResponse<String> first = http.send(HttpRequest.newBuilder(URI.create(server.httpBase()
            + "/traveler/Microsoft-Server-ActiveSync?Cmd=FolderSync&User=alice&DeviceId=" + DEVICE + "&DeviceType=iPhone"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
            .header("MS-ASProtocolVersion", "14.1").header("Content-Type", "application/vnd.ms-sync.wbxml")
            .POST(HttpRequest.BodyPublishers.ofByteArray(ActiveSyncDTD.WBXMLAS.encode(fs, (byte) 3, 106, null))).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(449, first.statusCode());

        // The user row appears once the sync task has handled the device's first request; its href
        // is reused below for the user actions.
        JSONObject user = row("/api/traveler/users/", "username", "Alice Smith/example");
        assertTrue(null != user && "mail/alice.nsf".equals(user.getString("mailfile")), String.valueOf(user));
        JSONObject device = row("/api/traveler/devices/", "deviceid", DEVICE);
        assertTrue(null != device && "alice@example.com".equals(device.getString("email")), String.valueOf(device));

        // dumpUser answers with code 0 and a message naming the user in URL-encoded form, which
        // the next assertion checks.
        JSONObject dump = alice("PUT", user.getString("href") + "?action=dumpUser", null);
        assertEquals("0", dump.getString("code"), dump.toString());
        assertTrue(dump.getString("message").contains("Alice+Smith."), dump.toString());

        assertEquals("0", alice("PUT", device.getString("href") + "/security?action=denyAccess", null).getString("code"));
        JSONObject denied = null;
        // Polls up to 60 more times because the deny is applied by the sync task; each pass also
        // waits inside row, so a slow update is covered twice.
        for (int i = 0; (i < 60) && (null == denied || !"1".equals(denied.getString("access_status"))); i++) {
            Thread.sleep(500);
            denied = row("/api/traveler/devices/security", "deviceid", DEVICE);
        }
        assertEquals("1", denied.getString("access_status"), denied.toString());

        // Deleting the device by its href only queues the removal; the loop below waits until the
        // device list is empty.
        JSONObject deleted = alice("DELETE", device.getString("href"), null);
        assertEquals("0", deleted.getString("code"), deleted.toString());
        JSONObject gone = null;
        for (int i = 0; i < 60; i++) {
            gone = alice("GET", "/api/traveler/devices/", null);
            if (0 == gone.getJSONArray("data").size())
                break;
            Thread.sleep(500);
        }
        // totalRecords is compared as the string "0", the form in which the list answer carries
        // it.
        assertEquals("0", gone.getString("totalRecords"), gone.toString());
    }

    @Test
    void onlyAdministratorsSignedIn() throws Exception
    {
        assertEquals(401, send(null, "GET", "/api/traveler", null).statusCode());
        // Bob is a valid user but not an administrator, so both reading and changing settings are
        // refused with 403 rather than 401.
        assertEquals(403, send("bob", "GET", "/api/traveler/users/", null).statusCode());
        assertEquals(403, send("bob", "PUT", "/api/traveler/defaultsettings", "apple_appl_inactivity=5").statusCode());
        // the servers resource is there only on a server of an HA pool
        assertEquals(404, send("alice", "GET", "/api/traveler/servers", null).statusCode());
    }

    @Test
    void actionAndQueryParameterRules() throws Exception
    {
        // The user id in the path is the Base64 encoding of the URL-encoded user name, built
        // directly instead of taken from a list row.
        String user = "/api/traveler/users/" + Base64.getEncoder().encodeToString("Alice%20Smith%2Fexample".getBytes(StandardCharsets.UTF_8));
        JSONObject bogus = alice("PUT", user + "?action=bogus", null);
        assertEquals("1", bogus.getString("code"));
        // The expected text is built from the same message resource and Locale.US, so the check
        // follows the resource rather than a copied string.
        assertEquals(MsgResource.getApiMessage(APIMsgID.API_INVALID_ACTION_PARAMETER, Locale.US, "bogus"), bogus.getString("message"));

        String device = user + "/devices/" + Base64.getEncoder().encodeToString(DEVICE.getBytes(StandardCharsets.UTF_8));
        // wipe without its wipeActions query parameter returns code 102 inside an HTTP 200.
        JSONObject wipe = alice("PUT", device + "/security?action=wipe", null);
        assertEquals("102", wipe.getString("code"));
        assertEquals(MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER, Locale.US, "wipeActions"),
            wipe.getString("message"));

        // A search parameter without searchField is rejected with the same code 102, naming the
        // missing parameter.
        JSONObject search = alice("GET", "/api/traveler/users/?search=alice", null);
        assertEquals("102", search.getString("code"));
        assertEquals(MsgResource.getApiMessage(APIMsgID.API_GENERAL_MISSING_OR_INVALID_QUERY_PARAMETER, Locale.US, "searchField"),
            search.getString("message"));
    }

    @Test
    void settingsApprovedAppsClientTypesAndPushStatus() throws Exception
    {
        // the settings a new default settings document has from its form, and one the sync task writes itself
        JSONObject put = alice("PUT", "/api/traveler/defaultsettings", "android_password_length=6&apple_password_length=5&apple_appl_inactivity=15");
        assertEquals("0", put.getString("code"), put.toString());
        JSONObject settings = alice("GET", "/api/traveler/defaultsettings", null).getJSONObject("data");
        assertEquals("6", settings.getString("android_password_length"), settings.toString());
        assertEquals("5", settings.getString("apple_password_length"), settings.toString());
        assertEquals("15", settings.getString("apple_appl_inactivity"), settings.toString());
        // A setting name the settings document does not know yields code 500 in the body, still
        // inside an HTTP 200 answer.
        JSONObject unknown = alice("PUT", "/api/traveler/defaultsettings", "no_such_setting=1");
        assertEquals("500", unknown.getString("code"));
        assertTrue(unknown.getString("message").contains("no_such_setting Not Found"), unknown.toString());

        // Creating an approved app answers code 200 in its body; the new row is then awaited
        // through row because the sync task writes it.
        assertEquals("200", alice("POST", "/api/traveler/approvedapps/1/com.example.viewer", "name=Example%20Viewer&version=1.0").getString("code"));
        assertEquals("Example Viewer", row("/api/traveler/approvedapps/", "app_id", "com.example.viewer").getString("name"));
        // the web admin page sends its own client key along with an update
        JSONObject renamed = alice("PUT", "/api/traveler/approvedapps/1/com.example.viewer", "name=Renamed&client=xpage");
        assertEquals("200", renamed.getString("code"), renamed.toString());
        assertEquals("Renamed", row("/api/traveler/approvedapps/", "app_id", "com.example.viewer").getString("name"));
        assertEquals("200", alice("DELETE", "/api/traveler/approvedapps/1/com.example.viewer", null).getString("code"));
        // After the delete no approved app remains, which the later tests rely on when they count
        // apps.
        assertEquals("0", alice("GET", "/api/traveler/approvedapps/", null).getString("totalRecords"));

        assertEquals("200", alice("GET", "/api/traveler/clienttypes/", null).getString("code"));
        // answered by the sync task
        assertEquals("200", alice("GET", "/api/traveler/pushstatus/", null).getString("code"));
    }

    @Test
    void rangeHeaderNamesFirstAndLastRow() throws Exception
    {
        // Range counts rows from 1, both ends included: items=2-3 are the second and third rows.
        for (String id : new String[] { "a", "b", "c" })
            assertEquals("200", alice("POST", "/api/traveler/approvedapps/1/com.example.range." + id, "name=Range%20" + id + "&version=1.0").getString("code"));
        // With exactly the three apps just added, all has 3 rows, so the expected header is items
        // 2-3/3 and page holds all[1] and all[2].
        JSONArray all = alice("GET", "/api/traveler/approvedapps/", null).getJSONArray("data");
        // Sent directly rather than through alice because the Range header and the Content-Range
        // response header are needed.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(server.httpBase() + "/api/traveler/approvedapps/"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
            .header("Range", "items=2-3").build(), HttpResponse.BodyHandlers.ofString());
        JSONArray page = new JSONObject(r.body()).getJSONArray("data");
        assertEquals("items 2-3/" + all.size(), r.headers().firstValue("Content-Range").orElse(null), r.body());
        assertEquals(2, page.size(), r.body());
        assertEquals(((JSONObject) all.get(1)).getString("app_id"), ((JSONObject) page.get(0)).getString("app_id"));
        assertEquals(((JSONObject) all.get(2)).getString("app_id"), ((JSONObject) page.get(1)).getString("app_id"));
        for (String id : new String[] { "a", "b", "c" })
            assertEquals("200", alice("DELETE", "/api/traveler/approvedapps/1/com.example.range." + id, null).getString("code"));
    }

    @Test
    void bulkCreateOfApprovedApps() throws Exception
    {
        assertEquals("200", alice("POST", "/api/traveler/approvedapps/1/com.example.kept", "name=Kept&version=1.0").getString("code"));
        // as curl -F 'apps=@apps.xml;type=application/xml' sends it: the existing app and a new one
        String body = "--b41\r\nContent-Disposition: form-data; name=\"apps\"; filename=\"apps.xml\"\r\nContent-Type: application/xml\r\n\r\n"
            + "<approvedApps><approvedApp appId=\"com.example.kept\" osType=\"1\"><name>Kept Again</name></approvedApp>"
            + "<approvedApp appId=\"com.example.added\" osType=\"1\"><name>Added</name><appVersion>2.0</appVersion></approvedApp></approvedApps>"
            + "\r\n--b41--\r\n";
        // Posted to the collection without a trailing slash or os segment; the os type comes from
        // each approvedApp element in the uploaded XML.
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(server.httpBase() + "/api/traveler/approvedapps")).timeout(Duration.ofSeconds(120))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "multipart/form-data; boundary=b41").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("200", new JSONObject(r.body()).getString("code"), r.body());
        // The existing app is updated in place rather than duplicated: its name changes and the
        // total below stays at 2.
        assertEquals("Kept Again", row("/api/traveler/approvedapps/", "app_id", "com.example.kept").getString("name"));
        JSONObject added = row("/api/traveler/approvedapps/", "app_id", "com.example.added");
        assertTrue(null != added && "Added".equals(added.getString("name")) && "2.0".equals(added.getString("version")), String.valueOf(added));
        assertEquals("2", alice("GET", "/api/traveler/approvedapps/", null).getString("totalRecords"));
        // the sync task's list, which a system dump prints, has the app the upload added
        Matcher file = Pattern.compile("wrote (\\S+)\\.\\s").matcher(server.command("tell traveler systemdump", "wrote \\S+\\.\\s", 60));
        assertTrue(file.find());
        String dump = Files.readString(Path.of(file.group(1)));
        // In the dump the os type of the added app is written as apple, while the upload gave it
        // as osType 1.
        assertTrue(dump.contains("appId=\"com.example.added\" osType=\"apple\""), dump);
        assertEquals("200", alice("DELETE", "/api/traveler/approvedapps/1/com.example.kept", null).getString("code"));
        assertEquals("200", alice("DELETE", "/api/traveler/approvedapps/1/com.example.added", null).getString("code"));
    }
}
