/*
 * An IORuntimeException subtype whose four constructors pass the message and cause unchanged to
 * the matching parent constructor.
 */
package subzero.lib.exceptions;

public class SSHRuntimeException extends IORuntimeException {

    public SSHRuntimeException() {
        super();
    }

    public SSHRuntimeException(String message) {
        super(message);
    }

    public SSHRuntimeException(Throwable cause) {
        super(cause);
    }

    public SSHRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
