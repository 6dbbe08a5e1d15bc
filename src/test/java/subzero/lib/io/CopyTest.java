package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class CopyTest {

	@TempDir
	File tmp;

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** src/a.txt, src/sub/b.txt and src/sub/deep/c.log */
	File tree() throws IOException {
		File src = new File(tmp, "src");
		write(new File(src, "a.txt"), "A");
		write(new File(src, "sub/b.txt"), "BB");
		write(new File(src, "sub/deep/c.log"), "CCC");
		return src;
	}

	@Test
	void copyTreeToMissingAndToExistingDirectory() throws Exception {
		File src = tree();
		File missing = new File(tmp, "missing");
		new CopyFromLocal(src).copyTo(new CopyToLocal(missing));
		assertEquals("A", read(new File(missing, "a.txt")));
		assertEquals("CCC", read(new File(missing, "sub/deep/c.log")));

		File existing = new File(tmp, "existing");
		existing.mkdir();
		new CopyFromLocal(src.getPath()).copyTo(new CopyToLocal(existing.getPath()));
		assertEquals("BB", read(new File(existing, "src/sub/b.txt")));
	}

	@Test
	void copyWithFilterAndSkipSame() throws Exception {
		File src = tree();
		File dest = new File(tmp, "filtered");
		new CopyFromLocal(src).copyTo(new CopyToLocal(dest), e -> !e.getName().endsWith(".log"), ICopyFrom.FLAG_NONE);
		assertTrue(new File(dest, "sub/b.txt").exists());
		assertFalse(new File(dest, "sub/deep/c.log").exists());

		// same length: left alone; other length: copied again
		write(new File(dest, "a.txt"), "Z");
		write(new File(dest, "sub/b.txt"), "Z");
		new CopyFromLocal(new File(src, "a.txt")).copyTo(new CopyToLocal(new File(dest, "a.txt")), ICopyFrom.FLAG_SKIP_SAME);
		new CopyFromLocal(new File(src, "sub/b.txt")).copyTo(new CopyToLocal(new File(dest, "sub/b.txt")),
				ICopyFrom.FLAG_SKIP_SAME);
		assertEquals("Z", read(new File(dest, "a.txt")));
		assertEquals("BB", read(new File(dest, "sub/b.txt")));

		assertThrows(IOException.class,
				() -> new CopyFromLocal(new File(tmp, "nothing")).copyTo(new CopyToLocal(new File(tmp, "x"))));
	}

	@Test
	void copyToADestinationThatDoesNotStreamOrFailsToClose() throws Exception {
		File src = tree();
		File whole = new File(tmp, "whole");
		new CopyFromLocal(src).copyTo(new CopyToLocal(whole) {
			@Override
			public boolean supportsStreaming() {
				return false;
			}
		});
		assertEquals("A", read(new File(whole, "a.txt")));
		assertEquals("CCC", read(new File(whole, "sub/deep/c.log")));

		CopyToLocal failing = new CopyToLocal(new File(tmp, "failing.txt")) {
			@Override
			public OutputStream getOutputStream(IFileEntry child, long length) throws IOException {
				return new FilterOutputStream(super.getOutputStream(child, length)) {
					@Override
					public void close() throws IOException {
						out.close();
						throw new IOException("disk full");
					}
				};
			}
		};
		assertThrows(IOException.class, () -> new CopyFromLocal(new File(src, "a.txt")).copyTo(failing));
	}

	@Test
	void localDestinationManagement() throws Exception {
		File root = new File(tmp, "dest");
		CopyToLocal to = new CopyToLocal(root);
		assertTrue(to.makeDirectory(to.getFileEntry()));
		IFileEntry dir = to.getFileEntry().newChild("dir");
		assertTrue(to.makeDirectory(dir));
		IFileEntry file = dir.newChild("f.txt");
		to.setBytes("data".getBytes(), file);
		assertEquals("data", read(new File(root, "dir/f.txt")));

		assertTrue(to.setLastModified(file, 1000000000000L));
		assertEquals(1000000000000L, new File(root, "dir/f.txt").lastModified());
		assertFalse(to.setLastModified(dir.newChild("none"), 1000L));

		assertFalse(to.deleteFile(dir, ICopyTo.FLAG_NONE));
		assertTrue(new File(root, "dir/f.txt").exists());
		assertTrue(to.deleteFile(ICopyTo.FLAG_RECURSIVE_DELETE));
		assertFalse(root.exists());
		assertFalse(to.deleteFile(ICopyTo.FLAG_NONE));
	}

	@Test
	void copyFromHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "served body".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/file.txt");
			exchange.sendResponseHeaders(found ? 200 : 404, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!"HEAD".equals(exchange.getRequestMethod())) {
					out.write(body);
				}
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File dest = new File(tmp, "downloads");
			dest.mkdir();
			new CopyFromHTTP(base + "/file.txt").copyTo(new CopyToLocal(dest));
			assertEquals("served body", read(new File(dest, "file.txt")));
			assertArrayEquals("served body".getBytes(), new CopyFromHTTP(base + "/file.txt").getBytes());

			assertThrows(FileNotFoundException.class,
					() -> new CopyFromHTTP(base + "/missing.txt").copyTo(new CopyToLocal(new File(tmp, "m.txt"))));
		} finally {
			server.stop(0);
		}
	}
}
