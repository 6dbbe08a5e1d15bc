package subzero.lib.io;

import java.io.IOException;

public class TelnetInputStream extends AbstractBufferingInputStream {

	private final TelnetConnectionProtocolHandler m_handler;
	private static int num = 0;
	private static byte[] arrByte = new byte[1024];

	public TelnetInputStream(TelnetConnectionProtocolHandler handler) {
		super(1024);
		
		m_handler = handler;
	}
	
	@Override
	protected int getNextChunk(byte[] b) throws IOException {

		int n=0;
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
		int n = 0;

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

	@Override
	protected void closeInternal() throws IOException {
		m_handler.close();
		
	}
}
