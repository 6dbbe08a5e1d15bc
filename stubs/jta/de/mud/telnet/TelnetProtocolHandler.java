/*
 * STAND-IN: a small replacement for the telnet protocol base class that subzero-lib's telnet
 * connection extends, whose library no package registry serves. Written for this project from its
 * callers (TelnetConnectionProtocolHandler, TelnetInputStream, TelnetOutputStream): it answers the
 * telnet option negotiation (RFC 854/855, terminal type RFC 1091, window size RFC 1073) and passes
 * plain data through.
 */
package de.mud.telnet;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class TelnetProtocolHandler {

	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
			EOR = 239;
	private static final int OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24, OPT_EOR = 25, OPT_NAWS = 31;
	private static final int TTYPE_IS = 0, TTYPE_SEND = 1;

	private static final int S_DATA = 0, S_IAC = 1, S_OPTION = 2, S_SB = 3, S_SB_IAC = 4;

	private byte[] m_feed = new byte[0];
	private int m_pos;
	private int m_state;
	private int m_verb;
	private byte[] m_sb = new byte[64];
	private int m_sbLen;
	/** Last answer sent for each option, so that a repeated request is not answered again. */
	private final int[] m_remoteAnswers = new int[256];
	private final int[] m_localAnswers = new int[256];

	public abstract String getTerminalType();

	public abstract Dimension getWindowSize();

	public abstract void setLocalEcho(boolean echo);

	public abstract void notifyEndOfRecord();

	public abstract void write(byte[] b) throws IOException;

	public void reset() {
		m_feed = new byte[0];
		m_pos = 0;
		m_state = S_DATA;
		m_sbLen = 0;
		Arrays.fill(m_remoteAnswers, 0);
		Arrays.fill(m_localAnswers, 0);
	}

	/**
	 * Hands over n bytes just read from the peer; negotiate() consumes them.
	 */
	public void inputfeed(byte[] b, int n) {
		int left = m_feed.length - m_pos;
		byte[] feed = new byte[left + n];
		System.arraycopy(m_feed, m_pos, feed, 0, left);
		System.arraycopy(b, 0, feed, left, n);
		m_feed = feed;
		m_pos = 0;
	}

	/**
	 * Consumes fed input, answering telnet commands and copying plain data into b.
	 * 
	 * @return the number of data bytes copied, 0 when the input consumed held no data, -1 when
	 *         nothing fed is left
	 */
	public int negotiate(byte[] b) throws IOException {
		if (m_pos >= m_feed.length) {
			return -1;
		}
		int n = 0;
		while (m_pos < m_feed.length && n < b.length) {
			int c = m_feed[m_pos++] & 0xFF;
			switch (m_state) {
			case S_DATA:
				if (c == IAC) {
					m_state = S_IAC;
				} else {
					b[n++] = (byte) c;
				}
				break;
			case S_IAC:
				m_state = S_DATA;
				if (c == IAC) {
					b[n++] = (byte) c;
				} else if (c >= WILL && c <= DONT) {
					m_verb = c;
					m_state = S_OPTION;
				} else if (c == SB) {
					m_sbLen = 0;
					m_state = S_SB;
				} else if (c == EOR) {
					notifyEndOfRecord();
				}
				break;
			case S_OPTION:
				m_state = S_DATA;
				answer(m_verb, c);
				break;
			case S_SB:
				if (c == IAC) {
					m_state = S_SB_IAC;
				} else if (m_sbLen < m_sb.length) {
					m_sb[m_sbLen++] = (byte) c;
				}
				break;
			default: // S_SB_IAC
				if (c == SE) {
					m_state = S_DATA;
					subnegotiation();
				} else {
					m_state = S_SB;
					if (c == IAC && m_sbLen < m_sb.length) {
						m_sb[m_sbLen++] = (byte) c;
					}
				}
			}
		}
		return n;
	}

	private void answer(int verb, int option) throws IOException {
		int reply;
		if (verb == WILL) {
			reply = (option == OPT_ECHO || option == OPT_SGA || option == OPT_EOR) ? DO : DONT;
		} else if (verb == WONT) {
			reply = DONT;
		} else if (verb == DO) {
			reply = (option == OPT_TTYPE || option == OPT_NAWS) ? WILL : WONT;
		} else {
			reply = WONT;
		}
		int[] answered = (verb == WILL || verb == WONT) ? m_remoteAnswers : m_localAnswers;
		if (answered[option] == reply) {
			return;
		}
		answered[option] = reply;
		if (option == OPT_ECHO && answered == m_remoteAnswers) {
			// the server echoing means the client must not
			setLocalEcho(reply == DONT);
		}
		write(new byte[] { (byte) IAC, (byte) reply, (byte) option });
		if (reply == WILL && option == OPT_NAWS) {
			sendWindowSize();
		}
	}

	private void subnegotiation() throws IOException {
		if (m_sbLen >= 2 && (m_sb[0] & 0xFF) == OPT_TTYPE && m_sb[1] == TTYPE_SEND) {
			byte[] type = getTerminalType().getBytes("US-ASCII");
			byte[] msg = new byte[type.length + 6];
			msg[0] = (byte) IAC;
			msg[1] = (byte) SB;
			msg[2] = (byte) OPT_TTYPE;
			msg[3] = TTYPE_IS;
			System.arraycopy(type, 0, msg, 4, type.length);
			msg[msg.length - 2] = (byte) IAC;
			msg[msg.length - 1] = (byte) SE;
			write(msg);
		}
	}

	private void sendWindowSize() throws IOException {
		Dimension size = getWindowSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) IAC, (byte) SB, (byte) OPT_NAWS }, 0, 3);
		int[] values = { size.width >> 8, size.width, size.height >> 8, size.height };
		for (int v : values) {
			out.write(v & 0xFF);
			if ((v & 0xFF) == IAC) {
				out.write(IAC);
			}
		}
		out.write(IAC);
		out.write(SE);
		write(out.toByteArray());
	}

	/**
	 * Sends data to the peer, doubling each IAC byte so it is not read as a command.
	 */
	public void transpose(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 8);
		for (byte x : b) {
			out.write(x);
			if ((x & 0xFF) == IAC) {
				out.write(x);
			}
		}
		write(out.toByteArray());
	}
}
