// Plain stand-in for React Native's SimpleViewManager, used because React Native cannot run on this machine.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {}
