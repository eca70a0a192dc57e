package com.ixletor

import com.ixletor.vstb7.platform.PlatformClient

/**
 * Class to capture content authorization parameters.
 *
 * @property clientRegistrationEndpointURL Quickplay client registration endpoint.
 * @property contentAuthEndpointURL Quickplay content authorization endpoint.
 * @property platformClient Platform client.
 */
class ContentAuthConfig(
    val clientRegistrationEndpointURL: String,
    val contentAuthEndpointURL: String,
    val platformClient: PlatformClient,
)
