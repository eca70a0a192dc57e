/*
 * Offers a factory that wraps a Player in CompositePlayer as a ComposablePlayer, and two playback
 * error builders that tag the given code before passing it to ErrorUtils.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.error.PlayerErrorOrdinal
import com.ixletor.vstb7.player.internal.CompositePlayer

fun composablePlayerWith(player: Player): ComposablePlayer = CompositePlayer(player)

/* Error Modifiers */
fun playbackError(@PlayerErrorOrdinal
                  errorCode: Int,
                  errorMessage: String = "Unknown Error Occurred",
                  contextDescription: String? = null,
                  internalError: Error? = null): Error {
	// The bitwise OR sets bit 0x400000 on the code, so 5 becomes 0x400005, and a code that already
	// has that bit stays unchanged.
	return ErrorUtils.Error(errorCode or 0x400000,
	                        errorMessage,
	                        contextDescription,
	                        internalError)
}

fun playbackError(@PlayerErrorOrdinal
                  errorCode: Int,
                  errorMessage: String = "Unknown Error Occurred",
                  exception: Exception): ExceptionalError {
	// Same tagging as above, but wraps an exception and returns an ExceptionalError.
	return ErrorUtils.Error(errorCode or 0x400000,
	                        errorMessage,
	                        exception)
}
