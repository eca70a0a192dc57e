/*
 * Treats data as empty when it equals EMPTY or either its token or its type is an empty string.
 */
@file:JvmName("AuthorizationDataUtils")

package com.ixletor.vstb7.platform.oauth2.model

internal fun AuthorizationData.isEmpty() = (this == AuthorizationData.EMPTY ||
        accessToken.isEmpty() ||
        tokenType.isEmpty())
