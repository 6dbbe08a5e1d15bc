package subzero.lib.io;

import java.util.List;

/**
 * File-system abstraction for directory/file level access.
 */
public interface IFileEntry {
  /**
   * Gets the name of the filesystem element.
   */
  String getName();

  /**
   * Gets the path of the file system element.
   * 
   * @return String representation of the path.
   */
  String getPath();

  /**
   * Gets the system-specific path for this file entry.
   * 
   * @return the system-specific path
   */
  public String getSystemPath();

  /**
   * Units depend on the implementation; the SFTP entry returns -1 when its stat fails.
   */
  long getLastModified();

  long getLength();

  boolean exists();

  boolean isFile();

  boolean isDirectory();

  List<IFileEntry> getChildren();

  /**
   * @param refresh
   *          - refresh directory contents.
   */
  List<IFileEntry> getChildren(boolean refresh);

  /**
   * Typed as Object, so callers must not assume the parent is an IFileEntry.
   */
  Object getParent();

  IFileEntry newChild(String filename);

}
