package com.zalrerix.android.runtime;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrerix.android.HelperApplication;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class BattleTimerOverlay {
  public static final String KEY_VISIBLE = "timerVisible";
  public static final String KEY_POSITION = "timerPosition";
  public static final int BOTTOM_PADDING_DP = 24;

  private static final Store DATABASE = new Store() {
    @Override
    public String get(String key, String fallback) {
      return HelperApplication.engine().db.get(key, fallback);
    }

    @Override
    public void put(String key, String value) {
      HelperApplication.engine().db.put(key, value);
    }
  };
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final ExecutorService io = Executors.newSingleThreadExecutor();
  private static final AtomicInteger latest = new AtomicInteger(-1);
  private static final AtomicBoolean pending = new AtomicBoolean();
  private static volatile Store store = DATABASE;
  private static WeakReference<TextView> current = new WeakReference<>(null);
  private static boolean visible = true;
  private static float fx = Float.NaN;
  private static float fy = Float.NaN;
  private static int bottomInset;

  public interface Store {
    String get(String key, String fallback);

    void put(String key, String value);
  }

  private BattleTimerOverlay() {}

  public static void useStore(Store next) {
    store = next == null ? DATABASE : next;
  }

  public static boolean isEnabled(Store store) {
    return !"0".equals(store.get(KEY_VISIBLE, "1"));
  }

  public static void setEnabled(Store store, boolean enabled) {
    store.put(KEY_VISIBLE, enabled ? "1" : "0");
  }

  public static void resetPosition(Store store) {
    store.put(KEY_POSITION, "");
  }

  public static Store defaultStore() {
    return DATABASE;
  }

  public static void attach(Activity activity) {
    TextView existing = current.get();
    if (existing != null && existing.getContext() == activity) {
      reload();
      return;
    }
    if (existing != null && existing.getParent() instanceof ViewGroup) {
      ((ViewGroup) existing.getParent()).removeView(existing);
    }

    TextView timer = new TextView(activity);
    timer.setTextColor(0xFFF4D79E);
    timer.setTextSize(17);
    timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    timer.setGravity(Gravity.CENTER);
    timer.setIncludeFontPadding(false);
    timer.setMinWidth(dp(timer, 96));
    timer.setPadding(dp(timer, 14), dp(timer, 6), dp(timer, 14), dp(timer, 6));
    timer.setFocusable(false);
    timer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    timer.setContentDescription("战斗用时");

    GradientDrawable background = new GradientDrawable();
    background.setColor(0xB8101B23);
    background.setCornerRadius(dp(timer, 10));
    background.setStroke(dp(timer, 1), 0x80E4BD79);
    timer.setBackground(background);
    timer.setVisibility(View.GONE);

    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    decor.addView(timer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.LEFT));
    current = new WeakReference<>(timer);
    timer.setOnApplyWindowInsetsListener((view, insets) -> {
      int nextInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? insets.getInsetsIgnoringVisibility(
                  WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout())
              .bottom
          : insets.getStableInsetBottom();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && insets.getDisplayCutout() != null) {
        nextInset = Math.max(nextInset, insets.getDisplayCutout().getSafeInsetBottom());
      }
      bottomInset = nextInset;
      place(timer);
      return insets;
    });
    timer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place(timer));
    decor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place(timer));
    timer.setOnTouchListener(new Drag(timer));
    timer.requestApplyInsets();
    reload();
    render();
  }

  public static void reload() {
    Store currentStore = store;
    io.execute(() -> {
      boolean nextVisible;
      String encodedPosition;
      try {
        nextVisible = isEnabled(currentStore);
        encodedPosition = currentStore.get(KEY_POSITION, "");
      } catch (Exception ignored) {
        return;
      }
      main.post(() -> {
        visible = nextVisible;
        float[] position = parse(encodedPosition);
        fx = position[0];
        fy = position[1];
        TextView timer = current.get();
        if (timer != null) {
          place(timer);
        }
        render();
      });
    });
  }

  public static void update(int milliseconds) {
    latest.set(Math.max(-1, milliseconds));
    if (!pending.compareAndSet(false, true)) {
      return;
    }
    main.post(() -> {
      if (current.get() == null) {
        pending.set(false);
        return;
      }
      Choreographer.getInstance().postFrameCallback(frameTime -> {
        pending.set(false);
        render();
      });
    });
  }

  private static void render() {
    TextView timer = current.get();
    if (timer == null) {
      return;
    }
    int milliseconds = latest.get();
    boolean active = visible && milliseconds >= 0;
    timer.setVisibility(active ? View.VISIBLE : View.GONE);
    if (active) {
      timer.setText(format(milliseconds));
    }
  }

  private static void place(TextView timer) {
    View parent = (View) timer.getParent();
    if (parent == null) {
      return;
    }
    int maxX = Math.max(0, parent.getWidth() - timer.getWidth());
    int maxY = Math.max(0, parent.getHeight() - timer.getHeight());
    if (!Float.isNaN(fx) && !Float.isNaN(fy)) {
      timer.setTranslationX(Math.round(clamp(fx) * maxX));
      timer.setTranslationY(Math.round(clamp(fy) * maxY));
      return;
    }
    timer.setTranslationX(maxX / 2.0f);
    timer.setTranslationY(Math.max(0, maxY - dp(timer, BOTTOM_PADDING_DP) - bottomInset));
  }

  static float[] parse(String encoded) {
    try {
      String[] parts = encoded.split(",");
      if (parts.length == 2) {
        float x = Float.parseFloat(parts[0]);
        float y = Float.parseFloat(parts[1]);
        if (!Float.isNaN(x) && !Float.isNaN(y)) {
          return new float[] {clamp(x), clamp(y)};
        }
      }
    } catch (RuntimeException ignored) {
    }
    return new float[] {Float.NaN, Float.NaN};
  }

  private static float clamp(float value) {
    return Math.max(0.0f, Math.min(1.0f, value));
  }

  public static String format(int milliseconds) {
    int centiseconds = Math.max(milliseconds, 0) / 10;
    return String.format(
        Locale.ROOT,
        "%d:%02d.%02d",
        centiseconds / 6000,
        (centiseconds / 100) % 60,
        centiseconds % 100);
  }

  private static int dp(View view, int value) {
    return Math.round(value * view.getResources().getDisplayMetrics().density);
  }

  private static final class Drag implements View.OnTouchListener {
    private final TextView timer;
    private final int slop;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    private boolean dragging;

    Drag(TextView timer) {
      this.timer = timer;
      slop = ViewConfiguration.get(timer.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      View parent = (View) timer.getParent();
      if (parent == null) {
        return false;
      }
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getRawX();
          downY = event.getRawY();
          startX = timer.getTranslationX();
          startY = timer.getTranslationY();
          dragging = false;
          return true;
        case MotionEvent.ACTION_MOVE:
          float x = event.getRawX() - downX;
          float y = event.getRawY() - downY;
          if (!dragging && Math.hypot(x, y) < slop) {
            return true;
          }
          dragging = true;
          int maxX = Math.max(1, parent.getWidth() - timer.getWidth());
          int maxY = Math.max(1, parent.getHeight() - timer.getHeight());
          fx = clamp((startX + x) / maxX);
          fy = clamp((startY + y) / maxY);
          place(timer);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (dragging) {
            String encoded = String.format(Locale.ROOT, "%.4f,%.4f", fx, fy);
            Store currentStore = store;
            io.execute(() -> {
              try {
                currentStore.put(KEY_POSITION, encoded);
              } catch (Exception ignored) {
              }
            });
          }
          dragging = false;
          return true;
        default:
          return true;
      }
    }
  }
}
