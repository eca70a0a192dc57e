/*
 * Carries a user auth token plus two PlatformClient values; Moshi generates a JSON adapter for it
 * from the annotation.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationMessage(val userAuthToken: String,
                                     val platformClient: PlatformClient,
                                     val proxyPlatformClient: PlatformClient)
