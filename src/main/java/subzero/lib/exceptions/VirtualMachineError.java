/*
 * Unchecked NASRuntimeException subtype; inside this package its simple name means this class
 * rather than java.lang.VirtualMachineError, and it is not an Error.
 */
package subzero.lib.exceptions;

public class VirtualMachineError extends NASRuntimeException {

    public VirtualMachineError() {
        super();
    }

    public VirtualMachineError(String message) {
        super(message);
    }

    public VirtualMachineError(Throwable cause) {
        super(cause);
    }

    public VirtualMachineError(String message, Throwable cause) {
        super(message, cause);
    }
}
