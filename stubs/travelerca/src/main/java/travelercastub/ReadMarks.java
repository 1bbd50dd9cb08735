/*
 * Stand-in for the native library travelerca (libtravelerca.so): the unread marks of a database,
 * which Domino keeps per user inside the database (its unread tables) and the Domino stand-in's
 * data store does not hold. They live beside the database file, in "<database file>.unread": one
 * line a mark, "<time, ISO 8601 UTC> <read|unread> <UNID> <user>", a later line of the same user
 * and document replacing an earlier one. A document without a mark is unread. Marks belong to the
 * login user (for a delegate "A!!B": A). Writes go through a temporary file and a rename, under
 * the lock file "<database file>.unread.lck"; reads see other processes' writes.
 */
package travelercastub;

import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ReadMarks {

    /** One mark: whether a user has read a document, and since when. */
    static final class Mark {
        final long time;
        final boolean read;
        final String unid;
        final String user;

        Mark(long time, boolean read, String unid, String user) {
            this.time = time;
            this.read = read;
            this.unid = unid;
            this.user = user;
        }
    }

    private static final ConcurrentHashMap<String, ReadMarks> OPEN = new ConcurrentHashMap<String, ReadMarks>();

    private final File file;
    private final Map<String, Mark> marks = new LinkedHashMap<String, Mark>();
    private long loadedTime = -1;
    private long loadedSize = -1;

    private ReadMarks(File file) {
        this.file = file;
    }

    static ReadMarks of(Nsf db) {
        File f = new File(db.file().getPath() + ".unread");
        return OPEN.computeIfAbsent(f.getPath(), k -> new ReadMarks(f));
    }

    /** The user the marks of a name are kept for: the login user, canonical, lower case. */
    static String owner(String userName) {
        String u = (null == userName) ? "" : userName;
        int delegate = u.indexOf("!!");
        if (delegate >= 0) {
            u = u.substring(0, delegate);
        }
        return Names.canonical(u).toLowerCase(Locale.ENGLISH);
    }

    private static String key(String user, String unid) {
        return user + ' ' + unid.toUpperCase(Locale.ENGLISH);
    }

    synchronized boolean isRead(String userName, String unid) throws IOException {
        load();
        Mark m = marks.get(key(owner(userName), unid));
        return null != m && m.read;
    }

    /** The marks of a user set since a time (inclusive), by UNID. */
    synchronized Map<String, Mark> changedSince(String userName, long since) throws IOException {
        load();
        String user = owner(userName);
        Map<String, Mark> found = new LinkedHashMap<String, Mark>();
        for (Mark m : marks.values()) {
            if (m.user.equals(user) && m.time >= since) {
                found.put(m.unid, m);
            }
        }
        return found;
    }

    /** Sets marks of a user (UNID to read); only marks that change are written. */
    synchronized void set(String userName, Map<String, Boolean> reads) throws IOException {
        String user = owner(userName);
        File lockFile = new File(file.getPath() + ".lck");
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw"); FileChannel ch = raf.getChannel(); FileLock lock = ch.lock()) {
            loadedTime = -1;
            load();
            long now = System.currentTimeMillis();
            boolean changed = false;
            for (Map.Entry<String, Boolean> e : reads.entrySet()) {
                String unid = e.getKey().toUpperCase(Locale.ENGLISH);
                Mark old = marks.get(key(user, unid));
                boolean read = e.getValue().booleanValue();
                if (null == old ? read : old.read != read) {
                    marks.remove(key(user, unid));
                    marks.put(key(user, unid), new Mark(now, read, unid, user));
                    changed = true;
                }
            }
            if (changed) {
                write();
            }
        }
    }

    private void load() throws IOException {
        long time = file.lastModified();
        long size = file.length();
        if (time == loadedTime && size == loadedSize) {
            return;
        }
        marks.clear();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4 || line.startsWith("#")) {
                    continue;
                }
                String unid = f[2].toUpperCase(Locale.ENGLISH);
                String user = f[3].trim().toLowerCase(Locale.ENGLISH);
                marks.remove(key(user, unid));
                marks.put(key(user, unid), new Mark(Stamp.parse(f[0]).millis, "read".equalsIgnoreCase(f[1]), unid, user));
            }
        }
        loadedTime = time;
        loadedSize = size;
    }

    private void write() throws IOException {
        List<String> lines = new ArrayList<String>();
        lines.add("# Unread marks of " + file.getName().replaceFirst("\\.unread$", "") + ": time read|unread UNID user");
        for (Mark m : marks.values()) {
            lines.add(Stamp.of(m.time).format() + ' ' + (m.read ? "read" : "unread") + ' ' + m.unid + ' ' + m.user);
        }
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        loadedTime = -1;
    }
}
