/*
 * Holds an access token that is read from and written to JSON.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserAuthorizationData(val accessToken: String)
