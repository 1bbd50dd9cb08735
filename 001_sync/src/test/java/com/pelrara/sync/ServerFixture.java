package com.pelrara.sync;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test fixture: the Domino server console stand-in (dominostub.server.Console) in a child JVM, on a
 * copy of the example data directory (stubs/domino/data, copied into target/) with free loopback
 * ports written into its notes.ini (DominoConsolePort, NTS_PORT_TRAVELER, NTS_PORT_SERVLET) and
 * names.nsf's server document (HTTP_Port), and NotesProgram pointing at the native library stand-in
 * (stubs/travelerca/target), config.ini's NTS_JAR at its jar. The copy's dates are moved forward by
 * the whole days from 2026-12-12 to the day of the run, so that the example data stands to the run's
 * day as it stood on 2026-12-12; a test moves its own dates the same way with moved(). Usage:
 *
 * <pre>
 * try (ServerFixture server = ServerFixture.start()) {
 *     server.loadTraveler();                       // sync task and HTTP task up
 *     String out = server.command("tell traveler status");
 *     URL url = new URL(server.httpBase() + "/traveler");
 * }
 * </pre>
 */
public final class ServerFixture implements AutoCloseable {
    /** Class path entries of the test run that the server's tasks do not get (test tools, the older Equinox). */
    private static final Pattern NOT_FOR_TASKS = Pattern.compile(".*[/\\\\](junit-|opentest4j|apiguardian|surefire|org\\.eclipse\\.osgi-3\\.7)[^/\\\\]*");
    private static final long QUIET_MS = 2000;
    /** Whole days from 2026-12-12, the day the example data stands for, to the day of the run (UTC). */
    private static final long DAYS_MOVED = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 12), LocalDate.now(ZoneOffset.UTC));

    private final File dataDir;
    private final int httpPort;
    private final Process process;
    private final StringBuilder output = new StringBuilder();
    private final OutputStream input;

    private ServerFixture(File dataDir, int httpPort, Process process) {
        this.dataDir = dataDir;
        this.httpPort = httpPort;
        this.process = process;
        this.input = process.getOutputStream();
        Thread reader = new Thread(this::read, "ServerFixture output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Copies the example data directory, sets free ports and starts the console (no task loaded yet). */
    public static ServerFixture start() throws IOException {
        return start(Collections.<String, String>emptyMap());
    }

    /** As start(), with further environment variables for the console and the tasks it starts (they inherit them). */
    public static ServerFixture start(Map<String, String> environment) throws IOException {
        File module = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
        File root = module.getParentFile();
        File target = new File(module, "target");
        target.mkdirs();
        File dataDir = Files.createTempDirectory(target.toPath(), "server-").toFile();
        copy(new File(root, "stubs/domino/data").toPath(), dataDir.toPath());
        moveDates(dataDir.toPath());

        int consolePort = freePort();
        int travelerPort = freePort();
        int servletPort = freePort();
        int httpPort = freePort();
        Path ini = new File(dataDir, "notes.ini").toPath();
        String text = Files.readString(ini, StandardCharsets.UTF_8);
        text = setting(text, "DominoConsolePort", Integer.toString(consolePort));
        text = setting(text, "NTS_PORT_TRAVELER", Integer.toString(travelerPort));
        text = setting(text, "NTS_PORT_SERVLET", Integer.toString(servletPort));
        text = setting(text, "NotesProgram", new File(root, "stubs/travelerca/target").getPath());
        Files.writeString(ini, text, StandardCharsets.UTF_8);
        Path config = new File(dataDir, "domino/workspace/.config/config.ini").toPath();
        Files.writeString(config, setting(Files.readString(config, StandardCharsets.UTF_8), "NTS_JAR",
                new File(root, "stubs/travelerca/target/Traveler/lib/traveler.jar").getPath()), StandardCharsets.UTF_8);
        Path names = new File(dataDir, "names.nsf").toPath();
        Files.writeString(names, Files.readString(names, StandardCharsets.UTF_8)
                .replaceAll("(?m)^(\\s*item HTTP_Port NUMBERS) .*$", "$1 " + httpPort), StandardCharsets.UTF_8);

        List<String> cp = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty() && !NOT_FOR_TASKS.matcher(entry).matches()) {
                // the product's classes as the tasks have them: its jar in the program folder
                cp.add(entry.equals(new File(target, "classes").getPath()) ? new File(root, "stubs/travelerca/target/Traveler/lib/traveler.jar").getPath() : entry);
            }
        }
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", String.join(File.pathSeparator, cp), "dominostub.server.Console", dataDir.getPath());
        pb.directory(dataDir);
        pb.redirectErrorStream(true);
        pb.environment().putAll(environment);
        ServerFixture server = new ServerFixture(dataDir, httpPort, pb.start());
        server.waitFor("started on .*\\(console port " + consolePort + "\\)", 0, 60);
        return server;
    }

    /** Types load traveler and waits until the sync task has started and has loaded HTTP; returns the output. */
    public String loadTraveler() throws IOException {
        int mark = mark();
        type("load traveler");
        waitFor("The sync task has started\\.|The sync task has shut down\\.", mark, 240);
        return waitFor("HTTP Server: Started|HTTP Server: Unable|The sync task has shut down\\.", mark, 120);
    }

    /** Types a console line and returns its output once it settles (two quiet seconds), at most 60 seconds. */
    public String command(String line) throws IOException {
        return command(line, null, 60);
    }

    /**
     * Types a console line and returns the output that follows, once the pattern (a regular expression,
     * found anywhere in it) shows, or when no pattern is given, once it settles; at most the given seconds.
     */
    public String command(String line, String pattern, int seconds) throws IOException {
        int mark = mark();
        type(line);
        return waitFor(pattern, mark, seconds);
    }

    /**
     * Waits for the pattern (or, when null, for the output to settle) in the output after mark; returns
     * that output. Fails with an IOException, holding the output, when the time runs out on a pattern.
     */
    public String waitFor(String pattern, int mark, int seconds) throws IOException {
        Pattern p = (null == pattern) ? null : Pattern.compile(pattern);
        long end = System.currentTimeMillis() + seconds * 1000L;
        int seen = -1;
        long changed = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            String out = since(mark);
            if ((null != p) ? p.matcher(out).find() : ((out.length() > 0) && (out.length() == seen) && (System.currentTimeMillis() - changed >= QUIET_MS))) {
                return out;
            }
            if (out.length() != seen) {
                seen = out.length();
                changed = System.currentTimeMillis();
            }
            if (!process.isAlive() && (out.length() == seen)) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (null == p) {
            return since(mark);
        }
        throw new IOException("No '" + pattern + "' within " + seconds + " s; output:\n" + since(mark));
    }

    /** Where the output is now: a mark for waitFor and since. */
    public int mark() {
        synchronized (output) {
            return output.length();
        }
    }

    /** The console output after the mark. */
    public String since(int mark) {
        synchronized (output) {
            return output.substring(Math.min(mark, output.length()));
        }
    }

    /** http://127.0.0.1:port of the HTTP task. */
    public String httpBase() {
        return "http://127.0.0.1:" + httpPort;
    }

    /** The server's data directory (the copy). */
    public File dataDir() {
        return dataDir;
    }

    /** Mail from Bob delivered into Alice's Inbox, written into her mail file as the router would. */
    public void deliverMail(String subject, String body) throws IOException {
        Note memo = new Note();
        memo.unid = Nsf.newUnid();
        memo.created = memo.modified = System.currentTimeMillis();
        memo.folders.add("($Inbox)");
        String[][] items = { { "Form", "TEXT", "Memo" }, { "Subject", "TEXT", subject }, { "From", "NAMES", "CN=Bob Jones/O=example" },
            { "SendTo", "NAMES", "CN=Alice Smith/O=example" }, { "Body", "RICHTEXT", body } };
        for (String[] i : items) {
            NoteItem item = new NoteItem(i[0], i[1]);
            item.values.add(i[2]);
            memo.items.add(item);
        }
        for (String name : new String[] { "PostedDate", "DeliveredDate" }) {
            NoteItem item = new NoteItem(name, "DATETIMES");
            item.values.add(Stamp.now());
            memo.items.add(item);
        }
        Nsf.of(new File(dataDir, "mail/alice.nsf")).save(memo);
    }

    /**
     * A date of the example data or of a test, 20261217T140000Z, 2026-12-15T18:00:00Z or 20261220,
     * moved as start() moves the copy's dates; the rest of the text is kept.
     */
    public static String moved(String date) {
        DateTimeFormatter format = ('-' == date.charAt(4)) ? DateTimeFormatter.ISO_LOCAL_DATE : DateTimeFormatter.BASIC_ISO_DATE;
        int length = ('-' == date.charAt(4)) ? 10 : 8;
        return LocalDate.parse(date.substring(0, length), format).plusDays(DAYS_MOVED).format(format) + date.substring(length);
    }

    /** Types quit and waits up to a minute for the server to end; then ends what is left of it. */
    @Override
    public void close() {
        try {
            type("quit");
            process.waitFor(60, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException e) {
            // ended below
        }
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void type(String line) throws IOException {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    private void read() {
        byte[] buffer = new byte[8192];
        try (InputStream in = process.getInputStream();
                OutputStream log = Files.newOutputStream(new File(dataDir, "console.log").toPath())) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                log.write(buffer, 0, n);
                log.flush();
                synchronized (output) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // the server has ended
        }
    }

    private static String setting(String ini, String name, String value) {
        Matcher m = Pattern.compile("(?m)^" + name + "=.*$").matcher(ini);
        return m.find() ? m.replaceAll(Matcher.quoteReplacement(name + "=" + value)) : ini + System.lineSeparator() + name + "=" + value + System.lineSeparator();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Moves the documents' created and modified times and the dates of DATETIMES items of every database. */
    private static void moveDates(Path dataDir) throws IOException {
        long shift = TimeUnit.DAYS.toMillis(DAYS_MOVED);
        try (Stream<Path> files = Files.walk(dataDir)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".nsf"))::iterator) {
                Nsf.of(f.toFile()).change(db -> {
                    for (Note note : db.noteMap().values()) {
                        note.created += shift;
                        note.modified += shift;
                        for (NoteItem item : note.items) {
                            item.values.replaceAll(v -> ((v instanceof Stamp) && ((Stamp) v).hasDate)
                                ? new Stamp(((Stamp) v).millis + shift, true, ((Stamp) v).hasTime) : v);
                        }
                    }
                });
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else if (!f.getFileName().toString().endsWith(".lck")) {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
