package subzero.lib.exceptions;

/**
 * Unchecked counterpart of an IOException; RegexConnection, CommandConnection and the connections
 * rethrow stream failures as this.
 */
public class IORuntimeException extends RuntimeException {

    public IORuntimeException() {
        super();
    }

    public IORuntimeException(String message) {
        super(message);
    }

    public IORuntimeException(Throwable cause) {
        super(cause);
    }

    public IORuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
