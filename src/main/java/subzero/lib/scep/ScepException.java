package subzero.lib.scep;

/**
 * Checked failure of a key or certificate operation, such as a missing algorithm or provider.
 */
public class ScepException extends Exception {

    public ScepException(String message, Throwable cause) {
        super(message, cause);
    }
}
