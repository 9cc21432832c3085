/*
 * Robolectric tests of `SyncEngine` against the stub `HelperServer` started by `Host`, each with a
 * fresh random account id. `scan` plays the phone that approves a login nonce. `sync` runs the
 * engine's sync on the application's own worker and waits for it. `status` probes whether a token
 * is still accepted. The tests cover binding, logout and token revocation, abandoned logins,
 * single upload of a captured run, rejected and rotated tokens, the scheduled `SyncJob`, and the
 * rules `CaptureBridge` applies to captures and season ranks.
 */
package com.zalrerix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.zalrerix.android.HelperApplication;
import com.zalrerix.android.Views;
import com.zalrerix.android.runtime.CaptureBridge;
import com.zalrerix.android.stubs.HelperServer;
import com.zalrerix.android.stubs.Host;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private HelperServer server;
	private SyncEngine engine;
	private final String account = UUID.randomUUID().toString();

	@Before
	public void host() throws Exception {
		server = Host.start();
		engine = HelperApplication.engine();
	}

	/** Plays the phone that scans the login's code. */
	private void scan(String nonce) throws Exception {
		// The scan is posted with an empty token, as the approving phone, not this device, makes
		// the request.
		new HttpApi().request("POST", "/binding-sessions/" + nonce + "/scan", "",
			new JSONObject().put("accountId", account).put("accountAlias", "微信用户").put("nickname", "阿明"));
	}

	private void bind() throws Exception {
		// Binds the test account: start a login, approve its nonce, and require the next poll to
		// report success.
		scan(engine.login().getString("nonce"));
		assertTrue(engine.poll());
	}

	/** Runs a sync on the app's own sync thread, after any it has queued. */
	private static void sync() throws Exception {
		// The private static `worker` field is reached by reflection so the sync shares the
		// application's thread. `get()` blocks until the sync is done.
		Field worker = HelperApplication.class.getDeclaredField("worker");
		worker.setAccessible(true);
		try {
			((ScheduledExecutorService) worker.get(null)).submit(() -> {
				HelperApplication.engine().sync();
				return null;
			}).get();
		} catch (ExecutionException failure) {
			// The ExecutionException is unwrapped so the test sees the engine's own exception
			// rather than the wrapper.
			throw (Exception) failure.getCause();
		}
	}

	/**
	 * A successful `/device` request counts as 200; any HttpFailure gives its status, such as 401
	 * for a revoked token.
	 */
	private static int status(String token) throws Exception {
		try {
			new HttpApi().request("GET", "/device", token, null);
			return 200;
		} catch (HttpApi.HttpFailure failure) {
			return failure.status;
		}
	}

	@Test
	public void bindingThenLogoutRevokesTheTokenOnTheNextSync() throws Exception {
		// Polling must stay false both before any login and after login but before the scan.
		assertFalse(engine.poll());
		JSONObject pending = engine.login();
		assertFalse(engine.poll());
		scan(pending.getString("nonce"));
		assertTrue(engine.poll());
		JSONObject session = engine.db.session();
		assertEquals(account, session.getString("owner"));
		assertEquals("阿明", session.getString("nickname"));
		// A second login while bound must throw IllegalStateException with this message.
		try {
			engine.login();
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("请先退出当前登录", expected.getMessage());
		}
		String token = session.getString("token");
		assertEquals(200, status(token));
		// `logout` clears the stamp at once, but the old token keeps working until the next sync,
		// after which it returns 401.
		engine.logout();
		assertEquals("", engine.stamp());
		sync();
		assertEquals(401, status(token));
	}

	@Test
	public void abandonedLoginIsNeverBound() throws Exception {
		String nonce = engine.login().getString("nonce");
		// After abandoning, a late scan of the same nonce must not bind, and the session must stay
		// empty.
		engine.abandonLogin();
		scan(nonce);
		assertFalse(engine.poll());
		assertEquals(0, engine.db.session().length());
	}

	@Test
	public void capturedRunIsUploadedOnce() throws Exception {
		bind();
		// One run is begun, one winning battle is captured and the run is completed with prestige
		// 12. The server must then show prestige 12, 1 victory, result "loss" and the battle b-1.
		assertTrue(CaptureBridge.begin("{\"runId\":\"run-1\",\"gameMode\":\"Ranked\",\"playerHero\":\"Hero A\"}"));
		assertTrue(CaptureBridge.capture(CaptureBridge.session(), battle("run-1", "b-1", "Hero B")));
		assertTrue(CaptureBridge.complete("{\"runId\":\"run-1\",\"prestige\":12}"));
		sync();
		JSONObject run = server.runs.get(account).get("run-1");
		assertEquals(12, run.getInt("prestige"));
		assertEquals(1, run.getInt("victories"));
		assertEquals("loss", run.getString("result"));
		assertTrue(server.battles.get(account).containsKey("b-1"));
		// A second sync must send nothing, so the server's sync count stays the same.
		int sent = server.syncs.size();
		sync();
		assertEquals(sent, server.syncs.size());
		assertTrue(engine.db.get("syncStatus", "").startsWith("同步完成"));
	}

	@Test
	public void rejectedTokenClearsTheSession() throws Exception {
		bind();
		// The binding is deleted on the server side. The next sync must then clear the local
		// session and store the re-scan message as the sync status.
		new HttpApi().request("DELETE", "/device/binding", engine.db.session().getString("token"), null);
		CaptureBridge.capture(CaptureBridge.session(), battle("run-2", "b-2", "Hero B"));
		sync();
		assertEquals(0, engine.db.session().length());
		assertEquals("设备已解绑或登录已失效，请重新扫码", engine.db.get("syncStatus", ""));
	}

	@Test
	public void tokenOlderThanAWeekIsRotated() throws Exception {
		bind();
		JSONObject session = engine.db.session();
		String old = session.getString("token");
		// `rotatedAt` is set 8 × 86400000 ms in the past, more than a week. The sync must then
		// issue a new token and the old one must get 401.
		engine.db.session(session.put("rotatedAt", System.currentTimeMillis() - 8 * 86_400_000L));
		sync();
		String token = engine.db.session().getString("token");
		assertNotEquals(old, token);
		assertEquals(401, status(old));
		assertEquals(200, status(token));
	}

	@Test
	public void syncJobRunsASyncAndFinishes() throws Exception {
		bind();
		SyncJob job = Robolectric.setupService(SyncJob.class);
		// `onStartJob` must return true. The test waits until the job has finished and the status
		// reads complete, and requires that no reschedule was asked for.
		assertTrue(job.onStartJob(null));
		Views.until(() -> shadowOf(job).getIsJobFinished() && engine.db.get("syncStatus", "").startsWith("同步完成"));
		assertFalse(shadowOf(job).getIsRescheduleNeeded());
	}

	@Test
	public void capturesFollowTheirRules() throws Exception {
		bind();
		String stamp = CaptureBridge.session();
		// These captures must all be refused: an opponent "Common", a run id with a space, and an
		// unknown stamp. No run may be stored.
		assertFalse(CaptureBridge.capture(stamp, battle("run-3", "b-3", "Common")));
		assertFalse(CaptureBridge.capture(stamp, battle("run 3", "b-3", "Hero B")));
		assertFalse(CaptureBridge.capture("no-such-stamp", battle("run-3", "b-3", "Hero B")));
		assertTrue(engine.db.runIds(account).isEmpty());
		String rank = "{\"runId\":\"run-3\",\"stamp\":\"" + stamp + "\",\"seasonRank\":{\"tier\":\"Gold\"}}";
		CaptureBridge.begin("{\"runId\":\"run-3\",\"gameMode\":\"Ranked\"}");
		// The ranked completion is ignored right after `begin`, and again with a stale stamp. Only
		// the repeat after a plain completion stores the "Gold" tier.
		CaptureBridge.complete(rank);
		assertFalse(engine.db.recentRunModes(account).get(0).has("seasonRank"));
		CaptureBridge.complete("{\"runId\":\"run-3\"}");
		CaptureBridge.complete(rank.replace(stamp, "old-stamp"));
		assertFalse(engine.db.recentRunModes(account).get(0).has("seasonRank"));
		CaptureBridge.complete(rank);
		assertEquals("Gold", engine.db.recentRunModes(account).get(0).getJSONObject("seasonRank").getString("tier"));
	}

	/**
	 * Builds one battle capture for a given run, battle and opponent, always with player "Hero A",
	 * day 3 and result "win".
	 */
	private static String battle(String runId, String battleId, String opponent) {
		return "{\"runId\":\"" + runId + "\",\"detail\":{\"battle\":{\"battleId\":\"" + battleId
			+ "\",\"recordedAt\":\"2026-12-16T10:00:00Z\",\"day\":3,\"playerHero\":\"Hero A\",\"opponentHero\":\""
			+ opponent + "\",\"result\":\"win\"},\"cards\":[],\"metrics\":[]}}";
	}
}
