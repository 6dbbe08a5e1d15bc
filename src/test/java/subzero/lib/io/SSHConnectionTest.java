package subzero.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import subzero.lib.exceptions.SSHException;
import subzero.lib.util.KeyPairUtil;

/** SSH sessions and SFTP copies against an in-process MINA SSHD server rooted in a temp folder. */
class SSHConnectionTest {

	@TempDir
	static Path tmp;
	static File remote;
	static File keyFile;
	static SshServer sshd;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		KeyPairUtil keys = new KeyPairUtil();
		KeyPairUtil.setKeySize(2);
		KeyPair clientKey = keys.genKeyPair();
		keyFile = tmp.resolve("id_rsa.pem").toFile();
		keys.writeKeyPairToFile(keyFile.getPath(), clientKey);
		remote = tmp.resolve("remote").toFile();
		remote.mkdir();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey.ser")));
		// the password constructor offers only SHA-1 Diffie-Hellman key exchanges
		List<KeyExchangeFactory> kex = new ArrayList<>(sshd.getKeyExchangeFactories());
		kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
		sshd.setKeyExchangeFactories(kex);
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, clientKey.getPublic()));
		sshd.setShellFactory(new ProcessShellFactory("PS1='$ ' exec sh -i 2>&1", "sh"));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// like OpenSSH's server, take "dir/" for "dir", as the copy code sends new directories
		sftp.setFileSystemAccessor(new SftpFileSystemAccessor() {
			@Override
			public Path resolveLocalFilePath(SftpSubsystemProxy proxy, Path root, String path) throws IOException {
				return SftpFileSystemAccessor.super.resolveLocalFilePath(proxy, root, path.replaceAll("(?<=.)/+$", ""));
			}
		});
		sshd.setSubsystemFactories(List.of(sftp));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		sshd.start();
		port = sshd.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop(true);
	}

	static SSHConnection login() throws IOException {
		return new SSHConnection("127.0.0.1", port, "user", "secret", 10);
	}

	@Test
	void passwordAndKeyLoginWithShells() throws Exception {
		SSHConnection ssh = login();
		CommandConnection cc = new CommandConnection(ssh, "\\$ ");
		cc.readUntilPrompt(10000);
		assertTrue(cc.sendThenReadUntilPrompt("echo one", 10000).startsWith("one"));

		CommandConnection second = new CommandConnection(ssh.newShell(), "\\$ ");
		second.readUntilPrompt(10000);
		assertTrue(second.sendThenReadUntilPrompt("echo two", 10000).startsWith("two"));
		second.close();
		cc.close();

		SSHConnection byKey = new SSHConnection("127.0.0.1", port, "user", null, keyFile.getPath());
		CommandConnection keyed = new CommandConnection(byKey, "\\$ ");
		keyed.readUntilPrompt(10000);
		assertTrue(keyed.sendThenReadUntilPrompt("echo three", 10000).startsWith("three"));
		keyed.close();
		assertTrue(byKey.isClosed());

		assertThrows(SSHException.class, () -> new SSHConnection("127.0.0.1", port, "user", "wrong", 10));
	}

	@Test
	void copyFromSftp() throws Exception {
		CopyTest.write(new File(remote, "down/file.txt"), "top");
		CopyTest.write(new File(remote, "down/sub/file.txt"), "nested");
		CopyTest.write(new File(remote, "down/a b.txt"), "spaced");
		SSHConnection ssh = login();
		File local = tmp.resolve("local").toFile();
		local.mkdir();

		new CopyFromSFTP(ssh, "/down/file.txt").copyTo(new CopyToLocal(local));
		assertEquals("top", CopyTest.read(new File(local, "file.txt")));
		CopyFromSFTP from = new CopyFromSFTP(ssh, "/down");
		from.copyTo(new CopyToLocal(new File(local, "tree")));
		assertEquals("top", CopyTest.read(new File(local, "tree/file.txt")));
		assertEquals("nested", CopyTest.read(new File(local, "tree/sub/file.txt")));
		assertEquals("spaced", CopyTest.read(new File(local, "tree/a b.txt")));
		from.close();
		assertFalse(((SFTPFileEntry) from.getFileEntry()).getChannelSftp().isConnected());
		ssh.close();
	}

	@Test
	void copyToSftpAndManageTheDestination() throws Exception {
		File src = tmp.resolve("up").toFile();
		CopyTest.write(new File(src, "a.txt"), "A");
		CopyTest.write(new File(src, "sub/b.txt"), "BB");
		SSHConnection ssh = login();

		new CopyFromLocal(src).copyTo(new CopyToSCP(ssh, "/up"));
		assertEquals("BB", CopyTest.read(new File(remote, "up/sub/b.txt")));
		new CopyFromLocal(src).copyTo(new CopyToSCP(ssh, "/up"));
		assertEquals("A", CopyTest.read(new File(remote, "up/up/a.txt")));

		CopyToSCP to = new CopyToSCP(ssh, "/managed");
		IFileEntry root = to.getFileEntry();
		assertTrue(to.makeDirectory(root));
		IFileEntry dir = root.newChild("dir");
		assertTrue(to.makeDirectory(dir));
		IFileEntry file = dir.newChild("f.txt");
		to.setBytes("data".getBytes(), file);
		assertEquals("data", CopyTest.read(new File(remote, "managed/dir/f.txt")));
		assertTrue(to.setLastModified(file, 1000000000000L));
		assertEquals(1000000000000L, new File(remote, "managed/dir/f.txt").lastModified());
		assertFalse(to.setLastModified(dir, 1000000000000L));

		assertThrows(IOException.class, () -> to.deleteFile(dir, ICopyTo.FLAG_NONE));
		assertTrue(new File(remote, "managed/dir/f.txt").exists());
		assertTrue(to.deleteFile(ICopyTo.FLAG_RECURSIVE_DELETE));
		assertFalse(new File(remote, "managed").exists());
		to.close();
		assertFalse(((SFTPFileEntry) to.getFileEntry()).getChannelSftp().isConnected());
		ssh.close();
	}
}
