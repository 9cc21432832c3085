/*
 * Shows a full-screen translucent layer over an activity, with a card that reports loader
 * progress: a step chip, a stage label, a time estimate, an eased progress bar, a percentage and a
 * per-stage stopwatch. The static show, text and hide calls each hop to the main thread and look
 * up the one overlay kept per activity in SHOWN, so all view and field access happens on that
 * thread. Two main-looper runnables drive it: tick eases the drawn percentage toward aim every 60
 * ms, and clock advances the stopwatch each second. Incoming messages pick a step and a target
 * percentage. Hide raises the target to 100, and once the bar gets there the overlay fades out and
 * detaches itself.
 */
package com.zalrerix.android.runtime;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

// Full-screen scrim with a floating progress card, attached to the activity's decor view.
final class LaunchOverlay {
    /**
     * Shared by the first step and by every "Loading " plugin message.
     */
    private static final String PLUGIN_ESTIMATE = "预计约 10 秒";

    // Loader stage messages and their user-facing text. Messages not listed
    // here are shown as they arrive.
    private static final String[] KEYS = {
        "Running Preloader...",
        "Downloading Unity assemblies...",
        "Running Cpp2IL...",
        "Generating IL2CPP Interop files...",
        "Initialized Chainloader...",
        "Running Chainloader...",
    };
    /**
     * Index-aligned with KEYS, as are TARGETS and ESTIMATES; stage reads all four with one index,
     * so they must keep the same length and order.
     */
    private static final String[] LABELS = {
        "启动预加载器",
        "准备 Unity 运行库",
        "分析游戏程序集",
        "生成游戏代理（IL2CPP 互操作）",
        "初始化插件加载器",
        "加载插件",
    };
    // Progress percentage the bar eases toward while each step is running.
    private static final int[] TARGETS = { 6, 20, 55, 92, 96, 98 };
    // Per-step time estimate shown under the stage label.
    private static final String[] ESTIMATES = {
        PLUGIN_ESTIMATE,
        "预计 1 分钟内",
        "预计约 1 分钟",
        "预计约 1–2 分钟",
        "预计约 1 分钟",
        "预计约 1 分钟",
    };
    /**
     * Index of the interop-generation key in KEYS; the clock compares step against it to decide on
     * the overdue warning.
     */
    private static final int INTEROP_STEP = 3;
    /**
     * Seconds within one stage after which the interop step shows the overdue warning; the check
     * is strict, so the warning first appears when the stopwatch reaches 03:01.
     */
    private static final int OVERDUE = 180;
    /**
     * Floor target for unrecognized messages: with aim at 20 an unknown message raises it to 92,
     * while with aim at 96 it stays at 96.
     */
    private static final int HOLD = 92;

    private static final int ACCENT = 0xFFE8B95D;
    private static final int INK = 0xFFECEDE4;
    private static final int MUTED = 0xFFA0B2BB;
    private static final int CARD_TOP = 0xFF22353F;
    private static final int CARD_BOTTOM = 0xFF15232C;
    private static final int LINE = 0xFF3C5360;
    private static final int TRACK = 0xFF2B3F4A;
    private static final int CHIP = 0xFF253A46;
    private static final int SCRIM = 0xCC080F14;
    /**
     * Six keyed steps plus the plugin-loading step, so the chip counts up to 7.
     */
    private static final int STEPS = KEYS.length + 1;
    /**
     * One overlay per activity; weak keys let a discarded activity be collected. It is only
     * touched from main-thread code reached through onUi or the handler, so no locking is used.
     */
    private static final WeakHashMap<Activity, LaunchOverlay> SHOWN = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final float density;
    private final FrameLayout root;
    private final TextView stepChip;
    private final TextView stageText;
    private final TextView estimateText;
    private final Bar bar;
    private final TextView percentText;
    private final TextView elapsedText;

    /**
     * Index into KEYS, or KEYS.length while plugins load.
     */
    private int step;
    /**
     * Percentage the bar is heading for; shown is what is currently drawn, and elapsed counts
     * seconds since the last accepted stage message.
     */
    private float aim = TARGETS[0];
    private float shown;
    private int elapsed;
    /**
     * ticking is true while the tick loop is scheduled; finishing is set by hide and cleared by a
     * later show.
     */
    private boolean ticking;
    private boolean finishing;
    private final Runnable fade = this::fadeOut;

    private LaunchOverlay(Activity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;

        root = new FrameLayout(activity);
        root.setBackgroundColor(SCRIM);
        root.setClickable(false);
        root.setFocusable(false);
        // Starts transparent and reveal animates it in; it is not made clickable or focusable, so
        // it claims neither touches nor focus itself.
        root.setAlpha(0f);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable cardSkin = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { CARD_TOP, CARD_BOTTOM });
        cardSkin.setCornerRadius(dp(18));
        // At least one pixel, even where 1 dp rounds to 0.
        cardSkin.setStroke(Math.max(1, dp(1)), LINE);
        card.setBackground(cardSkin);
        card.setPadding(dp(24), dp(22), dp(24), dp(22));

        stepChip = label(11, ACCENT, Typeface.DEFAULT_BOLD);
        GradientDrawable chipSkin = new GradientDrawable();
        chipSkin.setColor(CHIP);
        // A radius far beyond the chip's height gives it fully round ends.
        chipSkin.setCornerRadius(dp(99));
        stepChip.setBackground(chipSkin);
        stepChip.setPadding(dp(10), dp(4), dp(10), dp(4));
        stepChip.setText(stepLabel(step));
        card.addView(stepChip, stacked(0, 0));

        TextView title = label(19, INK, Typeface.DEFAULT_BOLD);
        title.setText("正在准备游戏环境");
        card.addView(title, stacked(12, 0));

        stageText = label(14, MUTED, Typeface.DEFAULT);
        stageText.setGravity(Gravity.CENTER);
        stageText.setText("正在初始化…");
        card.addView(stageText, stacked(8, 0));

        estimateText = label(12, MUTED, Typeface.DEFAULT);
        estimateText.setGravity(Gravity.CENTER);
        estimateText.setText(ESTIMATES[0]);
        card.addView(estimateText, stacked(6, 0));

        bar = new Bar(activity, dp(4));
        LinearLayout.LayoutParams barMargins = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        barMargins.setMargins(0, dp(18), 0, 0);
        card.addView(bar, barMargins);

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);

        percentText = label(13, ACCENT, Typeface.DEFAULT_BOLD);
        percentText.setText("0%");
        // Zero width with weight 1 lets the percentage take all spare width, pushing the stopwatch
        // to the right edge.
        bottom.addView(percentText, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        elapsedText = label(12, MUTED, Typeface.DEFAULT);
        elapsedText.setGravity(Gravity.END);
        elapsedText.setText(clockText());
        bottom.addView(elapsedText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(bottom, wide(8, 0));

        TextView hint = label(12, MUTED, Typeface.DEFAULT);
        hint.setLineSpacing(dp(3), 1f);
        hint.setText("首次启动或游戏更新后需要生成代理。请留在此页面并保持前台，不要锁屏或切到后台；提前离开会重新开始这一步。");
        card.addView(hint, wide(18, 0));

        int maxWidth = dp(344);
        int minWidth = dp(240);
        // Card width is the screen width minus 48 dp, clamped between 240 and 344 dp: at density 2
        // on a 1080 px screen, 984 px is capped to 688 px.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
            Math.min(maxWidth, Math.max(minWidth, width() - dp(48))),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        root.addView(card, cardParams);
    }

    static void show(Activity activity) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // Creates and attaches the overlay only on the first show for this activity; later shows
        // reuse it and just reveal it again.
        onUi(activity, () -> {
            LaunchOverlay overlay = SHOWN.get(activity);
            if (overlay == null) {
                overlay = new LaunchOverlay(activity);
                SHOWN.put(activity, overlay);
                overlay.attach();
            }
            overlay.reveal();
        });
    }

    static void text(Activity activity, String key) {
        if (activity == null || key == null) {
            return;
        }
        onUi(activity, () -> {
            LaunchOverlay overlay = SHOWN.get(activity);
            if (overlay != null) {
                overlay.stage(key);
            }
        });
    }

    static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        onUi(activity, () -> {
            LaunchOverlay overlay = SHOWN.get(activity);
            if (overlay != null) {
                overlay.finish();
            }
        });
    }

    /**
     * Runs inline when already on the main thread, so a call from the UI thread takes effect
     * before returning; otherwise it queues the action.
     */
    private static void onUi(Activity activity, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    private void attach() {
        // Added as the last child of the window's decor view, so it draws above the activity's
        // content.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void reveal() {
        // Re-attaches if the root has been detached from the decor view.
        if (root.getParent() == null) {
            attach();
        }
        // A show after hide clears the finishing state, restarts the clock that finish stopped
        // while the bar was still easing, and cancels any pending or running fade.
        if (finishing && ticking) {
            handler.postDelayed(clock, 1000);
        }
        finishing = false;
        root.setVisibility(View.VISIBLE);
        handler.removeCallbacks(fade);
        root.animate().cancel();
        root.animate().alpha(1f).setDuration(180).start();
        // Starts both loops on the first reveal, or again after the tick loop stopped at 100% for
        // the fade hold.
        if (!ticking) {
            ticking = true;
            handler.post(tick);
            handler.postDelayed(clock, 1000);
        }
    }

    /**
     * Idempotent; only the target changes here, and the tick loop keeps easing the bar to 100 and
     * then schedules the fade, while the stopwatch freezes at its current value.
     */
    private void finish() {
        if (finishing) {
            return;
        }
        finishing = true;
        aim = 100f;
        handler.removeCallbacks(clock);
        estimateText.setText("已完成");
        elapsedText.setText(clockText());
    }

    /**
     * Removing the map entry first means a show during the fade animation builds a fresh overlay
     * rather than reviving this one.
     */
    private void fadeOut() {
        ticking = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(clock);
        SHOWN.remove(activity);
        root.animate().alpha(0f).setDuration(220).withEndAction(() -> {
            ViewParent parent = root.getParent();
            // The end action may run after the root was already detached elsewhere, so it checks
            // for a parent.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(root);
            }
        }).start();
    }

    /**
     * Known keys set the step, and "Loading " messages move to the final plugin step. Anything
     * else keeps the current step and shows the raw text. Messages after hide are dropped, so the
     * finishing bar keeps its aim of 100 and fades out.
     */
    private void stage(String key) {
        if (finishing) {
            return;
        }
        int index = -1;
        // Exact, case-sensitive match against KEYS.
        for (int i = 0; i < KEYS.length; i++) {
            if (key.equals(KEYS[i])) {
                index = i;
                break;
            }
        }
        String label = key;
        String estimate;
        int target;
        if (index >= 0) {
            label = LABELS[index];
            estimate = ESTIMATES[index];
            target = TARGETS[index];
            step = index;
        } else if (key.startsWith("Loading ")) {
            // A plugin load message such as "Loading Foo": show the name being loaded.
            String name = key.substring("Loading ".length()).replaceAll("\\.+$", "");
            // Trailing dots are stripped, so "Loading Foo..." shows Foo, and a bare "Loading " or
            // "Loading ..." shows only the generic label.
            label = name.isEmpty() ? "加载插件" : "加载插件 " + name;
            step = KEYS.length;
            estimate = PLUGIN_ESTIMATE;
            // Reaching 100 here does not fade the overlay; the tick loop fades only once hide has
            // set finishing.
            target = 100;
        } else {
            // Unknown text keeps the current step and raises the target to at least HOLD; aim only
            // ever holds whole numbers, so the cast loses nothing.
            target = (int) Math.max(aim, HOLD);
            estimate = "正在处理…";
        }
        stageText.setText(label);
        estimateText.setText(estimate);
        stepChip.setText(stepLabel(step));
        aim = target;
        // Example: an unknown message left the bar at 80 heading for 92, then a key with target 55
        // arrives; shown jumps straight to 55 instead of easing back down.
        if (shown > target) {
            // Keep the bar from showing more than the new target.
            shown = target;
        }
        // Every accepted message, recognized or not, restarts the stopwatch and with it the
        // overdue count.
        elapsed = 0;
        elapsedText.setText(clockText());
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A destroyed activity stops both loops and drops its map entry without animating or
            // removing the view.
            if (activity.isDestroyed()) {
                ticking = false;
                handler.removeCallbacks(this);
                handler.removeCallbacks(clock);
                SHOWN.remove(activity);
                return;
            }
            // Moves 16% of the remaining gap each 60 ms frame: from 20 toward 55, the next value
            // is 20 + 35 × 0.16 = 25.6.
            shown += (aim - shown) * 0.16f;
            // Snaps when under 0.4 away, since the geometric approach alone would never land
            // exactly on aim, and the finish check needs shown to reach 100.
            if (Math.abs(aim - shown) < 0.4f) {
                shown = aim;
            }
            bar.setFraction(shown / 100f);
            percentText.setText(Math.round(shown) + "%");
            if (finishing && shown >= 100f) {
                // Hold the finished state briefly before fading out. Both loops have stopped, so
                // a show during the hold starts them again.
                ticking = false;
                handler.postDelayed(fade, 700);
                return;
            }
            handler.postDelayed(this, 60);
        }
    };

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            elapsed++;
            elapsedText.setText(clockText());
            // Because stage resets both elapsed and the estimate text, a new message clears the
            // warning until another 181 seconds pass.
            if (step == INTEROP_STEP && elapsed > OVERDUE) {
                estimateText.setText("已超出预计时间，仍在生成，请勿离开");
            }
            // Keeps rescheduling itself; finish, fadeOut and the destroyed check in tick are what
            // remove it.
            handler.postDelayed(this, 1000);
        }
    };

    private static String stepLabel(int step) {
        // Clamped to STEPS: step 0 reads 1 / 7, and the plugin step 6 reads 7 / 7.
        return "第 " + Math.min(step + 1, STEPS) + " / " + STEPS + " 步";
    }

    private String clockText() {
        // Whole minutes and leftover seconds, so 125 becomes 02:05; past 99 minutes the minutes
        // field just widens, and Locale.ROOT keeps ASCII digits.
        return String.format(Locale.ROOT, "%02d:%02d", elapsed / 60, elapsed % 60);
    }

    private TextView label(int sizeSp, int color, Typeface weight) {
        TextView view = new TextView(activity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(weight);
        // Drops the font's extra top and bottom padding, so the dp margins alone set the spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    private int width() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, so very small values can become 0 at low densities.
        return Math.round(value * density);
    }

    private LinearLayout.LayoutParams stacked(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(top), 0, dp(bottom));
        return params;
    }

    private LinearLayout.LayoutParams wide(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(top), 0, dp(bottom));
        return params;
    }

    /**
     * Rounded progress bar drawing a full-width track plus a gradient fill whose width is the
     * fraction of the view's width.
     */
    private static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final int radius;
        private float fraction;

        Bar(Activity activity, int radius) {
            super(activity);
            this.radius = radius;
            track.setColor(TRACK);
            setWillNotDraw(false);
        }

        void setFraction(float value) {
            // Clamps to 0..1 and requests a redraw.
            fraction = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The gradient spans the full width, so a partial fill shows only its left part of the
            // color range; max(1, width) keeps the end point off the start when the width is 0.
            fill.setShader(new LinearGradient(0, 0, Math.max(1, width), height,
                ACCENT, 0xFFF2D98C, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With the bar's dp(8) height and dp(4) radius, the corner is half the height, giving
            // round ends.
            float corner = Math.min(radius, getHeight() / 2f);
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(rect, corner, corner, track);
            if (fraction <= 0f) {
                return;
            }
            // The fill is never narrower than the bar is tall, so its rounded ends stay whole.
            float end = Math.max(getHeight(), getWidth() * fraction);
            rect.set(0, 0, end, getHeight());
            canvas.drawRoundRect(rect, corner, corner, fill);
        }
    }
}
