/*
 * Robolectric tests of what the application does at start-up and of the `Diag` log. The first test
 * checks that a pending periodic job exists with the expected network type and interval, and that
 * the log file already holds the start-up line. The second test writes past the size limit and
 * checks rotation and the cut marker that `tail` adds.
 */
package com.zalrerix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startSchedulesTheSyncJobAndLogs() throws Exception {
		HelperApplication app = (HelperApplication) RuntimeEnvironment.getApplication();
		// The job is looked up by id 104, and its interval is expected to be 15 × 60 × 1000 =
		// 900000 ms.
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(104);
		assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
		assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
		assertEquals("app.log", Diag.file().getName());
		assertTrue(new String(Files.readAllBytes(Diag.file().toPath()), "UTF-8").contains("process started"));
	}

	@Test
	public void logRotatesPastTheLimitAndTailMarksTheCut() throws Exception {
		File log = Diag.file();
		// 300 lines of 1000 characters each come to about 300 KB. That is more than the 256 KiB
		// bound, so the log must have rotated into a ".1" file while the live file stays within
		// the bound.
		String line = new String(new char[1000]).replace('\0', 'x');
		for (int i = 0; i < 300; i++) Diag.i("test", line);
		assertTrue(new File(log.getPath() + ".1").isFile());
		assertTrue(log.length() <= 256 * 1024);
		// A 100-byte tail cuts the file, so it is expected to start with the "…(" marker. With an
		// unlimited size nothing is cut, so the marker must be absent.
		assertTrue(Diag.tail(log, 100).startsWith("\u2026("));
		assertFalse(Diag.tail(log, Integer.MAX_VALUE).startsWith("\u2026("));
	}
}
