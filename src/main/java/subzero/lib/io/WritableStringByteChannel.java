package subzero.lib.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Simple byte channel that appends bytes to a StringBuffer.  It copies
 * the bytes in chunks of at most 1024 bytes.
 *
 */
public class WritableStringByteChannel implements WritableByteChannel, CharSequence
{
    private final StringBuffer m_sb;
    private final byte[] m_buffer;
    /** Bytes of a character split across chunks or writes, kept at the start of m_buffer. */
    private int m_held;
    private final CharsetDecoder m_decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private boolean m_isClosed;

    public WritableStringByteChannel()
    {
        m_sb = new StringBuffer();
        m_buffer = new byte[1024]; 
        m_isClosed = false;
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException
    {
        if (m_isClosed) {
            throw new ClosedChannelException();
        }

        // Every remaining byte is consumed, so the result equals src.remaining() on entry; an
        // empty buffer returns 0.
        int numToRead = src.remaining();
        int totalRead = 0;
        while (numToRead > 0)
        {
            int nextChunk = Math.min(m_buffer.length - m_held, numToRead);
            src.get(m_buffer,m_held,nextChunk);
            // Decoded with the platform default charset; the bytes of a character that is not
            // complete yet wait for the next chunk.
            ByteBuffer bytes = ByteBuffer.wrap(m_buffer, 0, m_held + nextChunk);
            CharBuffer chars = CharBuffer.allocate(m_buffer.length);
            m_decoder.decode(bytes, chars, false);
            m_sb.append(chars.flip());
            m_held = bytes.remaining();
            System.arraycopy(m_buffer, bytes.position(), m_buffer, 0, m_held);

            numToRead -= nextChunk;
            totalRead += nextChunk;
        }
        // Wakes threads waiting on this channel's monitor for more text.
        notifyAll(); // in case someone is waiting
        return totalRead;
    }

    public int length() {
        return m_sb.length();
    }

    public char charAt(int index) {
        return m_sb.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        // A view over the live buffer, not a copy; start and end index this channel's text.
        CharSequence cs = new InternalCharSequence(start,end-start);
        // evaluates the substring once; the result is not kept
        cs.toString();
        return cs;
    }

    public String toString() {
        return m_sb.toString();
    }

    /**
     * Only further writes are refused; the text already written stays readable.
     */
    public synchronized void close() throws IOException {
        m_isClosed = true;
    }

    public synchronized boolean isClosed() {
        return m_isClosed;
    }

    public synchronized boolean isOpen() {
        return !m_isClosed;
    }

    public class InternalCharSequence implements CharSequence
    {
        private final int m_offset;
        private final int m_length;
        public InternalCharSequence(int offset, int length) {
            m_offset = offset;
            m_length = length;
        }

        public int length() {
            return m_length;
        }

        public char charAt(int index) {
            return m_sb.charAt(m_offset + index);
        }

        public CharSequence subSequence(int start, int end) {
            // Offsets are shifted back to the outer channel's text before delegating.
            return WritableStringByteChannel.this.subSequence(m_offset+start, m_offset+end);
        }

        public String toString() {
            return m_sb.substring(m_offset, m_offset + m_length);
        }
    }
}
