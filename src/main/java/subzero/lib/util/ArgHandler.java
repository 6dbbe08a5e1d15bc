package subzero.lib.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

import subzero.lib.exceptions.ArgumentsNotParsedException;

/**
 * Wraps a Commons CLI option set. Options must be added before parse, and getValue and hasValue
 * work only after parse has stored a CommandLine.
 */
public class ArgHandler {

	protected final static Logger LOGGER = Logger.getLogger(ArgHandler.class);
	private Options options;
	private CommandLine cmdLine;
	private String appName;

	/**
	 * Column width handed to HelpFormatter by printUsage; call setMessageWidth before printing for
	 * it to apply.
	 */
	private int messageWidth = 120;

	/**
	 * Create a new ArgumentHandler with the given name e.g., the application
	 * name
	 * 
	 * @param appName
	 *            the name of the application
	 */
	public ArgHandler(String appName) {
		this.appName = appName;
		options = new Options();
	}

	/**
	 * Add a new command line argument (option) without a value to this
	 * application
	 * 
	 * @param shortRep
	 *            the short representation of the option
	 * @param isRequired
	 *            whether ot not the argument is required or not
	 * @param longRep
	 *            the long representation of the argument
	 * @param description
	 *            the description of the argument
	 */
	public void addOption(String shortRep, boolean isRequired, String longRep, String description) {
		Option opt = new Option(shortRep, description);
		opt.setRequired(isRequired);
		// The long name is reused as the arg name, though this option takes no value.
		opt.setArgName(longRep);
		opt.setLongOpt(longRep);

		options.addOption(opt);
	}

	/**
	 * Add a new command line argument (option) taking a single String value
	 * to this application
	 * 
	 * @param shortRep
	 *            the short representation of the option
	 * @param isRequired
	 *            whether or not the argument is required or not.
	 * @param longRep
	 *            the long representation of the argument
	 * @param argName
	 *            the display name of the option's value
	 * @param description
	 *            the description of the argument
	 */
	public void addOption(String shortRep, boolean isRequired, String longRep, String argName,
			String description) {
		Option opt = new Option(shortRep, description);
		// Exactly one value per occurrence; a missing value is a parse error, which parse turns
		// into usage output and exit.
		opt.setArgs(1);
		opt.setArgName(argName);
		opt.setRequired(isRequired);
		opt.setLongOpt(longRep);
		opt.setType(String.class);

		options.addOption(opt);
	}

	/**
	 * Add a new command line argument (option) taking a single value to this
	 * application
	 * 
	 * @param shortRep
	 *            the short representation of the option
	 * @param isRequired
	 *            whether or not the argument is required or not.
	 * @param longRep
	 *            the long representation of the argument
	 * @param argName
	 *            the display name of the option's value
	 * @param argType
	 *            the type of the argument
	 * @param description
	 *            the description of the argument
	 */
	public void addOption(String shortRep, boolean isRequired, String longRep, String argName,
			Class<?> argType, String description) {
		Option opt = new Option(shortRep, description);
		opt.setArgs(1);
		opt.setArgName(argName);
		opt.setRequired(isRequired);
		opt.setLongOpt(longRep);
		opt.setType(argType);

		options.addOption(opt);
	}

	/**
	 * Print the usage message for this application. This will print a message
	 * listing out all of the options along with their long and short
	 * representations, descriptions, and whether or not they are considered
	 * optional, then exit the application
	 */
	public void printUsage() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(messageWidth);
		formatter.printHelp(appName, options, true);
		// Ends the process with status 1, so no caller continues after a usage message, including
		// after a parse error.
		System.exit(1);
	}

	/**
	 * Parse the given arguments
	 * 
	 * @param args
	 */
	public void parse(String[] args) {
		CommandLineParser parser = new ExtendedGnuParser(true);
		try {
			cmdLine = parser.parse(options, args);
		} catch (ParseException e) {
			// Parse failures, such as a missing required option or value, are logged and then end
			// the process through printUsage.
			LOGGER.error(e.getMessage());
			printUsage();
		}
	}

	/**
	 * Get the value of a paritcular option
	 * 
	 * @param opt
	 *            the command line option
	 * @return the value of the option
	 * @throws ArgumentsNotParsedException
	 */
	public String getValue(String opt) throws ArgumentsNotParsedException {
		// Thrown when parse has not been called yet.
		if (cmdLine == null) {
			throw new ArgumentsNotParsedException();
		}
		// Returns null when the option was not given on the command line.
		return cmdLine.getOptionValue(opt);
	}

	/**
	 * For options added without a value this is the only way to read them: true when the flag was
	 * present.
	 */
	public boolean hasValue(String opt) throws ArgumentsNotParsedException {
		if (cmdLine == null) {
			throw new ArgumentsNotParsedException();
		}
		return cmdLine.hasOption(opt);
	}

	public void setMessageWidth(int messageWidth) {
		this.messageWidth = messageWidth;
	}

	public int getMessageWidth() {
		return messageWidth;
	}

}
