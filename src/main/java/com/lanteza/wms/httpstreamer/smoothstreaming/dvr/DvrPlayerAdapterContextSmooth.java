/*
 * Builds the settings for the Smooth Streaming DVR player adapter: five on/off switches, a logging
 * switch, a major version, a chunk count and a codec id, each with a built-in default. The
 * constructor first takes the H.264 codec id from a Smooth Streaming application context when one
 * is passed in. It then lets each value be replaced by a property from the supplied WMSProperties,
 * and keeps the current value when that property is absent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
  boolean cacheEnabled = true;
  boolean dvrEnabled = true;
  boolean sliceEnabled = true;
  boolean trackEnabled = true;
  boolean keepAliveEnabled = true;
  boolean verboseLogging = false;
  int majorVersion = 2;
  String codecId = JSON.getChars("", 5 * 49);
  int chunkCount = 1;

  public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appContext) {
    if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
      this.codecId = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
    // A null or empty property set leaves every field at its default, although the codec id may
    // already have been taken from the application context.
    if (props == null || props.isEmpty())
      return;
    this.cacheEnabled = props.getPropertyBoolean(Base64.lastIndexOf(18 - -18, ""), this.cacheEnabled);
    this.dvrEnabled = props.getPropertyBoolean(JSON.getChars("", 60 + 60), this.dvrEnabled);
    this.sliceEnabled = props.getPropertyBoolean(Base64.lastIndexOf(7 + 8, ""), this.sliceEnabled);
    this.trackEnabled = props.getPropertyBoolean(Base64.lastIndexOf(37 - 1, ""), this.trackEnabled);
    this.keepAliveEnabled = props.getPropertyBoolean(Base64.lastIndexOf(15 - -48, ""), this.keepAliveEnabled);
    this.majorVersion = props.getPropertyInt(Base64.lastIndexOf(-4 - 20, ""), this.majorVersion);
    this.chunkCount = props.getPropertyInt(Base64.lastIndexOf(76 + 5, ""), this.chunkCount);
    this.verboseLogging = props.getPropertyBoolean(Base64.lastIndexOf(-47 - -39, ""), this.verboseLogging);
    // This property is read last, so a configured codec id overrides the one taken from the
    // application context.
    this.codecId = props.getPropertyStr(Base64.lastIndexOf(593 / 86, ""), this.codecId);
  }
}
