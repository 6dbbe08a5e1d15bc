package subzero.lib.io;

import java.io.IOException;

public class TelnetInputStream extends AbstractBufferingInputStream {

	private final TelnetConnectionProtocolHandler m_handler;
	/** Data that the initial negotiation read, handed out by the first read. */
	private int num = 0;
	private byte[] arrByte;

	public TelnetInputStream(TelnetConnectionProtocolHandler handler) {
		super(1024);
		
		m_handler = handler;
	}
	
	@Override
	protected int getNextChunk(byte[] b) throws IOException {

		int n=0;
		if (num > 0) {
			System.arraycopy(arrByte, 0, b, 0, num);
			n = num;
			num = 0;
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
		arrByte = b;
		int n = 0;

		do {
			n = m_handler.negotiate(b);
			if (n > 0) {
				return num = n;
			}
		} while (n == 0);

		while (n <= 0) {
			do {
				n = m_handler.negotiate(b);
				if (n > 0) {
					return num = n;
				}
			} while (n == 0);

			n = m_handler.getInputStream().read(b);
			if (n < 0) {
				return n;
			}
			m_handler.inputfeed(b, n);
			n = m_handler.negotiate(b);
		}
		return num = n;
	}

	@Override
	protected void closeInternal() throws IOException {
		m_handler.close();
		
	}
}
