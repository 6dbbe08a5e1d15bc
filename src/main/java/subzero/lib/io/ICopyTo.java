package subzero.lib.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface marking a COPY TO param
 */
public interface ICopyTo
{
	/**
	 * Flags for deleteFile. FLAG_NONE removes only files and empty directories, and
	 * FLAG_RECURSIVE_DELETE also removes a directory's contents.
	 */
	int FLAG_NONE = 0;
	int FLAG_RECURSIVE_DELETE = 1;

	/**
	 * Writes the whole content to the root entry, replacing it.
	 */
	void setBytes(byte[] b) throws IOException;

	/**
	 * The entry must come from this destination's getFileEntry() tree, because implementations
	 * resolve it through its parents or cast it.
	 */
	void setBytes(byte[] b, IFileEntry entry) throws IOException;

	/**
	 * Can this implementation stream?
	 * 
	 * @return true id it can stream, false otherwise.
	 */
	boolean supportsStreaming();

	/**
	 * Get the output stream to a file.
	 * 
	 * @return the stream to stream to
	 * @throws IOException
	 *             if a problem occurs.
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Get an output stream to the file.
	 * 
	 * @param child
	 *            the entry to stream to
	 * @return the stream to stream to
	 * @throws IOException
	 *             if a problem occurs.
	 */
	OutputStream getOutputStream(IFileEntry child) throws IOException;

	/**
	 * Get an output stream to the file.
	 * 
	 * @param child
	 *            the entry to stream to
	 * @param length
	 *            the length the file will be
	 * @return the stream to stream to
	 * @throws IOException
	 *             if a problem occurs.
	 */
	OutputStream getOutputStream(IFileEntry child, long length) throws IOException;

	/**
	 * Return a file entry pointing to the same location as this.
	 * 
	 * @return the root entry.
	 */
	IFileEntry getFileEntry();

	/**
	 * Make a directory if it does not already exist.
	 * 
	 * @param child
	 *            the dir to make
	 * @return true if the directory already exists or was made, false
	 *         otherwise.
	 * @throws IOException
	 *             if a problem occurs
	 */

	boolean makeDirectory(IFileEntry child) throws IOException;

	/**
	 * Set the modification time of the dir.
	 * 
	 * @param child
	 *            the path of the dir or file to set.
	 * @param lastModified
	 *            the timestamp to set.
	 * @return true if the timestamp was set, false otherwise.
	 * @throws IOException
	 *             if a problem occurs
	 */

	boolean setLastModified(IFileEntry child, long lastModified) throws IOException;

	/**
	 * Delete a dir entry.
	 * 
	 * @param file
	 *            file to delete
	 * @param flag
	 *            action to perform
	 * @return true if the file was deleted or false if the file does not exist.
	 * @throws IOException
	 *             if a problem occurs
	 */

	boolean deleteFile(IFileEntry file, int flag) throws IOException;

	/**
	 * Delete a dir entry.
	 * 
	 * @param flag
	 *            action to perform
	 * @return true if the file was deleted or false if the file does not exist.
	 * @throws IOException
	 *             if a problem occurs
	 */

	boolean deleteFile(int flag) throws IOException;

}
