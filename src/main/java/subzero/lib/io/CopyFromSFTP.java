package subzero.lib.io;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import subzero.lib.exceptions.SSHRuntimeException;

/**
 * Copy source on a remote path, read over its own SFTP channel opened on the given SSH connection.
 */
public class CopyFromSFTP extends CopyFrom
{
	private final ChannelSftp m_sftp;
	private final SSHConnection m_ssh;

	/**
	 * Constructor for all FROM copy destinations.
	 * 
	 * @param ssh
	 *            a valid ssh connection
	 * @param from
	 *            the location from which to copy
	 */
	public CopyFromSFTP(SSHConnection ssh, String from)
	{
		super(from);
		try
		{
			m_ssh = ssh;
			// Each instance opens and connects a channel of its own when it is constructed.
			m_sftp = (ChannelSftp) ssh.openChannel("sftp");
			m_sftp.connect();
		} catch (JSchException e)
		{
			// The JSch checked exception is rethrown unchecked with the original stack trace, so
			// the constructor declares no exceptions.
			SSHRuntimeException re = new SSHRuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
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
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = getInputStream();
		try
		{
			byte[] buffer = new byte[16 * 1024];
			int numread = 0;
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
		// Builds a fresh root entry on every call and narrows its long length to int.
		return (int) getFileEntry().getLength();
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
		return getInputStream(getFileEntry());
	}

	/**
	 * Get an input stream.
	 * 
	 * @param child
	 *            the entry to read from
	 * @return the stream.
	 * @throws IOException
	 *             if a problem occurs.
	 */
	public InputStream getInputStream(IFileEntry child) throws IOException
	{
		try
		{
			// Opens the entry's system path, so child entries are read by their own path and not
			// relative to getFrom().
			return m_sftp.get(child.getSystemPath());
		} catch (SftpException e)
		{
			throw new IOException();
		}
	}

	/**
	 * Return a file entry pointing to the same directory as this impl.
	 * 
	 * @return the root file entry.
	 */
	public IFileEntry getFileEntry()
	{
		// A new entry on each call, rooted at getFrom() with this source as its parent.
		return new SFTPFileEntry(m_sftp, this, getFrom());
	}

	/**
	 * Disconnects the SFTP channel that this instance opened.
	 */
	public void close()
	{
		m_sftp.disconnect();
	}

}
