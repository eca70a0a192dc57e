package com.ixletor;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;

/** Plays JS for tests: the package's modules made through MainApplication's React Native host, events, promises. */
public class JsHost {
  public final ReactApplicationContext context;
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  public final Map<String, ViewManager<?>> viewManagers = new LinkedHashMap<>();
  public final List<Object[]> events = new ArrayList<>();

  public JsHost() {
    ReactInstanceManager manager =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    context = (ReactApplicationContext) manager.getCurrentReactContext();
    // A device always has an ANDROID_ID (PlatformClient.Default's id); Robolectric leaves it unset.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0d1e3b4a67");
    context.addEventListener((name, body) -> {
      synchronized (events) {
        events.add(new Object[] {name, body});
      }
    });
    for (ReactPackage reactPackage : manager.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
      for (ViewManager<?> viewManager : reactPackage.createViewManagers(context)) viewManagers.put(viewManager.getName(), viewManager);
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    return (T) modules.get(name);
  }

  /** The body of the last event of that name, waiting for it if none came yet. */
  public Object lastEvent(String name) {
    Object[] found = new Object[1];
    waitFor(() -> {
      synchronized (events) {
        for (Object[] event : events) if (event[0].equals(name)) found[0] = event[1];
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Robolectric has no decoders: pass-through H.264 Main and AAC LC ones for the stub media, as the example host declares. */
  public static void declareDecoders() {
    String[] mimes = {"video/avc", "audio/mp4a-latm"};
    int[][] profileLevels = {{CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel31}, {CodecProfileLevel.AACObjectLC, 0}};
    for (int i = 0; i < mimes.length; i++) {
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, mimes[i]);
      CodecProfileLevel level = new CodecProfileLevel();
      level.profile = profileLevels[i][0];
      level.level = profileLevels[i][1];
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mimes[i]).setCapabilities(
          MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
              .setProfileLevels(new CodecProfileLevel[] {level})
              .setColorFormats(i == 0 ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null).build()).build());
      ShadowMediaCodec.addDecoder("test." + mimes[i], new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }
  }

  /** A JS object: map("key", value, ...); numbers become doubles as in React Native. */
  public static ReadableMap map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return Arguments.makeNativeMap(map);
  }

  /** The platform authorizer's config for the stub server's OAuth client, tokens from endpointURL. */
  public static ReadableMap platformConfig(String endpointURL, String clientSecret) {
    return map("clientID", "qp-client", "clientSecret", clientSecret, "endpointURL", endpointURL, "xClientID", "qp-x-client");
  }

  public static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits, the main looper's clock running on as the thread sleeps (ExoPlayer's and the SDK's timers). */
  public static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A promise as the bridge hands it: resolved value, or rejection (code and error map, or throwable). */
  public static class JsPromise implements Promise {
    public volatile boolean settled;
    public Object value;
    public String code;
    public WritableMap error;
    public Throwable throwable;

    @Override public void resolve(Object value) { this.value = value; settled = true; }
    @Override public void reject(Throwable throwable) { this.throwable = throwable; settled = true; }
    @Override public void reject(String code, WritableMap error) { this.code = code; this.error = error; settled = true; }

    /** Waits (main looper pumped) and returns the resolved value; fails on a rejection. */
    public Object await() {
      waitFor(() -> settled);
      if (code != null || throwable != null) throw new AssertionError("rejected " + code + " " + error + " " + throwable);
      return value;
    }

    /** Waits and returns the rejection's error map (or null for a thrown rejection); fails on a resolve. */
    public WritableMap awaitRejection() {
      waitFor(() -> settled);
      if (code == null && throwable == null) throw new AssertionError("resolved " + value);
      return error;
    }
  }
}
