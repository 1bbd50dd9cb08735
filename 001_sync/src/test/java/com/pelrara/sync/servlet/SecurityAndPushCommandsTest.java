package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eatthepath.pushy.apns.server.AcceptAllPushNotificationHandlerFactory;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.MockApnsServerListener;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.pelrara.sync.ServerFixture;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2Headers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Jobs 4 and 5 as an administrator runs them at the console on devices registered over
 * ActiveSync: device security (wipe, approval, records), policies, client kits, and push
 * (listeners, flags, the test alert). The test alert goes to a local FCM endpoint (an HTTP
 * server here) and to a local APNs endpoint (pushy's mock server), both set in notes.ini; the
 * sync task trusts the mock server's certificate through the trust store in JAVA_TOOL_OPTIONS.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityAndPushCommandsTest
{
    private static final String KIT_OLD = "10.0.0.0.202001010000";
    private static final String KIT_NEW = "10.1.0.0.202101010000";
    private static final String KIT_INSTALLER = "10.0.1.0.202006010000";
    private static final String APNS_TOKEN = "0123456789abcdef0123456789abcdef";

    @TempDir
    static Path keys;

    private static ServerFixture server;
    private static HttpServer fcm;
    private static MockApnsServer apns;
    private static final List<String> fcmMessages = new CopyOnWriteArrayList<String>();
    private static final List<String> apnsNotifications = new CopyOnWriteArrayList<String>();

    @BeforeAll
    static void start() throws Exception
    {
        keytool("-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", "server.p12", "-storepass", "server-pw");
        keytool("-alias", "client", "-dname", "UID=com.example.todo, CN=push", "-keystore", "client.p12", "-storepass", "client-pw");
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.resolve("server.p12").toFile())) {
            serverStore.load(in, "server-pw".toCharArray());
        }
        Certificate[] chain = serverStore.getCertificateChain("server");
        apns = new MockApnsServerBuilder()
            .setServerCredentials(Arrays.copyOf(chain, chain.length, X509Certificate[].class), (PrivateKey) serverStore.getKey("server", "server-pw".toCharArray()), null)
            .setHandlerFactory(new AcceptAllPushNotificationHandlerFactory())
            .setListener(new MockApnsServerListener() {
                @Override
                public void handlePushNotificationAccepted(Http2Headers headers, ByteBuf payload)
                {
                    apnsNotifications.add(headers.path() + " " + headers.get("apns-topic") + " " + payload.toString(StandardCharsets.UTF_8));
                }

                @Override
                public void handlePushNotificationRejected(Http2Headers headers, ByteBuf payload, RejectionReason reason, Instant expiration)
                {
                    apnsNotifications.add("rejected " + reason);
                }
            }).build();
        int apnsPort = (Integer) apns.start(0).get();

        fcm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fcm.createContext("/token", exchange -> answer(exchange, "{\"access_token\":\"fcm-access\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"));
        fcm.createContext("/v1/", exchange -> {
            fcmMessages.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "{\"name\":\"projects/demo/messages/1\"}");
        });
        fcm.start();
        String fcmBase = "http://127.0.0.1:" + fcm.getAddress().getPort();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        JSONObject account = new JSONObject();
        account.put("type", "service_account");
        account.put("project_id", "demo");
        account.put("client_email", "push@demo.example");
        account.put("token_uri", fcmBase + "/token");
        account.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(kpg.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(keys.resolve("fcm-account.json"), account.toString());

        server = ServerFixture.start(Collections.singletonMap("JAVA_TOOL_OPTIONS",
            "-Djavax.net.ssl.trustStore=" + keys.resolve("server.p12") + " -Djavax.net.ssl.trustStorePassword=server-pw"));
        Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "\n"
            + "NTS_PUSH_FCM_SERVER_URL=" + fcmBase + "/v1/projects/YOUR_FCM_PROJECT_ID/messages:send\n"
            + "NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE=" + keys.resolve("fcm-account.json") + "\n"
            + "NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER=localhost\n"
            + "NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_SERVER_PORT=" + apnsPort + "\n"
            + "NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_OVERRIDE=" + keys.resolve("client.p12") + "\n"
            + "NTS_PUSH_APNS_APPLE_TODO_PRODUCTION_KEYSTORE_PASSWORD_OVERRIDE=client-pw\n", StandardOpenOption.APPEND);
        // two install packages of the Android client, found by the client manager when it starts
        for (String version : new String[] { KIT_OLD, KIT_NEW }) {
            File kit = new File(server.dataDir(), "domino/html/travelerclients/Traveler/android/" + version + "/NotesTraveler.apk");
            kit.getParentFile().mkdirs();
            Files.writeString(kit.toPath(), "client package " + version);
        }
        // and the only package of the Android installer, which becomes the default of its type
        File installer = new File(server.dataDir(), "domino/html/travelerclients/Installer/android/" + KIT_INSTALLER + "/LotusInstaller.apk");
        installer.getParentFile().mkdirs();
        Files.writeString(installer.toPath(), "installer package " + KIT_INSTALLER);
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (null != server)
            server.close();
        if (null != fcm)
            fcm.stop(0);
        if (null != apns)
            apns.shutdown().get();
    }

    private static void keytool(String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-storetype", "PKCS12"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(keys.toFile()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, p.waitFor());
    }

    private static void answer(HttpExchange exchange, String json) throws java.io.IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Runs a console command until the expected text shows (or, without one, until the output
     * settles); returns the output with the lines the console wraps joined again.
     */
    private static String tell(String command, String expected) throws Exception
    {
        return server.command("tell traveler " + command, expected, 60).replace("\r", "").replace("\nTRAVELER: ", "");
    }

    /** A device of the user that has done Provision and a first FolderSync. */
    private static EasClient registered(String user, String deviceId, String deviceType) throws Exception
    {
        EasClient device = new EasClient(server.httpBase(), user, user + "-pw", deviceId, deviceType);
        device.provision();
        assertEquals(200, folderSync(device));
        return device;
    }

    private static int folderSync(EasClient device) throws Exception
    {
        Document d = EasClient.newDoc("FolderHierarchy:", "FolderSync");
        EasClient.add(d.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        return device.post("FolderSync", d).status;
    }

    /** The device's answer to a remote wipe (status 1: wiped), or without one a request for the policy. */
    private static EasClient.Response provision(EasClient device, String wipeStatus) throws Exception
    {
        Document d = EasClient.newDoc("Provision:", "Provision");
        if (null != wipeStatus) {
            EasClient.add(EasClient.add(d.getDocumentElement(), "RemoteWipe", "Provision:"), "Status", "Provision:", wipeStatus);
        } else {
            Element policy = EasClient.add(EasClient.add(d.getDocumentElement(), "Policies", "Provision:"), "Policy", "Provision:");
            EasClient.add(policy, "PolicyType", "Provision:", ActiveSyncConstants.PROVISION_SCHEMA_EAS);
        }
        return device.post("Provision", d);
    }

    /** The product's own client telling the server its push token (setConfig of its device profile items). */
    private static int setConfig(String user, String deviceId, String items) throws Exception
    {
        HttpRequest r = HttpRequest.newBuilder(URI.create(server.httpBase() + "/traveler?action=setConfig&deviceId=" + deviceId))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ':' + user + "-pw").getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "text/xml")
            .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document>" + items + "</document>")).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static boolean arrives(List<String> received, String text, int count) throws InterruptedException
    {
        for (int i = 0; i < 300; i++) {
            if (count <= received.stream().filter(s -> s.contains(text)).count())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    @Order(1)
    void securityWipeIsSentOnTheNextRequestAndItsExecutionRecorded() throws Exception
    {
        EasClient device = registered("alice", "WipeDev1", "iPhone");
        String out = tell("security flagsadd WipeDevice WipeDev1 alice", "The command \\S+ completed");
        assertTrue(out.contains("The command flagsadd completed."), out);
        out = tell("security status alice", "WipeDev1:.*\n");
        assertTrue(out.contains(":Never:WipeDevice:None:"), out);

        assertEquals(449, folderSync(device));
        EasClient.Response r = provision(device, null);
        assertNotNull(EasClient.find(r.doc, "RemoteWipe"));
        assertEquals(200, provision(device, "1").status);
        String status = tell("security status alice", "WipeDev1:.*\n");
        assertTrue(status.matches("(?s).*WipeDev1:.*\\d{4}:WipeDevice:None:.*"), status);
        // a wiped device stays locked out until the admin removes the flag
        assertEquals(403, folderSync(device));
        tell("security flagsremove WipeDevice WipeDev1 alice", "The command \\S+ completed");
        assertEquals(200, folderSync(device));
    }

    @Test
    @Order(2)
    void approvalDeniesAndApprovesTheDeviceAndDeleteAsksForANewProvision() throws Exception
    {
        EasClient device = registered("alice", "ApprDev1", "Android");
        tell("security approval deny ApprDev1 alice", "The command \\S+ completed");
        assertEquals(403, folderSync(device));
        tell("security approval approve ApprDev1 alice;CN=Admin/O=example", "The command \\S+ completed");
        String out = tell("security status alice", "Record Count: 2\n.*\n.*\n");
        assertTrue(out.contains(":Approved:CN=Admin/O=example:"), out);
        assertEquals(200, folderSync(device));

        tell("security delete ApprDev1 alice", "The command \\S+ completed");
        out = tell("security allstatus", "Record Count \\(.*\\): 1\n.*\n");
        assertFalse(out.contains("ApprDev1"), out);
        assertEquals(449, folderSync(device));
    }

    @Test
    @Order(3)
    void securityRecordOfAnUnregisteredDeviceItsSmsAddressAndErrors() throws Exception
    {
        String out = tell("security add 12345 AddDev1 bob", "The command \\S+ completed");
        assertTrue(out.contains("The command add completed."), out);
        out = tell("security add 12345 AddDev1 bob", "Blocked By MamRequired = \\w+");
        assertTrue(out.contains("A security record already exists for device AddDev1"), out);
        tell("security smsadd +15550100 AddDev1 bob", "The command \\S+ completed");
        out = tell("security status bob", "AddDev1:.*\n");
        assertTrue(out.contains("AddDev1:+15550100:12345:"), out);
        tell("security smsremove AddDev1 bob", "The command \\S+ completed");
        out = tell("security status bob", "AddDev1:.*\n");
        assertTrue(out.contains("AddDev1:null:12345:"), out);
        out = tell("security add 1 * alice", "No device");
        assertTrue(out.contains("No device with the ID * was found."), out);
        out = tell("security delete NoDev1 alice", "No device");
        assertTrue(out.contains("No device with the ID NoDev1 was found for user CN=Alice Smith/O=example."), out);
        out = tell("security flagsadd Nonsense AddDev1 bob", "Approves or denies a device\\.");
        assertTrue(out.contains("The flag Nonsense is not valid for flagsadd."), out);
        out = tell("security bogus", "Approves or denies a device\\.");
        assertTrue(out.contains("The subcommand bogus of the command Security is not known."), out);
    }

    @Test
    @Order(4)
    void policySetIsWrittenToTheUsersPolicyAndSentOnProvision() throws Exception
    {
        String out = tell("policy set pw=1,pwLen=6 bob", "completed for user|failed");
        assertTrue(out.contains("The command set completed for user CN=Bob Jones/O=example."), out);
        String mail = Files.readString(new File(server.dataDir(), "mail/bob.nsf").toPath(), StandardCharsets.UTF_8);
        assertTrue(mail.contains("item devPpwEnable TEXT 1") && mail.contains("item devPapplpwLength NUMBERS 6"));
        EasClient device = new EasClient(server.httpBase(), "bob", "bob-pw", "PolicyDev1", "iPhone");
        assertEquals("1", provision(device, null).text("Policies/Policy/Data/EASProvisionDoc/DevicePasswordEnabled"));

        out = tell("policy set bogus=1 bob", "completed for user|failed");
        assertTrue(out.contains("The command set failed: key bogus in settings input bogus=1 is invalid"), out);
        tell("policy setdevice devPpowerL=30%int PolicyDev1 bob", "completed for user|failed");
        assertTrue(Files.readString(new File(server.dataDir(), "mail/bob.nsf").toPath(), StandardCharsets.UTF_8).contains("item devPpowerL NUMBERS 30"));
        // a typed item before a named key leaves the key its policy item, and a value may hold '='
        tell("policy set devPfoo=1%int,pwLen=7 bob", "completed for user|failed");
        tell("policy setdevice devPnote=a=b PolicyDev1 bob", "completed for user|failed");
        mail = Files.readString(new File(server.dataDir(), "mail/bob.nsf").toPath(), StandardCharsets.UTF_8);
        assertTrue(mail.contains("item devPapplpwLength NUMBERS 7") && mail.contains("item devPnote TEXT a=b"));
        out = tell("policy update *", "The command update completed");
        assertTrue(out.contains("Policies checked: 0 added, 0 changed, 0 removed."), out);
    }

    @Test
    @Order(5)
    void clientKitsArePromotedAssignedAndDeleted() throws Exception
    {
        String show = tell("client show", KIT_NEW + ".*\n");
        assertTrue(show.contains("ANDROID_SYNC        " + KIT_OLD) && show.contains("ANDROID_SYNC        " + KIT_NEW), show);
        assertTrue(show.matches("(?s).*ANDROID_INSTALLER +" + KIT_INSTALLER + " +YES .*"), show);
        // a list of types: the installer has no such level, so its default stays
        String out = tell("client promote ANDROID_SYNC,ANDROID_INSTALLER " + KIT_OLD, "promoted");
        assertTrue(out.contains("was promoted."), out);
        out = tell("client show ANDROID_INSTALLER", KIT_INSTALLER + ".*\n");
        assertTrue(out.matches("(?s).*" + KIT_INSTALLER + " +YES .*"), out);
        out = tell("client delete ANDROID_SYNC " + KIT_OLD, "deleted");
        assertTrue(out.contains("because it is currently the default, and the default cannot be deleted."), out);
        out = tell("client delete ANDROID_SYNC " + KIT_NEW, "deleted");
        assertTrue(out.contains("was deleted."), out);
        assertFalse(new File(server.dataDir(), "domino/html/travelerclients/Traveler/android/" + KIT_NEW).exists());
        tell("client addassignment ANDROID_SYNC " + KIT_OLD + " bob", "assignment list");
        out = tell("client show ANDROID_SYNC", KIT_OLD + ".*\n");
        assertTrue(out.matches("(?s).*" + KIT_OLD + " +YES +CN=Bob Jones/O=example.*"), out);
        out = tell("client promote BOGUS 1.2.3.4.5", "promoted");
        assertTrue(out.contains("because the client type is invalid."), out);
    }

    @Test
    @Order(6)
    void pushTestAlertReachesTheFcmEndpoint() throws Exception
    {
        registered("bob", "FcmDev1", "Android");
        assertEquals(200, setConfig("bob", "FcmDev1", "<item name=\"devPapnsToken\"><text>fcm-token-1</text></item><item name=\"devPalertsProviderId\"><text>110</text></item>"));
        String out = tell("push status bob", "Manufacturer Provider ID = 110");
        assertTrue(out.contains("Manufacturer Address = fcm-token-1"), out);

        out = tell("push test silent FcmDev1 bob", "The command \\S+ completed");
        assertTrue(out.contains("Push message for device FcmDev1 enqueued successfully."), out);
        assertTrue(arrives(fcmMessages, "fcm-token-1", 1), fcmMessages.toString());
        JSONObject message = new JSONObject(fcmMessages.get(0)).getJSONObject("message");
        assertEquals("fcm-token-1", message.getString("token"));
        assertTrue(0 < Base64.getDecoder().decode(message.getJSONObject("data").getString("PAYLOAD")).length);
    }

    @Test
    @Order(7)
    void pushTestAlertReachesTheApnsEndpoint() throws Exception
    {
        registered("bob", "ApnsDev1", "iPhone");
        assertEquals(200, setConfig("bob", "ApnsDev1", "<item name=\"devPapnsToken\"><text>" + APNS_TOKEN + "</text></item>"));
        String out = tell("push test * ApnsDev1 bob", "The command \\S+ completed");
        assertTrue(out.contains("Silent push message for device ApnsDev1 enqueued"), out);
        // a visible alert and a silent (background) one, with the bundle id of the client certificate as topic
        assertTrue(arrives(apnsNotifications, "/3/device/" + APNS_TOKEN + " com.example.todo", 2), apnsNotifications.toString());
        assertTrue(apnsNotifications.stream().anyMatch(n -> n.contains("\"alert\"")) && apnsNotifications.stream().anyMatch(n -> n.contains("\"content-available\":1")));
    }

    @Test
    @Order(8)
    void pushListenersFlagsAndUserState() throws Exception
    {
        String out = tell("push addlistener ListDev1 bob", "Addlistener success");
        assertTrue(out.contains("Addlistener success=true for UserId=CN=Bob Jones/O=example and deviceId=ListDev1"), out);
        out = tell("push lsstatus", "Device ID = ListDev1;");
        assertTrue(out.contains("User ID = CN=Bob Jones/O=example; Device ID = ListDev1;"), out);
        // the new listener learns the applications it syncs from the user's change processing, which
        // runs beside the commands; only flags of those applications are shown
        out = tell("push apistatus 1 1 ListDev1 bob", "PushStatusInfo \\[[^\\]]*\\]");
        for (int i = 0; (i < 60) && !out.contains("applToSync=Mail"); i++) {
            Thread.sleep(1000);
            out = tell("push apistatus 1 1 ListDev1 bob", "PushStatusInfo \\[[^\\]]*\\]");
        }
        tell("push flagsadd Mail Add ListDev1 bob", "The command \\S+ completed");
        out = tell("push apistatus 1 1 ListDev1 bob", "PushStatusInfo \\[[^\\]]*\\]");
        assertTrue(out.matches("(?s).*deviceId=ListDev1,.*changeFlags=[^=]*Mail:Add.*"), out);
        tell("push flagsremove Mail Add ListDev1 bob", "The command \\S+ completed");
        out = tell("push apistatus 1 1 ListDev1 bob", "PushStatusInfo \\[[^\\]]*\\]");
        assertFalse(out.contains("Mail:Add"), out);

        tell("push disable bob", "The command \\S+ completed");
        out = tell("push status bob", "User State: .*\n");
        assertTrue(out.contains("User State: User offline"), out);
        tell("push enable bob", "The command \\S+ completed");
        out = tell("push status bob", "User State: .*\n");
        assertTrue(out.contains("User State: User online"), out);
    }

    @Test
    @Order(9)
    void pushRejectsWhatItCannotDo() throws Exception
    {
        String out = tell("push test silent ListDev1 bob", "No device");
        assertTrue(out.contains("No device with the ID ListDev1 was found for user CN=Bob Jones/O=example."), out);
        out = tell("push test loud ListDev1 bob", "over APNs or FCM\\.");
        assertTrue(out.contains("The push test type loud is not valid."), out);
        out = tell("push addlistener * bob", "No device");
        assertTrue(out.contains("No device with the ID * was found."), out);
        out = tell("push flagsadd Security WipeDevice * *", "all users");
        assertTrue(out.contains("Security flags cannot be set for all users at once."), out);
        out = tell("push flagsadd Bogus Add ListDev1 bob", "over APNs or FCM\\.");
        assertTrue(out.contains("The application Bogus is not valid."), out);
    }

    @Test
    @Order(10)
    void aCameraBanWithoutAPasswordLeavesTheNewDevicePending() throws Exception
    {
        tell("policy set banCamera=1 alice", "completed for user|failed");
        EasClient device = new EasClient(server.httpBase(), "alice", "alice-pw", "CameraDev1", "Apple-iPhone");
        assertEquals("0", provision(device, null).text("Policies/Policy/Data/EASProvisionDoc/AllowCamera"));
        String out = tell("show alice", "Device ID: CameraDev1(.|\\n)*Pending changes: .*\\n");
        assertTrue(out.contains("Security: provisioning of the device is pending."), out);
        tell("policy set clear alice", "completed for user|failed");
    }
}
