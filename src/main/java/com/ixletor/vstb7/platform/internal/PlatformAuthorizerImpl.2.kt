package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Guard value used when judging access-token expiry.
 */
private const val ACCESS_TOKEN_EXPIRY_GUARD = 5.0f

/**
 * Pause in milliseconds before retrying an authorization refresh that failed.
 */
private const val AUTH_REFRESH_WAIT_ON_FAILURE_MS = 100L

private val moshi: Moshi = Moshi.Builder().build()

/**
 * Adapters are built once when the file loads and reused by every call here.
 */
private val authDataAdapter: JsonAdapter<AuthorizationData> = moshi.adapter(AuthorizationData::class.java)


private val userAuthDataAdapter: JsonAdapter<UserAuthorizationData> = moshi.adapter(UserAuthorizationData::class.java)
