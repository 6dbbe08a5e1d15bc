package subzero.lib.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file entry impl backed by a local file system entry.
 */
public class FileEntryImpl implements IFileEntry
{
	private final File m_file;

	private final String m_name;

	private final long m_lastModified;

	private final boolean m_isDirectory;

	private final Object m_parent;

	private final long m_length;

	private List<IFileEntry> m_children = null;

	/**
	 * Intialise the file entry
	 * 
	 * @param parent
	 *            the parent of this entry
	 * @param file
	 *            the file
	 */
	public FileEntryImpl(Object parent, File file)
	{
		// A backed entry queries its file on every call. The values captured here serve only as
		// fallbacks.
		m_name = file.getName();
		m_lastModified = file.lastModified();
		m_isDirectory = file.isDirectory();
		m_file = file;
		m_parent = parent;
		// Backed entries never use m_length, because getLength asks the file.
		m_length = -1;
	}

	/**
	 * Initialize an entry that has no backing file.
	 * 
	 * @param parent
	 *            the parent of this entry
	 * @param name
	 *            the path of the entry; only the last part is kept
	 * @param isDirectory
	 *            whether the entry is a directory
	 * @param length
	 *            the length of the entry
	 */
	public FileEntryImpl(Object parent, String name, boolean isDirectory, long length)
	{
		// Backslashes are normalised, so "a\\b\\c.txt" gives the name "c.txt". A name without a
		// separator is kept whole.
		name = name.replace('\\', '/');
		int idx = name.lastIndexOf('/');
		m_name = name.substring(idx + 1);

		// Entries without a backing file always report 0 as their modification time.
		m_lastModified = 0;
		m_isDirectory = isDirectory;
		m_file = null;
		m_parent = parent;
		m_length = length;
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getName()
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getLastModified()
	 */
	public long getLastModified()
	{
		return m_file != null ? m_file.lastModified() : m_lastModified;
	}

	/**
	 * @see subzero.lib.io.IFileEntry#exists()
	 */
	public boolean exists()
	{
		if (m_file == null)
		{
			// Entries without a backing file always report that they exist.
			return true;
		} else
		{
			return m_file.exists();
		}
	}

	/**
	 * @see subzero.lib.io.IFileEntry#isFile()
	 */
	public boolean isFile()
	{
		// Anything that is not a directory counts as a file, including a missing path.
		return !isDirectory();
	}

	/**
	 * @see subzero.lib.io.IFileEntry#isDirectory()
	 */
	public boolean isDirectory()
	{

		if (m_file != null)
		{
			return m_file.isDirectory();
		} else
		{
			return m_isDirectory;
		}
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getChildren()
	 */
	public List<IFileEntry> getChildren()
	{
		// Entries without a backing file, and files, return null rather than an empty list.
		if (m_file == null)
		{
			return null;
		}
		if (!isDirectory())
		{
			return null;
		}
		// The listing is cached after the first call. getChildren(true) lists the directory again.
		if (m_children != null)
		{
			return m_children;
		}
		File[] files = m_file.listFiles();
		// A directory that cannot be listed gives null, as a file does.
		if (files == null)
		{
			return null;
		}
		m_children = new ArrayList<IFileEntry>(files.length);
		for (int i = 0; i < files.length; i++)
		{
			m_children.add(new FileEntryImpl(this, files[i]));
		}
		return m_children;

	}

	/**
	 * @see subzero.lib.io.IFileEntry#getChildren(boolean)
	 */
	public List<IFileEntry> getChildren(boolean refresh)
	{
		if (refresh)
		{
			m_children = null;
		}
		return getChildren();
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getInterfaceClass()
	 */
	public Class getInterfaceClass()
	{
		return IFileEntry.class;
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getLength()
	 */
	public long getLength()
	{
		if (m_file == null)
			return m_length;

		else
			return m_file.length();
	}

	/**
	 * @see subzero.lib.io.IFileEntry#getParent()
	 */
	public Object getParent()
	{
		return m_parent;
	}

	/**
	 * @see subzero.lib.io.IFileEntry#newChild(java.lang.String)
	 */
	public IFileEntry newChild(String name)
	{
		if (m_file == null)
		{
			return null;
		}

		List<IFileEntry> children = getChildren();
		if (children == null)
		{
			return null;
		} else
		{
			for (IFileEntry child : children)
			{
				if (child.getName().equals(name))
				{
					return child;
				}
			}
			// The new child is not created on disk. Adding it to the cache makes repeated calls
			// with the same name return the same entry.
			IFileEntry newChild = new FileEntryImpl(this, new File(m_file, name));
			m_children.add(newChild);
			return newChild;
		}

	}

	/**
	 * Get the path of this entry from the start of the filesystem. This is
	 * mainly used for SAMBA paths.
	 * 
	 * @return the path
	 */
	public String getPath()
	{
		StringBuffer buf = new StringBuffer();
		getPath(buf);
		return buf.toString();
	}

	/**
	 * Get the system path, opposed to the unique path
	 * 
	 * @return the system path string
	 */
	public String getSystemPath()
	{
		// Needs a backing file; m_file is null for entries built from a name.
		return m_file.getAbsolutePath();
	}

	/**
	 * Get the path of this entry from the start of the filesystem. This is used
	 * by {@link #getPath()}
	 * 
	 * @param buf
	 */
	private void getPath(StringBuffer buf)
	{

		// Recursion stops at the first parent that is not a FileEntryImpl, so the root's name is
		// included: data/b/a.txt.
		if (m_parent instanceof FileEntryImpl)
		{
			((FileEntryImpl) m_parent).getPath(buf);
		}
		buf.append(m_name);
		if (isDirectory())
		{
			// Directories end in '/', so the path shows which segments are directories.
			buf.append('/');
		}

	}

}
