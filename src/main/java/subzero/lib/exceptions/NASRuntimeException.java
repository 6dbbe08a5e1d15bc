/*
 * Unchecked base for ExpectException and VirtualMachineError here, forwarding message and cause
 * unchanged to RuntimeException's four matching constructors.
 */
package subzero.lib.exceptions;

public class NASRuntimeException extends RuntimeException {

    public NASRuntimeException() {
        super();
    }

    public NASRuntimeException(String message) {
        super(message);
    }

    public NASRuntimeException(Throwable cause) {
        super(cause);
    }

    public NASRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
