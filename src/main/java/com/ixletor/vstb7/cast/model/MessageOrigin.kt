/*
 * Side a message came from, serialized by Moshi as lowercase strings.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

enum class MessageOrigin {
  @Json(name = "sender")
  SENDER,
  @Json(name = "receiver")
  RECEIVER,
}
