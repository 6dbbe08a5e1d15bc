/*
 * Opens an SSH session through JSch, logging in with either a password or a private key file, and
 * serves an interactive shell's streams as this connection's input and output. The shell channel
 * is opened lazily, the first time either stream is asked for. newShell returns a second object on
 * the same session that opens its own shell but does not own the session. close shuts the shell
 * channel and its streams if one was opened, and disconnects the session only from the object that
 * created it.
 */
package subzero.lib.io;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import subzero.lib.exceptions.SSHException;
import subzero.lib.exceptions.SSHRuntimeException;

public class SSHConnection extends AbstractIOConnection {

	static {
		// Runs once, when the class loads, so the Bouncy Castle JCE provider is registered before
		// any session is built.
		Security.addProvider(new BouncyCastleProvider());
	}
	private static Logger s_logger = Logger.getLogger(SSHConnection.class);
	
	public static final int DEFAULT_PORT = 22;
	/**
	 * Connect timeout in seconds. Only the three-argument password constructor reads it, at the
	 * moment it is called, so setSSH_CON_TIMEOUT affects only connections made afterwards.
	 */
	public static int SSH_CON_TIMEOUT = 30;
	private final String m_connectionName;
	private InputStream m_in;
	private OutputStream m_out;

	private final JSch m_jsch;
	private final Session m_session;
	private Channel m_channel;
	/**
	 * True for objects built by the public constructors, which own the session; false for objects
	 * made by newShell, which only borrow it.
	 */
	private final boolean m_isRootConnection;
	/**
	 * Set only after spawnShell has connected a channel, so close and isClosed never touch a null
	 * m_channel.
	 */
	private boolean m_hasShell;
	
	public static void setSSH_CON_TIMEOUT(int ssh_con_timeout) {
		SSH_CON_TIMEOUT = ssh_con_timeout;
	}
	/**
	 * Field initializers run before the constructor bodies, so every session starts with this 5000
	 * ms server-alive interval.
	 */
	private int m_keepalive =  5000;

	public SSHConnection(String host, String username, String password)
			throws IOException {
		this(host, DEFAULT_PORT, username, password, SSH_CON_TIMEOUT);
	}

	public SSHConnection(String host, int port, String username,
			String password, int timeout) throws IOException {
		
		s_logger.debug(host+":"+port+" ("+username+"/****)");
		m_connectionName = "ssh[" + username + "@" + host + "]";
		m_jsch = new JSch();
		try {
			m_session = m_jsch.getSession(username, host, port);
			m_session.setServerAliveInterval(m_keepalive);
			m_session.setPassword(password);

		// The password goes into MyUserInfo as well, so keyboard-interactive password prompts can
		// be answered; the passphrase is null because no key is used.
		UserInfo ui = new MyUserInfo(null, password);
		m_session.setUserInfo(ui);

		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		// Limits key exchange to these three listed algorithms.
		config.put("kex", "diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group14-sha1");
		m_session.setConfig(config);

		// The timeout is given in seconds and JSch takes milliseconds, so the default 30 becomes
		// 30000.
		m_session.connect(timeout * 1000);
		m_isRootConnection = true;
		} catch (JSchException e) {
			e.printStackTrace();
			throw new SSHException(e.getMessage());
		}
	}
	public SSHConnection(String host, String username,
			String passphrase, String privateKeyFilePath) throws IOException {
		this(host, DEFAULT_PORT, username, passphrase, privateKeyFilePath);
	}
	
	public SSHConnection(String host, int port, String username, String passphrase, String privateKeyFilePath) throws IOException {

		s_logger.debug(host+":"+port+" ("+username+"/****)");
		m_connectionName = "ssh[" + username + "@" + host + "]";
		m_jsch = new JSch();
		try {
			// The key file is loaded before the session is created so that JSch can offer it for
			// public-key login.
			m_jsch.addIdentity(privateKeyFilePath);
			m_session = m_jsch.getSession(username, host, port);
			m_session.setServerAliveInterval(m_keepalive);
	
	
			// The passphrase unlocks the private key; the password is null, so promptPassword
			// reports that none is available.
			UserInfo ui = new MyUserInfo(passphrase, null);
			m_session.setUserInfo(ui);  
			m_session.setConfig("StrictHostKeyChecking", "no");
			// Connects with no timeout argument, so SSH_CON_TIMEOUT does not apply to key-based
			// logins.
			m_session.connect();
			m_isRootConnection = true;
		} catch (JSchException e) {
			throw new SSHException(e.getMessage());
		}	
	}

	/**
	 * Shares the session, name and JSch instance; the shell fields start empty, so the first
	 * stream request opens a fresh channel on the shared session.
	 */
	private SSHConnection(SSHConnection conn) throws IOException {

		m_session 			= conn.m_session;
		m_connectionName 	= conn.m_connectionName;
		m_jsch 				= conn.m_jsch;
		m_isRootConnection 	= false;
	}
	public String getHost() {
		return m_session.getHost();
	}
	public int getPort() {
		return m_session.getPort();
	}
	public void setKeepAliveInterval(int msec) throws JSchException {
		m_keepalive = msec;
		if (m_session != null)
			m_session.setServerAliveInterval(m_keepalive);
	}
	

	@Override
	public String getConnectionName() {
		return m_connectionName;
	}

	@Override
	public InputStream getInputStream() {
		if (!m_hasShell) {
			spawnShell();
		}
		return m_in;
	}

	@Override
	public OutputStream getOutputStream() {
		if (!m_hasShell) {
			spawnShell();
		}
		return m_out;
	}

	@Override
	public void close() throws IOException {
		try {
			if (m_hasShell) {
				m_channel.disconnect();
				m_out.close();
				m_in.close();
			}
		} finally {
			// The session ends even when closing a shell stream fails.
			if (m_isRootConnection) {
				try {		
					m_session.disconnect();
				} catch (Exception ex) {
					// Ignore
				}
			}
		}
	}

	@Override
	public boolean isClosed() {
		// A non-root object without a shell reports itself closed even while the shared session is
		// still connected.
		if (m_hasShell)
			return m_channel.isClosed();
		else if (m_isRootConnection)
			return !m_session.isConnected();
		else 
			return true;
	}
	
	/**
	 * Each call yields an independent shell on this session; closing it leaves the session open
	 * for this object.
	 */
	public SSHConnection newShell() throws IOException {
		return new SSHConnection(this);
	}
	
	/**
	 * The method is synchronized and re-checks m_hasShell, so two threads asking for streams at
	 * once still open only one channel.
	 */
	private synchronized void spawnShell() {
		try {

			if (m_hasShell)
				return;

			m_channel = openChannel("shell");

			// pty enabled with large terminal size
			((ChannelShell)m_channel).setPtyType("vt100", 400, 24, 3200, 480);
			m_channel.connect();
			
			m_in = m_channel.getInputStream();
			m_out = m_channel.getOutputStream();
			m_hasShell = true;
			return;
		} catch (Throwable t) {
			// Any failure, including the cast to ChannelShell, becomes unchecked because the
			// stream getters cannot throw checked exceptions.
			throw new SSHRuntimeException("Unable to open \"shell\" channel", t);
		}
	}

	
	/**
	 * Package-level access opens a channel of any JSch type on this session.
	 */
	Channel openChannel(String type) throws JSchException {
		return m_session.openChannel(type);
	}

	/**
	 * Answers JSch's login questions from the stored credentials without ever asking a user.
	 */
	private static class MyUserInfo implements UserInfo, UIKeyboardInteractive {
		private final String m_passphrase;
		private final String m_password;

		public MyUserInfo(String passphrase, String password) {
			m_passphrase 	= passphrase;
			m_password 		= password;
		}

		public String getPassword() { 
			return m_password; 
		}
		
		/**
		 * Declines every yes/no question that JSch asks.
		 */
		public boolean promptYesNo(String message) {
			return false;
		}

		public String getPassphrase() { 
			return m_passphrase; 
		}

		/**
		 * Returning true tells JSch to fetch getPassphrase; returning false means no passphrase is
		 * offered.
		 */
		public boolean promptPassphrase(String message) {
			return m_passphrase != null;
		}

		public boolean promptPassword(String message) {
			return m_password != null;
		}

		public void showMessage(String message) {
			// Messages that JSch passes on for display go to the "PASSTHRU" logger at debug level.
			Logger.getLogger("PASSTHRU").debug(message);
		}

		public String[] promptKeyboardInteractive(String destination,
				String name,
				String instruction,
				String[] prompt,
				boolean[] echo){
			// Only a single prompt with echo off is answered with the password; for example, a
			// two-prompt round or an echoed prompt gets null, meaning no answers are supplied.
			if (prompt.length == 1 && !echo[0] && m_password != null){
				String[] response = new String[1];
				response[0]=m_password;
				return response;
			}
			return null;
		}
	}
}
