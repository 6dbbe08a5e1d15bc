/*
 * STAND-IN: a plain stand-in for a Windows DNS server reached over telnet, the host that
 * subzero.lib.util.DnsUtils drives. It is not a telnet server or a DNS server: it negotiates a few
 * telnet options, asks for a login, shows a Windows-like prompt and keeps the records that
 * "dnscmd ... /RecordAdd" and "dnscmd ... /RecordDelete" name in memory.
 *
 * Run: java stubs/dnshost/subzero/stubs/WindowsDnsHost.java PORT USER PASSWORD
 * Tests start it in-process with WindowsDnsHost.start(port, user, password).
 */
package subzero.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class WindowsDnsHost {

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	private static final int ECHO = 1, TTYPE = 24, NAWS = 31, TTYPE_ANSWER = 1024;
	/** Returned by the byte reader for a telnet command that it handled. */
	private static final int COMMAND = -2;

	private final String m_user;
	private final String m_password;
	private final Set<String> m_records = new HashSet<>();

	private WindowsDnsHost(String user, String password) {
		m_user = user;
		m_password = password;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Listening on " + server.getLocalSocketAddress());
		Thread.currentThread().join();
	}

	/**
	 * Listens on 127.0.0.1 at port (0 picks a free one); closing the returned socket stops it.
	 */
	public static ServerSocket start(int port, String user, String password) throws IOException {
		WindowsDnsHost host = new WindowsDnsHost(user, password);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon(() -> host.serve(socket));
				} catch (IOException e) {
					// closed
				}
			}
		});
		return server;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "dns-host");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		try (socket) {
			Session s = new Session(socket.getInputStream(), socket.getOutputStream());
			if (!s.negotiate()) {
				return;
			}
			s.send("Welcome to Microsoft Telnet Service \r\n\r\nlogin: ");
			String user = s.readLine(true);
			s.send("password: ");
			String password = s.readLine(false);
			if (user == null || password == null || !m_user.equals(user) || !m_password.equals(password)) {
				s.send("\r\nLogin Failed\r\n");
				return;
			}
			String prompt = "C:\\Users\\" + user + ">";
			s.send("\r\n\r\n" + prompt);
			String line;
			while ((line = s.readLine(true)) != null) {
				String command = line.trim();
				if (command.equalsIgnoreCase("exit")) {
					return;
				}
				String answer = run(command);
				s.send((answer.isEmpty() ? "" : answer + "\r\n") + "\r\n" + prompt);
			}
		} catch (IOException e) {
			// connection dropped
		}
	}

	private synchronized String run(String command) {
		if (command.isEmpty()) {
			return "";
		}
		String[] t = command.split("\\s+");
		if (t[0].equalsIgnoreCase("dnscmd") && t.length >= 7) {
			String record = String.join(" ", t[3], t[4], t[5], t[6]).toLowerCase(Locale.ROOT);
			if (t[2].equalsIgnoreCase("/RecordAdd")) {
				if (!m_records.add(record)) {
					return "Command failed: DNS_ERROR_RECORD_ALREADY_EXISTS 9711";
				}
				return "Add " + t[5] + " Record for " + t[4] + "." + t[3] + " at " + t[3]
						+ "\r\nCommand completed successfully.";
			}
			if (t[2].equalsIgnoreCase("/RecordDelete")) {
				if (!m_records.remove(record)) {
					return "Command failed: DNS_ERROR_RECORD_DOES_NOT_EXIST 9701";
				}
				return "Deleted " + t[5] + " record(s) at " + t[3] + "\r\nCommand completed successfully.";
			}
		}
		return "'" + t[0] + "' is not recognized as an internal or external command,\r\n"
				+ "operable program or batch file.";
	}

	/** The telnet side of one connection. */
	private static final class Session {
		private final InputStream m_in;
		private final OutputStream m_out;
		private final Set<Integer> m_awaiting = new HashSet<>();
		private boolean m_afterCR;

		Session(InputStream in, OutputStream out) {
			m_in = in;
			m_out = out;
		}

		void send(String text) throws IOException {
			m_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			m_out.flush();
		}

		private void command(int... bytes) throws IOException {
			for (int b : bytes) {
				m_out.write(b);
			}
			m_out.flush();
		}

		/** Offers echo and asks for the terminal type and window size; false if the client left. */
		boolean negotiate() throws IOException {
			m_awaiting.add(ECHO);
			m_awaiting.add(TTYPE);
			m_awaiting.add(NAWS);
			command(IAC, WILL, ECHO, IAC, DO, TTYPE, IAC, DO, NAWS);
			while (!m_awaiting.isEmpty()) {
				if (read() == -1) {
					return false;
				}
			}
			return true;
		}

		/** The next data byte, COMMAND after a handled telnet command, or -1 at the end. */
		private int read() throws IOException {
			int c = m_in.read();
			if (c != IAC) {
				return c;
			}
			int verb = m_in.read();
			if (verb >= WILL && verb <= DONT) {
				int option = m_in.read();
				m_awaiting.remove(option);
				if (verb == WILL && option == TTYPE) {
					m_awaiting.add(TTYPE_ANSWER);
					command(IAC, SB, TTYPE, 1, IAC, SE);
				}
			} else if (verb == SB) {
				int option = m_in.read();
				int prev = 0;
				for (int b = m_in.read(); b != -1 && !(prev == IAC && b == SE); b = m_in.read()) {
					prev = (prev == IAC && b == IAC) ? 0 : b;
				}
				if (option == TTYPE) {
					m_awaiting.remove(TTYPE_ANSWER);
				}
			} else if (verb == IAC) {
				return IAC;
			}
			return verb == -1 ? -1 : COMMAND;
		}

		/** A line ended by CR, CR LF, CR NUL or LF; null at the end of the stream. */
		String readLine(boolean echo) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c = read();; c = read()) {
				if (c == -1) {
					return null;
				}
				boolean skip = m_afterCR && (c == '\n' || c == 0);
				m_afterCR = false;
				if (c == COMMAND || skip) {
					continue;
				}
				if (c == '\r' || c == '\n') {
					m_afterCR = c == '\r';
					send((echo ? line : "") + "\r\n");
					return line.toString();
				}
				line.append((char) c);
			}
		}
	}
}
