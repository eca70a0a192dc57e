/*
 * Checks, under Robolectric, that a JsHost exposes seven native modules and two view managers to
 * React Native, compared as lists so that both the names and their iteration order must match.
 */
package com.ixletor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainApplicationHandsThePackageToReactNative() {
    JsHost js = new JsHost();
    // The module names and view-manager names must match in this exact order, because each key set
    // is turned into a list before comparing.
    assertEquals(Arrays.asList("QpNxgPlayer", "QPNxgPlatformAuthorizer", "QPNxgContentAuthorizer",
        "QpNxgDownloadManager", "QPNxgBookmarkService", "QPNxgCastAuthorizer", "CastControl"), Arrays.asList(js.modules.keySet().toArray()));
    assertEquals(Arrays.asList("QpNxgPlaybackView", "QpNxgMediaRouteBtnView"), Arrays.asList(js.viewManagers.keySet().toArray()));
  }
}
