/*
 * Stand-in for the native library travelerca (libtravelerca.so): what it reports about the server
 * and the process: memory, disk activity, CPU time, the server's ping answer, version and
 * statistics, and the analytics events the product adds.
 *
 * Statistics: the library reports the server statistics it measures itself (facilities Server,
 * Platform, Mem, Disk; names as "Facility.Name"). The server's version is notes.ini's
 * FaultRecovery_Build and its build number notes.ini's ServerBuildNumber. Only this server
 * answers; another one does not respond. Analytics events are written, one line each, to
 * insights.log in the server's diagnostics directory (they cannot be sent on from here).
 */
package travelercastub;

import dominostub.data.DataDirectory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ServerInfo {

    private static final long MB = 1024L * 1024L;
    private static final Object DISK = new Object();
    private static long lastDiskTicks = -1;
    private static long lastDiskTime;

    private ServerInfo() {
    }

    private static com.sun.management.OperatingSystemMXBean os() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    /** A value of /proc/meminfo in bytes (0 when it cannot be read). */
    private static long meminfo(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII)) {
                if (line.startsWith(key + ":")) {
                    return Long.parseLong(line.substring(key.length() + 1).trim().split("\\s+")[0]) * 1024L;
                }
            }
        } catch (IOException | RuntimeException e) {
            // no /proc here
        }
        return 0;
    }

    /** A value of /proc/self/status in bytes (0 when it cannot be read). */
    private static long processStatus(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"), StandardCharsets.US_ASCII)) {
                if (line.startsWith(key + ":")) {
                    return Long.parseLong(line.substring(key.length() + 1).trim().split("\\s+")[0]) * 1024L;
                }
            }
        } catch (IOException | RuntimeException e) {
            // no /proc here
        }
        return 0;
    }

    /**
     * The memory of the system and of this process (NativeMemory, in MB): physical memory and what
     * is free of it, swap, the process's address space, and what the process has allocated outside
     * the Java heap (resident size less the heap in use).
     */
    public static Object jniGetMemory() {
        long totalPhys = (0 != meminfo("MemTotal")) ? meminfo("MemTotal") : os().getTotalMemorySize();
        long availPhys = (0 != meminfo("MemAvailable")) ? meminfo("MemAvailable") : os().getFreeMemorySize();
        long totalVirtual = processStatus("VmSize");
        long resident = processStatus("VmRSS");
        long heap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long used = Math.max(0L, resident - heap);
        long load = (totalPhys > 0) ? (100L * (totalPhys - availPhys) / totalPhys) : 0L;
        return Calls.make("com.pelrara.sync.util.NativeMemory", Long.valueOf(load), Long.valueOf(totalPhys / MB), Long.valueOf(availPhys / MB),
                Long.valueOf(os().getTotalSwapSpaceSize() / MB), Long.valueOf(os().getFreeSwapSpaceSize() / MB), Long.valueOf(totalVirtual / MB),
                Long.valueOf(Math.max(0L, totalVirtual - resident) / MB), Long.valueOf(Math.max(1L, used / MB)));
    }

    /**
     * Whether a disk is busy: one of the system's disks was busy more than 90% of the time since
     * the last check (the first check only takes the measure).
     */
    public static boolean jniGetDiskBusy() {
        long busiest = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/diskstats"), StandardCharsets.US_ASCII)) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 12 && !f[2].startsWith("loop") && !f[2].startsWith("ram")) {
                    busiest = Math.max(busiest, Long.parseLong(f[12]));
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        synchronized (DISK) {
            long now = System.currentTimeMillis();
            boolean busy = lastDiskTicks >= 0 && now > lastDiskTime && (busiest - lastDiskTicks) * 100L > (now - lastDiskTime) * 90L;
            lastDiskTicks = busiest;
            lastDiskTime = now;
            return busy;
        }
    }

    /** The CPU time this process has used, in milliseconds. */
    public static long jniGetActualProcessTime() {
        return os().getProcessCpuTime() / 1000000L;
    }

    /**
     * Pings a server (DominoServerPingInfo: the name in, the answering server's name, status,
     * ping time in ms and availability index out). The index is 100 for an idle server, less as the
     * system load grows.
     */
    public static int jniGetServerPingInfo(Object pingInfo) {
        long start = System.nanoTime();
        String name = (String) Calls.call(pingInfo, "getServerName");
        int status = (null != Directory.dataDirectory(name)) ? Codes.NOERROR : Codes.ERR_SERVER_NOT_RESPONDING;
        Calls.set(pingInfo, "status", Integer.valueOf(status));
        if (Codes.NOERROR == status) {
            double load = os().getSystemLoadAverage();
            int cpus = Math.max(1, os().getAvailableProcessors());
            int index = (load < 0) ? 100 : (int) Math.max(0L, Math.round(100.0 - 100.0 * load / cpus));
            Calls.set(pingInfo, "mailServerName", Directory.jniGetServerName(name));
            Calls.set(pingInfo, "workloadIndex", Integer.valueOf(index));
            Calls.set(pingInfo, "pingTime", Long.valueOf((System.nanoTime() - start) / 1000000L));
        } else {
            Calls.set(pingInfo, "pingTime", Long.valueOf(Long.MAX_VALUE));
            Calls.set(pingInfo, "workloadIndex", Integer.valueOf(Integer.MAX_VALUE));
        }
        Calls.call(pingInfo, "setLastUpdatedToNow");
        return status;
    }

    /** The Domino release of a server (null when it does not answer or none is recorded). */
    public static String jniGetServerVersion(String server) {
        return Directory.isLocal(server) ? Library.setting("FaultRecovery_Build") : null;
    }

    /** The build number of the server of a database (0 when it does not answer or none is recorded). */
    public static int jniGetDominoServerLevel(String token, String server, String path) {
        String build = Directory.isLocal(server) ? Library.setting("ServerBuildNumber") : null;
        try {
            return (null == build) ? 0 : Integer.parseInt(build.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The server statistics the library measures, by full name. */
    static Map<String, String> statistics() {
        Map<String, String> s = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        s.put("Server.Name", String.valueOf(Library.serverName()));
        if (null != Library.setting("FaultRecovery_Build")) {
            s.put("Server.Version.Notes", Library.setting("FaultRecovery_Build"));
        }
        if (null != Library.setting("ServerBuildNumber")) {
            s.put("Server.Version.Notes.BuildNumber", Library.setting("ServerBuildNumber"));
        }
        s.put("Server.Version.OS", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        s.put("Server.CPU.Count", Integer.toString(os().getAvailableProcessors()));
        s.put("Platform.System.LoadAverage", String.format(Locale.ENGLISH, "%.2f", os().getSystemLoadAverage()));
        s.put("Platform.System.PctCombinedCpuUtil", String.format(Locale.ENGLISH, "%.1f", Math.max(0.0, 100.0 * os().getCpuLoad())));
        s.put("Platform.Process.PctCpuUtil", String.format(Locale.ENGLISH, "%.1f", Math.max(0.0, 100.0 * os().getProcessCpuLoad())));
        s.put("Mem.PhysicalRAM", Long.toString(os().getTotalMemorySize()));
        s.put("Mem.Free", Long.toString(os().getFreeMemorySize()));
        s.put("Mem.Allocated.Process", Long.toString(processStatus("VmRSS")));
        try {
            Path data = DataDirectory.root().toPath().toAbsolutePath();
            FileStore store = Files.getFileStore(data);
            String disk = data.toString().replace('/', '_');
            s.put("Disk." + disk + ".Size", Long.toString(store.getTotalSpace()));
            s.put("Disk." + disk + ".Free", Long.toString(store.getUsableSpace()));
        } catch (IOException e) {
            // no disk figures then
        }
        return s;
    }

    /**
     * The server statistics of a facility (stat: a name or a name prefix ending in '*'; null: all),
     * by full name into stats. The command shows them (1); the measured figures cannot be deleted
     * (2 leaves them).
     */
    public static int jniProcessTravelerStats(int cmd, String facility, String stat, Map<String, String> stats) {
        String prefix = (null == facility ? "" : facility + ".") + (null == stat ? "" : stat);
        boolean wildcard = null == stat || prefix.endsWith("*");
        String p = wildcard && prefix.endsWith("*") ? prefix.substring(0, prefix.length() - 1) : prefix;
        if (0 != (cmd & 1)) {
            for (Map.Entry<String, String> e : statistics().entrySet()) {
                if (wildcard ? e.getKey().regionMatches(true, 0, p, 0, p.length()) : e.getKey().equalsIgnoreCase(p)) {
                    stats.put(e.getKey(), e.getValue());
                }
            }
        }
        return Codes.NOERROR;
    }

    /** A statistic of a server (null when the server does not answer or has no such statistic). */
    public static String jniGetRemoteStat(String server, String facility, String stat) {
        if (!Directory.isLocal(server)) {
            return null;
        }
        return statistics().get(facility + "." + stat);
    }

    /** Writes an analytics event (type and attributes) to insights.log in the diagnostics directory. */
    public static void jniInsightsAddEntry(String eventType, String attributes) throws IOException {
        String diag = System.getProperty("domino.diag.dir");
        File dir = (null != diag && new File(diag).isDirectory()) ? new File(diag) : new File(DataDirectory.root(), "TECHNICAL_SUPPORT");
        Files.createDirectories(dir.toPath());
        String line = dominostub.data.Stamp.now().format() + '\t' + eventType + '\t' + attributes.replace('\n', ' ') + '\n';
        Files.write(new File(dir, "insights.log").toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }
}
