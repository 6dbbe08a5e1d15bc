package subzero.lib.io;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.List;

import subzero.lib.exceptions.SSHRuntimeException;

/**
 * SFTP implementation of the IFileEntry file system abstraction
 * interface.
 * 
 * 
 */
public class SFTPFileEntry implements IFileEntry {

  private final String m_path;
  private final ChannelSftp m_sftp;
  private final Object m_parent;
  private final String m_name;
  private List<IFileEntry> m_children = null;

  private boolean m_isDirectory = false;
  private boolean m_exists = false;

  /**
   * Constructs a new remote SFTP file entry object identified by the given
   * path.
   * 
   * If path == '/', then the resulting object is treated as a root.
   * 
   * Calling other public methods on this instance will result in server-side
   * file activity.
   * 
   * @param sftp
   *          - {@link ChannelSftp} connection
   * @param parent
   *          - parent {@link IFileEntry}, if any
   * @param path
   *          - path of the file entry, '/' or empty indicates root.
   */
  public SFTPFileEntry(ChannelSftp sftp, Object parent, String path) 
  {
    m_parent = parent;

    // Backslashes become slashes and trailing slashes are stripped; for example, "a\b/" gives path
    // "a/b" and name "b".
    path = path.replace('\\', '/');
    while (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    String name;
    // An empty result, from "", "/" or "///", is the root: path "/", name ".".
    if (path.length() == 0) {
      path = "/";
      name = ".";
    } else 
    {
      // Without a slash, lastIndexOf gives -1, so the whole path is the name.
      name = path.substring(path.lastIndexOf("/") + 1);
    }
    m_name = name;
    m_path = path;
    m_sftp = sftp;
 }

  /**
   * Child entries share the parent's channel and take path and name as given, without normalising
   * them.
   */
  private SFTPFileEntry(SFTPFileEntry parent, String path, String name) {
    m_sftp = parent.m_sftp;
    m_name = name;
    m_path = path;
    m_parent = parent;
  }

  /**
   * @see IFileEntry#getName()
   */
  @Override
  public String getName() {
    return m_name;
  }

  /**
   * @see IFileEntry#getPath()
   */
  @Override
  public String getPath() {
    // Directories get a trailing slash; deciding this may stat the server.
    if (isDirectory())
      return m_path + "/";
    return m_path;
  }

  /**
   * @see IFileEntry#getSystemPath()
   */
  public String getSystemPath() {
    return m_path;
  }

  /**
   * @see IFileEntry#getLastModified()
   */
  @Override
  public long getLastModified() {
    try {
      SftpATTRS attrs = m_sftp.stat(m_path);
      // SFTP reports modification time in whole seconds; -1 signals that the stat failed.
      return attrs.getMTime();
    } catch (SftpException e) {
      return -1L;
    }
  }

  /**
   * @see IFileEntry#getLength()
   */
  @Override
  public long getLength() {
    try {
      SftpATTRS attrs = m_sftp.stat(m_path);
      // Directories report length 0; -1 means the stat failed.
      if (attrs.isDir()) {
        return 0L;
      } else {
        return attrs.getSize();
      }
    } catch (SftpException e) {
      return -1L;
    }
  }

  /**
   * @see IFileEntry#exists()
   */
  @Override
  public boolean exists() {
    // Only a positive answer is cached, so a missing file is re-checked on each call and a found
    // one is never re-checked.
    if (m_exists) {
      return m_exists;
    }
    try {
      m_sftp.stat(m_path);
      return m_exists = true;
    } catch (SftpException e) {
      return false;
    }
  }

  /**
   * @see IFileEntry#isFile()
   */
  @Override
  public boolean isFile() {
    // Also true when the path does not exist or cannot be stat'ed.
    return !isDirectory();
  }

  /**
   * @see IFileEntry#isDirectory()
   */
  @Override
  public boolean isDirectory() {
    // As in exists(), only true is cached; a failed stat reads as not a directory.
    if (m_isDirectory)
      return true;

    try {
      SftpATTRS attrs = m_sftp.stat(m_path);
      m_isDirectory = attrs.isDir();
      return m_isDirectory;

    } catch (SftpException e) {
      return false;
    }
  }

  public List<IFileEntry> getChildren() {
    if (!isDirectory())
      return null;
    // The listing is cached until getChildren(true) clears it.
    if (m_children != null) {
      return m_children;
    }

    try {
      List<ChannelSftp.LsEntry> list = m_sftp.ls(m_path);
      if (list == null) {
        throw new SSHRuntimeException("No files found [" + m_path + "]");
      }
      // Add the path for non-root entries:
      String path = m_path;
      // Root is already "/", so its children become "/name"; other directories give "dir/name".
      if (path.length() > 1) {
        path += "/";
      }
      m_children = new ArrayList<IFileEntry>(list.size());

      for (int i = 0; i < list.size(); i++) {
        // The name comes from the entry itself, not from its long-format ls line, since it may
        // hold spaces.
        String name = list.get(i).getFilename();

        // The self and parent entries are not children.
        if (".".equals(name) || "..".equals(name)) {
          continue;
        }

        m_children.add(new SFTPFileEntry(this, path + name, name));

      }

      return m_children;

    } catch (SftpException e) {
      System.err.println("getChildren() exception:");
      System.err.println(e.getClass().getName() + ": " + e.getMessage());
      e.printStackTrace();
      // A listing failure yields null, the same as for a non-directory.
      return null;
    }

  }

  public List<IFileEntry> getChildren(boolean refresh) {
    // Dropping the cache forces a fresh ls on the server.
    if (refresh)
      m_children = null;
    return getChildren();
  }

  /**
   * @see IFileEntry#getParent()
   */
  public Object getParent() {
    return m_parent;
  }

  /**
   * @see IFileEntry#newChild(String)
   */
  @Override
  public IFileEntry newChild(String filename) {
    // Returns null unless this path is an existing directory.
    if (!isDirectory())
      return null;
    List<IFileEntry> children = getChildren();
    if (children == null) 
      throw new SSHRuntimeException( "ls error on [" + getPath() + "]" );
    // An existing entry with the same name is returned instead of a new one.
    for (IFileEntry child : children) {
      if (child.getName().equals(filename))
        return child;
    }
    // Add the path for non-root entries:
    String path = m_path;
    if (path.length() > 1) {
      path += "/";
    }
    IFileEntry newChild = new SFTPFileEntry(this, path + filename, filename);
    // Only the cached list gains the entry; nothing is created on the server.
    m_children.add(newChild);
    return newChild;
  }

  /**
   * @return Returns the sftp.
   */
  public ChannelSftp getChannelSftp() {
    return m_sftp;
  }
}
