package com.ixletor;

import android.util.ArrayMap;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixletor.vstb7.async.Callback;
import com.ixletor.vstb7.error.Error;
import com.ixletor.vstb7.platform.PlatformAuthConfig;
import com.ixletor.vstb7.platform.PlatformAuthorizer;
import com.ixletor.vstb7.platform.UserAuthorizationData;
import com.ixletor.vstb7.platform.UserAuthorizationDelegate;
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the Native Module for the {@link PlatformAuthorizer} class. It exposes APIs of {@link PlatformAuthorizer} to the JS layer
 * <p></p>
 * It also implements {@link UserAuthorizationDelegate} so it can forward calls and responses to and from the JS layer.
 * <p></p>
 * This means this module owns an instance of {@link PlatformAuthorizer}.
 */
public class QPNxgPlatformAuthorizerModule extends ReactContextBaseJavaModule implements UserAuthorizationDelegate {

    // region Constants ====================================================================================================================================================================================================

    private static final String MODULE_NAME = "QPNxgPlatformAuthorizer";

    /**
     * Event name the JS layer listens for. Its payload carries the callback ID that JS must pass
     * back to completeUserAuthTokenFetch.
     */
    private static final String PLATFORM_AUTH_EVENT_NAME_FETCH_USER_AUTH_TOKEN = "fetchUserAuthorizationToken";

    // endregion

    // region Private Members ==============================================================================================================================================================================================

    /**
     * A reference to the {@link ReactApplicationContext}
     */
    private final ReactApplicationContext reactContext;

    /** A map connecting callback IDs and pending UserAuthFetch Callbacks. */
    private final ArrayMap<Integer, Callback<UserAuthorizationData, Error>> pendingUserAuthCallbacks;

    // endregion

    // region Constructor ==================================================================================================================================================================================================

    /**
     * Main constructor that takes the current {@link ReactApplicationContext} reference.
     *
     * @param reactContext The current context for this app instance.
     */
    public QPNxgPlatformAuthorizerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        this.pendingUserAuthCallbacks = new ArrayMap<>();
    }

    // endregion

    // region React methods ================================================================================================================================================================================================

    /**
     * Creates a {@link PlatformAuthorizer} instance if not already created.
     *
     * @param config Json object representing a {@link PlatformAuthConfig }
     * @param p Interface to send back response to JS
     */
    @ReactMethod
    public void initWithConfig(ReadableMap config, Promise p) {
        Log.v(MODULE_NAME, "setConfig");
        PlatformAuthConfig authConfig = ConversionUtils.platformAuthConfigFrom(config);

        // The second config field is printed as a mask. Only the id and the token endpoint appear
        // in the log.
        Log.v(MODULE_NAME, String.format("config = %s, %s, %s", authConfig.getId(), "***", authConfig.getTokenEndPoint()));

        // Only one shared PlatformAuthorizer is used. A second call while an instance exists
        // rejects the promise rather than replacing the existing configuration.
        if (PlatformAuthorizer.Companion.getInstance() == null) {
            // This module is registered as the user authorization delegate, so token requests from
            // the authorizer arrive in fetchUserAuthorizationToken.
            new PlatformAuthorizer.Builder()
                    .withConfig(authConfig)
                    .userAuthorizationDelegate(this)
                    .build(reactContext.getApplicationContext());
            p.resolve(null);
        } else {
            p.reject(new IllegalStateException("platformAuthorizer already configured"));
        }
    }

    /**
     * Checks if we already have a {@link PlatformAuthorizer} instance created
     *
     * @param p Interface to send back response to JS
     */
    @ReactMethod
    public void isConfigured(Promise p) {
        boolean isConfigured = PlatformAuthorizer.Companion.getInstance() != null;
        Log.i(MODULE_NAME, "configured? " + isConfigured);
        p.resolve(isConfigured);
    }

    /**
     * Disposes the {@link PlatformAuthorizer} instance, if any
     *
     * @param p Interface to send back response to JS
     */
    @ReactMethod
    public void dispose(Promise p) {
        PlatformAuthorizer authorizer = PlatformAuthorizer.Companion.getInstance();

        // The promise resolves even when nothing is configured, so calling dispose more than once
        // is not an error.
        if (authorizer != null) {
            Log.v(MODULE_NAME, "clearConfig");
            authorizer.dispose();
        }

        p.resolve(null);
    }

    @ReactMethod
    public void ensureAuthorization(Promise p) {
        Log.v(MODULE_NAME, "ensurAuthorization");
        PlatformAuthorizer authorizer = PlatformAuthorizer.Companion.getInstance();

        // Rejects until initWithConfig has built an instance.
        if (authorizer == null) {
            p.reject(new IllegalStateException("PlatformAuthorizer not configured"));
        } else {
            Log.v(MODULE_NAME, "ensurAuthorization: invoked");
            authorizer.ensureAuthorization(new Callback<AuthorizationData, Error>() {
                @Override
                public void complete(@Nullable AuthorizationData authorizationData, @Nullable Error error) {
                    if (authorizationData != null) {
                        p.resolve(ConversionUtils.toPlatformAuthTokenJS(authorizationData));
                        Log.i(MODULE_NAME, "fetch success:" + authorizationData);
                    } else {
                        Log.i(MODULE_NAME, "fetch failed with error: " + error);
                        p.reject("-1", ConversionUtils.toErrorJS(error));
                    }
                }
            });
        }
    }

    @ReactMethod
    public void completeUserAuthTokenFetch(int callbackID, String userAuth, @Nullable ReadableMap error, Promise p) {
        Log.v(MODULE_NAME, String.format("completeUserAuthTokenFetch callbackID?: %d userAuth?: %s, error: %s",
                callbackID, (userAuth != null), (ConversionUtils.errorObjectFrom(error) != null)));
        Callback<UserAuthorizationData, Error> callback;
        // The map is also written by fetchUserAuthorizationToken under the same lock.
        synchronized (this) {
            callback = pendingUserAuthCallbacks.remove(callbackID);
        }
        if (callback != null) {
            if (callback != null) {
                // The user auth string is wrapped unless it is null (the JS error path). The error
                // map from JS, if any, is converted and passed alongside it.
                callback.complete(userAuth != null ? new UserAuthorizationData(userAuth) : null,
                        ConversionUtils.errorObjectFrom(error));

                synchronized (this) {
                    pendingUserAuthCallbacks.remove(callbackID);
                }
                Log.i(MODULE_NAME, "cleared pending callback");
            } else {
                Log.w(MODULE_NAME, String.format("callback with ID: %d already disposed", callbackID));
            }
        } else {
            // An unknown or already completed ID is only logged. The JS promise still resolves.
            Log.w(MODULE_NAME, "no callback found for ID: " + callbackID);
        }
        p.resolve(null);

        // Purges entries whose callback value is null after each completion.
        cleanupDisposedCallbacks();
    }

    // endregion

    // region UserAuthorizationDelegate implementation  ====================================================================================================================================================================

    @Override
    public void fetchUserAuthorizationToken(Callback<UserAuthorizationData, Error> callback) {
        Log.v(MODULE_NAME, "===fetchUserAuthorizationToken===");
        // The ID is returned to native code by JS through completeUserAuthTokenFetch.
        int newCallbackID = 0; // if none are set, we'll use default value 0

        synchronized (this) {
            // if callbacks are set, use one higher than the highest key in the map
            if (pendingUserAuthCallbacks.size() != 0) {
                // ArrayMap orders keys by hash, and an Integer hashes to its own value, so the
                // last key is the highest. For example, pending IDs 0 and 3 give 4. Once the map
                // empties, the next ID is 0 again, so IDs are reused.
                newCallbackID = pendingUserAuthCallbacks.keyAt(pendingUserAuthCallbacks.size() - 1) + 1;
            }

            pendingUserAuthCallbacks.put(newCallbackID, callback);

            // A size above one means JS is serving several token requests at once. Each request is
            // matched by its own ID.
            if (pendingUserAuthCallbacks.size() > 1) {
                Log.w(MODULE_NAME, "Current Parallel UserAuth Token fetch: " + pendingUserAuthCallbacks.size());
            }
            // trigger event in JS layer for NXG to fulfill the request
            sendEvent(reactContext, PLATFORM_AUTH_EVENT_NAME_FETCH_USER_AUTH_TOKEN, ConversionUtils.toUserAuthCallbackParams(newCallbackID));
        }
    }

    /**
     * Helper method to clean up any disposed/no longer used callbacks from our array.
     */
    private void cleanupDisposedCallbacks() {
        Log.i(MODULE_NAME, "cleanupDisposedCallbacks");
        // Keys are collected first and removed afterwards, because removing from the map during
        // entry-set iteration would break the iterator.
        ArrayList<Integer> removeList = new ArrayList<Integer>();

        // review existing keys for disposed callbacks
        Iterator<Map.Entry<Integer, Callback<UserAuthorizationData, Error>>> iter = pendingUserAuthCallbacks.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<Integer, Callback<UserAuthorizationData, Error>> entry =
                    iter.next();

            if (entry.getValue() == null) {
                removeList.add(entry.getKey());
            }
        }

        // actual removal
        synchronized (this) {
            for (int key : removeList) {
                pendingUserAuthCallbacks.remove(key);
            }
        }
    }
    // endregion

    // region Helpers  =====================================================================================================================================================================================================

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        Log.v(MODULE_NAME, "sendEvent: " + eventName);
        // Delivered to every JS listener subscribed to this event name on the device event
        // emitter.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // endregion
}
