/*
 * Carries an error code and message as a throwable Error. componentErrorCode keeps only the low 16
 * bits, so 0x00020104 yields 0x0104, and internalError is always null.
 */
package com.ixletor.vstb7.player.internal.exo.error

import com.ixletor.vstb7.error.Error

/**
 *
 * Class instance to store internal error.
 *
 */
class ErrorfulException(override val errorCode: Int, override val message: String, override val contextDescription: String? = null):
    RuntimeException(), Error {
    override val internalError: Error? = null
    override val componentErrorCode: Int
        get() = errorCode and 0xFFFF
    override val errorMessage: String
        get() = message

    constructor(error: Error): this(error.errorCode, error.errorMessage)
}
