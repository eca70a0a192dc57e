/*
 * Sends string messages to a Cast receiver on a given namespace and reports outcomes through one
 * stored status handler. sendMessage stores the handler, then sends on the main dispatcher when
 * the session is connected, and reports a failed send status as a Failure. onMessageReceived
 * parses each incoming string as a CastMessage. It turns ERROR-typed messages into a Failure
 * carrying an Error built from map fields, and passes every other message through as a Success
 * with the raw string. Because the handler lives in a single field, each sendMessage call replaces
 * it, and incoming messages are only logged until the first call.
 */
package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.defaultCastLogger
import com.ixletor.vstb7.cast.model.CastMessage
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.cast.model.MessageType
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CastPlayerChannel(private val logger: Logger = defaultCastLogger) :
    Cast.MessageReceivedCallback {

    /**
     * Shared between the two methods: written by sendMessage and read by onMessageReceived, so
     * received messages go to whichever handler was set last.
     */
    private var messageStatusHandler: ((messageName: MessageName, result: Result<String, Error>) -> Unit)? =
        null

    /**
     * @see Cast.MessageReceivedCallback.onMessageReceived
     */
    override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
        logger.debug { "Message received: $message" }

        // With no handler yet, the message is only logged and not parsed.
        messageStatusHandler?.let { statusHandler ->
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(CastMessage::class.java)
            // Any missing key or wrong type in the parsing below throws, lands in the catch, and
            // leaves the handler uninvoked.
            try {
                adapter.fromJson(message)?.let { castMessage ->
                    val messageName = castMessage.messageName
                    val messageType = castMessage.messageType

                    if (MessageType.ERROR == messageType) {
                        // The payload is an untyped map, so Moshi yields JSON numbers as Double.
                        // That is why the codes are cast to Double and then truncated with toInt.
                        val error = castMessage.message as Map<*, *>
                        val errorCode = error["errorCode"] as Double
                        val errorMessage = error["errorMessage"] as String
                        // componentErrorCode is required; a value of 1001.0 yields "Component
                        // Error Code: 1001".
                        val contextDescription =
                            "Component Error Code: ${(error["componentErrorCode"] as Double).toInt()}"

                        // An error may carry a nested internal error, reported as the original error
                        if (error.containsKey("internalError")) {
                            val internalError = error["internalError"] as Map<*, *>
                            val internalErrorCode = internalError["errorCode"] as Double
                            val internalErrorMessage = internalError["errorMessage"] as String
                            val internalComponentErrorCode = internalError["componentErrorCode"] as Double

                            // Example: contextDescription "decoder" with componentErrorCode 7.0
                            // gives "decoder, Component Error Code: 7"; without contextDescription
                            // it is just "Component Error Code: 7".
                            val internalErrorContextDescription = if (internalError.containsKey("contextDescription")) {
                                "${internalError["contextDescription"] as String}, Component Error Code: ${internalComponentErrorCode.toInt()}"
                            } else {
                                "Component Error Code: ${internalComponentErrorCode.toInt()}"
                            }

                            val innerError = Error.create(
                                errorCode = internalErrorCode.toInt(),
                                errorMessage = internalErrorMessage,
                                contextDescription = internalErrorContextDescription
                            )

                            // The outer error wraps the inner one as internalError, so the handler
                            // receives both codes.
                            val castError = Error.create(
                                errorCode = errorCode.toInt(),
                                errorMessage = errorMessage,
                                contextDescription = contextDescription,
                                internalError = innerError
                            )
                            statusHandler.invoke(messageName, Result.Failure(castError))
                        } else {
                            val castError = Error.create(
                                errorCode = errorCode.toInt(),
                                errorMessage = errorMessage,
                                contextDescription = contextDescription
                            )
                            statusHandler.invoke(messageName, Result.Failure(castError))
                        }
                        // Leaves the let block so an error message is never also reported as a
                        // Success.
                        return@let
                    }

                    // The handler receives the original JSON string, not the parsed CastMessage,
                    // and must decode it again if it needs the fields.
                    statusHandler.invoke(
                        messageName,
                        Result.Success(message)
                    )
                }
            } catch (e: Exception) {
                // Malformed messages are swallowed after logging; the caller gets no callback for
                // them.
                logger.debug { e.message ?: "" }
            }

        }
    }

    /**
     * Sends a chromecast JsonObject to the receiver.
     *
     * @param coroutineScope the coroutineScope the message should belong to.
     * @param castSession the session used for sending the message.
     * @param message the json object string to send.
     * @param messageName the signature of the message on received callback.
     * @param namespace the CastNamespace string which should be quickPlay CastNamespace string.
     */
    fun sendMessage(
        coroutineScope: CoroutineScope,
        castSession: CastSession,
        message: String,
        messageName: MessageName,
        namespace: String,
        messageStatusHandler: (messageName: MessageName, result: Result<String, Error>) -> Unit
    ) {
        // Overwrites any earlier handler, so replies to an older request are reported to this
        // newer handler.
        this.messageStatusHandler = messageStatusHandler

        coroutineScope.launch(Dispatchers.Main) {
            // When the session is disconnected, nothing is sent and no callback fires.
            if (castSession.isConnected) {
                castSession
                    .sendMessage(namespace, message)
                    .setResultCallback { status ->
                        if (!status.isSuccess) {
                            logger.warn { "Sending message failed: ${status.statusMessage}(status code: ${status.statusCode})" }
                            val sdkError = Error.create(
                                errorCode = status.statusCode,
                                errorMessage = status.statusMessage ?: "sendMessage call failed",
                                contextDescription = messageName.name
                            )
                            // Uses the captured parameter rather than the field, so a send failure
                            // reaches this call's handler even if a later call has replaced the
                            // field.
                            messageStatusHandler(messageName, Result.Failure(sdkError))
                        }
                    }
            }
        }
    }

    companion object
}
