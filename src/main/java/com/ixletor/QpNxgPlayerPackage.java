/*
 * Hands React Native the native modules and view managers this package supplies. Each call builds
 * new instances, and every native module is given the same application context passed in. Adding a
 * bridge module or component means adding it to one of these two lists.
 */
package com.ixletor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixletor.cast.QPNxgCastAuthorizerModule;
import com.ixletor.cast.QpNxgMediaRouteButtonViewManager;
import com.ixletor.playback.QpNxgPlaybackViewManager;
import com.ixletor.playback.QpNxgPlayerModule;
import com.ixletor.playback.offline.QpNxgDownloadMgrModule;

import java.util.Arrays;
import java.util.List;

/** Register all the {@link NativeModule} and {@link ViewManager} used by the Quickplay React Native package */
public class QpNxgPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list comes from Arrays.asList, so it has a fixed size and cannot have entries added
        // or removed later.
        return Arrays.<NativeModule>asList(
                new QpNxgPlayerModule(reactContext),
                new QPNxgPlatformAuthorizerModule(reactContext),
                new QPNxgContentAuthorizerModule(reactContext),
                new QpNxgDownloadMgrModule(reactContext),
                new QPNxgBookmarkServiceModule(reactContext),
                new QPNxgCastAuthorizerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // View managers take no context because they get a themed context later, when each view is
        // created.
        return Arrays.<ViewManager>asList(
                new QpNxgPlaybackViewManager(),
                new QpNxgMediaRouteButtonViewManager()
        );
    }

}
