package subzero.lib.io;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * The <code>Timeout</code> class handles the timeout for the TimeoutInputStream.
 */
class Timeout extends TimerTask {

	private WeakReference<TimeoutInputStream> m_tis;
	/**
	 * CTOR. Binds a TimeoutInputStream to this <code>Timeout</code>.
	 * 
	 * @param tis
	 *            The <code>TimeoutInputStream</code>
	 */
	public Timeout(TimeoutInputStream tis) {
		m_tis = new WeakReference<TimeoutInputStream>(tis);
	}

	/**
	 * Closes the stream once its read deadline has passed.
	 * 
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		TimeoutInputStream tis = m_tis.get();
		if (tis == null) {
			this.cancel();
			return;
		}
		long stoptime = tis.m_stopTime;

		if (stoptime != -1 && System.currentTimeMillis() >= stoptime) {
			try {
				tis._ioInterrupted = true;
				tis.close();
			} catch (IOException ioe) {
				// The read still fails on the flag; throwing here would end the shared timer.
			}
		}
	}

}
