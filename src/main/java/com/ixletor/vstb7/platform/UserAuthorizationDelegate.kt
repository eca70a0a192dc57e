package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * Supplies the user token sent as *"X-Authorization"* with every authorized platform call.
 * Exactly one of data and error is passed to the callback.
 */
interface UserAuthorizationDelegate {
    fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>)
}
