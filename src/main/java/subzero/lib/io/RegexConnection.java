package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import subzero.lib.exceptions.IORuntimeException;
import subzero.lib.exceptions.IOTimeoutException;

/**
 * High level IO connection for interacting with a terminal connection.
 * 
 */
public class RegexConnection extends AbstractIOConnection implements IOConnection {
	private final IOConnection m_ioConnection;
	private final TimeoutInputStream m_in;
	private final TimeoutOutputStream m_out;
	/**
	 * Zero or less leaves the match buffer unbounded.
	 */
	private int m_maxBufferSize = 0;
	private final List<IOptionalRegexHandler> m_optionalRegexHandlers;
  private StringBuffer _bufferedOutput = null;
  private boolean _bEnableOutputBuffer = false;
  /**
   * Unwrapped streams; using them bypasses the timeouts and the regex buffer.
   */
  private final InputStream _rawIn;
  private final OutputStream _rawOut;
  
  /**
   * Static, so the debug switch applies to every connection at once.
   */
  private static boolean enableDebug = false;

	public RegexConnection(IOConnection ioc) {
		m_ioConnection = ioc;
    _rawIn = ioc.getInputStream();
    _rawOut = ioc.getOutputStream();
		// -1 is the same no-timeout value that readUntilRegex sets when timeoutms is not positive.
		m_in = new TimeoutInputStream(ioc.getInputStream(), -1L);
		m_out = new TimeoutOutputStream(ioc.getOutputStream(), -1L);
		m_optionalRegexHandlers = new ArrayList<IOptionalRegexHandler>();
	}
	
  public static boolean isEnableDebug() {
    return enableDebug;
  }

  public static void setEnableDebug(boolean _enableDebug) {
    enableDebug = _enableDebug;
  }

  /**
   * A handler stays registered until its process returns true or until the next main-pattern match
   * clears them all.
   */
  public void registerOptionalRegexHandler(IOptionalRegexHandler handler) {
		m_optionalRegexHandlers.add(handler);
	}
	
	/**
	 * The buffer keeps the latest characters up to this limit; for example, 1 keeps only the last
	 * character read.
	 */
	public void setMaxBufferSize(int maxBufferSize) {
		m_maxBufferSize = maxBufferSize;
	}
	
	/**
	 * Sends some text to the output device, i.e. terminal, without a timeout.
	 * Failures are rethrown as {@link IORuntimeException}.
	 * 
	 * @param text
	 */
	public boolean sendText(String text) {
		try {
			return sendText(text, -1L);
		} catch (IOTimeoutException e) {
			throw new IORuntimeException("Cannot write [" + text + "] to the output stream");
		}
	}

	/**
	 * Sends some text to the output device, timing out after a specified amount
	 * of time.
	 * 
	 * @param text
	 * @param timeoutms
	 * @return
	 * @throws IOTimeoutException
	 */
	public boolean sendText(String text, long timeoutms) throws IOTimeoutException {
      if (text == null) 
        throw new NullPointerException( "text to send cannot be null" );

      if (enableDebug)
        System.out.println("text => " + text + ", length => " + text.length() + ", length of bytes => "
                        + text.getBytes().length);
      // The timeout stays on the shared output stream and also applies to later writes through it.
      m_out.setWriteTimeout(timeoutms);
			try {
				// Flushing first pushes out anything already written to getOutputStream ahead of
				// this text.
				m_out.flush();
        // Encodes with the platform default charset, which is why the debug line shows char and
        // byte lengths separately.
        m_out.write(text.getBytes());

        m_out.flush();
				// Never returns false; every failure throws.
				return true;
			} catch (InterruptedIOException e) {
				throw new IORuntimeException("Unable to write [" + text + "] due to InterruptedIOException");
			} catch (IOException e) {
				throw new IORuntimeException("Cannot write [" + text + "] to the output stream", e);
			}
	}
	
	/**
	 * Reads text from this connection (blocking) until the specified regular
	 * expression is matched.
	 * 
	 * @param regex
	 * @return
	 */
	public String readUntilRegex(String regex) {
		try {
			return readUntilRegex(Pattern.compile(regex), -1L, false);
		} catch (IOTimeoutException e) {
			throw new IORuntimeException(e);
		}
	}

	/**
	 * Reads text from this connection until the specified regular expression is
	 * matched, timing out after a specified maximum period of time.
	 * 
	 * @param regex
	 * @param timeoutms
	 * @return
	 * @throws IOTimeoutException
	 */
	public String readUntilRegex(String regex, long timeoutms)
			throws IOTimeoutException {
		return readUntilRegex(regex, timeoutms, false);
	}
	
	/**
	 * Reads text from this connection until the specified regular expression is
	 * matched, timing out after a specified maximum period of time.
	 * 
	 * @param regex
	 * @param timeoutms
	 * @return
	 * @throws IOTimeoutException
	 */
	public String readUntilRegex(String regex, long timeoutms, boolean absolute)
			throws IOTimeoutException {
		return readUntilRegex(Pattern.compile(regex), timeoutms, absolute);
	}

	/**
	 * Reads from this connection (blocking), until the specified regex,
	 * compiled into a {@link Pattern} is matched.
	 * 
	 * @param pattern
	 * @return
	 */
	public String readUntilRegex(Pattern pattern) {
		try {
			return readUntilRegex(pattern, -1L, false);
		} catch (IOTimeoutException e) {
			throw new IORuntimeException(e);
		}
	}

	/**
	 * Reads from this connection, until the specified regex, compiled into a
	 * {@link Pattern} is matched. The timeout is relative, since it is
	 * restarted after every character read.
	 * 
	 * @param pattern
	 * @param timeoutms
	 * @return
	 * @throws IOTimeoutException
	 */
  public synchronized String readUntilRegex( Pattern pattern, long timeoutms ) throws IOTimeoutException {
    return readUntilRegex( pattern, timeoutms, false );
  }
  
  /**
   * Reads from this connection, until the specified regex is matched.
   * 
   * If <code>absolute</code> is true, then the timeout is absolute. If
   * <code>absolute</code> is false, then the timeout is restarted after every
   * character read.
   */
  public synchronized String readUntilRegex( Pattern pattern, long timeoutms, boolean absolute )
                  throws IOTimeoutException {
    final StringBuffer buffer = new StringBuffer();
  
    // Cleared up front, so getLastOutput returns null unless this call matches with storage
    // enabled.
    _bufferedOutput = null;
  
    try {
      long startTime = System.currentTimeMillis();
      long endTime = startTime + timeoutms;
      // A zero or negative timeout means wait indefinitely.
      boolean usingTimeout = timeoutms > 0;
  
      if (!usingTimeout) {
        m_in.setReadTimeout( -1L );
      }
  
      int response = -1;
      long now = startTime;
  
      while ( !usingTimeout || now < endTime ) {
        if (usingTimeout) {
          // Each read gets only the time left; for example, a timeout of 5000 with 1200 elapsed
          // allows 3800 ms.
          m_in.setReadTimeout( endTime - now );
        }
  
        response = m_in.read();
  
        if ( response != -1 ) {
          // Once full, drop just enough old text that the append brings the buffer back to the
          // limit; for example, max 4 and length 4 deletes one char.
          if ( m_maxBufferSize > 0 && buffer.length() >= m_maxBufferSize ) {
            buffer.delete( 0, buffer.length() - m_maxBufferSize + 1 );
          }
  
          buffer.append( (char)response );
  
          // The pattern is re-run over the whole buffer after every character and may match
          // anywhere in it, not only at the end.
          Matcher pm = pattern.matcher( buffer );
  
          if ( pm.find( 0 ) ) {
            // Looks like the pattern matched - clear out
            // the buffers and return the response.
            m_optionalRegexHandlers.clear();
            
            if(_bEnableOutputBuffer) {
              // Stores this call's buffer object itself; the next call replaces it.
              _bufferedOutput = buffer;
            }
            // The result holds all buffered text up to and past the match, not just the matched
            // part.
            return buffer.toString();
  
          } else {
            // Check for matches against other patterns.
            Iterator<IOptionalRegexHandler> iter = m_optionalRegexHandlers.iterator();
            // Handlers are tried in registration order, and only the first that matches runs.
            while ( iter.hasNext() ) {
              IOptionalRegexHandler orp = iter.next();

              if ( orp.matches( buffer ) ) {
                // If we found a match, then handle it by
                // the handler.
                if ( orp.process( this, buffer ) ) {
                  // Remove the handler if it is no
                  // longer needed. A read inside process may have changed the list already, so
                  // the list itself is asked, not the iterator.
                  m_optionalRegexHandlers.remove( orp );
                }

                // The buffer is emptied after any handler runs, so text it consumed cannot feed
                // the main pattern.
                buffer.setLength( 0 );
                break;
              } // end if (orp.matches(buffer))
            } // end while (iter.hasNext())
          }
        } else {
          // -1 means end of stream. The buffer limit is mentioned because trimmed text may have
          // held the match.
          throw new IORuntimeException( "Unable to read [" + pattern.pattern()
                          + "] due to no more data available (EOF).  If your regex was to match more than the "
                          + "current maximum buffer size of [" + m_maxBufferSize + "] bytes, please "
                          + "update the buffer size by calling the setMaxBufferSize() method before "
                          + "attempting to match the regex." );
        }
        if ( usingTimeout ) {
          now = System.currentTimeMillis();
        }
  
        if ( usingTimeout && !absolute ) {
          // Relative mode pushes the deadline forward after each character; absolute mode keeps
          // the original one.
          endTime = System.currentTimeMillis() + timeoutms;
        }
  
      } // while ( !usingTimeout || now < endTime )
  
    } catch ( InterruptedIOException iioe ) {
      // The timeout stream signals an expired read with InterruptedIOException; it is rethrown as
      // a checked timeout.
      throw new IOTimeoutException( "Unable to read [" + pattern.pattern() + "] within [" + timeoutms
                      + "] milliseconds" );
    } catch ( IOException ioe ) {
      throw new IORuntimeException( "Unable to read [" + pattern.pattern() + "] due to underlying stream error",
                      ioe );
    }
  
    // Reached when the deadline passes between reads.
    throw new IOTimeoutException( "Unable to read [" + pattern.pattern() + "] within [" + timeoutms + "] milliseconds" );
  }

	/**
	 * Reads a line, up to a newline character '\n'.
	 * 
	 * @return
	 */
	public String readLine() {
		try {
			return readLine( -1 );
		} catch ( IOTimeoutException e ) {
			throw new IORuntimeException( e );
		}
	}
	
	/**
	 * Reads a line, up to a newline character '\n'.
	 * 
	 * @param timeoutms
	 * @return
	 */
	public String readLine(int timeoutms) throws IOTimeoutException  {
		// The result holds everything buffered up to and including the newline.
		return readUntilRegex("\n", timeoutms);
	}
	
  public void enableOutputStorage() {
    _bEnableOutputBuffer = true;
  }

  public void disableOutputStorage() {
    _bEnableOutputBuffer = false;
  }

  /**
   * Null until a read matches while storage is enabled.
   */
  public String getLastOutput() {
    if(_bufferedOutput == null) {
      return null;
    }
    return _bufferedOutput.toString();
  }

/**
   * Wait for a regex, blocking until it is matched.
   * 
   * @param regex
   * @return success or failure
   */
  public boolean waitForRegex( String regex ) {
    // readUntilRegex never returns null, so this is true or it throws.
    return readUntilRegex( regex ) != null;
  }

	/**
	 * Wait for a regex, up to a maximum time period.
	 * 
	 * @param regex
	 * @param timeoutms
	 * @return success or failure
	 * @throws IOTimeoutException
	 */
	public boolean waitForRegex( String regex, long timeoutms ) throws IOTimeoutException {
		return readUntilRegex( regex, timeoutms ) != null;
	}

	/**
	 * Wait for a compiled regex, blocking until it is matched.
	 * 
	 * @param pattern
	 * @return success or failure
	 */
	public boolean waitForRegex( Pattern pattern ) {
		return readUntilRegex( pattern ) != null;
	}

	/**
	 * Wait for a compiled regex, up to a maximum time period.
	 * The timeout is relative, since it is restarted after every
	 * character read.
	 * 
	 * @param pattern
	 * @param timeoutms
	 * @return success or failure
	 * @throws IOTimeoutException
	 */
	public boolean waitForRegex( Pattern pattern, long timeoutms ) throws IOTimeoutException {
		return waitForRegex( pattern, timeoutms, false );
	}

	/**
	 * Wait for a compiled regex, up to a maximum time period.
	 * 
	 * If <code>absolute</code> is true, then the timeout is absolute.
	 * If <code>absolute</code> is false, then the timeout is relative,
	 * since it is restarted after every character read.
	 * 
	 * @param pattern
	 * @param timeoutms
	 * @param absolute
	 * @return success or failure
	 * @throws IOTimeoutException
	 */
	public boolean waitForRegex( Pattern pattern, long timeoutms, boolean absolute ) throws IOTimeoutException {
		return readUntilRegex( pattern, timeoutms, absolute ) != null;
	}

  public String getConnectionName() {
    return "REGEX:" + m_ioConnection.getConnectionName();
  }

  public InputStream getInputStream() {
    return m_in;
  }
  
  public OutputStream getOutputStream() {
    return m_out;
  }

  public InputStream getRawInputStream() {
    return _rawIn;
  }

  public OutputStream getRawOutputStream() {
    return _rawOut;
  }

  public void close() throws IOException {
		// The timeout wrappers close before the underlying connection.
		m_in.close();
		m_out.close();
		m_ioConnection.close();
	}
	
  public boolean isClosed() {
    return m_ioConnection.isClosed();
  }

}
