/*
 * Checked IOException subtype; the two-argument constructor sets the message first, then attaches
 * the cause through initCause.
 */
package subzero.lib.exceptions;

import java.io.IOException;

public class NASIOException extends IOException {

    public NASIOException() {
        super();
    }

    public NASIOException(String message) {
        super(message);
    }
    
    public NASIOException(String message, Throwable cause) {
        super(message);
        super.initCause(cause);
    }
}
