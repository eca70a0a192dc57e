/*
 * Names the kinds of message in the cast model; Moshi reads and writes each constant as the string
 * in its Json annotation rather than its Kotlin name.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

enum class MessageName {
  @Json(name = "userContext")
  USER_CONTEXT,
  @Json(name = "playbackAuthorisation")
  PLAYBACK_AUTHORISATION,
  @Json(name = "deviceRegistration")
  DEVICE_REGISTRATION,
  @Json(name = "error")
  ERROR,
  @Json(name = "custom")
  CUSTOM,
  @Json(name = "adCuePoints")
  AD_CUE_POINTS,
  @Json(name = "adBreaks")
  AD_BREAKS,
  @Json(name = "adBreakStart")
  AD_BREAK_START,
  @Json(name = "adBreakEnd")
  AD_BREAK_END,
  @Json(name = "adStart")
  AD_START,
  @Json(name = "adProgressUpdate")
  AD_PROGRESS_UPDATE,
  @Json(name = "adEnd")
  AD_END,
  @Json(name = "adError")
  AD_ERROR,
  @Json(name = "streamTimelineEvent")
  STREAM_TIMELINE_EVENT,
}
