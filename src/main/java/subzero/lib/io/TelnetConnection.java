/*
 * Connects a plain socket to a telnet server and routes its traffic through a protocol handler,
 * wrapped as telnet input and output streams. If asked, an initial option negotiation runs on a
 * background thread while the constructor waits for it. The constructors that take credentials
 * then log in by waiting for a login prompt and a password prompt through a RegexConnection and
 * sending each value followed by the chosen return character. Closing the connection closes the
 * socket.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import subzero.lib.exceptions.IOTimeoutException;
import subzero.lib.util.TimeUtil;

public class TelnetConnection extends AbstractIOConnection {
	private static Logger s_logger = Logger.getLogger(TelnetConnection.class);

	public static final int DEFAULT_PORT = 23;
	/**
	 * Seconds allowed for each login-prompt wait; read when a credential constructor runs.
	 */
	public static int TELNET_CON_TIMEOUT = 30;
	private final String m_connectionName;
	private final TelnetConnectionProtocolHandler m_handler;
	private InputStream m_tinp;
	private OutputStream m_tout;
	protected final Socket m_socket;
	

	public static void setTELNET_CON_TIMEOUT(int telnet_con_timeout) {
		TELNET_CON_TIMEOUT = telnet_con_timeout;
	}

	public TelnetConnection(String host) throws IOException {
		this(host, DEFAULT_PORT);
	}

	public TelnetConnection(String host, int port) throws IOException {
		this(host, port, false);
	}
	public TelnetConnection(String host, int port, boolean doInit) throws IOException {
		m_connectionName = "telnet[" + host + ":" + port + "]";
		// The socket connects with no timeout of its own.
		m_socket = new Socket(host, port);
		m_handler = new TelnetConnectionProtocolHandler(m_socket);

		// The handler's negotiation state is reset before any stream uses it.
		m_handler.reset();

		m_tinp = new TelnetInputStream(m_handler);
		m_tout = new TelnetOutputStream(m_handler);

		// Setting the system property doTelnetInit to "true" forces negotiation even when the
		// caller passed false.
		String doIt = System.getProperty("doTelnetInit");
		if (doIt != null && doIt.equalsIgnoreCase("true")) {
			doInit = true;
		}
		s_logger.debug("Telneting to " + host + ":" + port + ", doTelnetInit => " + doInit);
		if (doInit) {
			// What the negotiation reads stays in the input stream for the first read.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						((TelnetInputStream) m_tinp).initNegociation(new byte[1024], m_socket.toString());
					} catch (IOException e) {
						// A failed negotiation is only printed; the constructor goes on
						// regardless.
						e.printStackTrace();
					}
				}
			});
			thread.start();
			
			// Wait up to 5 seconds for the negotiation thread, then pause another 3 seconds.
			long endTimeMillis = System.currentTimeMillis() + 5000;
			// Polling every 500 ms lets the wait overrun 5 seconds by up to one step, and a thread
			// that is still running is not stopped.
			while (thread.isAlive() && System.currentTimeMillis() <= endTimeMillis) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException t) {
					s_logger.error("Interrupted while sleeping", t);
				}
			}
			
			TimeUtil.sleep(3000);
		}
	}

	public TelnetConnection(String host, String username, String password) throws IOException, IOTimeoutException {
		// With no return character given, LF is used.
		this(host, DEFAULT_PORT, username, password, IOCommands.LF);
	}

	public TelnetConnection(String host, String username, String password, IOCommands rc) throws IOException, IOTimeoutException {
		this(host, DEFAULT_PORT, username, password, rc);
	}
	
	public TelnetConnection(String host, int port, String username, String password, IOCommands rc) throws IOException, IOTimeoutException {
		this(host, port, username, password, rc, false);
	}
	public TelnetConnection(String host, int port, String username, String password, IOCommands rc, boolean doInit) throws IOException, IOTimeoutException {
		this(host, port, doInit);
		s_logger.debug("Auth: ("+username+"/****) " + rc.name());
		setReturnCharacter(rc);
		RegexConnection regex = new RegexConnection(this);
		// Case-insensitive; it matches either "login" alone or "username" followed by any one
		// character, so "Login:" matches at "Login".
		Pattern loginPattern = Pattern.compile("(login)|(username).", Pattern.CASE_INSENSITIVE);
		Pattern passwordPattern = Pattern.compile("password.", Pattern.CASE_INSENSITIVE);
		try {
			// Each wait is TELNET_CON_TIMEOUT seconds in milliseconds, so 30 gives 30000.
			regex.readUntilRegex(loginPattern, (TELNET_CON_TIMEOUT * 1000));
			regex.sendText(username + this.m_returnChar);
			regex.readUntilRegex(passwordPattern, (TELNET_CON_TIMEOUT * 1000));
			// The constructor returns as soon as the password has been sent; whatever the server
			// answers stays in the stream for the caller to read.
			regex.sendText(password + this.m_returnChar);
		} catch (IOTimeoutException | RuntimeException e) {
			// A failed login leaves no open socket behind.
			m_socket.close();
			throw e;
		}
	}

	public String getConnectionName() {
		return m_connectionName;
	}

	public InputStream getInputStream() {
		return m_tinp;
	}

	public OutputStream getOutputStream() {
		return m_tout;
	}

	/**
	 * Sends the low eight bits of i as one byte of TCP urgent data.
	 */
	public void sendUrgentDatatoSocket(int i)throws IOException {

		m_socket.sendUrgentData(i);
	}

	public void close() throws IOException {
		m_socket.close();
	}

	public boolean isClosed() {
		return m_socket.isClosed();
	}

}
