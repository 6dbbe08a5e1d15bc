package subzero.lib.util;

import java.util.ListIterator;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.ParseException;

/**
 * A GnuParser that can skip options the Options set does not know, instead of failing the parse.
 */
public class ExtendedGnuParser extends GnuParser {

	private final boolean ignoreUnrecognizedOption;

	public ExtendedGnuParser(final boolean ignoreUnrecognizedOption) {
		this.ignoreUnrecognizedOption = ignoreUnrecognizedOption;
	}

	@Override
	protected void processOption(final String arg, final ListIterator<String> iter) throws ParseException {
		if (ignoreUnrecognizedOption && !getOptions().hasOption(arg)) {
			return;
		}
		super.processOption(arg, iter);
	}
}
