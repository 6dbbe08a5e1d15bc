/*
 * Turns each write, of a single byte, a whole array or a slice, into a byte array and hands it to
 * the protocol handler's transpose.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.OutputStream;

public class TelnetOutputStream extends OutputStream {

	private final TelnetConnectionProtocolHandler m_handler;
	
	public TelnetOutputStream(TelnetConnectionProtocolHandler handler) {
		m_handler = handler;
	}

	@Override
	public void write(byte[] b) throws IOException {
		m_handler.transpose(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// transpose takes a whole array, so the slice is first copied into an array of exactly len
		// bytes.
		byte[] buffer = new byte[len];
		System.arraycopy(b, off, buffer, 0, len);
		m_handler.transpose(buffer);
	}

	@Override
	public void write(int b) throws IOException {
		byte[] buffer = new byte[1];
		buffer[0] = (byte) b;
		m_handler.transpose(buffer);		
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		// The handler's close closes the socket, so closing this stream ends the connection.
		m_handler.close();
	}

}
