/*
 * Stand-in for the Domino server's link between a task process and the server: message queues,
 * console text, console commands, status lines, statistics and the server's request that the task
 * terminate. A task process reaches the console (Console) over one loopback connection to the port
 * in notes.ini (DominoConsolePort). Without a console (no port set, or none listening) the process
 * keeps its own queues and prints its console text itself.
 *
 * Wire format: one line per message, fields split by tabs, each field escaped (backslash, tab,
 * newline, return). Request: id, verb, arguments. Reply: id, return code, text. The console sends
 * "0 TERM" when the server shuts down.
 */
package dominostub.server;

import dominostub.data.NotesIni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConsoleLink {
    /** notes.ini setting holding the console's loopback port. */
    public static final String PORT_SETTING = "DominoConsolePort";

    private static ConsoleLink instance;

    private final ServerState local = new ServerState();
    private final Map<Integer, CompletableFuture<String[]>> pending = new ConcurrentHashMap<Integer, CompletableFuture<String[]>>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private Socket socket;
    private Writer out;
    private volatile boolean connected;
    private volatile boolean terminate;

    private ConsoleLink() {
    }

    /** The process's link, connected on first use. */
    public static synchronized ConsoleLink get() {
        if (null == instance) {
            instance = new ConsoleLink();
            instance.connect();
        }
        return instance;
    }

    /** The console port from notes.ini, or -1 when none is set. */
    static int consolePort() {
        String value = NotesIni.get(PORT_SETTING);
        try {
            return (null == value || value.trim().isEmpty()) ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void connect() {
        int port = consolePort();
        if (port <= 0) {
            return;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            connected = true;
            Thread reader = new Thread(this::readReplies, "ConsoleLink");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            connected = false;
        }
    }

    private void readReplies() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = in.readLine())) {
                String[] f = split(line);
                if ("0".equals(f[0])) {
                    if ((f.length > 1) && "TERM".equals(f[1])) {
                        terminate = true;
                    }
                    continue;
                }
                CompletableFuture<String[]> reply = pending.remove(Integer.valueOf(f[0]));
                if (null != reply) {
                    reply.complete(f);
                }
            }
        } catch (IOException e) {
            // the console has gone: handled below
        }
        // Without its server a task has to end.
        connected = false;
        terminate = true;
        for (CompletableFuture<String[]> reply : pending.values()) {
            reply.complete(null);
        }
        pending.clear();
    }

    /** Sends a request and waits for the reply; null when the console cannot be reached. */
    private String[] call(String verb, String... args) {
        if (!connected) {
            return null;
        }
        int id = nextId.getAndIncrement();
        CompletableFuture<String[]> reply = new CompletableFuture<String[]>();
        pending.put(id, reply);
        StringBuilder line = new StringBuilder().append(id).append('\t').append(verb);
        for (String arg : args) {
            line.append('\t').append(escape(arg));
        }
        try {
            synchronized (this) {
                out.write(line.append('\n').toString());
                out.flush();
            }
            if (!connected) {
                pending.remove(id);
                return null;
            }
            return reply.get();
        } catch (Exception e) {
            pending.remove(id);
            return null;
        }
    }

    private static int rc(String[] reply) {
        return Integer.parseInt(reply[1]);
    }

    private static String text(String[] reply) {
        return (reply.length > 2) ? reply[2] : "";
    }

    public boolean isConnected() {
        return connected;
    }

    /** True once the server asked the tasks to terminate (or has gone). */
    public boolean isTerminateRequested() {
        return terminate;
    }

    public int openQueue(String name, boolean create) {
        String[] r = call("OPEN", name, create ? "1" : "0");
        // When the console cannot be reached, the queue lives in this process alone, so nothing
        // put by another task or by tell ever arrives in it. A real server's queues are shared by
        // all its tasks.
        return (null != r) ? rc(r) : local.open(this, name, create);
    }

    public int closeQueue(String name) {
        String[] r = call("CLOSE", name);
        return (null != r) ? rc(r) : local.close(this, name);
    }

    public int putMessage(String name, String message) {
        String[] r = call("PUT", name, message);
        return (null != r) ? rc(r) : local.put(name, message);
    }

    /** @return { return code, message } */
    public Object[] getMessage(String name, long waitMs) {
        String[] r = call("GET", name, Long.toString(waitMs));
        return (null != r) ? new Object[] { rc(r), text(r) } : local.get(name, waitMs);
    }

    public boolean isQuitPending(String name) {
        String[] r = call("QUITPENDING", name);
        return (null != r) ? "1".equals(text(r)) : local.isQuitPending(name);
    }

    public int putQuit(String name) {
        String[] r = call("PUTQUIT", name);
        return (null != r) ? rc(r) : local.putQuit(name);
    }

    /** Console text: shown on the console, or on this process's output without one. */
    public void print(String text) {
        if (null == call("PRINT", text)) {
            System.out.println(text);
        }
    }

    /** Runs a console command as if typed at the console. */
    public void command(String text) throws IOException {
        if (null == call("CMD", text)) {
            throw new IOException("The server console is not reachable");
        }
    }

    public int createStatusLine(String taskName) {
        String[] r = call("SLCREATE", taskName);
        return (null != r) ? Integer.parseInt(text(r)) : local.createStatusLine(this, taskName);
    }

    public void setStatusLine(int id, String text) {
        if (null == call("SLSET", Integer.toString(id), text)) {
            local.setStatusLine(id, text);
        }
    }

    public void deleteStatusLine(int id) {
        if (null == call("SLDEL", Integer.toString(id))) {
            local.deleteStatusLine(id);
        }
    }

    public void stat(String facility, String name, String value) {
        if (null == call("STAT", facility, name, value)) {
            local.stat(facility, name, value);
        }
    }

    /** The text of a status code this server returns. */
    public static String statusText(int status) {
        return ServerState.text(status);
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': b.append("\\\\"); break;
            case '\t': b.append("\\t"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Splits a wire line into its unescaped fields. */
    static String[] split(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if ('\t' == c) {
                fields.add(b.toString());
                b.setLength(0);
            } else if (('\\' == c) && (i + 1 < line.length())) {
                char n = line.charAt(++i);
                b.append('t' == n ? '\t' : 'n' == n ? '\n' : 'r' == n ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        fields.add(b.toString());
        return fields.toArray(new String[0]);
    }
}
