/*
 * An unchecked AssertionError subtype whose constructors each pass their single value straight to
 * the matching AssertionError constructor, which turns it into the detail message.
 */
package subzero.lib.exceptions;

public class DaemonProcessNotFound extends AssertionError {

    public DaemonProcessNotFound() {
        super();
    }

    public DaemonProcessNotFound(boolean detailMessage) {
        super(detailMessage);
    }

    public DaemonProcessNotFound(char detailMessage) {
        super(detailMessage);
    }

    public DaemonProcessNotFound(double detailMessage) {
        super(detailMessage);
    }

    public DaemonProcessNotFound(float detailMessage) {
        super(detailMessage);
    }

    public DaemonProcessNotFound(int detailMessage) {
        super(detailMessage);
    }

    public DaemonProcessNotFound(long detailMessage) {
        super(detailMessage);
    }

    /**
     * As with AssertionError, a Throwable passed here also becomes the cause.
     */
    public DaemonProcessNotFound(Object detailMessage) {
        super(detailMessage);
    }

}
