/*
 * Authorizes playback and refreshes licenses only after the device is registered. Each call goes
 * through withDeviceRegistration, which gets a registration token and signs the request with an
 * HS256 algorithm keyed by the token's jwaSecret. A successful token is cached until
 * invalidateDeviceToken clears it. A failure is never cached, so the next call retries. Callers
 * that find no token while a registration is running share its Deferred, which runs in this
 * class's own IO scope.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorCodes.ERROR_CATEGORY_MASK_VALIDATION
import com.ixletor.vstb7.error.UNKNOWN_ERROR
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.jwt.HMACAlgorithm
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** Lifetime of the signed X-Device-Id token sent with each request. */
private const val DEVICE_JWS_EXPIRY_SECONDS = 300L

/**
 * Registers the device once (the token is kept in memory until invalidated; failures are not
 * kept) and signs each authorization with the registration secret.
 */
internal class ContentAuthorizerImpl(
    private val clientRegistrationService: ClientRegistrationService,
    private val contentAuthorizationService: ContentAuthorizationService,
    private val platformClient: PlatformClient,
    private val platformProxyClient: PlatformClient?
) : ContentAuthorizer, CoroutineScopeContainer {

    /**
     * SupervisorJob keeps one failed registration from cancelling the scope, so later
     * registrations can still start. The work runs here and not in the caller's scope, so a
     * cancelled caller does not stop it for the others.
     */
    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile because the registration coroutine writes it on an IO thread and
     * invalidateDeviceToken clears it without taking the lock.
     */
    @Volatile
    private var clientRegistrationToken: ClientRegistrationToken? = null

    /** The registration in flight, shared by every caller that arrives while it runs. */
    private var deferredEnsureTokenResult: Deferred<Result<ClientRegistrationToken, Error>>? = null

    override suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error> {
        // The lock makes three steps one atomic step: checking for a token, checking for a running
        // registration, and starting a new one.
        val deferred = synchronized(this) {
            clientRegistrationToken?.let {
                logger.trace(ReturningCachedTokenMessage)
                return Result.Success(it)
            }
            deferredEnsureTokenResult?.also { logger.trace(DeferredResultNonNullMessage) }
                ?: coroutineScope.async {
                    logger.trace(TriggerRegisterDeviceMessage)
                    try {
                        clientRegistrationService.registerClient(platformClient, platformProxyClient).also {
                            // Only a success is cached; a Failure is logged and still returned to
                            // every waiter.
                            if (it is Result.Success) clientRegistrationToken = it.value
                            else logger.warn(DeviceRegistrationFailureMessage(it))
                        }
                    } finally {
                        // The field is cleared after success, failure or exception alike. The next
                        // caller then either finds the cached token or starts a fresh
                        // registration.
                        synchronized(this@ContentAuthorizerImpl) { deferredEnsureTokenResult = null }
                    }
                }.also { deferredEnsureTokenResult = it }
        }
        // Awaited outside the lock so other callers are not blocked. If registerClient throws,
        // every caller awaiting this Deferred receives that exception.
        return deferred.await()
    }

    override suspend fun licenseRefresh(
        licenseRefreshRequest: LicenseRefreshRequest,
        headers: Map<String, String>?
    ): Result<LicenseRefreshResponse, Error> = withDeviceRegistration { token, algorithm ->
        // As in authorizePlayback, the registered device id (the X-Device-Id claim) replaces the client's.
        contentAuthorizationService.refreshLicense(
            licenseRefreshRequest.copy(deviceId = token.deviceID), headers, algorithm, DEVICE_JWS_EXPIRY_SECONDS
        )
    }

    override suspend fun authorizePlayback(
        platformAsset: PlatformAsset,
        headers: Map<String, String>?
    ): Result<ContentAuthorizationToken, Error> = withDeviceRegistration { token, algorithm ->
        val request = try {
            ContentAuthorizationRequest.Builder()
                .platformClient(platformClient)
                .apply { platformProxyClient?.let { platformProxyClient(it) } }
                .platformAsset(platformAsset)
                .deviceID(token.deviceID)
                .build()
        } catch (e: RuntimeException) {
            // build() refuses an empty contentID (IllegalStateException) and a missing
            // consumptionType or catalogType (IllegalArgumentException): the refusal is the failure.
            return@withDeviceRegistration Result.Failure(Error(ERROR_CATEGORY_MASK_VALIDATION or 0x107, e.message ?: UNKNOWN_ERROR))
        }
        contentAuthorizationService.authorize(request, headers, algorithm, DEVICE_JWS_EXPIRY_SECONDS)
    }

    /**
     * This does not cancel a registration in flight. If that registration succeeds, it stores its
     * token, so the cache can be filled again right after this call.
     */
    override fun invalidateDeviceToken() {
        clientRegistrationToken = null
    }

    /** Runs [block] with the registration token and an HS256 algorithm keyed by its secret. */
    private suspend inline fun <T> withDeviceRegistration(
        block: (ClientRegistrationToken, Algorithm) -> Result<T, Error>
    ): Result<T, Error> = when (val result = ensureDeviceRegistration()) {
        is Result.Success -> block(result.value, HMACAlgorithm(result.value.jwaSecret.toByteArray()))
        is Result.Failure -> Result.Failure(result.value)
    }
}
