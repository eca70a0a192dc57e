/*
 * Lazy message supplier that formats a registration result into text only when invoked, so the
 * result's toString runs at that point.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.model.ClientRegistrationToken

internal class DeviceRegistrationFailureMessage(private val result: Result<ClientRegistrationToken, out Error>) : () -> String {
    override fun invoke() = "device_registration_failure: $result"
}
