package com.ixletor.vstb7.platform.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.process.SuspendablePipeline
import com.ixletor.vstb7.process.SuspendableStep

/**
 * Create [SuspendablePipeline] that takes [PlatformAsset] as input, and authorize it using [ContentAuthorizer]
 * to receive [ContentAuthorizationToken]. Then, create a [ComposablePlayer] from [ContentAuthorizationToken].
 */
fun platformAssetToPlayerPipeline(
    context: Any?,
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendablePipeline<PlatformAsset, Result<ComposablePlayer, Error>> {
    // Authorization runs first. Its Result, success or failure, is the input of the player step,
    // so a failed authorization never builds a player.
    return SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))
        .pipe(
            contentAuthTokenToPlayerStep(context)
        )
}

/**
 * Create [SuspendablePipeline] that takes [PlatformAsset] as input, and authorize it
 * using [ContentAuthorizer] to receive [ContentAuthorizationToken].
 */
fun contentAuthorizationPipeline(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendablePipeline<PlatformAsset, Result<ContentAuthorizationToken, Error>> =
    SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))

/**
 * Create [SuspendableStep] that takes [PlatformAsset] as input, and authorize it
 * using [ContentAuthorizer] to receive [ContentAuthorizationToken].
 */
fun platformAssetAuthorizeStep(authorizer: ContentAuthorizer, headers: Map<String, String>?) =
    object : SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
        override suspend fun process(input: PlatformAsset): Result<ContentAuthorizationToken, Error> {
            // The same headers map, possibly null, goes with every asset this step processes.
            return authorizer.authorizePlayback(input, headers)
        }
    }

/**
 * Create [SuspendableStep] that takes a [Result] of [ContentAuthorizationToken] as input, and convert it to [Result] [ComposablePlayer]
 */
fun contentAuthTokenToPlayerStep(context: Any?) =
    object : SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
        override suspend fun process(input: Result<ContentAuthorizationToken, Error>): Result<ComposablePlayer, Error> {
            // A Failure is rebuilt rather than returned because the success type changes. The
            // error value itself is carried over unchanged.
            return when (input) {
                is Result.Failure -> Result.Failure(input.value)
                is Result.Success -> {
                    // The player is built from the token's URL, media type, license URL and DRM
                    // type, using the context given when the step was created.
                    val player = input.value.toPlayer(context)
                    val composablePlayer = composablePlayerWith(player)

                    return Result.Success(composablePlayer)
                }
            }
        }
    }

/**
 * Convert [ContentAuthorizationToken] to [Player]
 * using [PlayerBuilder].
 */
private fun ContentAuthorizationToken.toPlayer(context: Any?): Player {
    return PlayerBuilder()
        .mediaURL(this.contentURL)
        .mediaType(this.mediaType.toPlayerMediaType())
        .drmLicenseURL(this.licenseURL)
        .drmScheme(this.drmType.toPlayerDRMType())
        .build(context)
}

/**
 * Convert platform [com.ixletor.vstb7.platform.model.MediaType] to player [MediaType]
 */
private fun com.ixletor.vstb7.platform.model.MediaType.toPlayerMediaType(): MediaType {
    // This when has no else branch, so adding a platform media type stops compilation until it is
    // mapped here.
    return when (this) {
        com.ixletor.vstb7.platform.model.MediaType.DASH -> MediaType.DASH
        com.ixletor.vstb7.platform.model.MediaType.HLS -> MediaType.HLS
        com.ixletor.vstb7.platform.model.MediaType.SMOOTH_STREAMING -> MediaType.SMOOTH_STREAMING
        // MP4 has no player counterpart, so it goes to OTHER.
        com.ixletor.vstb7.platform.model.MediaType.MP4 -> MediaType.OTHER
    }
}

/**
 * Convert [DrmType] to [DRMScheme]
 */
private fun DrmType.toPlayerDRMType(): DRMScheme {
    // This when has no else branch, so a new DrmType must be mapped here before the code compiles.
    return when (this) {
        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
        DrmType.NONE -> DRMScheme.NONE
        DrmType.PLAYREADY -> DRMScheme.PLAYREADY
    }
}

/**
 * Create [SuspendableStep] using [stepLambda]
 */
inline fun <Context, Input, Output> stepWith(
    context: Context,
    crossinline stepLambda: Context.(Input) -> Result<Output, Error>
): SuspendableStep<Input, Result<Output, Error>> =
    object : SuspendableStep<Input, Result<Output, Error>> {
        override suspend fun process(input: Input): Result<Output, Error> {
            // The lambda runs with context as its receiver. Its Result is returned as is, and it
            // is not a suspend function.
            return stepLambda(context, input)
        }
    }
