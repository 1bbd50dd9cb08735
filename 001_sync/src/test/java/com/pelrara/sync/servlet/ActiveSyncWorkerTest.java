package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.push.ChangeFlags;

/**
 * GetItemEstimate reports the changes the push server holds for a collection; a Companion
 * retrieve of a mail that an ActiveSync device holds.
 */
class ActiveSyncWorkerTest
{
    @Test
    void estimateIsTheFolderCountElseOnePerKindOfChange()
    {
        ChangeFlags cf = new ChangeFlags();
        Map<String, Integer> mailCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
        mailCounts.put(ActiveSyncConstants.COLLECTIONID_MAIL_INBOX, 7);
        cf.perAppPerFolderCounts.put((byte) 1, mailCounts);
        cf.mail = 0x03;
        cf.calendar = 0x05; // adds and deletes, no counts kept

        assertEquals(7, ActiveSyncWorker.getEstimate(cf, ActiveSyncConstants.COLLECTIONID_MAIL_INBOX));
        assertEquals(2, ActiveSyncWorker.getEstimate(cf, ActiveSyncConstants.COLLECTIONID_CALENDAR));
        assertEquals(0, ActiveSyncWorker.getEstimate(cf, ActiveSyncConstants.COLLECTIONID_CONTACTS));
        assertEquals(0, ActiveSyncWorker.getEstimate(null, ActiveSyncConstants.COLLECTIONID_TASKS));
    }

    /**
     * A Companion client older than NTS_COMPANION_MINIMUM_VERSION (9.0) that retrieves a mail gets
     * the update note for a body, and error 35 leaves the mail's subject and senders out.
     */
    @Test
    void backLevelCompanionRetrieveLeavesOutTheFilteredFields() throws Exception
    {
        try (ServerFixture server = ServerFixture.start()) {
            Files.writeString(new File(server.dataDir(), "notes.ini").toPath(), "NTS_AIS_ENABLED=false\n", StandardCharsets.UTF_8,
                StandardOpenOption.APPEND);
            assertTrue(server.loadTraveler().contains("HTTP Server: Started"));
            EasClient device = new EasClient(server.httpBase(), "alice", "alice-pw", "EasCompanion01", "Android");
            device.provision();
            assertEquals("1", device.firstFolderSync().text("Status"));
            String lunch = null;
            String key = "0";
            for (long end = System.currentTimeMillis() + 90000; null == lunch && System.currentTimeMillis() < end;) {
                Document d = EasClient.newDoc("AirSync:", "Sync");
                Element col = EasClient.add(EasClient.add(d.getDocumentElement(), "Collections", "AirSync:"), "Collection", "AirSync:");
                EasClient.add(col, "SyncKey", "AirSync:", key);
                EasClient.add(col, "CollectionId", "AirSync:", "4");
                if (!"0".equals(key)) {
                    EasClient.add(col, "GetChanges", "AirSync:");
                    EasClient.add(EasClient.add(EasClient.add(col, "Options", "AirSync:"), "BodyPreference", "AirSyncBase:"), "Type",
                        "AirSyncBase:", "1");
                }
                EasClient.Response r = device.post("Sync", d);
                if (null == r.doc) {
                    Thread.sleep(1000);
                    continue;
                }
                key = r.text("Collections/Collection/SyncKey");
                for (Element add : EasClient.findAll(r.doc, "Collections/Collection/Commands/Add"))
                    if ("Lunch on Friday?".equals(EasClient.find(add, "ApplicationData/Subject").getTextContent()))
                        lunch = EasClient.find(add, "ServerId").getTextContent();
            }
            assertNotNull(lunch);

            TravelerClient companion = new TravelerClient(server.httpBase(), "alice", "alice-pw", "TravelerCompanion/1.0");
            HttpResponse<String> r = companion.get("action=retrieveEncrypted&deviceId=EasCompanion01&filename=" + lunch);
            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("Update the client on this device to version 9.0"), r.body());
            assertFalse(r.body().contains("Lunch on Friday?"), r.body());
        }
    }
}
