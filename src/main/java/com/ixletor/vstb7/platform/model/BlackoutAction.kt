package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

/**
 * Wire names must match exactly; any other string fails parsing.
 */
enum class BlackoutAction {
  /** User is allowed to see the content. */
  @Json(name = "ALLOW")
  ALLOW,

  /** This blackout entry denies users to watch the content. */
  @Json(name = "DENY")
  DENY,

  /** This blackout entry allows the user to watch the content if purchased. */
  @Json(name = "ALLOW_WITH_UPGRADE")
  ALLOW_WITH_UPGRADE
}
