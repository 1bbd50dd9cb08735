/*
 * Writes a small user XML file into a temporary directory, loads it into the test user manager,
 * and checks password authentication, user lookup and the preferences handed to the sync task.
 * Preference lookups run between a listener store startup and a shutdown in a finally block, so
 * the store is stopped even when an assertion fails. A user without DEVICE_PREFERENCE or
 * USER_PREFERENCE sections of its own is expected to get those of DEFAULTPREF. A file with no
 * DEFAULTPREF leaves both null.
 */
package com.pelrara.sync.caf.auth.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.push.ListenerStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test authentication back end (user and preference accessor) on a Users2.xml: users without
 * their own sections take the DEFAULTPREF ones.
 */
class FakeUserManager2Test {

    @Test
    void usersAndPreferencesFromUsers2Xml(@TempDir Path dir) throws Exception {
        // Only the second user has a device section of its own: it names a device and overrides
        // the default email filter value 7 with 3. The first user relies entirely on DEFAULTPREF.
        Path xml = Files.writeString(dir.resolve("Users2.xml"), String.join("\n",
                "<USERS>",
                " <DEFAULTPREF>",
                "  <DEVICE_PREFERENCE><PREFERENCE KEY=\"!sync_SyncFilterEMail\" VALUE=\"7\"/></DEVICE_PREFERENCE>",
                "  <USER_PREFERENCE><PREFERENCE KEY=\"MailFile\" VALUE=\"mail/default.nsf\"/></USER_PREFERENCE>",
                " </DEFAULTPREF>",
                " <USER USER_ID=\"alice\" PASSWORD=\"alice-pw\"/>",
                " <USER USER_ID=\"bob\" PASSWORD=\"bob-pw\">",
                "  <DEVICE_PREFERENCE><PREFERENCE KEY=\"devID\" VALUE=\"phone1\"/>"
                        + "<PREFERENCE KEY=\"!sync_SyncFilterEMail\" VALUE=\"3\"/></DEVICE_PREFERENCE>",
                " </USER>",
                "</USERS>"));
        FakeUserManager2 users = new FakeUserManager2(xml.toString());

        assertNotNull(users.authenticate("alice", "alice-pw", null));
        assertNull(users.authenticate("alice", "wrong", null));
        assertFalse(users.isValidUser("carol"));
        // The XML gives this user no mail path, so the expected path is one the manager builds
        // itself from the user ID.
        assertEquals("mail/bob.nsf", users.lookupUser("bob", null).getPath());

        // the sync task has the listener store running when it asks for preferences
        ListenerStore.getInstance().startup(false);
        try {
            NTSPreferences alice = users.getNTSPreferences(login("alice", "phone9"), true);
            // The first user has no device section, so the lookup for any device ID, here phone9,
            // falls back to the DEFAULTPREF value 7.
            assertEquals("7", alice.getDevicePreference("phone9").get("!sync_SyncFilterEMail"));
            assertEquals("mail/default.nsf", alice.getUserPreference().get("MailFile"));
            // The value is 5 because the login helper passes 5 as the second ValidateLoginInfo
            // argument.
            assertEquals("5", alice.getUserPreference().get("_userAccountID"));
            NTSPreferences bob = users.getNTSPreferences(login("bob", "phone1"), true);
            assertEquals("3", bob.getDevicePreference("phone1").get("!sync_SyncFilterEMail"));
        } finally {
            ListenerStore.getInstance().shutdown(0);
        }
    }

    @Test
    void userWithoutPreferences(@TempDir Path dir) throws Exception {
        Path xml = Files.writeString(dir.resolve("Users2.xml"), "<USERS><USER USER_ID=\"carol\" PASSWORD=\"carol-pw\"/></USERS>");
        FakeUserManager2 users = new FakeUserManager2(xml.toString());

        assertNotNull(users.authenticate("carol", "carol-pw", null));
        ListenerStore.getInstance().startup(false);
        try {
            NTSPreferences carol = users.getNTSPreferences(login("carol", "phone1"), true);
            // The file has no DEFAULTPREF, so there is nothing to fall back on and both lookups
            // are expected to give null.
            assertNull(carol.getDevicePreference("phone1"));
            assertNull(carol.getUserPreference());
        } finally {
            ListenerStore.getInstance().shutdown(0);
        }
    }

    /**
     * Only the user name, the number 5 and the device ID are set; every other argument stays null.
     */
    private static ValidateLoginInfo login(String user, String device) {
        return new ValidateLoginInfo(user, 5, null, device, null, null, null, null, null, null);
    }
}
