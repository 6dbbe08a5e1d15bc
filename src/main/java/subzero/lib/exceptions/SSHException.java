/*
 * Checked NASIOException subtype with only no-argument and message constructors.
 */
package subzero.lib.exceptions;

public class SSHException extends NASIOException {

    public SSHException() {
        super();
    }

    public SSHException(String message) {
        super(message);
    }

}
