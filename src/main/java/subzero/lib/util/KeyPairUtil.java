package subzero.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import subzero.lib.scep.ScepException;

/**
 * Settings are static and shared by every instance.
 */
public class KeyPairUtil {
	private final static Logger LOGGER = Logger.getLogger(KeyPairUtil.class);

	static {
		// Registered once: genKeyPair and readPemFile ask for the provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * A multiplier, not bits: 4 gives 4 * 1024 = 4096-bit RSA keys.
	 */
	private static int keySize = 4;
	private static String fileDir = "";
	private static int genNum = 10;

	public static int getKeySize() {
		return keySize;
	}

	public static void setKeySize(int keySize) {
		KeyPairUtil.keySize = keySize;
	}

	public static String getFileDir() {
		return fileDir;
	}

	public static void setFileDir(String fileDir) {
		KeyPairUtil.fileDir = fileDir;
	}

	public static int getGenNum() {
		return genNum;
	}

	public static void setGenNum(int genNum) {
		KeyPairUtil.genNum = genNum;
	}

	/**
	 * Create an RSA key pair of keySize * 1024 bits
	 * @return newly generated key pair
	 * @throws ScepException
	 */
	public KeyPair genKeyPair() throws ScepException {
		KeyPairGenerator keyGen;
		int keySizeBits = keySize * 1024;
		LOGGER.debug("generating key pair with size " + keySizeBits + " .....");
		try {
			keyGen = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		} catch (NoSuchAlgorithmException e) {
			throw new ScepException("Internal Error, NoSuchAlgorithm exception during keypair generation", e);
		} catch (NoSuchProviderException e) {
			throw new ScepException("Internal Error, NoSuchProvider exception during keypair generation", e);
		}
		SecureRandom sr = new SecureRandom();
		keyGen.initialize(keySizeBits, sr);
		KeyPair keyPair = keyGen.generateKeyPair();
		LOGGER.debug("... done generating keypair");

		return keyPair;

	}

	/**
	 * Write the keypair to pem file in the specific file path
	 * @param filename
	 * @param keyPair  
	 * @throws IOException
	 */
	public void writeKeyPairToFile(String filename, KeyPair keyPair) throws IOException {
		// When fileDir is set, it is created if needed and the name is placed under it; otherwise
		// filename is used as given.
		if (!fileDir.equals("")) {
			File createDir = new File(fileDir);
			if (!createDir.exists()) {
				createDir.mkdirs();
			}
			filename = fileDir + "/" + filename;
		}
		FileOutputStream fOut = new FileOutputStream(filename);
		PEMWriter pWrt = new PEMWriter(new OutputStreamWriter(fOut));
		// readPemFile reads only the first PEM object, so the private key must be written first;
		// the public key block after it is not read back.
		pWrt.writeObject(keyPair.getPrivate());
		pWrt.writeObject(keyPair.getPublic());
		pWrt.close();

	}

	/**
	 * Read the keypair from pem file at the specific file path
	 * @param filename
	 * @return keyPair
	 * @throws IOException
	 */
	public KeyPair readPemFile(String filename) throws IOException {
		File keyFile = new File(filename);
		PEMParser pemParser = new PEMParser(new FileReader(keyFile));
		Object object = pemParser.readObject();
		pemParser.close();
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
		// Throws ClassCastException when the first object is not a key pair, for instance a lone
		// public key.
		return converter.getKeyPair((PEMKeyPair) object);
	}
}
