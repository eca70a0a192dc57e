// The example host: does React Native's part for this package, and no more, under Robolectric with
// the app's MainApplication as the application. It creates the package's native modules and view
// managers through MainApplication's React Native host, then reads a calls file, one JSON object a
// line: {"module": "...", "method": "...", "args": [...]}, calls each @ReactMethod as the bridge
// does, waits for its promise (main looper pumped), and prints every result, rejection and event.
// A string argument "$event.NAME.key" (also inside maps and arrays) takes that key of the last event
// NAME; "$result.METHOD.key" (or "$result.METHOD") that of the last result of METHOD. A line
// {"on": "NAME", "module", "method", "args"} answers every later event NAME with that call, as a JS
// listener does; {"waitMs": N} lets N ms pass; {"waitFor": "NAME", "key": value, ...} waits for an
// event NAME with those values since the last call. A line {"view": "NAME", "tag": T, "props": {...},
// "width": W, "height": H} does what React Native's UI manager does for view T: the first one creates
// it through view manager NAME and adds it to the root view (in an activity's window), each one sets
// its props through their @ReactProp setters and lays it out at the size it gives; then the view's
// tree is printed. Run it with example/run.sh (README).
package example;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  private static final long TIMEOUT_MS = Long.getLong("example.timeoutMs", 30_000);

  public static void main(String[] args) {
    System.setProperty("example.calls", args[0]);
    org.junit.runner.Result result = new JUnitCore().run(ExampleHost.class);
    result.getFailures().forEach(f -> f.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Map<String, JSONObject> answers = new java.util.concurrent.ConcurrentHashMap<>();
  private final Map<String, Object> lastEvents = new HashMap<>();
  private final Map<String, Object> lastResults = new HashMap<>();
  private final List<Call> pending = new ArrayList<>();
  private final Map<String, ViewManager<?>> viewManagers = new HashMap<>();
  private final Map<Integer, View> views = new HashMap<>();
  private android.widget.FrameLayout rootView; // React Native's root view, in the activity's window
  private volatile String lastEventName;
  private final List<Object[]> events = new ArrayList<>(); // name, body; the last call line started at index mark
  private int mark;

  @Test
  public void run() throws Exception {
    // Host-only: the device's http.agent (Android's runtime sets it; the Conviva SDK sends it), the
    // stub server's HTTPS trusted (the Conviva SDK posts over HTTPS only), and the Youbora
    // stand-in's log (android.util.Log tag Youbora) printed.
    System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
    javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(stubserver.StubServer.tlsContext().getSocketFactory());
    org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(System.out, true) {
      @Override
      public void println(String line) {
        if (line.contains("/Youbora: ")) super.println(line);
      }
    };
    com.ixletor.JsHost.declareDecoders(); // Robolectric has no decoders: pass-through ones for the stub media
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    ReactInstanceManager manager =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    ReactApplicationContext context = (ReactApplicationContext) manager.getCurrentReactContext();
    // A device always has an ANDROID_ID (PlatformClient.Default's id); Robolectric leaves it unset.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0d1e3b4a67");
    context.addEventListener((name, body) -> {
      Object plain = plain(body);
      synchronized (this) {
        lastEvents.put(name, plain);
        lastEventName = name;
      JSONObject answer = answers.get(name);
      if (answer != null) {
        Call call = new Call(answer.optString("module") + "." + answer.optString("method"), answer.optString("method"));
        try {
          invoke(modules.get(answer.optString("module")), answer.optString("method"), answer.optJSONArray("args"), call);
        } catch (Exception e) {
          print("<- " + call.name + " threw " + e);
        }
      }
        events.add(new Object[] {name, plain});
      }
      print("event " + name + " " + json(plain));
    });
    // A device online has a validated network; Robolectric's is only connected (ExoPlayer's downloads wait for validated).
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
    for (ReactPackage reactPackage : manager.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
        print("module created: " + module.getName());
      }
      for (ViewManager<?> viewManager : reactPackage.createViewManagers(context)) {
        viewManagers.put(viewManager.getName(), viewManager);
        print("view manager created: " + viewManager.getName());
      }
    }
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("example.calls")));
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String next = i + 1 < lines.size() ? lines.get(i + 1) : "";
      JSONObject json = new JSONObject(line);
      if (json.has("on")) {
        answers.put(json.getString("on"), json);
        continue;
      }
      if (json.has("waitMs")) {
        print("-- waiting " + json.getLong("waitMs") + " ms");
        waitFor(() -> false, json.getLong("waitMs"));
        continue;
      }
      if (json.has("waitFor")) {
        // {"waitFor": "NAME", "key": value, ...}: waits for an event NAME with those values since the last call.
        String name = json.getString("waitFor");
        waitFor(() -> seen(json, name));
        print((seen(json, name) ? "waited for " : "timed out waiting for ") + name + " " + json);
        continue;
      }
      if (json.has("view")) {
        view(json, viewManagers.get(json.getString("view")), context);
        continue;
      }
      synchronized (this) {
        mark = events.size();
      }
      Call call = new Call(json.getString("module") + "." + json.getString("method"), json.getString("method"));
      print("-> " + call.name + " " + json.optJSONArray("args"));
      try {
        invoke(modules.get(json.getString("module")), json.getString("method"), json.optJSONArray("args"), call);
      } catch (Exception e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        print("<- " + call.name + " threw " + cause);
        continue;
      }
      if (!call.hasPromise) continue;
      lastEventName = null;
      // Waits for the promise, or for an event that the next line answers (a JS round trip).
      waitFor(() -> call.settled || (lastEventName != null && next.contains("$event." + lastEventName)));
      if (!call.settled) pending.add(call);
    }
    waitFor(() -> pending.stream().allMatch(c -> c.settled));
    pending.stream().filter(c -> !c.settled).forEach(c -> print("<- " + c.name + " did not settle"));
    print("done");
  }

  private synchronized boolean seen(JSONObject wanted, String name) {
    for (Object[] event : events.subList(mark, events.size())) {
      boolean matches = event[0].equals(name);
      for (Iterator<String> keys = wanted.keys(); matches && keys.hasNext(); ) {
        String key = keys.next();
        matches = key.equals("waitFor") || event[1] instanceof Map && String.valueOf(((Map<?, ?>) event[1]).get(key)).equals(String.valueOf(wanted.opt(key)));
      }
      if (matches) return true;
    }
    return false;
  }

  private void view(JSONObject json, ViewManager<?> manager, ReactApplicationContext context) throws Exception {
    int tag = json.getInt("tag");
    JSONObject props = json.optJSONObject("props");
    print("-> view " + json.getString("view") + " " + tag + " " + (props == null ? "{}" : props));
    View view = views.get(tag);
    try {
      if (view == null) {
        view = (View) manager.getClass().getMethod("createViewInstance", ThemedReactContext.class)
            .invoke(manager, new ThemedReactContext(context, context));
        views.put(tag, view);
        if (rootView == null) {
          rootView = new android.widget.FrameLayout(context);
          org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(rootView);
        }
        rootView.addView(view);
      }
      for (Iterator<String> keys = props == null ? java.util.Collections.emptyIterator() : props.keys(); keys.hasNext(); ) {
        String key = keys.next();
        for (Method setter : manager.getClass().getMethods()) {
          ReactProp prop = setter.getAnnotation(ReactProp.class);
          if (prop != null && prop.name().equals(key)) setter.invoke(manager, view, convert(props.get(key), setter.getParameterTypes()[1]));
        }
      }
    } catch (InvocationTargetException e) {
      print("<- view " + tag + " threw " + e.getCause());
      return;
    }
    if (json.has("width")) view.setLayoutParams(new android.widget.FrameLayout.LayoutParams(json.getInt("width"), json.getInt("height")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the layout pass of the next frame
    printTree(view, "<- ");
  }

  private static void printTree(View view, String indent) {
    String visibility = view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
    print(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + " " + visibility);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      printTree(((ViewGroup) view).getChildAt(i), indent.replace("<-", "  ") + "  ");
    }
  }

  private void invoke(NativeModule module, String methodName, JSONArray args, Call call) throws Exception {
    if (module == null) throw new IllegalArgumentException("no such module");
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = call;
          call.hasPromise = true;
        } else {
          values[i] = convert(args == null || args.isNull(i) ? null : args.get(i), types[i]);
        }
      }
      method.invoke(module, values);
      return;
    }
    throw new IllegalArgumentException("no @ReactMethod " + methodName);
  }

  @SuppressWarnings("unchecked")
  private Object convert(Object value, Class<?> type) throws Exception {
    if (value instanceof String && ((String) value).startsWith("$")) value = reference((String) value);
    if (type == ReadableMap.class) return value == null ? null : Arguments.makeNativeMap((Map<String, Object>) toJava(value));
    if (type == ReadableArray.class) return value == null ? null : Arguments.makeNativeArray((List<Object>) toJava(value));
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == long.class || type == Long.class) return ((Number) value).longValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == boolean.class || type == Boolean.class) return value;
    return value == null ? null : value.toString();
  }

  private synchronized Object reference(String ref) {
    String[] parts = ref.substring(1).split("\\.");
    Object value = ("event".equals(parts[0]) ? lastEvents : lastResults).get(parts[1]);
    for (int i = 2; i < parts.length && value instanceof Map; i++) value = ((Map<?, ?>) value).get(parts[i]);
    return value;
  }

  private Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
      return list;
    }
    if (json instanceof String && ((String) json).startsWith("$")) return reference((String) json);
    return json == JSONObject.NULL ? null : json;
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      Map<String, Object> map = new LinkedHashMap<>();
      ((ReadableMap) value).toHashMap().forEach((k, v) -> map.put(k, plain(v)));
      return map;
    }
    if (value instanceof ReadableArray) {
      List<Object> list = new ArrayList<>();
      ((ReadableArray) value).toArrayList().forEach(v -> list.add(plain(v)));
      return list;
    }
    return value;
  }

  private static String json(Object plain) {
    Object wrapped = JSONObject.wrap(plain);
    return wrapped == null ? String.valueOf(plain) : wrapped.toString();
  }

  private static synchronized void print(String line) {
    System.out.println(line);
    System.out.flush();
  }

  private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    waitFor(done, TIMEOUT_MS);
  }

  private static void waitFor(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the clock runs on as the thread sleeps
      Thread.sleep(10);
    }
  }

  /** The promise handed to a @ReactMethod: prints how it settles and keeps the result for references. */
  private class Call implements Promise {
    final String name;
    final String method;
    boolean hasPromise;
    volatile boolean settled;

    Call(String name, String method) {
      this.name = name;
      this.method = method;
    }

    @Override
    public void resolve(Object value) {
      Object plain = plain(value);
      synchronized (ExampleHost.this) {
        lastResults.put(method, plain);
      }
      settle("resolved " + json(plain));
    }

    @Override
    public void reject(Throwable throwable) {
      settle("rejected " + throwable);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
      settle("rejected " + code + " " + json(plain(userInfo)));
    }

    private void settle(String how) {
      if (settled) {
        print("<- " + name + " settled again: " + how);
        return;
      }
      settled = true;
      print("<- " + name + " " + how);
    }
  }
}
