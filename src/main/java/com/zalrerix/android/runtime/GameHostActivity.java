package com.zalrerix.android.runtime;

import android.app.Activity;

public final class GameHostActivity extends Activity {}
