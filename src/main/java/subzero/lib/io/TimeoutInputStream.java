package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Timer;

/**
 * Wraps around an InputStream that requires control over the timeout on a read.
 */
public class TimeoutInputStream extends InputStream {

	private final InputStream _in;

	private static final Timer _timer = new Timer(true);

	private volatile long _timeout;
	private final Timeout _timeoutobj;

	/** package scope to be used by <code>Timeout</code>. */
	protected volatile boolean _ioInterrupted = false;

	protected volatile long m_stopTime = -1;

	/**
	 * CTOR. Creates a <code>TimeoutInputStream</code> with a given timeout.
	 */
	public TimeoutInputStream(InputStream in, long initialTimeout) {
		this._in = in;
		this.setReadTimeout(initialTimeout);
		_timeoutobj = new Timeout(this);
		_timer.scheduleAtFixedRate(_timeoutobj, 50, 50);
	}

	/**
	 * Sets the method timeout (millis). Specify <tt>0</tt> or less to disable
	 * the timeout and block indefinitely.
	 * 
	 * @param timeout
	 */
	public synchronized void setReadTimeout(long timeout) {
		if (timeout <= 0) {
			this._timeout = -1;
			return;
		}
		this._timeout = timeout;
	}

	/**
	 * Returns the current method timeout.
	 */
	public long getReadTimeout() {
		return _timeout;
	}

	/**
	 * Reads one byte within the timeout.
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public synchronized int read() throws IOException {
		int retValue = -1;
		_ioInterrupted = false;
		try {
			m_stopTime = calculateStopTime();
			try {
				retValue = _in.read();
			} finally {
				m_stopTime = -1;
			}
		} catch (IOException ioe) {
			// if _ioInterrupted is true the Timeout task closed the stream
			// while the read was blocked, so report an InterruptedIOException.
			if (_ioInterrupted) {
				throw new InterruptedIOException(ioe.getMessage());
			} else {
				throw ioe;
			}
		} finally {
			// report the timeout even if the read returned normally
			if (_ioInterrupted) {
				throw new InterruptedIOException("The read operation did not complete within the " + _timeout + "ms timeout");
			}
		}
		return retValue;
	}

	@Override
	public synchronized int read(byte[] buf, int off, int len) throws IOException {

		int retValue = -1;
		_ioInterrupted = false;

		try {
			m_stopTime = calculateStopTime();
			try {
				retValue = _in.read(buf, off, len);
			} finally {
				m_stopTime = -1;
			}

		} catch (IOException ioe) {
			// if _ioInterrupted is true the Timeout task closed the stream
			// while the read was blocked, so report an InterruptedIOException.
			if (_ioInterrupted) {
				throw new InterruptedIOException(ioe.getMessage());
			} else {
				throw ioe;
			}
		} finally {
			// report the timeout even if the read returned normally
			if (_ioInterrupted) {
				throw new InterruptedIOException("The read operation did not complete within the " + _timeout + "ms timeout");
			}
		}
		return retValue;
	}

	@Override
	public final synchronized int read(byte[] buf) throws IOException {
		return this.read(buf, 0, buf.length);
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		return _in.available();
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		_timeoutobj.cancel();
		_in.close();
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readLimit) {
		_in.mark(readLimit);
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return _in.markSupported();
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
		_in.reset();
	}

	/**
	 * Reflects to the wrapped InputStream.
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException {
		return _in.skip(n);
	}

	// returns the appropriate stop-time (millisec or -1) for the read(*)Method
	protected synchronized long calculateStopTime() {

		long readTimeout = getReadTimeout(); // millisec
		if (readTimeout < 0) // no timeout for the iostream
		{
			return -1;
		}
		long now = System.currentTimeMillis();
		long stopTime = now + readTimeout;

		// check overflow
		if (stopTime <= now) {
			stopTime = Long.MAX_VALUE;
		}
		return stopTime;

	}

}
