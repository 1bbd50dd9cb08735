/*
 * Tests push and directory commands against one started server. start makes a certificate
 * authority with the JDK's keytool in the temporary folder, hands its trust store to the server's
 * Java runtime, then provisions one device and waits until FolderSync answers 200. The ordered
 * tests share that device and inboxKey: the first primes the Inbox and then checks that Ping and a
 * waiting Sync return once a background task delivers mail. pingErrors uses a second device that
 * never ran FolderSync; the last test runs Search, ResolveRecipients and ValidateCert against
 * certificates keytool makes as it goes.
 */
package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
 * Jobs 18 and 19 from an ActiveSync device of Alice: Ping and Sync with Wait answered when mail
 * arrives in her mail file, the Ping error answers; directory Search, ResolveRecipients and
 * ValidateCert.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveSyncPushDirectoryTest
{
    private static final String SYNC = "AirSync:";
    private static final String PING = "Ping:";
    private static final String INBOX = "4";

    private static ServerFixture server;
    private static EasClient device;
    /**
     * The Inbox's latest sync key; the first test sets it to "0" and added() replaces it from each
     * answer that carries one, so later Syncs continue from it and the tests depend on their
     * order.
     */
    private static String inboxKey;

    @TempDir
    static File tmp;

    @BeforeAll
    static void start() throws Exception
    {
        // The certificate authority that the tasks' Java runtime trusts, in their trust store, for ValidateCert.
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Example CA, O=example", "-ext", "bc:c",
            "-startdate", "-1d", "-validity", "3", "-keystore", "ca.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        // The CA certificate is exported and imported alone into trust.p12, so that store holds
        // just this one issuer.
        keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-storepass", "changeit", "-file", "ca.cer");
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        // A Java runtime reads JAVA_TOOL_OPTIONS as it starts, so the server's certificate checks
        // use trust.p12.
        server = ServerFixture.start(Collections.singletonMap("JAVA_TOOL_OPTIONS",
            "-Djavax.net.ssl.trustStore=" + new File(tmp, "trust.p12") + " -Djavax.net.ssl.trustStorePassword=changeit"));
        // Mail older than a day comes in the first sync (ServerFixture dates the example mail the run's day and the day before).
        Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "NTS_AIS_ENABLED=false\n", StandardCharsets.UTF_8,
            StandardOpenOption.APPEND);
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        // Same setup as a device in the PIM tests: provision, then FolderSync from key 0 once a
        // second, at most 30 times; the loop ends without failing if 200 never comes.
        device = new EasClient(server.httpBase(), "alice", "alice-pw", "PushAlice01", "iPhone");
        device.provision();
        Document d = EasClient.newDoc("FolderHierarchy:", "FolderSync");
        EasClient.add(d.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        for (int i = 0; i < 30 && 200 != device.post("FolderSync", d).status; i++)
            Thread.sleep(1000);
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
    }

    /**
     * GetChanges is left out for key "0", where the answer only hands out a first key. Wait "2"
     * asks the server to hold the answer until the Inbox changes or the wait ends; ActiveSync
     * counts Wait in minutes.
     */
    private static Document sync(String key, boolean wait)
    {
        Document d = EasClient.newDoc(SYNC, "Sync");
        Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", SYNC), "Collection", SYNC);
        EasClient.add(col, "SyncKey", SYNC, key);
        EasClient.add(col, "CollectionId", SYNC, INBOX);
        if (!"0".equals(key))
            EasClient.add(col, "GetChanges", SYNC);
        Element options = EasClient.add(col, "Options", SYNC);
        EasClient.add(options, "FilterType", SYNC, "0");
        EasClient.add(EasClient.add(options, "BodyPreference", "AirSyncBase:"), "Type", "AirSyncBase:", "1");
        if (wait)
            EasClient.add(d.getDocumentElement(), "Wait", SYNC, "2");
        return d;
    }

    /** The subjects of the mail a Sync answer adds (and keeps its new sync key). */
    private static List<String> added(EasClient.Response r)
    {
        List<String> subjects = new ArrayList<String>();
        // An answer without a document or sync key keeps inboxKey and yields an empty list, so the
        // caller cannot tell it from an answer with no new mail.
        if (null != r.doc && null != r.text("Collections/Collection/SyncKey")) {
            inboxKey = r.text("Collections/Collection/SyncKey");
            for (Element subject : EasClient.findAll(r.doc, "Collections/Collection/Commands/Add/ApplicationData/Subject"))
                subjects.add(subject.getTextContent());
        }
        return subjects;
    }

    /**
     * The heartbeat is a string so pingErrors can send a value that is not a number.
     */
    private static Document ping(String heartbeat)
    {
        Document d = EasClient.newDoc(PING, "Ping");
        EasClient.add(d.getDocumentElement(), "HeartbeatInterval", PING, heartbeat);
        Element folder = EasClient.add(EasClient.add(d.getDocumentElement(), "Folders", PING), "Folder", PING);
        EasClient.add(folder, "Id", PING, INBOX);
        EasClient.add(folder, "Class", PING, "Email");
        return d;
    }

    /** Mail from Bob delivered into Alice's Inbox, written into her mail file as the router would, after a pause. */
    private static void deliverLater(String subject)
    {
        // Runs on the common pool after 3 seconds, so the Ping or Sync posted right after this
        // call is already waiting when the mail lands.
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(3000);
                server.deliverMail(subject, "See you there.");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the JDK's keytool in the test's folder. */
    private static void keytool(String... args) throws Exception
    {
        // The keytool of the JDK running the tests, found through java.home.
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(tmp).redirectErrorStream(true).start();
        // Reading the merged output to its end keeps keytool from blocking on a full pipe; then it
        // must finish within 60 seconds with exit code 0.
        p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && 0 == p.exitValue());
    }

    /** A certificate for e-mail made by the JDK's keytool, valid from the given day (relative to today) for some days, in Base64. */
    private static String certificate(String alias, String startDate, int days) throws Exception
    {
        // startDate is relative to today and days is the validity: "-1d" with 3 covers today,
        // while "-3d" with 1 ended two days ago, which gives the expired case.
        keytool("-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + alias + ", O=example", "-ext", "EKU=emailProtection",
            "-startdate", startDate, "-validity", Integer.toString(days), "-keystore", alias + ".p12", "-storetype", "PKCS12", "-storepass", "changeit");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tmp, alias + ".p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        // The self-signed certificate keytool put in the key store, in its encoded form.
        return Base64.getEncoder().encodeToString(ks.getCertificate(alias).getEncoded());
    }

    /** A certificate for e-mail issued by the certificate authority that the server trusts, in Base64. */
    private static String issued(String alias) throws Exception
    {
        // certificate() is called only for the key pair in alias.p12; keytool then writes a
        // signing request that the CA signs, and the result is the certificate file's bytes as
        // keytool wrote them.
        certificate(alias, "-1d", 3);
        keytool("-certreq", "-alias", alias, "-keystore", alias + ".p12", "-storepass", "changeit", "-file", alias + ".csr");
        keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-storepass", "changeit", "-infile", alias + ".csr", "-outfile", alias + ".cer",
            "-ext", "EKU=emailProtection", "-startdate", "-1d", "-validity", "3");
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(tmp, alias + ".cer").toPath()));
    }

    private static String validateCert(String certificate, String chain) throws Exception
    {
        Document d = EasClient.newDoc("ValidateCert:", "ValidateCert");
        if (null != chain)
            EasClient.add(EasClient.add(d.getDocumentElement(), "CertificateChain", "ValidateCert:"), "Certificate", "ValidateCert:", chain);
        EasClient.add(EasClient.add(d.getDocumentElement(), "Certificates", "ValidateCert:"), "Certificate", "ValidateCert:", certificate);
        EasClient.Response r = device.post("ValidateCert", d);
        // The overall Status must be 1; the caller gets the Status of the single certificate.
        assertEquals("1", r.text("Status"));
        return r.text("Certificate/Status");
    }

    @Test
    @Order(1)
    void pingAndSyncWaitAreAnsweredWhenMailArrives() throws Exception
    {
        // The device has the Inbox: its mail came, and a further Sync brings nothing.
        inboxKey = "0";
        boolean got = false;
        // Syncs once a second until at least one answer has added mail and a later one adds none,
        // at most 30 rounds; got proves the Inbox had mail, and the empty round shows it is caught
        // up before new mail is delivered.
        for (int i = 0; i < 30; i++) {
            boolean more = !added(device.post("Sync", sync(inboxKey, false))).isEmpty();
            if (got && !more)
                break;
            got |= more;
            Thread.sleep(1000);
        }
        assertTrue(got);

        deliverLater("Agenda for Monday");
        long start = System.currentTimeMillis();
        EasClient.Response r = device.post("Ping", ping("120"));
        // Status 2 means a watched folder changed, and the answer names the Inbox; coming back in
        // under a minute with a 120-second heartbeat shows the new mail, not the heartbeat, ended
        // the Ping.
        assertEquals("2", r.text("Status"));
        assertEquals(INBOX, r.text("Folders/Folder"));
        assertTrue(System.currentTimeMillis() - start < 60000L);
        // The Sync after the Ping brings exactly the one delivered mail, which shows the priming
        // loop left nothing behind.
        assertEquals(Arrays.asList("Agenda for Monday"), added(device.post("Sync", sync(inboxKey, false))));

        deliverLater("Minutes of the meeting");
        start = System.currentTimeMillis();
        // A Sync with Wait must return with the mail delivered during the wait, well before its
        // two minutes are up.
        assertEquals(Arrays.asList("Minutes of the meeting"), added(device.post("Sync", sync(inboxKey, true))));
        assertTrue(System.currentTimeMillis() - start < 60000L);
    }

    /** A Ping without a body asks for the folders the server does not know yet; a bad heartbeat is a malformed request. */
    @Test
    @Order(2)
    void pingErrors() throws Exception
    {
        EasClient other = new EasClient(server.httpBase(), "alice", "alice-pw", "PushAlice02", "iPhone");
        other.provision();
        // The empty Ping must answer 3, and the heartbeat "soon" must answer 4.
        assertEquals("3", other.post("Ping", null).text("Status"));
        assertEquals("4", other.post("Ping", ping("soon")).text("Status"));
    }

    @Test
    @Order(3)
    void searchResolveRecipientsValidateCert() throws Exception
    {
        Document d = EasClient.newDoc("Search:", "Search");
        Element store = EasClient.add(d.getDocumentElement(), "Store", "Search:");
        EasClient.add(store, "Name", "Search:", "GAL");
        EasClient.add(store, "Query", "Search:", "bob");
        // The device asks for the first ten matches; the answer's Range "0-0" and Total 1 mean
        // exactly one entry matched "bob".
        EasClient.add(EasClient.add(store, "Options", "Search:"), "Range", "Search:", "0-9");
        EasClient.Response r = device.post("Search", d);
        assertEquals("1", r.text("Response/Store/Status"));
        assertEquals("Bob Jones", r.text("Response/Store/Result/Properties/DisplayName"));
        assertEquals("bob@example.com", r.text("Response/Store/Result/Properties/EmailAddress"));
        assertEquals("Engineer", r.text("Response/Store/Result/Properties/Title"));
        assertEquals("0-0", r.text("Response/Store/Range"));
        assertEquals("1", r.text("Response/Store/Total"));

        d = EasClient.newDoc("ResolveRecipients:", "ResolveRecipients");
        // One name that matches and one that does not; the answers come in the order of the To
        // elements, which the indexes below rely on.
        EasClient.add(d.getDocumentElement(), "To", "ResolveRecipients:", "Bob Jones");
        EasClient.add(d.getDocumentElement(), "To", "ResolveRecipients:", "Zed");
        r = device.post("ResolveRecipients", d);
        assertEquals("1", r.text("Status"));
        Element bob = EasClient.findAll(r.doc, "Response").get(0);
        assertEquals("1", EasClient.find(bob, "Status").getTextContent());
        assertEquals("bob@example.com", EasClient.find(bob, "Recipient/EmailAddress").getTextContent());
        Element nobody = EasClient.findAll(r.doc, "Response").get(1);
        assertEquals("4", EasClient.find(nobody, "Status").getTextContent()); // no match
        assertNotNull(EasClient.find(nobody, "RecipientCount"));

        // The issued certificate must check out as valid (1) with no chain sent and also with the
        // CA certificate sent as its chain.
        String issued = issued("alice");
        assertEquals("1", validateCert(issued, null));
        assertEquals("1", validateCert(issued, Base64.getEncoder().encodeToString(Files.readAllBytes(new File(tmp, "ca.cer").toPath()))));
        String selfMade = certificate("bob", "-1d", 3);
        assertEquals("4", validateCert(selfMade, selfMade)); // its own root in the chain is no trusted issuer
        assertEquals("4", validateCert(selfMade, null)); // no trusted issuer
        assertEquals("7", validateCert(certificate("expired", "-3d", 1), null));
    }
}
