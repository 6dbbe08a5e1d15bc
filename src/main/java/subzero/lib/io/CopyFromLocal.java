package subzero.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copy source backed by a local file or directory. Child entries map back to files by walking
 * their parents up to this source.
 */
public class CopyFromLocal extends CopyFrom
{
	private final File m_file;

	public CopyFromLocal(String from)
	{
		super(from);
		m_file = new File(getFrom());
	}

	public CopyFromLocal(File from)
	{
		super(from.getAbsolutePath());
		m_file = from;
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
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = getInputStream();
		try
		{
			byte[] buffer = new byte[16 * 1024];
			int numread = 0;
			// Only a negative count from read() ends the loop, so a zero-length read just goes
			// round again.
			while (0 <= (numread = in.read(buffer)))
			{
				baos.write(buffer, 0, numread);
			}
		} finally
		{
			in.close();
			baos.close();
		}
		return baos.toByteArray();
	}

	/**
	 * Get the length of the file.
	 * 
	 * @return the length in bytes.
	 */
	public int length()
	{
		return (int) m_file.length();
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
	 * Get an input stream.
	 * 
	 * @return the stream.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(m_file);
	}

	/**
	 * Get an input stream to the file.
	 * 
	 * @param child
	 *            the location of the local file to stream
	 * @return the stream.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public InputStream getInputStream(IFileEntry child) throws IOException
	{
		return new FileInputStream(getFile(child));
	}

	/**
	 * An entry whose parent is this source is the root and maps to m_file. Any other entry is its
	 * parent's file plus its own name, so root /data with entries b and a below it gives
	 * /data/b/a.
	 */
	private File getFile(IFileEntry entry) throws IOException
	{
		if (entry.getParent() instanceof ICopyFrom)
		{
			return m_file;
		} else if (entry.getParent() instanceof IFileEntry)
		{
			return new File(getFile((IFileEntry) entry.getParent()), entry.getName());
		} else
		{
			throw new IOException("Unexpected parent type [" + entry.getClass().getName());
		}
	}

	public Class getInterfaceClass()
	{
		return ICopyFrom.class;
	}

	@Override
	public IFileEntry getFileEntry()
	{
		// The root entry's parent is this source, which is where getFile stops recursing.
		return new FileEntryImpl(this, m_file);
	}

}
