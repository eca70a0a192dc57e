// Plain stand-in for Youbora lib6's Plugin, used because Youbora lib6 is served by no registry we reach.
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;
import android.content.Context;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.YouboraLog.Level;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;

/** Reports through YouboraLog the options it was given, its adapter and each event fired. */
public class Plugin {
  private final Options options;
  private Activity activity;
  private Exoplayer2Adapter adapter;

  public Plugin(Options options, Context context) {
    this.options = options;
    YouboraLog.log(Level.NOTICE, "Plugin created with options " + options);
  }

  public Options getOptions() {
    return options;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
    YouboraLog.log(Level.DEBUG, "Activity set: " + activity);
  }

  public Exoplayer2Adapter getAdapter() {
    return adapter;
  }

  public void setAdapter(Exoplayer2Adapter adapter) {
    removeAdapter();
    this.adapter = adapter;
    if (adapter != null) {
      adapter.setPlugin(this);
      YouboraLog.log(Level.DEBUG, "Adapter set");
    }
  }

  public void removeAdapter() {
    if (adapter == null) return;
    adapter.unregisterListeners();
    adapter.setPlugin(null);
    adapter = null;
    YouboraLog.log(Level.DEBUG, "Adapter removed");
  }

  /**
   * Only logs here, unlike Youbora's Plugin, which reports the error to its analytics service.
   */
  public void fireError(String message, String code, String errorMetadata) {
    YouboraLog.log(Level.ERROR, "fireError code=" + code + " message=" + message + " metadata=" + errorMetadata);
  }

  /**
   * Only logs; Youbora's Plugin also reports a stop event.
   */
  public void fireStop() {
    YouboraLog.log(Level.NOTICE, "fireStop");
  }
}
