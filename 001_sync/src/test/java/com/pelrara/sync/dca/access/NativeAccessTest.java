/*
 * Tests the native access layer and the resync queue. The first test copies an example data
 * directory into a temporary folder and points the domino.data property at it. It then starts
 * native access through Dispatch, looks up a user, validates it and lists modified documents into
 * a container. A finally block shuts native access down and restores the property. The second test
 * has four threads each queue 50000 resync entries for one database, then reads the private resync
 * map by reflection and counts them.
 */
package com.pelrara.sync.dca.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.DominoDBInfo;

/**
 * The native library (stubs/travelerca) is loaded and started, finds a user of the example data
 * directory, validates his mail file and lists its mail.
 */
class NativeAccessTest
{
    static {
        // where NativeAccess.startup loads libtravelerca.so from (NTS_DIR_TRAVELER_BINARY)
        if (null == System.getProperty("server.binary.dir")) {
            // The property is set only when absent, so a path given on the command line wins. The
            // static block runs before any test method, and so before startup looks for the
            // library.
            System.setProperty("server.binary.dir", Paths.get("..", "stubs", "travelerca", "target").toAbsolutePath().normalize().toString());
        }
    }

    @TempDir
    Path data;

    @Test
    void startsFindsAUserValidatesAndListsHisMail() throws Exception
    {
        Path example = Paths.get("..", "stubs", "domino", "data");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk yields each directory before its contents, so a directory is created
            // before any file inside it is copied there.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(example.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        // setProperty returns the previous value, which is kept so the finally block can restore
        // or clear it.
        String before = System.setProperty("domino.data", data.toString());
        try {
            Dispatch.startupNativeAccess(false);
            NativeAccess na = Dispatch.getNativeAccess();
            assertTrue(na.isInitialized());

            DominoDBInfo dbInfo = new DominoDBInfo();
            // Each native call here is expected to return 0. lookupUser fills dbInfo with the
            // common name, server and mail path that the later calls take from it.
            assertEquals(0, na.lookupUser("alice", false, dbInfo, false, false, false, "Test"));
            assertEquals("CN=Alice Smith/O=example", dbInfo.getLoginUserCN());
            assertEquals("mail/alice.nsf", dbInfo.getPath());
            assertEquals(0, na.validateUser(dbInfo, new StringBuilder(), new StringBuilder()));

            ModDocContainer mdc = new ModDocContainer(null, new ContentStore(new CAFSession()), 0L, true, -26, 0L, false);
            assertEquals(0, na.getModifiedDocList(mdc, dbInfo.getServer(), dbInfo.getPath(), dbInfo.getTravelerUser(), 0L, -26, true, false));
            assertTrue(mdc.isFinished());
            List<Object> subjects = new ArrayList<Object>();
            for (ModDocInfo mdi : mdc.getModDocList()) {
                // Collects the mapping under -242 from each listed document. The example data is
                // expected to give four documents, one of them holding the text checked below.
                subjects.add(mdi.getFieldMappings().get(-242));
            }
            assertEquals(4, subjects.size());
            assertTrue(subjects.contains("Quarterly figures"));
        } finally {
            Dispatch.shutdownNativeAccess(0);
            if (null == before) {
                System.clearProperty("domino.data");
            } else {
                System.setProperty("domino.data", before);
            }
        }
    }

    /** Documents queued for resync of one database from several threads are all kept, as the queue's lock promises. */
    @Test
    void resyncFromSeveralThreadsKeepsEveryDocument() throws Exception
    {
        SyncObjStore store = new SyncObjStore(new CAFSession());
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            // Each thread gets its own prefix, so all 4 x 50000 = 200000 document IDs are distinct
            // and a shortfall can't come from duplicate IDs.
            String prefix = "T" + t + "-";
            threads.add(new Thread(() -> {
                for (int i = 0; i < 50000; i++)
                    store.resync("server", "mail/alice.nsf", prefix + i);
            }));
        }
        for (Thread t : threads)
            t.start();
        for (Thread t : threads)
            t.join();
        // resynclist is private, so reflection reads it. Its key joins the server and the database
        // path with a colon.
        Field field = SyncObjStore.class.getDeclaredField("resynclist");
        field.setAccessible(true);
        // 4 threads x 50000 calls = 200000 entries expected under the one key.
        assertEquals(200000, ((List<?>) ((Map<?, ?>) field.get(store)).get("server:mail/alice.nsf")).size());
    }
}
