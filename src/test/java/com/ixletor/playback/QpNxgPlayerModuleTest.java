/*
 * Exercises the player module call by call, as JS would, on DASH media served locally, with the
 * platform authorizer configured before each test and disposed after. create builds a player with
 * a thumbnail sprite config, and loaded also attaches the listener and waits for LOADED. call
 * blocks on a promise's resolved value. await matches recorded events and removes the match and
 * everything before it, so later waits see only newer events, while saw only looks. player reads
 * the module's static player table directly, for states JS cannot read.
 */
package com.ixletor.playback;

import static com.ixletor.JsHost.map;
import static com.ixletor.JsHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.ixletor.JsHost;
import com.ixletor.JsHost.JsPromise;
import com.ixletor.QPNxgPlatformAuthorizerModule;
import com.ixletor.vstb7.player.Player;
import com.ixletor.vstb7.player.model.PlaybackState;
import com.ixletor.vstb7.player.model.ResizeMode;
import com.ixletor.vstb7.player.model.TrackVariantInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** The player's jobs as JS calls them, on the stub server's DASH media (6 s, 2 video bitrates, audio, English text). */
@RunWith(RobolectricTestRunner.class)
public class QpNxgPlayerModuleTest {
  private StubServer server;
  private JsHost js;
  private QpNxgPlayerModule module;

  @Before
  public void setUp() throws Exception {
    JsHost.declareDecoders();
    server = new StubServer().start(0);
    js = new JsHost();
    module = js.module("QpNxgPlayer");
    js.<QPNxgPlatformAuthorizerModule>module("QPNxgPlatformAuthorizer").initWithConfig(
        JsHost.platformConfig(server.baseUrl() + "/oauth2/token", "qp-secret"), new JsPromise());
  }

  @After
  public void tearDown() {
    js.<QPNxgPlatformAuthorizerModule>module("QPNxgPlatformAuthorizer").dispose(new JsPromise());
    server.stop();
  }

  @Test
  public void createPlayerGivesIdsAndDisposeForgetsThem() {
    // IDs start at 0 and count up while the earlier players remain.
    assertEquals(0, create());
    assertEquals(1, create());
    JsPromise dispose = new JsPromise();
    module.dispose(1, dispose); // never played: no audio focus to give up
    dispose.await();
    // A disposed ID is removed from the static player table.
    assertNull(QpNxgPlayerModule.playerFor(1));
    call(p -> module.play(0, p));
    assertEquals(0, ShadowToast.shownToastCount()); // the other player still gets the audio focus
    JsPromise play = new JsPromise();
    module.play(1, play);
    // Playing a disposed ID rejects.
    play.awaitRejection();
    assertEquals(1, create()); // IDs are reused: one past the highest in use
  }

  @Test
  public void listenerHearsStateAndProgressUntilDetached() {
    int id = create();
    call(p -> module.attachListener(id, p));
    module.load(id, new JsPromise());
    // LOADING comes before LOADED, and await removes LOADING, so the next wait starts after it.
    await("stateChange", "playbackState", "LOADING");
    await("stateChange", "playbackState", "LOADED");
    module.play(id, new JsPromise());
    await("stateChange", "playbackState", "STARTED");
    // The progress event carries the player ID and the 6000 ms duration, both as doubles.
    assertEquals((double) id, await("progressUpdate", "duration", 6000.0).getDouble("playerID"), 0);
    module.detachListener(id, new JsPromise());
    module.pause(id, new JsPromise());
    // Waits on the player itself, because after detaching no event can report the pause.
    until(() -> player(id).getPlaybackState() == PlaybackState.PAUSED);
    assertFalse(saw("stateChange", "playbackState", "PAUSED"));
  }

  @Test
  public void transportPlaysPausesSeeksAndStops() {
    int id = loaded();
    module.play(id, new JsPromise());
    await("stateChange", "playbackState", "STARTED");
    module.pause(id, new JsPromise());
    await("stateChange", "playbackState", "PAUSED");
    module.seekToPosition(id, 3000, new JsPromise()); // milliseconds; lands on the keyframe at 2 s
    await("stateChange", "seekingState", "ACTIVE");
    module.play(id, new JsPromise());
    // At least 1500 ms shows that playback resumed from the seek target rather than from the
    // start.
    assertTrue(await("progressUpdate", null, null).getDouble("currentPosition") >= 1500);
    JsPromise speed = new JsPromise();
    // A speed value the module cannot use rejects the call.
    module.setPlaybackSpeed(id, "fast", speed);
    speed.awaitRejection();
    module.stop(id, new JsPromise());
    // stop reports STOPPING and then IDLE, in that order.
    await("stateChange", "playbackState", "STOPPING");
    await("stateChange", "playbackState", "IDLE");
    until(() -> player(id).getRawPlayer() == null); // released
  }

  @Test
  public void audioFocusLossPausesAndItsGainResumesOnlyAPlayingPlayer() {
    int id = loaded();
    module.play(id, new JsPromise());
    await("stateChange", "playbackState", "STARTED");
    AudioManager audio = (AudioManager) js.context.getSystemService(Context.AUDIO_SERVICE);
    // The listener from the player's last audio focus request, called directly to stand for system
    // focus changes.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    // A transient loss pauses, and the gain that follows resumes because the player was playing
    // when it lost focus.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    await("stateChange", "playbackState", "PAUSED");
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    await("stateChange", "playbackState", "STARTED");
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    module.pause(id, new JsPromise());
    await("stateChange", "playbackState", "PAUSED");
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // the user paused during the loss
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // Two seconds of real time give any late resume a chance to appear as an event.
    long end = System.currentTimeMillis() + 2000;
    until(() -> System.currentTimeMillis() > end);
    assertFalse(saw("stateChange", "playbackState", "STARTED")); // the user's pause holds
  }

  @Test
  public void clockGettersReadTheWindow() {
    int id = loaded();
    module.play(id, new JsPromise());
    await("progressUpdate", null, null);
    // The clock getters resolve millisecond counts as strings, and the window here is the whole 6
    // s.
    assertEquals("6000", call(p -> module.getCurrentWindowDurationMs(id, p)));
    assertTrue(Long.parseLong((String) call(p -> module.getCurrentTimeInWindowMs(id, p))) >= 0);
    assertEquals("0", call(p -> module.getCurrentOffsetFromLiveEdgeMs(id, p))); // not live
  }

  @Test
  public void tracksAreListedAndSwitched() {
    int id = loaded();
    // Two video variants are listed, and an unknown type gives an empty list rather than a
    // rejection.
    assertEquals(2, ((ReadableArray) call(p -> module.getAvailableTrackVariants(id, "VIDEO", p))).size());
    assertEquals("audio/mp4a-latm", ((ReadableArray) call(p -> module.getAvailableTrackVariants(id, "AUDIO", p))).getMap(0).getString("mimeType"));
    assertEquals("en", ((ReadableArray) call(p -> module.getAvailableTrackVariants(id, "TEXT", p))).getMap(0).getString("languageCode"));
    assertEquals(0, ((ReadableArray) call(p -> module.getAvailableTrackVariants(id, "UNKNOWN", p))).size());
    until(() -> player(id).activeTrackVariant(TrackVariantInfo.Type.VIDEO).getBitRate() == 90000); // selected after LOADED
    call(p -> module.setPreferredTrackVariant(id, "TEXT", map("languageCode", "en", "mimeType", "text/vtt", "type", "TEXT"), p));
    until(() -> "en".equals(((ReadableMap) call(p -> module.getSelectedTrack(id, "TEXT", p))).getString("languageCode")));
    // A cap of 50000 selects the highest variant under it, so of 40000 and 90000 the player
    // switches to 40000.
    call(p -> module.setQualitySelection(id, map("qualitySelectionType", "VIDEO", "qualitySelectionBitRate", 50000), p));
    until(() -> player(id).activeTrackVariant(TrackVariantInfo.Type.VIDEO).getBitRate() == 40000);
    assertEquals("audio/mp4a-latm", ((ReadableMap) call(p -> module.getSelectedTrack(id, "AUDIO", p))).getString("mimeType"));
  }

  @Test
  public void videoAspectMapsToResizeModeAndSubtitleStyleApplies() {
    int id = loaded();
    until(() -> player(id).getPlayerView() != null);
    String[] aspects = {"resizeAspectFill", "resizeAspect", "stretch"};
    // Matched by index: resizeAspectFill maps to ZOOM, resizeAspect to FIT, and stretch to FILL.
    ResizeMode[] modes = {ResizeMode.ZOOM, ResizeMode.FIT, ResizeMode.FILL};
    for (int i = 0; i < aspects.length; i++) {
      String aspect = aspects[i];
      call(p -> module.setVideoAspect(id, aspect, p));
      ResizeMode mode = modes[i];
      until(() -> player(id).getResizeMode() == mode); // read back from the rendering view's layout mode
    }
    // The colors are #AARRGGBB strings; the call only has to resolve.
    call(p -> module.setSubtitleTextStyle(id, map("subtitleFontSize", 18, "subtitleBackgroundColor", "#80000000",
        "subtitleForegroundColor", "#FFFFFF"), p));
  }

  @Test
  public void thumbnailPreviewResolvesTheTileOfThePosition() {
    int id = create();
    // The player is never loaded; the thumbnail comes from the keyframe config alone.
    assertNull(call(p -> module.getThumbnailPreview(id, 4500, p))); // not cached yet: the sprite is fetched
    Object[] png = new Object[1];
    // Polls until the sprite is cached and a tile comes back as a base64 string.
    until(() -> (png[0] = call(p -> module.getThumbnailPreview(id, 4500, p))) != null);
    byte[] bytes = Base64.decode((String) png[0], Base64.DEFAULT);
    // 4500 ms at one tile per second gives tile 4; in a 3-column grid that is row 1, column 1
    // counted from 0, so tile pixel (40, 20) is sprite pixel (136, 74).
    Bitmap tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    Bitmap sprite = BitmapFactory.decodeFile("stubs/server/media/stream/sprite-1.png");
    // Tiles have the configured 96 by 54 size.
    assertEquals(96, tile.getWidth());
    assertEquals(54, tile.getHeight());
    assertEquals(sprite.getPixel(96 + 40, 54 + 20), tile.getPixel(40, 20)); // 4 s: second row, second column
  }

  @Test
  public void playbackViewShowsThePlayersRenderingView() {
    int id = create();
    QpNxgPlaybackViewManager manager = (QpNxgPlaybackViewManager) js.viewManagers.get("QpNxgPlaybackView");
    FrameLayout view = manager.createViewInstance(new ThemedReactContext(js.context, js.context));
    manager.setPlayerID(view, id);
    module.load(id, new JsPromise());
    until(() -> view.getChildCount() > 0);
    // The player's rendering view is the container's first child.
    assertSame(player(id).getPlayerView(), view.getChildAt(0));
  }

  private int create() {
    JsPromise promise = new JsPromise();
    // keyframe describes a 3 by 2 sprite of 96 by 54 tiles, one tile per second, with ~index~ in
    // the name; sprite-1.png is the sprite the thumbnail test compares against.
    module.createPlayer(map("mediaURL", server.baseUrl() + "/media/media-1/manifest.mpd", "mediaType", "DASH", "drmType", "NONE",
        "keyframe", map("name", server.baseUrl() + "/media/media-1/sprite-~index~.png", "columns", 3, "rows", 2,
            "width", 96, "height", 54, "frequency", 1)), promise);
    // The new ID resolves as a JS number, hence the Number cast.
    return ((Number) promise.await()).intValue();
  }

  private int loaded() {
    int id = create();
    call(p -> module.attachListener(id, p));
    module.load(id, new JsPromise());
    await("stateChange", "playbackState", "LOADED");
    return id;
  }

  private static Player player(int id) {
    return QpNxgPlayerModule.playerFor(id);
  }

  private static Object call(java.util.function.Consumer<JsPromise> method) {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    return promise.await();
  }

  /** Waits for an event NAME (with key = value) and returns it; it and the events before it are then forgotten. */
  private ReadableMap await(String name, String key, Object value) {
    // Blocks until a match exists, so the unbounded scan below always finds one before it runs
    // past the list.
    until(() -> saw(name, key, value));
    synchronized (js.events) {
      for (int i = 0; ; i++) {
        Object[] event = js.events.get(i);
        if (matches(event, name, key, value)) {
          // Removes the match and every earlier event, so a repeated await for the same name waits
          // for a newer event.
          js.events.subList(0, i + 1).clear();
          return (ReadableMap) event[1];
        }
      }
    }
  }

  private boolean saw(String name, String key, Object value) {
    synchronized (js.events) {
      return js.events.stream().anyMatch(e -> matches(e, name, key, value));
    }
  }

  private static boolean matches(Object[] event, String name, String key, Object value) {
    // A null key matches any event of that name; otherwise the value must equal the body's entry,
    // where JS numbers are Doubles, hence values such as 6000.0.
    return event[0].equals(name) && (key == null || value.equals(((ReadableMap) event[1]).toHashMap().get(key)));
  }
}
