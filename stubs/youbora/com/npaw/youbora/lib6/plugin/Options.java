// Plain stand-in for Youbora lib6's Options, used because Youbora lib6 is served by no registry we reach.
package com.npaw.youbora.lib6.plugin;

import android.os.Bundle;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The settings the project gives the plugin; toString lists those that are set. */
public class Options {
  public String accountCode, username, userType, parseCdnNameHeader, networkIP, networkIsp, networkConnectionType;
  public String deviceCode, deviceModel, deviceBrand, deviceType, deviceOsName, deviceOsVersion, appName, appReleaseVersion;
  public String smartSwitchConfigCode, smartSwitchGroupCode, smartSwitchContractCode;
  public boolean offline, enabled, httpSecure, parseManifest, parseCdnNode, autoDetectBackground, forceInit;
  public ArrayList<String> parseCdnNodeList = new ArrayList<>();
  public String contentTitle, contentResource, program, contentTransactionCode, contentRendition, contentCdn, contentStreamingProtocol;
  public Double contentDuration, contentFps;
  public Long contentBitrate, contentThroughput;
  public Boolean contentIsLive;
  public boolean contentIsLiveNoSeek;
  public Bundle contentMetadata;
  public String contentCustomDimension1, contentCustomDimension2, contentCustomDimension3, contentCustomDimension4,
      contentCustomDimension5, contentCustomDimension6, contentCustomDimension7, contentCustomDimension8,
      contentCustomDimension9, contentCustomDimension10, contentCustomDimension11, contentCustomDimension12,
      contentCustomDimension13, contentCustomDimension14, contentCustomDimension15, contentCustomDimension16,
      contentCustomDimension17, contentCustomDimension18, contentCustomDimension19, contentCustomDimension20;

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("{");
    for (Field f : Options.class.getFields()) {
      try {
        Object v = f.get(this);
        if (v != null) s.append(s.length() > 1 ? ", " : "").append(f.getName()).append('=').append(v);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    return s.append('}').toString();
  }
}
