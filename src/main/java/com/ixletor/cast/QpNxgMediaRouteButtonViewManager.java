/*
 * Supplies React Native with Cast media route buttons whose icon is tinted white and which hide
 * while no Cast devices are available. createViewInstance sets up each button, applies the current
 * Cast state, and then registers a listener with the shared Cast context to keep its visibility
 * current. The listener is stored per button so that onDropViewInstance can unregister it and the
 * shared context stops updating a dropped view.
 */
package com.ixletor.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.HashMap;
import java.util.Map;

public class QpNxgMediaRouteButtonViewManager extends SimpleViewManager<MediaRouteButton> {
  /**
   * The component name that JavaScript uses to find this view manager.
   */
  public static final String REACT_CLASS = "QpNxgMediaRouteBtnView";

  /**
   * Each button's cast state listener, removed from the shared Cast context when the button is dropped.
   */
  private final Map<MediaRouteButton, CastStateListener> mCastStateListeners = new HashMap<>();

  @Override
  public MediaRouteButton createViewInstance(ThemedReactContext context) {

    CastContext castContext = CastContext.getSharedInstance(context);

    final Drawable drawable;
    MediaRouteButton button = new MediaRouteButton(context);

    // set style of media router button
    drawable = getMediaRouteButtonDrawable(context);
    DrawableCompat.setTint(drawable, Color.WHITE);
    button.setRemoteIndicatorDrawable(drawable);
    // Connects the button to the Cast route selector, so tapping it opens the device picker.
    CastButtonFactory.setUpMediaRouteButton(context, button);
    // hide the CastButton when no devices are available
    updateButtonState(button, castContext.getCastState());

    // Each listener captures its own button, so a state change updates every live button
    // separately.
    CastStateListener castStateListener = new CastStateListener() {
      @Override
      public void onCastStateChanged(int castState) {
        updateButtonState(button, castState);
      }
    };
    castContext.addCastStateListener(castStateListener);
    // The button object itself is the map key; registration and this entry must stay paired for
    // the drop step to find the listener.
    mCastStateListeners.put(button, castStateListener);

    return button;
  }

  @Override
  public void onDropViewInstance(MediaRouteButton button) {
    super.onDropViewInstance(button);
    // A button that was never registered or was already dropped gives null here, so dropping it
    // twice does nothing.
    CastStateListener castStateListener = mCastStateListeners.remove(button);
    if (castStateListener != null) {
      CastContext.getSharedInstance(button.getContext()).removeCastStateListener(castStateListener);
    }
  }

  private void updateButtonState(MediaRouteButton button, int castState) {
    // Only the no-devices state hides the button; every other state, including connecting and
    // connected, leaves it visible.
    if (CastState.NO_DEVICES_AVAILABLE == castState) {
      button.setVisibility(View.GONE);
    } else {
      button.setVisibility(View.VISIBLE);
    }
  }

  public Drawable getMediaRouteButtonDrawable(Context context) {
    // Reads the external route icon from the MediaRouter theme's default button style, giving the
    // standard icon before it is tinted.
    TypedArray styledAttributes = new ContextThemeWrapper(
        context,
        R.style.Theme_MediaRouter
    ).obtainStyledAttributes(null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
    Drawable buttonDrawable = styledAttributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
    // The typed array is recycled right after the read; the drawable it returned is still used
    // afterward.
    styledAttributes.recycle();

    return buttonDrawable;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
