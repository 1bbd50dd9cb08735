package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Jobs 12 to 15: one Exchange ActiveSync device of Alice, in the order a device goes: set-up and
 * policy (OPTIONS, Provision, Settings), folders, mail both ways, sending mail; each checked in
 * the answers and in the example data directory (her mail file, mail.box).
 */
@Timeout(value = 6, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveSyncDeviceTest
{
    private static final String HIER = "FolderHierarchy:";
    private static final String SYNC = "AirSync:";
    private static final String MAIL = "Email:";
    private static final String BASE = "AirSyncBase:";
    private static final String COMPOSE = "ComposeMail:";
    private static final String INBOX = "4";

    private static ServerFixture server;
    private static EasClient device;
    private static String folderKey;
    /** ServerId of the Inbox mails by subject. */
    private static final Map<String, String> inbox = new HashMap<String, String>();
    private static String inboxKey;
    private static String archive;
    private static String movedLunch;

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        // Mail older than a day comes in the first sync (ServerFixture dates the example mail the run's day and the day before).
        Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "NTS_AIS_ENABLED=false\n", StandardCharsets.UTF_8,
            StandardOpenOption.APPEND);
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        device = new EasClient(server.httpBase(), "alice", "alice-pw", "EasDevice01", "Android");
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
    }

    private static String data(String path) throws Exception
    {
        return Files.readString(new File(server.dataDir(), path).toPath(), StandardCharsets.UTF_8);
    }

    /** Whether a document of Alice's mail file with this subject is in the folder. */
    private static boolean inFolder(String folder, String subject) throws Exception
    {
        return data("mail/alice.nsf").matches("(?s).*\n(  [^\n]*\n)*?  folder " + folder + "\n(  [^\n]*\n)*?  item Subject TEXT "
            + subject.replace("?", "\\?") + "\n.*");
    }

    private static Document provision(String ackKey, boolean withDeviceInformation)
    {
        Document d = EasClient.newDoc("Provision:", "Provision");
        if (withDeviceInformation) {
            Element set = EasClient.add(EasClient.add(d.getDocumentElement(), "DeviceInformation", "Settings:"), "Set", "Settings:");
            EasClient.add(set, "Model", "Settings:", "Pixel 7");
            EasClient.add(set, "OS", "Settings:", "Android 14");
        }
        Element policy = EasClient.add(EasClient.add(d.getDocumentElement(), "Policies", "Provision:"), "Policy", "Provision:");
        EasClient.add(policy, "PolicyType", "Provision:", ActiveSyncConstants.PROVISION_SCHEMA_EAS);
        if (null != ackKey) {
            EasClient.add(policy, "PolicyKey", "Provision:", ackKey);
            EasClient.add(policy, "Status", "Provision:", "1");
        }
        return d;
    }

    private static Document sync(String collectionId, String key, boolean getChanges)
    {
        Document d = EasClient.newDoc(SYNC, "Sync");
        Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", SYNC), "Collection", SYNC);
        EasClient.add(col, "SyncKey", SYNC, key);
        EasClient.add(col, "CollectionId", SYNC, collectionId);
        if (getChanges) {
            EasClient.add(col, "GetChanges", SYNC);
            Element bp = EasClient.add(EasClient.add(col, "Options", SYNC), "BodyPreference", BASE);
            EasClient.add(bp, "Type", BASE, "1");
        }
        return d;
    }

    private static Element commands(Document sync)
    {
        return EasClient.add(EasClient.find(sync, "Collections/Collection"), "Commands", SYNC);
    }

    /** A SendMail, SmartReply or SmartForward whose MIME goes as WBXML opaque data, as a device sends it. */
    private static EasClient.Response compose(String cmd, String clientId, String sourceFolder, String sourceItem, String to, String subject) throws Exception
    {
        Document d = EasClient.newDoc(COMPOSE, cmd);
        EasClient.add(d.getDocumentElement(), "ClientId", COMPOSE, clientId);
        if (null != sourceItem) {
            Element source = EasClient.add(d.getDocumentElement(), "Source", COMPOSE);
            EasClient.add(source, "FolderId", COMPOSE, sourceFolder);
            EasClient.add(source, "ItemId", COMPOSE, sourceItem);
        }
        EasClient.add(d.getDocumentElement(), "SaveInSentItems", COMPOSE);
        String mark = "MIME-" + clientId;
        EasClient.add(d.getDocumentElement(), "MIME", COMPOSE, mark);
        byte[] mime = ("From: alice@example.com\r\nTo: " + to + "\r\nSubject: " + subject
            + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nAll on track.\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] wbxml = ActiveSyncDTD.WBXMLAS.encode(d, (byte) 3, 106, null);
        byte[] inline = ("\u0003" + mark + "\u0000").getBytes(StandardCharsets.UTF_8);
        int at = 0;
        while (!Arrays.equals(wbxml, at, at + inline.length, inline, 0, inline.length))
            at++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wbxml, 0, at);
        out.write(0xC3); // OPAQUE, then the length as a multi-byte integer
        if (mime.length >= 128)
            out.write(0x80 | (mime.length >>> 7));
        out.write(mime.length & 0x7F);
        out.write(mime);
        out.write(wbxml, at + inline.length, wbxml.length - at - inline.length);
        return device.post(cmd, null, EasClient.WBXML, out.toByteArray());
    }

    @Test
    @Order(1)
    void setUpPolicyAndSettings() throws Exception
    {
        EasClient.Response options = device.options();
        assertEquals(200, options.status);
        assertTrue(options.header("MS-ASProtocolVersions").contains("14.1"), options.header("MS-ASProtocolVersions"));
        assertTrue(options.header("MS-ASProtocolCommands").contains("Provision"));

        EasClient.Response r = device.post("Provision", provision(null, true));
        assertEquals("1", r.text("Status"));
        assertEquals("1", r.text("DeviceInformation/Status"));
        assertEquals("1", r.text("Policies/Policy/Status"));
        assertNotNull(r.text("Policies/Policy/Data/EASProvisionDoc/DevicePasswordEnabled"));
        String temporaryKey = r.text("Policies/Policy/PolicyKey");
        r = device.post("Provision", provision(temporaryKey, false));
        assertEquals("1", r.text("Policies/Policy/Status"));
        device.policyKey = r.text("Policies/Policy/PolicyKey");
        assertNotEquals(temporaryKey, device.policyKey);

        Document d = EasClient.newDoc("Settings:", "Settings");
        Element set = EasClient.add(EasClient.add(d.getDocumentElement(), "DeviceInformation", "Settings:"), "Set", "Settings:");
        EasClient.add(set, "Model", "Settings:", "Pixel 7");
        EasClient.add(set, "OS", "Settings:", "Android 14");
        Element oof = EasClient.add(EasClient.add(d.getDocumentElement(), "Oof", "Settings:"), "Set", "Settings:");
        EasClient.add(oof, "OofState", "Settings:", "1");
        Element message = EasClient.add(oof, "OofMessage", "Settings:");
        EasClient.add(message, "AppliesToInternal", "Settings:");
        EasClient.add(message, "Enabled", "Settings:", "1");
        EasClient.add(message, "ReplyMessage", "Settings:", "Back on Monday");
        r = device.post("Settings", d);
        assertEquals("1", r.text("DeviceInformation/Status"));
        assertEquals("1", r.text("Oof/Status"));
        assertTrue(data("mail/alice.nsf").contains("item devPinfo TEXT Pixel 7:Android 14:"));

        d = EasClient.newDoc("Settings:", "Settings");
        EasClient.add(EasClient.add(d.getDocumentElement(), "Oof", "Settings:"), "Get", "Settings:");
        EasClient.add(EasClient.add(d.getDocumentElement(), "UserInformation", "Settings:"), "Get", "Settings:");
        r = device.post("Settings", d);
        assertEquals("1", r.text("Oof/Get/OofState"));
        assertEquals("Back on Monday", r.text("Oof/Get/OofMessage/ReplyMessage"));
        assertEquals("alice@example.com", r.text("UserInformation/Get/Accounts/Account/EmailAddresses/PrimarySmtpAddress"));
    }

    /** A request without the policy key, or with an old one, is sent back to Provision (449); a wrong acknowledged key gets no final key. */
    @Test
    @Order(2)
    void policyKeyIsRequired() throws Exception
    {
        String key = device.policyKey;
        Document folderSync = EasClient.newDoc(HIER, "FolderSync");
        EasClient.add(folderSync.getDocumentElement(), "SyncKey", HIER, "0");
        try {
            device.policyKey = null;
            assertEquals(449, device.post("FolderSync", folderSync).status);
            device.policyKey = "12345";
            assertEquals(449, device.post("FolderSync", folderSync).status);
        } finally {
            device.policyKey = key;
        }
        EasClient other = new EasClient(server.httpBase(), "alice", "alice-pw", "EasDevice02", "Android");
        EasClient.Response r = other.post("Provision", provision("999", false));
        assertEquals(ActiveSyncConstants.ERROR_PROVISION_POLICY_KEY_MISMATCH, r.text("Policies/Policy/Status"));
        assertEquals(null, r.text("Policies/Policy/PolicyKey"));
    }

    @Test
    @Order(3)
    void folders() throws Exception
    {
        EasClient.Response r = device.firstFolderSync();
        assertEquals("1", r.text("Status"));
        Map<String, String> types = new HashMap<String, String>();
        for (Element add : EasClient.findAll(r.doc, "Changes/Add"))
            types.put(EasClient.find(add, "DisplayName").getTextContent(), EasClient.find(add, "Type").getTextContent());
        assertEquals("2", types.get("Inbox"), types.toString());
        assertEquals("5", types.get("Sent Items"), types.toString());
        folderKey = r.text("SyncKey");

        Document d = EasClient.newDoc(HIER, "FolderCreate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, folderKey);
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, "0");
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Projects");
        EasClient.add(d.getDocumentElement(), "Type", HIER, "12");
        r = device.post("FolderCreate", d);
        assertEquals("1", r.text("Status"));
        String projects = r.text("ServerId");
        assertTrue(data("mail/alice.nsf").contains("\nfolder Projects\n"));

        d = EasClient.newDoc(HIER, "FolderUpdate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, r.text("SyncKey"));
        EasClient.add(d.getDocumentElement(), "ServerId", HIER, projects);
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, "0");
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Projects 2027");
        r = device.post("FolderUpdate", d);
        assertEquals("1", r.text("Status"));
        assertTrue(data("mail/alice.nsf").contains("\nfolder Projects 2027\n"));

        d = EasClient.newDoc(HIER, "FolderDelete");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, r.text("SyncKey"));
        EasClient.add(d.getDocumentElement(), "ServerId", HIER, projects);
        r = device.post("FolderDelete", d);
        assertEquals("1", r.text("Status"));
        folderKey = r.text("SyncKey");
        assertFalse(data("mail/alice.nsf").contains("\nfolder Projects"));
    }

    /** Before a first Sync of a collection there is nothing to estimate. */
    @Test
    @Order(4)
    void estimateNeedsASync() throws Exception
    {
        Document d = EasClient.newDoc("GetItemEstimate:", "GetItemEstimate");
        Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", "GetItemEstimate:"), "Collection", "GetItemEstimate:");
        EasClient.add(col, "SyncKey", SYNC, "0");
        EasClient.add(col, "CollectionId", "GetItemEstimate:", INBOX);
        assertEquals(ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_SYNC_FIRST, device.post("GetItemEstimate", d).text("Response/Status"));
    }

    @Test
    @Order(5)
    void mailBothWays() throws Exception
    {
        EasClient.Response r = device.post("Sync", sync(INBOX, "0", false));
        inboxKey = r.text("Collections/Collection/SyncKey");
        String fileReference = null;
        // the server collects the mail file's changes in the background: the Inbox fills over a few syncs
        for (long end = System.currentTimeMillis() + 90000; inbox.size() < 2 && System.currentTimeMillis() < end;) {
            r = device.post("Sync", sync(INBOX, inboxKey, true));
            // the first Sync after SyncKey 0 carries the Inbox mail (a device given an empty answer waits for a Ping)
            assertTrue(!inbox.isEmpty() || (null != r.doc && null != EasClient.find(r.doc, "Collections/Collection/Commands/Add")),
                "no mail in the first Inbox Sync: " + r.status + (null == r.doc ? " (empty)" : " " + r.doc.getDocumentElement().getTextContent()));
            if (null == r.doc) {
                Thread.sleep(1000);
                continue;
            }
            inboxKey = r.text("Collections/Collection/SyncKey");
            for (Element add : EasClient.findAll(r.doc, "Collections/Collection/Commands/Add")) {
                inbox.put(EasClient.find(add, "ApplicationData/Subject").getTextContent(), EasClient.find(add, "ServerId").getTextContent());
                assertEquals("0", EasClient.find(add, "ApplicationData/Read").getTextContent());
                // Domino importance 1 (high) is the device's 2 (high); no importance is normal (1)
                assertEquals("Quarterly figures".equals(EasClient.find(add, "ApplicationData/Subject").getTextContent()) ? "2" : "1",
                    EasClient.find(add, "ApplicationData/Importance").getTextContent());
                Element attachment = EasClient.find(add, "ApplicationData/Attachments/Attachment/FileReference");
                if (null != attachment)
                    fileReference = attachment.getTextContent();
            }
        }
        String lunch = inbox.get("Lunch on Friday?");
        String figures = inbox.get("Quarterly figures");
        assertNotNull(lunch, inbox.toString());
        assertNotNull(figures, inbox.toString());
        assertNotNull(fileReference);

        Document d = EasClient.newDoc("GetItemEstimate:", "GetItemEstimate");
        Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", "GetItemEstimate:"), "Collection", "GetItemEstimate:");
        EasClient.add(col, "SyncKey", SYNC, inboxKey);
        EasClient.add(col, "CollectionId", "GetItemEstimate:", INBOX);
        r = device.post("GetItemEstimate", d);
        assertEquals("1", r.text("Response/Status"));
        assertNotNull(r.text("Response/Collection/Estimate"));

        // read flag up
        d = sync(INBOX, inboxKey, false);
        Element change = EasClient.add(commands(d), "Change", SYNC);
        EasClient.add(change, "ServerId", SYNC, lunch);
        EasClient.add(EasClient.add(change, "ApplicationData", SYNC), "Read", MAIL, "1");
        r = device.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Change/Status"));
        inboxKey = r.text("Collections/Collection/SyncKey");
        assertTrue(data("mail/alice.nsf.unread").contains(" read 6A11000000000000000000000000C002 "));

        d = EasClient.newDoc("ItemOperations:", "ItemOperations");
        Element fetch = EasClient.add(d.getDocumentElement(), "Fetch", "ItemOperations:");
        EasClient.add(fetch, "Store", "ItemOperations:", "Mailbox");
        EasClient.add(fetch, "CollectionId", SYNC, INBOX);
        EasClient.add(fetch, "ServerId", SYNC, figures);
        EasClient.add(EasClient.add(EasClient.add(fetch, "Options", "ItemOperations:"), "BodyPreference", BASE), "Type", BASE, "1");
        r = device.post("ItemOperations", d);
        assertEquals("1", r.text("Response/Fetch/Status"));
        assertTrue(r.text("Response/Fetch/Properties/Body/Data").contains("the quarterly figures"));

        EasClient.Response attachment = device.get("GetAttachment", "AttachmentName=" + fileReference);
        assertEquals(200, attachment.status);
        assertTrue(new String(attachment.http.body(), StandardCharsets.UTF_8).startsWith("quarter,revenue\nQ1,120\n"));

        // a folder to move into; the moved mail shows there, read
        d = EasClient.newDoc(HIER, "FolderCreate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, folderKey);
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, "0");
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Archive");
        EasClient.add(d.getDocumentElement(), "Type", HIER, "12");
        archive = device.post("FolderCreate", d).text("ServerId");
        d = EasClient.newDoc("Move:", "MoveItems");
        Element move = EasClient.add(d.getDocumentElement(), "Move", "Move:");
        EasClient.add(move, "SrcMsgId", "Move:", lunch);
        EasClient.add(move, "SrcFldId", "Move:", INBOX);
        EasClient.add(move, "DstFldId", "Move:", archive);
        r = device.post("MoveItems", d);
        assertEquals("3", r.text("Response/Status"));
        movedLunch = r.text("Response/DstMsgId");
        assertTrue(inFolder("Archive", "Lunch on Friday?"));
        String key = device.post("Sync", sync(archive, "0", false)).text("Collections/Collection/SyncKey");
        r = device.post("Sync", sync(archive, key, true));
        assertEquals(movedLunch, r.text("Collections/Collection/Commands/Add/ServerId"));
        assertEquals("1", r.text("Collections/Collection/Commands/Add/ApplicationData/Read"));

        // a mail added by the device, then deleted by it (into the trash)
        d = sync(archive, r.text("Collections/Collection/SyncKey"), false);
        Element add = EasClient.add(commands(d), "Add", SYNC);
        EasClient.add(add, "ClientId", SYNC, "note-1");
        Element body = EasClient.add(EasClient.add(add, "ApplicationData", SYNC), "Body", BASE);
        EasClient.add(body, "Type", BASE, "4");
        EasClient.add(body, "Data", BASE, "From: alice@example.com\r\nTo: alice@example.com\r\nSubject: Note to self\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nBook the offsite venue.\r\n");
        r = device.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Add/Status"));
        assertTrue(inFolder("Archive", "Note to self"));
        d = sync(archive, r.text("Collections/Collection/SyncKey"), false);
        EasClient.add(EasClient.add(commands(d), "Delete", SYNC), "ServerId", SYNC, r.text("Collections/Collection/Responses/Add/ServerId"));
        r = device.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Delete/Status"));
        assertTrue(data("mail/alice.nsf").matches("(?s).*\n(  [^\n]*\n)*?  softdeleted\n(  [^\n]*\n)*?  item Subject TEXT Note to self\n.*"));
    }

    /** A mail the device adds to the Inbox goes into the mail file's Inbox, and the ServerId it is answered with fetches it. */
    @Test
    @Order(6)
    void mailAddedToTheInbox() throws Exception
    {
        Document d = sync(INBOX, inboxKey, false);
        Element add = EasClient.add(commands(d), "Add", SYNC);
        EasClient.add(add, "ClientId", SYNC, "inbox-1");
        Element body = EasClient.add(EasClient.add(add, "ApplicationData", SYNC), "Body", BASE);
        EasClient.add(body, "Type", BASE, "4");
        EasClient.add(body, "Data", BASE, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Filed from the phone\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nKeep this one.\r\n");
        EasClient.Response r = device.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Add/Status"));
        inboxKey = r.text("Collections/Collection/SyncKey");
        assertTrue(inFolder("\\(\\$Inbox\\)", "Filed from the phone"), data("mail/alice.nsf"));

        d = EasClient.newDoc("ItemOperations:", "ItemOperations");
        Element fetch = EasClient.add(d.getDocumentElement(), "Fetch", "ItemOperations:");
        EasClient.add(fetch, "Store", "ItemOperations:", "Mailbox");
        EasClient.add(fetch, "CollectionId", SYNC, INBOX);
        EasClient.add(fetch, "ServerId", SYNC, r.text("Collections/Collection/Responses/Add/ServerId"));
        EasClient.add(EasClient.add(EasClient.add(fetch, "Options", "ItemOperations:"), "BodyPreference", BASE), "Type", BASE, "1");
        r = device.post("ItemOperations", d);
        assertEquals("Filed from the phone", r.text("Response/Fetch/Properties/Subject"));
    }

    @Test
    @Order(6)
    void sendReplyForward() throws Exception
    {
        EasClient.Response r = compose("SendMail", "send-1", null, null, "bob@example.com", "Status report");
        assertEquals(200, r.status);
        assertEquals(null, r.doc);
        r = compose("SmartReply", "reply-1", archive, movedLunch, "bob@example.com", "Re: Lunch on Friday?");
        assertEquals(200, r.status);
        assertEquals(null, r.doc);
        r = compose("SmartForward", "forward-1", INBOX, inbox.get("Quarterly figures"), "carol.white@partner.example", "Fw: Quarterly figures");
        assertEquals(200, r.status);
        assertEquals(null, r.doc);

        String outgoing = data("mail.box");
        assertTrue(outgoing.contains("item Subject TEXT Status report\n"), outgoing);
        assertTrue(outgoing.contains("item Subject TEXT Re: Lunch on Friday?\n"), outgoing);
        assertTrue(outgoing.contains("item SendTo TEXT carol.white@partner.example\n"), outgoing);
        assertTrue(outgoing.matches("(?s).*item Subject TEXT Fw: Quarterly figures\n.*All on track\\..*Can you have a look before Monday\\?.*"), outgoing);
        // the forward carries the original's attachment, in the outgoing mail and in the Sent copy
        String figures = "(?s).*item Subject TEXT Fw: Quarterly figures\n(  [^\n]*\n)*?  item \\$FILE ATTACHMENT cXVhcnRlcixyZXZlbnVlClExLDEyMApRMiwxMzUKUTMsMTUwClE0LDE3MAo= figures\\.csv\n.*";
        assertTrue(outgoing.matches(figures), outgoing);
        assertTrue(data("mail/alice.nsf").matches(figures), data("mail/alice.nsf"));
        // the copies in the Sent view of the mail file: posted, not delivered
        assertTrue(data("mail/alice.nsf").matches("(?s).*item Subject TEXT Status report\n(  item (?!DeliveredDate)[^\n]*\n)*  item PostedDate .*"));

        // a repeated SendMail (same ClientId) is answered as sent, not sent again
        r = compose("SendMail", "send-1", null, null, "bob@example.com", "Status report");
        assertEquals("118", r.text("Status"));
        assertEquals(outgoing.split("Subject TEXT Status report").length, data("mail.box").split("Subject TEXT Status report").length);

        // a SmartReply leaves the original's attachment out and says so in the body
        r = compose("SmartReply", "reply-2", INBOX, inbox.get("Quarterly figures"), "bob@example.com", "Re: Quarterly figures");
        assertEquals(200, r.status);
        String reply = data("mail.box").replaceFirst("(?s).*item Subject TEXT Re: Quarterly figures\n", "");
        assertTrue(reply.matches("(?s)(  [^\n]*\n)*?  item Body RICHTEXT [^\n]*Can you have a look before Monday\\?[^\n]*The embedded object figures\\.csv was removed from this message[^\n]*\n.*"), reply);
        assertFalse(reply.matches("(?s)(  [^\n]*\n)*?  item \\$FILE .*"), reply);
    }

    /** A Companion client older than NTS_COMPANION_MINIMUM_VERSION (9.0) retrieving the device's mail gets the update note, without the mail's subject. */
    @Test
    @Order(6)
    void backLevelCompanionRetrieveLeavesOutTheFilteredFields() throws Exception
    {
        HttpResponse<String> r = new TravelerClient(server.httpBase(), "alice", "alice-pw", "TravelerCompanion/1.0")
            .get("action=retrieveEncrypted&deviceId=EasDevice01&filename=" + inbox.get("Quarterly figures"));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("Update the client on this device to version 9.0"), r.body());
        assertFalse(r.body().contains("Quarterly figures"), r.body());
    }

    /** A mail deleted in the mail file (into its trash, by another client) leaves the device on its next sync. */
    @Test
    @Order(7)
    void serverDeleteReachesTheDevice() throws Exception
    {
        List<String> deleted = new ArrayList<String>();
        // a prime sync that the device's syncs held back may scan the mail file anew just after the
        // delete, and such a first sync lists no deleted document: the delete is stamped again
        // every 10 seconds until a Sync brings it
        long stamped = 0;
        for (long end = System.currentTimeMillis() + 60000; !deleted.contains(inbox.get("Quarterly figures")) && System.currentTimeMillis() < end;) {
            if (System.currentTimeMillis() - stamped > 10000) {
                stamped = System.currentTimeMillis();
                Nsf.of(new File(server.dataDir(), "mail/alice.nsf")).change(db -> {
                    Note n = db.noteMap().get("6A11000000000000000000000000C001");
                    n.softDeleted = true;
                    n.modified = System.currentTimeMillis();
                });
            }
            EasClient.Response r = device.post("Sync", sync(INBOX, inboxKey, true));
            if (null == r.doc) {
                Thread.sleep(1000);
                continue;
            }
            inboxKey = r.text("Collections/Collection/SyncKey");
            for (Element delete : EasClient.findAll(r.doc, "Collections/Collection/Commands/Delete"))
                deleted.add(EasClient.find(delete, "ServerId").getTextContent());
        }
        assertTrue(deleted.contains(inbox.get("Quarterly figures")), deleted.toString());
    }

    /** A folder renamed by one device, its subfolder with it, shows under its new name on a device registered afterwards. */
    @Test
    @Order(8)
    void renamedFolderOnASecondDevice() throws Exception
    {
        EasClient first = new EasClient(server.httpBase(), "alice", "alice-pw", "EasDeviceRename1", "Android");
        first.provision();
        Document d = EasClient.newDoc(HIER, "FolderCreate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, first.firstFolderSync().text("SyncKey"));
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, "0");
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Plans");
        EasClient.add(d.getDocumentElement(), "Type", HIER, "12");
        EasClient.Response r = first.post("FolderCreate", d);
        String plans = r.text("ServerId");
        d = EasClient.newDoc(HIER, "FolderCreate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, r.text("SyncKey"));
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, plans);
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Sub");
        EasClient.add(d.getDocumentElement(), "Type", HIER, "12");
        r = first.post("FolderCreate", d);
        assertEquals("1", r.text("Status"));
        d = EasClient.newDoc(HIER, "FolderUpdate");
        EasClient.add(d.getDocumentElement(), "SyncKey", HIER, r.text("SyncKey"));
        EasClient.add(d.getDocumentElement(), "ServerId", HIER, plans);
        EasClient.add(d.getDocumentElement(), "ParentId", HIER, "0");
        EasClient.add(d.getDocumentElement(), "DisplayName", HIER, "Plans 2027");
        r = first.post("FolderUpdate", d);
        assertEquals("1", r.text("Status"));
        String mailFile = data("mail/alice.nsf");
        assertTrue(mailFile.contains("\nfolder Plans 2027\n") && mailFile.contains("\nfolder Plans 2027\\Sub\n"), mailFile);

        EasClient second = new EasClient(server.httpBase(), "alice", "alice-pw", "EasDeviceRename2", "Android");
        second.provision();
        r = second.firstFolderSync();
        // the folders as the second device has them: ServerId to name@ParentId, after its Adds and any Updates
        Map<String, String> folders = new HashMap<String, String>();
        for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(1000)) {
            for (String change : new String[] { "Changes/Add", "Changes/Update" })
                for (Element e : EasClient.findAll(r.doc, change))
                    folders.put(EasClient.find(e, "ServerId").getTextContent(),
                        EasClient.find(e, "DisplayName").getTextContent() + '@' + EasClient.find(e, "ParentId").getTextContent());
            if ("Plans 2027@0".equals(folders.get(plans)) || System.currentTimeMillis() > end)
                break;
            d = EasClient.newDoc(HIER, "FolderSync");
            EasClient.add(d.getDocumentElement(), "SyncKey", HIER, r.text("SyncKey"));
            r = second.post("FolderSync", d);
        }
        assertEquals("Plans 2027@0", folders.get(plans), folders.toString());
        assertTrue(folders.containsValue("Sub@" + plans), folders.toString());

        // the second device's Inbox sync leaves the mails mapped to their folder
        r = second.post("Sync", sync(INBOX, second.post("Sync", sync(INBOX, "0", false)).text("Collections/Collection/SyncKey"), true));
        assertNotNull(EasClient.find(r.doc, "Collections/Collection/Commands/Add"));
        String out = server.command("tell traveler dbfolderscheck show alice", "Show complete\\.", 120);
        assertTrue(out.contains("No folder problems were found."), out);
        server.command("tell traveler sql select count(*) from guidmap where type=-26 and (folder is null or folder='')", "TRAVELER: 0 +\\|", 120);
    }

    /** A FileReference in the plain form "name@unid" (given while MIME processing is off) fetches an attachment whose name has no extension. */
    @Test
    @Order(9)
    void attachmentByItsPlainName() throws Exception
    {
        Note memo = new Note();
        memo.unid = Nsf.newUnid();
        memo.created = memo.modified = System.currentTimeMillis();
        NoteItem file = new NoteItem("$FILE", "ATTACHMENT");
        file.values.add(Base64.getEncoder().encodeToString("Read me first.\n".getBytes(StandardCharsets.UTF_8)) + " README");
        memo.items.add(file);
        Nsf.of(new File(server.dataDir(), "mail/alice.nsf")).save(memo);

        EasClient.Response attachment = device.get("GetAttachment", "AttachmentName=README@" + memo.unid);
        assertEquals(200, attachment.status);
        assertEquals("Read me first.\n", new String(attachment.http.body(), StandardCharsets.UTF_8));
    }
}
