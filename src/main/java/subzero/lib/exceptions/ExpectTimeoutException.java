/*
 * An ExpectException subtype, so unchecked, whose four constructors hand message and cause
 * unchanged to the parent class.
 */
package subzero.lib.exceptions;

public class ExpectTimeoutException extends ExpectException {

    public ExpectTimeoutException() {
        super();
    }

    public ExpectTimeoutException(String message) {
        super(message);
    }

    public ExpectTimeoutException(Throwable cause) {
        super(cause);
    }

    public ExpectTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

}
