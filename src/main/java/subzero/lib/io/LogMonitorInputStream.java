/*
 * Turns the characters of a WritableStringByteChannel into an InputStream of bytes, with each
 * instance keeping its own read position from zero. Every read locks the stream, then the channel,
 * and polls with one-second waits until characters appear past that position. End of stream is
 * reported only once the channel is closed and all its characters have been consumed.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This class creates an input stream that receives continuous updates of the
 * log strings.
 * 
 * 
 */
public class LogMonitorInputStream extends InputStream {

    private WritableStringByteChannel m_channel;
    /**
     * Index of the next channel character to return; available() is the channel length minus this
     * value.
     */
    private int m_pos;
    private boolean m_streamClosed = false;

    /**
     * Instantiates a LogMonitorInputStream.
     * 
     * @param channel
     */
    public LogMonitorInputStream(WritableStringByteChannel channel) {
        m_channel = channel;
        m_pos = 0;
    }

    public synchronized void close() throws IOException {
        // The flag is set before the channel is dropped, so read and available throw IOException
        // instead of touching a null channel.
        m_streamClosed = true;
        m_channel = null;
    }

    public synchronized int read() throws IOException {
        if (m_streamClosed) { throw new IOException("Cannot read from a stream that has been closed"); }
        while (true) {

            synchronized (m_channel) {
                if (m_channel.isClosed() && available() == 0) {
                    return -1;
                }
                if (m_pos >= m_channel.length()) {
                    try {
                        // The timed wait releases the channel lock, and each wake-up re-checks the
                        // closed state even if no writer notifies. An interrupt is swallowed and
                        // the loop keeps waiting.
                        m_channel.wait(1000);
                    } catch (InterruptedException e) {
                        ; // do nothing
                    }
                    continue;
                }
                int data = m_channel.charAt(m_pos) & 0x00FF;
                m_pos++;
                return data;
            }
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (m_streamClosed) { throw new IOException("Cannot read from a stream that has been closed"); }
        while (true) {
            synchronized (m_channel) {
                if (m_channel.isClosed() && available() == 0) { return -1; }
                if (available() == 0) {
                    try {
                        m_channel.wait(1000);
                    } catch (InterruptedException e) {
                        ; // do nothing
                    }
                    continue;
                }
                // Copies at most len characters; with 10 available and len 4, four bytes are
                // copied and 6 remain for the next call.
                int numToRead = Math.min(available(), len);
                for (int i = 0; i < numToRead; i++) {
                    b[off] = (byte) m_channel.charAt(m_pos);
                    m_pos++;
                    off++;
                }
                return numToRead;
            }
        }
    }

    public synchronized int available() throws IOException {
        if (m_streamClosed) { throw new IOException("No bytes available from a stream that has been closed"); }
        synchronized (m_channel) {
            return m_channel.length() - m_pos;
        }
    }

}
