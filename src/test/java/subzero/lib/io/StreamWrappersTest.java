package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class StreamWrappersTest {

	@Test
	void loggingOverTimeoutConnectionPassesAndLogsTraffic() throws Exception {
		StringWriter log = new StringWriter();
		Logger.getLogger("PASSTHRU.wrappers").addAppender(new WriterAppender(new PatternLayout("%m"), log));

		Process sh = new ProcessBuilder("sh", "-c", "read x; echo got $x").start();
		TimeoutIOConnection timed = new TimeoutIOConnection(new ProcessConnection(sh), 10000, 10000);
		LoggingIOConnection logging = new LoggingIOConnection(timed, "wrappers");
		OutputStream out = logging.getOutputStream();
		out.write("ping\n".getBytes());
		out.flush();

		assertEquals("got ping\n", logging.readRemaining());
		assertEquals("ping\ngot ping\n", log.toString());
	}

	@Test
	void timeoutOutputStreamClosesItsStreamAndOutlivesAFailingClose() throws Exception {
		Process cat = new ProcessBuilder("cat").start();
		TimeoutOutputStream toCat = new TimeoutOutputStream(cat.getOutputStream(), 10000);
		toCat.write('x');
		toCat.close();
		// cat ends only when its input is closed
		assertTrue(cat.waitFor(10, TimeUnit.SECONDS));

		class Stuck extends OutputStream {
			volatile boolean closed;

			@Override
			public void write(int b) throws IOException {
				while (!closed) {
					Thread.onSpinWait();
				}
				throw new IOException("closed");
			}

			@Override
			public void close() throws IOException {
				closed = true;
				throw new IOException("close failed");
			}
		}
		assertThrows(InterruptedIOException.class, () -> new TimeoutOutputStream(new Stuck(), 100).write(1));
		Thread.sleep(200);
		// the shared timer still serves new streams
		assertThrows(InterruptedIOException.class, () -> new TimeoutOutputStream(new Stuck(), 100).write(1));
	}

	@Test
	void logMonitorStreamsWhatTheChannelIsGiven() throws Exception {
		WritableStringByteChannel split = new WritableStringByteChannel();
		byte[] euro = "\u20ac".getBytes();
		split.write(ByteBuffer.wrap(euro, 0, 1));
		split.write(ByteBuffer.wrap(euro, 1, euro.length - 1));
		assertEquals("\u20ac", split.toString());

		WritableStringByteChannel channel = new WritableStringByteChannel();
		channel.write(ByteBuffer.wrap("first ".getBytes()));
		InputStream in = new LogMonitorInputStream(channel);
		byte[] buf = new byte[64];
		assertEquals("first ", new String(buf, 0, in.read(buf)));

		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(200);
				channel.write(ByteBuffer.wrap("second".getBytes()));
				channel.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// blocks until the writer thread delivers
		assertEquals('s', in.read());
		assertEquals("econd", new String(buf, 0, in.read(buf)));
		assertEquals(-1, in.read());
		assertEquals("first second", channel.toString());
		assertThrows(ClosedChannelException.class, () -> channel.write(ByteBuffer.wrap("x".getBytes())));

		in.close();
		assertThrows(IOException.class, () -> in.read());
	}
}
