package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SMB copies against Debian's smbd, started here as root with SMB1 allowed and a guest share. setsid
 * keeps it out of the test JVM's process group, which it signals when it stops.
 */
class SmbCopyTest {

	static final String SHARE = "smb://127.0.0.1/share/";

	@TempDir
	static Path tmp;
	static File share;
	static Process smbd;

	@BeforeAll
	static void startSmbd() throws Exception {
		for (String dir : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc", "log", "share" }) {
			tmp.resolve(dir).toFile().mkdirs();
		}
		share = tmp.resolve("share").toFile();
		String conf = String.join("\n", "[global]", "netbios name = SUBZERO", "workgroup = WORKGROUP",
				"server role = standalone server", "interfaces = 127.0.0.1", "bind interfaces only = yes",
				"smb ports = 445", "server min protocol = NT1", "ntlm auth = yes", "map to guest = Bad User",
				"guest account = nobody", "security = user", "passdb backend = tdbsam:TMP/private/passdb.tdb",
				"private dir = TMP/private", "lock directory = TMP/lock", "state directory = TMP/state",
				"cache directory = TMP/cache", "pid directory = TMP/pid", "ncalrpc dir = TMP/ncalrpc",
				"log file = TMP/log/log.%m", "load printers = no", "printing = bsd", "printcap name = /dev/null",
				"disable spoolss = yes", "disable netbios = yes", "smb1 unix extensions = no", "[share]",
				"path = TMP/share", "read only = no", "guest ok = yes", "force user = root", "")
				.replace("TMP", tmp.toString());
		Path confFile = Files.writeString(tmp.resolve("smb.conf"), conf);
		smbd = new ProcessBuilder("setsid", "smbd", "-F", "--no-process-group", "-s", confFile.toString())
				.redirectErrorStream(true).redirectOutput(tmp.resolve("log/smbd.out").toFile()).start();
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", 445)) {
				break;
			} catch (Exception e) {
				if (i == 100 || !smbd.isAlive()) {
					throw new IllegalStateException("smbd did not start: " + Files.readString(tmp.resolve("log/smbd.out")));
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopSmbd() throws Exception {
		smbd.destroy();
		smbd.waitFor();
	}

	@Test
	void copyFileAndTreeFromShare() throws Exception {
		CopyTest.write(new File(share, "one.txt"), "single");
		CopyTest.write(new File(share, "tree/same.txt"), "top");
		CopyTest.write(new File(share, "tree/sub/same.txt"), "nested");
		File local = tmp.resolve("local").toFile();
		local.mkdir();

		new CopyFromSMB(SHARE + "one.txt").copyTo(new CopyToLocal(local));
		assertEquals("single", CopyTest.read(new File(local, "one.txt")));
		new CopyFromSMB(SHARE + "tree/").copyTo(new CopyToLocal(new File(local, "tree")));
		assertEquals("top", CopyTest.read(new File(local, "tree/same.txt")));
		assertEquals("nested", CopyTest.read(new File(local, "tree/sub/same.txt")));

		CopyFromSMB from = new CopyFromSMB(SHARE + "one.txt");
		assertEquals(6, from.length());
		assertArrayEquals("single".getBytes(), from.getBytes());
	}

	@Test
	void copyTreeToShareAndManageIt() throws Exception {
		File src = tmp.resolve("up").toFile();
		CopyTest.write(new File(src, "a.txt"), "A");
		CopyTest.write(new File(src, "sub/b.txt"), "BB");
		new CopyFromLocal(src).copyTo(new CopyToSMB(SHARE + "up/"));
		assertEquals("A", CopyTest.read(new File(share, "up/a.txt")));
		assertEquals("BB", CopyTest.read(new File(share, "up/sub/b.txt")));

		CopyToSMB to = new CopyToSMB(SHARE + "w/");
		IFileEntry root = to.getFileEntry();
		assertTrue(to.makeDirectory(root));
		IFileEntry sub = root.newChild("sub/");
		assertTrue(to.makeDirectory(sub));
		assertTrue(new File(share, "w/sub").isDirectory());
		CopyTest.write(new File(share, "w/victim.txt"), "keep");
		CopyTest.write(new File(share, "w/sub/victim.txt"), "drop");

		IFileEntry victim = sub.newChild("victim.txt");
		assertTrue(to.setLastModified(victim, 1000000000000L));
		assertEquals(1000000000000L, new File(share, "w/sub/victim.txt").lastModified());
		assertTrue(to.deleteFile(victim, ICopyTo.FLAG_NONE));
		assertFalse(new File(share, "w/sub/victim.txt").exists());
		assertTrue(new File(share, "w/victim.txt").exists());
	}
}
