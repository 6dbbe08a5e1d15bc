package subzero.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TimeUtil {

	private final static Logger LOGGER = Logger.getLogger(TimeUtil.class);

	public static String getMyTime() {
		// A fresh SimpleDateFormat per call, since that class is not thread-safe.
		SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss z");

		return simpleFormat.format(new Date().getTime());
	}

	/**
	 * convert a duration in milliseconds into a formated hours:minutes:seconds string
	 *
	 * @param diff
	 *            time in millisec
	 * @return string containing time in format hours:minutes:seconds
	 */
	public static String convertLongToTimeString(long diff) {
		String format = "%02d";
		// Truncates to whole seconds and hours never wrap at 24: 3,725,000 ms gives "01:02:05",
		// 90,000,000 ms gives "25:00:00".
		diff = diff / 1000;
		String seconds = String.format(format, diff % 60);
		String minutes = String.format(format, (diff % 3600) / 60);
		String hours = String.format(format, diff / 3600);
		return hours + ":" + minutes + ":" + seconds;
	}

	public static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			LOGGER.error("Sleep interrupted:" + e);
			// Kept set, so the caller can see that it should stop.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			LOGGER.error("Sleep interrupted:" + e);
			// Kept set, so the caller can see that it should stop.
			Thread.currentThread().interrupt();
		}
	}
}
