/*
 * Stand-in for the Domino server's data directory: where notes.ini and the databases live.
 * The directory is the system property "domino.data" (default: the current directory); database
 * paths are relative to it, with '/' or '\' as separator.
 */
package dominostub.data;

import java.io.File;

public final class DataDirectory {

    public static final String PROPERTY = "domino.data";

    private DataDirectory() {
    }

    /** The data directory. */
    public static File root() {
        return new File(System.getProperty(PROPERTY, "."));
    }

    /** A file of the data directory given by its path relative to it (an absolute path stays). */
    public static File file(String path) {
        String p = path.replace('\\', '/');
        File f = new File(p);
        return f.isAbsolute() ? f : new File(root(), p);
    }

    /** The path of a file relative to the data directory, with '/' separators. */
    public static String relative(File file) {
        return relative(root(), file);
    }

    /** The path of a file relative to a data directory (this server's or another's), with '/' separators. */
    public static String relative(File root, File file) {
        String r = root.getAbsoluteFile().toPath().normalize().toString();
        String f = file.getAbsoluteFile().toPath().normalize().toString();
        if (f.startsWith(r + File.separator)) {
            f = f.substring(r.length() + 1);
        }
        return f.replace('\\', '/');
    }
}
