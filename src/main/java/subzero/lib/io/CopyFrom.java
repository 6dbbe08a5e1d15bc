/*
 * Base for copy sources that hand their content, or a tree of file entries, to an ICopyTo
 * destination. copyTo checks the source entry and optional filter, then copies a single file or
 * walks a directory through copyDir, which creates directories and recurses into children, handing
 * each file to copyFile. copyFile either streams through getInputStream and the destination's
 * output stream when both sides support streaming, or reads the whole file and passes the bytes to
 * setBytes. Subclasses supply the bytes, length, entries and streams.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

import subzero.lib.exceptions.NASIOException;

public abstract class CopyFrom implements ICopyFrom {
    private static final Logger LOGGER = Logger.getLogger(CopyFrom.class);

    private String m_from;

    public CopyFrom(String from) {
        this.m_from = from;
    }

    public String getFrom() {
        return m_from;
    }

    public void setFrom(String from) {
        this.m_from = from;
    }

    /**
     * Wait for data to show up.
     */
    public void waitForData() {
        // Default wait of 10000 ms, plus the trailing one-second sleep.
        waitForData(10000);
    }

    /**
     * Wait for data to show up.
     */
    public void waitForData(int time) {
        // Returns at once if data is already there; otherwise polls length every 500 ms until it
        // is nonzero or time ms pass, then always sleeps one more second. A negative length, such
        // as CopyFromHTTP's -1 on failure, also ends polling.
        if (length() > 0) {
            return;
        }

        long endtime = System.currentTimeMillis() + time;
        while (length() == 0 && endtime > System.currentTimeMillis()) {
            // An interrupt is swallowed and polling continues; the interrupt flag is not restored.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public abstract byte[] getBytes() throws IOException;

    @Override
    public abstract int length();

    @Override
    public abstract boolean supportStreaming();

    public void copyTo(final ICopyTo copyToDest) throws IOException {
        copyTo(copyToDest, FLAG_NONE);
    }

    public void copyTo(final ICopyTo copyToDest, final int flags) throws IOException {
        copyTo(copyToDest, null, flags);
    }

    public void copyTo(final ICopyTo copyToDest, IFileEntryFilter filter, final int flags) throws IOException {
        final IFileEntry srcentry = getFileEntry();
        IFileEntry destentry = copyToDest.getFileEntry();

        if (!srcentry.exists()) {
            throw new IOException(m_from + " (No such file or directory)");
        }

        // A rejected top-level entry copies nothing and is not an error.
        if (filter != null && !filter.accept(srcentry)) {
            return;
        }

        if (srcentry.isFile()) {
            copyFile(srcentry, destentry, copyToDest, flags);
        } else {
            if (destentry.exists() && !destentry.isDirectory()) {
                throw new NASIOException("Unable to copy directory, destination location represents an existing file");
            }

            // An existing destination directory receives the source as a new subdirectory: copying
            // logs to an existing dest gives dest/logs/, while a destination that does not exist
            // becomes the copy itself.
            if (destentry.exists()) {
                // Get filename and append dir name
                destentry = destentry.newChild(srcentry.getName() + "/");
            }

            copyDir(srcentry, destentry, copyToDest, filter, flags);
        }
    }

    private void copyDir(final IFileEntry srcentry, final IFileEntry destentry, final ICopyTo copyto, IFileEntryFilter filter, final int flags) throws IOException {
        // The destination directory is created first; if that fails the copy stops with
        // NASIOException.
        if (!destentry.exists()) {
            LOGGER.debug("MKDIR: " + destentry.getSystemPath());
            if (!copyto.makeDirectory(destentry)) {
                throw new NASIOException("Unabled to create directory: " + destentry.getSystemPath());
            }
        }

        final List<IFileEntry> children = srcentry.getChildren();
        for (final IFileEntry entry : children) {
            // The filter is applied to each child, so a rejected directory skips its whole
            // subtree.
            if (filter != null && !filter.accept(entry)) {
                continue;
            }

            // Get filename
            if (entry.isDirectory()) {
                IFileEntry childentry = destentry.newChild(entry.getName() + "/");
                if (!destentry.exists()) {
                    LOGGER.debug("MKDIR2: " + childentry.getSystemPath());
                    copyto.makeDirectory(childentry);
                }
                // The recursive call creates childentry when it is missing, then copies its
                // contents, so nested directories are handled depth-first.
                copyDir(entry, childentry, copyto, filter, flags);
            } else {
                // Files keep their source name under the destination directory.
                IFileEntry childentry = destentry.newChild(entry.getName());
                copyFile(entry, childentry, copyto, flags);
            }
        }
    }

    private void copyFile(final IFileEntry srcentry, IFileEntry destentry, final ICopyTo copyto, final int flags) throws IOException {
        // All bits of FLAG_SKIP_SAME must be set; only lengths are compared, so a changed file of
        // the same size is skipped.
        if ((flags & FLAG_SKIP_SAME) == FLAG_SKIP_SAME) {
            // Verify sizes
            if (srcentry.getLength() == destentry.getLength()) {
                LOGGER.debug("SKIP: " + destentry.getSystemPath() + " (same)");
                // Get out of here
                return;
            }
        }

        LOGGER.debug("COPY: " + destentry.getSystemPath());

        // Streams only when both ends support it; otherwise the whole file is held in memory.
        if (supportStreaming() && copyto.supportsStreaming()) {
            OutputStream out = null;
            InputStream in = getInputStream(srcentry);
            try {
                // If the destination points to a directory, append the child
                // name
                if (destentry.isDirectory()) {
                    IFileEntry child = destentry.newChild(srcentry.getName());
                    out = copyto.getOutputStream(child);
                } else {
                    out = copyto.getOutputStream(destentry);
                }

                // Copies in 32 KB blocks, writing exactly the count each read returned.
                byte[] buffer = new byte[32768];
                int len;

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // A failed close may leave the destination incomplete, so after a good copy it is
                // reported.
                out.close();
            } finally {
                // Close errors here are swallowed so that any read or write exception is the one
                // that propagates.
                try {
                    in.close();
                } catch (Exception ignore) {
                }
                // If getOutputStream threw, out is still null and the NullPointerException from
                // close is swallowed too; after a good copy this is a second close.
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        } else {
            // The whole of this entry's own file is read, then written to the destination entry.
            byte[] bytes;
            InputStream in = getInputStream(srcentry);
            try {
                bytes = in.readAllBytes();
            } finally {
                in.close();
            }
            // If the destination points to a directory, append the child name
            if (destentry.isDirectory()) {
                IFileEntry child = destentry.newChild(srcentry.getName());
                copyto.setBytes(bytes, child);
            } else {
                copyto.setBytes(bytes, destentry);
            }
        }
    }
}
