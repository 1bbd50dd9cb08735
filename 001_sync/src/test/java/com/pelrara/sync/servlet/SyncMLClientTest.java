package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 20: the product's own sync client at /traveler. A contacts sync in SyncML (XML) between an
 * Android client of Alice and her mail file, through the servlet, the sync task and the field map
 * of the Person form; the simple device commands; and the rules the sessions rest on.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class SyncMLClientTest
{
    private static final String SYNCML = "application/vnd.syncml+xml";
    private static final String DEVICE = "Android_contacts1";

    private static ServerFixture server;
    private static TravelerClient client;

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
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

    private static final String CONTACTS = "<Target><LocURI>./Contact/Unfiled</LocURI></Target><Source><LocURI>./contacts</LocURI></Source>";

    /** Starts a session with an Alert for the contacts; returns the response (holding the RespURI). */
    private static String alert(String code, int last, int next) throws Exception
    {
        HttpResponse<String> r = client.post("/traveler?action=sync&deviceId=" + DEVICE, SYNCML, header(1, server.httpBase() + "/traveler")
            + "<Alert><CmdID>1</CmdID><Data>" + code + "</Data><Item>" + CONTACTS + "<Meta><Anchor xmlns=\"syncml:metinf\"><Last>" + last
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
    private static String finish(String respUri, int msgId, String response) throws Exception
    {
        StringBuilder all = new StringBuilder(response);
        for (int record = 200; !response.contains("<Final/>") || response.contains("<Sync>"); msgId++) {
            StringBuilder reply = new StringBuilder(header(msgId + 1, respUri)).append(status(1, msgId, "0", "SyncHdr", "200"));
            Matcher cmd = Pattern.compile("<(Sync|Add|Replace|Delete)><CmdID>(\\d+)</CmdID>").matcher(response);
            for (int i = 2; cmd.find(); i++)
                reply.append(status(i, msgId, cmd.group(2), cmd.group(1), "Add".equals(cmd.group(1)) ? "201" : "200"));
            Matcher add = Pattern.compile("<Add><CmdID>\\d+</CmdID>.*?<Source><LocURI>([^<]+)</LocURI>", Pattern.DOTALL).matcher(response);
            if (add.find()) {
                reply.append("<Map><CmdID>99</CmdID>").append(CONTACTS);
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

    @Test
    void contactsTwoWaySync() throws Exception
    {
        // Session 1, slow sync: the server asks for the device information, the device sends it
        // and a new contact, which lands in the mail file as a Person document.
        String r1 = alert("201", 0, 1);
        String respUri = group("<RespURI>([^<]+)</RespURI>", r1);
        assertTrue(r1.contains("<Get><CmdID>4</CmdID>"), r1);
        String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Tester;Carol\r\nFN:Carol Tester\r\nTEL;CELL:+1 555 0199\r\nEND:VCARD\r\n";
        String r2 = client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
            + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + status(3, 1, "4", "Get", "200")
            + "<Results><CmdID>4</CmdID><MsgRef>1</MsgRef><CmdRef>4</CmdRef><Meta><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type></Meta>"
            + "<Item><Source><LocURI>./devinf12</LocURI></Source><Data><DevInf xmlns=\"syncml:devinf\"><VerDTD>1.2</VerDTD><Man>Example</Man>"
            + "<Mod>Phone</Mod><OEM>Android</OEM><SwV>9.0</SwV><DevID>" + DEVICE + "</DevID><DevTyp>phone</DevTyp><DataStore><SourceRef>./contacts</SourceRef>"
            + "<Rx-Pref><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT></Rx-Pref><Tx-Pref><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT></Tx-Pref>"
            + "<SyncCap><SyncType>1</SyncType><SyncType>2</SyncType></SyncCap></DataStore><CTCap><CTType>text/x-vcard</CTType><VerCT>2.1</VerCT>"
            + "<Property><PropName>N</PropName></Property><Property><PropName>TEL</PropName></Property></CTCap></DevInf></Data></Item></Results>"
            + "<Sync><CmdID>5</CmdID>" + CONTACTS + "<Add><CmdID>6</CmdID><Meta><Type xmlns=\"syncml:metinf\">text/x-vcard</Type></Meta>"
            + "<Item><Source><LocURI>101</LocURI></Source><Data><![CDATA[" + vcard + "]]></Data></Item></Add></Sync><Final/></SyncBody></SyncML>").body();
        assertTrue(r2.contains("<Cmd>Add</Cmd><SourceRef>101</SourceRef><Data>201</Data>"), r2);
        String session = finish(respUri, 2, r2);
        String mailFile = Files.readString(new File(server.dataDir(), "mail/alice.nsf").toPath(), StandardCharsets.UTF_8);
        assertTrue(mailFile.contains("item LastName TEXT Tester") && mailFile.contains("item CellPhoneNumber TEXT +1 555 0199")
            && mailFile.contains("item FullName TEXT Carol Tester"), mailFile);

        // Two-way sessions: the server sends Alice's own contact (in the first session already when
        // the prime sync has read the mail file by then), which the device maps to a record of its own.
        for (int next = 2; 2 == next || (next < 12 && !session.contains("N:White;Carol")); next++) {
            Thread.sleep(1000);
            String r3 = alert("200", next - 1, next);
            assertTrue(r3.contains("<Alert><CmdID>3</CmdID><Data>200</Data>"), r3);
            respUri = group("<RespURI>([^<]+)</RespURI>", r3);
            session += finish(respUri, 2, client.post(respUri + "&deviceId=" + DEVICE, SYNCML, header(2, respUri)
                + status(1, 1, "0", "SyncHdr", "200") + status(2, 1, "3", "Alert", "200") + "<Sync><CmdID>3</CmdID>" + CONTACTS
                + "</Sync><Final/></SyncBody></SyncML>").body());
        }
        String add = group("(<Add><CmdID>\\d+</CmdID>(?:(?!</Add>).)*N:White;Carol.*?</Add>)", session);
        assertTrue(add.contains("ORG:Partner Ltd") && add.contains("EMAIL;WORK:carol.white@partner.example"), add);
        assertTrue(session.contains("<Cmd>Map</Cmd><TargetRef>./Contact/Unfiled</TargetRef><SourceRef>./contacts</SourceRef><Data>200</Data>"), session);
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
}
