/*
 * Stand-in for the Domino server's notes.ini: the Key=Value settings file of the data directory
 * (dominostub.data.DataDirectory). Keys are case-insensitive; lines starting with ';', '#' or '['
 * are comments and section headers. Every get sees what other processes
 * wrote (the file is read again when its modification time or size changed); set rewrites the
 * whole file through a temporary file and a rename, under a lock file, keeping the other lines
 * (comments, blank lines, order) as they were.
 */
package dominostub.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NotesIni {

    private static List<String> lines = new ArrayList<String>();
    private static File loadedFile;
    private static long loadedTime = -1;
    private static long loadedSize = -1;

    private NotesIni() {
    }

    private static File file() {
        return new File(DataDirectory.root(), "notes.ini");
    }

    /** The value of a setting, or null when notes.ini has none. */
    public static synchronized String get(String key) {
        reload();
        int i = find(key);
        if (i < 0) {
            return null;
        }
        String line = lines.get(i);
        return line.substring(line.indexOf('=') + 1);
    }

    /** Sets a setting (a null value removes it) and writes notes.ini. */
    public static synchronized void set(String key, String value) {
        File f = file();
        try (FileLock lock = FileLock.of(f)) {
            loadedTime = -1;
            reload();
            int i = find(key);
            if (null == value) {
                if (i >= 0) {
                    lines.remove(i);
                }
            } else if (i >= 0) {
                String line = lines.get(i);
                lines.set(i, line.substring(0, line.indexOf('=') + 1) + value);
            } else {
                lines.add(key + "=" + value);
            }
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append(System.lineSeparator());
            }
            AtomicFile.write(f, sb.toString());
            loadedTime = -1;
        } catch (IOException e) {
            throw new IllegalStateException("notes.ini cannot be written: " + f, e);
        }
    }

    private static int find(String key) {
        String k = key.trim().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (line.startsWith(";") || line.startsWith("#") || line.startsWith("[")) {
                continue;
            }
            if (eq > 0 && line.substring(0, eq).trim().toLowerCase(Locale.ENGLISH).equals(k)) {
                return i;
            }
        }
        return -1;
    }

    private static void reload() {
        File f = file();
        long time = f.lastModified();
        long size = f.length();
        if (f.equals(loadedFile) && time == loadedTime && size == loadedSize) {
            return;
        }
        List<String> read = new ArrayList<String>();
        if (f.isFile()) {
            try {
                read = new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("notes.ini cannot be read: " + f, e);
            }
        }
        lines = read;
        loadedFile = f;
        loadedTime = time;
        loadedSize = size;
    }
}
