/*
 * Draws a raised, rounded button in two layers: an edge shape fixed at the bottom, and a face that
 * slides down by up to the depth as press moves from 0 to 1. Touch events drive press through
 * animateTo, and a click fires only when the finger lifts inside the view after staying or
 * returning inside. Factory methods set the colors and sizes for the three styles, and label and
 * icon are chainable setters. The measured height is the body plus the depth, so the edge shows
 * under the face at rest.
 */
package com.zalrerix.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A code-drawn raised button whose face sinks onto its edge while pressed.
 */
final class ChunkyButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String text = "";
    private Ui.Glyph glyph;
    private int fill = Ui.ACCENT;
    private int edge = Ui.edge(Ui.ACCENT);
    // ALPHA_NONE (opaque white) means no border is drawn.
    private int border = Ui.ALPHA_NONE;
    private int labelColor = Ui.ON_ACCENT;
    private float radiusDp = 16f;
    private float depthDp = 4f;
    /**
     * 0 is resting and 1 is fully sunk; multiplied by the depth it gives the face offset.
     */
    private float press;
    /**
     * Lower bound on the body height: 52 for primary and 46 for secondary and danger.
     */
    private final float minBodyDp;
    private float textSizeSp = 15.5f;
    private float glyphDp = 20f;
    private float gapDp = 9f;
    /**
     * Whether the current gesture is still inside the view, so a release outside does not click.
     */
    private boolean down;
    private ValueAnimator animator;

    ChunkyButton(Context context) {
        this(context, 52f);
    }

    ChunkyButton(Context context, float minBodyDp) {
        super(context);
        this.minBodyDp = minBodyDp;
        setFocusable(true);
        setClickable(true);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Ui.strong());
        setSoundEffectsEnabled(true);
    }

    static ChunkyButton primary(Context context) { return new ChunkyButton(context); }

    static ChunkyButton secondary(Context context) {
        ChunkyButton button = new ChunkyButton(context, 46f);
        button.fill = Ui.RAISED;
        button.edge = Ui.edge(Ui.RAISED);
        button.border = Ui.LINE;
        button.labelColor = Ui.ACCENT;
        button.textSizeSp = 14.5f;
        return button;
    }

    static ChunkyButton danger(Context context) {
        // Keeps the secondary sizes and fill and replaces only the label and border colors.
        ChunkyButton button = secondary(context);
        button.labelColor = 0xFFF2A194;
        button.border = Ui.alpha(0xFFF2A194, .40f);
        return button;
    }

    ChunkyButton label(String value) {
        text = value;
        setContentDescription(value);
        // Layout is requested because the measured width depends on the text.
        requestLayout();
        invalidate();
        return this;
    }

    ChunkyButton icon(Ui.Glyph value) {
        glyph = value;
        invalidate();
        return this;
    }

    @Override protected void onMeasure(int width, int height) {
        // The text size is set here, and onDraw measures and draws with the size left from this
        // step.
        label.setTextSize(Ui.spToPx(textSizeSp));
        float textWidth = label.measureText(text);
        float glyphWidth = glyph == null ? 0f : Ui.dp(glyphDp);
        float gap = glyph == null ? 0f : Ui.dp(gapDp);
        // For example, with a 52dp minimum and text 20dp tall, 20 + 22 = 42dp is below 52dp, so
        // the body is 52dp and the measured height is 56dp with the 4dp depth.
        int bodyHeight = Math.max(Ui.dp(minBodyDp),
                Math.round(-label.ascent() + label.descent()) + Ui.dp(22));
        // Content plus 44dp of padding, at least 112dp; for example, 60dp of text with a 20dp
        // glyph and 9dp gap gives 133dp.
        int measuredWidth = Math.max(Math.round(textWidth + glyphWidth + gap + Ui.dp(44)),
                Ui.dp(112));
        setMeasuredDimension(resolveSize(measuredWidth, width),
                resolveSize(bodyHeight + Ui.dp(depthDp), height));
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float depth = Ui.dp(depthDp);
        float radius = Ui.dp(radiusDp);
        // For example, press 0.5 with a 4dp depth lowers the face by 2dp; at press 1 the face top
        // meets the edge top and covers it.
        float translation = depth * press;
        float bodyHeight = height - depth;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(edge);
        rect.set(0f, depth, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(fill);
        rect.set(0f, translation, width, translation + bodyHeight);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (border != Ui.ALPHA_NONE) {
            float strokeWidth = Ui.dp(1.4f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(border);
            // Inset by half the stroke so the line stays inside the face, with the radius reduced
            // by the same amount to keep the corners concentric.
            rect.set(strokeWidth / 2f, translation + strokeWidth / 2f,
                    width - strokeWidth / 2f, translation + bodyHeight - strokeWidth / 2f);
            canvas.drawRoundRect(rect, radius - strokeWidth / 2f, radius - strokeWidth / 2f, paint);
        }
        float contentCenterY = translation + bodyHeight / 2f;
        float textWidth = label.measureText(text);
        float glyphWidth = glyph == null ? 0f : Ui.dp(this.glyphDp);
        float gap = glyph == null ? 0f : Ui.dp(this.gapDp);
        // Centres glyph, gap and text as one group; the text is centre-aligned, so its x is that
        // group position plus half its width.
        float contentStart = (width - textWidth - glyphWidth - gap) / 2f;
        label.setColor(isEnabled() ? labelColor : Ui.MUTED);
        canvas.drawText(text, contentStart + glyphWidth + gap + textWidth / 2f,
                contentCenterY - (label.ascent() + label.descent()) / 2f, label);
        if (glyph != null) {
            Ui.drawGlyph(canvas, glyph, contentStart + glyphWidth / 2f, contentCenterY,
                    glyphWidth, isEnabled() ? labelColor : Ui.MUTED);
        }
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button returns to rest so it is never shown sunk.
        if (!enabled) animateTo(0f);
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled button's touches pass on instead of being consumed.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                setPressed(true);
                animateTo(1f);
                return true;
            case MotionEvent.ACTION_MOVE:
                boolean inside = contains(event.getX(), event.getY());
                // Sliding out raises the face and sliding back in sinks it again, with down
                // tracking which is current.
                if (inside != down) {
                    down = inside;
                    animateTo(inside ? 1f : 0f);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                down = false;
                setPressed(false);
                animateTo(0f);
                return true;
            case MotionEvent.ACTION_UP:
                boolean shouldClick = down && contains(event.getX(), event.getY());
                down = false;
                setPressed(false);
                animateTo(0f);
                if (shouldClick) performClick();
                return true;
            // Other actions are still consumed so the view keeps receiving the rest of the
            // gesture.
            default: return true;
        }
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a standard button so accessibility services announce it that way.
        info.setClassName("android.widget.Button");
        info.setText(text);
        info.setClickable(true);
    }

    private boolean contains(float x, float y) {
        // Bounds are inclusive and in the view's own coordinates.
        return x >= 0f && y >= 0f && x <= getWidth() && y <= getHeight();
    }

    private void animateTo(float target) {
        // Cancelled first so an older animation cannot overwrite press after this call.
        if (animator != null) animator.cancel();
        // Jumps straight to the target when animators are turned off system-wide or press is
        // already within .001 of it.
        if (!ValueAnimator.areAnimatorsEnabled() || Math.abs(target - press) < .001f) {
            press = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(press, target);
        // Sinking takes 70 ms and rising takes 130 ms.
        animator.setDuration(target > press ? 70L : 130L);
        animator.addUpdateListener(value -> {
            press = (Float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
}
