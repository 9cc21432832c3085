/*
 * Sends every record to logcat and, once init has picked a per-process file, also appends it to
 * that file. Before init, i and e still reach logcat, but write returns before touching disk.
 * Appends are serialized on LOCK. An append that would push the file past MAX_BYTES first moves
 * the file to a single ".1" backup. tail reads the end of such a file back as text.
 */
package com.zalrerix.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Diagnostic log. Records what happened and where, to logcat and to a per-process file.
 *  Best effort by design: the diagnostic path must never be the thing that fails. */
public final class Diag {
	private static final String TAG = "BazaarHelper";
	private static final long MAX_BYTES = 256 * 1024;
	/**
	 * SimpleDateFormat is not thread-safe, so it is only used inside the LOCK block.
	 */
	private static final SimpleDateFormat STAMP = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	private static final Object LOCK = new Object();

	private static File file;

	private Diag() {
	}

	/** Routes this process to its own file (the game runtime runs in a separate process) and
	 *  records start-up. Also installs an uncaught-exception logger that then hands the crash
	 *  on to the previous handler. */
	public static void init(Context context) {
		// Repeat calls return here, so the crash handler is not chained onto itself again.
		if (file != null) {
			return;
		}
		String process = Application.getProcessName();
		// Process names ending in ":game" log to game.log; any other name, or null, logs to
		// app.log.
		file = new File(context.getFilesDir(), process != null && process.endsWith(":game") ? "game.log" : "app.log");
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The crash is written before the previous handler runs, since that handler may end the
		// process.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			e("crash", "uncaught in " + thread.getName(), error);
			if (previous != null) {
				previous.uncaughtException(thread, error);
			}
		});
		i("app", "process started \u00b7 " + process);
	}

	public static File file() {
		return file;
	}

	public static void i(String area, String message) {
		write("I", area, message, null);
	}

	public static void e(String area, String message, Throwable error) {
		write("E", area, message, error);
	}

	private static void write(String level, String area, String message, Throwable error) {
		Log.println("E".equals(level) ? Log.ERROR : Log.INFO, TAG, area + ": " + (message == null ? "" : message));
		if (error != null) {
			Log.println(Log.ERROR, TAG, Log.getStackTraceString(error));
		}
		// Read once into a local so that one call checks and writes the same target.
		File target = file;
		if (target == null) {
			return;
		}
		synchronized (LOCK) {
			try {
				byte[] line = (STAMP.format(new Date()) + " " + level + " " + area + ": "
					+ (message == null ? "" : message)
					+ (error == null ? "" : "\n" + Log.getStackTraceString(error))
					+ "\n").getBytes("UTF-8");
				// Example: 262,000 bytes on disk plus a 200-byte line exceeds 262,144, so the file
				// is rotated and the line starts a new one.
				if (target.length() + line.length > MAX_BYTES) {
					rotate(target);
				}
				try (FileOutputStream output = new FileOutputStream(target, true)) {
					output.write(line);
				}
			} catch (IOException ignored) {
				// Best effort — nothing left to record to.
			}
		}
	}

	/** Single-generation rotation: the current file replaces any previous ".1" segment. */
	private static void rotate(File target) {
		File old = new File(target.getPath() + ".1");
		//noinspection ResultOfMethodCallIgnored
		old.delete();
		//noinspection ResultOfMethodCallIgnored
		target.renameTo(old);
	}

	/** Last {@code maxBytes} bytes of a log file, marked when earlier content was cut. */
	public static String tail(File source, int maxBytes) {
		if (source == null || !source.isFile()) {
			return "(\u65e0)";
		}
		try (RandomAccessFile random = new RandomAccessFile(source, "r")) {
			long length = random.length();
			// Example: a 10,000-byte file with maxBytes 4,096 is read from offset 5,904; a shorter
			// file is read whole from 0.
			long start = Math.max(0, length - maxBytes);
			byte[] buffer = new byte[(int) (length - start)];
			random.seek(start);
			random.readFully(buffer);
			String text = new String(buffer, "UTF-8");
			return start > 0 ? "\u2026(\u66f4\u65e9\u7684\u5185\u5bb9\u5df2\u7701\u7565)\n" + text : text;
		} catch (IOException e) {
			// Failures return text carrying the exception message, so callers always get a string.
			return "(\u8bfb\u53d6\u5931\u8d25: " + e.getMessage() + ")";
		}
	}
}
