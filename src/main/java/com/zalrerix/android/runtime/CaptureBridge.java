package com.zalrerix.android.runtime;

import android.util.Log;

import com.zalrerix.android.HelperApplication;

import org.json.JSONObject;

public final class CaptureBridge {
  public static void timer(int milliseconds) {
    BattleTimerOverlay.update(milliseconds);
  }

  public static String session() {
    try {
      return HelperApplication.engine().stamp();
    } catch (Exception ignored) {
      return "";
    }
  }

  public static boolean capture(String stamp, String json) {
    try {
      HelperApplication.engine().capture(stamp, new JSONObject(json));
      HelperApplication.wake();
      return true;
    } catch (Exception e) {
      Log.e("BazaarHelper", "Capture rejected: " + e.getClass().getSimpleName());
      return false;
    }
  }

  public static boolean begin(String json) {
    try {
      HelperApplication.engine().beginRun(new JSONObject(json));
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean complete(String json) {
    try {
      JSONObject value = new JSONObject(json);
      String runId = value.getString("runId");
      JSONObject seasonRank = value.optJSONObject("seasonRank");
      if (seasonRank != null) {
        HelperApplication.engine().saveSeasonRank(
            runId, value.getString("stamp"), seasonRank);
        HelperApplication.wake();
        return true;
      }
      Integer prestige = value.has("prestige") && !value.isNull("prestige")
          ? value.getInt("prestige") : null;
      HelperApplication.engine().completeRun(runId, prestige);
      HelperApplication.wake();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static void status(String value) {
    HelperApplication.engine().db.put("hookStatus", value);
    Log.i("BazaarHelper", value);
  }
}
