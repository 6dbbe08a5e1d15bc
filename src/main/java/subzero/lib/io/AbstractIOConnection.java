/*
 * Default readRemaining and skipRemaining for IOConnection implementations: both apply the timeout
 * when the stream is a TimeoutInputStream, then read single bytes until end of stream, wrapping
 * any IOException in IORuntimeException.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;

import subzero.lib.exceptions.IORuntimeException;

public abstract class AbstractIOConnection implements IOConnection {
	/**
	 * Its string form is appended after each command that CommandConnection sends.
	 */
	protected IOCommands m_returnChar = IOCommands.LF;

	public synchronized String readRemaining() {
		return readRemaining(-1);
	}

	public synchronized String readRemaining(int timeout) {
		InputStream in = getInputStream();
		if (in instanceof TimeoutInputStream) {
			((TimeoutInputStream) in).setReadTimeout(timeout);
		}

		StringBuffer buf = new StringBuffer();

		try {
			int read;
			while ((read = in.read()) != -1) {
				// Each byte becomes the char of the same value, 0 to 255; no charset decoding is
				// done.
				buf.append((char) read);
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}

		return buf.toString();
	}

	public synchronized void skipRemaining() {
		skipRemaining(-1);
	}

	public synchronized void skipRemaining(int timeout) {
		InputStream in = getInputStream();
		if (in instanceof TimeoutInputStream) {
			((TimeoutInputStream) in).setReadTimeout(timeout);
		}

		try {
			while (in.read() != -1) {

			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	public void setReturnCharacter(IOCommands rc) {
		m_returnChar = rc;
	}
}
