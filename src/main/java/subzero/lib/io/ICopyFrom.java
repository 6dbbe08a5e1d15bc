package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for a COPY FROM param.
 */
public interface ICopyFrom
{
	/**
	 * Flag values for copyTo(..., flags). They are separate from the ICopyTo flags even though the
	 * numbers overlap.
	 */
	int FLAG_NONE = 0;
	int FLAG_SKIP_SAME = 1;

	/**
	 * Get the contents of the file as a byte array.
	 * 
	 * @return the contents
	 * @throws IOException
	 *             if a problem occurs.
	 */
	byte[] getBytes() throws IOException;

	/**
	 * Get the length of the file.
	 * 
	 * @return the length in bytes.
	 */
	int length();

	/**
	 * Can this implementation stream?
	 * 
	 * @return true id it can stream, false otherwise.
	 */
	boolean supportStreaming();

	/**
	 * Copy the from source to the to copy destination.
	 * 
	 * @param to
	 *            the to copy destination
	 * @throws IOException
	 *             if there is a problem
	 */
	void copyTo(ICopyTo to) throws IOException;

	/**
	 * Copy the from source to the to copy destination.
	 * 
	 * @param to
	 *            the to copy destination
	 * @param flags
	 *            flags for how to copy
	 * @throws IOException
	 *             if there is a problem
	 */
	void copyTo(ICopyTo to, int flags) throws IOException;

	/**
	 * Copy the from source to the to copy destination.
	 * 
	 * @param to
	 *            the to copy destination
	 * @param filter
	 *            the filter to apply to the files when copied
	 * @param flags
	 *            flags for how to copy
	 * @throws IOException
	 *             is there is an problem
	 */
	void copyTo(ICopyTo to, IFileEntryFilter filter, int flags) throws IOException;

	/**
	 * Get an input stream to the file.
	 * 
	 * @return the stream to stream from.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Get an input stream to the file.
	 * 
	 * @param child
	 *            the file to stream from.
	 * @return the stream to stream from.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	InputStream getInputStream(IFileEntry child) throws IOException;

	/**
	 * Return a file entry pointing to the same file as this.
	 * 
	 * @return the file entry impl.
	 */
	IFileEntry getFileEntry();
}
