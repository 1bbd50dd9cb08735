/*
 * Stand-in for the Domino HTTP task's handling of a body that the web application chunks itself:
 * a response that sets "Transfer-Encoding: chunked" writes its body already framed in HTTP chunks,
 * and Domino sends those bytes as they are. Jetty frames a response itself, so here the
 * application's chunk framing (size lines, chunk ends, the last chunk and its trailer) is taken
 * off and only the chunk data goes on to Jetty, which chunks it again on the wire.
 */
package dominostub.server;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

final class ChunkedBodyHandler extends HandlerWrapper {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        super.handle(target, baseRequest, request, new Chunking(response));
    }

    private static boolean isChunked(String name, String value) {
        return "Transfer-Encoding".equalsIgnoreCase(name) && (null != value) && value.toLowerCase(Locale.ENGLISH).contains("chunked");
    }

    /** A response whose body the application may frame in chunks itself. */
    private static final class Chunking extends HttpServletResponseWrapper {
        private boolean chunked;
        private Unchunking out;

        Chunking(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setHeader(String name, String value) {
            if (isChunked(name, value)) {
                chunked = true;
            } else {
                super.setHeader(name, value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            if (isChunked(name, value)) {
                chunked = true;
            } else {
                super.addHeader(name, value);
            }
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (!chunked) {
                return super.getOutputStream();
            }
            if (null == out) {
                out = new Unchunking(super.getOutputStream());
            }
            return out;
        }
    }

    /** Passes on the data of the chunks written to it. */
    private static final class Unchunking extends ServletOutputStream {
        private static final int SIZE = 0;
        private static final int DATA = 1;
        private static final int DATA_END = 2;
        private static final int TRAILER = 3;

        private final ServletOutputStream out;
        private final StringBuilder line = new StringBuilder();
        private int state = SIZE;
        private long remaining;

        Unchunking(ServletOutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int end = off + len;
            int i = off;
            while (i < end) {
                if (DATA == state) {
                    int n = (int) Math.min(remaining, end - i);
                    out.write(b, i, n);
                    i += n;
                    remaining -= n;
                    if (0 == remaining) {
                        state = DATA_END;
                    }
                    continue;
                }
                char c = (char) (b[i++] & 0xFF);
                if ('\n' != c) {
                    line.append(c);
                    continue;
                }
                // a whole line: a chunk's size line, the end of its data, or a trailer line
                String text = line.toString().trim();
                line.setLength(0);
                // Chunk extensions after a semicolon are dropped. Once the last chunk is read,
                // every further byte is swallowed, trailer lines included. Neither reaches the
                // client as the application wrote it.
                if ((SIZE == state) && !text.isEmpty()) {
                    int ext = text.indexOf(';');
                    remaining = Long.parseLong((ext < 0) ? text : text.substring(0, ext).trim(), 16);
                    state = (0 == remaining) ? TRAILER : DATA;
                } else if (DATA_END == state) {
                    state = SIZE;
                }
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        @Override
        public boolean isReady() {
            return out.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            out.setWriteListener(writeListener);
        }
    }
}
