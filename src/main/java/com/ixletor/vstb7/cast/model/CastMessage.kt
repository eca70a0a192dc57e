/*
 * Holds one cast message: its name, type, origin and untyped payload.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CastMessage(val messageName: MessageName, val messageType: MessageType, val messageOrigin: MessageOrigin, val message: Any)
