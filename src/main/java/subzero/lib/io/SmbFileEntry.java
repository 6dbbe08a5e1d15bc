package subzero.lib.io;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import subzero.lib.exceptions.IORuntimeException;

/**
 * An SMB based file entry
 */
public class SmbFileEntry implements IFileEntry {

    private SmbFileEntry m_parent;
    private SmbFile m_file;
    private String m_path;
    private List<IFileEntry> m_children;

    public SmbFileEntry(SmbFile file) {
        m_file = file;
        // Recursive: each parent entry builds its own parent in turn until the top is reached, so
        // a deep URL creates one entry per level.
        m_parent = getParentFileEntry();
    }

    public SmbFileEntry(SmbFile parent, String path) throws UnknownHostException, MalformedURLException {
        // The parent entry is built from the SmbFile alone, so it carries its own full chain but
        // no relative path.
        m_parent = new SmbFileEntry(parent);
        m_path = path;
        m_file = new SmbFile(parent, path);
    }

    public String getName() {
        return m_file.getName();
    }

    /**
     * Entries made with a relative path return only that path; the others return the composed
     * system path.
     */
    public String getPath() {
        if (m_path != null) {
            return m_path;
        }
        return getSystemPath();
    }


    public String getSystemPath() {
        if (m_parent == null) {
            return m_file.getName();
        }
        // Names are joined from the top down. jcifs ends directory names with "/", so for example
        // "server/" + "share/" + "a.txt" gives "server/share/a.txt".
        return m_parent.getSystemPath() + m_file.getName();
    }

    public long getLastModified() {
        return m_file.getLastModified();
    }

    public long getLength() {
        return m_file.getContentLength();
    }

    /**
     * Authentication failures surface as unchecked errors; any other SMB error is read as "does
     * not exist".
     */
    public boolean exists() {
        try {
            return m_file.exists();
        } catch (SmbAuthException e) {
            throw new IORuntimeException(e);
        } catch (SmbException e) {
            return false;
        }
    }

    public boolean isFile() {
        try {
            return m_file.isFile();
        } catch (SmbException e) {
            throw new IORuntimeException(e);
        }
    }

    public boolean isDirectory() {
        try {
            return m_file.isDirectory();
        } catch (SmbException e) {
            throw new IORuntimeException(e);
        }
    }

    public List<IFileEntry> getChildren() {
        return getChildren(true);
    }

    public List<IFileEntry> getChildren(boolean refresh) {

        // When refresh is false, the cached list is reused if one exists.
        if (refresh || m_children == null) {
            try {
                SmbFile[] smbfiles = m_file.listFiles();

                m_children = new ArrayList<IFileEntry>(smbfiles.length);
                for (int i = 0; i < smbfiles.length; i++) {
                    // Each child is made relative to this file by its name, so the child's getPath
                    // is just that name, and its parent is a new entry rather than this one.
                    m_children.add(new SmbFileEntry(m_file, smbfiles[i].getName()));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return m_children;
    }

    public Object getParent() {
        return m_parent;
    }

    private SmbFileEntry getParentFileEntry() {

        if (m_file.getParent() == null || "smb://".equals(m_file.getParent())) {
            return null;
        }

        try {
            return new SmbFileEntry(new SmbFile(m_file.getParent()));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

    }

    public IFileEntry newChild(String name) {

        // Non-directories get null rather than a child.
        if (!isDirectory()) {
            return null;
        }

        try {
            // This call re-lists the directory, so m_children is fresh, and the add below extends
            // the same list that getChildren returns.
            List<IFileEntry> children = getChildren();

            for (IFileEntry child : children) {
                if (child.getName().equals(name)) {
                    return child;
                }
            }

            // Creating an SmbFile object does not touch the share, so the returned entry may not
            // exist there until it is written.
            IFileEntry newentry = new SmbFileEntry(m_file, name);
            m_children.add(newentry);

            return newentry;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SmbFile getRealFile() {
        return m_file;
    }

    protected void setRealFile(SmbFile smbfile) {
        m_file = smbfile;
    }

    @Override
    public boolean equals(Object o) {

        // Only the wrapped files are compared, so entries that differ in parent or relative path
        // can still be equal.
        if (o instanceof SmbFileEntry) {
            return ((SmbFileEntry) o).getRealFile().equals(m_file);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Equal entries hold equal files, so they hash alike.
        return m_file.hashCode();
    }
}
