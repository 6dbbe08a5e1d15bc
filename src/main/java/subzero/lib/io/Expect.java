package subzero.lib.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import subzero.lib.exceptions.EOFExpectException;
import subzero.lib.exceptions.ExpectException;
import subzero.lib.exceptions.ExpectTimeoutException;

/**
 * Wraps an IOConnection and waits for regular expressions in its input, recording the text before
 * and from the match.
 */
public class Expect
{
	private final IOConnection m_conn;
	private final TimeoutInputStream m_in;
	private final OutputStream m_out;
	private String m_before;
	private String m_after;
	/**
	 * Default of 30 seconds, used whenever a caller passes a timeout of zero or less.
	 */
	private int m_timeoutms = 30 * 1000;
	private IOCommands m_returnChar = IOCommands.LF;

	/**
	 * Constructor for ExpectIOConnection.
	 * 
	 * @param conn
	 *            an {@link IOConnection} object
	 */
	public Expect(IOConnection conn)
	{
		m_conn = conn;
		// Every read method sets its own timeout before reading, so the -1 here is replaced before
		// any read.
		m_in = new TimeoutInputStream(m_conn.getInputStream(), -1);
		m_out = m_conn.getOutputStream();
	}

	/**
	 * Get the string matched on the last call to {@link #expect(String)}.
	 * 
	 * @return the string matched
	 */
	public String after()
	{
		return m_after;
	}

	/**
	 * Get the string before the matched string returned on the last call to
	 * {@link #expect(String)}.
	 * 
	 * @return the string before the matched string
	 */
	public String before()
	{
		return m_before;
	}

	/**
	 * Closes the connection to the host.
	 * 
	 * @param forceClose
	 *            not used
	 */
	public void close(boolean forceClose)
	{
		try
		{
			m_conn.close();
		} catch (Exception e)
		{
			throw new ExpectException("close() failed: error", e);
		}
	}

	/**
	 * Waits for a pattern to be returned.
	 * 
	 * @param expected
	 *            a regular expression to be matched
	 */
	public void expect(String expected)
	{
		expect(expected, -1);
	}

	/**
	 * Waits for a pattern to be returned.
	 * 
	 * @param expected
	 *            a pattern to be matched
	 * @param timeoutms
	 *            timeout in milliseconds
	 */
	public void expect(String expected, int timeoutms)
	{
		expect(new String[] { expected }, timeoutms);
	}

	/**
	 * Waits for a pattern to be returned.
	 * 
	 * @param expected
	 *            a pattern to be matched
	 */
	public void expect(Pattern expected)
	{
		expect(expected, -1);
	}

	/**
	 * This method waits till specified timeout and if pattern is match it
	 * returns otherwise it throws ExpectTimeoutException
	 * 
	 * @param expected
	 *            a pattern to be match
	 * @param timeoutms
	 *            time to wait for pattern to be match
	 */
	public void expect(Pattern expected, int timeoutms)
	{
		expect(new Pattern[] { expected }, timeoutms);
	}

	/**
	 * Waits for a pattern to be returned.
	 * 
	 * @param patterns
	 *            an array of regular expressions to be matched
	 * @return the position in the array of patterns that was matched
	 */
	public int expect(String patterns[])
	{
		return expect(patterns, -1);
	}

	/**
	 * This method waits till specified timeout and if pattern is match it
	 * returns otherwise it throws ExpectTimeoutException
	 * 
	 * @param patterns
	 *            an array of patterns to be match
	 * @param timeoutms
	 *            time to wait for pattern to be match
	 * @return int match pattern
	 */
	public int expect(String patterns[], int timeoutms)
	{
		Pattern p[] = new Pattern[patterns.length];
		for (int i = 0; i < patterns.length; i++)
		{
			// MULTILINE lets ^ and $ match at each line of the accumulated output, not only at its
			// ends.
			p[i] = Pattern.compile(patterns[i], Pattern.MULTILINE);
		}
		return expect(p, timeoutms);
	}

	/**
	 * Waits for a pattern to be returned.
	 * 
	 * @param patterns
	 *            an array of patterns to be matched
	 * @return the position in the array of patterns that was matched
	 */
	public int expect(Pattern patterns[])
	{
		return expect(patterns, -1);
	}

	public int expect(Pattern patterns[], int timeoutms)
	{
		if (timeoutms <= 0)
		{
			timeoutms = m_timeoutms;
		}

		StringBuffer buffer = new StringBuffer(1024);
		try
		{
			long startTime = System.currentTimeMillis();
			Pattern pattern;
			long endTime = startTime + timeoutms;

			// Check if we have wrapped
			if (timeoutms <= 0 || endTime < startTime)
			{
				// If start plus timeout overflows, or the default is not positive, there is no
				// deadline: the wait ends only on a match, EOF or error.
				endTime = Long.MAX_VALUE;
			}
			long now = startTime;
			while (now < endTime)
			{
				// Each read waits only for the time left. With a 30000 ms limit and 12000 ms gone,
				// the read waits at most 18000 ms.
				m_in.setReadTimeout(endTime - now);
				int response = m_in.read();
				if (response == -1)
				{
					// On EOF, before() gets all the text read, and after() keeps its previous
					// value.
					m_before = buffer.toString();
					throw new EOFExpectException("ExpectIOConnection failed: EOF", null);
				}
				// Each byte becomes one char, so a multi-byte character arrives as several chars.
				buffer.append((char) response);

				// Every pattern is run over the whole buffer after each byte. The lowest array
				// index that matches wins, not the earliest position, and matching happens as soon
				// as possible, so greedy patterns see only the text so far.
				for (int i = 0; i < patterns.length; i++)
				{
					pattern = patterns[i];
					Matcher pm = pattern.matcher(buffer);
					if (pm.find(0))
					{
						int startLoc = pm.start();
						m_before = buffer.substring(0, startLoc);
						// after() runs from the match start to the end of the buffer.
						m_after = buffer.substring(startLoc);
						return i;
					}
				}

				now = System.currentTimeMillis();
			}
		} catch (InterruptedIOException iioe)
		{
			m_before = buffer.toString();
			throw new ExpectTimeoutException("ExpectIOConnection failed: interrupted", iioe);
		} catch (IOException ioe)
		{
			m_before = buffer.toString();
			throw new ExpectException("ExpectIOConnection failed: stream error", ioe);
		}

		m_before = buffer.toString();
		// Reached when the deadline passes between reads.
		throw new ExpectTimeoutException("ExpectIOConnection failed: timeout", null);
	}

	/**
	 * Read all of the text currently available for reading.
	 * 
	 * @return a string with text read, may be empty.
	 */
	public String read()
	{
		return read(-1);
	}

	/**
	 * Read all of the text currently available for reading.
	 * 
	 * @param bytesToRead
	 *            the number of bytes to read. -1 for all
	 * @return a string with text read, may be empty.
	 */
	public String read(int bytesToRead)
	{
		m_in.setReadTimeout(m_timeoutms);
		try
		{
			StringBuffer buf = new StringBuffer();

			while (true)
			{
				int response = m_in.read();
				if (response == -1)
				{
					return buf.toString();
				}
				buf.append((char) response);

				// A count of zero or less waits for the first byte, then reads what is available
				// without blocking.
				if (bytesToRead <= 0)
				{
					if (m_in.available() > 0)
					{
						continue;
					}
					return buf.toString();
				}
				// Chars are counted, and they equal bytes here.
				if (buf.length() == bytesToRead)
				{
					return buf.toString();
				}
			}
		} catch (IOException ioe)
		{
			throw new ExpectException("read() failed: stream error", ioe);
		}
	}

	/**
	 * Read a single line from the data read.
	 * 
	 * @return a string with the next line.
	 */
	public String readLine()
	{
		// Cleared so before() and after() never show a match from an earlier expect.
		m_before = null;
		m_after = null;
		m_in.setReadTimeout(m_timeoutms);

		try
		{

			StringBuffer buf = new StringBuffer();

			while (true)
			{
				int response = m_in.read();
				if (response == -1)
				{
					return buf.toString();
				} else if (response == '\r')
				{
					// Check for CRLF
					if (m_in.available() > 0 && m_in.markSupported())
					{
						m_in.mark(1);
						int read = m_in.read();
						if (read != '\n')
						{
							m_in.reset();
						}
					}
					return buf.toString();

				} else if (response == '\n')
				{
					return buf.toString();
				} else
				{
					buf.append((char) response);
				}
			}
		} catch (IOException ioe)
		{
			throw new ExpectException("readLine() failed: stream error", ioe);
		}
	}

	/**
	 * @see #readLine()
	 * @param num
	 *            the max number of lines to read.
	 * @return a string array.
	 */
	public String[] readLines(int num)
	{
		String[] results = new String[num];
		for (int i = 0; i < results.length; i++)
		{
			results[i] = readLine();
			// Stops at the first empty line, which is dropped; EOF also gives an empty line. With
			// num 3 and lines "a", "", "b" the result is {"a"}.
			if (results[i].length() == 0)
			{
				String[] temp = new String[i];
				if (i > 0)
				{
					System.arraycopy(results, 0, temp, 0, i);
				}
				return temp;
			}
		}
		return results;
	}

	/**
	 * Send a string to the remote program.
	 * 
	 * @param text
	 *            the string
	 */
	public void send(String text)
	{
		try
		{
			// Encoded with the platform default charset.
			m_out.write(text.getBytes());
			m_out.flush();
		} catch (IOException ioe)
		{
			throw new ExpectException("Error sending data", ioe);
		}
	}

	/**
	 * Sends a line and a new line to remote program.
	 * 
	 * @param text
	 *            to user for sending
	 */
	public void sendLine(String text)
	{
		send(text + m_returnChar);
	}

	/**
	 * Sets return character and default is LF
	 * 
	 * @param returnChar
	 *            the return character
	 */
	public void setReturnCharacter(IOCommands returnChar)
	{
		m_returnChar = returnChar;
	}

	/**
	 * Set the timeout for reads. This is the time to wait for input before
	 * throwing an exception.
	 * 
	 * @param timeoutms
	 *            - timeout in ms
	 */
	public void timeout(int timeoutms)
	{
		// Used by read and readLine, and as the default for expect.
		m_timeoutms = timeoutms;
	}
}
