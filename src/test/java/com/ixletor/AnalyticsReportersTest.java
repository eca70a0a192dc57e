/*
 * Checks the two analytics reporters that the player module builds from its config. Conviva's
 * heartbeats reach the stub server at paths ending in "/0/wsg". Youbora's options are read back
 * from its plugin through reflection or from the "Youbora" log tag. setUp makes HTTPS go through
 * the stub server's TLS context, starts the server and configures the platform authorizer, and
 * tearDown undoes it in reverse. play builds a DASH player of the stub media from extra config
 * keys and returns only once it has STARTED. Every check on network or log output polls with
 * until, which keeps the main looper's clock running.
 */
package com.ixletor;

import static com.ixletor.JsHost.map;
import static com.ixletor.JsHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.ixletor.JsHost.JsPromise;
import com.ixletor.playback.QpNxgPlayerModule;
import com.npaw.youbora.lib6.plugin.Options;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stubserver.StubServer;

/** Conviva (real SDK, heartbeats to the stub server's HTTPS gateway) and Youbora (stand-in) set up from the player config. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportersTest {
  private StubServer server;
  private JsHost js;
  private QpNxgPlayerModule player;

  @Before
  public void setUp() throws Exception {
    // This must come before any player is created, because the stub media needs the H.264 and AAC
    // decoders it registers.
    JsHost.declareDecoders();
    System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)"); // as Android's runtime; the Conviva SDK sends it
    // HttpsURLConnection then opens its connections with the stub server's TLS context, which
    // Conviva's gateway at httpsBaseUrl needs.
    HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tlsContext().getSocketFactory());
    // Port 0 lets the system pick a free port, and tests read the address back through baseUrl and
    // httpsBaseUrl.
    server = new StubServer().start(0);
    js = new JsHost();
    player = js.module("QpNxgPlayer");
    js.<QPNxgPlatformAuthorizerModule>module("QPNxgPlatformAuthorizer").initWithConfig(
        JsHost.platformConfig(server.baseUrl() + "/oauth2/token", "qp-secret"), new JsPromise());
  }

  @After
  public void tearDown() {
    // The authorizer configured in setUp is disposed before the server it was pointed at stops.
    js.<QPNxgPlatformAuthorizerModule>module("QPNxgPlatformAuthorizer").dispose(new JsPromise());
    server.stop();
  }

  @Test
  public void convivaReportsThePlaybackToTheGatewayOfTheConfig() {
    // Each Conviva option should show up in the first heartbeat: customer key as cid, mediaName as
    // an, viewerId as vid, isLive as lv, and the reporter's name as pn.
    int id = play("isConvivaEnabled", true, "convivaOptions", map("convivaCustomerKey", "stub-key",
        "convivaGatewayURL", server.httpsBaseUrl(), "isLive", true, "viewerId", "viewer-1", "mediaName", "Media One"));
    until(() -> !heartbeats().isEmpty());
    JSONObject heartbeat = heartbeats().get(0);
    assertEquals("stub-key", heartbeat.opt("cid"));
    assertEquals("Media One", heartbeat.opt("an"));
    assertEquals("viewer-1", heartbeat.opt("vid"));
    assertEquals(true, heartbeat.opt("lv"));
    assertEquals("QPNxgConvivaReporter", heartbeat.opt("pn"));
    // The url is the mediaURL that play puts into every config.
    assertEquals(server.baseUrl() + "/media/media-1/manifest.mpd", heartbeat.opt("url"));
    player.stop(id, new JsPromise()); // STOPPING ends the session
    // The last heartbeat must carry the end event, so the session is closed before tearDown stops
    // the server.
    until(() -> events(heartbeats().get(heartbeats().size() - 1)).contains("CwsSessionEndEvent"));
  }

  @Test
  public void convivaMissingOptionsFallBackAndYouboraKeepsOnlyItsKeys() {
    // Only the key and gateway are given here, so the live flag falls back to false and the viewer
    // id to JSON null.
    int id = play("isConvivaEnabled", true, "convivaOptions", map("convivaCustomerKey", "stub-key", "convivaGatewayURL", server.httpsBaseUrl()),
        "enableYoubora", true, "youboraOptions", map("accountCode", "stub-account"));
    until(() -> !heartbeats().isEmpty());
    JSONObject heartbeat = heartbeats().get(0);
    assertEquals(false, heartbeat.opt("lv"));
    assertTrue(heartbeat.isNull("vid"));
    // Reporters are kept per player id in the module's companion lists, so the id from play finds
    // this player's Youbora reporter.
    Options options = options(QpNxgPlayerModule.Companion.getYouboraReporterList().get(id));
    // Only accountCode comes from the config, and every other entry shown holds its fallback; no
    // username, title or dimension appears.
    assertEquals("{accountCode=stub-account, offline=false, enabled=false, httpSecure=false, parseManifest=false, parseCdnNode=false, "
        + "autoDetectBackground=false, forceInit=false, parseCdnNodeList=[], contentIsLiveNoSeek=false}", options.toString());
    player.stop(id, new JsPromise());
    until(() -> events(heartbeats().get(heartbeats().size() - 1)).contains("CwsSessionEndEvent"));
  }

  @Test
  public void convivaReporterSetsUpAnAdSessionAndReportsThePlaybackError() {
    // The reporter is driven directly: construct, init, build analytics, start content, open an ad
    // session with a mocked AdsLoader, report an error, then release the ad session before the
    // reporter.
    QPNxgConvivaReporter reporter = new QPNxgConvivaReporter(js.context, "stub-key", server.httpsBaseUrl());
    reporter.initConviva(js.context, server.httpsBaseUrl(), "stub-key"); // the SDK keeps its first configuration
    reporter.buildConvivaAnalytics(js.context);
    reporter.onContentPlaybackStart(reporter.videoAnalytics, null, map("mediaURL", server.baseUrl() + "/media/media-1/manifest.mpd"),
        false, "viewer-1", "Media One");
    reporter.initAdSession(Mockito.mock(AdsLoader.class), reporter.videoAnalytics, server.baseUrl() + "/ads/vmap.xml");
    reporter.videoReportPlaybackError("Decoder failed");
    reporter.releaseAdSession();
    reporter.release();
    // The session end must show in the latest heartbeat before the earlier ones are searched, so
    // every heartbeat has been sent.
    until(() -> !heartbeats().isEmpty() && events(heartbeats().get(heartbeats().size() - 1)).contains("CwsSessionEndEvent"));
    // One heartbeat must carry both the error event and its message text.
    assertTrue(heartbeats().stream().anyMatch(h -> events(h).contains("CwsErrorEvent") && events(h).contains("Decoder failed")));
  }

  @Test
  public void reportersNeedTheirSwitchAndANonBlankKey() {
    // Both switches are on, but the Conviva key is a single space and the Youbora account code is
    // empty.
    int blankKeys = play("isConvivaEnabled", true, "convivaOptions", map("convivaCustomerKey", " ", "convivaGatewayURL", server.httpsBaseUrl()),
        "enableYoubora", true, "youboraOptions", map("accountCode", ""));
    // The keys are valid here, but both switches are off.
    int switchedOff = play("isConvivaEnabled", false, "convivaOptions", map("convivaCustomerKey", "stub-key", "convivaGatewayURL", server.httpsBaseUrl()),
        "enableYoubora", false, "youboraOptions", map("accountCode", "stub-account"));
    for (int id : new int[] {blankKeys, switchedOff}) {
      // In either case no reporter is stored under the player's id.
      assertNull(QpNxgPlayerModule.Companion.getConvivaReporterList().get(id));
      assertNull(QpNxgPlayerModule.Companion.getYouboraReporterList().get(id));
      player.stop(id, new JsPromise());
    }
    // No Conviva traffic reached the stub server at all.
    assertTrue(heartbeats().isEmpty());
  }

  @Test
  public void youboraReportsThePlaybackWithTheOptionsOfTheConfig() {
    // Clearing the shadow log leaves youboraLog holding only this test's lines.
    ShadowLog.clear();
    // The config keys are renamed on the way to the plugin: userName becomes username, isOffline
    // becomes offline, parseHls becomes parseManifest, and each customDimensionN becomes
    // contentCustomDimensionN. The expected string shows the number 3.0 dropped from the CDN list,
    // the bitrate 2500000.7 cut to 2500000, and the metadata map turned into a Bundle.
    int id = play("enableYoubora", true, "youboraLoggerLevel", "debug",
        "youboraOptions", map("accountCode", "stub-account", "userName", "viewer-1", "isOffline", true, "parseHls", true,
            "smartswitchConfigCode", "ss-config", "parseCdnNodeList", Arrays.asList("Akamai", 3.0, "Cloudfront")),
        "youboraMediaOptions", map("contentTitle", "Media One", "contentBitrate", 2500000.7, "contentIsLive", false,
            "contentMetadata", map("genre", "test pattern")),
        "youboraCustomDimensionsOptions", map("customDimension1", "dim-one", "customDimension20", "dim-twenty"));
    // The test waits for the plugin's start log line, then passes the whole log as the assertion
    // message, so a mismatch prints it.
    until(() -> youboraLog().contains("start with options"));
    assertTrue(youboraLog(), youboraLog().contains("start with options {accountCode=stub-account, username=viewer-1, "
        + "smartSwitchConfigCode=ss-config, offline=true, enabled=false, httpSecure=false, parseManifest=true, parseCdnNode=false, "
        + "autoDetectBackground=false, forceInit=false, parseCdnNodeList=[Akamai, Cloudfront], contentTitle=Media One, "
        + "contentBitrate=2500000, contentIsLive=false, contentIsLiveNoSeek=false, contentMetadata=Bundle[{genre=test pattern}], "
        + "contentCustomDimension1=dim-one, contentCustomDimension20=dim-twenty}"));
    player.stop(id, new JsPromise());
    // youboraLog joins lines with a newline, so this matches "fireStop" directly followed by
    // "Adapter removed".
    until(() -> youboraLog().contains("fireStop\nAdapter removed"));
  }

  @Test
  public void youboraOptionsAreReplacedByEachCallExceptTheMetadata() {
    QPNxgYouboraReporter reporter = new QPNxgYouboraReporter(map("accountCode", "a"), null, js.context, null);
    // Each configure call replaces the previous options of its kind. After the second media call,
    // the title is gone, contentIsLiveNoSeek is false and the duration is 6.0, yet contentMetadata
    // k=v from the first call stays. After the second dimension call, dimension 2 is gone and
    // dimension 3 is "e".
    reporter.configureYouboraMediaOptions(map("contentTitle", "t", "contentIsLiveNoSeek", true, "contentMetadata", map("k", "v")));
    reporter.configureCustomDimensionOptions(map("customDimension2", "d"));
    reporter.configureYouboraMediaOptions(map("contentDuration", 6.0));
    reporter.configureCustomDimensionOptions(map("customDimension3", "e"));
    Options options = options(reporter);
    assertNull(options.contentTitle);
    assertFalse(options.contentIsLiveNoSeek);
    assertEquals(6.0, options.contentDuration, 0);
    assertEquals("v", options.contentMetadata.getString("k"));
    assertNull(options.contentCustomDimension2);
    assertEquals("e", options.contentCustomDimension3);
  }

  /** Creates a player of the stub server's DASH media with these config keys, and plays it until STARTED (reporters made at LOADED). */
  private int play(Object... keys) {
    // Events left from an earlier play call, as when one test plays twice, would satisfy
    // awaitState at once, so they are cleared under the same lock the listener uses.
    synchronized (js.events) {
      js.events.clear();
    }
    // The caller's keys are appended after the base keys, and map puts each pair into a HashMap in
    // order, so a repeated key from the caller would replace the base value.
    List<Object> config = new java.util.ArrayList<>(Arrays.asList("mediaURL", server.baseUrl() + "/media/media-1/manifest.mpd",
        "mediaType", "DASH", "drmType", "NONE"));
    config.addAll(Arrays.asList(keys));
    JsPromise created = new JsPromise();
    player.createPlayer(map(config.toArray()), created);
    // The promise resolves with a Number, and its int value is the id used for every later call
    // and as the key into the reporter lists.
    int id = ((Number) created.await()).intValue();
    // The listener is attached before load, ahead of the state changes awaited next.
    player.attachListener(id, new JsPromise());
    player.load(id, new JsPromise());
    awaitState("LOADED");
    player.play(id, new JsPromise());
    awaitState("STARTED");
    return id;
  }

  private void awaitState(String state) {
    until(() -> {
      synchronized (js.events) {
        // Any stateChange event since the last clear counts, whichever player sent it.
        return js.events.stream().anyMatch(e -> e[0].equals("stateChange") && state.equals(((ReadableMap) e[1]).getString("playbackState")));
      }
    });
  }

  /** The Conviva heartbeats the stub server received, oldest first. */
  private List<JSONObject> heartbeats() {
    // The server records requests from its own threads, so the list is read under its lock.
    synchronized (server.requests) {
      return server.requests.stream().filter(r -> r.path().endsWith("/0/wsg")).map(r -> {
        try {
          return new JSONObject(r.body());
        } catch (JSONException e) {
          // A heartbeat body that is not JSON fails the test instead of being skipped.
          throw new AssertionError(e);
        }
      }).collect(Collectors.toList());
    }
  }

  private static String events(JSONObject heartbeat) {
    // The evs array is turned into text so callers can check event names and values with contains.
    return heartbeat.optJSONArray("evs").toString();
  }

  private static String youboraLog() {
    return ShadowLog.getLogsForTag("Youbora").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
  }

  /** The options the reporter gives its plugin. */
  private static Options options(QPNxgYouboraReporter reporter) {
    try {
      // The reporter's private youboraOptions field is read directly, and a missing field fails
      // the test as an AssertionError.
      Field field = QPNxgYouboraReporter.class.getDeclaredField("youboraOptions");
      field.setAccessible(true);
      return (Options) field.get(reporter);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
