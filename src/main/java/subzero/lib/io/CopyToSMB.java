package subzero.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * Copy destination on an smb URL.
 */
public class CopyToSMB extends CopyTo
{
	private SmbFile m_file;

	/**
	 * Construct with a smb url
	 * 
	 * @param smburl
	 *            the url
	 */
	public CopyToSMB(String smburl)
	{
		super(smburl);
		try
		{
			// A malformed URL makes the constructor throw an unchecked exception.
			m_file = new SmbFile(getTo());
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}

	}

	/**
	 * Set the contents of the object
	 * 
	 * @param b
	 *            the contents for the object
	 */
	public void setBytes(byte[] b, IFileEntry entry) throws IOException
	{
		// b must not be null.
		OutputStream out = getOutputStream(entry, b.length);
		try
		{
			out.write(b);
		} finally
		{
			out.close();
		}

	}

	/**
	 * Can this implementation stream?
	 * 
	 * @return true id it can stream, false otherwise.
	 */
	public boolean supportsStreaming()
	{
		return true;
	}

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

	public OutputStream getOutputStream(IFileEntry child, long length) throws IOException
	{
		// The entry must be an SmbFileEntry from this destination's tree. Any other type throws
		// ClassCastException.
		SmbFileEntry smbfileentry = (SmbFileEntry) child;
		SmbFile smbfile = smbfileentry.getRealFile();

		// An existing file is made writable first so a read-only target can be overwritten. A new
		// file skips this step.
		if (smbfile.exists())
		{
			smbfile.setReadWrite();
		}
		return smbfile.getOutputStream();
	}

	/**
	 * Return a file entry pointing to the same location as this impl.
	 * 
	 * @return the root file entry.
	 */
	public IFileEntry getFileEntry()
	{
		return new SmbFileEntry(m_file);
	}

	/**
	 * Make directory function
	 * 
	 * @param child
	 *            the path to the file to make
	 * @return true on success, false otherwise.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public boolean makeDirectory(IFileEntry child) throws IOException
	{
		SmbFileEntry smb = (SmbFileEntry) child;
		// mkdirs creates missing parents. The method returns true unless mkdirs throws.
		smb.getRealFile().mkdirs();
		return true;
	}

	/**
	 * Set the last modified time of a file
	 * 
	 * @param child
	 *            the file whose timestamp to set.
	 * @param lastModified
	 *            the last modified timestamp to set.
	 * @return true on success, false otherwise.
	 * @throws IOException
	 *             if a problem occurs.
	 */

	public boolean setLastModified(IFileEntry child, long lastModified) throws IOException
	{
		// The entry's own file is used. The result is always true unless an exception is thrown.
		((SmbFileEntry) child).getRealFile().setLastModified(lastModified);
		return true;
	}

	/**
	 * Delete a file or directory
	 * 
	 * @param flag
	 *            action to perform
	 * @return true on success, false otherwise.
	 * @throws IOException
	 *             if a problem occurs.
	 */

	public boolean deleteFile(int flag) throws IOException
	{
		// The flag is ignored. jcifs deletes a directory together with its contents.
		m_file.delete();
		return true;
	}

	/**
	 * Delete a file or directory
	 * 
	 * @param file
	 *            the file to delete.
	 * @return true on success, false otherwise.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public boolean deleteFile(IFileEntry file, int flag) throws IOException
	{
		// The flag is ignored, and the entry's own file is deleted.
		((SmbFileEntry) file).getRealFile().delete();
		return true;
	}
}
