/*
 * Copy source for a single HTTP URL: length sends a HEAD request, while getBytes and the input
 * streams open a fresh GET each time. getFileEntry builds its entry from a new length call, so it
 * costs a request too.
 */
package subzero.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CopyFromHTTP extends CopyFrom {

	public CopyFromHTTP(String url) {
		super(url);
	}

	@Override
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		InputStream in = getInputStream();
		try {
			byte buffer[] = new byte[16384];
			int numread = 0;
			while (0 <= (numread = in.read(buffer))) {
				baos.write(buffer, 0, numread);
			}
		} finally {
			in.close();
			baos.close();
		}

		return baos.toByteArray();
	}

	@Override
	public int length() {
		try {
			URL url = new URL(getFrom());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestMethod("HEAD");
			conn.connect();

			try {
				if (conn.getResponseCode() != 200) {
					throw new FileNotFoundException(getFrom());
				}
				// Content-Length, or 0 if the header is missing or not an int; a non-200 status
				// and any other failure end in -1 through the catch below.
				return conn.getHeaderFieldInt("Content-Length", 0);
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			return -1;
		}
	}

	@Override
	public boolean supportStreaming() {
		return true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return getInputStream(getFileEntry());
	}

	@Override
	public IFileEntry getFileEntry() {
		return new FileEntryImpl(this, getFrom(), false, length());
	}

	@Override
	public InputStream getInputStream(IFileEntry child) throws IOException {
		// The child entry is ignored; every stream reads the whole URL with a new GET.
		URL url = new URL(getFrom());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		conn.connect();

		return conn.getInputStream();
	}
}
