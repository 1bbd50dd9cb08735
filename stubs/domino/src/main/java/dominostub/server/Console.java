/*
 * Stand-in for the Domino server and its console. Takes the data directory (holding notes.ini),
 * loads the tasks listed in notes.ini's ServerTasks, then reads console commands from standard input:
 *   load traveler | load http | load runjava <class> [args]   start a task in its own JVM
 *   tell <task> <text>       put the text into the task's message queue MQ$<TASK>
 *   restart task <task>      tell the task to quit, then load it again
 *   set config <name>=<value> / show config <name>    notes.ini
 *   show tasks | show stat [prefix]
 *   quit | exit              stop the tasks and the server
 * Tasks reach it over the loopback port in notes.ini (DominoConsolePort) for their message queues,
 * console text, status lines, statistics and console commands (DominoServer.sendConsoleCommand).
 *
 * Usage: java -cp <classpath> dominostub.server.Console [-cp <task classpath>] <data directory>
 */
package dominostub.server;

import dominostub.data.NotesIni;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one console loop that turns typed commands, and commands sent by tasks, into task JVM
 * processes, notes.ini changes and entries in a shared ServerState. That ServerState holds the
 * queues, status lines and statistics that both the console and each task Session read and write.
 * Tasks are tracked in the tasks map under "name#pid" keys. Its monitor is waited on by restart
 * and shutdown, and taskEnded notifies it whenever a process ends, so those waits wake early
 * instead of running out their timeout.
 */
public final class Console {
    /** The sync task's add-in class. */
    static final String TRAVELER_CLASS = "com.pelrara.sync.admin.MainTask";
    /** Exit code of a task that asks to be loaded again (the add-in's -13). */
    static final int RC_RESTART = -13 & 0xFF;
    /** The Domino release the add-in loader is made for (the add-in checks the server's against it). */
    static final String LOADER_RELEASE = "14.0.0";
    /** Seconds a task has to end after the server asked it to. */
    private static final int QUIT_WAIT_SECONDS = 120;

    private final File dataDir;
    private final String taskClasspath;
    private final ServerState state = new ServerState();
    private final Map<String, Process> tasks = new LinkedHashMap<String, Process>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean quitting;
    private ServerSocket serverSocket;

    private Console(File dataDir, String taskClasspath) {
        this.dataDir = dataDir;
        this.taskClasspath = taskClasspath;
    }

    public static void main(String[] args) throws Exception {
        String cp = System.getProperty("java.class.path");
        int i = 0;
        if ((args.length > 1) && "-cp".equals(args[0])) {
            cp = args[1];
            i = 2;
        }
        if (args.length <= i) {
            System.err.println("Usage: dominostub.server.Console [-cp <task classpath>] <data directory>");
            System.exit(2);
        }
        File dir = new File(args[i]).getCanonicalFile();
        System.setProperty("domino.data", dir.getPath());
        Console console = new Console(dir, absoluteClasspath(cp));
        console.start();
        console.readCommands();
        console.stopped.await();
        System.exit(0);
    }

    /** Relative class path entries resolved here, since tasks run in the data directory. */
    private static String absoluteClasspath(String cp) {
        StringBuilder b = new StringBuilder();
        for (String entry : cp.split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(File.pathSeparatorChar);
            }
            b.append(entry.endsWith("*") ? entry : new File(entry).getAbsolutePath());
        }
        return b.toString();
    }

    private void start() throws IOException {
        // Tasks find their files through notes.ini's Directory (they run in the data directory, so
        // a relative one that names it stays) and load native code from NotesProgram (made absolute).
        String directory = NotesIni.get("Directory");
        File named = (null == directory) ? null : new File(directory);
        if ((null != named) && !named.isAbsolute()) {
            named = new File(dataDir, directory);
        }
        if ((null == named) || !named.getCanonicalFile().equals(dataDir)) {
            NotesIni.set("Directory", dataDir.getPath());
        }
        String program = NotesIni.get("NotesProgram");
        if ((null != program) && !program.isEmpty() && !new File(program).isAbsolute()) {
            NotesIni.set("NotesProgram", new File(dataDir, program).getCanonicalPath());
        }
        int port = ConsoleLink.consolePort();
        if (port <= 0) {
            throw new IOException("notes.ini in " + dataDir + " has no " + ConsoleLink.PORT_SETTING + " setting");
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ConsoleAccept");
        acceptor.setDaemon(true);
        acceptor.start();
        // Stopped by a signal, the server still asks its tasks to end first.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!quitting) {
                stopTasks();
            }
        }));
        print("Server " + NotesIni.get("ServerName") + " started on " + dataDir + " (console port " + port + ")");

        String serverTasks = NotesIni.get("ServerTasks");
        if (null != serverTasks) {
            for (String task : serverTasks.split(",")) {
                if (!task.trim().isEmpty()) {
                    run("load " + task.trim());
                }
            }
        }
    }

    private void readCommands() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // At the end of the input the server goes on running until a task or a signal stops it.
        while ((0 != stopped.getCount()) && (null != (line = in.readLine()))) {
            run(line);
        }
        if (0 != stopped.getCount()) {
            print("End of console input: the server runs on until a signal stops it (process " + ProcessHandle.current().pid() + ")");
        }
    }

    static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** Runs one console command. */
    void run(String line) {
        String cmd = line.trim();
        if (cmd.isEmpty()) {
            return;
        }
        String[] words = cmd.split("\\s+", 3);
        // The verb must be spelled out in full, so "sh ta" gives "Unknown command". The real
        // Domino console accepts abbreviated commands such as "sh ta" for "show tasks".
        String verb = words[0].toLowerCase(Locale.ENGLISH);
        String rest = cmd.substring(words[0].length()).trim();
        try {
            switch (verb) {
            case "load":
                load(rest);
                break;
            case "tell":
                tell(rest);
                break;
            case "restart":
                if ((words.length == 3) && "task".equalsIgnoreCase(words[1])) {
                    restartTask(words[2].trim());
                } else {
                    print("Usage: restart task <task>");
                }
                break;
            case "set":
                setConfig(rest);
                break;
            case "show":
                show(rest);
                break;
            case "quit":
            case "exit":
                quit();
                break;
            default:
                print("Unknown command: " + cmd);
            }
        } catch (Exception e) {
            print("Error running '" + cmd + "': " + e);
        }
    }

    private void load(String args) throws IOException {
        String[] words = args.split("\\s+");
        String task = words[0].toLowerCase(Locale.ENGLISH);
        List<String> taskArgs = new ArrayList<String>(Arrays.asList(words).subList(1, words.length));
        String mainClass;
        switch (task) {
        case "":
            print("Usage: load <task> [arguments]");
            return;
        case "traveler":
            mainClass = TaskLauncher.class.getName();
            taskArgs.add(0, TRAVELER_CLASS);
            break;
        case "http":
            mainClass = HttpTask.class.getName();
            break;
        case "runjava":
            if (taskArgs.isEmpty()) {
                print("Usage: load runjava <class> [arguments]");
                return;
            }
            mainClass = TaskLauncher.class.getName();
            task = taskArgs.get(0).substring(taskArgs.get(0).lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
            break;
        // Only traveler, http and runjava can be loaded here, and any other name is refused with
        // this message. A real Domino server loads its other server tasks, such as router or
        // replica, by name.
        default:
            print("Unable to load " + words[0] + ": no such task on this server");
            return;
        }
        launch(task, mainClass, taskArgs);
    }

    private void launch(String task, String mainClass, List<String> args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(taskClasspath);
        command.add("-Ddomino.data=" + dataDir.getPath());
        command.add("-Ddomino.data.dir=" + dataDir.getPath());
        String program = NotesIni.get("NotesProgram");
        if ((null != program) && !program.isEmpty()) {
            command.add("-Dserver.binary.dir=" + program);
        }
        command.add("-Ddomino.expected.version=" + LOADER_RELEASE);
        String logDir = NotesIni.get("logfile_dir");
        if ((null != logDir) && !logDir.isEmpty()) {
            command.add("-Ddomino.diag.dir=" + logDir);
        }
        command.add(mainClass);
        command.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(dataDir);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();
        p.getOutputStream().close();
        synchronized (tasks) {
            tasks.put(task + "#" + p.pid(), p);
        }
        p.onExit().thenAccept(ended -> taskEnded(task, mainClass, args, ended));
    }

    private void taskEnded(String task, String mainClass, List<String> args, Process p) {
        synchronized (tasks) {
            tasks.remove(task + "#" + p.pid());
            tasks.notifyAll();
        }
        if ((RC_RESTART == p.exitValue()) && !quitting) {
            print("Task " + task + " asked to be restarted");
            try {
                launch(task, mainClass, args);
            } catch (IOException e) {
                print("Unable to restart " + task + ": " + e);
            }
        }
    }

    private boolean isRunning(String task) {
        synchronized (tasks) {
            for (String key : tasks.keySet()) {
                if (key.startsWith(task + "#")) {
                    return true;
                }
            }
            return false;
        }
    }

    private void tell(String args) {
        String[] words = args.split("\\s+", 2);
        if (words[0].isEmpty()) {
            print("Usage: tell <task> <text>");
            return;
        }
        String queue = "MQ$" + words[0].toUpperCase(Locale.ENGLISH);
        String text = (words.length > 1) ? words[1] : "";
        if (0 != state.put(queue, text)) {
            print("Task " + words[0] + " is not running");
        }
    }

    private void restartTask(String task) {
        String name = task.toLowerCase(Locale.ENGLISH);
        // The restart waits for the task to end, so it runs beside the console.
        Thread t = new Thread(() -> {
            tell(name + " quit");
            long end = System.currentTimeMillis() + QUIT_WAIT_SECONDS * 1000L;
            synchronized (tasks) {
                while (isRunning(name) && (System.currentTimeMillis() < end)) {
                    try {
                        tasks.wait(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (!quitting) {
                run("load " + name);
            }
        }, "Restart " + name);
        t.setDaemon(true);
        t.start();
    }

    private void setConfig(String args) {
        String[] words = args.split("\\s+", 2);
        int eq = (words.length > 1) ? words[1].indexOf('=') : -1;
        if (!"config".equalsIgnoreCase(words[0]) || (eq <= 0)) {
            print("Usage: set config <name>=<value>");
            return;
        }
        String name = words[1].substring(0, eq).trim();
        String value = words[1].substring(eq + 1).trim();
        NotesIni.set(name, value);
        print("Set " + name + "=" + value);
    }

    private void show(String args) {
        String[] words = args.split("\\s+", 2);
        String what = words[0].toLowerCase(Locale.ENGLISH);
        String arg = (words.length > 1) ? words[1].trim() : "";
        switch (what) {
        case "config":
            String value = NotesIni.get(arg);
            print(arg + "=" + (null == value ? "" : value));
            break;
        case "tasks":
            print(String.format("%-20s %s", "Task", "Description"));
            for (String[] line : state.statusLines()) {
                print(String.format("%-20s %s", line[0], line[1]));
            }
            break;
        case "stat":
            for (Map.Entry<String, String> e : state.stats(arg).entrySet()) {
                print("  " + e.getKey() + " = " + e.getValue());
            }
            break;
        default:
            print("Usage: show config <name> | show tasks | show stat [name prefix]");
        }
    }

    /** Asks every task to end, waits for them, then stops the server. */
    private void quit() {
        if (quitting) {
            return;
        }
        print("Server shutdown in progress");
        stopTasks();
        print("Server shutdown complete");
        stopped.countDown();
        System.exit(0);
    }

    /** Asks every task to end (their queues quit, their links told to terminate) and waits for them. */
    private void stopTasks() {
        quitting = true;
        for (String queue : state.queueNames()) {
            state.putQuit(queue);
        }
        synchronized (sessions) {
            for (Session s : sessions) {
                s.send("0\tTERM");
            }
        }
        long end = System.currentTimeMillis() + QUIT_WAIT_SECONDS * 1000L;
        synchronized (tasks) {
            while (!tasks.isEmpty() && (System.currentTimeMillis() < end)) {
                try {
                    tasks.wait(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        destroyTasks();
    }

    private void destroyTasks() {
        List<Process> left;
        synchronized (tasks) {
            left = new ArrayList<Process>(tasks.values());
        }
        for (Process p : left) {
            p.destroy();
        }
        for (Process p : left) {
            try {
                p.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                Session session = new Session(s);
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread t = new Thread(session, "ConsoleSession");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One task process's connection: it owns the queues and status lines it creates. */
    private final class Session implements Runnable {
        private final Socket socket;
        private Writer out;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                // the task has gone; its reader ends the session
            }
        }

        private void reply(String id, int rc, String text) {
            send(id + "\t" + rc + "\t" + ConsoleLink.escape(text));
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                if (quitting) {
                    send("0\tTERM");
                }
                String line;
                while (null != (line = in.readLine())) {
                    handle(ConsoleLink.split(line));
                }
            } catch (IOException e) {
                // connection lost: the task has ended
            } finally {
                synchronized (sessions) {
                    sessions.remove(this);
                }
                state.dropOwner(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        private void handle(String[] f) {
            String id = f[0];
            switch (f[1]) {
            case "OPEN":
                reply(id, state.open(this, f[2], "1".equals(f[3])), "");
                break;
            case "CLOSE":
                reply(id, state.close(this, f[2]), "");
                break;
            case "PUT":
                reply(id, state.put(f[2], f[3]), "");
                break;
            case "GET":
                // A wait must not hold up the task's other requests.
                Thread t = new Thread(() -> {
                    Object[] r = state.get(f[2], Long.parseLong(f[3]));
                    reply(id, (Integer) r[0], (String) r[1]);
                }, "ConsoleGet");
                t.setDaemon(true);
                t.start();
                break;
            case "QUITPENDING":
                reply(id, 0, state.isQuitPending(f[2]) ? "1" : "0");
                break;
            case "PUTQUIT":
                reply(id, state.putQuit(f[2]), "");
                break;
            case "PRINT":
                print(f[2]);
                reply(id, 0, "");
                break;
            case "CMD":
                // Run beside the session: a command may wait on this very task (quit, restart).
                Thread c = new Thread(() -> Console.this.run(f[2]), "ConsoleCommand");
                c.setDaemon(true);
                c.start();
                reply(id, 0, "");
                break;
            case "SLCREATE":
                reply(id, 0, Integer.toString(state.createStatusLine(this, f[2])));
                break;
            case "SLSET":
                state.setStatusLine(Integer.parseInt(f[2]), f[3]);
                reply(id, 0, "");
                break;
            case "SLDEL":
                state.deleteStatusLine(Integer.parseInt(f[2]));
                reply(id, 0, "");
                break;
            case "STAT":
                state.stat(f[2], f[3], f[4]);
                reply(id, 0, "");
                break;
            default:
                reply(id, 1, "unknown request " + f[1]);
            }
        }
    }
}
