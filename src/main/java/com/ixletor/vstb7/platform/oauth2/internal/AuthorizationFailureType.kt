package com.ixletor.vstb7.platform.oauth2.internal

/**
 * Marks the OAuth "error" value of a failed token request (e.g. "access_denied").
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class AuthorizationFailureType
