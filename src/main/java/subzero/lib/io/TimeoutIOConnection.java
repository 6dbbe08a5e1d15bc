/*
 * Wraps another IOConnection so that its reads and writes pass through timeout streams, while the
 * name and closed state come from the wrapped connection.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TimeoutIOConnection extends AbstractIOConnection implements IOConnection {

	private final IOConnection m_ioc;
	private final TimeoutInputStream m_in;
	private final TimeoutOutputStream m_out;
	/**
	 * Timeouts are in milliseconds; TimeoutInputStream treats 0 or less as no read timeout.
	 */
	private int m_readTimeOut = 0;
	private int m_writeTimeout = 0;

	public TimeoutIOConnection(IOConnection ioc, int readTimeout, int writeTimeout) {
		m_ioc = ioc;
		m_readTimeOut = readTimeout;
		m_writeTimeout = writeTimeout;
		// Both streams are fetched once, here; for an SSHConnection this opens its shell.
		m_in  = new TimeoutInputStream(m_ioc.getInputStream(), m_readTimeOut);
		m_out = new TimeoutOutputStream(m_ioc.getOutputStream(), m_writeTimeout);
	}

	public String getConnectionName() { return m_ioc.getConnectionName(); }
	public InputStream getInputStream() { return m_in; }
	public OutputStream getOutputStream() 	{ return m_out; 	}
	/**
	 * The two wrappers are closed first, then the wrapped connection.
	 */
	public void close() throws IOException { m_in.close(); m_out.close(); m_ioc.close(); }
	public boolean isClosed() { return m_ioc.isClosed(); }
}
