/*
 * Plays the part of the device around the app under Robolectric: registers the keystore stand-in,
 * starts the stand-in server once and points the app's server address at it.
 */
package com.zalrerix.android.stubs;

import java.io.IOException;

public final class Host {
	public static HelperServer server;

	private Host() {
	}

	public static HelperServer start() throws IOException {
		DeviceKeystore.install();
		if (server == null) server = new HelperServer(0);
		System.setProperty("helper.endpoint", server.url());
		return server;
	}
}
