/*
 * Message outcome kinds, serialized by Moshi as their annotated lowercase strings.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.Json

enum class MessageType {
  @Json(name = "success")
  SUCCESS,
  @Json(name = "error")
  ERROR,
  @Json(name = "info")
  INFO,
}
