/*
 * Line-oriented command layer over an IOConnection, built on RegexConnection: sendCommand appends
 * the configured return character and sends the text, and the read methods wait until output
 * matches a regex, by default the stored prompt pattern. The combined helpers either send a
 * command and then read up to the prompt or a regex, returning that output, or read first and then
 * send. Timed variants pass timeoutms and the absolute flag down to sendText and readUntilRegex,
 * and optional prompts register CommandRegexHandler objects that answer a matching regex with a
 * command.
 */
package subzero.lib.io;

import java.util.regex.Pattern;

import subzero.lib.exceptions.IORuntimeException;
import subzero.lib.exceptions.IOTimeoutException;

public class CommandConnection extends RegexConnection {
	private final String m_connectionName;
	private Pattern m_promptPattern = null;

	/**
	 * This constructor leaves the prompt null until setPrompt is called, and readUntilPrompt
	 * forwards whatever pattern is stored.
	 */
	public CommandConnection(IOConnection ioc) {
		super(ioc);

		m_connectionName = "CommandConnection:" + ioc.getConnectionName();
	}

	public CommandConnection(IOConnection ioc, String promptRegex) {
		super(ioc);

		m_promptPattern = Pattern.compile(promptRegex);
		m_connectionName = "CommandConnection:" + ioc.getConnectionName();
	}

	public CommandConnection(IOConnection ioc, Pattern promptPattern) {
		super(ioc);

		m_promptPattern = promptPattern;
		m_connectionName = "CommandConnection:" + ioc.getConnectionName();
	}

	public void setPrompt(String promptRegex) {
		m_promptPattern = Pattern.compile(promptRegex);
	}

	public void setPrompt(Pattern pattern) {
		m_promptPattern = pattern;
	}

	/**
	 * Sends a command without wating on any response.
	 * 
	 * @param command
	 */
	public void sendCommand(String command) {
		// Null is rejected up front; otherwise string concatenation would send the text null.
		if (command == null) {
			throw new NullPointerException("command parameter cannot be null");
		}

		sendText(command + m_returnChar);
	}

	public void sendCommand(String command, long timeoutms)
			throws IOTimeoutException {
		if (command == null) {
			throw new NullPointerException("command parameter cannot be null");
		}

		sendText(command + m_returnChar, timeoutms);
	}

	public String sendThenReadUntilPrompt(String command) {
		sendCommand(command);
		return readUntilPrompt();
	}
	
	/**
	 * Reads no output; it only sleeps timeout ms after sending. An interrupt is printed, ends the
	 * wait early and stays set on the thread.
	 */
	public void sendCommandDoNotWaitForPrompt(String command, long timeout) {
		sendCommand(command);
		try {
			Thread.sleep(timeout);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public String sendThenReadUntilPrompt(String command, long timeoutms)
			throws IOTimeoutException {
		return sendThenReadUntilPrompt(command, timeoutms, false);
	}

	/**
	 * The same timeoutms is given separately to the send and to the following read, not shared
	 * between them.
	 */
	public String sendThenReadUntilPrompt(String command, long timeoutms,
			boolean absolute) throws IOTimeoutException {
		sendCommand(command, timeoutms);
		return readUntilPrompt(timeoutms, absolute);
	}
	public String sendThenReadUntilRegex(String command,String regex){
		sendCommand(command);
		return(readUntilRegex(regex));
	}
	
	public String sendThenReadUntilRegex(String command,Pattern pattern){
		sendCommand(command);
		return(readUntilRegex(pattern));
	}
	
	public String sendThenReadUntilRegex(String command,String regex,long timeoutms)throws IOTimeoutException{
		sendCommand(command,timeoutms);
		return(readUntilRegex(regex,timeoutms));
	}
	
	public String sendThenReadUntilRegex(String command,Pattern pattern,long timeoutms)throws IOTimeoutException{
		return(sendThenReadUntilRegex(command,pattern,timeoutms,false));
	}
	
	public String sendThenReadUntilRegex(String command,Pattern pattern,long timeoutms,boolean absolute)throws IOTimeoutException{
		sendCommand(command,timeoutms);
		return(readUntilRegex(pattern,timeoutms,absolute));
	}

	/**
	 * Read-then-send methods return the text read before the command goes out; any reply to the
	 * command is left for the next read.
	 */
	public String readUntilPromptThenSend(String command) {
		String output = readUntilPrompt();
		sendCommand(command);
		return output;
	}
	public String readUntilRegexThenSend(String regex, String command) {
		String output = readUntilRegex(regex);
		sendCommand(command);
		return output;
	}
	
	public String readUntilRegexThenSend(Pattern pattern, String command) {
		String output = readUntilRegex(pattern);
		sendCommand(command);
		return output;
	}

	public String readUntilPromptThenSend(String command, long timeoutms)
			throws IOTimeoutException {
		String output = readUntilPrompt(timeoutms);
		sendCommand(command, timeoutms);
		return output;
	}

	public String readUntilRegexThenSend(String regex, String command,
			long timeoutms) throws IOTimeoutException {
		String output = readUntilRegex(regex, timeoutms);
		sendCommand(command, timeoutms);
		return output;
	}

	public String readUntilRegexThenSend(Pattern pattern, String command, long timeoutms)throws IOTimeoutException{
	    return(readUntilRegexThenSend(pattern,command,timeoutms,false));
	}
	public String readUntilRegexThenSend(Pattern pattern,String command,long timeoutms,boolean absolute)
	throws IOTimeoutException{
	    String output=readUntilRegex(pattern,timeoutms,absolute);
	    sendCommand(command, timeoutms);
	    return(output);
	}
	public String readUntilPrompt() {
		try {
			// -1 is passed as the timeout; a timeout exception that still arrives is rethrown
			// unchecked as IORuntimeException.
			return readUntilPrompt(-1);
		} catch (IOTimeoutException e) {
			// should never get this, but just in case...
			throw new IORuntimeException(e);
		}
	}

	public String readUntilPrompt(long timeoutms) throws IOTimeoutException {
		return readUntilPrompt(timeoutms, false);
	}

	public String readUntilPrompt(long timeoutms, boolean absolute)
			throws IOTimeoutException {
		return readUntilRegex(m_promptPattern, timeoutms, absolute);
	}

	/**
	 * Matches the given regex for this call only; the stored prompt pattern is left unchanged.
	 */
	public String readUntilPrompt(String promptRegex, long timeoutms)
			throws IOTimeoutException {
		return readUntilRegex(promptRegex, timeoutms);
	}

	public String readUntilPrompt(Pattern pattern, long timeoutms)
			throws IOTimeoutException {
		return readUntilPrompt(pattern, timeoutms, false);
	}

	public String readUntilPrompt(Pattern pattern, long timeoutms,boolean absolute)
			throws IOTimeoutException {
		return readUntilRegex(pattern, timeoutms,absolute);
	}

	/**
	 * Wraps regex and command in a CommandRegexHandler for registerOptionalRegexHandler; that
	 * handler sends the command on a match, and its process result is true only when
	 * matchMultipleTimes is false.
	 */
	public void registerOptionalPrompt(String regex, String command,
			boolean matchMultipleTimes) {
		registerOptionalRegexHandler(new CommandRegexHandler(regex, command,
				matchMultipleTimes));
	}

	public void registerOptionalPrompt(Pattern pattern, String command,
			boolean matchMultipleTimes) {
		registerOptionalRegexHandler(new CommandRegexHandler(pattern, command,
				matchMultipleTimes));
	}

	@Override
	public String getConnectionName() {
		return m_connectionName;
	}

	public Pattern getPromptPattern() {
		return m_promptPattern;
	}

	
	/**
	 * Splits on newline and returns the line at index 1, trimmed; lines "ls", " foo ", "$ " give
	 * "foo". Fewer than two lines throws RuntimeException.
	 */
	public static String getCommandResult(String result) {
		String[] lines = result.split("\n");
		if (lines.length < 2)
			throw new RuntimeException("Unknown Command Response: [" + result+ "]");

		return (lines[1].trim());
	}

	public static String[] getCommandResult(String result, int length) {
		String[] lines = result.split("\n");
		int endpoint = lines.length - 1 - length;
		if (lines.length < 2 || endpoint < 1 || endpoint > lines.length)
			throw new RuntimeException("Unknown Command Response: [" + result	+ "]");

		String value[] = new String[endpoint];
		for (int i = 0; i < endpoint; i++) {
			value[i] = lines[i + 1].trim();
		}
		return (value);
	}
};
