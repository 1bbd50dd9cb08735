/*
 * Stand-in for the Domino server's Java API: lotus.domino.Stream, a stream of bytes in memory.
 * Text written to it is kept as UTF-8.
 */
package lotus.domino.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import lotus.domino.NotesException;

class Stream implements lotus.domino.Stream {

    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    byte[] bytes() {
        return bytes.toByteArray();
    }

    void set(byte[] content) {
        bytes = new ByteArrayOutputStream();
        bytes.write(content, 0, content.length);
    }

    @Override
    public void close() throws NotesException {
        bytes = new ByteArrayOutputStream();
    }

    @Override
    public int writeText(String text) throws NotesException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        bytes.write(b, 0, b.length);
        return b.length;
    }

    @Override
    public int write(byte[] buffer) throws NotesException {
        bytes.write(buffer, 0, buffer.length);
        return buffer.length;
    }

    @Override
    public void getContents(OutputStream stream) throws NotesException {
        try {
            bytes.writeTo(stream);
        } catch (IOException e) {
            throw new NotesException(Errors.IO, "Stream cannot be written: " + e.getMessage(), e);
        }
    }

    @Override
    public void truncate() throws NotesException {
        bytes.reset();
    }

    /**
     * Unlike Domino, where recycle frees the native stream behind this object and it must not be
     * used afterwards, the body here is empty, so the bytes stay readable.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
