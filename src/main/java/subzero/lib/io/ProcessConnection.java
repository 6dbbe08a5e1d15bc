/*
 * Exposes a Process's standard output and standard input as an IOConnection.
 */
package subzero.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper for a Local Process execution
 * ( allows access to input and output )
 * 
 */
public class ProcessConnection extends AbstractIOConnection {
	protected Process m_process;
    protected boolean m_closed;
	
	public ProcessConnection(Process process) {
		m_process = process;
        m_closed = false;
	}
	
	/**
	 * Only sets the flag, which is all isClosed reports; the process and its streams are left as
	 * they are.
	 */
	public void close() throws IOException {
        m_closed = true;
	}
	
    public boolean isClosed() {
        return m_closed;
    }
    
	public String getConnectionName() {
		return "Process Connection";
	}

	public InputStream getInputStream() {
		return m_process.getInputStream();
	}

	public OutputStream getOutputStream() {
		return m_process.getOutputStream();
	}
		
}
