/*
 * Decorates another IOConnection so the bytes passing through its streams are also sent to a log4j
 * logger named "PASSTHRU." plus the category. The wrapper streams capture the underlying
 * connection's streams once, at construction, and forward every read and write. Each transfer is
 * logged at a level that can be changed at runtime, and input and output logging can be switched
 * off independently. Closing either wrapper stream closes the whole underlying connection.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A simple IO connection with exposed internal streams.
 */
public class LoggingIOConnection implements IOConnection {

  /**
   * Used only for the suspension notice; the traffic itself goes to m_categoryLogger.
   */
  protected static final Logger log = Logger.getLogger("LOGGINGIO");
  
  private IOConnection m_ioConnection;

  private final InputStream m_loggingIn;
  private final OutputStream m_loggingOut;
  /**
   * volatile so a toggle from another thread affects the next read or write without locking.
   */
  private volatile boolean m_isOutputLogging = true;
  private volatile boolean m_isInputLogging = true;
  protected Level m_loggingLevel = Level.DEBUG;
  protected Logger m_categoryLogger;

  /**
   * Constructs a logging connection around an underlying connection.
   * 
   * @param connection
   *          - underlying connection
   * @param category
   *          - name of the logging category
   */
  public LoggingIOConnection(IOConnection connection, String category) {
    m_ioConnection = connection;
    // The inner stream constructors read m_ioConnection, so it must be assigned before these two
    // lines.
    m_loggingIn = new LoggingInputStream();
    m_loggingOut = new LoggingOutputStream();

    m_categoryLogger = Logger.getLogger("PASSTHRU." + category);
  }

  /**
   * Change the log levels at runtime.
   * 
   * @param level
   */
  public void setLevel(Level level) {
    m_loggingLevel = level;
  }

  public String getConnectionName() {
    return m_ioConnection.getConnectionName();
  }

  public InputStream getInputStream() {
    return m_loggingIn;
  }

  public OutputStream getOutputStream() {
    return m_loggingOut;
  }

  public void close() throws IOException {
    m_ioConnection.close();
  }

  public boolean isClosed() {
    return m_ioConnection.isClosed();
  }

  /**
   * Reads and returns the remaining output on the input stream.
   */
  public String readRemaining() {
    // Drains through the logging stream, so the drained input is logged too. The loop ends only at
    // end of stream, and each byte becomes one char without charset decoding. An IOException stops
    // the loop, and the text gathered so far is returned.
    StringBuffer buf = new StringBuffer();
    InputStream in = getInputStream();
    try {
      int read;
      while ((read = in.read()) != -1) {
        buf.append((char) read);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buf.toString();
  }

  /**
   * Skip the remaining output on the input stream without returning it.
   */
  public void skipRemaining() {
    // Same drain as readRemaining, but the bytes are discarded; they are still logged while input
    // logging is on.
    InputStream in = getInputStream();
    try {
      int read;
      while ((read = in.read()) != -1) { /* Ignore */
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Enables/disables the logging of output traffic.
   * 
   * @param enabled
   */
  public void setOutputLoggingEnabled(boolean enabled) {
    m_isOutputLogging = enabled;
  }
  
  /**
   * Enabled/disables the logging of input traffic.
   * 
   * @param enabled
   */
  public void setInputLoggingEnabled(boolean enabled) {
    // A notice is written only when disabling; re-enabling logs nothing.
    if (!enabled) 
      log.debug("\n>> Connection logging temporarily suspended.<<\n");
    m_isInputLogging = enabled;
  }

  private final class LoggingInputStream extends InputStream {
    private final InputStream m_in;

    public LoggingInputStream() {
      m_in = m_ioConnection.getInputStream();
    }

    public void close() throws IOException {
      m_ioConnection.close();
    }

    public int read() throws IOException {
      int data = m_in.read();
      if (m_isInputLogging) {
        // -1 marks end of stream and is not a character, so it is never logged.
        if(data != -1)
          m_categoryLogger.log(m_loggingLevel, String.valueOf((char) data));
      }
      return data;
    }

    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int numRead = m_in.read(b, off, len);
      if (m_isInputLogging) {
        // numRead is -1 at end of stream and may be 0; neither is logged. Bytes are decoded with
        // the platform default charset.
        if (numRead > 0)
          m_categoryLogger.log(m_loggingLevel, new String(b, off, numRead));
      }
      return numRead;
    }
  }

  private final class LoggingOutputStream extends OutputStream {
    private final OutputStream m_out;

    public LoggingOutputStream() {
      m_out = m_ioConnection.getOutputStream();
    }

    /**
     * Closes the entire underlying connection, its input side included.
     */
    public void close() throws IOException {
      m_ioConnection.close();
    }

    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      // Logged before the write, so the bytes appear in the log even if the write then throws.
      if (m_isOutputLogging) {
        m_categoryLogger.log(m_loggingLevel, new String(b, off, len));
      }
      m_out.write(b, off, len);
    }

    public void write(int b) throws IOException {
      if (m_isOutputLogging) {
        m_categoryLogger.log(m_loggingLevel, String.valueOf((char) b));
      }
      m_out.write(b);
    }

    public void flush() throws IOException {
      m_out.flush();
    }
  }
}
