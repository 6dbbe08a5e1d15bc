package subzero.lib.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for copy destinations. It holds the TO string, and subclasses supply the operations on
 * entries.
 */
public abstract class CopyTo implements ICopyTo
{
	private String m_to;

	/**
	 * @param to
	 *            the TO destination.
	 */
	public CopyTo(String to)
	{
		m_to = to;
	}

	/**
	 * Get the TO string. This may be a URL, File System Path or anything else
	 * that the destination will interpret or something completely different.
	 * 
	 * @return the TO string.
	 */
	public String getTo()
	{
		return m_to;
	}

	/**
	 * Set the To destination.
	 * 
	 * @param to
	 *            the TO destination.
	 */
	public void setTo(String to)
	{
		m_to = to;
	}

	/**
	 * Set the contents of the object
	 * 
	 * @param b
	 *            the contents for the object.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public void setBytes(byte[] b) throws IOException
	{
		// A whole-object write always targets the root entry.
		setBytes(b, getFileEntry());
	}

	/**
	 * Set the contents of the object
	 * 
	 * @param b
	 * @param entry
	 * @throws IOException
	 */
	public abstract void setBytes(byte[] b, IFileEntry entry) throws IOException;

	/**
	 * Can this implementation stream?
	 * 
	 * @return true id it can stream, false otherwise.
	 */
	public abstract boolean supportsStreaming();

	/**
	 * Get the output stream to the object
	 * 
	 * @return the stream to stream to
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public final OutputStream getOutputStream() throws IOException
	{
		return getOutputStream(getFileEntry());
	}

	/**
	 * @see subzero.lib.io.ICopyTo#getOutputStream(subzero.lib.io.IFileEntry)
	 */
	public final OutputStream getOutputStream(IFileEntry child) throws IOException
	{
		// A length of -1 tells the implementation the final size is unknown.
		return getOutputStream(child, -1);
	}
}
