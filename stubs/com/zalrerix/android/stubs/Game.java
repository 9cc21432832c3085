/*
 * Stand-in for the Unity game, which cannot be had here: installs its package into Robolectric's
 * package manager with a small APK zip whose assets/bin/Data/globalgamemanagers names a Unity
 * version, and a launcher activity that shows one solid view.
 */
package com.zalrerix.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import com.zalrerix.android.runtime.RuntimeInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Game {
	public static final String UNITY_VERSION = "2022.3.62f1";

	private Game() {
	}

	public static final class LauncherActivity extends Activity {
		@Override protected void onCreate(Bundle state) {
			super.onCreate(state);
			View screen = new View(this);
			screen.setBackgroundColor(0xFF2E6B4F);
			setContentView(screen);
		}
	}

	public static void install(Context context) throws IOException {
		File apk = new File(context.getCacheDir(), "game.apk");
		// The APK holds only this one asset, while a real Unity build also carries native
		// libraries under lib/; the game-lib folder named below is never created.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/bin/Data/globalgamemanagers"));
			zip.write(("\0\0\0\0" + UNITY_VERSION + "\0").getBytes(StandardCharsets.ISO_8859_1));
		}
		ApplicationInfo application = new ApplicationInfo();
		application.packageName = RuntimeInstaller.GAME;
		application.sourceDir = application.publicSourceDir = apk.getAbsolutePath();
		application.nativeLibraryDir = new File(context.getCacheDir(), "game-lib").getAbsolutePath();
		ActivityInfo launcher = new ActivityInfo();
		launcher.name = LauncherActivity.class.getName();
		launcher.packageName = RuntimeInstaller.GAME;
		launcher.applicationInfo = application;
		launcher.exported = true;
		PackageInfo info = new PackageInfo();
		info.packageName = RuntimeInstaller.GAME;
		info.applicationInfo = application;
		info.activities = new ActivityInfo[] {launcher};
		shadowOf(context.getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = launcher;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeInstaller.GAME), resolve);
	}
}
