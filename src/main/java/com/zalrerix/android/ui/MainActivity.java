/*
 * The launcher screen, built in code: one card per Ui.Glyph (account, game, timer, records, sync,
 * export) and the update check. Database and network work runs on one worker thread; its results
 * come back through runOnUiThread. Every card is refreshed on resume, and a pending login is polled
 * every 3 seconds while the screen is in front.
 */
package com.zalrerix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrerix.android.Diag;
import com.zalrerix.android.HelperApplication;
import com.zalrerix.android.runtime.BattleTimerOverlay;
import com.zalrerix.android.runtime.GameHostActivity;
import com.zalrerix.android.runtime.RuntimeConfig;
import com.zalrerix.android.runtime.RuntimeInstaller;
import com.zalrerix.android.sync.SyncEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The process-wide engine from `HelperApplication`. Its `db` is what `refresh` reads for every
     * card.
     */
    private final SyncEngine engine = HelperApplication.engine();
    /**
     * A single thread runs every task in the order queued. A refresh queued after `login`, `poll`
     * or a toggle therefore reads their writes.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * `removeCallbacks` matches the posted object, so one Runnable instance is kept for both
     * posting and removing the poll.
     */
    private final Runnable poll = this::poll;
    private ClientUpdate update;
    private TextView accountText, hookText, playText, syncText;
    private ImageView qr;
    private ChunkyButton login, cancel, logout, play;
    private Switch timer, share;
    private LinearLayout records;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = Ui.column(this);
        page.setPadding(Ui.dp(16), Ui.dp(20), Ui.dp(16), Ui.dp(20));
        LinearLayout header = Ui.row(this);
        // Width 0 with weight 1 lets the title take the spare room and pushes the update link to
        // the right edge.
        header.addView(Ui.title(this, "大巴扎助手", 24, Ui.INK), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView check = Ui.text(this, "检查更新", 14, Ui.ACCENT, Ui.strong());
        check.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        Ui.pressable(check);
        header.addView(check);
        page.addView(header);
        page.addView(Ui.spacer(this, 16));

        // Each `card` call appends its card to the page in turn, and `line`, `button` and `toggle`
        // append inside it below the header.
        LinearLayout account = card(page, Ui.Glyph.ACCOUNT, "账号");
        accountText = line(account, "");
        qr = new ImageView(this);
        account.addView(qr, Ui.lp(Ui.dp(200), Ui.dp(200)));
        login = button(account, ChunkyButton.primary(this), "扫码绑定", () -> work(engine::login));
        cancel = button(account, ChunkyButton.secondary(this), "取消", () -> work(engine::abandonLogin));
        // `logout` and `wake` run in that order on the worker; if `logout` throws, `wake` is
        // skipped and no refresh follows.
        logout = button(account, ChunkyButton.danger(this), "退出登录", () -> work(() -> {
            engine.logout();
            HelperApplication.wake();
        }));

        LinearLayout game = card(page, Ui.Glyph.PLAY, "游戏");
        hookText = line(game, "");
        playText = line(game, "");
        play = button(game, ChunkyButton.primary(this), "启动游戏", this::play);

        LinearLayout clock = card(page, Ui.Glyph.CLOCK, "战斗计时");
        timer = toggle(clock, "在游戏中显示战斗计时", checked ->
            BattleTimerOverlay.setEnabled(BattleTimerOverlay.defaultStore(), checked));
        button(clock, ChunkyButton.secondary(this), "重置位置",
            () -> work(() -> BattleTimerOverlay.resetPosition(BattleTimerOverlay.defaultStore())));

        // The records card holds only its header (child 0); `show` rebuilds every row after it.
        records = card(page, Ui.Glyph.RECORDS, "对局记录");

        LinearLayout sync = card(page, Ui.Glyph.SYNC, "同步");
        syncText = line(sync, "");
        share = toggle(sync, "分享对局到排行", engine::shareRuns);
        // This runs on the UI thread and does not wait for the sync. It shows progress text and
        // refreshes 2 s later with whatever status is then stored.
        button(sync, ChunkyButton.secondary(this), "立即同步", () -> {
            HelperApplication.wake();
            syncText.setText("正在同步…");
            main.postDelayed(this::refresh, 2000);
        });

        LinearLayout export = card(page, Ui.Glyph.EXPORT, "诊断");
        line(export, "导出最近的运行日志，反馈问题时附上");
        button(export, ChunkyButton.secondary(this), "导出日志", this::export);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        scroll.addView(page);
        setContentView(scroll);

        // Stays "" if the package lookup fails, and is passed on that way to `ClientUpdate`.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        update = new ClientUpdate(this, version);
        update.bind(check);
    }

    @Override protected void onResume() {
        super.onResume();
        // `checkSession` is queued before `refresh`. On the single worker, `refresh` therefore
        // reads the session only after the check has finished.
        io.execute(() -> {
            try {
                engine.checkSession();
            } catch (Exception e) {
                Diag.e("ui", "session check failed", e);
            }
        });
        refresh();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the login polling while hidden; the refresh in `onResume` posts it again if a
        // login is still pending.
        main.removeCallbacks(poll);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) update.checkAutomatically();
    }

    @Override protected void onDestroy() {
        update.close();
        // `shutdownNow` drops queued tasks and interrupts the running one. Clearing every callback
        // on `main` also drops a pending poll or delayed refresh.
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * `Work` and `Toggle` let lambdas throw checked exceptions, which `Runnable` cannot.
     */
    private interface Work { void run() throws Exception; }

    private interface Toggle { void set(boolean checked) throws Exception; }

    /** Runs on the worker, then refreshes; a failure's message shows on the account card. */
    private void work(Work work) {
        io.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // A failure returns before the refresh, so the message is not overwritten at once.
                // It stays until a later refresh replaces the account text.
                runOnUiThread(() -> accountText.setText(e.getMessage()));
                return;
            }
            runOnUiThread(this::refresh);
        });
    }

    private void poll() {
        io.execute(() -> {
            try {
                // The refresh below runs even when `poll` throws. While a login is pending, `show`
                // then posts the next poll, so failures are retried every 3 s.
                engine.poll();
            } catch (Exception e) {
                Diag.e("ui", "binding poll failed", e);
            }
            runOnUiThread(this::refresh);
        });
    }

    private void refresh() {
        // Worker results can post this after `onDestroy` has shut `io` down, and `execute` on a
        // shut-down executor throws RejectedExecutionException.
        if (io.isShutdown()) return;
        io.execute(() -> {
            try {
                JSONObject session = engine.db.session();
                // An unbound session has no owner, so `optString` gives "".
                String owner = session.optString("owner");
                String hook = engine.db.get("hookStatus", "游戏未启动");
                String status = engine.db.get("syncStatus", "尚未同步");
                boolean timerOn = BattleTimerOverlay.isEnabled(BattleTimerOverlay.defaultStore());
                boolean shared = engine.shareRuns();
                List<String[]> runs = new ArrayList<>();
                // One row per run. For battles won, lost and won, the row reads hero, "2 胜", "1
                // 负". Any result other than "win", including a missing one, counts as a loss.
                for (String runId : engine.db.runIds(owner)) {
                    int wins = 0, losses = 0;
                    String hero = "";
                    for (JSONObject battle : engine.db.records(owner, runId)) {
                        // A battle without `detail.battle` throws here. The whole refresh then
                        // stops and is logged, and the screen keeps its previous state.
                        JSONObject detail = battle.getJSONObject("detail").getJSONObject("battle");
                        // The last battle that names a player hero wins. The run id is shown when
                        // none does.
                        hero = detail.optString("playerHero", hero);
                        if ("win".equals(detail.optString("result"))) wins++; else losses++;
                    }
                    runs.add(new String[] { hero.isEmpty() ? runId : hero, wins + " 胜", losses + " 负" });
                }
                for (JSONObject mode : engine.db.recentRunModes(owner)) {
                    // Mode rows start with "排位" for Ranked and "普通" otherwise, then append each
                    // season-rank value, for example {"tier":"Gold"} gives "排位 · Gold".
                    StringBuilder rank = new StringBuilder("Ranked".equals(mode.optString("gameMode")) ? "排位" : "普通");
                    JSONObject seasonRank = mode.optJSONObject("seasonRank");
                    if (seasonRank != null) {
                        for (Iterator<String> keys = seasonRank.keys(); keys.hasNext(); ) rank.append(" · ").append(seasonRank.opt(keys.next()));
                    }
                    // Only the date part before "T" of `startedAt` is kept. The null third element
                    // marks a mode row for `show`.
                    runs.add(new String[] { rank.toString(), mode.optString("startedAt").replaceFirst("T.*", ""), null });
                }
                runOnUiThread(() -> show(session, hook, status, timerOn, shared, runs));
            } catch (Exception e) {
                Diag.e("ui", "refresh failed", e);
            }
        });
    }

    private void show(JSONObject session, String hook, String status, boolean timerOn, boolean shared, List<String[]> runs) {
        boolean bound = !session.optString("owner").isEmpty();
        String nonce = session.optString("nonce");
        // Exactly one state holds: bound when there is an owner, pending when there is no owner
        // but a nonce, otherwise unbound.
        boolean pending = !bound && !nonce.isEmpty();
        // Removing before any re-post keeps at most one poll queued, however many refreshes
        // arrive.
        main.removeCallbacks(poll);
        if (bound) {
            String nickname = session.optString("nickname");
            accountText.setText("已绑定：" + session.optString("alias") + (nickname.isEmpty() ? "" : "（" + nickname + "）"));
        } else if (pending) {
            // 'T' becomes a space, and then the first match of a fractional-seconds tail or a bare
            // "Z" is cut. For example, "10:00:00.5Z" ends as "10:00:00".
            accountText.setText("请用微信扫描二维码完成绑定\n有效期至 " + session.optString("expiresAt").replace('T', ' ').replaceFirst("\\..*|Z", ""));
            // The QR view's tag keeps the last encoded nonce, so the code is only rebuilt when the
            // nonce changes, not on every 3 s refresh.
            if (!nonce.equals(qr.getTag())) {
                qr.setImageBitmap(code(nonce));
                qr.setTag(nonce);
            }
            main.postDelayed(poll, 3000);
        } else {
            accountText.setText("未绑定账号，绑定后对局记录会同步到你的账号");
        }
        qr.setVisibility(pending ? View.VISIBLE : View.GONE);
        // Login shows only when unbound, cancel and the QR only while pending, and logout only
        // when bound.
        login.setVisibility(bound || pending ? View.GONE : View.VISIBLE);
        cancel.setVisibility(pending ? View.VISIBLE : View.GONE);
        logout.setVisibility(bound ? View.VISIBLE : View.GONE);
        hookText.setText("插件状态：" + hook);
        syncText.setText(status);
        // `setChecked` does not call the switches' click listeners, so showing the stored values
        // does not write them back.
        timer.setChecked(timerOn);
        share.setChecked(shared);
        while (records.getChildCount() > 1) records.removeViewAt(1);
        if (runs.isEmpty()) line(records, "还没有对局记录");
        for (String[] run : runs) {
            LinearLayout row = Ui.row(this);
            row.setPadding(0, Ui.dp(6), 0, 0);
            row.addView(Ui.body(this, run[0], Ui.INK), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Mode rows get one muted pill; run rows get a win pill followed by a loss pill.
            row.addView(Ui.pill(this, run[1], run[2] == null ? Ui.MUTED : Ui.WIN));
            if (run[2] != null) row.addView(Ui.pill(this, run[2], Ui.LOSS));
            records.addView(row);
        }
    }

    private void play() {
        // The button stays disabled until a preview result either opens the sheet or leads into
        // `launch`, which enables it again when it ends.
        play.setEnabled(false);
        io.execute(() -> {
            RuntimeInstaller.Preview preview = RuntimeInstaller.preview(this);
            runOnUiThread(() -> {
                if (preview.downloads()) {
                    // The button is free again while the sheet asks, however the sheet closes.
                    play.setEnabled(true);
                    new Sheet(this, Ui.Glyph.PLAY, "需要下载运行库")
                        .message("首次启动或游戏更新后需要下载 Unity 运行库（几 MB），建议使用 Wi-Fi。")
                        .primary("下载并启动", this::launch)
                        .secondary("取消", null)
                        .show();
                    return;
                }
                // Preparation without a download shows a wait message, then launches straight
                // away.
                if (preview.needed()) playText.setText("首次启动需要准备运行环境，请稍候…");
                launch();
            });
        });
    }

    private void launch() {
        // Disabled again here because the sheet path had re-enabled the button before "下载并启动" was
        // tapped.
        play.setEnabled(false);
        io.execute(() -> {
            try {
                // Progress texts from `prepare` arrive on the worker and are moved to the UI
                // thread before `playText` is set.
                RuntimeConfig config = RuntimeInstaller.prepare(this, text -> runOnUiThread(() -> playText.setText(text)));
                runOnUiThread(() -> startActivity(new Intent(this, GameHostActivity.class).putExtra(RuntimeConfig.EXTRA, config)));
            } catch (Exception e) {
                Diag.e("ui", "game launch failed", e);
                runOnUiThread(() -> playText.setText("无法启动游戏：" + e.getMessage()));
            }
            // Runs after both success and failure, so the button is always usable again.
            runOnUiThread(() -> play.setEnabled(true));
        });
    }

    private void export() {
        io.execute(() -> {
            // Each log adds at most a 64 KiB tail, headed by its file name, to one plain-text
            // share.
            String text = "app.log\n" + Diag.tail(new File(getFilesDir(), "app.log"), 64 * 1024)
                + "\n\ngame.log\n" + Diag.tail(new File(getFilesDir(), "game.log"), 64 * 1024);
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            runOnUiThread(() -> startActivity(Intent.createChooser(send, "导出日志")));
        });
    }

    private static Bitmap code(String value) {
        try {
            // The side is 200 dp in pixels. At a density of 2 that is 400 px, so 160000 pixels,
            // each black where the matrix bit is set and white otherwise.
            int size = Ui.dp(200);
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Diag.e("ui", "QR code failed", e);
            // On failure the error is logged and null is returned, and `show` passes that straight
            // to the image view.
            return null;
        }
    }

    private LinearLayout card(LinearLayout page, Ui.Glyph glyph, String title) {
        LinearLayout card = Ui.card(this);
        LinearLayout header = Ui.row(this);
        header.addView(Ui.tile(this, glyph, 36, Ui.CHIP, Ui.ACCENT));
        TextView name = Ui.title(this, title, 17, Ui.INK);
        name.setPadding(Ui.dp(12), 0, 0, 0);
        header.addView(name);
        card.addView(header);
        // The header is added first, so it stays child 0, which `show` relies on when clearing the
        // records.
        Ui.cardIn(page, card);
        return card;
    }

    private TextView line(LinearLayout card, String value) {
        TextView view = Ui.body(this, value, Ui.BODY);
        view.setPadding(0, Ui.dp(10), 0, 0);
        card.addView(view);
        return view;
    }

    /**
     * Adds a full-width button 12 dp below the previous view and returns it so its visibility can
     * be changed later.
     */
    private ChunkyButton button(LinearLayout card, ChunkyButton button, String label, Runnable action) {
        button.label(label).setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(12);
        card.addView(button, params);
        return button;
    }

    private Switch toggle(LinearLayout card, String label, Toggle toggle) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextColor(Ui.BODY);
        view.setPadding(0, Ui.dp(10), 0, 0);
        view.setOnClickListener(clicked -> {
            // `isChecked` is read on the UI thread, after the click has flipped it, and passed to
            // the worker. A failing write is only logged, and the switch keeps its new position
            // until the next refresh.
            boolean checked = view.isChecked();
            io.execute(() -> {
                try {
                    toggle.set(checked);
                } catch (Exception e) {
                    Diag.e("ui", "setting failed", e);
                }
            });
        });
        card.addView(view);
        return view;
    }
}
