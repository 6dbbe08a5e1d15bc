package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOConnection {

    String getConnectionName();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close() throws IOException;

    boolean isClosed();

    /**
     * Reads and returns the remaining output on the input stream.
     */
    String readRemaining();

    /**
     * Like readRemaining, but the data is discarded instead of returned.
     */
    void skipRemaining();
}
