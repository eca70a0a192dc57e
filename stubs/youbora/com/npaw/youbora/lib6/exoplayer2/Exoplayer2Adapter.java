// Plain stand-in for Youbora lib6's Exoplayer2Adapter, used because Youbora lib6 is served by no registry we reach.
package com.npaw.youbora.lib6.exoplayer2;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.YouboraLog.Level;
import com.npaw.youbora.lib6.plugin.Plugin;

/** Listens to the ExoPlayer from construction until unregistered, and logs what it hears; the first play logs the start with the plugin's options. */
public class Exoplayer2Adapter implements Player.Listener {
  private final Player player;
  private Plugin plugin;
  private boolean started;

  public Exoplayer2Adapter(Player player) {
    this.player = player;
    player.addListener(this);
  }

  public void setPlugin(Plugin plugin) {
    this.plugin = plugin;
  }

  public void unregisterListeners() {
    player.removeListener(this);
  }

  @Override
  public void onPlaybackStateChanged(int state) {
    String[] names = {"", "IDLE", "BUFFERING", "READY", "ENDED"};
    YouboraLog.log(Level.DEBUG, "Player state " + names[state]);
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    if (isPlaying && !started && plugin != null) {
      started = true;
      YouboraLog.log(Level.NOTICE, "start with options " + plugin.getOptions());
    }
    YouboraLog.log(Level.DEBUG, isPlaying ? "Player playing" : "Player not playing");
  }

  @Override
  public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    if (reason == Player.DISCONTINUITY_REASON_SEEK) YouboraLog.log(Level.DEBUG, "Player seek to " + newPosition.positionMs + " ms");
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    YouboraLog.log(Level.ERROR, "Player error " + error.getErrorCodeName() + ": " + error.getMessage());
  }
}
