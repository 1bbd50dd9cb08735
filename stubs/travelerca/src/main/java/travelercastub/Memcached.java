/*
 * Stand-in for the native library travelerca (libtravelerca.so): the values the servers of a pool
 * share through memcached. The library speaks memcached's text protocol to the server notes.ini
 * names in MemcachedServer ("host:port"); without one, or when it cannot be reached, values can
 * be neither stored (1) nor found (null).
 */
package travelercastub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Memcached {

    private static final int TIMEOUT_MS = 5000;

    private Memcached() {
    }

    private static Socket connect() throws IOException {
        String server = Library.setting("MemcachedServer");
        if (null == server) {
            throw new IOException("No memcached server is set (notes.ini MemcachedServer)");
        }
        int colon = server.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(colon < 0 ? server : server.substring(0, colon),
                colon < 0 ? 11211 : Integer.parseInt(server.substring(colon + 1).trim())), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        return s;
    }

    /** Runs a storage command (add, set); 0 when the value was stored, 1 when not. */
    private static int store(String command, String key, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try (Socket s = connect()) {
            OutputStream out = s.getOutputStream();
            out.write((command + " " + key + " 0 0 " + data.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = line(s.getInputStream());
            return "STORED".equals(reply) ? 0 : 1;
        } catch (IOException | RuntimeException e) {
            Library.trace(1, "memcached " + command, key + ": " + e);
            return 1;
        }
    }

    /** Stores a value unless the key has one already. */
    public static int jniAddMemcachedValue(String key, String value) {
        return store("add", key, value);
    }

    public static int jniSetMemcachedValue(String key, String value) {
        return store("set", key, value);
    }

    /** A reply line (without its CR LF). */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n';) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** The value of a key, or null. */
    public static String jniGetMemcachedValue(String key) {
        try (Socket s = connect()) {
            s.getOutputStream().write(("get " + key + "\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            String header = line(in);
            if (!header.startsWith("VALUE ")) {
                return null;
            }
            return new String(in.readNBytes(Integer.parseInt(header.substring(header.lastIndexOf(' ') + 1).trim())), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Library.trace(1, "memcached get", key + ": " + e);
            return null;
        }
    }
}
