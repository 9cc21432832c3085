/*
 * Builds a bottom-anchored dialog whose content column is filled in call order: the constructor
 * adds the optional tile and the title, and `message`, `primary` and `secondary` append below it
 * and return the same sheet for chaining. `show` then installs the column as the dialog's content
 * and sizes the window to full width at the bottom. Every button dismisses the dialog before
 * running its action.
 */
package com.zalrerix.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/** A bottom sheet: optional glyph tile, title, message and buttons, stacked in call order. */
final class Sheet {
    private final Activity host;
    private final Dialog dialog;
    private final LinearLayout content;

    Sheet(Activity host, Ui.Glyph glyph, String title) {
        this.host = host;
        dialog = new Dialog(host);
        // Window features must be requested before content is added, and the content is only set
        // later in `show`, so this call has to stay here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = Ui.column(host);
        content.setPadding(Ui.dp(20), Ui.dp(20), Ui.dp(20), Ui.dp(24));
        // The rounded panel background lives on the column itself, since the window background is
        // cleared to transparent in `show`.
        content.setBackground(Ui.round(Ui.PANEL, 22));
        if (glyph != null) {
            content.addView(Ui.tile(host, glyph, 40, Ui.CHIP, Ui.ACCENT));
            content.addView(Ui.spacer(host, 12));
        }
        content.addView(Ui.title(host, title, 20, Ui.INK));
    }

    Sheet message(String value) {
        content.addView(Ui.spacer(host, 10));
        content.addView(Ui.body(host, value, Ui.BODY));
        return this;
    }

    Sheet primary(String label, Runnable action) {
        return button(ChunkyButton.primary(host), label, action);
    }

    /** A null action only closes the sheet. */
    Sheet secondary(String label, Runnable action) {
        return button(ChunkyButton.secondary(host), label, action);
    }

    private Sheet button(ChunkyButton button, String label, Runnable action) {
        // The sheet is dismissed first, then the action runs on the UI thread; with a null action
        // a tap only dismisses.
        button.label(label).setOnClickListener(view -> {
            dismiss();
            if (action != null) action.run();
        });
        LinearLayout.LayoutParams params = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(12);
        content.addView(button, params);
        return this;
    }

    void show() {
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // Colour 0 is fully transparent, so only the column's rounded panel is visible and the
        // corners are not covered by the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        // Full width with wrap-content height, together with bottom gravity, makes the dialog sit
        // as a strip along the bottom edge.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    boolean isShowing() { return dialog.isShowing(); }

    void dismiss() { dialog.dismiss(); }
}
