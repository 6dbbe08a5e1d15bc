package subzero.lib.io;

import java.io.IOException;

public class TelnetInputStream extends AbstractBufferingInputStream {

	private final TelnetConnectionProtocolHandler m_handler;
	/** Data that the initial negotiation read, handed out by the first read. */
	private int m_initialLength = 0;
	private byte[] m_initialData;

	public TelnetInputStream(TelnetConnectionProtocolHandler handler) {
		super(1024);
		
		m_handler = handler;
	}
	
	@Override
	protected int getNextChunk(byte[] b) throws IOException {

		int n=0;
		if (m_initialLength > 0) {
			System.arraycopy(m_initialData, 0, b, 0, m_initialLength);
			n = m_initialLength;
			m_initialLength = 0;
			return n;
		}
		/* this is a loop as we could receive some telnet negotiation
		 * data in this block which we have to handle. otherwise we 
		 * exit the loop and return the number of bytes read.
		 */
		do {
			n = m_handler.negotiate(b);
			if (n > 0) {
				return n;
			}

		} while (n == 0);

		while (n <= 0) {
			do {
				n = m_handler.negotiate(b);
				if (n > 0) {
					return n;
				}
			} while (n == 0);

			n = m_handler.getInputStream().read(b);
			if (n < 0) {
				return n;
			}
			m_handler.inputfeed(b, n);
			n = m_handler.negotiate(b);
		}
		return n;
	}

	public synchronized int initNegociation(byte[] b, String host) throws IOException {
		m_initialData = b;
		int n = 0;

		do {
			n = m_handler.negotiate(b);
			if (n > 0) {
				return m_initialLength = n;
			}
		} while (n == 0);

		while (n <= 0) {
			do {
				n = m_handler.negotiate(b);
				if (n > 0) {
					return m_initialLength = n;
				}
			} while (n == 0);

			n = m_handler.getInputStream().read(b);
			if (n < 0) {
				return n;
			}
			m_handler.inputfeed(b, n);
			n = m_handler.negotiate(b);
		}
		return m_initialLength = n;
	}

	@Override
	protected void closeInternal() throws IOException {
		m_handler.close();
		
	}
}
