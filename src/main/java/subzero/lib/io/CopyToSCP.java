package subzero.lib.io;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import subzero.lib.exceptions.SSHRuntimeException;

/**
 * A COPY TO impl for a remote path reached over SFTP.
 */
public class CopyToSCP extends CopyTo
{
	private final ChannelSftp m_sftp;

	/**
	 * @param to
	 */
	public CopyToSCP(SSHConnection ssh, String to)
	{
		super(to);
		try
		{
			// Each destination opens and connects an SFTP channel of its own.
			m_sftp = (ChannelSftp) ssh.openChannel("sftp");
			m_sftp.connect();
		} catch (JSchException e)
		{
			SSHRuntimeException re = new SSHRuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}

	/**
	 * Set the contents of the file
	 * 
	 * @param b
	 *            the contents of the file.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public void setBytes(byte[] b, IFileEntry entry) throws IOException
	{
		// b must not be null. Its length is only a size hint.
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
	 * @param fileSize
	 *            the length the file will be
	 * @return the stream to stream
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public OutputStream getOutputStream(IFileEntry child, long fileSize) throws IOException
	{
		try
		{
			// fileSize is ignored. put writes to the entry's system path and replaces any existing
			// file.
			return m_sftp.put(child.getSystemPath());
		} catch (SftpException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Return a file entry pointing to the same location as this.
	 * 
	 * @return the root entry.
	 */
	public IFileEntry getFileEntry()
	{
		return new SFTPFileEntry(m_sftp, this, getTo());
	}

	/**
	 * Disconnects the SFTP channel that this instance opened.
	 */
	public void close()
	{
		m_sftp.disconnect();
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
		// An existing directory returns true without contacting the server.
		if (child.isDirectory())
		{
			return true;
		}
		try
		{
			// An SFTP mkdir creates only the last path level, so the parent must already exist.
			// The stat afterwards confirms the result.
			m_sftp.mkdir(child.getPath());
			return m_sftp.stat(child.getPath()).isDir();
		} catch (SftpException e)
		{
			throw new IOException(e);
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
		try
		{
			String path = child.getPath();
			// Directory paths may end in '/', so it is removed before stat.
			if (path.endsWith("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
			SftpATTRS attrs = m_sftp.stat(path);
			// Directories are not changed and give false.
			if (attrs.isDir())
			{
				return false;
			} else
			{
				// SFTP attributes hold times as int seconds, so the milliseconds are converted and
				// used for both the access and modification time.
				attrs.setACMODTIME((int) (lastModified / 1000), (int) (lastModified / 1000));
				m_sftp.setStat(path, attrs);
				return true;
			}
		} catch (SftpException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Recursively delete a remote directory.
	 */

	private boolean deleteDirectory(IFileEntry file) throws IOException
	{

		try
		{

			// Get the children of the current file entry
			List<IFileEntry> children = file.getChildren();

			for (IFileEntry child : children)
			{
				// If the child is a directory, then recurse on the directory
				if (child.isDirectory())
				{
					deleteDirectory(child);
				}
				// If the child is a file, then delete the file
				else
				{
					m_sftp.rm(child.getSystemPath());
				}
			}

			// Delete the current directory
			m_sftp.rmdir(file.getSystemPath());

		} catch (SftpException e)
		{
			throw new IOException("Unable to delete:" + file.getSystemPath());
		}

		// The result is whether the entry is gone. The recursive calls' results are not used.
		return !file.exists();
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
		boolean result = false;

		try
		{
			// No existence check is made first, so removing a missing path raises an SftpException
			// and then an IOException.
			if (file.isFile())
			{
				m_sftp.rm(file.getSystemPath());
				result = !file.exists();
			} else if (flag == ICopyTo.FLAG_NONE)
			{
				// With FLAG_NONE, a non-empty directory makes rmdir fail with an IOException. Any
				// other flag deletes recursively.
				m_sftp.rmdir(file.getSystemPath());
				result = !file.exists();
			} else
			{
				result = deleteDirectory(file);
			}
		} catch (SftpException e)
		{
			throw new IOException("Could not delete " + file.getSystemPath());
		}

		return result;
	}

}
