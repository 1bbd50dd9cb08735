package com.pelrara.sync.servlet;

import static com.pelrara.sync.ServerFixture.moved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.VParser;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSVCal;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;

import dominostub.data.Note;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The product's own sync client at /traveler. Syncs in SyncML (XML) between an Android
 * client of Alice and her mail file, through the servlet, the sync task and the field maps of the
 * forms: contacts, then events, to-dos and notes; the simple device commands; and the rules the
 * sessions rest on.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class SyncMLClientTest
{
    private static final String SYNCML = "application/vnd.syncml+xml";
    /** The device of the sessions; a test of a second device of Alice sets it for its own. */
    private static String DEVICE = "Android_contacts1";
    /** The server database of mail and folders. */
    private static final String MAIL_URI = "./EMail/*";

    private static ServerFixture server;
    private static TravelerClient client;
    /** The next device record ID that the device maps a server Add to. */
    private static int record = 200;

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        // Mail from before today comes in the first sync (ServerFixture dates the example mail Quarterly figures the day before the run).
        Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "NTS_AIS_ENABLED=false\n", StandardCharsets.UTF_8,
            StandardOpenOption.APPEND);
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        client = new TravelerClient(server.httpBase(), "alice", "alice-pw", TravelerClient.ANDROID_CLIENT);
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
    }

    private static String header(int msgId, String target)
    {
        return "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>1</SessionID>"
            + "<MsgID>" + msgId + "</MsgID><Target><LocURI>" + target + "</LocURI></Target><Source><LocURI>" + DEVICE
            + "</LocURI></Source></SyncHdr><SyncBody>";
    }

    private static String status(int cmdId, int msgRef, String cmdRef, String cmd, String data)
    {
        return "<Status><CmdID>" + cmdId + "</CmdID><MsgRef>" + msgRef + "</MsgRef><CmdRef>" + cmdRef + "</CmdRef><Cmd>" + cmd
            + "</Cmd><Data>" + data + "</Data></Status>";
    }

    /** The Target and Source of an Alert, Sync or Map: a server database and the device's one. */
    private static String store(String serverUri, String clientUri)
    {
        return "<Target><LocURI>" + serverUri + "</LocURI></Target><Source><LocURI>" + clientUri + "</LocURI></Source>";
    }

    /** Starts a session with an Alert for the database; returns the response (holding the RespURI). */
    private static String alert(String store, String code, int last, int next) throws Exception
    {
        HttpResponse<String> r = client.post("/traveler?action=sync&deviceId=" + DEVICE, SYNCML, header(1, server.httpBase() + "/traveler")
            + "<Alert><CmdID>1</CmdID><Data>" + code + "</Data><Item>" + store + "<Meta><Anchor xmlns=\"syncml:metinf\"><Last>" + last
            + "</Last><Next>" + next + "</Next></Anchor></Meta></Item></Alert><Final/></SyncBody></SyncML>");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("<Cmd>SyncHdr</Cmd><TargetRef>" + server.httpBase() + "/traveler</TargetRef><SourceRef>" + DEVICE
            + "</SourceRef><Data>212</Data>"), r.body());
        return r.body();
    }

    private static String group(String regex, String text)
    {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(m.find(), regex + " not in " + text);
        return m.group(1);
    }

    /**
     * Ends a session as the device does: while the server sends commands (or no Final), each
     * message is answered with a status for the header and for every command, and a Map of each
     * server Add to a new device record. Returns the server's messages, the given one included.
     */
    private static String finish(String store, String respUri, int msgId, String response) throws Exception
    {
        StringBuilder all = new StringBuilder(response);
        for (; !response.contains("<Final/>") || response.contains("<Sync>"); msgId++) {
            StringBuilder reply = new StringBuilder(header(msgId + 1, respUri)).append(status(1, msgId, "0", "SyncHdr", "200"));
            Matcher cmd = Pattern.compile("<(Sync|Add|Replace|Delete|Results)><CmdID>(\\d+)</CmdID>").matcher(response);
            for (int i = 2; cmd.find(); i++)
                reply.append(status(i, msgId, cmd.group(2), cmd.group(1), "Add".equals(cmd.group(1)) ? "201" : "200"));
            Matcher add = Pattern.compile("<Add><CmdID>\\d+</CmdID>.*?<Source><LocURI>([^<]+)</LocURI>", Pattern.DOTALL).matcher(response);
            if (add.find()) {
                reply.append("<Map><CmdID>99</CmdID>").append(store);
                do {
                    reply.append("<MapItem><Target><LocURI>").append(add.group(1)).append("</LocURI></Target><Source><LocURI>")
                        .append(record++).append("</LocURI></Source></MapItem>");
                } while (add.find());
                reply.append("</Map>");
            }
            response = client.post(respUri + "&deviceId=" + DEVICE, SYNCML, reply + "<Final/></SyncBody></SyncML>").body();
            assertTrue(response.contains("<SyncML>"), response);
            all.append(response);
        }
        return all.toString();
    }

    /**
     * A slow sync in which the device sends its information (the content type of the database) and
     * one new record, which must land in Alice's mail file as the given item; then two-way syncs
     * until the server has sent the record holding serverText (null: none is expected). Returns
     * what the server sent.
     */
    private static String sync(String serverUri, String clientUri, String type, String version, String record, String savedItem,
        String serverText) throws Exception
    {
        String store = store(serverUri, clientUri);
        String r1 = alert(store, "201", 0, 1);
        String respUri = group("<RespURI>([^<]+)</RespURI>", r1);
        String get = group("<Get><CmdID>(\\d+)</CmdID>", r1);
        String r2 = client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
            + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + status(3, 1, get, "Get", "200")
            + "<Results><CmdID>4</CmdID><MsgRef>1</MsgRef><CmdRef>" + get + "</CmdRef><Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta>"
            + "<Item><Source><LocURI>./devinf12</LocURI></Source><Data><DevInf xmlns=\"syncml:devinf\"><VerDTD>1.2</VerDTD><Man>Example</Man>"
            + "<Mod>Phone</Mod><OEM>Android</OEM><SwV>9.0</SwV><DevID>" + DEVICE + "</DevID><DevTyp>phone</DevTyp><DataStore><SourceRef>" + clientUri
            + "</SourceRef><Rx-Pref><CTType>" + type + "</CTType><VerCT>" + version + "</VerCT></Rx-Pref><Tx-Pref><CTType>" + type + "</CTType><VerCT>"
            + version + "</VerCT></Tx-Pref><SyncCap><SyncType>1</SyncType><SyncType>2</SyncType></SyncCap></DataStore></DevInf></Data></Item></Results>"
            + "<Sync><CmdID>5</CmdID>" + store + "<Add><CmdID>6</CmdID><Meta><Type xmlns=\"syncml:metinf\">" + type + "</Type></Meta>"
            + "<Item><Source><LocURI>101</LocURI></Source><Data><![CDATA[" + record + "]]></Data></Item></Add></Sync><Final/></SyncBody></SyncML>").body();
        assertTrue(r2.contains("<Cmd>Add</Cmd><SourceRef>101</SourceRef><Data>201</Data>"), r2);
        String sent = finish(store, respUri, 2, r2);
        String mailFile = Files.readString(new File(server.dataDir(), "mail/alice.nsf").toPath(), StandardCharsets.UTF_8);
        assertTrue(mailFile.contains(savedItem), savedItem + " not in " + mailFile);

        // Two-way syncs: the server's own record comes in the slow sync already when the prime sync
        // has read the mail file by then, else in one of these.
        for (int next = 2; 2 == next || (next < 12 && null != serverText && !sent.contains(serverText)); next++) {
            Thread.sleep(1000);
            String r3 = alert(store, "200", next - 1, next);
            assertTrue(r3.contains("<Alert><CmdID>3</CmdID><Data>200</Data>"), r3);
            respUri = group("<RespURI>([^<]+)</RespURI>", r3);
            sent += finish(store, respUri, 2, client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
                + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + "<Sync><CmdID>3</CmdID>" + store
                + "</Sync><Final/></SyncBody></SyncML>").body());
        }
        if (null != serverText)
            assertTrue(sent.contains("<Cmd>Map</Cmd><TargetRef>" + serverUri + "</TargetRef><SourceRef>" + clientUri + "</SourceRef><Data>200</Data>"), sent);
        return sent;
    }

    @Test
    void contactsTwoWaySync() throws Exception
    {
        String sent = sync("./Contact/Unfiled", "./contacts", "text/x-vcard", "2.1",
            "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Tester;Carol\r\nFN:Carol Tester\r\nTEL;CELL:+1 555 0199\r\nEMAIL;INTERNET:mara@example.net\r\nEMAIL;CELL:mara@mobile.example\r\nEND:VCARD\r\n",
            "item CellPhoneNumber TEXT +1 555 0199", "N:White;Carol");
        String add = group("(<Add><CmdID>\\d+</CmdID>(?:(?!</Add>).)*N:White;Carol.*?</Add>)", sent);
        assertTrue(add.contains("ORG:Partner Ltd") && add.contains("EMAIL;WORK:carol.white@partner.example"), add);
        String mailFile = Files.readString(new File(server.dataDir(), "mail/alice.nsf").toPath(), StandardCharsets.UTF_8);
        assertTrue(mailFile.contains("item LastName TEXT Tester") && mailFile.contains("item FullName TEXT Carol Tester")
            && mailFile.contains("item OtherEmail TEXT mara@example.net") && mailFile.contains("item MobileEmail TEXT mara@mobile.example"), mailFile);
        // The untyped and the mobile address come back on the device's next slow sync.
        String store = store("./Contact/Unfiled", "./contacts");
        String respUri = group("<RespURI>([^<]+)</RespURI>", alert(store, "201", 0, 20));
        String slow = finish(store, respUri, 2, client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
            + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + "<Sync><CmdID>3</CmdID>" + store
            + "</Sync><Final/></SyncBody></SyncML>").body());
        add = group("(<Add><CmdID>\\d+</CmdID>(?:(?!</Add>).)*N:Tester;Carol.*?</Add>)", slow);
        assertTrue(add.contains("EMAIL:mara@example.net") && add.contains("EMAIL;CELL:mara@mobile.example"), add);
    }

    @Test
    void eventsTasksAndNotes() throws Exception
    {
        assertTrue(sync("./Event/Events", "./events", "text/calendar", "2.0",
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch with Carol\r\nDTSTART:" + moved("20261215T120000Z") + "\r\n"
            + "DTEND:" + moved("20261215T130000Z") + "\r\nLOCATION:Cafe\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
            "item Subject TEXT Lunch with Carol", "SUMMARY:Weekly team meeting").contains("LOCATION:Room 4"));
        assertTrue(sync("./Task/Tasks", "./tasks", "text/calendar", "2.0",
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTODO\r\nSUMMARY:Book the venue\r\nDUE;VALUE=DATE:" + moved("20261220") + "\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
            "item Subject TEXT Book the venue", "SUMMARY:Review quarterly figures").contains("DUE;VALUE=DATE:" + moved("20261214")));
        sync("./Note/Unfiled", "./notes", "text/plain", "1.0", "Shopping list\r\nMilk and bread\r\n", "item Form TEXT JournalEntry", null);
    }

    /**
     * Two-way syncs of the store until the server has sent the text (in the slow sync already when
     * the prime sync has read the mail file by then); returns what they sent, mails decoded.
     */
    private static String syncUntil(String store, String text) throws Exception
    {
        String sent = "";
        for (int next = 2; next < 12 && !sent.contains(text); next++) {
            Thread.sleep(1000);
            String respUri = group("<RespURI>([^<]+)</RespURI>", alert(store, "200", next - 1, next));
            sent += mails(finish(store, respUri, 2, client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
                + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + "<Sync><CmdID>3</CmdID>" + store
                + "</Sync><Final/></SyncBody></SyncML>").body()));
        }
        return sent;
    }

    /** The server's messages with each mail (Base64 in its Add) decoded, after the device record ID it was mapped to. */
    private static String mails(String sent)
    {
        Matcher add = Pattern.compile("<Add><CmdID>\\d+</CmdID>.*?</Add>", Pattern.DOTALL).matcher(sent);
        int luid = record - (int) add.results().count();
        StringBuilder sb = new StringBuilder();
        int at = 0;
        for (add.reset(); add.find(); luid++, at = add.end()) {
            Matcher mail = Pattern.compile("omads-email\\+xml.*<Data>([^<]+)</Data>", Pattern.DOTALL).matcher(add.group());
            sb.append(sent, at, add.start()).append(mail.find()
                ? "<Mail>" + luid + " " + new String(Base64.getDecoder().decode(mail.group(1)), StandardCharsets.UTF_8) + "</Mail>" : add.group());
        }
        return sb.append(sent.substring(at)).toString();
    }

    /**
     * Mail and folders in one store, as the Android client syncs them (the store the server's
     * device information names): the slow sync brings the folders and the Inbox mail, a mail
     * delivered afterwards comes with a two-way sync, and retrieveEncrypted gives the whole of a
     * synced mail. The device takes HTML mail, so a mail with an attachment comes as multipart.
     */
    @Test
    void mailAndFolders() throws Exception
    {
        String store = store(MAIL_URI, "./mail");
        String r1 = alert(store, "201", 0, 1);
        String respUri = group("<RespURI>([^<]+)</RespURI>", r1);
        String get = group("<Get><CmdID>(\\d+)</CmdID>", r1);
        String sent = mails(finish(store, respUri, 2, client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
            + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + status(3, 1, get, "Get", "200")
            + "<Results><CmdID>4</CmdID><MsgRef>1</MsgRef><CmdRef>" + get + "</CmdRef><Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta>"
            + "<Item><Source><LocURI>./devinf12</LocURI></Source><Data><DevInf xmlns=\"syncml:devinf\"><VerDTD>1.2</VerDTD><Man>Example</Man>"
            + "<Mod>Phone</Mod><OEM>Android</OEM><SwV>9.0</SwV><DevID>" + DEVICE + "</DevID><DevTyp>phone</DevTyp><DataStore><SourceRef>./mail</SourceRef>"
            + "<Rx-Pref><CTType>application/vnd.omads-email+xml</CTType><VerCT>1.0</VerCT></Rx-Pref><Rx><CTType>application/vnd.omads-folder+xml</CTType><VerCT>1.0</VerCT></Rx>"
            + "<Tx-Pref><CTType>application/vnd.omads-email+xml</CTType><VerCT>1.0</VerCT></Tx-Pref><Tx><CTType>application/vnd.omads-folder+xml</CTType><VerCT>1.0</VerCT></Tx>"
            + "<CTCap><CTType>message/rfc822</CTType><Property><PropName>Content-Type</PropName><ValEnum>text/html</ValEnum></Property></CTCap>"
            + "<SyncCap><SyncType>1</SyncType><SyncType>2</SyncType></SyncCap></DataStore></DevInf></Data></Item></Results>"
            + "<Get><CmdID>5</CmdID><Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta><Item><Target><LocURI>./devinf12</LocURI></Target></Item></Get>"
            + "<Sync><CmdID>6</CmdID>" + store + "</Sync><Final/></SyncBody></SyncML>").body()));
        // the server's device information names the store the device syncs
        assertTrue(sent.contains("<DataStore><SourceRef>" + MAIL_URI + "</SourceRef>"), sent);
        assertTrue(sent.contains("<Folder><name>Inbox</name></Folder>"), sent);
        if (!sent.contains("Subject: Lunch on Friday?"))
            sent += syncUntil(store, "Subject: Lunch on Friday?");
        assertTrue(sent.contains("Subject: Lunch on Friday?"), sent);
        if (!sent.contains("Subject: Quarterly figures"))
            sent += syncUntil(store, "Subject: Quarterly figures");
        // a device taking HTML mail gets a mail with an attachment as multipart, whose boundaries a strict MIME parser reads
        MimeMultipart figures = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(
            group("<emailitem>([^<]*Subject: Quarterly figures[^<]*)</emailitem>", sent).getBytes(StandardCharsets.UTF_8))).getContent();
        assertEquals(2, figures.getCount());
        assertEquals(2, ((MimeMultipart) figures.getBodyPart(0).getContent()).getCount());
        assertTrue(figures.getBodyPart(1).getHeader("Content-Disposition")[0].contains("figures.csv"));

        server.deliverMail("Agenda for Monday", "The agenda is attached.");
        String later = syncUntil(store, "Subject: Agenda for Monday");
        assertTrue(later.contains("Subject: Agenda for Monday"), later);

        String luid = group("<Mail>(\\d+) (?:(?!</Mail>).)*Subject: Agenda for Monday", later);
        HttpResponse<String> mail = client.get("action=retrieveEncrypted&filename=" + luid + "&deviceId=" + DEVICE);
        assertEquals(200, mail.statusCode(), mail.body());
        assertTrue(mail.body().contains("The agenda is attached."), mail.body());
    }

    @Test
    void taskAddedOnOneDeviceReachesTheSecond() throws Exception
    {
        // Two devices of their own, so the other tests' first syncs of the stores stay first.
        DEVICE = "Android_phone2";
        try {
            sync("./Task/Tasks", "./tasks", "text/calendar", "2.0",
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTODO\r\nSUMMARY:Order the flowers\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
                "item Subject TEXT Order the flowers", null);
            DEVICE = "Android_tablet2";
            String sent = sync("./Task/Tasks", "./tasks", "text/calendar", "2.0",
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTODO\r\nSUMMARY:Print the menus\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
                "item Subject TEXT Print the menus", "SUMMARY:Order the flowers");
            assertTrue(sent.contains("SUMMARY:Order the flowers"), sent);
        } finally {
            DEVICE = "Android_contacts1";
        }
    }

    @Test
    void simpleDeviceCommands() throws Exception
    {
        HttpResponse<String> status = client.get("action=getStatus&deviceId=" + DEVICE);
        assertEquals(200, status.statusCode());
        assertEquals("0", status.headers().firstValue("X-IBM-GETSTATUS").orElse(""));
        assertTrue(status.body().contains("The server is available."), status.body());

        assertEquals("0", client.get("action=ping&deviceId=" + DEVICE).headers().firstValue("X-IBM-TRAVELER-PING").orElse(""));

        // Push protocol over HTTP: a heartbeat message (no encoding; field 3, heartbeat type 1) is
        // answered at once with status 0 and the change flags, since the device has unsynced data.
        HttpResponse<String> push = client.post("/traveler?action=push&deviceId=" + DEVICE, "application/octet-stream", "\0\3\0\1\1");
        assertEquals(200, push.statusCode());
        assertTrue(push.body().startsWith("\0\1\0\1\0"), push.body());
        // the same in Base64 (encoding 1), with the device's change flags (field 5: one application, 1, with flags 3), is
        // answered with status 0 too
        push = client.post("/traveler?action=push&deviceId=" + DEVICE, "application/octet-stream",
            "\1" + Base64.getEncoder().encodeToString(new byte[] {3, 0, 1, 1, 5, 0, 3, 1, 1, 3}));
        assertEquals(0, push.body().charAt(4), push.body());

        // A client log upload in one piece lands beside the problem reports.
        assertEquals(200, client.post("/traveler?action=upload&filename=client.zip&startbyte=0&end=1&deviceId=" + DEVICE,
            "application/octet-stream", "client log").statusCode());
        assertTrue(new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs/tprs/Alice+Smith_Android_client.zip").isFile());

        // The device's settings go into its profile and come back with getConfig.
        assertEquals(200, client.post("/traveler?action=setConfig&deviceId=" + DEVICE, "text/xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document form=\"\"><item name=\"devPwipeSupport\"><text>1</text></item></document>").statusCode());
        HttpResponse<String> config = client.get("action=getConfig&deviceId=" + DEVICE);
        assertTrue(config.body().contains("$profile_devprofile_" + DEVICE)
            && config.body().contains("<item name=\"devPwipeSupport\"><text>1</text></item>"), config.body());

        assertEquals(200, client.post("/traveler?action=setSecurity&deviceId=" + DEVICE, "text/xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document form=\"\"><item name=\"devCpwEnabled\"><text>1</text></item></document>").statusCode());
        assertTrue(Files.readString(new File(server.dataDir(), "mail/alice.nsf").toPath(), StandardCharsets.UTF_8).contains("item devCpwEnabled TEXT 1"));

        HttpResponse<String> lookup = client.get("action=nameLookup&nameLookupFormat=VCARD&nameLookupQuery=bob&deviceId=" + DEVICE);
        assertTrue(lookup.headers().firstValue("Content-Type").orElse("").startsWith("text/x-vcard"), lookup.headers().toString());
        assertTrue(lookup.body().contains("FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Bob Jones")
            && lookup.body().contains("EMAIL;INTERNET;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:bob@example.com"), lookup.body());
    }

    @Test
    void changeDeviceIdKeepsTheDeviceSettings() throws Exception
    {
        TravelerClient phone = new TravelerClient(server.httpBase(), "alice", "alice-pw", TravelerClient.ANDROID_CLIENT);
        assertEquals(200, phone.post("/traveler?action=setConfig&deviceId=Android_old1", "text/xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document form=\"\"><item name=\"devPpowerL\"><number>35</number></item></document>").statusCode());
        HttpResponse<String> r = phone.get("action=changeDeviceId&deviceId=Android_old1&oldDeviceId=Android_old1&newDeviceId=Android_new1");
        assertEquals("0", r.headers().firstValue("X-IBM-CHANGEDEVICEID").orElse(""), r.headers().toString());
        assertTrue(phone.get("action=getConfig&deviceId=Android_new1").body().contains("<item name=\"devPpowerL\"><number>35</number></item>"));
        // A device ID the server does not know cannot be changed.
        HttpResponse<String> unknown = phone.get("action=changeDeviceId&deviceId=Android_new1&oldDeviceId=Android_none&newDeviceId=Android_new2");
        assertEquals(412, unknown.statusCode());
        assertTrue(unknown.headers().firstValue("X-IBM-TRAVELER-ERROR-MESSAGE").orElse("").startsWith("oldDeviceId does not exist"));
    }

    @Test
    void messageOfAnUnknownSessionTimesOut() throws Exception
    {
        HttpResponse<String> r = client.post("/traveler?s=NoSuchSession&deviceId=" + DEVICE, SYNCML,
            header(2, server.httpBase() + "/traveler?s=NoSuchSession") + "<Final/></SyncBody></SyncML>");
        assertEquals(408, r.statusCode(), r.body());
        assertTrue(r.headers().firstValue("X-IBM-TRAVELER-ERROR-MESSAGE").orElse("").contains("is outdated and no longer valid"), r.headers().toString());
    }

    @Test
    void flagsAreAcknowledgedOnlyWhenSet() throws Exception
    {
        // Nothing was requested for this device, so there is no security flag to acknowledge.
        HttpResponse<String> r = client.get("action=flags&cmd=ack&flags=4002&deviceId=" + DEVICE);
        assertEquals(400, r.statusCode());
        assertTrue(r.headers().firstValue("X-IBM-TRAVELER-ERROR-MESSAGE").orElse("").startsWith("Security record does not have flags"),
            r.headers().toString());
        // A flags value that is not pairs of hex digits is refused before it reaches the task's rules.
        assertEquals(400, client.get("action=flags&cmd=ack&flags=4&deviceId=" + DEVICE).statusCode());
    }

    @Test
    void eventWithoutDeviceTypeConvertsToVCal() throws Exception
    {
        // The one-argument toVEvent has no device to ask; it writes the event as for a generic device.
        UpdateEvent event = ConvertTSSVCal.fromVEvent("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch with Carol\r\n"
            + "DTSTART:20261215T120000Z\r\nDTEND:20261215T130000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", new DeviceRecordID("101"), new TSSDate(),
            "Calendar", null, null, new DeviceType(0));
        StringWriter vcal = new StringWriter();
        VParser.unparse(ConvertTSSVCal.toVEvent(event.getActionObject()), vcal);
        assertTrue(vcal.toString().contains("DTSTART:20261215T120000Z"), vcal.toString());
    }

    @Test
    void remapOfOneTypeListsItOnce()
    {
        // The ood and focused flags have columns of their own; the info type is listed once.
        ActionRemapDeviceRecordIDs remap = new ActionRemapDeviceRecordIDs(new TSSDate(), List.of("101"), List.of("102"), "*", "EMail", true, true);
        assertEquals(1, remap.getMultipleInfoTypeCount());
        assertTrue(remap.shouldSetRecordOOD() && remap.shouldCreateFakeDeletes());
    }

    /**
     * A weekly series from the device in Berlin time, one instance deleted (EXDATE) and one moved
     * (a VEVENT with its RECURRENCE-ID): the server sends the device no Delete of its record and
     * no copy of the series, and Alice's mail file has the instances' dates in the series' child.
     */
    @Test
    void seriesFromTheDeviceStaysOnItWithItsInstances() throws Exception
    {
        DEVICE = "Android_events3";
        try {
            String tz = ";TZID=Europe/Berlin:";
            String sent = sync("./Event/Events", "./events", "text/calendar", "2.0", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTIMEZONE\r\n"
                + "TZID:Europe/Berlin\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\n"
                + "TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\nBEGIN:DAYLIGHT\r\nDTSTART:19700329T020000\r\n"
                + "RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n"
                + "BEGIN:VEVENT\r\nUID:standup-1\r\nSUMMARY:Standup\r\nDTSTART" + tz + moved("20261218T100000") + "\r\nDTEND" + tz
                + moved("20261218T101500") + "\r\nRRULE:FREQ=WEEKLY;COUNT=4;BYDAY=" + LocalDate.parse(moved("2026-12-18")).getDayOfWeek().name().substring(0, 2)
                + "\r\nEXDATE" + tz + moved("20261225T100000") + "\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:standup-1\r\nRECURRENCE-ID" + tz
                + moved("20270101T100000") + "\r\nSUMMARY:Standup\r\nDTSTART" + tz + moved("20270101T110000") + "\r\nDTEND" + tz
                + moved("20270101T111500") + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "item Subject TEXT Standup", null);
            sent += syncUntil(store("./Event/Events", "./events"), "SUMMARY:Standup");
            assertFalse(sent.contains("<Delete>") || Pattern.compile("<Add>(?:(?!</Add>).)*SUMMARY:Standup", Pattern.DOTALL).matcher(sent).find(), sent);

            Function<String, Stamp> berlin = t -> Stamp.of(LocalDateTime.parse(moved(t)).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli());
            List<Note> child = Nsf.of(new File(server.dataDir(), "mail/alice.nsf")).select(n -> null != n.parentUnid && "Standup".equals(n.text("Subject")));
            assertEquals(1, child.size());
            assertEquals(List.of(berlin.apply("2026-12-18T10:00"), berlin.apply("2027-01-01T11:00"), berlin.apply("2027-01-08T10:00")),
                child.get(0).item("CalendarDateTime").values);
            assertEquals(List.of(berlin.apply("2026-12-18T10:00"), berlin.apply("2027-01-01T10:00"), berlin.apply("2027-01-08T10:00")),
                child.get(0).item("RepeatInstanceDates").values);
        } finally {
            DEVICE = "Android_contacts1";
        }
    }
}
