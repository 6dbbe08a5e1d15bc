/*
 * Answers matching output with a fixed command: matches looks for the pattern anywhere in the
 * sequence via find, and process sends the command plus the connection's return character.
 */
package subzero.lib.io;

import java.util.regex.Pattern;

import subzero.lib.exceptions.IOTimeoutException;

public class CommandRegexHandler implements IOptionalRegexHandler {
    private final Pattern m_pattern;
    private final String m_command;
    private final boolean m_matchMultipleTimes;

    public CommandRegexHandler(String regex, String command, boolean matchMultipleTimes) {
        this(Pattern.compile(regex), command, matchMultipleTimes);
    }

    public CommandRegexHandler(Pattern pattern, String command, boolean matchMultipleTimes) {
        m_pattern = pattern;
        m_command = command;
        m_matchMultipleTimes = matchMultipleTimes;
    }

    @Override
    public boolean matches(CharSequence sequence) {
        return m_pattern.matcher(sequence).find();
    }

    @Override
    public boolean process(RegexConnection connection, CharSequence sequence) throws IOTimeoutException {
        // The sequence argument is not used; the same command is sent on every match.
        connection.sendText(m_command + connection.m_returnChar);
        // True only for a handler built with matchMultipleTimes false.
        return !m_matchMultipleTimes;
    }
}
