/*
 * An ExpectException subtype, so unchecked, whose four constructors pass message and cause
 * unchanged to the parent class.
 */
package subzero.lib.exceptions;

public class EOFExpectException extends ExpectException {

    public EOFExpectException() {
        super();
    }

    public EOFExpectException(String message) {
        super(message);
    }

    public EOFExpectException(Throwable cause) {
        super(cause);
    }

    public EOFExpectException(String message, Throwable cause) {
        super(message, cause);
    }

}
