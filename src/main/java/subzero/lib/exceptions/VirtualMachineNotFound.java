/*
 * A VirtualMachineError subtype, therefore unchecked, whose four constructors pass message and
 * cause through unchanged to the parent class.
 */
package subzero.lib.exceptions;

public class VirtualMachineNotFound extends VirtualMachineError {

    public VirtualMachineNotFound() {
        super();
    }

    public VirtualMachineNotFound(String message) {
        super(message);
    }

    public VirtualMachineNotFound(Throwable cause) {
        super(cause);
    }

    public VirtualMachineNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
