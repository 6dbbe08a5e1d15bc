package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import subzero.lib.exceptions.IORuntimeException;
import subzero.lib.exceptions.IOTimeoutException;

class CommandConnectionTest {

	@Test
	void commandsPromptsAndOptionalAnswers() throws Exception {
		ProcessBuilder builder = new ProcessBuilder("sh", "-i").redirectErrorStream(true);
		builder.environment().put("PS1", "PROMPT> ");
		CommandConnection cc = new CommandConnection(new ProcessConnection(builder.start()), "PROMPT> ");
		cc.readUntilPrompt(10000);

		assertEquals("hello\nPROMPT> ", cc.sendThenReadUntilPrompt("echo hello", 10000));

		cc.sendCommand("echo a-1; echo b-22");
		assertEquals("a-1\nb-2", cc.readUntilRegex("b-\\d"));
		cc.readUntilPrompt();

		cc.enableOutputStorage();
		cc.registerOptionalPrompt("Continue\\? ", "yes", false);
		String answered = cc.sendThenReadUntilPrompt("printf 'Continue? '; read a; echo got $a", 10000, true);
		assertEquals("got yes\nPROMPT> ", answered);
		assertEquals(answered, cc.getLastOutput());
		// a handler that goes on reading through the connection
		cc.registerOptionalRegexHandler(new IOptionalRegexHandler() {
			public boolean matches(CharSequence chars) {
				return chars.toString().endsWith("Name? ");
			}

			public boolean process(RegexConnection connection, CharSequence chars) throws IOTimeoutException {
				connection.sendText("bob\n");
				connection.readUntilRegex("Age\\? ", 10000);
				connection.sendText("7\n");
				return true;
			}
		});
		assertEquals("bob 7\nPROMPT> ",
				cc.sendThenReadUntilPrompt("printf 'Name? '; read n; printf 'Age? '; read a; echo $n $a", 10000));
		cc.disableOutputStorage();
		cc.sendThenReadUntilPrompt("true");
		assertNull(cc.getLastOutput());

		cc.sendCommand("exit");
		assertThrows(IORuntimeException.class, () -> cc.readUntilPrompt());
	}

	@Test
	void commandResultParsing() {
		assertEquals("foo", CommandConnection.getCommandResult("ls\n foo \n$ "));
		assertArrayEquals(new String[] { "a", "b", "c" },
				CommandConnection.getCommandResult("cmd\na\nb\nc\n$ \n", 1));
		assertThrows(RuntimeException.class, () -> CommandConnection.getCommandResult("only one line"));
		assertThrows(RuntimeException.class, () -> CommandConnection.getCommandResult("cmd\na\n$ ", 2));
	}
}
