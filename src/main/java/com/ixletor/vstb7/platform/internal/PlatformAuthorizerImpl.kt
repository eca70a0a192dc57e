/*
 * Gets and caches an OAuth access token for this client and keeps it as JSON in a key-value store.
 * It records the save time on the elapsed-realtime clock, which counts since boot. Both
 * ensureAuthorization variants return the stored token while its remaining lifetime exceeds a
 * guard margin. Otherwise they call the OAuth service, save the result and start a background loop
 * that renews the token before it expires. When the app goes to the background the stored token is
 * replaced by EMPTY. dispose cancels the coroutine scope and, for the registered instance,
 * unregisters the lifecycle callback.
 */
package com.ixletor.vstb7.platform.internal

import android.os.SystemClock

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.internal.OAuthServiceImpl
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.squareup.moshi.JsonAdapter

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

/**
 * context is passed only to keyValueStoreFor, so its expected type depends on the factory. The
 * JSON adapters default to the module-level instances at the end of the file.
 */
internal class PlatformAuthorizerImpl constructor(
    private val context: Any?,
    override val platformAuthConfig: PlatformAuthConfig,
    override val userAuthorizationDelegate: UserAuthorizationDelegate,
    override val oAuthService: OAuthService = OAuthServiceImpl(platformAuthConfig.tokenEndPoint),
    private val foundationFactory: FoundationFactory = FoundationFactory.defaultPlatformFactory(),
    private val authDataJsonAdapter: JsonAdapter<AuthorizationData> =
        authDataAdapter,
    private val userAuthDataJsonAdapter: JsonAdapter<UserAuthorizationData> =
        userAuthDataAdapter,
) : PlatformAuthorizer, CoroutineScopeContainer {

    companion object {
        private const val PLATFORM_SERVICE_STORE_NAME = "com.ixletor.vstb7platform_auth"
        private const val PLATFORM_SERVICE_STORE_ACCESS_TOKEN = "com.ixletor.vstb7platform_auth_token"

        // Share of the token lifetime kept as refresh margin, in percent
        private const val EXPIRY_GUARD_PERCENT: Float = 5.0f
    }

    /**
     * At most one refresh job is kept; a new schedule cancels and replaces it under the instance
     * lock.
     */
    private var accessTokenRefreshJob: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later refresh jobs can
     * still launch until dispose cancels it.
     */
    override val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val platformAuthKeyValueStore: KeyValueStore = foundationFactory
        .keyValueStoreFor(PLATFORM_SERVICE_STORE_NAME, context)

    /**
     * -1 means nothing was saved by this object, so isNewAccessTokenRequired asks for a new token
     * even when the store still holds one from an earlier process.
     */
    private var accessTokenLasUpdateRealTime: Long = -1L

    /**
     * Reads the store on every access; an empty string maps to EMPTY, and a JSON value the adapter
     * parses to null fails requireNotNull with IllegalArgumentException.
     */
    private val authorizationData
        get() = platformAuthKeyValueStore.getString(PLATFORM_SERVICE_STORE_ACCESS_TOKEN, "")
            .takeIf { it.isNotEmpty() }
            ?.let { requireNotNull(authDataJsonAdapter.fromJson(it)) }
            ?: AuthorizationData.EMPTY

    /**
     * Returns null when the cached token is used, otherwise the Call from authorize, through which
     * the request can be handled.
     */
    override fun ensureAuthorization(callback: Callback<AuthorizationData, Error>): Call<*, *>? {
        return if (!isNewAccessTokenRequired()) {
            callback.complete(authorizationData, null)
            null
        } else oAuthService.authorize(platformAuthConfig.id, platformAuthConfig.secret) { data, error ->
            if (data != null) {
                saveAuthorizationData(data)
                // The interval is the lifetime minus the percentOf margin cut to whole seconds,
                // then turned into milliseconds; a 3600 s lifetime with a 180 s margin gives
                // 3,420,000 ms.
                this.scheduleAuthTokenRefresh(
                    TimeUnit.SECONDS.toMillis(
                        (data.tokenExpiresInSeconds
                                - EXPIRY_GUARD_PERCENT.percentOf(data.tokenExpiresInSeconds).toLong())
                    )
                )
                callback.complete(data, null)
            } else error?.let { callback.complete(null, it) }
        }
    }

    override suspend fun ensureAuthorization(): Result<AuthorizationData, Error> {
        logger.trace { "ensureAuthorization called" }
        return if (!isNewAccessTokenRequired()) {
            logger.trace { "from_cache" }
            Result.Success(authorizationData)
        } else oAuthService
            .authorize(platformAuthConfig.id, platformAuthConfig.secret).let {
                // This return leaves ensureAuthorization directly with the mapped Result, not just
                // the let block.
                return when (it) {
                    is Result.Success -> {
                        saveAuthorizationData(it.value)
                        this.scheduleAuthTokenRefresh(
                            TimeUnit.SECONDS.toMillis(
                                (it.value.tokenExpiresInSeconds
                                        - EXPIRY_GUARD_PERCENT.percentOf(it.value.tokenExpiresInSeconds).toLong())
                            )
                        )
                        Result.Success(it.value)
                    }
                    is Result.Failure<Error> -> Result.Failure(it.value)
                }
            }
    }

    /**
     * The lock stops two concurrent authorizations from each leaving a live refresh loop.
     */
    private fun scheduleAuthTokenRefresh(refreshIntervalMillis: Long) {
        synchronized(this) {
            accessTokenRefreshJob?.cancel()
            accessTokenRefreshJob = coroutineScope.launch {
                logger.trace { "scheduled_token_refresh $refreshIntervalMillis" }

                // The flow is cold; its loop only runs once collect starts it below, inside this
                // job.
                val authorizationData = flow {
                    delay(refreshIntervalMillis)
                    // The loop only ends when the job or the scope is cancelled. A success waits a
                    // full interval. A failure emits nothing and retries after 100 ms, a wait
                    // doubled by each further failure in a row up to the interval, until it
                    // succeeds.
                    var waitOnFailureMs = AUTH_REFRESH_WAIT_ON_FAILURE_MS
                    while (true) {
                        logger.trace { "refresh_authorization: ${SystemClock.elapsedRealtime()}" }

                        when (val authResult = oAuthService.authorize(
                            platformAuthConfig.id,
                            platformAuthConfig.secret
                        )) {
                            is Result.Success -> {
                                // Resetting means the next run of failures starts again from 100
                                // ms.
                                waitOnFailureMs = AUTH_REFRESH_WAIT_ON_FAILURE_MS
                                emit(authResult.value)
                                delay(refreshIntervalMillis)
                            }
                            is Result.Failure<Error> -> {
                                // Log the error and do not emit any value
                                logger.info { "refresh_auth_failed: ${authResult.value}" }
                                delay(waitOnFailureMs)
                                // With a 3,420,000 ms interval the failure waits run 100, 200,
                                // 400, 800 ms and so on until they hit the cap. An interval under
                                // 100 ms caps the wait to that interval.
                                waitOnFailureMs = (waitOnFailureMs * 2).coerceAtMost(refreshIntervalMillis)
                            }
                        }
                    }
                }

                authorizationData
                    .collect {
                        logger.trace { "collect_refresh_authorization: $it}" }
                        // Each saved refresh resets the timestamp, so isNewAccessTokenRequired
                        // measures age from the latest renewal.
                        saveAuthorizationData(it)
                    }
            }
        }
    }

    /**
     * Stamps the time before writing, so the age check counts from this save, including when EMPTY
     * is written.
     */
    internal fun saveAuthorizationData(authorizationData: AuthorizationData) {
        accessTokenLasUpdateRealTime = SystemClock.elapsedRealtime()

        logger.trace { "accessTokenSaveRealTime = $accessTokenLasUpdateRealTime" }

        platformAuthKeyValueStore.putString(
            PLATFORM_SERVICE_STORE_ACCESS_TOKEN,
            authDataJsonAdapter.toJson(authorizationData),
        )
    }

    /**
     * A cancelled scope also stops the refresh loop. A coroutine launched in it later is cancelled
     * at once, so no further refresh runs.
     */
    override fun dispose() {
        coroutineScope.cancel("PlatformCore Disposed")
        if (this == PlatformAuthorizer.internalInstance) {
            PlatformAuthorizer.internalInstance = null
            AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
        }
        logger.trace { "PlatformCore is disposed" }
    }

    /**
     * Stores EMPTY in place of the token. Whether the next ensureAuthorization fetches again then
     * rests on the EMPTY comparison in isNewAccessTokenRequired.
     */
    fun disposeAuthToken() {
        this.saveAuthorizationData(AuthorizationData.EMPTY)
        logger.trace { "AuthorizationData = ${this.authorizationData}" }
    }

    /**
     * Example: a 3600 s lifetime saved 3500 s ago leaves 100 s. With a 180 s margin, 100 <= 180,
     * so a new token is required. Elapsed time is truncated to whole seconds before the
     * comparison.
     */
    private fun isNewAccessTokenRequired(): Boolean {
        if (accessTokenLasUpdateRealTime == -1L || authorizationData == AuthorizationData.EMPTY) {
            return true
        }

        logger.trace { "accessTokenLasUpdateRealTime = $accessTokenLasUpdateRealTime " }
        val secondsSinceAccessTokenUpdated =
            TimeUnit.MILLISECONDS.toSeconds(
                SystemClock.elapsedRealtime() - accessTokenLasUpdateRealTime
            ).toInt()

        val expiryGuardDelta =
            EXPIRY_GUARD_PERCENT.percentOf(
                authorizationData.tokenExpiresInSeconds
            ).toInt()

        val remainingTimeSeconds =
            authorizationData.tokenExpiresInSeconds - secondsSinceAccessTokenUpdated

        logger.trace { "expiryGuardDelta: $expiryGuardDelta, remainingTimeSeconds: $remainingTimeSeconds" }

        val shouldRevoke = remainingTimeSeconds <= expiryGuardDelta
        logger.trace { "isNewAccessTokenRequired? $shouldRevoke" }
        // Acquire a new access token once EXPIRY_GUARD_PERCENT% of the access token lifecycle is left
        return shouldRevoke
    }

    /**
     * The background handler acts on PlatformAuthorizer.instance, which need not be the object
     * that registered the callback.
     */
    private var appLifecycleEventCallback: AppLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppBackground() {
            logger.info { "PlatformCoreAppLifeCycleInterface: onAppBackground" }
            val platformAuthorizer = PlatformAuthorizer.instance

            if (platformAuthorizer != null && platformAuthorizer is PlatformAuthorizerImpl) {
                platformAuthorizer.disposeAuthToken()
            }
        }

        override fun onAppForeground() {
            logger.info { "PlatformCoreAppLifeCycleInterface: onAppForeground" }
        }
    }

    /**
     * This init must stay below the appLifecycleEventCallback property, since initializers run in
     * order and an earlier block would register before the callback is set.
     */
    init {
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
    }
}

/**
 * Pause in milliseconds before retrying an authorization refresh that failed for the first time.
 */
private const val AUTH_REFRESH_WAIT_ON_FAILURE_MS = 100L

/**
 * Built once from the shared moshi instance and used as the constructor's default adapters.
 */
private val authDataAdapter: JsonAdapter<AuthorizationData> = moshi.adapter(AuthorizationData::class.java)

private val userAuthDataAdapter: JsonAdapter<UserAuthorizationData> = moshi.adapter(UserAuthorizationData::class.java)
