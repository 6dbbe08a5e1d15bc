package subzero.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for reading entries from, creating and extracting ZIP and JAR archives on the local file
 * system.
 */
public class ZipFileUtils {
	/**
	 * Gets content of the file from ZIP file.
	 * 
	 * @param zipFile
	 *            The file.
	 * @param filename
	 *            Name of the file.
	 * @return Content of the file.
	 */
	public static byte[] getFiledataFromZip(ZipFile zipFile, String filename) {
		ZipEntry zipEntry = zipFile.getEntry(filename);
		if (zipEntry == null) {
			// Null is returned both for a missing entry and for a read failure, so callers cannot
			// tell them apart.
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = zipFile.getInputStream(zipEntry);
			try {
				int numread = 0;
				byte[] buffer = new byte[16384];

				while ((numread = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, numread);
				}
			} finally {
				is.close();
			}

			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Creates a Zip file containing everything under the specified directory
	 * root.
	 * 
	 * @param root
	 *            The directory whose contents are to be added to the zipfile.
	 * @param destination
	 *            Where the zip file is to be written.
	 */
	public static void createZipFile(File root, OutputStream destination) throws IOException {
		createZipFile(root, destination, null);
	}

	/**
	 * Creates a Zip file containing everything under the specified directory
	 * root.
	 * 
	 * @param root
	 *            The directory whose contents are to be added to the zipfile.
	 * @param destination
	 *            Where the zip file is to be written.
	 * @param fileFilter
	 *            A filter that can exclude unwanted files from being added.
	 */
	public static void createZipFile(File root, OutputStream destination, FileFilter fileFilter) throws IOException {
		ZipOutputStream zipOutputStream = new ZipOutputStream(destination);

		addToZipFile(zipOutputStream, "", root, fileFilter);

		// Closing writes the archive's central directory and also closes destination.
		zipOutputStream.close();
	}

	/**
	 * Adds the contents of <code>root</code> to the zip file given as
	 * <code>zipOutputStream</code>.
	 * 
	 * @param zipOutputStream
	 *            The zipfile to add the files to.
	 * @param basepath
	 *            The path of the folder the entries are to be placed under in
	 *            the zipfile. The path must end with a "/". "" is a valid
	 *            path, which is equivalent to the root of the file archive.
	 * @param root
	 *            The file or folder to add to the zip file.
	 */
	public static void addToZipFile(ZipOutputStream zipOutputStream, String basepath, File root) throws IOException {
		addToZipFile(zipOutputStream, basepath, root, null);
	}

	/**
	 * Adds the contents of <code>root</code> to the zip file given as
	 * <code>zos</code>.
	 * 
	 * @param zos
	 *            The zipfile to add the files to.
	 * @param basepath
	 *            The path of the folder the entries are to be placed under in
	 *            the zipfile. The path must end with a "/". "" is a valid
	 *            path, which is equivalent to the root of the file archive.
	 * @param root
	 *            The file or folder to add to the zip file.
	 * @param fileFilter
	 *            A filter that can exclude unwanted files / folders from being
	 *            added.
	 */
	public static void addToZipFile(ZipOutputStream zos, String basepath, File root, FileFilter fileFilter)
			throws IOException {

		if (root.isDirectory()) {
			// The directory's own name becomes part of the path, so packing a folder "site"
			// holding a.txt yields the entries "site/" and "site/a.txt", not "a.txt".
			basepath = basepath + root.getName();
			basepath = basepath + "/";

			try {
				zos.putNextEntry(new ZipEntry(basepath));
				zos.closeEntry();
			} catch (ZipException ze) {
				// ZipOutputStream refuses a second entry with the same name. Directory entries may
				// repeat when this method runs more than once on one stream with overlapping
				// folders, so only those are tolerated; a repeated file name still throws from
				// putNextEntry below.
				if ((ze.getMessage() != null) && (ze.getMessage().contains("duplicate entry"))) {
					// duplicate directory entries are ignored
				} else {
					throw ze;
				}
			}

			File[] children;
			if (fileFilter == null) {
				children = root.listFiles();
			} else {
				children = root.listFiles(fileFilter);
			}

			// listFiles gives no guaranteed order, so entry order may differ between runs.
			for (int x = 0; x < children.length; x++) {
				addToZipFile(zos, basepath, children[x], fileFilter);
			}
		} else {
			// basepath must be "" or end with "/", or the parent folder name and the file name run
			// together.
			ZipEntry zipEntry = new ZipEntry(basepath + root.getName());
			zos.putNextEntry(zipEntry);

			InputStream input = new FileInputStream(root);
			int numread = 0;
			CRC32 crc = new CRC32();

			crc.reset();

			try {
				byte[] buffer = new byte[65536];

				while ((numread = input.read(buffer)) > 0) {
					zos.write(buffer, 0, numread);
					crc.update(buffer, 0, numread);
				}

				// The checksum covers exactly the bytes written above and is set before closeEntry
				// finishes the entry.
				zipEntry.setCrc(crc.getValue());
			} finally {
				input.close();
			}

			zos.closeEntry();
		}
	}

	/**
	 * Creates a Jar file containing everything under the specified directory
	 * root.
	 * 
	 * @param root
	 *            The directory whose contents are to be added to the jarfile.
	 * @param destination
	 *            Where the jar file is to be written.
	 */
	public static void createJarFile(File root, OutputStream destination) throws IOException {
		JarOutputStream jarOutputStream = new JarOutputStream(destination);

		addToJarFile(jarOutputStream, "", root);

		jarOutputStream.close();
	}

	/**
	 * Adds the contents of <code>root</code> to the jar file given as
	 * <code>jarOutputStream</code>.
	 * 
	 * @param jarOutputStream
	 *            The jarfile to add the files to.
	 * @param basepath
	 *            The path of the folder the entries are to be placed under in
	 *            the zipfile. The path must end with a "/". "" is a valid
	 *            path, which is equivalent to the root of the file archive.
	 * @param root
	 *            The file or folder to add to the zip file.
	 */
	public static void addToJarFile(JarOutputStream jarOutputStream, String basepath, File root) throws IOException {
		addToJarFile(jarOutputStream, basepath, root, null);
	}

	/**
	 * Adds the contents of <code>root</code> to the jar file given as
	 * <code>zos</code>.
	 * 
	 * @param zos
	 *            The jarfile to add the files to.
	 * @param basepath
	 *            The path of the folder the entries are to be placed under in
	 *            the zipfile. The path must end with a "/". "" is a valid
	 *            path, which is equivalent to the root of the file archive.
	 * @param root
	 *            The file or folder to add to the zip file.
	 * @param fileFilter
	 *            A filter that can exclude unwanted files / folders from being
	 *            added.
	 */
	public static void addToJarFile(JarOutputStream zos, String basepath, File root, FileFilter fileFilter)
			throws IOException {

		if (root.isDirectory()) {
			basepath = basepath + root.getName();
			basepath = basepath + "/";

			try {
				zos.putNextEntry(new JarEntry(basepath));
				zos.closeEntry();
			} catch (ZipException ze) {
				if ((ze.getMessage() != null) && (ze.getMessage().contains("duplicate entry"))) {
					// duplicate directory entries are ignored
				} else {
					throw ze;
				}
			}

			File[] children;
			if (fileFilter == null) {
				children = root.listFiles();
			} else {
				children = root.listFiles(fileFilter);
			}

			for (int x = 0; x < children.length; x++) {
				addToJarFile(zos, basepath, children[x], fileFilter);
			}
		} else {
			JarEntry jarEntry = new JarEntry(basepath + root.getName());
			zos.putNextEntry(jarEntry);

			InputStream input = new FileInputStream(root);
			int numread = 0;
			CRC32 crc = new CRC32();

			crc.reset();

			try {
				byte[] buffer = new byte[65536];

				while ((numread = input.read(buffer)) > 0) {
					zos.write(buffer, 0, numread);
					crc.update(buffer, 0, numread);
				}

				jarEntry.setCrc(crc.getValue());
			} finally {
				input.close();
			}

			zos.closeEntry();
		}
	}

	/**
	 * Extract whole ZIP file to the specified destination.
	 * 
	 * @param inputStream
	 *            File to extract.
	 * @param destination
	 *            Destination path.
	 */
	public static void extractZipFile(InputStream inputStream, File destination) throws IOException {
		extractZipFile(inputStream, destination, false);
	}

	/**
	 * Extract whole ZIP file to the specified destination.
	 * 
	 * @param inputStream
	 *            File to extract.
	 * @param destination
	 *            Destination path.
	 * @param continueOnWriteFail
	 *            If true, and the write fails (e.g. the disk is full), any
	 *            remaining items will continue to be extracted.
	 */
	public static void extractZipFile(InputStream inputStream, File destination, boolean continueOnWriteFail)
			throws IOException {
		IOException exception = null;

		// The destination exists afterwards even when the archive has no entries.
		destination.mkdirs();

		ZipInputStream zipInputStream = new ZipInputStream(inputStream);

		byte[] buffer = new byte[65536];

		ZipEntry zipEntry;

		// The trailing separator keeps the prefix check exact. With destination /tmp/out, an entry
		// "../outx/a" resolves to /tmp/outx/a, which starts with "/tmp/out" but not with
		// "/tmp/out/", so it is skipped.
		String destinationPath = destination.getCanonicalPath() + File.separator;

		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			// Entry names come from the archive and may hold ".." or absolute-looking parts; the
			// canonical path below resolves them before the containment check.
			File file = new File(destination, zipEntry.getName());

			// skip entries that would end up outside the destination folder
			if (!file.getCanonicalPath().startsWith(destinationPath)) {
				continue;
			}

			if (zipEntry.isDirectory()) {
				file.mkdirs();
			} else {
				// ensure parent folders exist
				file.getParentFile().mkdirs();

				// perform a streamed copy
				OutputStream output = null;
				try {
					output = new FileOutputStream(file);

					for (int numRead = zipInputStream.read(buffer); numRead > 0; numRead = zipInputStream
							.read(buffer)) {
						output.write(buffer, 0, numRead);
					}
				} catch (IOException ioe) {
					// Only the first failure is kept and rethrown after every remaining entry has
					// been tried. Read errors from the archive inside this try are treated the
					// same as write errors.
					if (continueOnWriteFail) {
						if (exception == null) {
							exception = ioe;
						}
					} else {
						throw ioe;
					}
				} finally {
					// be sure to close the OutputStream
					try {
						output.close();
					} catch (Exception e2) {
						// ignore
					}
				}
			}
		}

		// Deferred so a failed entry does not stop later entries from being extracted.
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Extracts a byte[] representing the contents of a file in a ZIP archive.
	 * 
	 * @param zipfile
	 *            The ZIP archive.
	 * @param filename
	 *            Name of the file to extract.
	 * @return Content of the file, or null if it was not found.
	 * @throws java.io.IOException
	 */
	public static byte[] extractFileFromZip(File zipfile, String filename) throws IOException {
		Map files = extractFilesFromZip(zipfile, new String[] { filename });

		// Null when no entry matched the name.
		return (byte[]) files.get(filename);
	}

	/**
	 * Extracts byte[]s representing the contents of files in a ZIP archive.
	 * 
	 * @param zipfile
	 *            The ZIP archive.
	 * @param filename
	 *            Names of the files to extract, matched ignoring case.
	 * @return Map from requested name to the content of the file.
	 * @throws java.io.IOException
	 */
	public static Map extractFilesFromZip(File zipfile, String[] filename) throws IOException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfile));
		ZipEntry ze;

		try {
			while ((ze = zis.getNextEntry()) != null) {
				for (int i = 0; i < filename.length; i++) {
					if (ze.getName().equalsIgnoreCase(filename[i])) {
						// The size is -1 when the local header does not record it, as in streamed
						// archives, so the fallback reads until the entry ends.
						if (ze.getSize() != -1) {
							byte[] buffer = new byte[(int) ze.getSize()];

							// readFully is needed because one read may return fewer bytes than the
							// entry holds.
							new DataInputStream(zis).readFully(buffer);

							// The key is the requested spelling, not the entry's, so a caller
							// looking up its own name finds the data despite a case difference.
							files.put(filename[i], buffer);
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int numread = 0;
							byte[] buffer = new byte[16384];

							while ((numread = zis.read(buffer)) >= 0) {
								baos.write(buffer, 0, numread);
							}

							files.put(filename[i], baos.toByteArray());
						}
					}

					// Stops scanning once every requested name is found. If the array repeats a
					// name, the map never reaches that size and the whole archive is read.
					if (files.size() == filename.length) {
						return files;
					}
				}
			}
		} finally {
			zis.close();
		}

		return files;
	}

	/**
	 * Checks the ZIP file consistency.
	 * 
	 * @param zip
	 *            Zip file to check.
	 * @return True if ZIP file is valid.
	 */
	public static boolean isZipFileValid(File zip) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			while (in.getNextEntry() != null) {
				// reading every entry fails on a corrupt archive
			}

			// Reached only when every entry header up to the end of the archive was parsed without
			// error.
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
