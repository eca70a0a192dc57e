// Plain stand-in for Youbora lib6's YouboraLog, used because Youbora lib6 is served by no registry we reach.
package com.npaw.youbora.lib6;

import android.util.Log;

/** The stand-in's output: each message goes to android.util.Log (tag "Youbora") when its level is at or above the level set. */
public class YouboraLog {
  public enum Level {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), NOTICE(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR), SILENT(Log.ASSERT);

    final int priority;

    Level(int priority) {
      this.priority = priority;
    }
  }

  private static Level debugLevel = Level.ERROR;

  public static void setDebugLevel(Level level) {
    debugLevel = level;
  }

  public static void log(Level level, String message) {
    if (level != Level.SILENT && level.compareTo(debugLevel) >= 0) Log.println(level.priority, "Youbora", message);
  }
}
