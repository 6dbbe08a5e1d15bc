package subzero.lib.io;

import de.mud.telnet.TelnetProtocolHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TelnetConnectionProtocolHandler extends TelnetProtocolHandler {
	private final InputStream m_in;
	private final OutputStream m_out;
	private final Socket m_socket;

	public TelnetConnectionProtocolHandler(Socket socket) throws IOException {
		m_socket 	= socket;
		m_in 		= socket.getInputStream();
		m_out 		= socket.getOutputStream();
	}

	public InputStream getInputStream() { 
		return m_in; 
	}

	public OutputStream getOutputStream() { 
		return m_out; 
	}

	public void write(byte[] b) throws IOException {
		m_out.write(b);
		m_out.flush();
	}

	/**
	 * Returns the string containing the name of the terminal type. In this
	 * case it is always "dumb".
	 */
	public String getTerminalType() { 
		return "dumb"; 
	}

	/**
	 * Returns the current window size. In this case it is always 0, 0.
	 */
	public Dimension getWindowSize() { 
		return new Dimension(0,0); 
	}

	/**
	 * Placeholder; local echo changes requested by the server are ignored.
	 */
	public void setLocalEcho(boolean echo)  {}

	/**
	 * Notifies the client application of marks in the data stream. In this
	 * case it is mainly a placeholder only.
	 */
	public void notifyEndOfRecord() {}

	public void close() throws IOException {
		m_socket.close();
	}

}
