/*
 * Writes a diagnostic snapshot of the running server into a timestamped log file in the log
 * directory's dumps folder. process() reads the option words and checks them against COMMANDS_ALL,
 * which is built by reflection when the class loads. It then runs a fixed sequence of guarded
 * sections, each writing to one PrintStream directly or through a GenericTellCommand wrapper.
 * While it runs, currentSectionName names the section in progress for getStatusMessage, and in
 * text mode a status runnable runs beside it. NSD and HTTP configuration dumps are started early
 * and awaited at the end. createSystemDump runs the same command from code and discards its
 * console output.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.FetchCacheManager;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.DisasterManager;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.HttpTaskManager;
import com.pelrara.sync.admin.ITaskConstants;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.VM;
import com.pelrara.sync.db.MoveUserCommand;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileNoteIdCacheManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.MailServerStore;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.security.ApprovedAppsManager;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.RequestTimesManager;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationUtilDomino;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.NonceCacheManager;
import com.pelrara.sync.util.OfflineUtilities;
import com.pelrara.sync.util.SaaSTravelerServersMap;
import com.pelrara.sync.util.StatsExtensionManager;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerCpuUtilization;
import com.pelrara.sync.util.Version;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import lotus.notes.addins.DominoServer;

/**
 * AbstractAddinCommand supplies the parameter iteration, output formats, locale, timeout and
 * printException used here. Nearly every section below has the same shape: set currentSectionName,
 * print a heading, call one component, flush, store printException's result in rc on failure, and
 * clear the section name in finally.
 */
public class SystemDump extends AbstractAddinCommand {

    /**
     * Holds every option word the command accepts, lowercased. The static block below fills it
     * once and it is only read afterwards. Any explicit option, configured default or +/- entry
     * that is not in it makes process() print usage and return 1.
     */
    private static final List<String> COMMANDS_ALL;
    static {
        COMMANDS_ALL = new ArrayList<String>();
        // A field qualifies only when all three modifier bits are set. (mask & modif) == mask
        // checks that each bit is present, so a public static field that is not final is skipped.
        int mask = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

        // Scans the constants of ITaskConstants and takes only String fields whose name starts
        // with TASK_CMD_SYSTEM_DUMP_. Adding an option therefore means adding such a constant
        // there. The constant's value, not its name, becomes the accepted word.
        for (Field e : ITaskConstants.class.getDeclaredFields()) {
            int modif = e.getModifiers();
            if ((mask & modif) == mask && e.getType() == String.class
                    && e.getName().startsWith("TASK_CMD_SYSTEM_DUMP_")) {
                try {
                    // get(null) works because the field is static, so no instance is needed. Null
                    // and empty values are dropped, so the empty string never matches. As a
                    // result, a bare + or - option always fails validation.
                    String value = (String) e.get(null);
                    if (null != value && !value.isEmpty()) {
                        COMMANDS_ALL.add(value.toLowerCase(Locale.ENGLISH));
                    }
                } catch (Exception ex) {
                    // A failure on one field is logged at SEVERE and that field is skipped. The
                    // loop still collects the remaining constants.
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "SystemDump", "<init>", 126, 0,
                                "An exception has occur while building the list of all avaiable options", ex);
                    }
                }
            }

        }
        // With an empty list, every explicit or default option fails validation. Only a run with
        // no options and no configured defaults passes the checks, and it writes just the header,
        // the always-on sections and the footer.
        if (COMMANDS_ALL.isEmpty() && XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "SystemDump", "<init>", 134, 0,
                    "List of all commands could not be dynamically built, so no systemdump options are available");
        }
    }

    //Tracking the section being dumped at the moment to help determine why a dump takes a long time
    String currentSectionName = null;
    
    /**
     * Used only to set the zone of the header formatter in process(), so header times are in GMT.
     * Section headings use new Date(), whose string form is in the default zone.
     */
    private static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");

    /** Whether the IBM i snapshot has already been generated */
    private boolean snapshotAlreadyRun = false;

    /**
     * Registers the command name and two message keys with the base class. The name matches the
     * first token that createSystemDump puts in front of its option list.
     */
    public SystemDump() {
        super("SystemDump", "NTS_HELP_907", "NTS_HELP_1300");
    }

    /**
     * Returns 0 when every step succeeds, and 1 for help or an unknown option. Otherwise it
     * returns whatever a failing step last stored in rc. A failing section does not stop later
     * ones. The order of sections in the file is fixed by this method, not by the order in which
     * options are given.
     */
    @Override
    public int process() {
        int rc = 0;
        String msg = null;
        NSDRunnable nsdRunnable = null;
        // Path of the file the HTTP task writes for TELL HTTP DUMP CONFIG. It is deleted before
        // the request is sent and polled near the end of this method, so its presence marks
        // completion of this request rather than an older one.
        File httpConfigFile = new File(Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString(), "httpcfg.txt");

        // Set when the Configuration option runs, even if HTTP is not running.
        // startHttpDumpConfigTime stays 0 unless the request was actually sent. Together they
        // decide whether the end of process() waits for the file, prints SKIPPED, or writes
        // nothing.
        boolean isHttpDumpConfigInCommands = false;
        long startHttpDumpConfigTime = 0;

        StatusRunnable statusRunnable = null;
        // The status runnable is started only for text output, so XML callers such as
        // createSystemDump get no status thread. It is handed this command and is shut down in the
        // outer finally, so it does not outlive the dump.
        if (isFormatText()) {
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null,
                    "Status for " + Thread.currentThread().getName(), null, false, statusRunnable,
                    null, null);
        }
        // Reused by the Processes, Limits and NetStat sections to read a child process's standard
        // output line by line.
        BufferedReader input;
        try {
            List<String> commands = new ArrayList<String>();
            List<String> commandsAdd = new ArrayList<String>();
            List<String> commandsRemove = new ArrayList<String>();

            // Each parameter is lowercased with the English locale, so matching against
            // COMMANDS_ALL ignores case. A leading + adds a word, a leading - removes one, and any
            // other word is an explicit option. Example: '+heap -stat' alone means the configured
            // defaults plus heap, minus stat. 'java +heap' ignores the defaults and yields java
            // and heap.
            if (hasMoreParameters()) {
                while (hasMoreParameters()) {
                    String subCommand = nextParameter().toLowerCase(Locale.ENGLISH);
                    if (subCommand.isEmpty()) {
                        continue;
                    } else if ("Help".equalsIgnoreCase(subCommand) || "?".equalsIgnoreCase(subCommand)) {
                        rc = 1; // must return a non-zero value so help does not get logged in audit
                        usage();
                        return rc;
                    } else if ('+' == subCommand.charAt(0)) {
                        // The + or - is stripped with substring(1). A lone + leaves the empty
                        // string, which COMMANDS_ALL never holds, so that input later fails
                        // validation and prints usage.
                        commandsAdd.add(subCommand.substring(1));
                        continue;
                    } else if ('-' == subCommand.charAt(0)) {
                        commandsRemove.add(subCommand.substring(1));
                        continue;
                    } else {
                        commands.add(subCommand);
                    }
                }
            }
            // Defaults apply only when no explicit option word was given; + and - entries do not
            // suppress them. Defaults are lowercased and then checked by the loop below, so a
            // misspelled default makes every option-less dump fail with usage.
            if (commands.isEmpty()) {
                String[] defaultCommandsArray = Configuration.NTS_SYSTEM_DUMP_DEFAULT_COMMANDS_EXT.getStringArray();
                for (String cmd : defaultCommandsArray) {
                    commands.add(cmd.toLowerCase(Locale.ENGLISH));
                }
            }
            // All validation happens before any directory or file is created, so a bad option
            // leaves no partial dump behind. Each failing check prints NTS_ADMN_509 with the
            // original input, then usage, and returns 1.
            if (!commands.isEmpty()) {
                for (String cmd : commands) {
                    if (!COMMANDS_ALL.contains(cmd)) {
                        rc = 1; // must return a non-zero value so help does not get logged in audit
                        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                        printMessage(msg);
                        usage();
                        return (rc);
                    }
                }
            }
            if (!commandsAdd.isEmpty()) {
                for (String cmd : commandsAdd) {
                    if (!COMMANDS_ALL.contains(cmd)) {
                        rc = 1; // must return a non-zero value so help does not get logged in audit
                        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                        printMessage(msg);
                        usage();
                        return (rc);
                    }
                }
            }
            // Additions are merged only after both lists have been checked. Duplicates are kept;
            // they only show twice in the options line, because sections test membership with
            // contains.
            if (!commandsAdd.isEmpty()) {
                commands.addAll(commandsAdd);
            }
            // Removals are checked too, so '-nosuchoption' is rejected with usage instead of being
            // ignored.
            if (!commandsRemove.isEmpty()) {
                for (String cmd : commandsRemove) {
                    if (!COMMANDS_ALL.contains(cmd)) {
                        rc = 1; // must return a non-zero value so help does not get logged in audit
                        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                        printMessage(msg);
                        usage();
                        return (rc);
                    }
                }
            }
            if (!commandsRemove.isEmpty()) {
                // removeAll drops every occurrence, so a word that is both a default and a + entry
                // is still removed; removals win over additions. A valid word that is not in the
                // list is removed without effect.
                commands.removeAll(commandsRemove);
            }

            // Both directories are created when missing, including parent directories. The
            // diagnostics directory is where the NSD, Java and HTTP configuration output is
            // expected, and the dumps directory receives this file.
            File fileDominoDiagDir = new File(Configuration.NTS_DIR_DOMINO_DIAGNOSTICS.getString());
            if (!fileDominoDiagDir.exists()) {
                fileDominoDiagDir.mkdirs();
            }
            File fileDumpDir = new File(XLogManager.logDirectory + "dumps");
            if (!fileDumpDir.exists()) {
                fileDumpDir.mkdirs();
            }

            // The timestamp part of the file name uses the pattern yyyyMMdd.HHmmss with the
            // command's locale. Two dumps started within the same second therefore get the same
            // name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", locale);

            StringBuilder baseName = new StringBuilder("systemdump.");
            // A dump taken while Dispatch reports the server is crashing gets a crash. prefix. The
            // name becomes crash.systemdump.<timestamp>.log instead of systemdump.<timestamp>.log.
            if (Dispatch.isCrashing()) {
                baseName.insert(0, "crash.");
            }

            String fileName = XLogManager.logDirectory + "dumps" + '/' + baseName + dateFormat.format(new Date())
                    + ".log";
            // The stream stays open through every section and is closed only at the normal end of
            // the try. All sections write to it, either directly or through tcFile.
            PrintStream fileOut = FileUtils.openOutputFilePrintStream(fileName);

            // tcFile wraps the file stream as a command object. Components whose printStatus
            // expects an AbstractAddinCommand instead of a stream then write into the same file.
            AbstractAddinCommand tcFile = new GenericTellCommand(fileOut);

            // Header timestamps use an English formatter in GMT, so they read the same whatever
            // the server's locale. The formatter is passed to printTravelerDumpHeader together
            // with the stream.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            sdf.setTimeZone(tzGMT);

            fileOut.println("############### Traveler Server system dump (" + new Date() + ") ###############");
            printTravelerDumpHeader(fileOut, sdf, "");
            fileOut.flush();

            // Records the final option list after defaults, additions and removals. A reader can
            // see from it which sections to expect in the file.
            fileOut.println("System Dump options: " + commands);
            fileOut.println();
            fileOut.flush();

            // Status section. It runs the Status command as a sub-command, with audit disabled and
            // text format, writing straight into the file. It then appends the current CPU figure,
            // the cached CPU history, memory usage and the availability index.
            if (commands.contains("Status".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Status";
                    fileOut.println("########## Status (" + new Date() + ") ##########");
                    fileOut.println("Description: Gives a quick snap shot of the overall system. If the status of the machine is not in a " +
                    		"\"Green\" state, a list of reason(s) why the system is in Yellow and Red states are listed.");
                    fileOut.println("             CPU and memory snap shots taken every 15 minutes.  This is useful for seeing trends in memory usage and CPU activity. " +
                    		" The snap shot intervals are configurable, but the default value is every 15 minutes and size of the cache of 100, which gives around 24 hours of data.");
                    fileOut.println();
                    // Sub-commands are created fresh and have audit disabled, so they do not add
                    // audit entries of their own. The same pattern is used for Stat, ShowActive,
                    // BannedDoc, the Db checks and TableRepair.
                    Status statusCommand = new Status();
                    statusCommand.disableAudit();

                    statusCommand.execute("Status", locale, fileOut, "text");

                    fileOut.println();
                    fileOut.println("Current CPU Utilization: " + TravelerCpuUtilization.getInstance().getCurrentCpuUtilization());
                    fileOut.println(TravelerCpuUtilization.getInstance().dumpCache());

                    fileOut.println("Memory Usage: " + MemoryUsage.getMemoryUsage(false));

                    fileOut.println("Availability Index: " + AvailabilityIndex.getInstance().toString() + "\n");
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                // Each component under Status has its own try/catch/finally. A failure in
                // InterServerTransport, for example, still lets WorkManager and the rest print,
                // and currentSectionName is cleared whatever happens.
                try {
                    currentSectionName = "InterServerTransport";
                    InterServerTransport.printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "WorkManager";
                    WorkManager.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "BindManager";
                    BindManager.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "LoadBalancer";
                    LoadBalancer.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "RequestTimesManager";
                    RequestTimesManager.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Reaper";
                    Reaper.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // The HA summary is written early in the file. The same option writes the detailed HA
            // section much later, through dumpHAStatus(false).
            if (commands.contains("HA".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "High Availability (HA) Summary";
                    dumpHAStatus(true, fileOut);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    currentSectionName = null;
                }
            }
    
            // Taken before the NSD check, so the elapsed time printed at the end covers the NSD
            // and every section written while it was in progress.
            long startNSDTime = System.currentTimeMillis();
            // nsd and nsdNoMemCheck are exclusive; if both are given, only nsd runs. The runnable
            // is launched here but not waited for. The wait comes after all other sections, so the
            // rest of the dump is written while NSD runs.
            if (commands.contains("nsd".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "NSD";
                    fileOut.println("########## NSD (" + new Date() + ") ##########");
                    fileOut.println("nsd Dump requested at " + new Date() + ".  " +
                            "The file should be created in the Domino diagnostics directory.");
                    fileOut.println();
                    fileOut.flush();
                    nsdRunnable = new NSDRunnable(null);
                    ThreadPool threadPool = ThreadPool.getInstance();
                    // Put it on a thread of its own if quit requested.
                    if (Dispatch.isQuitRequested()) {
                        // The dedicated thread gets a fixed name, so it can be told apart in
                        // thread listings from the pool-run NSD started in the normal path.
                        Thread t = new Thread(nsdRunnable);
                        t.setName("Quit-Error-NSD");
                        t.start();
                    } else {
                        threadPool.run(ThreadPool.THREAD_TYPE_TC, null, "SYSADMIN",
                                "NSD", null, false, nsdRunnable, null, null);
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            } else if (commands.contains("nsdNoMemCheck"
                    .toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "NSD No Memory Check";
                    fileOut.println("########## NSD (" + new Date() + ") ##########");
                    fileOut.println("nsdNoMemCheck Dump requested at " + new Date() + ".  " +
                            "The file should be created in the Domino diagnostics directory.");
                    fileOut.flush();
                    // Passes -nomemcheck as the extra argument. On non-Windows systems NSDRunnable
                    // appends it after -batch.
                    nsdRunnable = new NSDRunnable("-nomemcheck");
                    ThreadPool threadPool = ThreadPool.getInstance();
                    // Put it on a thread of its own if quit requested.
                    if (Dispatch.isQuitRequested()) {
                        Thread t = new Thread(nsdRunnable);
                        t.setName("Quit-Error-NSD_NoMemCheck");
                        t.start();
                    } else {
                        threadPool.run(ThreadPool.THREAD_TYPE_TC, null, "SYSADMIN",
                                "NSD No Memory Check", null, false, nsdRunnable, null, null);
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Java, Heap and System each request one VM dump with the argument true. The file
            // records only the request time, because the dump itself is expected in the
            // diagnostics directory.
            if (commands.contains("Java".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Java Dump";
                    fileOut.println("########## Java Dump (" + new Date() + ") ##########");
                    fileOut.println("Java Dump requested at " + new Date() + ".  " +
                            "The file should be created in the Domino diagnostics directory.");
                    fileOut.println();
                    fileOut.flush();
                    VM.javaDump(true);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            if (commands.contains("Heap".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Java Heap Dump";
                    fileOut.println("########## Java Heap Dump (" + new Date() + ") ##########");
                    fileOut.println("Heap Dump requested at " + new Date() + ".  " +
                            "The file should be created in the Domino diagnostics directory.");
                    fileOut.flush();
                    VM.heapDump(true);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // The section is labelled Java Core Dump, but the option word is System and the call
            // is VM.systemDump.
            if (commands.contains("System".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Java Core Dump";
                    fileOut.println("########## Java Core Dump (" + new Date() + ") ##########");
                    fileOut.println("System Dump requested at " + new Date() + ".  " +
                            "The file should be created in the Domino diagnostics directory.");
                    fileOut.println();
                    fileOut.flush();
                    VM.systemDump(true);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Process listing: tasklist.exe when os.name contains Win, otherwise ps -ef. The
            // command string is split on whitespace by Runtime.exec, and only standard output is
            // copied into the file.
            if (commands.contains("Processes".toLowerCase(Locale.ENGLISH))) {
                try {
                    String osName = System.getProperty("os.name");
                    currentSectionName = "Operating System Processes";
                    fileOut.println("########## Operating System Processes (" + new Date() + ") ##########");
                    fileOut.println("Description: List of all the processes running in the " + osName + " operating system.");
                    fileOut.println();
                    fileOut.flush();
    
                    String taskListCmd = "tasklist.exe";	//Windows
                    if (!osName.contains("Win")) {
                        taskListCmd = "ps -ef";			//Everything else
                    }
                    // Standard output is read to the end of the stream and then closed. The exit
                    // code is not checked, so a failing command shows up only as missing or short
                    // output.
                    Process p = Runtime.getRuntime().exec(taskListCmd);
                    input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while (null != (line = input.readLine())) {
                        fileOut.println(line);
                    }
                    input.close();
                    // On OS/400 the process list is supplemented by the snapshot report.
                    // snapshotAlreadyRun keeps it to one successful run per dump, because NetStat
                    // can request it too.
                    if (osName.contains("OS/400")) {
                        fileOut.println();
                        fileOut.println("Please refer to NTSSnapshot_*.html for more Active Jobs status information on IBM i platform.");
                        if (!this.snapshotAlreadyRun) {
                            dumpIBMiSnapshot();
                        }
                    }
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            
            if (commands.contains("Limits".toLowerCase(Locale.ENGLISH))) {
                try {
                    String osName = System.getProperty("os.name");
                    // Runs only on systems whose os.name contains neither Win nor OS/400. On those
                    // two, the section writes nothing, not even its heading, because
                    // currentSectionName and the heading are set inside the check.
                    if (!osName.contains("Win") && !osName.contains("OS/400")) {	//Windows does not have limits
                        currentSectionName = "Operating System Limits";
                        fileOut.println("########## Operating System Limits (" + new Date() + ") ##########");
                        fileOut.println("Description: List of all the limits in the " + osName + " operating system.");
                        fileOut.println();
                        fileOut.flush();

                        // ulimit is a shell builtin, not a program, so it runs through /bin/sh -c.
                        // The array form of exec passes 'ulimit -a' to the shell as a single
                        // argument.
                        String[] limitListCmd = { "/bin/sh", "-c", "ulimit -a" };	//Everything else
                        Process p = Runtime.getRuntime().exec(limitListCmd);
                        input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line;
                        while (null != (line = input.readLine())) {
                            fileOut.println(line);
                        }
                        input.close();
                        fileOut.println();
                        fileOut.flush();
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Lists the .jar files of three directories built from the configured binary paths:
            // the lib directory, ndext and jvm/lib/ext. Each directory gets its own block followed
            // by a blank line.
            if (commands.contains("JarFiles".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "JAR files";
                    fileOut.println("########## JAR files (" + new Date() + ") ##########");
                    fileOut.println("Description: List of all the .jar files installed in java.class.path and java.ext.dirs directories.");
                    fileOut.println();
                    fileOut.flush();
                    //Manually building directories that the JAR files should be in
                    List<String> jarDirs = new ArrayList<String>();
                    jarDirs.add(Configuration.NTS_DIR_TRAVELER_BINARY_LIB.getString());
                    jarDirs.add(Configuration.NTS_DIR_TRAVELER_BINARY.getString() + "/ndext");
                    jarDirs.add(Configuration.NTS_DIR_TRAVELER_BINARY.getString() + "/jvm/lib/ext");
                    for (String jarDirName : jarDirs){
                        File jarDir = new File(jarDirName);
                        // listFiles returns null when the path is missing, is not a directory, or
                        // cannot be read. That case prints one line instead of a listing. An
                        // existing empty directory prints just its Directory line.
                        File[] jarFiles = jarDir.listFiles();
                        if (null != jarFiles) {
                            fileOut.println("Directory " + jarDir.getAbsolutePath());
                            for (File jarFile : jarFiles) {
                                // The extension check lowercases the file name, so .JAR also
                                // matches. Other files and subdirectories are skipped. This
                                // toLowerCase() uses the default locale.
                                if (jarFile.getName().toLowerCase().endsWith(".jar")) {
                                    Format fileTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",  Locale.ENGLISH);
                                    // Each line is the modification time as yyyy/MM/dd HH:mm:ss,
                                    // the size in bytes right-aligned in 12 columns, and the name.
                                    // A 1048576-byte file shows its size as five spaces followed
                                    // by 1048576.
                                    fileOut.printf("%s %12d %s\n", fileTime.format(new Date(jarFile.lastModified())),
                                            jarFile.length(), jarFile.getName());
                                }
                            }
                        } else {
                            fileOut.println("Directory " + jarDir.getAbsolutePath() + " does not exist or is empty.");
                        }
                        fileOut.println();
                        fileOut.flush();
                    }

                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // The Configuration option writes several independent parts, each guarded separately.
            // In order: configuration settings, online-only offline-utility status for the
            // notes.ini under the Domino data directory, log manager settings, Domino
            // configuration, clients, default settings, gatekeeper features, and finally an HTTP
            // configuration request that is collected at the end.
            if (commands.contains("Configuration".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Configuration";
                    ConfigurationUtilDomino.printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
                try {
                    currentSectionName = "Offline Utilities";
                    OfflineUtilities ou = new OfflineUtilities(fileOut);
                    // getNotesINIPath resolves the notes.ini location from the Domino data
                    // directory with true as its second argument. printStatusOnLineOnly then
                    // reports on that file.
                    ou.printStatusOnLineOnly(ConfigurationUtilDomino.getNotesINIPath(Configuration.NTS_DIR_DOMINO_DATA.getString(), true));
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "XLogManager";
                    XLogManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
                try {
                    currentSectionName = "Domino Configuration";
                    DominoConfig.printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
                try {
                    currentSectionName = "ClientManager";
                    // Prints client status through tcFile, with '*' and true passed as-is to
                    // ClientManager.printStatus.
                    ClientManager.getInstance().printStatus(tcFile, "*", true);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Default Settings";
                    DefaultSettings.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    // Gatekeeper features are dumped only when Configuration.isInstallLotusLive()
                    // is true. Otherwise this block writes nothing and sets no section name.
                    if (Configuration.isInstallLotusLive()) {
                        currentSectionName = "Gatekeeper Features";
                        Gatekeeper.dump(fileOut, null);
                        fileOut.println();
                        fileOut.flush();
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
                try {
                    currentSectionName = "HTTP Configuration";
                    // Set before the HTTP check, so whenever this option runs the end of process()
                    // writes an HTTP Configuration heading, either with timings or with SKIPPED.
                    // This also happens if isHttpRunning throws.
                    isHttpDumpConfigInCommands = true;
                    // When HTTP is running: record the start time, delete any old httpcfg.txt so a
                    // stale file cannot end the wait early, and send TELL HTTP DUMP CONFIG through
                    // the Domino console. CRLF comes from the base class and is placed before the
                    // command text.
                    if (HttpTaskManager.getInstance().isHttpRunning(true)) {
                        startHttpDumpConfigTime = System.currentTimeMillis();
                        httpConfigFile.delete();
                        DominoServer server = new DominoServer(null);
                        server.sendConsoleCommand(CRLF + "TELL HTTP DUMP CONFIG");
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            // Thread pool status with both flags true, written through tcFile.
            if (commands.contains("Threads".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Thread Manager";
                    ThreadPool.getInstance().printStatus(tcFile, true, true);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // The ThreadData option prints Dispatch's status through tcFile.
            if (commands.contains("ThreadData".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Dispatch";
                    Dispatch.printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Alarm information from WallClock, formatted with the command's locale after a
            // heading of its own.
            if (commands.contains("WallClock".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Wall Clock";
                    fileOut.println("########## Wall Clock (" + new Date() + ") ##########");
                    fileOut.println("Description: Information on the current alarms.");
                    fileOut.println();
                    fileOut.flush();
                    WallClock.getInstance().printStatus(fileOut, locale);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // NativeAccess may not be running. The null check skips its status but still writes
            // the blank line, so the section stays visible in the file.
            if (commands.contains("NativeAccess".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "NativeAccess";
                    if (null != Dispatch.getNativeAccess()) {
                        Dispatch.getNativeAccess().printStatus(fileOut);
                    }
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Statistics section. It first runs the Stat command with Show, then collects Domino
            // statistics for ten fixed categories. Both share one try, so a failure in the Stat
            // command also skips the Domino statistics.
            if (commands.contains("Stat".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Statistics";
                    fileOut.println("########## Statistics (" + new Date() + ") ##########");
                    fileOut.println("Description: List of all Traveler statistics that have been collected since the " +
                    		"stats were last reset (the statistics are automatically reset each time the Traveler " +
                    		"process is restarted).");
                    fileOut.println("             After the raw statistics, a summary of the synchronizations and some percentage calculations " +
                    		"based on multiple statistics is given.");
                     fileOut.flush();

                    Stat stats = new Stat();
                    stats.disableAudit();

                    // The sub-command's parameters are built as its own command name followed by
                    // Show, the same form a console user would type.
                    stats.execute(new AddinParameters(stats.getCommandName() + " " + "Show"), locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();


                    // A TreeMap keeps keys in natural order, so the Domino statistics print
                    // alphabetically whatever order the categories were queried in. Every category
                    // call adds into this one map, with 1 and null passed unchanged for each.
                    TreeMap<String, String> map = new TreeMap<String, String>();
                    NativeAccess nAccess = Dispatch.getNativeAccess();
                    // Collect the Domino stats for these categories
                    nAccess.processTravelerStats(1, "Calendar", null, map);
                    nAccess.processTravelerStats(1, "Database", null, map);
                    nAccess.processTravelerStats(1, "Disk", null, map);
                    nAccess.processTravelerStats(1, "Domino", null, map);
                    nAccess.processTravelerStats(1, "Http", null, map);
                    nAccess.processTravelerStats(1, "Mail", null, map);
                    nAccess.processTravelerStats(1, "NET", null, map);
                    nAccess.processTravelerStats(1, "Platform", null, map);
                    nAccess.processTravelerStats(1, "Mem", null, map);
                    nAccess.processTravelerStats(1, "Server", null, map);
                    // The Domino block is written only when at least one statistic was collected,
                    // so an empty map leaves no heading. currentSectionName switches to Domino
                    // Statistics so a status check shows this sub-step.
                    if (!map.isEmpty()) {
                        currentSectionName = "Domino Statistics";
                        fileOut.println("########## Domino Statistics (" + new Date() + ") ##########");
                        fileOut.println("Description: List of non-Traveler statistics that have been collected since the stats were " +
                        		"last reset (the statistics are automatically reset each time the Domino server is restarted).");
                        fileOut.println("             Domino has more statistics that these, but these are the statistics that are most applicable " +
                        		"to Traveler.  All statistics can be found in an NSD or via other means.");

                        Set<String> mapKeys = map.keySet();
                        for (String statKey : mapKeys) {
                            // A failure on one entry is logged at SEVERE and the loop continues,
                            // so one bad value does not lose the rest of the list.
                            try {
                                fileOut.println("   " + statKey + " = " + map.get(statKey));
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.admin.addin", "SystemDump", "process", 1039, 0, e);
                                }
                            }
                        }
                        fileOut.println();
                        fileOut.flush();
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                // Statistics extension data is guarded separately, so it is still written when the
                // Stat command or the Domino statistics failed.
                try {
                    currentSectionName = "Statistics Extension Manager";
                    fileOut.println("########## Statistics Extension Manager (" + new Date() + ") ##########");
                    fileOut.println("Description: Additional information related to selected statistics.");
                    fileOut.flush();
                    StatsExtensionManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Push server status, written through tcFile.
            if (commands.contains("Push".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "PushServer";
                    PushServer.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // This first Security block shows the in-memory record store. The same option triggers
            // a second block later that reads every row of sec_records from the database.
            if (commands.contains("Security".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Security Record Store";
                    SecurityRecordStore.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("DisasterRecovery".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Disaster Recovery";
                    fileOut.println("########## Disaster Recovery (" + new Date() + ") ##########");
                    fileOut.println("Description: Details related to recovering from a disaster.");
                    // Disaster recovery details go through tcFile after the heading is written
                    // directly to the stream.
                    DisasterManager.getInstance().printStatus(tcFile);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // The Sync option writes the largest group of sections: active syncs, sync sessions,
            // logon gate, ordered latches, the user, profile note ID, address, fetch, nonce and
            // send-mail caches, notices, the admin queue and approved applications. Each part has
            // its own try, so a failure in one cache does not stop the others.
            if (commands.contains("Sync".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Show Active";
                    fileOut.println("########## Show Active (" + new Date() + ") ##########");
                    fileOut.println("Description: List of the users actively syncing and the type of sync.");
                    fileOut.flush();

                    ShowActive active = new ShowActive();
                    active.disableAudit();

                    // ShowActive runs with only its command name and no further arguments, in text
                    // format, writing into the dump file.
                    active.execute(new AddinParameters(active.getCommandName()), locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Sync Sessions";
                    fileOut.println("########## Sync Sessions (" + new Date() + ") ##########");
                    fileOut.println("Description: List of the sync sessions.");
                    // Reaches the sync server through WorkManager's servlet field. If the servlet
                    // or its sync server is null, the resulting exception is reported by this
                    // block's catch, and the Logon Gate block still runs.
                    WorkManager.getInstance().tssServlet.getSyncServer().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Logon Gate";
                    fileOut.println("########## Logon Gate (" + new Date() + ") ##########");
                    fileOut.println("Description: List of the users with actions that might be preventing other actions from running.");
                    fileOut.flush();
                    LogonGate.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Ordered Latch Manager";
                    fileOut.println("########## Ordered Latch Manager (" + new Date() + ") ##########");
                    fileOut.println("Description: List of the sets of ordered latches that are used to serialize operations across threads.");
                    fileOut.flush();
                    OrderedLatchManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "User Cache";
                    fileOut.println("########## User Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: User information cached by the system to limit the number of Domino database accesses.");
                    fileOut.flush();
                    UserCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Profile Note ID";
                    fileOut.println("########## Profile Note ID Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: Profile document note IDs cached by the system to " +
                    		"limit the number of Domino database accesses.");
                    fileOut.flush();
                    ProfileNoteIdCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Address Cache";
                    fileOut.println("########## Address Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: Email address information cached by the system to " +
                    		"limit the number of Domino database accesses.");
                    fileOut.flush();
                    AddressCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Fetch Cache";
                    fileOut.println("########## Fetch Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: ActiveSync devices may request a plain text version of a " +
                    		"document and then come back and ask for the rich text version of the same document.");
                    fileOut.println("             The device may make these two requests in quick succession, " +
                    		"so this cache contains the rich text version of the document to limit having to go " +
                    		"back to the Domino mail database to get the rich text version of the document.");
                    fileOut.flush();
                    FetchCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Nonce Cache";
                    fileOut.println("########## Nonce Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: Nonces used to prevent replay vulnerabilities.");
                    fileOut.flush();
                    NonceCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "SendMail Cache";
                    fileOut.println("########## SendMail Cache (" + new Date() + ") ##########");
                    fileOut.println("Description: Hashes or Client IDs of mails sent by ActiveSync devices to " +
                    		"prevent the devices from resending the same mails multiple times.");
                    fileOut.flush();
                    SendMailCacheManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Notice Manager";
                    // The notice manager takes the command wrapper, so its output goes through
                    // tcFile.
                    NoticeManager.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "TravelerDB Admin Queue";
                    fileOut.println("########## TravelerDB Admin Queue (" + new Date() + ") ##########");
                    fileOut.println("Description: Pending administrative actions.");
                    fileOut.flush();
                    UpdateTravelerDB.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

                try {
                    currentSectionName = "Approved Applications";
                    fileOut.println("########## Approved Applications (" + new Date() + ") ##########");
                    fileOut.println("Description: All Approved Applications that are defined for this system.");
                    fileOut.println("             The format is using an XML schema that can be imported using the " +
                    		"Traveler Approved Apps administration interface.");
                    fileOut.println("             Just copy this section to an editor, save as ApplicationInventory.xml " +
                    		"and import using the web administration program on LotusTraveler.nsf.");
                    fileOut.flush();
                    // Approved applications are printed in the XML form the heading describes, so
                    // the section can be copied out and imported.
                    ApprovedAppsManager.getInstance().printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Database connection pool status, written through tcFile by TransactionManager.
            if (commands.contains("DbConnectionPool".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "DBConnectionPool";
                    TransactionManager.printDBPoolStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // DbConfig produces up to three blocks in order. First, user permissions (DB2, MySQL
            // or SQL Server only). Second, general configuration from PersistentStore for every
            // database type. Third, vendor configuration for the same three types. With any other
            // backend only the general block is written.
            if (commands.contains("DbConfig".toLowerCase(Locale.ENGLISH))
                    && (TransactionManager.isDB2() || TransactionManager.isMySQL() || TransactionManager.isSqlServer())) {
                try {
                    currentSectionName = "Database Schema User Permissions";
                    fileOut.println("########## Database Schema User Permissions (" + new Date() + ") ##########");
                    fileOut.println("Description: Database user privileges and granted permissions.");
                    fileOut.println();
                    fileOut.flush();
                    // The user type query runs for SQL Server and DB2 but not for MySQL.
                    // Permissions are dumped for all three.
                    if (TransactionManager.isSqlServer() || TransactionManager.isDB2()) {
                        PersistentStore.dumpSqlServerDBUserType(fileOut);
                        fileOut.flush();
                    }
                    PersistentStore.dumpDBUserPermissions(fileOut);
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("DbConfig".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Configuration Information";
                    fileOut.println("########## Database Configuration Information (" + new Date() + ") ##########");
                    fileOut.println("Description: Traveler Database Configuration Information.");
                    fileOut.flush();
                    PersistentStore.printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("DbConfig".toLowerCase(Locale.ENGLISH))
                    && (TransactionManager.isDB2() || TransactionManager.isMySQL() || TransactionManager.isSqlServer())) {
                try {
                    // The if/else chain only picks the heading. dumpDBConfiguration runs once for
                    // whichever of the three types matched the outer condition.
                    if (TransactionManager.isDB2()) {
                        currentSectionName = "DB2 Configuration Information";
                        fileOut.println("########## DB2 Configuration Information (" + new Date() + ") ##########");
                        fileOut.println("Description: Traveler DB2 Database Configuration Information.");
                        fileOut.flush();
                    } else if (TransactionManager.isMySQL()) {
                        currentSectionName = "MySQL Configuration Information";
                        fileOut.println("########## MySQL Configuration Information (" + new Date() + ") ##########");
                        fileOut.println("Description: Traveler MySQL Database Configuration Information.");
                        fileOut.flush();
                    } else if (TransactionManager.isSqlServer()) {
                        currentSectionName = "SQLServer Configuration Information";
                        fileOut.println("########## SQLServer Configuration Information (" + new Date() + ") ##########");
                        fileOut.println("Description: Traveler SQLServer Database Configuration Information.");
                        fileOut.flush();
                    }
                    fileOut.flush();
                    PersistentStore.dumpDBConfiguration(fileOut);
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Needs no option. Whenever SaaSTravelerServersMap holds entries, its clusters are
            // listed, even if only unrelated sections were requested.
            if (!SaaSTravelerServersMap.getInstance().isEmpty()) {
                try {
                    currentSectionName = "List of Traveler Mail Servers";
                    fileOut.println("########## List of All Traveler MailServer Clusters (" + new Date() + ") ##########");
                    fileOut.flush();
                    SaaSTravelerServersMap.getInstance().printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Runs the BannedDoc command with 'show *' as a sub-command, writing its text output
            // into the file.
            if (commands.contains("BannedDoc".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Banned Documents";

                    fileOut.println("########## Banned Documents (" + new Date() + ") ##########");
                    fileOut.println("Description: List of documents that have been banned.");
                    fileOut.flush();

                    BannedDoc bannedDoc = new BannedDoc();
                    bannedDoc.disableAudit();

                    bannedDoc.execute(new AddinParameters(bannedDoc.getCommandName() + " show *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("MailServers".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Mail Servers";
                    MailServerStore.getInstance().printStatus(tcFile, true);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Mail replica data is always shown for this option. Traveler replica data is added
            // only when the mail-server algorithm requires or prefers a local replica. Both share
            // one try, so a failure in the first skips the second.
            if (commands.contains("MailReplicas".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Mail Replicas";
                    fileOut.println("########## Mail Replicas (" + new Date() + ") ##########");
                    fileOut.println("Description: Mail replica information stored in the " +
                            "Traveler database for all users.");
                    fileOut.flush();
                    ClusterData.printStatus(tcFile);
                    fileOut.println();
                    fileOut.flush();

                    if (Configuration.isMailServersAlgorithmRequiresLocal() ||  Configuration.isMailServersAlgorithmPrefersLocal()) {
                        currentSectionName = "Traveler Replicas";
                        fileOut.println("########## Traveler Replicas (" + new Date() + ") ##########");
                        fileOut.println("Description: Traveler replica information stored in the " +
                                "Traveler database for all users with mail files on a Traveler server.");
                        fileOut.flush();
                        TravelerReplicasStore.getInstance().printStatus(tcFile);
                        fileOut.println();
                        fileOut.flush();
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Second Security block. It lists the column meanings of sec_records, including the
            // flag bit values, before the raw rows.
            if (commands.contains("Security".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Security Records";
                    fileOut.println("########## Database Security Records (" + new Date() + ") ##########");
                    fileOut.println("Description: All Security Records.  Security Record Store is just a cache for the users bound to " +
                            "this server, but this is all of the records (from the database directly).");
                    fileOut.println("             USER_ID - User's user name.");
                    fileOut.println("             DEVICE_ID - User's device's ID.");
                    fileOut.println("             SMS_ADDRESS - SMS address for the device (should NOT be the email address of the user).");
                    fileOut.println("             NONCE - One time use security code used for validating security actions.");
                    fileOut.println("             SECURITY_APP_FLAG - Flags that are currently being enforced.  1=Wipe Device, 2=Wipe Application, " +
                            "4=Wipe Storage Card, 8=Lock, 16=Unlock (unused), 32=Banned.");
                    fileOut.println("             CREATION_TIME - Time that the security record was created.");
                    fileOut.println("             REQUEST_TIME - Time that the current flags were requested.");
                    fileOut.println("             EXECUTION_TIME - Time the device received the current flags.");
                    fileOut.println("             SECURITY_APP_FLAG_FAILED - Flags that the device received but was unable to enforce.");
                    fileOut.println("             SECURITY_REASON_CODE - The reason why the flags that the device received were unable " +
                            "to be enforced.");
                    fileOut.println("             REQUESTER_ID - User name who requested the current flags.");
                    fileOut.println("             APPROVAL_FLAG - Whether or not device approval is required.  0=None, 1=Pending, " +
                            "2=Approved, 4=Auto Approved, 8=Denied, 16=Not Required.");
                    fileOut.println("             APPROVER_ID - Who approved the device.");
                    fileOut.println("             APPROVAL_TIME - Time that the device was approved.");
                    fileOut.flush();

                    // Reads every row of sec_records straight from the database. The earlier store
                    // status shows only the users bound to this server.
                    dumpRecordsFromTable(fileOut, "sec_records");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("HA".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "High Availability (HA)";
                    // Detailed HA output. With the HA option the file therefore holds both the
                    // summary written earlier and this full version.
                    dumpHAStatus(false, fileOut);
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    currentSectionName = null;
                }
            }
    
            // Besides ServerUIDManager's own data, the raw guidnext and ts_global_id rows are
            // dumped. dumpRecordsFromTable writes query failures into the file, so they never
            // reach this catch.
            if (commands.contains("ServerUIDManager".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Server UID Manager";
                    fileOut.println("########## Server UID Manager (" + new Date() + ") ##########");
                    fileOut.println("Description:  Output of Server UID Manager data");
                    fileOut.flush();
                    ServerUIDManager.dumpUIDData(fileOut);
                    dumpRecordsFromTable (fileOut, "guidnext");
                    dumpRecordsFromTable (fileOut, "ts_global_id");
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // MoveUser takes precedence over MoveUserBasic. MoveUserBasic is honoured only when
            // Configuration.isInstallLotusLive() is true and passes false as the isCommand flag.
            // dumpMoveUser catches its own exceptions, so this catch only sees failures from the
            // flush.
            if (commands.contains("MoveUser".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Move User";
                    dumpMoveUser(true, tcFile);
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            } else if (commands.contains("MoveUserBasic".toLowerCase(Locale.ENGLISH))
                    && Configuration.isInstallLotusLive()) {
                try {
                    currentSectionName = "Move User";
                    dumpMoveUser(false, tcFile);
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

            }

            if (commands.contains("DbTransactions".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Transactions";
                    fileOut.println("########## Database Transactions (" + new Date() + ") ##########");
                    fileOut.println("Description: All open database transactions.");
                    // The type codes listed in the heading describe the values printed by
                    // TransactionManager.printStatus.
                    fileOut.println("             Types: 1=DB2, 3=Derby (Cloudscape), 4=SQL and 5=IBM i DB2.");
                    fileOut.flush();
                    TransactionManager.printStatus(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            // Runs only when the backend is Cloudscape and either DerbyPageUsage or DbUsage is
            // requested. On that backend, DbUsage produces both this section and the DBUSAGE
            // section below.
            if (TransactionManager.isCloudscape() && (commands.contains("DerbyPageUsage".toLowerCase(Locale.ENGLISH))
                    || commands.contains("DbUsage".toLowerCase(Locale.ENGLISH)))) {
                try {
                    currentSectionName = "Derby Page Usage ";
                    fileOut.println("########## Derby Page Usage (" + new Date() + ") ##########");
                    fileOut.println("Description: Prints out of the page usage for each table and index to see how much data is being used.");
                    fileOut.println("             When the number of Unfilled Pages is very large, a defrag may be needed.");
                    fileOut.println();
                    fileOut.flush();
                    TransactionManager.printDerbyUsage(fileOut);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("AIS".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Adaptive Initial Sync";
                    fileOut.println("########## Adaptive Initial Sync (AIS)" + " (" + new Date() + ") ##########");
                    fileOut.println("Description: Adaptive Initial Sync status of all users.  Shown is the per application state as well as the date the state was set.");
                    fileOut.println("             INITIAL_STATE - Waiting for the devices to sync the initial, restricted set of data.");
                    fileOut.println("             INITIAL_COMPLETED_STATE - The devices have completed the sync of the initial, restricted set of data and are now eligible for promotion.");
                    fileOut.println("             PROMOTE_NEXT_PS_STATE - Ready to be promoted to the full device settings for all devices on the next prime sync.");
                    fileOut.println("             PROMOTED_STATE - Prime sync and device syncs are running to apply the full device settings to all devices.");
                    fileOut.println("             NORMAL_STATE - AIS completed and the devices are using their respective device settings.  Users in this state are not listed.");
                    fileOut.flush();
                    // Passes Locale.ENGLISH rather than the command's locale, and true as the
                    // second argument. The state names printed by AISManager sit under the English
                    // legend written just above.
                    AISManager.getInstance().printStatus(fileOut, true, Locale.ENGLISH);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }

            if (commands.contains("AFS".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Adaptive Filter Sync";
                    fileOut.println("########## Adaptive Filter Sync (AFS)" + " (" + new Date() + ") ##########");
                    fileOut.println("Description: Adaptive Filter Sync status of all devices.  Shown is the per device per application state as well as the current number of days and last updated time.");
                    fileOut.println("             PROMOTED_STATE - promotion has completed and waiting on the device sync to complete.");
                    fileOut.println("             PROMOTE_NEXT_PS_STATE - the next prime sync can do the next promotion.");
                    fileOut.println("             PROMOTED_DS_COMPLETED_STATE - device sync for the last promotion has completed.");
                    fileOut.println("             NORMAL_STATE - AFS completed and the device is using its respective device settings.  Devices in this state are not listed.");
                    fileOut.println("             The normal flow is PROMOTED_STATE to PROMOTED_DS_COMPLETED_STATE to PROMOTE_NEXT_PS_STATE and then repeat those three states until the number of days reaches the device setting at which point the state changes to NORMAL_STATE.");
                    fileOut.flush();
                    // Same call shape as the AIS section: English locale and true. The legend
                    // above explains the state cycle the printed rows move through.
                    AFSManager.getInstance().printStatus(fileOut, true, Locale.ENGLISH);
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            // Table locks are shown only on Cloudscape and only for the Database option. Other
            // backends skip this block entirely.
            if (TransactionManager.isCloudscape() && commands.contains("Database".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Table Locks";
                    fileOut.println("########## Table Locks (" + new Date() + ") ##########");
                    fileOut.println("Description: List of the current database locks.");
                    fileOut.flush();

                    LockInfo tablelockstats = new LockInfo();
                    tablelockstats.disableAudit();

                    tablelockstats.execute(new AddinParameters(tablelockstats.getCommandName()), locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            if (commands.contains("DbUsage".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Usage Information (DBUSAGE)";
                    fileOut.println("########## Database Usage Information (DBUSAGE) (" + new Date() + ") ##########");
                    fileOut.println("Description: All database record counts sorted by top usage.");
                    fileOut.flush();

                    DbUsage dbUsage = new DbUsage();
                    // setCalledByDump(true) is set on each Db check command before it runs. The
                    // argument * is then passed to every one of them.
                    dbUsage.setCalledByDump(true);
                    dbUsage.disableAudit();

                    dbUsage.execute(new AddinParameters(dbUsage.getCommandName() + " *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            if (commands.contains("DbAccountsCheck".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Accounts Check (DBAccountsCheck)";
                    fileOut.println("########## Database Accounts Check (DBAccountsCheck)" + " (" + new Date() + ") ##########");
                    fileOut.println("Description: All users who have multiple account records when there should only be one.  This should always be none.");
                    fileOut.println();
                    fileOut.flush();

                    DbAccountsCheck dbAccountsCheck = new DbAccountsCheck();
                    dbAccountsCheck.setCalledByDump(true);
                    dbAccountsCheck.disableAudit();

                    dbAccountsCheck.execute(new AddinParameters(dbAccountsCheck.getCommandName() + " " + "Show" + " *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            if (commands.contains("DbRecordsCheck".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Records Check (DBRecordsCheck)";
                    fileOut.println("########## Database Records Check (DBRecordsCheck)" + " (" + new Date() + ") ##########");
                    fileOut.println("Description: All accounts which are missing at least one database record.  This should always be none.");
                    fileOut.println();
                    fileOut.flush();

                    DbRecordsCheck dbRecordsCheck = new DbRecordsCheck();
                    dbRecordsCheck.setCalledByDump(true);
                    dbRecordsCheck.disableAudit();

                    dbRecordsCheck.execute(new AddinParameters(dbRecordsCheck.getCommandName() + " " + "Show" + " *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            if (commands.contains("DbTrashCheck".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Trash Check (DBTrashCheck)";
                    fileOut.println("########## Database Trash Check (DBTrashCheck)" + " (" + new Date() + ") ##########");
                    fileOut.println("Description: All devices which have an issue with the trash folder record.  This should always be none.");
                    fileOut.println();
                    fileOut.flush();

                    DbTrashCheck dbTrashCheck = new DbTrashCheck();
                    dbTrashCheck.setCalledByDump(true);
                    dbTrashCheck.disableAudit();

                    dbTrashCheck.execute(new AddinParameters(dbTrashCheck.getCommandName() + " " + "Show" + " *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
            // DbTablesAllOrdered, DbTablesAll and DbTables are exclusive and are checked from the
            // most complete down, so only the first match runs. dumpTables returns its own rc,
            // which replaces the value held here.
            if (commands.contains("DbTablesAllOrdered".toLowerCase(Locale.ENGLISH))) {
                    rc = dumpTables (fileOut, true, true);
            } else if (commands.contains("DbTablesAll".toLowerCase(Locale.ENGLISH))) {
                    rc = dumpTables (fileOut, true, false);
            } else if (commands.contains("DbTables".toLowerCase(Locale.ENGLISH))) {
                    rc = dumpTables (fileOut, false, false);
            }
            // Runs TableRepair with 'Show *' as a sub-command, after a heading that states the
            // expected result.
            if (commands.contains("TableRepair".toLowerCase(Locale.ENGLISH))) {
                try {
                    currentSectionName = "Database Table Repair Check";
                    fileOut.println("########## Database Table Repair Check (" + new Date() + ") ##########");
                    fileOut.println("Description: Information on the status of the table repairs. " +
                    		"Prints users who have records that violate required database constraints. There should be no users.");
                    fileOut.println();
                    fileOut.flush();

                    TableRepair tableRepair = new TableRepair();
                    tableRepair.disableAudit();

                    tableRepair.execute(new AddinParameters(tableRepair.getCommandName() + " " + "Show" + " *"),
                            locale, fileOut, "text");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }  
            // Chooses a socket listing by os.name. OS/400 uses the snapshot report. Linux (os.name
            // containing nux in any case) uses ss -ap, Windows uses netstat -ao, and other systems
            // use netstat -ap.
            if (commands.contains("NetStat".toLowerCase(Locale.ENGLISH))) {
                try {
                    String osName = System.getProperty("os.name");
                    currentSectionName = "Operating System NetStat";
                    fileOut.println("########## Operating System NetStat (" + new Date() + ") ##########");
                    fileOut.println("Description: Output from running \"netstat\" in the " + osName + " operating system.");
                    fileOut.println();
                    fileOut.flush();

                    if (osName.contains("OS/400")) {
                        fileOut.println("Please refer to NTSSnapshot_*.html for detailed TCP/IP status information on IBM i platform.");
                        if (!this.snapshotAlreadyRun) {
                            dumpIBMiSnapshot();
                        }
                    } else {
                        boolean isLinux = osName.toLowerCase(Locale.ENGLISH).contains("nux");
                        String netStatCmd;
                        if (isLinux) {
                            netStatCmd = "ss -ap";
                        } else if (osName.contains("Win")) {
                            netStatCmd = "netstat -ao";
                        } else { // Everything else (just non-Linux POSIX compliant systems)
                            netStatCmd = "netstat -ap";
                        }
                        // p is declared outside the inner try so the finally can destroy whichever
                        // process was started last, either the first command or the fallback.
                        Process p = null;
                        try {
                            p = Runtime.getRuntime().exec(netStatCmd);
                            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            String line;
                            while (null != (line = input.readLine())) {
                                fileOut.println(line);
                            }
                            input.close();
                            // waitFor runs only after the output has been read to the end. If ss
                            // exits non-zero on Linux, that process is destroyed and netstat -ap
                            // is run and copied the same way. If starting ss throws, the
                            // IOException goes to the inner catch and no fallback runs.
                            if ((0 != p.waitFor()) && isLinux) {
                                p.destroy();
                                p = Runtime.getRuntime().exec("netstat -ap");
                                input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                while (null != (line = input.readLine())) {
                                    fileOut.println(line);
                                }
                                input.close();
                            }
                        } catch (IOException ex) {
                            // IOException from either command is recorded here, and the finally
                            // still writes the closing blank line. Other exceptions reach this
                            // section's outer catch.
                            rc = printException(ex);
                        } finally {
                            fileOut.println();
                            fileOut.flush();
                            if (null != p) {
                                p.destroy();
                            }
                        }
                    }
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }
            }
    
            if (isHttpDumpConfigInCommands) {
                // This block has no catch of its own. An exception here goes to the outer catch of
                // process(), which skips the NSD wait and the closing lines of the file.
                try {
                    currentSectionName = "HTTP Configuration";
                    fileOut.println("########## HTTP Configuration (" + new Date() + ") ##########");
                    if (0 < startHttpDumpConfigTime) {
                        long timeRemaining;
                        final int timeInterval = 1000;
        
                        // Polls once a second until the file appears, quit is requested, or the
                        // command timeout is spent. The check comes before the subtraction, so a
                        // 2500 ms timeout sleeps at 2500, 1500 and 500 remaining, three seconds in
                        // all. An interrupt ends the wait at once.
                        timeRemaining = this.getTimeoutInMillis();
                        while (!httpConfigFile.exists() && !Dispatch.isQuitRequested()
                                && 0 < timeRemaining) {
                            try {
                                timeRemaining = timeRemaining - timeInterval;
                                Thread.sleep(timeInterval);
                            } catch (InterruptedException interruptedEx) {
                                break;
                            }
                        }
        
                        // The same completion line is written however the loop ended. Comparing
                        // the elapsed time with the printed timeout shows whether the wait ran
                        // out.
                        long endHttpDumpConfigTime = System.currentTimeMillis();
                        fileOut.println("HTTP dump config to " + httpConfigFile.getAbsolutePath() +
                                " requested at " + new Date(startHttpDumpConfigTime) +
                                " has completed after " +
                                (endHttpDumpConfigTime - startHttpDumpConfigTime) + "ms" +
                                	" at " + new Date(endHttpDumpConfigTime) + 
                                	" with a timeout of " + this.getTimeoutInMillis() + "ms.");
                        // A shorter summary goes to the command's own output rather than to the
                        // file.
                        printMessage("HTTP dump config to " + httpConfigFile.getAbsolutePath() +
                                " finished at " +
                                new Date(endHttpDumpConfigTime) +
                                " and took " +
                                (endHttpDumpConfigTime - startHttpDumpConfigTime) + "ms.");
                    } else {
                        // Reached when the option was given but no request was sent, either
                        // because HTTP was not running or because the HTTP check threw.
                        fileOut.println("HTTP dump config was SKIPPED because HTTP is not running.");
                    }
                    fileOut.flush();
                } finally {
                    currentSectionName = null;
                }
            }
    
            // Waits for the NSD runnable started earlier. The loop continues while the runnable
            // has not started (it may still be queued) or is still running, and stops early only
            // on a quit request or an interrupt. No timeout is applied here; NSDRunnable passes
            // the command timeout to the program it launches.
            if (null != nsdRunnable) {
                try {
                    currentSectionName = "NSD";
                    long endNSDTime;
                    final int timeInterval = 1000;

                    // Wait for it to complete unless quit requested.
                    while ((!nsdRunnable.isStarted() || nsdRunnable.isRunning()) && 
                            !Dispatch.isQuitRequested()) {
                        try {
                            Thread.sleep(timeInterval);
                        } catch (InterruptedException interruptedEx) {
                            break;
                        }
                    }
                    // endNSDTime minus startNSDTime includes every section written after the NSD
                    // was requested, because startNSDTime was taken before the NSD section.
                    endNSDTime = System.currentTimeMillis();

                    fileOut.println("########## NSD (" + new Date() + ") ##########");
                    fileOut.println("nsd requested at " + new Date(startNSDTime) +
                            " has completed after " +
                            (endNSDTime - startNSDTime) + "ms" +
                            " at " +  new Date(endNSDTime) + " with a timeout of " +
                            this.getTimeoutInMillis() + "ms.");
                    fileOut.flush();
                    printMessage("NSD finished at " + new Date(endNSDTime) + " and took " +
                            (endNSDTime - startNSDTime) + "ms.");
                } finally {
                	currentSectionName = null;
                }
            }
    
            // The closing line repeats the option list. The stream is closed only here, so the
            // file is complete only when process() gets this far.
            fileOut.println();
            fileOut.println();
            fileOut.println("System Dump completed at " + new Date() + " for options " + commands + ".");
            fileOut.flush();
            fileOut.close();

            File outFile = new File(fileName);

            // For XML output, the absolute dump file path is also added as DumpFileName, so
            // programmatic callers can locate the file.
            if (isFormatXml()) {
                getXMLBuilder().addValue(null, getName(), "DumpFileName", outFile.getAbsolutePath());
            }

            // NTS_ADMN_004_FILE reports the input command and the dump file to the caller.
            msg = MsgResource.getMessage("NTS_ADMN_004_FILE", getInputCommand(), outFile);
            printMessage(msg);
        } catch (Exception ex) {
            // Reached for failures outside the guarded sections, such as opening the dump file,
            // and for exceptions from the HTTP wait block.
            rc = printException(ex);
        } finally {
            // Runs on success, on failure, and on the early returns for help or validation errors,
            // so the status thread is stopped in every case.
            if (null != statusRunnable) {
                statusRunnable.shutdown(10000); // 10 seconds to shutdown
            }
        }

        return (rc);
    }

    /**
     * @param summaryOnly
     *            if should only show the summary sections (true) or should show the details (false)
     *            sections as well (true/false)
     * @param fileOut
     */
    private void dumpHAStatus(boolean summaryOnly, PrintStream fileOut) {
        // Writes a column legend and then the HA data. The legend uses the localized column names
        // from MsgResource so it matches the headings HADRCommand prints. The status line is built
        // from StatusLevel, so it follows any change in severities or labels. With summaryOnly
        // true the heading ends in Summary.
        fileOut.println("########## High Availability (HA) " + (summaryOnly ? "Summary" : "") + " (" +
                new Date() + ") ##########");
        fileOut.println("Description: High availability information stored in the Traveler database.");
        fileOut.println("             HA Servers or Standalone Server Section Help");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_DOMINO_NAME") + " - Domino name of the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_ID") + " - The Traveler identifier of the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_HOST_NAME") + " - Host name of the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_IP_PORT") + " - IP Address in use for both the Traveler task and the Traveler servlet running in HTTP, " +
                        "Port number in use for the Traveler task and Port number in use for the Traveler servlet running in HTTP.");
        // Prints the name of the heartbeat setting rather than its value, so the reader knows
        // which setting governs the alive window.
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_ALIVE") + " - True if the server is the local server (the local server is always alive regardless of the heartbeat entry) " +
                        "or has updated its heartbeat entry in the Traveler database within the last " +
                        Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getNotesIniName() + " seconds; false otherwise.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_SERVER_REACHABLE") + " - True if the Traveler task responded to a Traveler ping message; false otherwise.  For a standalone server, always true.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_SERVLET_REACHABLE") + " - True if the Traveler servlet running in the HTTP task responded to a Traveler ping message, false if the servlet failed to respond, " +
                        "or n/a if the server is too old to support this check.  For a standalone server, always true.");
        fileOut.println("                                 False is not necessarily a problem as HTTP only initializes the servlet as needed on the server, so if there has not been an HTTP request to the Traveler servlet yet, this will " +
                        "be false until the servlet is accessed the first time;");
        fileOut.println("                                 however, the HTTP load should be spread such that this servlet is unused for only a short period of time, so false is often an indication of a problem.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_LAST_HEARTBEAT") + " - The last time the server updated its heartbeat entry in the Traveler database.  For a standalone server, always the current time.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_AVAILABILITY") + " - The availability index of the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_USERS") + " - The number of users assigned to the server.  This is tied to the " +
                        "Push.Users.Total" + " stat.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_DEVICES") + " - The number of devices assigned to the server.  This is tied to the " +
                        "Push.Devices.Total" + " stat.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_BUILD_LEVEL") + " - Build level of the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_STARTUP") + " - Time the server was last started.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_DB_VERSION") + " - The DB Schema version that the server is using.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_SITE") + " - The assigned site for the server.");
        fileOut.println("             " + MsgResource.getMessage("NTS_HADR_STATUS") + " - Status of the server.  " + StatusLevel.GREEN.getSeverity() + " is " + 
                        StatusLevel.GREEN.getLabel() + ", " + StatusLevel.YELLOW.getSeverity() + " is " + StatusLevel.YELLOW.getLabel() + 
                        " and " + StatusLevel.RED.getSeverity() + " is " + StatusLevel.RED.getLabel() + ".");
        fileOut.println();

        // The users legend appears only in the detailed case on an HA system, matching the Bind
        // ShowAll output written further down.
        if (!summaryOnly && HADRUtil.isHADR()) {
            fileOut.println("             HA Users Section Help");
            fileOut.println("             " + MsgResource.getMessage("NTS_ADMN_USER") + " - User Name.");
            fileOut.println("             " + MsgResource.getMessage("NTS_ADMN_SERVER") + " - " + MsgResource.getMessage("NTS_HADR_DOMINO_NAME") + " of the server to which the user is bound.");
            fileOut.println("             " + MsgResource.getMessage("NTS_ADMN_UNTIL") + " - The time after which the binding can be changed.");
            fileOut.println("             " + MsgResource.getMessage("NTS_ADMN_TYPE") + " - The type of the bind.  0x00 for Soft (can be moved), 0x01 for Hard (cannot be moved) and 0x02 " +
                           "for Load Balanced Recently (recently moved and cannot be moved again for a period of time as specified by the load balancing algorithm or " + Configuration.NTS_ROUTE_BIND_HOLD_TIME.getNotesIniName() + ").");
            fileOut.println("             " + MsgResource.getMessage("NTS_ADMN_VERSION") + " - The minimum DB Schema version that the user requires.  The user is not permitted to be load balanced to a server running a lower DB Schema version.");
            fileOut.println();
        }
        fileOut.println();
        fileOut.flush();

        // HADRUtil.isHADR() chooses between HA and standalone output. Both branches call
        // getShowOutput with true and !summaryOnly. Only the detailed HA case adds the bind list
        // and the outstanding HADR commands.
        if (HADRUtil.isHADR()) {
            fileOut.println("--- HA Servers (" + new Date() + ") ---");
            fileOut.flush();
            HADRCommand.getShowOutput(true, !summaryOnly, fileOut);
            fileOut.println();

            fileOut.flush();

            if (!summaryOnly) {
                fileOut.println("--- HA Users (" + new Date() + ") ---");
                fileOut.flush();
                // Bind and HADRCommand run as sub-commands with audit disabled, each writing text
                // into the same stream.
                Bind bind = new Bind();
                bind.disableAudit();

                bind.execute(new AddinParameters(bind.getCommandName() + " " + "ShowAll"), locale, fileOut, "text");
                fileOut.println();
                fileOut.flush();

                fileOut.println("--- HA Outstanding Commands (" + new Date() + ") ---");
                fileOut.flush();

                HADRCommand hadrCommand = new HADRCommand();
                hadrCommand.disableAudit();

                hadrCommand.execute(new AddinParameters(hadrCommand.getCommandName() + " " +
                        "Commands"), locale, fileOut, "text");
            }

        } else {
            fileOut.println("--- Standalone Server (" + new Date() + ") ---");
            fileOut.flush();
            HADRCommand.getShowOutput(true, !summaryOnly, fileOut);
            fileOut.println();
            fileOut.flush();
        }
        fileOut.println();
        fileOut.flush();
   }




    /**
     * 
     * @param isCommand 
     *                 Admin Client isCommand indicator
     * @param tcFile
     */
    private void dumpMoveUser (boolean isCommand, AbstractAddinCommand tcFile) {
        // Writes through tcFile's printMessage rather than the stream, matching
        // MoveUserCommand.dump, which also takes the command object. Exceptions are printed here
        // and not rethrown. currentSectionName is cleared here as well as by the caller.
        try {
            tcFile.printMessage("########## Move User (" + new Date() + ") ##########");
            tcFile.printMessage("Description: Move User information stored in the Traveler database and in memory.\n");
            tcFile.flushOutputStream();
            MoveUserCommand.dump(isCommand, tcFile);
        } catch (Exception ex) {
            this.printException(ex);
        } finally {
            this.currentSectionName = null;
        }
    }


    /**
     * IBM i only method to create the Snapshot report in the log directory.
     */
    private void dumpIBMiSnapshot() {
        // Launches the OS/400 snapshot program and marks it as run. The server name is cut at the
        // first slash, so 'SERVER1.ORG/UNIT' becomes 'SERVER1.ORG'. A name without a slash is used
        // whole.
        try {
            // The domino server name on the Domino server page tab.
            // Example "SERVER1.ORG/UNIT"
            String serverName = DominoConfig.getServerName();
            if (null != serverName) {
                int indexSlash = serverName.indexOf('/');
                if (-1 != indexSlash) {
                    serverName = serverName.substring(0, indexSlash);
                }
            }
            // The QNTS library name is built from the release identifier.
            String versionWithoutDot = Version.getExpectedDominoVersion();
            // If the first part has one digit, all dots are dropped, so X.Y.Z gives XYZ. Otherwise
            // the second and third parts are padded to two digits, so 07.1.2 and 07.01.02 both
            // give 070102. Fewer than three parts raise an exception that the catch prints.
            String vrm[] = versionWithoutDot.split("\\.");
            if (vrm[0].length()== 1) {
                // Older version of Domino
                versionWithoutDot = versionWithoutDot.replaceAll("\\.", "");
            } else {
                // Newer version of Domino like 07.01.02
                versionWithoutDot = vrm[0] + ((vrm[1].length() < 2) ? "0" : "") + vrm[1] + ((vrm[2].length()<2) ? "0" : "") + vrm[2];
            }
            // Builds a CL CALL of QNTSSNPSHT in the library named QNTS plus the version digits,
            // passing the short server name as the parameter.
            String clCommand = "system QSYS/CALL PGM(QNTS" + versionWithoutDot + "/QNTSSNPSHT) PARM(" + serverName + ")";
            // The program is started but not waited for; the fixed three-second sleep gives it a
            // head start. The flag is set before the sleep, so an interrupted sleep reaches the
            // catch and resets it to false, allowing a later section to try again.
            Runtime.getRuntime().exec(clCommand);

            this.snapshotAlreadyRun = true;
            Thread.sleep(3000);
        } catch (Exception ex) {
            this.printException(ex);
            this.snapshotAlreadyRun = false;
        }

    }



    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getStatusMessage()
     */
    @Override
    protected String getStatusMessage() {
        // Copies the field once, so the null check and the message use the same value even if
        // process() clears it in between. Without a current section, the generic in-progress
        // message is returned.
        String _currentSectionName = currentSectionName;
        if (null != _currentSectionName) {
            return MsgResource.getMessage("NTS_SYSTEM_DUMP_IN_PROGRESS_WITH_SECTION", _currentSectionName);
        }
        return MsgResource.getMessage("NTS_SYSTEM_DUMP_IN_PROGRESS");
    }

    private void dumpRecordsFromTable(PrintStream fileOut, String tableName) {
        // Selects every row and appends the formatted result between blank lines. The table name
        // is lowercased and joined into the SQL text, and all callers pass fixed literal names.
        String sql = "SELECT * from " + tableName.toLowerCase(Locale.ENGLISH);
        SelectSqlRunner ss = new SelectSqlRunner(sql);
        try {
            // Runs the select through TransactionManager with the configured auto-commit setting.
            // The formatted rows are then taken from the runner.
            TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            fileOut.println();
            fileOut.append(ss.getResultsToDisplay());
            fileOut.println();
        } catch (Exception e) {
            fileOut.println();
            fileOut.append("Unable to dump record from table " + tableName + " using SQL=" + sql + ": " + e.toString());
            fileOut.println();
        }
    }

    private void dumpRecordsFromTable(PrintStream fileOut, String tableName, String orderBy) {
        // The order-by list is uppercased, so 'ts_account_id, ts_device_id' becomes '... order by
        // TS_ACCOUNT_ID, TS_DEVICE_ID'. Errors are handled the same way as in the unordered form.
        String sql = "SELECT * from " + tableName.toLowerCase(Locale.ENGLISH) + " order by " + orderBy.toUpperCase(Locale.ENGLISH);
        SelectSqlRunner ss = new SelectSqlRunner(sql);
        try {
            TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            fileOut.println();
            fileOut.append(ss.getResultsToDisplay());
            fileOut.println();
        } catch (Exception e) {
            fileOut.println();
            fileOut.append("Unable to dump record from table " + tableName + " using SQL=" + sql + ": " + e.toString());
            fileOut.println();
        }
    }

    
    
    
    /**
     * Dump the traveler database tables.
     * @param fileOut Where to dump the information. 
     * @param isAll  Whether to dump all the tables rather than only a subset of them. 
     * @param isOrdered Whether to order the records of each table.
     */
    private int dumpTables (PrintStream fileOut, boolean isAll, boolean isOrdered) {
        // Returns 0 unless a table block throws, in which case the latest printException value is
        // returned. ACCOUNT and TS_SYNC_TIMESTAMP are always dumped. USERS and DEVICE are dumped
        // unless the backend is Cloudscape. The long list after them is dumped only when isAll is
        // true.
        int rc = 0;
        try {
            currentSectionName = "Database ACCOUNT Records";
            fileOut.println("########## Database ACCOUNT Records (" + new Date() + ") ##########");
            fileOut.println("Description: Account Table entries.  Most things in the database are keyed off the ACCOUNT_ID value from this table.");
            fileOut.println("             There should always be one and only one entry for each user name, so if there is more than one result here, " +
            		"something is wrong in the table.");
            fileOut.println("             ACCOUNT_ID - User's account ID.");
            fileOut.println("             LOGIN_NAME - User's user name.");
            fileOut.println("             LOGIN_NAME_HASH - Hash of LOGIN_NAME used for better DB performance.");
            fileOut.println("             LAST_TIME_LOGIN - Obsolete.");
            fileOut.println("             FAILED_LOGIN - Obsolete.");
            fileOut.println("             REPLICA_ID - Replica ID of the user's mail file.");
            fileOut.println("             FLAGS - Bits used for various operations. Has Migrated Trash is 1. Has Migrated Junk is 2. Has Migrated Groups is 4. Traveler User Move in Progress is 8. Traveler User Move has Failed is 16.");
            fileOut.println("                     Traveler User Move has Succeeded is 32. Has Constant Folder UNIDs is 64. DbFoldersCheck will run on the next prime sync is 128. Traveler User Move in Succeeded Pending is 256.");
      
            // isOrdered switches each table to the ordered query, using a key chosen per table, so
            // rows for the same account or device sit together.
            if (isOrdered) {
                dumpRecordsFromTable(fileOut, "account", "ACCOUNT_ID");
            }  else {
                dumpRecordsFromTable(fileOut, "account");
            }
            fileOut.println();
            fileOut.flush();
        } catch (Exception ex) {
            rc = printException(ex);
        } finally {
            this.currentSectionName = null;
        }

        try {
            currentSectionName = "Database TS_SYNC_TIMESTAMP Records";
            fileOut.println("########## Database TS_SYNC_TIMESTAMP Records (" + new Date() + ") ##########");
            fileOut.println("Description: Details (including last sync and how many syncs) for each device for the user.");
            fileOut.println("             TS_ACCOUNT_ID - User's DB account ID.  This account ID is the one used for DB queries and is " +
                    "rarely seen in the visible parts of the system where the user name is seen instead.");
            fileOut.println("             TS_DEVICE_ID - User's DB device's ID.  This device ID is the one used for DB queries and is rarely " +
                    "seen in the visible parts of the system where the TS_DEVICE_NAME is seen instead.");
            fileOut.println("             TS_DEVICE_TYPE_GENERIC - Generic DeviceType. Traveler classifies all devices into groups (generic) " +
                    "and then optionally sub-groups (specific).  For example, iOS8 and iOS9 are specific types of iOS devices.  This is the generic type.");
            fileOut.println("             TS_DEVICE_TYPE_SPECIFIC - Specific DeviceType. Traveler classifies all devices into groups (generic) " +
                    "and then optionally sub-groups (specific).  For example, iOS8 and iOS9 are specific types of iOS devices.  This is the specific type.");
            fileOut.println("                                       If there are no sub-groups or one has not been identified, this will be the same as the generic value.");
            fileOut.println("             TS_SYNC_PROTOCOL_VERSION - Sync protocol version.  This could be SyncML or Exchange ActiveSync.");
            fileOut.println("             TS_DEVICE_NAME - User's device's ID.  This device ID is the one reported by the device and used in most visible parts of the system.");
            fileOut.println("                                                   \"primesync\" is a special device ID used internally for Traveler's prime sync processing.  " +
                            "It is associated with the user and does not directly correspond to any real device.");
            fileOut.println("             TS_DEVICE_DESCRIPTION - Description of the device.  This may contain up to 3 sections separated by a colon.  The first section is the free form text description reported by the device.");
            fileOut.println("                                     The second section is the user-agent, device OS, or a combination of the two.  The third section is the " +
                            "Traveler version of code installed (omitted if not a Verse mobile app client).");
            fileOut.println("             TS_TIME_SYNC_IN_GUD - The last time the device synced.  This does not apply to the special primesync device.");
            fileOut.println("             TS_SYNC_COUNT - The number of times the device has synced.  This does not apply to the special primesync device.");
            if (isOrdered) {
                dumpRecordsFromTable(fileOut, "ts_sync_timestamp", "TS_ACCOUNT_ID, TS_DEVICE_ID");
            } else {
                dumpRecordsFromTable(fileOut, "ts_sync_timestamp");
            }
            fileOut.println();
            fileOut.flush();
        } catch (Exception ex) {
            rc = printException(ex);
        } finally {
            this.currentSectionName = null;
        }

        //The administration tables are not dumped for Derby.
        if (!TransactionManager.isCloudscape()) {   
            try {
                currentSectionName = "Database USERS Records (Administration data)";
                fileOut.println("########## Database USERS Records (Administration data) (" + new Date() + ") ##########");
                fileOut.println("Description: User details used for the Traveler administration interfaces.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "users", "ACCOUNT_ID");
                } else {
                    dumpRecordsFromTable(fileOut, "users");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database DEVICE Records (Administration data)";
                fileOut.println("########## Database DEVICE Records (Administration data) (" + new Date() + ") ##########");
                fileOut.println("Description: Device details used for the Traveler administration interfaces.");
                fileOut.println("             This data is mostly a reflection of parts of the security records used for convenience in various parts of the system.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "device", "ACCOUNT_ID");
                } else {
                    dumpRecordsFromTable(fileOut, "device");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }
        }

        // isAll adds the remaining tables listed below, each in its own guarded block with its own
        // heading and description.
        if (isAll) {

            try {
                currentSectionName = "Database SEC_RECORDS Records";
                fileOut.println("########## Database SEC_RECORDS Records (" + new Date() + ") ##########");
                fileOut.println("Description: SEC_RECORDS table entries. Records that store administrative security information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "sec_records", "user_id");
                } else {
                    dumpRecordsFromTable(fileOut, "sec_records");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database BANNEDDOC Records";
                fileOut.println("########## Database BANNEDDOC Records (" + new Date() + ") ##########");
                fileOut.println("Description: BANNEDDOC table entries. Records that store information on the documents that are banned or are candidates to be banned.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "banneddoc", "caf_guid");
                } else {
                    dumpRecordsFromTable(fileOut, "banneddoc");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_GLOBAL Records";
                fileOut.println("########## Database TS_GLOBAL Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_GLOBAL table entries. Records that store information for each known Traveler.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_global", "lid");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_global");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_GLOBAL_ID Records";
                fileOut.println("########## Database TS_GLOBAL_ID Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_GLOBAL_ID table entries. Records that store unique id generation information for each server.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_global_id", "lid");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_global_id");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database BIND Records";
                fileOut.println("########## Database BIND Records (" + new Date() + ") ##########");
                fileOut.println("Description: BIND table entries. Records that store information on what server each user belongs to.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "bind", "account_id");
                } else {
                    dumpRecordsFromTable(fileOut, "bind");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }


            try {
                currentSectionName = "Database PUSH Records";
                fileOut.println("########## Database PUSH Records (" + new Date() + ") ##########");
                fileOut.println("Description: PUSH table entries. Records that store each user's push information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "push", "ts_account_id, ts_device_id");
                } else {
                    dumpRecordsFromTable(fileOut, "push");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database GUIDMAP Records";
                fileOut.println("########## Database GUIDMAP Records (" + new Date() + ") ##########");
                fileOut.println("Description: GUIDMAP table entries. Stores records for all documents from the user's mail databases that could be synchronized with at least one device.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "guidmap", "caf_guid");
                } else {
                    dumpRecordsFromTable(fileOut, "guidmap");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_GUD_TIMESTAMP Records";
                fileOut.println("########## Database TS_GUD_TIMESTAMP Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_GUD_TIMESTAMP table entries. The sync information for each document as it applies for all devices.");

                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_gud_timestamp", "ts_gud_record_id");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_gud_timestamp");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_RECORD_MAPPING Records";
                fileOut.println("########## Database TS_RECORD_MAPPING Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_RECORD_MAPPING table entries. The sync information for each document as it applies per device.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_record_mapping", "ts_gud_record_id, ts_account_id, ts_device_id");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_record_mapping");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_GUD_RECORD_EX Records";
                fileOut.println("########## Database TS_GUD_RECORD_EX Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_GUD_RECORD_EX table entries. Records that store document sync information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_gud_record_ex", "ts_gud_record_id, ts_account_id, ts_seq");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_gud_record_ex");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_SYNC_TIMESTAMP_FOLDER Records";
                fileOut.println("########## TS_SYNC_TIMESTAMP_FOLDER Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_SYNC_TIMESTAMP_FOLDER table entries. Records that store a timestamp for each user for the last time their mail file was prime synced.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_sync_timestamp_folder", "ts_account_id, ts_type_field_id");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_sync_timestamp_folder");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database ADAPTIVE_FILTER_SYNC Records";
                fileOut.println("########## Database ADAPTIVE_FILTER_SYNC Records (" + new Date() + ") ##########");
                fileOut.println("Description: ADAPTIVE_FILTER_SYNC table entries. Records that store information on each device's adaptive sync filter.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "adaptive_filter_sync", "ts_device_id, pim_type");
                } else {
                    dumpRecordsFromTable(fileOut, "adaptive_filter_sync");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database GRADUATED_SYNC Records";
                fileOut.println("########## Database GRADUATED_SYNC Records (" + new Date() + ") ##########");
                fileOut.println("Description: GRADUATED_SYNC table entries. Records that store adpative initial sync information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "graduated_sync", "ts_account_id, pim_type");
                } else {
                    dumpRecordsFromTable(fileOut, "graduated_sync");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database REPLICAS Records";
                fileOut.println("########## Database REPLICAS Records (" + new Date() + ") ##########");
                fileOut.println("Description: REPLICAS table entries. Records that store the replication information for a user's mail file.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "replicas", "account_id, fmailserver");
                } else {
                    dumpRecordsFromTable(fileOut, "replicas");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database CLIENT_VERSIONS Records";
                fileOut.println("########## Database CLIENT_VERSIONS Records (" + new Date() + ") ##########");
                fileOut.println("Description: ClIENT_VERSIONS table entries. Records that store the Android client version information.");
                // client_versions, schemaversion, guidnext, dbmaintenance and move_user are always
                // dumped unordered, even when isOrdered is true.
                dumpRecordsFromTable(fileOut, "client_versions");
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database SCHEMAVERSION Records";
                fileOut.println("########## Database SCHEMAVERSION Records (" + new Date() + ") ##########");
                fileOut.println("Description: SCHEMAVERSION table entries. Records that store the database schema version information.");
                dumpRecordsFromTable(fileOut, "schemaversion");
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database INV_MAP Records";
                fileOut.println("########## Database INV_MAP Records (" + new Date() + ") ##########");
                fileOut.println("Description: INV_MAP table entries. Records that store calendar invitation information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "inv_map", "ts_account_id, devuid");
                } else {
                    dumpRecordsFromTable(fileOut, "inv_map");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database CAL_INSTANCE_MAP Records";
                fileOut.println("########## CAL_INSTANCE_MAP Records (" + new Date() + ") ##########");
                fileOut.println("Description: CAL_INSTANCE_MAP table entries. Records that store calendar instance mapping information.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "cal_instance_map", "ts_account_id, appt_unid, ts_device_id");
                } else {
                    dumpRecordsFromTable(fileOut, "cal_instance_map");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database LOGSETTINGS Records";
                fileOut.println("########## LOGSETTINGS Records (" + new Date() + ") ##########");
                fileOut.println("Description: LOGSETTINGS table entries. Records that store the log settings of the Traveler servers.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "logsettings", "pname");
                } else {
                    dumpRecordsFromTable(fileOut, "logsettings");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database APPROVEDAPPS Records";
                fileOut.println("########## APPROVEDAPPS Records (" + new Date() + ") ##########");
                fileOut.println("Description: APPROVEDAPPS table entries. Records that store information of approved applications.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "approvedapps", "name, ostype, version");
                } else {
                    dumpRecordsFromTable(fileOut, "approvedapps");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database GUIDNEXT Records";
                fileOut.println("########## GUIDNEXT Records (" + new Date() + ") ##########");
                fileOut.println("Description: GUIDNEXT table entries. A record that is used by DB2/SQL when adding a server to the environment.");
                dumpRecordsFromTable(fileOut, "guidnext");
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TRAVELERREPLICAS Records";
                fileOut.println("########## TRAVELERREPLICAS Records (" + new Date() + ") ##########");
                fileOut.println("Description: TRAVELERREPLICAS table entries. Records that store information on local replicas of user's mail.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "travelerreplicas", "account_id");
                } else {
                    dumpRecordsFromTable(fileOut, "travelerreplicas");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database SENDMAIL Records";
                fileOut.println("########## SENDMAIL Records (" + new Date() + ") ##########");
                fileOut.println("Description: SENDMAIL table entries. Records that store outgoing mail meta-information to prevent sending duplicate mail.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "sendmail", "ts_account_id, ts_device_id, mail_id");
                } else {
                    dumpRecordsFromTable(fileOut, "sendmail");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database CHANGE_HISTORY Records";
                fileOut.println("########## CHANGE_HISTORY Records (" + new Date() + ") ##########");
                fileOut.println("Description: CHANGE_HISTORY table entries. Records that store the change history for UNIDs for a period of time.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "change_history", "id, time");
                } else {
                    dumpRecordsFromTable(fileOut, "change_history");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database INVITEE_STATUS Records";
                fileOut.println("########## INVITEE_STATUS Records (" + new Date() + ") ##########");
                fileOut.println("Description: INVITEE_STATUS table entries. Records that store the invitee status per calendar event.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "invitee_status", "appt_unid");
                } else {
                    dumpRecordsFromTable(fileOut, "invitee_status");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database DBMAINTENANCE Records";
                fileOut.println("########## DBMAINTENANCE Records (" + new Date() + ") ##########");
                fileOut.println("Description: DBMAINTENANCE table entries. Record that stores the information of the database's traveler managed maintenance.");
                dumpRecordsFromTable(fileOut, "dbmaintenance");
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            // The MOVE_USER table is read only when Configuration.isInstallLotusLive() is true.
            // Otherwise no heading is written for it.
            if (Configuration.isInstallLotusLive()) {

                try {
                    currentSectionName = "Database MOVE_USER Records";
                    fileOut.println("########## MOVE_USER Records (" + new Date() + ") ##########");
                    fileOut.println("Description: MOVE_USER table entries. Records that store the information on a user's move between clusters.");
                    dumpRecordsFromTable(fileOut, "move_user");
                    fileOut.println();
                    fileOut.flush();
                } catch (Exception ex) {
                    rc = printException(ex);
                } finally {
                    this.currentSectionName = null;
                }

            }


            try {
                currentSectionName = "Database TS_FIELD_NAME Records";
                fileOut.println("########## TS_FIELD_NAME Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_FIELD_NAME table entries. Records that store the field name to field id mapping.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_field_name", "ts_field_name_id");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_field_name");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }

            try {
                currentSectionName = "Database TS_FILTERS Records";
                fileOut.println("########## TS_FILTERS Records (" + new Date() + ") ##########");
                fileOut.println("Description: TS_FILTERS table entries. Records that store the field name to feild id mapping.");
                if (isOrdered) {
                    dumpRecordsFromTable(fileOut, "ts_filters", "account_id");
                } else {
                    dumpRecordsFromTable(fileOut, "ts_filters");
                }
                fileOut.println();
                fileOut.flush();
            } catch (Exception ex) {
                rc = printException(ex);
            } finally {
                this.currentSectionName = null;
            }
        }
        return rc;
    }



    /**
     * Runs the Domino NSD program.
     */
    private class NSDRunnable implements Runnable {
        /**
         * Extra argument for the NSD program, or null for none. It is set once in the constructor.
         */
        private final String parms;
        /**
         * runnable status
         */
        private boolean started = false, running = false;

        public NSDRunnable(String reqParms) {
            parms = reqParms;
        }

        /**
         * Together with isRunning, this lets process() tell a runnable that is still queued (not
         * started) from one that has finished (started, not running).
         */
        public boolean isStarted() {
            return (started);
        }

        public boolean isRunning() {
            return (running);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // running is set first and cleared in the finally, and started is never cleared. The
            // state therefore moves from not started, to started and running, to started and not
            // running, which is what process() waits on.
            try {
                running = true;
                started = true;
                int flags = 0;
                String osName = System.getProperty("os.name");
                String cmdName = "nsd";

                //Domino data directory on the server.
                String dataDir = Configuration.NTS_DIR_DOMINO_DATA.getString();
                // On systems other than Windows, the full path of nsd.sh (nsd.pgm on OS/400) under
                // the binary directory is used with -batch. On Windows, or when os.name is null,
                // plain nsd is used without -batch. Extra parameters get a separating space only
                // when text already precedes them. Example: Linux with -nomemcheck gives '-batch
                // -nomemcheck'; Windows gives '-nomemcheck'.
                StringBuilder programParms = new StringBuilder();

                //The procedure for un*xes and Windows is a little bit different.
                if (null != osName && !osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
                    // OS/400 Domino requires a pgm extension.
                    if (osName.toLowerCase(Locale.ENGLISH).contains("os/400")) {
                        cmdName = Configuration.NTS_DIR_TRAVELER_BINARY.getString() + '/' + "nsd" + ".pgm";
                    } else {
                        cmdName = Configuration.NTS_DIR_TRAVELER_BINARY.getString() + '/' + "nsd" + ".sh";
                    }
                    programParms.append("-batch");
                }
                if (null != parms) {
                    if (0 != programParms.length()) {
                        programParms.append(' ');
                    }
                    programParms.append(parms);
                }
                // When NativeAccess was not running, failures in the temporary start, run or
                // shutdown are logged at SEVERE and swallowed. In the other branch, exceptions
                // leave run() after the finally.
                if (null == Dispatch.getNativeAccess()) {
                    // Start NativeAccess just for this NSD and shut it down again afterwards.
                    try {
                        Dispatch.startupNativeAccess(false);
                        // The enclosing command's timeout bounds the program run, and flags stay
                        // 0. The data directory is passed as the program's working context.
                        Dispatch.getNativeAccess().dominoOSLoadProgram(cmdName, dataDir,
                                programParms.toString(), flags, getTimeoutInMillis(), true);
                        Dispatch.shutdownNativeAccess(10000);
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "SystemDump$NSDRunnable", "run", 3510, 0,
                                    "Exception trying to take an NSD when NativeAccess was not already running", e);
                        }
                    }

                } else {
                    Dispatch.getNativeAccess().dominoOSLoadProgram(cmdName, dataDir,
                            programParms.toString(), flags, getTimeoutInMillis(), true);
                }
            } finally {
                // Clearing running in the finally releases the wait in process() even when the
                // program fails. Dispatch's data for this thread is destroyed afterwards.
                running = false;
                Dispatch.destroyDispatchThreadData();
            }
        }
    }

    @Override
    protected Remoteability getRemoteability() {
        // Remoteability.Any is returned, so the command's remoteability is not restricted.
        return Remoteability.Any;
    }

    /*
     * (non-Javadoc)
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteTimeout()
     */
    @Override
    public long getRemoteTimeout() {
        // Scales the status interval setting by 1100, so 60 gives 66000, a tenth more than the
        // interval scaled by a thousand.
        return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100;
    }


    /**
     * Runs a dump from code, using the option words of the given setting: ['Status','Stat']
     * becomes 'SystemDump status stat'. An empty array gives plain SystemDump, which falls back to
     * the configured defaults. Output goes to a discarded in-memory stream in xml format, so no
     * status thread starts and only the dump file remains.
     */
    public static void createSystemDump(Configuration config) {
        // The caller's logging context is copied, cleared for the run, and restored in finally.
        // The restore also runs when the copy is null and nothing was cleared.
        UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
        try {
            if (null != loggingContext) {
                XLog.clearLoggingContext();
            }
            StringBuilder reqCommand = new StringBuilder("SystemDump");

            String[] defaultCommandsArray = config.getStringArray();
            for (String cmd : defaultCommandsArray) {
                reqCommand.append(' ');
                reqCommand.append(cmd.toLowerCase(Locale.ENGLISH));
            }
            AbstractAddinCommand systemDump = new SystemDump();
            systemDump.disableAudit();
            // Audit is disabled, and the English locale and the xml format are passed explicitly.
            // Any messages printed by the command go to the byte buffer and are dropped.
            systemDump.execute(reqCommand, Locale.ENGLISH, new PrintStream(new ByteArrayOutputStream()), "xml");
        } finally {
            XLog.restoreLoggingContext(loggingContext);
        }
    }
}
