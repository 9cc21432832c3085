/*
 * Drives MainActivity under Robolectric against the local HTTP server that Host.start brings up,
 * clicking views looked up by their label and waiting with Views.until until the screen, a dialog,
 * a toast or a started activity shows the expected result. Every test begins from the state open()
 * builds: the server reports version 1.0.0 and the screen shows the empty records text. Each test
 * then exercises one card: binding an account, the battle timer switch, the records list,
 * launching the game with and without it installed, exporting logs, and the update check run on
 * window focus.
 */
package com.zalrerix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zalrerix.android.HelperApplication;
import com.zalrerix.android.Views;
import com.zalrerix.android.runtime.BattleTimerOverlay;
import com.zalrerix.android.runtime.CaptureBridge;
import com.zalrerix.android.runtime.GameHostActivity;
import com.zalrerix.android.runtime.RuntimeConfig;
import com.zalrerix.android.stubs.Game;
import com.zalrerix.android.stubs.HelperServer;
import com.zalrerix.android.stubs.Host;
import com.zalrerix.android.sync.HttpApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private HelperServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void open() throws Exception {
		// Host.start creates the server only on its first call and sets the helper.endpoint
		// property to its URL, so this has to run before the activity is built.
		server = Host.start();
		// The same server lives for the whole JVM and the update test raises this to 9.0.0, so
		// each test sets it back.
		server.latestVersion = "1.0.0";
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The empty-records text ("no match records yet") marks the first load as finished, so no
		// test clicks a half-built screen.
		Views.until(() -> Views.find(screen(), "还没有对局记录") != null);
	}

	private View screen() {
		return activity.getWindow().getDecorView();
	}

	private static void click(View root, String label) {
		View view = Views.find(root, label);
		assertNotNull(label, view);
		view.performClick();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call yields the next recorded
	 * start in order.
	 */
	private Intent started() throws InterruptedException {
		Views.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void accountCardBindsAndShowsTheAlias() throws Exception {
		click(screen(), "扫码绑定");
		Views.until(() -> Views.find(screen(), "取消") != null);
		// The nonce is read from the app's stored session; posting to its scan route binds that
		// session's device token to the account given in the body.
		String nonce = HelperApplication.engine().db.session().getString("nonce");
		new HttpApi().request("POST", "/binding-sessions/" + nonce + "/scan", "",
			new JSONObject().put("accountId", "ui-account").put("accountAlias", "微信用户").put("nickname", "阿明"));
		// Alias and nickname appear together, for example alias 微信用户 and nickname 阿明 give
		// 已绑定：微信用户（阿明）.
		Views.until(() -> Views.find(screen(), "已绑定：微信用户（阿明）") != null);
		assertNotNull(Views.find(screen(), "退出登录"));
	}

	@Test
	public void clockCardTurnsTheTimerOff() throws Exception {
		click(screen(), "在游戏中显示战斗计时");
		// The click is expected to turn the setting off in the default store, so the test relies
		// on it starting enabled.
		Views.until(() -> !BattleTimerOverlay.isEnabled(BattleTimerOverlay.defaultStore()));
	}

	@Test
	public void recordsCardListsACapturedRun() throws Exception {
		CaptureBridge.capture(CaptureBridge.session(), "{\"runId\":\"run-1\",\"detail\":{\"battle\":{\"battleId\":\"b-1\","
			+ "\"recordedAt\":\"2026-12-16T10:00:00Z\",\"playerHero\":\"Hero A\",\"opponentHero\":\"Hero B\",\"result\":\"win\"}}}");
		// The captured run appears in the list only after the activity goes through pause and
		// resume.
		controller.pause().resume();
		Views.until(() -> Views.find(screen(), "Hero A") != null);
		// One battle with result win gives the tallies 1 胜 and 0 负 (one win, no losses).
		assertNotNull(Views.find(screen(), "1 胜"));
		assertNotNull(Views.find(screen(), "0 负"));
	}

	@Test
	public void playCardStartsTheGameHost() throws Exception {
		// The game package has to be installed before the click for the launch to reach
		// GameHostActivity rather than the error shown in the next test.
		Game.install(RuntimeEnvironment.getApplication());
		click(screen(), "启动游戏");
		Views.until(() -> ShadowDialog.getLatestDialog() != null);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载并启动");
		Intent intent = started();
		assertEquals(GameHostActivity.class.getName(), intent.getComponent().getClassName());
		// Without this class loader the Parcelable RuntimeConfig extra cannot be rebuilt from the
		// intent.
		intent.setExtrasClassLoader(RuntimeConfig.class.getClassLoader());
		// The Unity version written into the game APK must reach the RuntimeConfig passed to the
		// host.
		assertEquals(Game.UNITY_VERSION, ((RuntimeConfig) intent.getParcelableExtra(RuntimeConfig.EXTRA)).unityVersion);
	}

	@Test
	public void playCardSaysWhenTheGameIsMissing() throws Exception {
		click(screen(), "启动游戏");
		Views.until(() -> ShadowDialog.getLatestDialog() != null);
		// Cancelling the first dialog must leave the start button enabled so a second attempt is
		// possible.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(Views.find(screen(), "启动游戏").isEnabled());
		click(screen(), "启动游戏");
		// Waiting on isShowing is needed here because getLatestDialog is already non-null from the
		// cancelled first dialog.
		Views.until(() -> ShadowDialog.getLatestDialog().isShowing());
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载并启动");
		Views.until(() -> Views.find(screen(), "无法启动游戏：未安装游戏，请先安装后再启动") != null);
	}

	@Test
	public void exportCardSharesTheLogs() throws Exception {
		click(screen(), "导出日志");
		// The started intent wraps the share: its EXTRA_INTENT holds the ACTION_SEND whose text
		// must mention game.log.
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("game.log"));
	}

	@Test
	public void focusFindsAnUpdateAndItsSheetOpensTheDownload() throws Exception {
		// The sheet appears only if the server's compare of this against the version the app sends
		// is positive.
		server.latestVersion = "9.0.0";
		controller.windowFocusChanged(true);
		Views.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog sheet = ShadowDialog.getLatestDialog();
		click(sheet.getWindow().getDecorView(), "下载更新");
		// The sheet must close on the click before the download opens.
		assertFalse(sheet.isShowing());
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The server builds the URL as DOWNLOAD_ROOT + version + "/BazaarHelper-" + version +
		// ".apk".
		assertEquals(HelperServer.DOWNLOAD_ROOT + "9.0.0/BazaarHelper-9.0.0.apk", view.getDataString());
	}

	@Test
	public void updateButtonSaysUpToDate() throws Exception {
		// With 1.0.0 on the server, the focus check finds no update and the check-for-update
		// button must end in the up-to-date toast.
		controller.windowFocusChanged(true);
		Views.until(() -> Views.find(screen(), "检查更新") != null);
		click(screen(), "检查更新");
		Views.until(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}
}
