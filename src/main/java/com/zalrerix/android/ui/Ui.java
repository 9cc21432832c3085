/*
 * Builds the app's themed views and drawables in code: the colour constants feed factory methods
 * that return ready-styled TextViews, LinearLayouts, spacers and dividers, plus two custom
 * painters, GlyphView and Depth. Every size is given in dp and converted through dp(), which reads
 * the system display metrics rather than the Context passed in, so all helpers scale the same way.
 * card() and depth() both wrap Depth, picking which parts (lip, rim) it draws by passing -1 for
 * the ones to skip. tile() configures a GlyphView whose onDraw hands the line art to drawGlyph,
 * which any Canvas can also call directly.
 */
package com.zalrerix.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared theme colours plus small helpers that build views and drawables in code.
 *
 * <p>Colours are stored as plain ARGB ints; {@link #ALPHA_NONE} (-1) marks an
 * optional colour as unused.
 */
final class Ui {
    /**
     * Compared by value, so a colour argument of opaque white (0xFFFFFFFF) is treated the same as
     * this marker.
     */
    static final int ALPHA_NONE = -1;

    static final int BG = 0xFF101C26;      // canvas
    static final int PANEL = 0xFF1B2B36;   // raised card
    static final int RAISED = 0xFF263C48;  // emphasized card
    static final int CHIP = 0xFF253A46;    // pill background
    static final int NAV = 0xFF0D1720;     // bottom navigation scrim
    static final int LINE = 0xFF3C5360;    // hairlines / separators
    static final int BODY = 0xFFD6DFE0;    // body copy
    static final int INK = 0xFFECEDE4;     // primary text
    static final int MUTED = 0xFFA0B2BB;   // secondary copy

    static final int ACCENT = 0xFFE8B95D;  // accent
    static final int ON_ACCENT = 0xFF14232D;
    static final int HERO = 0xFF2B454C;    // primary action / filled select

    static final int WIN = 0xFF73CBB0;
    static final int LOSS = 0xFFF2A194;

    private Ui() {
    }

    /**
     * Uses Resources.getSystem(), so no Context is needed and any per-context configuration is
     * ignored.
     */
    static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(3) = round(8.25) = 8, and values under half
     * a pixel round to 0.
     */
    static int dp(float value) {
        return Math.round(value * density());
    }

    /**
     * Uses scaledDensity, which follows the user's font-size setting unlike density(), and returns
     * an unrounded float.
     */
    static float spToPx(float value) {
        return value * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    /** Darkens a tone for a card's bottom lip. */
    static int edge(int color) {
        // Moves each channel 34% of the way to black: PANEL's red 0x1B (27) becomes round(27 *
        // 0.66) = round(17.82) = 18.
        return blend(color, 0xFF000000, 0.34f);
    }

    /** Replaces the alpha channel of a colour with the given opacity. */
    static int alpha(int color, float opacity) {
        // Opacity is expected in 0..1 so that a fits in one byte; 0.16 gives round(40.8) = 41.
        int a = Math.round(opacity * 255f);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Mixes the RGB channels of two colours; the result is always fully opaque. */
    static int blend(int start, int end, float endAmount) {
        // The start colour's own alpha is dropped; only its RGB channels take part.
        int sr = (start >> 16) & 0xff;
        int sg = (start >> 8) & 0xff;
        int sb = start & 0xff;
        // Linear interpolation per channel: endAmount 0 keeps start, 1 gives end, and 0x40 toward
        // 0xC0 at 0.25 gives 64 + 128 * 0.25 = 96.
        int r = Math.round(sr + (((end >> 16) & 0xff) - sr) * endAmount);
        int g = Math.round(sg + (((end >> 8) & 0xff) - sg) * endAmount);
        int b = Math.round(sb + ((end & 0xff) - sb) * endAmount);
        // No clamping is done, so endAmount must stay in 0..1 for each channel to fit its 8 bits.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static Typeface typeface(String family) {
        return Typeface.create(family, Typeface.NORMAL);
    }

    static Typeface title() {
        return typeface("sans-serif-black");
    }

    static Typeface strong() {
        return typeface("sans-serif-medium");
    }

    /**
     * setTextSize(float) takes sp, so text follows the user's font scale; font padding is off so
     * the view height hugs the glyphs and the dp paddings set the visible spacing.
     */
    static TextView text(Context context, CharSequence value, float sp, int color, Typeface face) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(face);
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView title(Context context, String value, float sp, int color) {
        return text(context, value, sp, color, title());
    }

    static TextView body(Context context, String value, int color) {
        TextView view = text(context, value, 14, color, Typeface.DEFAULT);
        // Adds dp(3) pixels between lines on top of the normal line height (multiplier 1).
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    static TextView eyebrow(Context context, String value) {
        // Uppercases the string itself with the default locale, then turns setAllCaps off so no
        // second transformation is applied by the framework.
        TextView view = text(context, value.toUpperCase(), 10, ACCENT, strong());
        view.setLetterSpacing(0.16f);
        view.setAllCaps(false);
        return view;
    }

    static TextView muted(Context context, String value) {
        return text(context, value, 12.5f, MUTED, Typeface.DEFAULT);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The dp argument is a dp count converted here; the view is 1 px wide with no background, so
     * only the vertical gap shows.
     */
    static View spacer(Context context, int dp) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return v;
    }

    static View divider(Context context) {
        View v = new View(context);
        v.setBackgroundColor(LINE);
        // Math.max keeps the hairline at least one pixel even if dp(1) rounds to 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        params.topMargin = dp(14);
        params.bottomMargin = dp(12);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * Width and height are raw pixels or MATCH_PARENT (-1) / WRAP_CONTENT (-2); no dp conversion
     * is applied here.
     */
    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * A flat rounded slab with a stroked rim and no bottom lip; the fourth
     * argument shortens the body by that many dp.
     */
    static Drawable depth(int face, int rim, float radius, float lift) {
        // rim becomes the stroke colour and ALPHA_NONE goes into the edge slot, so Depth skips the
        // lip but still lifts the body bottom by dp(lift), leaving that strip of the bounds
        // unpainted.
        return new Depth(face, rim, ALPHA_NONE, radius, lift, 1.5f);
    }

    /** A panel-toned card with a hairline rim and a darker bottom lip. */
    static LinearLayout card(Context context) {
        LinearLayout layout = column(context);
        layout.setPadding(dp(16), dp(14), dp(16), dp(17));
        // Radius 18 dp, a 3 dp lip in edge(PANEL) and a LINE rim; the 17 dp bottom padding is the
        // 14 dp top plus the 3 dp lip, so content sits evenly on the visible body.
        layout.setBackground(new Depth(PANEL, LINE, edge(PANEL), 18, 3, 1.5f));
        return layout;
    }

    /** Adds a child card to a parent, full width with a bottom gap. */
    static void cardIn(LinearLayout parent, LinearLayout child) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(12);
        parent.addView(child, p);
    }

    static TextView pill(Context context, String value, int color) {
        TextView view = text(context, value, 11.5f, color, strong());
        view.setPadding(dp(10), dp(4), dp(10), dp(5));
        // Corner radius 10 dp, converted to pixels inside round().
        view.setBackground(round(CHIP, 10));
        return view;
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radius is in dp and passes through dp(), so it is rounded to whole pixels.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /** Theme-defined pressed feedback, and makes the view clickable. */
    static void pressable(View view) {
        TypedValue value = new TypedValue();
        // resolveRefs true yields the drawable resource id; when the theme lacks the attribute the
        // current background stays, otherwise it replaces any background set before this call.
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
        view.setClickable(true);
        view.setFocusable(true);
    }

    /** A hand-drawn line glyph inside a tinted rounded tile. */
    static View tile(Context context, Glyph glyph, int sizeDp, int background, int foreground) {
        // The fields have no setters and nothing here calls invalidate(), so they are set before
        // the view is first drawn.
        GlyphView view = new GlyphView(context);
        view.glyph = glyph;
        view.tileColor = background;
        view.glyphColor = foreground;
        view.tileDp = sizeDp;
        // onMeasure computes the same dp(tileDp), so the tile stays square even under a parent
        // that ignores these params.
        int size = dp(sizeDp);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /**
     * Each constant selects a branch in drawGlyph's switch; a constant without a case there draws
     * nothing.
     */
    enum Glyph {ACCOUNT, PLAY, CLOCK, RECORDS, SYNC, EXPORT}

    private static final class GlyphView extends View {
        /**
         * Reused across draws; onDraw switches it to STROKE for the rim and back to FILL, so each
         * tile fill starts in FILL.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph glyph = Glyph.ACCOUNT;
        /**
         * ALPHA_NONE means no tile: only the glyph is drawn and it spans the whole box.
         */
        int tileColor = ALPHA_NONE;
        int glyphColor = INK;
        int tileDp = 40;

        GlyphView(Context context) {
            super(context);
            // Marked not important for accessibility, so services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (tileColor != ALPHA_NONE) {
                fill.setColor(tileColor);
                // Corner radius is 32% of the tile size: a 40 dp tile gets dp(12.8) corners,
                // keeping the shape proportional as tileDp changes.
                float r = dp(tileDp * 0.32f);
                canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, fill);
                // Faint rim in the glyph colour just inside the tile edge.
                fill.setColor(alpha(glyphColor, 0.16f));
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(dp(1));
                // Inset by half a dp so the 1 dp stroke lies fully inside the view instead of
                // being clipped at its edge.
                canvas.drawRoundRect(new RectF(dp(0.5f), dp(0.5f), w - dp(0.5f), h - dp(0.5f)), r, r, fill);
                fill.setStyle(Paint.Style.FILL);
            }
            // With a tile the glyph box is 56% of the shorter side: a 40 dp tile at density 2 is
            // 80 px, so s = 44.8 px.
            drawGlyph(canvas, glyph, w / 2f, h / 2f, Math.min(w, h) * (tileColor == ALPHA_NONE ? 1f : 0.56f), glyphColor);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int s = dp(tileDp);
            // resolveSize honours EXACTLY and AT_MOST specs from the parent and otherwise uses
            // dp(tileDp).
            setMeasuredDimension(resolveSize(s, widthSpec), resolveSize(s, heightSpec));
        }
    }

    /** Draws a line glyph centred on (cx, cy), scaled to the box size s. */
    static void drawGlyph(Canvas canvas, Glyph glyph, float cx, float cy, float s, int color) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(color);
        // Stroke is 10% of s with a floor of dp(1.4): s = 44.8 gives 4.48 px, while s = 20 at
        // density 2 uses the floor round(2.8) = 3.
        line.setStrokeWidth(Math.max(dp(1.4f), s * 0.10f));
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStyle(Paint.Style.STROKE);
        switch (glyph) {
            case ACCOUNT:
                line.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy - s * 0.16f, s * 0.17f, line);
                line.setStyle(Paint.Style.STROKE);
                // Angles run clockwise from 3 o'clock, so 200° to 340° is the upper part of the
                // oval, forming shoulders below the filled head.
                canvas.drawArc(new RectF(cx - s * 0.31f, cy - s * 0.02f, cx + s * 0.31f, cy + s * 0.58f), 200, 140, false, line);
                break;
            case PLAY:
                Path play = new Path();
                // Filled right-pointing triangle, 0.56 s wide and 0.64 s tall.
                play.moveTo(cx - s * 0.24f, cy - s * 0.32f);
                play.lineTo(cx + s * 0.32f, cy);
                play.lineTo(cx - s * 0.24f, cy + s * 0.32f);
                play.close();
                line.setStyle(Paint.Style.FILL);
                canvas.drawPath(play, line);
                break;
            case CLOCK:
                canvas.drawCircle(cx, cy, s * 0.34f, line);
                // Two hands from the centre: one straight up by 0.19 s, one right and slightly
                // down.
                canvas.drawLine(cx, cy, cx, cy - s * 0.19f, line);
                canvas.drawLine(cx, cy, cx + s * 0.15f, cy + s * 0.06f, line);
                break;
            case RECORDS:
                float left = cx - s * 0.30f;
                for (int i = 0; i < 3; i++) {
                    // Lines sit at cy - 0.24 s, cy and cy + 0.24 s, all starting at left, with
                    // lengths 0.38 s, 0.47 s and 0.56 s.
                    float y = cy + (i - 1) * s * 0.24f;
                    canvas.drawLine(left, y, left + s * (0.38f + i * 0.09f), y, line);
                }
                break;
            case SYNC:
                // The 250° sweep from 40° leaves a gap at the upper right, which the filled
                // arrowhead then fills.
                canvas.drawArc(new RectF(cx - s * 0.30f, cy - s * 0.30f, cx + s * 0.30f, cy + s * 0.30f), 40, 250, false, line);
                line.setStyle(Paint.Style.FILL);
                Path arrow = new Path();
                arrow.moveTo(cx + s * 0.02f, cy - s * 0.38f);
                arrow.lineTo(cx + s * 0.34f, cy - s * 0.20f);
                arrow.lineTo(cx + s * 0.02f, cy - s * 0.04f);
                arrow.close();
                canvas.drawPath(arrow, line);
                break;
            case EXPORT:
                Path tray = new Path();
                // The tray path is left open, so it strokes as a U without a top edge; the stem
                // and arrowhead meet at cy - 0.32 s.
                tray.moveTo(cx - s * 0.30f, cy + s * 0.02f);
                tray.lineTo(cx - s * 0.30f, cy + s * 0.28f);
                tray.lineTo(cx + s * 0.30f, cy + s * 0.28f);
                tray.lineTo(cx + s * 0.30f, cy + s * 0.02f);
                canvas.drawPath(tray, line);
                canvas.drawLine(cx, cy + s * 0.12f, cx, cy - s * 0.32f, line);
                Path head = new Path();
                head.moveTo(cx - s * 0.16f, cy - s * 0.14f);
                head.lineTo(cx, cy - s * 0.32f);
                head.lineTo(cx + s * 0.16f, cy - s * 0.14f);
                canvas.drawPath(head, line);
                break;
        }
    }

    /**
     * The shared slab. Paints a tinted bottom lip, a flat body, and a stroked
     * rim. {@code depth} is the lip height in dp; an {@code edge} or
     * {@code stroke} of -1 skips that part.
     */
    static final class Depth extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final int fill;
        private final int stroke;
        private final int edge;
        private final float radius;
        private final float depth;
        private final float strokeDp;
        private int alpha = 255;

        /**
         * radius, depth and strokeDp are dp values, converted to pixels on every draw.
         */
        Depth(int fill, int stroke, int edge, float radius, float depth, float strokeDp) {
            this.fill = fill;
            this.stroke = stroke;
            this.edge = edge;
            this.radius = radius;
            this.depth = depth;
            this.strokeDp = strokeDp;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float corner = dp(radius);
            float d = dp(depth);
            // Tinted bottom lip, skipped when no edge colour is given.
            if (d > 0 && edge != ALPHA_NONE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(edge);
                paint.setAlpha(Color.alpha(edge) * alpha / 255);
                rect.set(bounds.left, bounds.top + d, bounds.right, bounds.bottom);
                canvas.drawRoundRect(rect, corner, corner, paint);
            }
            // Flat body raised above the lip, then the rim inset by half its width.
            float bodyBottom = bounds.bottom - d;
            // With depth 0, d is 0 and the body fills the whole bounds.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            paint.setAlpha(Color.alpha(fill) * alpha / 255);
            rect.set(bounds.left, bounds.top, bounds.right, bodyBottom);
            canvas.drawRoundRect(rect, corner, corner, paint);
            if (stroke != ALPHA_NONE && strokeDp > 0) {
                // Card's 1.5 dp at density 2 gives dp(1.5) = 3, times 1.4 = 4.2 px, so the inset
                // is 2.1 px.
                float width = dp(strokeDp) * 1.4f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(width);
                paint.setColor(stroke);
                paint.setAlpha(Color.alpha(stroke) * alpha / 255);
                float inset = width / 2f;
                rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bodyBottom - inset);
                // The corner radius shrinks by the inset so the stroke's centreline runs parallel
                // to the body's rounded edge.
                canvas.drawRoundRect(rect, corner - inset, corner - inset, paint);
            }
        }

        @Override
        public void setAlpha(int a) {
            // Kept apart and applied after each colour, since setColor resets the paint's alpha.
            alpha = a;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the rounded corners leave parts of the bounds
            // unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
