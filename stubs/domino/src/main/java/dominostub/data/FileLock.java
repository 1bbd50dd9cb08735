/*
 * Stand-in for the Domino server's data store: an exclusive lock between processes (and threads)
 * for read-modify-write of one file of the data directory, held on "<file>.lck" beside it.
 */
package dominostub.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class FileLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCAL = new ConcurrentHashMap<String, ReentrantLock>();

    private final ReentrantLock local;
    private final RandomAccessFile raf;
    private final java.nio.channels.FileLock lock;

    private FileLock(File target) throws IOException {
        File lockFile = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".lck");
        local = LOCAL.computeIfAbsent(lockFile.getAbsolutePath(), k -> new ReentrantLock());
        local.lock();
        if (local.getHoldCount() > 1) {
            // Nested use on the same thread: the outer holder has the file lock already.
            raf = null;
            lock = null;
            return;
        }
        try {
            lockFile.getParentFile().mkdirs();
            raf = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = raf.getChannel();
            lock = channel.lock();
        } catch (IOException | RuntimeException e) {
            local.unlock();
            throw e;
        }
    }

    static FileLock of(File target) throws IOException {
        return new FileLock(target);
    }

    @Override
    public void close() throws IOException {
        try {
            if (null != raf) {
                lock.release();
                raf.close();
            }
        } finally {
            local.unlock();
        }
    }
}
