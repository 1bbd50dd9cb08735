package com.pelrara.sync.admin.addin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.servlet.EasClient;

/**
 * Jobs 2 (show, dump, mailreplicas, namelookup) and 3 (stopsync, clearanchors, setlastsync,
 * markoutofdate, primesync, cleanupuser, deleteprofile, delete, removedeletestubs, admindata), typed at
 * the console for users whose devices registered over ActiveSync (Alice: one, Bob: two).
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class UserCommandsTest {
    /**
     * One server serves every test in the class. userAndDeviceData deletes both of Bob's devices,
     * and the other tests use Bob only for namelookup.
     */
    private static ServerFixture server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.start();
        String out = server.loadTraveler();
        assertTrue(out.contains("HTTP Server: Started"), out);
        // Bob gets two devices so that deleting ApplBOB2 can be checked to leave ApplBOB1 listed,
        // before "delete *" removes the rest.
        register("alice", "ApplALICE1");
        register("bob", "ApplBOB1");
        register("bob", "ApplBOB2");
    }

    @AfterAll
    static void stop() {
        // Null when ServerFixture.start failed before the assignment.
        if (null != server) {
            server.close();
        }
    }

    /**
     * Provision and a first FolderSync: the device is registered and the user's data synced once. An
     * initial FolderSync that finds no folder changes yet (the user's prime sync still running) is
     * answered 503 with a text body (no WBXML answer): it is then sent again, as a device does.
     */
    private static void register(String user, String deviceId) throws Exception {
        EasClient device = new EasClient(server.httpBase(), user, user + "-pw", deviceId, "iPhone");
        device.provision();
        assertTrue(null != device.firstFolderSync().doc, "no FolderSync answer for " + deviceId);
    }

    private static String tell(String command, String pattern) throws Exception {
        // The pattern is a regular expression the command's output has to match.
        return server.command("tell traveler " + command, pattern, 60);
    }

    /** Types the command and waits for the text in its output (an IOException holding the output when it does not come). */
    private static String expect(String command, String text) throws Exception {
        // Quoted so that dots, brackets and parentheses in message text, such as
        // "[CN=server1/O=example, mail/alice.nsf]", match literally.
        return tell(command, Pattern.quote(text));
    }

    @Test
    void inspection() throws Exception {
        // "." does not match a line break, so "(.|\n)*" spans the lines of the device block.
        // Ending at the Pending changes line waits until the whole block has been written.
        String show = tell("show alice", "Device ID: ApplALICE1(.|\\n)*Pending changes: .*\\n");
        assertTrue(show.contains("User name: CN=Alice Smith/O=example") && show.contains("Home mail file: mail/alice.nsf"), show);
        assertTrue(show.contains("The replica [CN=server1/O=example, mail/alice.nsf] is reachable."), show);

        expect("dump alice", "for user CN=Alice Smith/O=example wrote the file");
        // The dump file name starts with the user's name, with "+" for the space. Exactly one is
        // expected because this class dumps Alice only once.
        File[] dumps = new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs/dumps").listFiles((dir, name) -> name.startsWith("Alice+Smith."));
        assertEquals(1, dumps.length);
        String dump = Files.readString(dumps[0].toPath());
        assertTrue(dump.contains("Device ID: ApplALICE1") && dump.contains("----- GUIDMAP Table"), dump);

        expect("mailreplicas show alice", "Mail replicas: [CN=server1/O=example, mail/alice.nsf]");
        tell("namelookup corporate bob", "InternetAddress=bob@example\\.com[\\s\\S]*results structure - END");
        tell("namelookup corporate Smith", "InternetAddress=alice@example\\.com[\\s\\S]*results structure - END");
    }

    @Test
    void inspectionRules() throws Exception {
        expect("show nobody", "The command show nobody failed: the user nobody was not found.");
        String out = expect("show", "User <user> - ");
        assertTrue(out.contains("The command show is missing parameters."), out);
        expect("namelookup bogus alice", "NameLookup <Address | Corporate> <name>");
        expect("mailreplicas", "Verify <user>");
    }

    @Test
    void userAndDeviceData() throws Exception {
        tell("primesync bob", "Device ApplBOB1(.|\\n)*Device ApplBOB2(.|\\n)*Devicepreference.*\\n");
        // Either message is accepted, because whether anything is left to clean depends on what
        // the prime sync left behind.
        tell("cleanupuser bob", "(Cleaned up .*|Nothing to clean up for) user CN=Bob Jones/O=example\\.");
        expect("stopsync ApplBOB1 bob", "completed for device ApplBOB1 of user CN=Bob Jones/O=example.");
        expect("clearanchors * bob", "completed for user CN=Bob Jones/O=example.");
        // The last sync times only move back: a later date then finds nothing to reset.
        expect("setlastsync 1/2/20 bob", "were reset to Thu Jan 02 00:00:00");
        expect("setlastsync 1/3/20 bob", "No last sync time was reset for user CN=Bob Jones/O=example.");
        expect("markoutofdate 6B22000000000000000000000000E001 * bob", "1 records were marked out of date");

        // deleteprofile and delete remove the device's profile documents (leaving deletion stubs).
        expect("deleteprofile ApplBOB2 bob", "completed for device ApplBOB2");
        expect("delete ApplBOB2 bob", "completed for device ApplBOB2");
        File mail = new File(server.dataDir(), "mail/bob.nsf");
        // The fixture's mail file is read as text. The profile line must be gone.
        assertFalse(Files.readString(mail.toPath()).contains("profile devprofile ApplBOB2"));
        String out = tell("show bob", "Device ID: ApplBOB1(.|\\n)*Pending changes: .*\\n");
        assertFalse(out.contains("ApplBOB2"), out);
        expect("delete * bob", "completed for device");
        expect("show bob", "No device information was found for user CN=Bob Jones/O=example.");
        // "[1-9]\d*" requires at least one stub, left by the deletes above.
        tell("removedeletestubs bob", "Removal of [1-9]\\d* delete stubs in mail/bob.nsf[\\s\\S]*The command removedeletestubs bob completed\\.");
        assertFalse(Files.readString(mail.toPath()).contains("\n  stub"));

        // admindata: a test user with a device; deleting it twice finds nothing the second time.
        tell("admindata add 1 1 -v -d tdev -u tuser", "Adding device tdev1[\\s\\S]*Finished Processing 1 in");
        // With a null pattern, no text is awaited. The second delete must then report that nothing
        // is found.
        tell("admindata delete * tuser1", null);
        // "add 1 1" with the prefixes tdev and tuser numbers the names, so the user is tuser1 (the
        // device is tdev1).
        expect("admindata delete * tuser1", "No devices found for user tuser1");
    }

    @Test
    void userAndDeviceDataRules() throws Exception {
        expect("delete bob", "Delete <deviceID | *> <user>");
        expect("stopsync NoDevice alice", "No device with the ID NoDevice was found for user CN=Alice Smith/O=example.");
        expect("deleteprofile NoDevice alice", "Profile for device NoDevice does not exist");
        String out = expect("setlastsync alice", "SetLastSync <date>");
        assertTrue(out.contains("missing parameters"), out);
        expect("setlastsync 1/2/20 nobody", "the user nobody was not found");
        // Differs from the ID that userAndDeviceData marks, so no record is found.
        expect("markoutofdate 6B22000000000000000000000000FFFF * alice", "was not found by the command");
        tell("admindata frob", "Unrecognized Operation: frob[\\s\\S]*AdminData add \\| update <first> <count> \\| all");
    }
}
