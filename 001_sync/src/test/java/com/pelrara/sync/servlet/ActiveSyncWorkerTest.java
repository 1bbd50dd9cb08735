package com.pelrara.sync.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelrara.sync.push.ChangeFlags;

/**
 * GetItemEstimate reports the changes the push server holds for a collection.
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
}
