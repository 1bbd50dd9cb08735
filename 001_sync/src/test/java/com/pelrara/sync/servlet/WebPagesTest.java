package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The user's web pages at /traveler, from a browser signed in as Alice: the home page,
 * managing the security of her device (deny), the Apple configuration profile, reporting a
 * problem, the Notes ID, the command page, the name lookup, the device configuration mail and the
 * update check.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class WebPagesTest
{
    private static final String DEVICE = "Android_web1";

    private static ServerFixture server;
    private static TravelerClient browser;

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        browser = new TravelerClient(server.httpBase(), "alice", "alice-pw", null);
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
    }

    private static Map<String, String> fields(String... nameValues)
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            m.put(nameValues[i], nameValues[i + 1]);
        return m;
    }

    private static String group(String regex, String text)
    {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " not in " + text);
        return m.group(1);
    }

    @Test
    void denyADeviceFromManageSecurity() throws Exception
    {
        // The device makes itself known (its settings: it can be wiped).
        TravelerClient device = new TravelerClient(server.httpBase(), "alice", "alice-pw", TravelerClient.ANDROID_CLIENT);
        assertEquals(200, device.post("/traveler?action=setConfig&deviceId=" + DEVICE, "text/xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document form=\"\"><item name=\"devPwipeSupport\"><text>1</text></item></document>").statusCode());

        String home = browser.get("").body();
        assertTrue(home.contains("<h2>User Status for Alice Smith/example</h2>") && home.contains("<a href=\"/traveler?action=getManageSecurity\">")
            && home.contains("<script src=\"/travelerclients/lnt_clients.js\"></script>"), home);

        String page = browser.get("action=getManageSecurity").body();
        assertTrue(page.contains("(" + DEVICE + ")</h3>") && page.contains("No security action is requested for this device."), page);
        assertTrue(page.contains("name=\"flags\" value=\"4002\"/><input type=\"hidden\" name=\"deviceId\" value=\"" + DEVICE
            + "\"/><input type=\"submit\" value=\"Wipe Application\"/>"), page);

        // Deny Access asks for a confirmation, which carries a nonce; confirming redirects back.
        Map<String, String> deny = fields("action", "getManageSecurity", "cmd", "flagsAdd", "flags", "4008", "deviceId", DEVICE);
        String confirm = browser.postForm("/traveler", deny).body();
        assertTrue(confirm.contains("Confirmation Required for Device " + DEVICE), confirm);
        deny.put("nonce", group("name=\"nonce\" value=\"([^\"]+)\"", confirm));
        deny.put("formSubmitOK", "Deny Access");
        HttpResponse<String> done = browser.postForm("/traveler", deny);
        assertEquals(302, done.statusCode());
        assertTrue(done.headers().firstValue("Location").orElse("").endsWith("/traveler?action=getManageSecurity"));
        assertTrue(browser.get("action=getManageSecurity").body().contains("The action Deny Access was requested on"));

        HttpResponse<String> refused = device.get("action=getConfig&deviceId=" + DEVICE);
        assertEquals(403, refused.statusCode());
        assertTrue(refused.headers().firstValue("X-IBM-TRAVELER-ERROR-MESSAGE").orElse("").contains("device is locked for security reasons (Lock)"),
            refused.headers().toString());
    }

    @Test
    void appleConfigurationProfile() throws Exception
    {
        String form = browser.get("action=getClientConfigFile").body();
        assertTrue(form.contains("<form method=\"post\" action=\"/traveler/ILNT.mobileconfig\"><input type=\"hidden\" name=\"action\" value=\"getClientConfigFile\"/>"), form);
        HttpResponse<String> profile = browser.postForm("/traveler/ILNT.mobileconfig", fields("action", "getClientConfigFile",
            "cmd", "getClientConfigFile", "userId", "alice", "address", "alice@example.com", "deviceType", "400"));
        assertEquals("application/x-apple-aspen-config", profile.headers().firstValue("Content-Type").orElse(""));
        assertEquals("attachment; filename=ILNT.mobileconfig", profile.headers().firstValue("Content-Disposition").orElse(""));
        // The template of the data directory (traveler/cfg/client/Apple.xml) filled in for Alice and this server.
        String host = server.httpBase().replace("http://127.0.0.1", "localhost");
        assertTrue(profile.body().contains("<string>alice@example.com</string>") && profile.body().contains("<string>" + host + "</string>")
            && !profile.body().contains("ILNT_"), profile.body());
    }

    @Test
    void reportAProblemWithAFile() throws Exception
    {
        String page = browser.postMultipart(fields("action", "getReportProblem", "cmd", "upload", "problemText", "Sync stops after a minute"),
            "phone.log", "12:00 sync failed".getBytes(StandardCharsets.UTF_8)).body();
        String zip = group("The problem report was received as (tpr_\\d+\\.zip)", page);
        assertTrue(new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs/tprs/Alice+Smith_" + zip).isFile(), zip);
    }

    @Test
    void uploadTheNotesId() throws Exception
    {
        // An ID of the native library stand-in: the name and the SHA-256 of its password.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("id-pw".getBytes(StandardCharsets.UTF_8)));
        String upload = browser.postMultipart(fields("action", "setIdFile", "cmd", "setIdFile", "password", "id-pw"), "user.id",
            ("Name: CN=Alice Smith/O=example\nPassword: " + hash + "\n").getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(upload.contains("<b class=\"color-green\">The request completed.</b>"), upload);
        assertTrue(browser.get("action=getManageId").body().contains("Your Notes ID was uploaded by CN=Alice Smith/O=example"));

        String refused = browser.postMultipart(fields("action", "setIdFile", "cmd", "setIdFile", "password", "wrong"), "user.id",
            ("Name: CN=Alice Smith/O=example\nPassword: " + hash + "\n").getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(refused.contains("<b class=\"color-red\">"), refused);
    }

    @Test
    void userCommandAndNameLookupPages() throws Exception
    {
        String show = browser.get("action=getCommand&cmd=User").body();
        assertTrue(show.contains("<h2>Command Response</h2>") && show.contains("User name: CN=Alice Smith/O=example"), show);

        String lookup = browser.get("action=nameLookup&nameLookupQuery=bob").body();
        assertTrue(lookup.contains("<input type=\"hidden\" name=\"action\" value=\"nameLookup\">")
            && lookup.contains("<td>Bob Jones</td><td><a href=\"mailto:bob@example.com\">bob@example.com</a></td>"), lookup);
    }

    @Test
    void deviceConfigurationMailAndUpdateCheck() throws Exception
    {
        HttpResponse<String> generate = browser.get("action=generateDeviceConfig&appName=Traveler");
        assertEquals("0", generate.headers().firstValue("X-IBM-GENERATEDEVICECONFIG").orElse(""));
        assertEquals("The To Do configuration mail was sent to user CN=Alice Smith/O=example.", generate.body());
        String mailBox = Files.readString(new File(server.dataDir(), "mail.box").toPath(), StandardCharsets.UTF_8);
        assertTrue(mailBox.contains("item Traveler_AppConfig TEXT Traveler") && mailBox.contains("item Subject TEXT To Do configuration"), mailBox);

        // No client kit is installed on the example server, so there is no version to offer.
        HttpResponse<String> update = browser.get("action=checkForUpdate&deviceType=700");
        assertEquals(200, update.statusCode());
        assertTrue(update.body().contains("Version=null") && update.body().contains("LMIAppConfigFile=traveler.properties"), update.body());
    }

    @Test
    void aBrowserWithoutSignInIsAskedToSignIn() throws Exception
    {
        assertEquals(401, new TravelerClient(server.httpBase(), null, null, null).get("").statusCode());
    }
}
