/*
 * A checked exception type that adds nothing to Exception.
 */
package subzero.lib.exceptions;

public class ArgumentsNotParsedException extends Exception {
}
