/*
 * A checked NASIOException subtype offering only no-argument and message constructors.
 */
package subzero.lib.exceptions;

public class IOTimeoutException extends NASIOException {

    public IOTimeoutException() {
        super();
    }

    public IOTimeoutException(String message) {
        super(message);
    }
}
