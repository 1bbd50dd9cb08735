package com.pelrara.sync.admin.addin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelrara.sync.ServerFixture;
import com.pelrara.sync.servlet.EasClient;

/**
 * Jobs 6 (sync debugging: afs, ais, banneddoc, readdoc, dumpdoc, eventfixup) and 7 (database upkeep:
 * dbmaint, tablerepair, the db*check commands, dbschema, dbusage, dbbackup, tablelock, sql, exercisedb,
 * cleanup), typed at the console against the Derby database and Alice's mail file; Alice has a device
 * provisioned over ActiveSync.
 */
@Timeout(value = 8, unit = TimeUnit.MINUTES)
class SyncDebugAndDatabaseCommandsTest {
    private static final String QUARTERLY = "6A11000000000000000000000000C001";
    private static final String LUNCH = "6A11000000000000000000000000C002";
    private static final String DENTIST = "6A11000000000000000000000000D001";
    /** A calendar entry left in the invitation state (Notice, NoticeType I) that EventFixup repairs. */
    private static final String BROKEN = "6A11000000000000000000000000D0F1";

    private static ServerFixture server;
    /** Alice's ActiveSync device. */
    private static EasClient device;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.start();
        Path mail = new File(server.dataDir(), "mail/alice.nsf").toPath();
        Files.writeString(mail, Files.readString(mail, StandardCharsets.UTF_8) + String.join(System.lineSeparator(), "",
                "document " + BROKEN, "  noteid 9F2", "  item Form TEXT Notice", "  item NoticeType TEXT I", "  item ApptUNID TEXT " + BROKEN,
                "  item Subject TEXT Planning", "  item OrgRepeat TEXT 1", "  item CalendarDateTime DATETIMES " + ServerFixture.moved("2026-12-16T15:00:00Z"), ""),
                StandardCharsets.UTF_8);
        String out = server.loadTraveler();
        assertTrue(out.contains("The sync task has started."), out);
        device = new EasClient(server.httpBase(), "alice", "alice-pw", "DBGDEV1", "iPhone");
        device.provision();
    }

    @AfterAll
    static void stop() {
        if (null != server) {
            server.close();
        }
    }

    /** Types tell traveler <command> and returns its output once the pattern shows (fails when it does not). */
    private static String tell(String command, String pattern) throws Exception {
        return server.command("tell traveler " + command, pattern, 120);
    }

    /** Runs an SQL statement through the sql command; insert, update, delete and alter report their row count. */
    private static String sql(String statement, String pattern) throws Exception {
        return tell("sql " + statement, pattern);
    }

    /** Waits for the row count, or for the end of the error of a statement that fails (its SQL state and code). */
    private static String sql(String statement) throws Exception {
        return sql(statement, "Record\\(s\\)\\.|ErrorCode: -?\\d+\\)");
    }

    /** The device's first sync of its calendar folder: the text of what it receives, once the weekly meeting is in. */
    private static String syncCalendar() throws Exception {
        Document folderSync = EasClient.newDoc("FolderHierarchy:", "FolderSync");
        EasClient.add(folderSync.getDocumentElement(), "SyncKey", "FolderHierarchy:", "0");
        NodeList folders = device.post("FolderSync", folderSync).doc.getElementsByTagNameNS("*", "Add");
        String calendar = null;
        for (int i = 0; i < folders.getLength(); i++) {
            Element f = (Element) folders.item(i);
            if ("8".equals(f.getElementsByTagNameNS("*", "Type").item(0).getTextContent())) {
                calendar = f.getElementsByTagNameNS("*", "ServerId").item(0).getTextContent();
            }
        }
        String key = "0";
        StringBuilder received = new StringBuilder();
        for (int i = 0; i < 3 || (i < 20 && received.indexOf("Weekly team meeting") < 0); i++) {
            Document sync = EasClient.newDoc("AirSync:", "Sync");
            Element collection = EasClient.add(EasClient.add(sync.getDocumentElement(), "Collections", "AirSync:"), "Collection", "AirSync:");
            EasClient.add(collection, "SyncKey", "AirSync:", key);
            EasClient.add(collection, "CollectionId", "AirSync:", calendar);
            if (!"0".equals(key)) {
                EasClient.add(collection, "GetChanges", "AirSync:", "1");
                EasClient.add(EasClient.add(collection, "Options", "AirSync:"), "FilterType", "AirSync:", "0");
            }
            EasClient.Response r = device.post("Sync", sync);
            if (null == r.doc) {
                Thread.sleep(500);
                continue;
            }
            key = r.doc.getElementsByTagNameNS("*", "SyncKey").item(0).getTextContent();
            received.append(r.doc.getDocumentElement().getTextContent()).append('\n');
        }
        return received.toString();
    }

    @Test
    void syncDebuggingCommands() throws Exception {
        String out = tell("readdoc " + QUARTERLY + " alice", "completed for user|failed");
        assertTrue(out.contains("completed for user CN=Alice Smith/O=example"), out);

        // DumpDoc copies the document into a database and leaves its capture in the dumps folder
        String dump = tell("dumpdoc " + LUNCH + " alice", "documents were dumped|failed");
        assertTrue(dump.contains("1 documents were dumped"), dump);
        File dumps = new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs/dumps");
        File[] cor = dumps.listFiles((d, n) -> n.endsWith(".cor") && n.contains(LUNCH));
        assertEquals(1, cor.length);
        try (ZipFile zip = new ZipFile(cor[0])) {
            String copy = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(copy.contains("document " + LUNCH) && copy.contains("Lunch on Friday?"), copy);
        }
        assertEquals(0, dumps.listFiles((d, n) -> n.endsWith(".nsf")).length);
        assertTrue(new File(server.dataDir(), "mail/alice.nsf").isFile());

        // a banned calendar entry is listed and left out of the device's calendar
        out = tell("banneddoc add " + DENTIST + " alice", "banned\\.|failed");
        assertTrue(out.contains("was banned"), out);
        String banned = tell("banneddoc show", "found by the command .*|found no .*");
        assertTrue(banned.contains(DENTIST) && banned.contains("1 banned documents"), banned);
        String events = syncCalendar();
        assertTrue(events.contains("Weekly team meeting") && !events.contains("Dentist"), events);
        tell("banneddoc remove " + DENTIST + " alice", "found by the command .*|found no .*");
        out = tell("banneddoc show", "found by the command .*|found no .*");
        assertTrue(out.contains("found no banned documents"), out);

        out = tell("eventfixup " + BROKEN + " alice", "completed|needed no change|failed");
        assertTrue(out.contains("The command eventfixup " + BROKEN + " alice completed."), out);
        String mail = Files.readString(new File(server.dataDir(), "mail/alice.nsf").toPath(), StandardCharsets.UTF_8);
        String fixed = mail.substring(mail.indexOf("document " + BROKEN));
        assertTrue(fixed.contains("item Form TEXT Appointment") && fixed.contains("item NoticeType TEXT A") && !fixed.contains("CalendarDateTime"), fixed);

        // Adaptive initial and filter sync: a promotion moves the applications of the user (device) on
        sql("insert into graduated_sync (ts_account_id, pim_type, gs_state, start_time) select account_id, -26, 10, 0 from account");
        out = tell("ais promote alice", "promoted\\.|failed");
        assertTrue(out.contains("The applications of user CN=Alice Smith/O=example were promoted."), out);
        sql("select gs_state from graduated_sync where pim_type=-26", "TRAVELER: [12] +\\|");
        out = tell("afs promote DBGDEV1 alice", "promoted\\.|failed");
        assertTrue(out.contains("No application of device DBGDEV1"), out);
        sql("insert into adaptive_filter_sync (ts_account_id, ts_device_id, pim_type, afs_state, filter_days, last_updated)"
                + " select ts_account_id, ts_device_id, -26, 3, 1, current timestamp from ts_sync_timestamp where ts_device_name='DBGDEV1'");
        out = tell("afs promote DBGDEV1 alice", "promoted\\.|failed");
        assertTrue(out.contains("The applications of device DBGDEV1 of user CN=Alice Smith/O=example were promoted."), out);
        sql("select afs_state, filter_days from adaptive_filter_sync", "TRAVELER: 2 +\\| 8 +\\|");
    }

    @Test
    void syncDebuggingRules() throws Exception {
        String out = tell("readdoc " + QUARTERLY + " nobody", "not found\\.");
        assertTrue(out.contains("the user nobody was not found"), out);
        out = tell("readdoc 6A11000000000000000000000000FFFF alice", "could not be opened\\.");
        assertTrue(out.contains("failed"), out);
        // a document that cannot be read leaves no dump database behind
        out = tell("dumpdoc 6A11000000000000000000000000FFFF alice", "could not be opened\\.");
        assertTrue(out.contains("failed"), out);
        File[] left = new File(server.dataDir(), "TECHNICAL_SUPPORT/traveler/logs/dumps").listFiles((d, n) -> n.endsWith(".nsf"));
        assertTrue(null == left || 0 == left.length);
        // only an entry in the invitation state is changed
        out = tell("eventfixup " + DENTIST + " alice", "needed no change\\.|completed\\.");
        assertTrue(out.contains("needed no change"), out);
        out = tell("banneddoc remove", "missing parameters\\.");
        assertTrue(out.contains("BannedDoc show"), out);
        out = tell("afs show", "disabled\\.|normal sync state\\.");
        assertTrue(out.contains("Adaptive filter sync is disabled."), out);
    }

    @Test
    void databaseUpkeepCommands() throws Exception {
        String out = tell("dbschema show", "min schema version: \\d+");
        assertTrue(out.contains("Database max schema version: 20230417"), out);
        String tables = sql("select tablename from sys.systables where tabletype='T' order by tablename", "TS_SYNC_TIMESTAMP_FOLDER");
        assertTrue(tables.contains("ACCOUNT ") && tables.contains("BANNEDDOC ") && tables.contains("DBMAINTENANCE "), tables);

        File backup = new File(server.dataDir(), "backup");
        out = tell("dbbackup " + backup, "backed up to .*\\.\\s|failed");
        assertTrue(out.contains("The database was backed up to " + backup), out);
        assertTrue(new File(backup, "ntsdb/service.properties").isFile());

        String usage = tell("dbusage", "Command DbUsage complete\\.");
        assertTrue(usage.contains("Accounts:                  1") && usage.contains("Devices:                   1"), usage);
        out = tell("tablelock", "SQL_TEXT +\\|");
        assertTrue(out.contains("SYSCS_DIAG.LOCK_TABLE"), out);
        out = tell("exercisedb", "Exercise completed");
        assertTrue(out.contains("connections being exercised."), out);

        // DBMaint: auto maintenance needs an interval; a run on Derby waits for the next start
        out = tell("dbmaint set auto on", "set to 0\\.|enabled\\.");
        assertTrue(out.contains("Cannot enable auto maintenance while the interval of maintenance is set to 0."), out);
        out = tell("dbmaint set interval 7", "days\\.|Help");
        assertTrue(out.contains("DB maintenance will be performed every 7 days."), out);
        out = tell("dbmaint set auto on", "enabled\\.");
        assertTrue(out.contains("Automatic DB Maintenance has been enabled."), out);
        sql("select intervaldefrag, autodefrag from dbmaintenance", "TRAVELER: 7 +\\| 1 +\\|");
        out = tell("dbmaint run", "next restart\\.|command\\.");
        assertTrue(out.contains("Setting NTS_DEFRAG_ONCE=1"), out);
        assertTrue(Files.readString(new File(server.dataDir(), "notes.ini").toPath()).contains("NTS_DEFRAG_ONCE=1"));

        // TableRepair: orphan duplicates are deleted and the missing primary key is created again
        sql("alter table push drop constraint PK_PUSH");
        sql("insert into push (ts_account_id, ts_device_id) values (999, 1)");
        sql("insert into push (ts_account_id, ts_device_id) values (999, 1)");
        String repair = tell("tablerepair show push", "PUSH table is repaired\\.|Unable to create");
        assertTrue(repair.contains("PUSH had 1 orphan record(s)") && repair.contains("Primary key PK_PUSH successfully created."), repair);
        sql("select constraintname from sys.sysconstraints where constraintname='PK_PUSH'", "TRAVELER: PK_PUSH ");

        // DbAccountsCheck: an account without a user name is reported, then deleted
        sql("insert into account (account_id, login_name_hash, last_time_login, failed_login, flags) values (77777, 0, 0, 0, 0)");
        out = tell("dbaccountscheck show *", "Show complete\\.");
        assertTrue(out.contains("Account ID 77777 has no user name"), out);
        out = tell("dbaccountscheck repair *", "Repair complete\\.");
        assertTrue(out.contains("Account ID 77777 has no user name associated with it and has been deleted."), out);
        sql("select count(*) from account where account_id=77777", "TRAVELER: 0 +\\|");
        out = tell("dbrecordscheck show *", "Show complete\\.");
        assertTrue(out.contains("No accounts were found to be missing any records."), out);
        // Bob's first device syncs its folders in the second of his prime sync: the deselected Trash folder, which it never
        // got, is still not marked up to date (what the check reports)
        EasClient bobDevice = new EasClient(server.httpBase(), "bob", "bob-pw", "DBGDEV2", "iPhone");
        bobDevice.provision();
        bobDevice.firstFolderSync();
        out = tell("dbtrashcheck show *", "Show complete\\.");
        assertTrue(out.contains("No devices found with trash folder record issues."), out);
        tell("delete * bob", "completed for device");
        out = tell("dbfolderscheck show alice", "Show complete\\.");
        assertTrue(out.contains("No folder problems were found."), out);
        // a mail whose folder mapping names no folder is reported; the repair maps it to its folder again
        out = sql("update guidmap set folder='FFFF0000FFFF0000FFFF0000FFFF0000' where type=-26 and backend_guid='" + LUNCH + "'");
        assertTrue(out.contains("Inserted/Updated/Deleted 1 Record(s)."), out);
        out = tell("dbfolderscheck show alice", "Show complete\\.");
        assertTrue(out.contains("folder UNID 'FFFF0000FFFF0000FFFF0000FFFF0000' has 1 email(s)"), out);
        tell("dbfolderscheck repairuser alice", "RepairUser alice complete\\.");
        out = tell("dbfolderscheck show alice", "Show complete\\.");
        assertTrue(out.contains("No folder problems were found."), out);
        sql("select count(*) from guidmap where type=-26 and backend_guid='" + LUNCH + "'", "TRAVELER: 1 +\\|");

        // Cleanup: an orphaned record of ts_gud_record_ex is found, then removed
        sql("insert into ts_gud_record_ex (ts_account_id, ts_gud_record_id, ts_seq) values (424242, 1, 0)");
        out = tell("cleanup show", "Cleanup command completed successfully\\.");
        assertTrue(out.contains("1 ts_gud_record_ex table orphans would be cleaned up."), out);
        out = tell("cleanup", "Cleanup command completed successfully\\.");
        assertTrue(out.contains("1 ts_gud_record_ex table orphans cleaned up."), out);
        sql("select count(*) from ts_gud_record_ex where ts_account_id=424242", "TRAVELER: 0 +\\|");
    }

    @Test
    void databaseUpkeepRules() throws Exception {
        // statements other than select, insert, update, delete and alter are not run
        String out = sql("create table extra (a int)", "alreadyLogged:\\w+\\]");
        assertTrue(out.contains("failed with return code 28"), out);
        sql("select count(*) from sys.systables where tablename='EXTRA'", "TRAVELER: 0 +\\|");
        // Derby has no time of day, fragmentation threshold or online defragmentation
        out = tell("dbmaint set time 02:30", "configurations\\.|days\\.");
        assertTrue(out.contains("only applies to DB2, MySQL, or SQL Server"), out);
        out = tell("dbmaint set percent 20", "<value> \\| Help");
        assertTrue(out.contains("only applicable to SQL Server or MySQL"), out);
        out = tell("dbmaint set interval 0", "<value> \\| Help|days\\.");
        assertTrue(out.contains("DBMaint Show | Run"), out);
        out = tell("tablerepair repair push", "<count \\| \\*> \\| Help");
        assertTrue(out.contains("missing parameters"), out);
        out = tell("dbaccountscheck show", "\\* for all\\)");
        assertTrue(out.contains("missing parameters"), out);
        out = tell("cleanup bogus", "TravelerReplicas \\| Help|completed successfully\\.");
        assertTrue(out.contains("Cleanup Show | Users"), out);
        out = tell("dbbackup", "<directory> \\| Help");
        assertTrue(out.contains("missing parameters"), out);
    }
}
