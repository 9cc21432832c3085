/*
 * Robolectric tests of game start-up, with a hosted server started before each test.
 * `RuntimeInstaller.prepare` is tested with and without the stub game installed, and `preview` is
 * checked afterwards. Another test re-runs the application as the ":game" process and builds
 * `GameHostActivity` through the instrumentation. It then drives the battle-timer overlay and the
 * loading screen through `CaptureBridge` and `RuntimeCallbacks`, waiting with `Views.until`. The
 * last test checks the timer's pure format and parse rules.
 */
package com.zalrerix.android.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import com.zalrerix.android.HelperApplication;
import com.zalrerix.android.Views;
import com.zalrerix.android.stubs.Game;
import com.zalrerix.android.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
	private final HelperApplication app = (HelperApplication) RuntimeEnvironment.getApplication();
	private Field field;
	private Object thread;
	private Object original;

	@Before
	public void host() throws Exception {
		Host.start();
		Class<?> activityThread = Class.forName("android.app.ActivityThread");
		thread = activityThread.getMethod("currentActivityThread").invoke(null);
		field = activityThread.getDeclaredField("mInstrumentation");
		field.setAccessible(true);
		original = field.get(thread);
	}

	@After
	public void restore() throws Exception {
		field.set(thread, original);
	}

	@Test
	public void prepareUnpacksTheRuntimeAndTheGameData() throws Exception {
		Game.install(app);
		List<String> status = new ArrayList<>();
		// `status::add` collects every progress text that `prepare` reports, so the built-in
		// unpack message can be checked.
		RuntimeConfig config = RuntimeInstaller.prepare(app, status::add);
		assertEquals(Game.UNITY_VERSION, config.unityVersion);
		assertTrue(new File(config.unityDataDirectory, "globalgamemanagers").isFile());
		assertTrue(new File(config.bepInExDirectory, "plugins/BazaarHelper.Hook.dll").isFile());
		assertTrue(new File(config.bepInExDirectory, "unity-libs/2022.3.62.zip").isFile());
		assertTrue(new File(config.dotnetDirectory, "dotnet.runtimeconfig.json").isFile());
		assertTrue(new String(Files.readAllBytes(new File(config.bepInExDirectory, "config/BepInEx.cfg").toPath()))
			.contains("UnityBaseLibrariesSource = https://unity.bepinex.dev/libraries/{VERSION}.zip"));
		assertTrue(status.contains("解出内置 Unity 运行库…"));
		// Once `prepare` has run, `preview` must report that no further preparation is needed.
		assertFalse(RuntimeInstaller.preview(app).needed());
	}

	@Test
	public void prepareWithoutTheGameSaysSo() throws Exception {
		try {
			// Without the game installed, `prepare` must fail with this IOException message, and
			// `preview` must then report that a download is needed.
			RuntimeInstaller.prepare(app, text -> { });
			fail();
		} catch (IOException expected) {
			assertEquals("未安装游戏，请先安装后再启动", expected.getMessage());
		}
		assertTrue(RuntimeInstaller.preview(app).downloads());
	}

	@Test
	public void gameProcessStartsTheGameWithItsOverlays() throws Exception {
		Game.install(app);
		RuntimeConfig config = RuntimeInstaller.prepare(app, text -> { });
		// Setting the ":game" process name and re-running `onCreate` makes the application start
		// up as the game process would.
		ShadowApplication.setProcessName(app.getPackageName() + ":game");
		app.onCreate();
		Intent intent = new Intent(app, GameHostActivity.class).putExtra(RuntimeConfig.EXTRA, config);
		// The instrumentation is read again here, after `onCreate`, rather than reusing the value
		// saved in `host`.
		Instrumentation instrumentation = (Instrumentation) field.get(thread);
		Activity activity = instrumentation.newActivity(app.getClassLoader(), GameHostActivity.class.getName(), intent);
		// Asking for `GameHostActivity` must yield the stub game's `LauncherActivity`, whose
		// application must not be `HelperApplication`.
		assertSame(Game.LauncherActivity.class, activity.getClass());
		ActivityController.of(activity, intent).setup();
		assertFalse(activity.getApplication() instanceof HelperApplication);
		assertSame(activity.getApplication(), activity.getApplicationContext());

		View screen = activity.getWindow().getDecorView();
		// 83456 ms must appear as "1:23.45". A value of -1 hides the timer, 1000 shows it again,
		// and disabling the setting followed by `reload` hides it.
		CaptureBridge.timer(83456);
		Views.until(() -> Views.find(screen, "1:23.45") != null);
		View timer = Views.find(screen, "1:23.45");
		CaptureBridge.timer(-1);
		Views.until(() -> timer.getVisibility() == View.GONE);
		CaptureBridge.timer(1000);
		Views.until(() -> timer.getVisibility() == View.VISIBLE);
		BattleTimerOverlay.setEnabled(BattleTimerOverlay.defaultStore(), false);
		BattleTimerOverlay.reload();
		Views.until(() -> timer.getVisibility() == View.GONE);

		// The loading text "Running Cpp2IL..." must map to step 3 of 7 with its Chinese label.
		// Once loading is off and a later stage is reported, the preparing title must be gone.
		RuntimeCallbacks.SetLoadingState(activity, true);
		RuntimeCallbacks.SetLoadingText(activity, "Running Cpp2IL...");
		Views.until(() -> Views.find(screen, "第 3 / 7 步") != null && Views.find(screen, "分析游戏程序集") != null);
		RuntimeCallbacks.SetLoadingState(activity, false);
		RuntimeCallbacks.SetLoadingText(activity, "Running Chainloader...");
		Views.until(() -> Views.find(screen, "正在准备游戏环境") == null);
	}

	@Test
	public void timerFormatAndPositionRules() {
		// 83456 ms is 1 min, 23 s and 456 ms, and is expected as "1:23.45" with hundredths cut,
		// not rounded. -5 becomes zero, and 3661000 ms stays "61:01.00" rather than rolling into
		// hours.
		assertEquals("1:23.45", BattleTimerOverlay.format(83456));
		assertEquals("0:00.00", BattleTimerOverlay.format(-5));
		assertEquals("61:01.00", BattleTimerOverlay.format(3_661_000));
		// In "0.25,1.7" the second value is capped at 1. A single value, or text that is not a
		// number, gives NaN.
		assertArrayEquals(new float[] {0.25f, 1f}, BattleTimerOverlay.parse("0.25,1.7"), 0f);
		assertTrue(Float.isNaN(BattleTimerOverlay.parse("0.25")[0]));
		assertTrue(Float.isNaN(BattleTimerOverlay.parse("a,b")[1]));
	}
}
