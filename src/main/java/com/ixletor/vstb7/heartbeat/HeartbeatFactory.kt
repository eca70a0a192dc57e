package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.heartbeat.internal.HeartbeatManagerImpl
import com.ixletor.vstb7.heartbeat.internal.HeartbeatServiceImpl
import com.ixletor.vstb7.heartbeat.internal.StreamConcurrencyClient
import com.ixletor.vstb7.heartbeat.internal.getHttpClient
import com.ixletor.vstb7.heartbeat.internal.getLogger
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Factory class to produce different heartbeat related components.
 */
class HeartbeatFactory {
    companion object {

        /**
         * Creates a new instance of [HeartbeatManager] implementation.
         *
         * @param contentId Identifier of the content
         * @param platformAuthorizer [PlatformAuthorizer] to use for authenticating requests
         * @param deviceId Device identifier
         * @param heartbeatToken Initial heartbeat token to use for managing the content heartbeat
         * @param heartbeatConfiguration Configuration for controlling various heartbeat reporting options
         * @param player Player instance to perform Heartbeat reporting on
         * @param overflowMode Optional over flow mode for the heartbeat reporting
         * @param liveStartTime Optional live start start time value
         * @param liveEndTime Optional live end start time value
         * @param liveEventType Optional live event type
         * @param httpClient [HttpClient] to use for making network requests
         * @param headers Optional headers to use for making heartbeat service requests
         * @param logger [Logger] instance to use for reporting any logs
         */
        @JvmStatic
        fun createHeartbeatManager(contentId: String,
                                   deviceId: String,
                                   heartbeatToken: String,
                                   heartbeatConfiguration: HeartbeatConfiguration,
                                   platformAuthorizer: PlatformAuthorizer,
                                   player: ComposablePlayer,
                                   liveStartTime: String? = null,
                                   liveEndTime: String? = null,
                                   liveEventType: String? = null,
                                   overflowMode: OverflowMode? = null,
                                   httpClient: HttpClient = getHttpClient(),
                                   headers: Map<String, String>? = null,
                                   logger: Logger = getLogger()
                                   ): HeartbeatManager =
            HeartbeatManagerImpl(deviceId = deviceId,
                contentId = contentId,
                heartbeatToken = heartbeatToken,
                heartbeatConfiguration = heartbeatConfiguration,
                platformAuthorizer = platformAuthorizer,
                player = player,
                liveStartTime = liveStartTime,
                liveEndTime = liveEndTime,
                liveEventType = liveEventType,
                overflowMode = overflowMode,
                httpClient = httpClient,
                headers = headers,
                logger = logger)

        /**
         * Creates a service that posts heartbeats for a single content and device to
         * heartbeatEndPointUrl. The headers, when given, go with every request, together with the
         * heartbeat token header that is added on each call.
         */
        @JvmStatic
        fun createHeartbeatService(
            contentId: String,
            deviceId: String,
            heartbeatEndPointUrl: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = getHttpClient(),
            headers: Map<String, String>? = null,
            logger: Logger = getLogger()
        ): HeartbeatService =
            HeartbeatServiceImpl(
                contentId = contentId,
                deviceId = deviceId,
                heartbeatEndPointURL = heartbeatEndPointUrl,
                platformAuthorizer = platformAuthorizer,
                httpClient = httpClient,
                headers = headers,
                logger = logger
            )

        /**
         * The device identifier is passed on each putStream or deleteStream call rather than fixed
         * here, so one instance can serve several devices.
         */
        @JvmStatic
        fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = getHttpClient(),
            logger: Logger = getLogger()
        ): StreamConcurrencyService =
            StreamConcurrencyClient(
                streamConcurrencyEndPointURL = streamConcurrencyEndPointURL,
                platformAuthorizer = platformAuthorizer,
                httpClient = httpClient,
                logger = logger
            )
    }
}
