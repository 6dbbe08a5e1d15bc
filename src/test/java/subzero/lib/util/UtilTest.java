package subzero.lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import subzero.lib.exceptions.ArgumentsNotParsedException;

class UtilTest {

	@TempDir
	File tmp;

	/** Whether this JVM holds the file open, read from /proc/self/fd. */
	static boolean isOpen(File file) throws Exception {
		Path path = file.getCanonicalFile().toPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@Test
	void argHandlerParsesValuesFlagsAndSkipsUnknownOptions() throws Exception {
		ArgHandler args = new ArgHandler("app");
		args.addOption("n", false, "name", "NAME", "a name");
		args.addOption("v", false, "verbose", "more output");
		args.addOption("c", false, "count", "COUNT", Integer.class, "a count");
		assertThrows(ArgumentsNotParsedException.class, () -> args.getValue("n"));

		args.parse(new String[] { "--name", "bob", "--unknown", "-v", "-x" });
		assertEquals("bob", args.getValue("n"));
		assertTrue(args.hasValue("verbose"));
		assertFalse(args.hasValue("c"));
		assertNull(args.getValue("count"));
	}

	@Test
	void keyPairGenerateWriteAndReadBack() throws Exception {
		KeyPairUtil util = new KeyPairUtil();
		KeyPairUtil.setKeySize(1);
		KeyPairUtil.setFileDir(new File(tmp, "keys").getPath());
		KeyPair pair = util.genKeyPair();
		util.writeKeyPairToFile("key.pem", pair);
		KeyPairUtil.setFileDir("");

		File pem = new File(tmp, "keys/key.pem");
		assertTrue(Files.readString(pem.toPath()).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		KeyPair read = util.readPemFile(pem.getPath());
		assertArrayEquals(pair.getPublic().getEncoded(), read.getPublic().getEncoded());
		assertEquals(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(),
				((RSAPrivateKey) read.getPrivate()).getPrivateExponent());
		assertEquals(1024, ((RSAPrivateKey) read.getPrivate()).getModulus().bitLength());
	}

	@Test
	void zipAndJarCreateExtractReadAndValidate() throws Exception {
		File root = new File(tmp, "root");
		FileUtils.writeFile(new File(root, "sub/a.txt"), "alpha");
		File zip = new File(tmp, "t.zip");
		ZipFileUtils.createZipFile(root, new FileOutputStream(zip));
		assertTrue(ZipFileUtils.isZipFileValid(zip));
		assertFalse(isOpen(zip));
		assertEquals("alpha\n", new String(ZipFileUtils.extractFileFromZip(zip, "ROOT/SUB/A.TXT")));
		assertNull(ZipFileUtils.extractFileFromZip(zip, "root/none"));

		File out = new File(tmp, "out");
		ZipFileUtils.extractZipFile(new FileInputStream(zip), out);
		assertEquals("alpha", FileUtils.readFile(new File(out, "root/sub/a.txt")));

		File jar = new File(tmp, "t.jar");
		ZipFileUtils.createJarFile(root, new FileOutputStream(jar));
		try (ZipFile zf = new ZipFile(jar)) {
			assertEquals("alpha\n", new String(ZipFileUtils.getFiledataFromZip(zf, "root/sub/a.txt")));
			assertNull(ZipFileUtils.getFiledataFromZip(zf, "nothing"));
		}

		File evil = new File(tmp, "evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
			zos.putNextEntry(new ZipEntry("../outside.txt"));
			zos.write("x".getBytes());
			zos.putNextEntry(new ZipEntry("inside.txt"));
			zos.write("y".getBytes());
		}
		ZipFileUtils.extractZipFile(new FileInputStream(evil), out);
		assertFalse(new File(tmp, "outside.txt").exists());
		assertTrue(new File(out, "inside.txt").exists());

		// cut inside the compressed data of the file entry
		byte[] bytes = Files.readAllBytes(zip.toPath());
		int cut = new String(bytes, "ISO-8859-1").indexOf("root/sub/a.txt") + 16;
		Files.write(new File(tmp, "bad.zip").toPath(), java.util.Arrays.copyOf(bytes, cut));
		assertFalse(ZipFileUtils.isZipFileValid(new File(tmp, "bad.zip")));
	}

	@Test
	void filesAndXml() throws Exception {
		File text = new File(tmp, "d/t.txt");
		FileUtils.writeFile(text, "one\r\ntwo  ");
		assertEquals("one\ntwo", FileUtils.readFile(text.getPath()));
		assertNull(FileUtils.readFile(new File(tmp, "none")));

		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(text.toPath()));
		assertEquals(crc.getValue(), FileUtils.getCRC(text).getValue());
		assertFalse(isOpen(text));

		Document doc = XMLUtils.newDocument();
		doc.appendChild(doc.createElement("config")).setTextContent("value");
		File xml = new File(tmp, "d/c.xml");
		FileUtils.writeXmlFile(doc, xml);
		assertEquals("value", XMLUtils.parse(xml).getDocumentElement().getTextContent());

		// external entities are not resolved
		File secret = new File(tmp, "secret.txt");
		FileUtils.writeFile(secret, "TOPSECRET");
		String hostile = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><r>&e;</r>";
		assertFalse(XMLUtils.parse(new java.io.ByteArrayInputStream(hostile.getBytes())).getDocumentElement()
				.getTextContent().contains("TOPSECRET"));

		FileUtils.writeFile(new File(tmp, "d/x.log"), "log");
		assertTrue(FileUtils.patternDelete(new File(tmp, "d").getPath(), ".*\\.log"));
		assertFalse(new File(tmp, "d/x.log").exists());
		assertTrue(text.exists());
		assertFalse(FileUtils.patternDelete(new File(tmp, "d").getPath(), ".*\\.log"));

		assertTrue(FileUtils.recursiveDelete(new File(tmp, "d")));
		assertFalse(new File(tmp, "d").exists());
	}

	/** Main class for the spawned JVM: sends its output to the file named first, then prints. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			ProcessUtils.redirectStandardsToFile(new File(args[0]));
			System.out.println("child " + args[1] + " in " + new File(".").getCanonicalFile().getName());
		}
	}

	@Test
	void spawnProcessRunsAClassInANewJvm() throws Exception {
		File work = new File(tmp, "work");
		work.mkdir();
		File output = new File(tmp, "child.out");
		Process p = ProcessUtils.spawnProcess(Child.class, new String[] { output.getPath(), "hi" }, work);
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(0, p.waitFor(), err);
		assertEquals("child hi in work", FileUtils.readFile(output));
	}

	@Test
	void multiClassLoaderAndTime() throws Exception {
		File resources = new File(tmp, "res");
		FileUtils.writeFile(new File(resources, "res.txt"), "r");
		ClassLoader withResource = new URLClassLoader(new URL[] { resources.toURI().toURL() }, null);
		MultiClassLoader loader = new MultiClassLoader(null,
				new ClassLoader[] { withResource, UtilTest.class.getClassLoader() });
		assertSame(TimeUtil.class, loader.loadClass(TimeUtil.class.getName()));
		assertEquals(new File(resources, "res.txt").toURI().toURL(), loader.getResource("res.txt"));
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("no.such.Type"));

		assertEquals("01:02:05", TimeUtil.convertLongToTimeString(3725999));
		assertEquals("25:00:00", TimeUtil.convertLongToTimeString(90000000));
	}
}
