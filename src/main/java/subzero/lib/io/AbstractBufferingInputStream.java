/*
 * Turns a source that yields data in chunks into an InputStream: subclasses fill the supplied
 * buffer in getNextChunk, returning a byte count or -1 at the end, and release resources in
 * closeInternal. Both read methods call fillBuffer, which fetches a new chunk only once the
 * current one is used up, and serve bytes from it under this object's lock. End of stream and
 * close are both marked by dropping the buffer, after which reads return -1.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBufferingInputStream extends InputStream {

    private Object closeSyncObject = new Object();
    private final int m_bufferSize;
    private byte m_buffer[];
    private int m_pos = 0;
    private int m_size = 0;

    protected AbstractBufferingInputStream(int bufferSize) {
        m_bufferSize = bufferSize;
        m_buffer = new byte[bufferSize];
    }

    @Override
    public final int available() throws IOException {
        // What is left of the current chunk; a closed or exhausted stream has nothing.
        return m_buffer == null ? 0 : m_size - m_pos;
    }

    @Override
    public final void close() throws IOException {
        // The buffer is dropped before closeInternal so later reads return -1; close takes
        // closeSyncObject, not this object's lock, so it does not wait behind a synchronized read.
        m_buffer = null;

        synchronized (closeSyncObject) {
            closeInternal();
        }
    }

    protected abstract void closeInternal() throws IOException;

    @Override
    public final void mark(int readlimit) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    @Override
    public final synchronized int read(byte[] b, int off, int len) throws IOException {
        if (m_buffer == null) {
            return -1;
        }

        fillBuffer();
        if (m_buffer == null) {
            return -1;
        }

        // Returns at most what is left of the current chunk and never pulls a second one: with a
        // 10-byte chunk at position 7 and len 5, it copies 3.
        int toread = Math.min(m_size - m_pos, len);
        System.arraycopy(m_buffer, m_pos, b, off, toread);
        m_pos += toread;

        return toread;
    }

    @Override
    public final synchronized int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final void reset() throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public final synchronized long skip(long n) throws IOException {
        // Skips by reading into a scratch buffer in steps of at most the buffer size; with n 10000
        // and size 4096 it asks for 4096, 4096, then 1808, returning less than n only when end of
        // stream comes first.
        byte buffer[] = new byte[m_bufferSize];

        long remaining = n;
        while (remaining > 0) {
            int nextskip = (int) Math.min(m_bufferSize, remaining);
            int skipped = read(buffer, 0, nextskip);
            // End of stream reached
            if (skipped == -1) {
                break;
            }
            remaining -= skipped;
        }

        return n - remaining;
    }

    @Override
    public final synchronized int read() throws IOException {
        if (m_buffer == null) {
            return -1;
        }

        fillBuffer();
        if (m_buffer == null) {
            return -1;
        }

        // Masking gives 0 to 255, so a byte of 0xFF is not mistaken for end of stream.
        return m_buffer[m_pos++] & 0xFF;
    }

    private final void fillBuffer() throws IOException {
        if (m_buffer == null)
            return;

        if (m_size == 0 || m_pos == m_size) {
            m_size = getNextChunk(m_buffer);
            m_pos = 0;

            if (m_size == -1) {
                m_size = 0;
                m_buffer = null;
            }
        }
    }

    protected abstract int getNextChunk(byte buffer[]) throws IOException;
}
