/*
 * Checks a release endpoint through HttpApi on one background thread, then shows a download sheet
 * or a toast on the UI thread. Manual checks come from the bound button. Automatic checks run at
 * most once an hour by elapsed realtime, need the activity focused and not finishing, and are
 * skipped within a week of the last shown prompt, which is stored in shared preferences. A
 * response is accepted only if the version is three dotted numbers, updateAvailable is a boolean,
 * and downloadUrl matches the URL built from DOWNLOAD_ROOT and that version.
 */
package com.zalrerix.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrerix.android.Diag;
import com.zalrerix.android.sync.HttpApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Manual and best-effort foreground release checks for the distributable APK. */
final class ClientUpdate {
    private static final String DOWNLOAD_ROOT =
            "https://helper.example/bazzar-assets/bazaar/client-updates/android/";
    private static final String LAST_PROMPT = "last_prompt";
    private static final long WEEK_MS = TimeUnit.DAYS.toMillis(7L);
    private static final long HOUR_MS = TimeUnit.HOURS.toMillis(1L);

    private final Activity host;
    private final String currentVersion;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView button;
    private Sheet prompt;
    private boolean checking;
    private boolean closed;
    /**
     * Starting one hour back lets the first automatic check pass the hourly throttle.
     */
    private long lastAttempt = -HOUR_MS;

    ClientUpdate(Activity host, String currentVersion) {
        this.host = host;
        this.currentVersion = currentVersion;
        prefs = host.getSharedPreferences("client_update", Activity.MODE_PRIVATE);
    }

    void bind(TextView button) {
        this.button = button;
        button.setOnClickListener(view -> check(true));
        renderButton();
    }

    void checkAutomatically() { check(false); }

    void close() {
        // Set first so a result already posted to the UI thread is ignored by finish.
        closed = true;
        if (prompt != null) prompt.dismiss();
        worker.shutdownNow();
    }

    private void renderButton() {
        if (button == null) return;
        button.setEnabled(!checking);
        button.setText(checking ? "检查中…" : "检查更新");
        button.setAlpha(checking ? .65f : 1f);
    }

    private boolean foreground() {
        return host.hasWindowFocus() && !host.isFinishing();
    }

    private boolean recentlyPrompted() {
        long now = System.currentTimeMillis();
        long last = prefs.getLong(LAST_PROMPT, 0L);
        // Zero means no prompt yet, and a stored time later than now, as after a clock change,
        // does not silence prompts.
        return last > 0L && last <= now && now - last < WEEK_MS;
    }

    private void check(boolean userInitiated) {
        // Only one check runs at a time, and none starts while the prompt is open.
        if (closed || checking || prompt != null && prompt.isShowing()) return;
        if (!userInitiated) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastAttempt < HOUR_MS || !foreground() || recentlyPrompted()) return;
            // Only automatic checks use up the hourly slot; manual checks never move it.
            lastAttempt = now;
        }
        checking = true;
        renderButton();
        worker.execute(() -> {
            try {
                String path = "/client-update?platform=android&version="
                        + Uri.encode(currentVersion);
                JSONObject response = new HttpApi().request("GET", path, null, null);
                String latest = response.getString("latestVersion");
                Object available = response.get("updateAvailable");
                // For example, "1.12.0" passes and "1.12" is rejected.
                if (!latest.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !(available instanceof Boolean)) {
                    throw new IllegalStateException("Invalid client update response");
                }
                String url = response.getString("downloadUrl");
                // For example, version 2.0.1 must point at DOWNLOAD_ROOT +
                // "2.0.1/BazaarHelper-2.0.1.apk".
                String expected = DOWNLOAD_ROOT
                        + latest + "/BazaarHelper-" + latest + ".apk";
                if (!url.equals(expected)) {
                    throw new IllegalStateException("Invalid update download location");
                }
                host.runOnUiThread(() -> finish(userInitiated, (Boolean) available, latest, url));
            } catch (Exception failure) {
                Diag.e("client-update", "version check failed", failure);
                // A failure is reported as no update with a null version, which finish uses to
                // pick the error toast.
                host.runOnUiThread(() -> finish(userInitiated, false, null, null));
            }
        });
    }

    private void finish(boolean userInitiated, boolean update, String latest, String url) {
        if (closed) return;
        checking = false;
        renderButton();
        if (!foreground()) {
            // An automatic check that found an update while backgrounded may run again
            // at the next opportunity instead of waiting out the hourly throttle.
            if (!userInitiated && update) lastAttempt = -HOUR_MS;
            return;
        }
        if (!update) {
            // A null version marks a failed check, so the user gets the retry message instead of
            // the up-to-date one.
            if (userInitiated) notifyUser(latest == null ? "暂时无法检查更新，请稍后重试" : "当前已是最新版本");
            return;
        }
        // Checked again because a prompt may have been shown while the request was running.
        if (!userInitiated && recentlyPrompted()) return;
        prompt = new Sheet(host, null, "发现新版本")
                .message("当前版本 v" + currentVersion + "\n最新版本 v" + latest)
                .primary("下载更新", () -> openDownload(url))
                .secondary("稍后", null);
        prompt.show();
        // The time is saved only if the sheet reports it is showing, so a prompt that never
        // appeared does not start the week-long pause.
        if (prompt.isShowing()) {
            prefs.edit().putLong(LAST_PROMPT, System.currentTimeMillis()).apply();
        }
    }

    private void openDownload(String url) {
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException expected) {
            // Raised when no app can handle the link; the user is told instead of the activity
            // crashing.
            notifyUser("无法打开浏览器，请重试");
        }
    }

    private void notifyUser(String message) {
        Toast.makeText(host, message, Toast.LENGTH_LONG).show();
    }
}
