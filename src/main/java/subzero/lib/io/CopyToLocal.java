package subzero.lib.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import subzero.lib.util.FileUtils;

/**
 * A COPY TO impl for a local file system path.
 */
public class CopyToLocal extends CopyTo
{
	private File m_file;

	/**
	 * @param to
	 */
	public CopyToLocal(String to)
	{
		super(to);
		m_file = new File(getTo());
	}

	public CopyToLocal(File to)
	{
		super(to.getAbsolutePath());
		m_file = to;
	}

	public Class getInterfaceClass()
	{
		return ICopyTo.class;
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
	 * Set the contents of the file
	 * 
	 * @param entry
	 * 
	 * @param b
	 *            the contents of the file.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public void setBytes(byte[] b, IFileEntry entry) throws IOException
	{
		// A null array writes an empty file. The stream is still opened, which creates or
		// truncates the file, and is passed a length of 0.
		OutputStream out = getOutputStream(entry, b == null ? 0 : b.length);
		try
		{
			if (b != null)
			{
				out.write(b);
			}
		} finally
		{
			// Closed in finally so the handle is released even if the write throws.
			out.close();
		}
	}

	/**
	 * Get an output stream to the file.
	 * 
	 * @param child
	 *            the place to send this
	 * @param length
	 *            the length the file will be
	 * @return the stream to stream to
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public OutputStream getOutputStream(IFileEntry child, long length) throws IOException
	{
		// The length hint is ignored. FileOutputStream creates or truncates the file, and the
		// parent directory must already exist.
		return new FileOutputStream(getFile(child));
	}

	/**
	 * Return a file entry pointing to the same location as this.
	 * 
	 * @return the root entry.
	 */
	public IFileEntry getFileEntry()
	{
		return new FileEntryImpl(this, m_file);
	}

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

	public boolean makeDirectory(IFileEntry child) throws IOException
	{
		File dir = getFile(child);
		// A path that exists but is not a directory gives false. mkdirs also creates any missing
		// parents.
		if (dir.exists())
		{
			return dir.isDirectory();
		} else
		{
			return dir.mkdirs();
		}
	}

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

	public boolean setLastModified(IFileEntry child, long lastModified) throws IOException
	{
		File file = getFile(child);
		// A missing file gives false and is not created.
		if (!file.exists())
		{
			return false;
		} else
		{
			return file.setLastModified(lastModified);
		}
	}

	/**
	 * Same path rebuild as in the copy source, but recursion stops at the ICopyTo parent instead.
	 */
	private File getFile(IFileEntry entry) throws IOException
	{
		if (entry.getParent() instanceof ICopyTo)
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

	/**
	 * Delete a dir entry.
	 * 
	 * @param flag
	 *            action to perform
	 * @return true if the file was deleted or false if the file does not exist.
	 * @throws IOException
	 *             if a problem occurs
	 */

	public boolean deleteFile(int flag) throws IOException
	{
		return deleteFile(getFileEntry(), flag);
	}

	/**
	 * Delete a dir entry.
	 * 
	 * @param file
	 *            file to delete
	 * @return true if the file was deleted or false if the file does not exist.
	 * @throws IOException
	 *             if a problem occurs
	 */

	public boolean deleteFile(IFileEntry file, int flag) throws IOException
	{
		// A missing entry gives false without trying to delete.
		if (!file.exists())
		{
			return false;
		}

		if (file.isFile())
		{
			File f = new File(file.getSystemPath());

			try
			{
				return f.delete();
			} catch (SecurityException se)
			{
				throw new IOException("Could not delete the file " + f.getAbsolutePath() + File.separator + f.getName());
			}
		} else if (file.isDirectory())
		{
			File f = new File(file.getSystemPath());

			// With FLAG_NONE, File.delete removes only an empty directory and returns false
			// otherwise.
			if (flag == ICopyTo.FLAG_NONE)
			{
				try
				{
					return f.delete();
				} catch (SecurityException se)
				{
					throw new IOException("Could not delete the directory " + f.getAbsolutePath() + File.separator
							+ f.getName());
				}
			} else if (flag == ICopyTo.FLAG_RECURSIVE_DELETE)
			{
				return FileUtils.recursiveDelete(f);
			}
		}
		// A directory with an unknown flag, or an entry that is neither a file nor a directory, is
		// left alone and gives false.
		return false;
	}
}
