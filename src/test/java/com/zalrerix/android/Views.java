package com.zalrerix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Finds views by their text or label, and waits while the app's threads and main looper run. */
public final class Views {
	private Views() {
	}

	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first shown view whose text or content description is the given one, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() == View.VISIBLE && (view instanceof TextView && text.equals(((TextView) view).getText().toString())
			|| text.contentEquals(String.valueOf(view.getContentDescription())))) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
