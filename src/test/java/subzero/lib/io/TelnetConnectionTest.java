package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import subzero.lib.exceptions.IOTimeoutException;
import subzero.stubs.WindowsDnsHost;

class TelnetConnectionTest {

	static ServerSocket host;
	static int port;

	@BeforeAll
	static void startHost() throws Exception {
		host = WindowsDnsHost.start(0, "admin", "secret");
		port = host.getLocalPort();
	}

	@AfterAll
	static void stopHost() throws Exception {
		host.close();
	}

	@Test
	void loginThenRunACommand() throws Exception {
		TelnetConnection telnet = new TelnetConnection("127.0.0.1", port, "admin", "secret", IOCommands.CRLF);
		CommandConnection cc = new CommandConnection(telnet, ">");
		assertTrue(cc.readUntilPrompt(10000).endsWith("C:\\Users\\admin>"));
		String out = cc.sendThenReadUntilPrompt("ver", 10000);
		assertEquals("'ver' is not recognized as an internal or external command,",
				CommandConnection.getCommandResult(out));
		cc.close();
		assertTrue(telnet.isClosed());
	}

	@Test
	void loginAfterInitialNegotiation() throws Exception {
		TelnetConnection telnet = new TelnetConnection("127.0.0.1", port, "admin", "secret", IOCommands.CR, true);
		CommandConnection cc = new CommandConnection(telnet, ">");
		assertTrue(cc.readUntilPrompt(10000).endsWith("C:\\Users\\admin>"));
		cc.sendCommand("exit");
		assertEquals("exit\r\n", cc.readRemaining());
	}

	@Test
	void readsTimeOut() throws Exception {
		TelnetConnection telnet = new TelnetConnection("127.0.0.1", port, "admin", "secret", IOCommands.CR);
		CommandConnection cc = new CommandConnection(telnet, ">");
		cc.readUntilPrompt(10000);
		long start = System.currentTimeMillis();
		assertThrows(IOTimeoutException.class, () -> cc.readUntilRegex("never", 500));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
