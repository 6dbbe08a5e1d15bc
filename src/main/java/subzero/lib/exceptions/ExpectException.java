/*
 * Unchecked exception under NASRuntimeException, with the four usual message and cause
 * constructors that forward unchanged to it.
 */
package subzero.lib.exceptions;

public class ExpectException extends NASRuntimeException {

    public ExpectException() {
        super();
    }

    public ExpectException(String message) {
        super(message);
    }

    public ExpectException(Throwable cause) {
        super(cause);
    }

    public ExpectException(String message, Throwable cause) {
        super(message, cause);
    }
}
