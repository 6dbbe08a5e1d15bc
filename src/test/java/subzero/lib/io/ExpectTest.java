package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import subzero.lib.exceptions.EOFExpectException;

class ExpectTest {

	@Test
	void expectPatternsSendAndReadLines() throws Exception {
		Process sh = new ProcessBuilder("sh").redirectErrorStream(true).start();
		Expect expect = new Expect(new ProcessConnection(sh));
		expect.timeout(10000);

		expect.sendLine("echo alpha beta gamma");
		// both later patterns match once "beta g" is read: the lower index wins
		assertEquals(1, expect.expect(new String[] { "zeta", "a g", "beta g" }));
		assertEquals("alpha bet", expect.before());
		assertEquals("a g", expect.after());
		assertEquals("amma", expect.readLine());

		expect.sendLine("printf 'one\\r\\ntwo\\n\\nthree\\n'");
		assertArrayEquals(new String[] { "one", "two" }, expect.readLines(5));
		assertEquals("three", expect.readLine());

		expect.sendLine("echo ready");
		// answers with what has arrived, without waiting for the end of the stream
		assertEquals("ready\n", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> expect.read()));

		expect.sendLine("exit");
		assertThrows(EOFExpectException.class, () -> expect.expect("never", 5000));
	}
}
