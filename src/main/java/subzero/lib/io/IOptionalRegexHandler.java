/*
 * Extra pattern for RegexConnection reads; process returning true unregisters the handler.
 */
package subzero.lib.io;

import subzero.lib.exceptions.IOTimeoutException;

public interface IOptionalRegexHandler {

	boolean matches(CharSequence chars);

	boolean process(RegexConnection connection, CharSequence chars) throws IOTimeoutException;
}
