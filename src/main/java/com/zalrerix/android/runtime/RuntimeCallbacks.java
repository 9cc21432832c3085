/*
 * Static entry points that pass a loading flag and stage text to the given activity's launch
 * overlay: true shows it, false finishes it.
 */
package com.zalrerix.android.runtime;

import android.app.Activity;

public final class RuntimeCallbacks {
    private RuntimeCallbacks() {
    }

    public static void SetLoadingState(Activity activity, boolean loading) {
        if (loading) {
            LaunchOverlay.show(activity);
        } else {
            LaunchOverlay.hide(activity);
        }
    }

    public static void SetLoadingText(Activity activity, String text) {
        LaunchOverlay.text(activity, text);
    }
}
