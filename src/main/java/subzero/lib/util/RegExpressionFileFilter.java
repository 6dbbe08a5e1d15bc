/*
 * Accepts a file name only when the whole name matches the compiled regular expression; the
 * directory argument is ignored.
 */
package subzero.lib.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Provides filtering of files based on regular expressions
 * 
 */
public class RegExpressionFileFilter implements FilenameFilter
{
	private Pattern regexPattern;

	public RegExpressionFileFilter(String strPattern)
	{
		regexPattern=Pattern.compile(strPattern);
	}

	@Override
	public boolean accept(File directory, String filename)
	{
		return regexPattern.matcher(filename).matches();
	}

}
