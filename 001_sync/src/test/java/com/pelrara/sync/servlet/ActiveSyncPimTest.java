package com.pelrara.sync.servlet;

import static com.pelrara.sync.ServerFixture.moved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrara.sync.ServerFixture;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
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
 * Jobs 16 and 17 from ActiveSync devices of Alice and Bob: calendar sync (a single and a repeating
 * event, a moved instance), Bob answering Alice's weekly meeting invitation, contacts both ways and
 * the to-do collection; checked in the answers and in the mail files.
 */
@Timeout(value = 6, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveSyncPimTest
{
    private static final String SYNC = "AirSync:";
    private static final String CAL = "Calendar:";
    private static final String MR = "MeetingResponse:";
    private static final String INBOX = "4";
    private static final String CONTACTS = "2";
    private static final String CALENDAR = "3";
    private static final String TASKS = "5";
    /** The TimeZone of a device an hour east of UTC without summer time: a series keeps its UTC times whatever the day of the run. */
    private static final String UTC_PLUS_1 = "xP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==";

    private static ServerFixture server;
    private static EasClient alice;
    private static EasClient bob;
    /** The last sync key of each device and collection ("PimAlice01/3"). */
    private static final Map<String, String> keys = new HashMap<String, String>();
    /** The Add and Change elements each device and collection got so far, latest last. */
    private static final Map<String, List<Element>> received = new HashMap<String, List<Element>>();

    @BeforeAll
    static void start() throws Exception
    {
        server = ServerFixture.start();
        // Mail older than a day comes in the first sync (ServerFixture dates the example mail the run's day and the day before).
        Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "NTS_AIS_ENABLED=false\n", StandardCharsets.UTF_8,
            StandardOpenOption.APPEND);
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        alice = device("alice", "PimAlice01");
        bob = device("bob", "PimBob01");
    }

    @AfterAll
    static void stop()
    {
        if (null != server)
            server.close();
    }

    /** A provisioned device that has its folders (FolderSync is answered 503 until the first prime sync has them). */
    private static EasClient device(String user, String id) throws Exception
    {
        return device(user, id, "iPhone");
    }

    /** As device(user, id), of the given type (the user agent is the type and "/1.0"). */
    private static EasClient device(String user, String id, String type) throws Exception
    {
        EasClient device = new EasClient(server.httpBase(), user, user + "-pw", id, type);
        device.provision();
        Document d = EasClient.newDoc("FolderHierarchy:", "FolderSync");
        EasClient.add(d.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        for (int i = 0; i < 30 && 200 != device.post("FolderSync", d).status; i++)
            Thread.sleep(1000);
        return device;
    }

    private static String data(String path) throws Exception
    {
        return Files.readString(new File(server.dataDir(), path).toPath(), StandardCharsets.UTF_8);
    }

    /** A Sync of one collection with the options a device sends; commands (Add elements) may be null. */
    private static Document sync(String collectionId, String key)
    {
        Document d = EasClient.newDoc(SYNC, "Sync");
        Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", SYNC), "Collection", SYNC);
        EasClient.add(col, "SyncKey", SYNC, key);
        EasClient.add(col, "CollectionId", SYNC, collectionId);
        if (!"0".equals(key))
            EasClient.add(col, "GetChanges", SYNC);
        Element options = EasClient.add(col, "Options", SYNC);
        if (!CONTACTS.equals(collectionId))
            EasClient.add(options, "FilterType", SYNC, "0");
        EasClient.add(EasClient.add(options, "BodyPreference", "AirSyncBase:"), "Type", "AirSyncBase:", "1");
        return d;
    }

    /**
     * Syncs a collection (from sync key 0 the first time) until it got an Add or Change of an item
     * whose element at the path has the text, at most 60 seconds; returns the latest such item (its
     * ServerId and ApplicationData), or null.
     */
    private static Element syncUntil(EasClient device, String collectionId, String path, String text) throws Exception
    {
        String name = device.deviceId + '/' + collectionId;
        List<Element> items = received.computeIfAbsent(name, n -> new ArrayList<Element>());
        long end = System.currentTimeMillis() + 60000L;
        while (true) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Element e = EasClient.find(items.get(i), "ApplicationData/" + path);
                if (null != e && text.equals(e.getTextContent()))
                    return items.get(i);
            }
            if (System.currentTimeMillis() > end)
                return null;
            String key = keys.getOrDefault(name, "0");
            EasClient.Response r = device.post("Sync", sync(collectionId, key));
            if (null != r.doc && null != r.text("Collections/Collection/SyncKey")) {
                keys.put(name, r.text("Collections/Collection/SyncKey"));
                for (String kind : new String[] { "Add", "Change" })
                    items.addAll(EasClient.findAll(r.doc, "Collections/Collection/Commands/" + kind));
            }
            if (null == r.doc || !"0".equals(key))
                Thread.sleep(1000);
        }
    }

    private static String text(Element parent, String path)
    {
        Element e = EasClient.find(parent, path);
        return (null == e) ? null : e.getTextContent();
    }

    private static Document meetingResponse(String userResponse, String requestId)
    {
        Document d = EasClient.newDoc(MR, "MeetingResponse");
        Element request = EasClient.add(d.getDocumentElement(), "Request", MR);
        EasClient.add(request, "UserResponse", MR, userResponse);
        EasClient.add(request, "CollectionId", MR, INBOX);
        EasClient.add(request, "RequestId", MR, requestId);
        return d;
    }

    private static NoteItem item(String name, String type, Object... values)
    {
        NoteItem i = new NoteItem(name, type);
        for (Object v : values)
            i.values.add(v);
        return i;
    }

    /** The ActiveSync DayOfWeek bit (Sunday 1, Monday 2, Tuesday 4, ...) of a date of the example data, moved. */
    private static String dayOfWeek(String date)
    {
        return Integer.toString(1 << (LocalDate.parse(moved(date)).getDayOfWeek().getValue() % 7));
    }

    @Test
    @Order(1)
    void calendarSingleAndRepeatingEvents() throws Exception
    {
        Element dentist = syncUntil(alice, CALENDAR, "Subject", "Dentist");
        assertNotNull(dentist);
        assertEquals(moved("20261215T150000Z"), text(dentist, "ApplicationData/StartTime"));
        assertEquals(moved("20261215T160000Z"), text(dentist, "ApplicationData/EndTime"));
        assertEquals("Main Street 12", text(dentist, "ApplicationData/Location"));
        assertNull(EasClient.find(dentist, "ApplicationData/Recurrence"));

        Element weekly = syncUntil(alice, CALENDAR, "Subject", "Weekly team meeting");
        assertNotNull(weekly);
        assertEquals("1", text(weekly, "ApplicationData/MeetingStatus"));
        assertEquals("bob@example.com", text(weekly, "ApplicationData/Attendees/Attendee/Email"));
        assertEquals("1", text(weekly, "ApplicationData/Recurrence/Type")); // weekly
        assertEquals("1", text(weekly, "ApplicationData/Recurrence/Interval"));
        assertEquals(dayOfWeek("2026-12-14"), text(weekly, "ApplicationData/Recurrence/DayOfWeek"));
        assertEquals(moved("20261228T090000Z"), text(weekly, "ApplicationData/Recurrence/Until"));
    }

    /** A repeating entry with one instance moved goes to the device as its rule plus an exception for that instance. */
    @Test
    @Order(2)
    void movedInstanceOfARepeatingEventIsAnException() throws Exception
    {
        Note yoga = new Note();
        yoga.unid = Nsf.newUnid();
        yoga.created = yoga.modified = System.currentTimeMillis();
        yoga.items.add(item("Form", "TEXT", "Appointment"));
        yoga.items.add(item("ApptUNID", "TEXT", yoga.unid));
        yoga.items.add(item("AppointmentType", "TEXT", "0"));
        yoga.items.add(item("Subject", "TEXT", "Yoga"));
        yoga.items.add(item("Repeats", "TEXT", "1"));
        yoga.items.add(item("Chair", "NAMES", "CN=Alice Smith/O=example"));
        yoga.items.add(item("RepeatInstanceDates", "DATETIMES", Stamp.parse(moved("2026-12-15T18:00:00Z")),
            Stamp.parse(moved("2026-12-22T18:00:00Z")), Stamp.parse(moved("2026-12-29T18:00:00Z"))));
        Object[] starts = { Stamp.parse(moved("2026-12-15T18:00:00Z")), Stamp.parse(moved("2026-12-22T19:00:00Z")),
            Stamp.parse(moved("2026-12-29T18:00:00Z")) };
        yoga.items.add(item("StartDateTime", "DATETIMES", starts));
        yoga.items.add(item("CalendarDateTime", "DATETIMES", starts));
        yoga.items.add(item("EndDateTime", "DATETIMES", Stamp.parse(moved("2026-12-15T19:00:00Z")),
            Stamp.parse(moved("2026-12-22T20:00:00Z")), Stamp.parse(moved("2026-12-29T19:00:00Z"))));
        Nsf.of(new File(server.dataDir(), "mail/alice.nsf")).save(yoga);

        Element added = syncUntil(alice, CALENDAR, "Subject", "Yoga");
        assertNotNull(added);
        assertEquals(moved("20261215T180000Z"), text(added, "ApplicationData/StartTime"));
        assertEquals(dayOfWeek("2026-12-15"), text(added, "ApplicationData/Recurrence/DayOfWeek"));
        assertEquals(1, EasClient.findAll(added, "ApplicationData/Exceptions/Exception").size());
        assertEquals(moved("20261222T180000Z"), text(added, "ApplicationData/Exceptions/Exception/ExceptionStartTime"));
        assertEquals(moved("20261222T190000Z"), text(added, "ApplicationData/Exceptions/Exception/StartTime"));
        assertEquals(moved("20261222T200000Z"), text(added, "ApplicationData/Exceptions/Exception/EndTime"));
    }

    @Test
    @Order(3)
    void bobAcceptsTheWeeklyMeeting() throws Exception
    {
        assertNotNull(syncUntil(bob, CALENDAR, "Subject", "Conference day"));
        Element invitation = syncUntil(bob, INBOX, "MessageClass", "IPM.Schedule.Meeting.Request");
        assertNotNull(invitation);
        assertEquals("1", text(invitation, "ApplicationData/MeetingRequest/Recurrences/Recurrence/Type"));

        EasClient.Response r = bob.post("MeetingResponse", meetingResponse("1", text(invitation, "ServerId")));
        assertEquals(200, r.status);
        assertEquals("1", r.text("Result/Status"));
        String calendarId = r.text("Result/CalendarId");
        assertNotNull(calendarId);

        // Bob's calendar has the meeting under its universal id; Alice is sent the acceptance.
        String bobs = data("mail/bob.nsf");
        assertTrue(bobs.matches("(?s).*\ndocument 6A11000000000000000000000000D002\n(  [^\n]*\n)*?  item Form TEXT Appointment\n.*"), bobs);
        assertTrue(data("mail.box").matches("(?s).*  item NoticeType TEXT A\n(  [^\n]*\n)*?  item SendTo TEXT CN=Alice Smith/O=example\n.*"));
        // The calendar sync then changes the item the device was told of.
        Element meeting = syncUntil(bob, CALENDAR, "Subject", "Invitation: Weekly team meeting");
        assertNotNull(meeting);
        assertEquals(calendarId, text(meeting, "ServerId"));
        assertEquals("Change", meeting.getLocalName());
    }

    /** A meeting Alice makes on her device keeps the attendee's address as typed, plus sign and all, in her calendar and the invitation, and its start in her zone. */
    @Test
    @Order(4)
    void meetingFromTheDeviceKeepsAPlusInTheAttendeeAddress() throws Exception
    {
        // An iPhone (Apple user agent) on protocol 16.1: its meetings go to the mail file as iCalendar.
        EasClient iphone = device("alice", "PimAlice16", "Apple-iPhone");
        iphone.protocolVersion = "16.1";
        assertNotNull(syncUntil(iphone, CALENDAR, "Subject", "Dentist"));
        Document d = sync(CALENDAR, keys.get(iphone.deviceId + '/' + CALENDAR));
        Element add = EasClient.add(EasClient.add(EasClient.find(d, "Collections/Collection"), "Commands", SYNC), "Add", SYNC);
        EasClient.add(add, "ClientId", SYNC, "meeting-1");
        Element appData = EasClient.add(add, "ApplicationData", SYNC);
        // At 10:00 in Berlin: the zone as a TIME_ZONE_INFORMATION (bias -60; standard time from the last
        // Sunday of October 03:00, daylight time, 60 minutes on, from the last Sunday of March 02:00).
        ByteBuffer berlin = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN).putInt(0, -60).putInt(168, -60);
        berlin.put(4, "W. Europe Standard Time".getBytes(StandardCharsets.UTF_16LE)).putShort(70, (short) 10).putShort(74, (short) 5).putShort(76, (short) 3);
        berlin.put(88, "W. Europe Daylight Time".getBytes(StandardCharsets.UTF_16LE)).putShort(154, (short) 3).putShort(158, (short) 5).putShort(160, (short) 2);
        EasClient.add(appData, "TimeZone", CAL, Base64.getEncoder().encodeToString(berlin.array()));
        EasClient.add(appData, "DtStamp", CAL, moved("20261212T090000Z"));
        EasClient.add(appData, "StartTime", CAL, moved("20261217T090000Z"));
        EasClient.add(appData, "EndTime", CAL, moved("20261217T100000Z"));
        EasClient.add(appData, "Subject", CAL, "Ops review");
        EasClient.add(appData, "MeetingStatus", CAL, "1");
        Element carol = EasClient.add(EasClient.add(appData, "Attendees", CAL), "Attendee", CAL);
        EasClient.add(carol, "Email", CAL, "carol+ops@partner.example");
        EasClient.add(carol, "Name", CAL, "Carol White");
        EasClient.add(carol, "AttendeeType", CAL, "1");
        EasClient.Response r = iphone.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Add/Status"));

        String alices = data("mail/alice.nsf");
        assertTrue(alices.matches("(?s).*  item Subject TEXT Ops review\n(  [^\n]*\n)*?  item RequiredAttendees NAMES carol\\+ops@partner\\.example\n.*"), alices);
        String start = moved("2026-12-17T09:00:00Z");
        assertTrue(alices.matches("(?s).*  item Subject TEXT Ops review\n(  [^\n]*\n)*?  item StartDateTime DATETIMES " + start + "\n.*"), alices);
        String box = data("mail.box");
        assertTrue(box.matches("(?s).*  item NoticeType TEXT I\n(  [^\n]*\n)*?  item Subject TEXT Ops review\n(  [^\n]*\n)*?  item SendTo TEXT carol\\+ops@partner\\.example\n.*"), box);
    }

    @Test
    @Order(5)
    void meetingResponseToNoInvitationIsInvalid() throws Exception
    {
        EasClient.Response r = bob.post("MeetingResponse", meetingResponse("1", "no-such-request"));
        assertEquals("2", r.text("Result/Status"));
        assertNull(r.text("Result/CalendarId"));
    }

    @Test
    @Order(6)
    void contactsBothWaysAndToDos() throws Exception
    {
        Element dave = syncUntil(bob, CONTACTS, "LastName", "Brown");
        assertNotNull(dave);
        assertEquals("Dave", text(dave, "ApplicationData/FirstName"));
        assertEquals("dave.brown@supplier.example", text(dave, "ApplicationData/Email1Address"));
        assertEquals("Supplier Inc", text(dave, "ApplicationData/CompanyName"));
        assertEquals("+1 555 0301", text(dave, "ApplicationData/BusinessPhoneNumber"));

        // A contact made on the device lands in the mail file.
        Document d = sync(CONTACTS, keys.get(bob.deviceId + '/' + CONTACTS));
        Element add = EasClient.add(EasClient.add(EasClient.find(d, "Collections/Collection"), "Commands", SYNC), "Add", SYNC);
        EasClient.add(add, "ClientId", SYNC, "new-1");
        Element appData = EasClient.add(add, "ApplicationData", SYNC);
        EasClient.add(appData, "Email1Address", "Contacts:", "erin@example.org");
        EasClient.add(appData, "FirstName", "Contacts:", "Erin");
        EasClient.add(appData, "LastName", "Contacts:", "Green");
        EasClient.add(appData, "CompanyName", "Contacts:", "Green Ltd");
        EasClient.Response r = bob.post("Sync", d);
        assertEquals("1", r.text("Collections/Collection/Responses/Add/Status"));
        String bobs = data("mail/bob.nsf");
        assertTrue(bobs.contains("  item FullName TEXT Erin Green\n"), bobs);
        assertTrue(bobs.contains("  item MailAddress TEXT erin@example.org\n"));
        assertTrue(bobs.contains("  item CompanyName TEXT Green Ltd\n"));

        // The to-do collection syncs (the server keeps its sync key).
        r = bob.post("Sync", sync(TASKS, "0"));
        assertEquals("1", r.text("Collections/Collection/Status"));
        String taskKey = r.text("Collections/Collection/SyncKey");
        assertFalse(null == taskKey || "0".equals(taskKey));
        r = bob.post("Sync", sync(TASKS, taskKey));
        assertTrue(null == r.doc || "1".equals(r.text("Collections/Collection/Status")));
    }

    /**
     * A weekly series made on the device, one instance deleted and one moved (named by ExceptionStartTime
     * on 14.1, by AirSyncBase:InstanceId on 16.1): the device keeps it under its ServerId (no Delete and no
     * copy come back), and Alice's mail file has the series with the instances' dates in its child document.
     */
    @Test
    @Order(7)
    void seriesFromTheDeviceStaysOnItWithItsInstances() throws Exception
    {
        for (String protocol : new String[] { "14.1", "16.1" })
        {
            String[] instance = "14.1".equals(protocol) ? new String[] { "ExceptionStartTime", CAL } : new String[] { "InstanceId", "AirSyncBase:" };
            String subject = "Standup " + protocol;
            EasClient phone = device("alice", "PimSeries" + protocol.replace(".", ""));
            phone.protocolVersion = protocol;
            assertNotNull(syncUntil(phone, CALENDAR, "Subject", "Dentist"));
            String key = keys.get(phone.deviceId + '/' + CALENDAR);
            Document d = sync(CALENDAR, key);
            Element add = EasClient.add(EasClient.add(EasClient.find(d, "Collections/Collection"), "Commands", SYNC), "Add", SYNC);
            EasClient.add(add, "ClientId", SYNC, "standup-1");
            Element appData = EasClient.add(add, "ApplicationData", SYNC);
            EasClient.add(appData, "TimeZone", CAL, UTC_PLUS_1);
            EasClient.add(appData, "StartTime", CAL, moved("20261217T140000Z"));
            EasClient.add(appData, "EndTime", CAL, moved("20261217T141500Z"));
            EasClient.add(appData, "Subject", CAL, subject);
            Element rule = EasClient.add(appData, "Recurrence", CAL);
            EasClient.add(rule, "Type", CAL, "1");
            EasClient.add(rule, "Occurrences", CAL, "4");
            EasClient.add(rule, "Interval", CAL, "1");
            EasClient.add(rule, "DayOfWeek", CAL, dayOfWeek("2026-12-17"));
            Element exceptions = EasClient.add(appData, "Exceptions", CAL);
            Element deleted = EasClient.add(exceptions, "Exception", CAL);
            EasClient.add(deleted, "Deleted", CAL, "1");
            EasClient.add(deleted, instance[0], instance[1], moved("20261224T140000Z"));
            Element later = EasClient.add(exceptions, "Exception", CAL);
            EasClient.add(later, instance[0], instance[1], moved("20261231T140000Z"));
            EasClient.add(later, "StartTime", CAL, moved("20261231T150000Z"));
            EasClient.add(later, "EndTime", CAL, moved("20261231T151500Z"));
            EasClient.Response r = phone.post("Sync", d);
            assertEquals("1", r.text("Collections/Collection/Responses/Add/Status"));
            String serverId = r.text("Collections/Collection/Responses/Add/ServerId");

            // Once Alice's other device has the series, the server has read it back: the phone is sent no Delete of it and no copy.
            Element other = syncUntil(alice, CALENDAR, "Subject", subject);
            assertNotNull(other);
            assertEquals(moved("20261217T140000Z"), text(other, "ApplicationData/StartTime"));
            assertNotNull(EasClient.find(other, "ApplicationData/Recurrence"));
            List<String> back = new ArrayList<String>();
            for (int i = 0; ; i++) {
                if (null != r.doc) {
                    key = r.text("Collections/Collection/SyncKey");
                    for (String kind : new String[] { "Delete", "Add" })
                        for (Element e : EasClient.findAll(r.doc, "Collections/Collection/Commands/" + kind))
                            back.add(kind + ' ' + text(e, "ServerId"));
                }
                if (3 == i)
                    break;
                Thread.sleep(1000);
                r = phone.post("Sync", sync(CALENDAR, key));
            }
            assertEquals(List.of(), back, "sent back to the " + protocol + " device that made " + serverId);

            // The child of the series: the moved instance on its own date, the deleted one gone.
            List<Note> child = Nsf.of(new File(server.dataDir(), "mail/alice.nsf")).select(n -> null != n.parentUnid && subject.equals(n.text("Subject")));
            assertEquals(1, child.size());
            assertEquals(List.of(Stamp.parse(moved("2026-12-17T14:00:00Z")), Stamp.parse(moved("2026-12-31T15:00:00Z")),
                Stamp.parse(moved("2027-01-07T14:00:00Z"))), child.get(0).item("CalendarDateTime").values, protocol);
            assertEquals(List.of(Stamp.parse(moved("2026-12-17T14:00:00Z")), Stamp.parse(moved("2026-12-31T14:00:00Z")),
                Stamp.parse(moved("2027-01-07T14:00:00Z"))), child.get(0).item("RepeatInstanceDates").values, protocol);
        }
    }
}
