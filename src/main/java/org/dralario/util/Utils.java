package org.dralario.util;

import java.io.FileWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/** The debug log that Splash renames at start and BelviRixMain uploads. */
	private static final String LOG_FILE = "/sdcard/belvirixLog.txt";

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** Appends a line to the debug log; a failure to write is ignored. */
	public static synchronized void writeLog(String text) {
		try {
			FileWriter out = new FileWriter(LOG_FILE, true);
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
			out.close();
		} catch (Exception e) {
		}
	}

	public static String createRandomString(int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return text.toString();
	}

	/** Pads s with leading zeros to the given width: leftPad(8, "1") gives "00000001". */
	public static String leftPad(int width, String s) {
		StringBuilder text = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			text.append('0');
		}
		return text.append(s).toString();
	}

	public static String formatIntoHHMMSS(int seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}
}
