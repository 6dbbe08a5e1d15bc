/*
 * Aborts a write on the wrapped stream if it runs past a deadline. Each write stores its deadline
 * in m_stopTime, and a shared timer task polls that field every 50 ms. Once the deadline passes,
 * the task sets _ioInterrupted and closes the wrapped stream, and the write then reports an
 * InterruptedIOException. The task holds the wrapper weakly and cancels itself once the wrapper is
 * collected; close() also cancels it.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple wrapper output stream that handles write timeouts.
 */
public class TimeoutOutputStream extends OutputStream
{
    /**
     * A single daemon timer thread runs the polling tasks of every instance, so it does not keep
     * the JVM alive.
     */
    private final static Timer _timer = new Timer(true);
    private final OutputStream _output;
    private volatile long _timeout;
    private final Timeout _timeoutobj;

    private volatile boolean _ioInterrupted = false;

    public TimeoutOutputStream(OutputStream output, long initialTimeout)
    {
        _output = output;
        // The timeout is set before the task is scheduled, and the task's first run comes 50 ms
        // later.
        setWriteTimeout(initialTimeout);
        _timeoutobj = new Timeout(this);
        _timer.scheduleAtFixedRate(_timeoutobj, 50, 50);

    }

    public long getWriteTimeout()
    {
        return _timeout;
    }

    public void setWriteTimeout(long timeout)
    {
        if (timeout <= 0) {
            // A timeout of zero or less is stored as -1, which makes calculateStopTime return -1
            // and the task skip the check.
            _timeout = -1;
        } else {
            _timeout = timeout;
        }
    }

    @Override
    public synchronized void write(byte[] b) throws IOException
    {
        write(b,0,b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // The flag is reset so that a timeout in an earlier write does not fail this one.
        _ioInterrupted = false;
        try {
            m_stopTime = calculateStopTime();
            try {
                _output.write(b, off, len);
            } finally {
                // The stop time is cleared as soon as the write ends, so the task cannot close the
                // stream after the write has returned.
                m_stopTime = -1;
            }
        } catch (IOException ioe)
        {
            if (_ioInterrupted) {
                throw new InterruptedIOException(ioe.getMessage());
            } else {
                throw ioe;
            }
        } finally {
            // Throwing from finally replaces both a normal return and any exception rethrown by
            // the catch, so a timed-out write always reports the timeout message.
            if (_ioInterrupted) {
                throw new InterruptedIOException("The write operation did not complete within the " +
                        _timeout + "ms timeout");
            }
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        _ioInterrupted = false;
        try {
            m_stopTime = calculateStopTime();
            try {
                _output.write(b);
            } finally {
                m_stopTime = -1;
            }
        } catch (IOException ioe)
        {
            if (_ioInterrupted) {
                throw new InterruptedIOException(ioe.getMessage());
            } else {
                throw ioe;
            }
        } finally {
            if (_ioInterrupted) {
                throw new InterruptedIOException("The write operation did not complete within the " +
                        _timeout + "ms timeout");
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        _output.flush();
    }

    @Override
    public void close() throws IOException
    {
        _timeoutobj.cancel();
        _output.close();
    }

    private volatile long m_stopTime = -1;
    private synchronized long calculateStopTime() {
        long writeTimeout = getWriteTimeout();
        if (writeTimeout < 0) {
            return -1;
        }
        long now = System.currentTimeMillis();
        long stopTime = now + writeTimeout;
        // Overflow example: with a timeout of Long.MAX_VALUE, now plus timeout wraps negative,
        // which is at most now, so Long.MAX_VALUE is used and the write effectively never times
        // out.
        if (stopTime <= now) {
            return Long.MAX_VALUE;
        }
        return stopTime;
    }

    private static class Timeout extends TimerTask
    {
        private WeakReference<TimeoutOutputStream> m_tos;

        public Timeout(TimeoutOutputStream tos) {
            m_tos = new WeakReference<TimeoutOutputStream>(tos);
        }

        @Override
        public void run() {
            TimeoutOutputStream tos = m_tos.get();
            if (tos == null) {
                cancel();
                return;
            }

            // The field is read once, because the writing thread may reset it to -1 while this
            // check runs.
            long stoptime = tos.m_stopTime;
            if (stoptime == -1) {
                return;
            }

            // Polling makes expiry coarse: with a 200 ms timeout, the stream is closed about 200
            // to 250 ms after the write starts.
            if (System.currentTimeMillis() >= stoptime) {
                try {
                    tos._ioInterrupted = true;
                    // Closing the wrapped stream is what unblocks the stuck write, so the stream
                    // cannot be used again after a timeout.
                    tos._output.close();
                } catch (IOException ioe) {
                    // The write still fails on the flag; throwing here would end the shared timer.
                }
            }
        }
    }
}
