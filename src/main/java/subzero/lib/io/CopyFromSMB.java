package subzero.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * A destination to copy from that is a SMB path.
 */
public class CopyFromSMB extends CopyFrom
{
	/** The file. */
	private SmbFile m_file;

	/**
	 * Constructor for all FROM copy destinations.
	 * 
	 * @param smburl
	 *            a smb path based url.
	 */
	public CopyFromSMB(String smburl)
	{
		super(smburl);
		try
		{
			// getFrom() must be an smb URL. A malformed one makes the constructor throw an
			// unchecked exception.
			m_file = new SmbFile(getFrom());
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}

	}

	/**
	 * Get the contents of the file as a byte array.
	 * 
	 * @return the contents
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public byte[] getBytes() throws IOException
	{
		// A zero length waits for data once, then checks again. If it is still zero, an empty
		// array is returned without opening a stream.
		if (length() == 0)
		{
			waitForData();
		}
		int length = length();
		if (length == 0)
		{
			return new byte[0];
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		InputStream in = getInputStream();
		try
		{
			byte[] buffer = new byte[16 * 1024];
			int numread = 0;
			while ((numread = in.read(buffer)) != -1)
			{
				baos.write(buffer, 0, numread);
			}
		} finally
		{
			in.close();
			baos.close();
		}

		byte[] bytes = baos.toByteArray();

		// If the byte count differs from the current length, the file changed during the read, so
		// the whole file is read again until the two agree.
		if (bytes.length == length())
		{
			return bytes;
		} else
		{
			return getBytes();
		}
	}

	/**
	 * Get the length of the file.
	 * 
	 * @return the length in bytes.
	 */
	public int length()
	{
		return m_file.getContentLength();
	}

	/**
	 * Can this implementation stream?
	 * 
	 * @return true id it can stream, false otherwise.
	 */
	public boolean supportStreaming()
	{
		return true;
	}

	/**
	 * Get an input stream to the object
	 * 
	 * @return the stream to stream from.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public InputStream getInputStream() throws IOException
	{
		return m_file.getInputStream();
	}

	/**
	 * @see subzero.lib.io.CopyFrom#getInputStream(subzero.lib.io.IFileEntry)
	 */
	public InputStream getInputStream(IFileEntry child) throws IOException
	{
		// The entry comes from this source's tree and holds its own file.
		return ((SmbFileEntry) child).getRealFile().getInputStream();
	}

	/**
	 * Return a file entry pointing to the same location as this impl.
	 * 
	 * @return the root entry.
	 */
	public IFileEntry getFileEntry()
	{
		return new SmbFileEntry(m_file);
	}

}
