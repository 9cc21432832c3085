/*
 * Builds the shared SyncEngine as soon as the context attaches. onCreate then starts diagnostics
 * and installs the game runtime in the ":game" process. It runs a first sync after 3 seconds, and
 * each later sync 20 seconds after the previous one finishes. Outside that process it also
 * schedules a periodic job that needs any network. wake queues extra syncs on the same single
 * thread, so syncs never overlap within a process.
 */
package com.zalrerix.android;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.zalrerix.android.runtime.GameRuntime;
import com.zalrerix.android.sync.HttpApi;
import com.zalrerix.android.sync.SyncEngine;
import com.zalrerix.android.sync.SyncJob;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class HelperApplication extends Application {
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private static SyncEngine engine;

	public static SyncEngine engine() {
		return engine;
	}

	public static void wake() {
		worker.execute(HelperApplication::sync);
	}

	private static void sync() {
		try {
			engine.sync();
		} catch (Exception failure) {
			// Catching here keeps the fixed-delay schedule alive, since a thrown exception would
			// cancel later runs. The failure becomes a syncStatus text, which includes the HTTP
			// status when it is known; a 401 keeps the text of the cleared session instead.
			if (failure instanceof HttpApi.HttpFailure && ((HttpApi.HttpFailure) failure).status == 401) return;
			engine.db.put("syncStatus", failure instanceof HttpApi.HttpFailure
				? "同步暂未完成（HTTP " + ((HttpApi.HttpFailure) failure).status + "），将自动重试"
				: "网络暂不可用，将自动重试");
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		engine = new SyncEngine(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Diag.init(this);
		if (getProcessName().endsWith(":game")) {
			try {
				GameRuntime.install(this);
			} catch (Exception failure) {
				Log.e("BazaarHelper", "游戏运行环境初始化失败", failure);
				throw new IllegalStateException("游戏运行环境初始化失败", failure);
			}
		}
		worker.scheduleWithFixedDelay(HelperApplication::sync, 3, 20, TimeUnit.SECONDS);
		if (!getProcessName().endsWith(":game")) {
			getSystemService(JobScheduler.class).schedule(
				new JobInfo.Builder(104, new ComponentName(this, SyncJob.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(15 * 60 * 1000L)
					.build());
		}
	}
}
