/*
 * Creates, prepares and releases ExoPlayer DownloadHelper instances for a download request, then
 * obtains its DRM license and picks the tracks to download. prepareHelperAsync releases any helper
 * cached under the request's media URL, builds a new one through prepareDownloadHelper, stores it
 * in downloadHelpers under that URL, and suspends until it has prepared. Callers then use
 * acquireLicense, which wraps the license handler's result in a Result, and
 * configureTrackSelection. configureTrackSelection clears every period's selections and then adds
 * a bitrate-capped video selection, followed by audio and text language selections. Bitrate
 * matching and stream logging read only the first period's mapped tracks.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.TrackGroupArray
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.player.internal.analytics.info.createDrmSessionManager
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private val ExoDownloadManagerAdapter.logger get() = downloadLogger

internal suspend fun ExoDownloadManagerAdapter.prepareDownloadHelper(
    context: Context,
    downloadRequest: DownloadRequest
): DownloadHelper {
    val uri = Uri.parse(downloadRequest.mediaURL)
    val drmSessionManager =
        createDrmSessionManager(
            downloadRequest.mediaURL,
            downloadRequest.drmScheme,
            downloadRequest.drmLicenseURL ?: "",
            downloadRequest.id,
            drmDelegate,
            this,
            logger
        )
    val mediaItem = MediaItem.fromUri(uri)
    // The helper is built on the main dispatcher through the adapter's scope and awaited here, but
    // it is not prepared yet; callers must still run awaitPrepare. DASH, SmoothStreaming and HLS
    // get default selector parameters, the renderers factory, the cache data source and the DRM
    // session manager, while OTHER uses the plain context-and-item overload.
    val downloadHelper = scope.async(Dispatchers.Main) {
        when (downloadRequest.mediaType) {
            MediaType.DASH,
            MediaType.SMOOTH_STREAMING,
            MediaType.HLS -> {
                DownloadHelper.forMediaItem(
                    mediaItem,
                    DownloadHelper.getDefaultTrackSelectorParameters(context),
                    renderersFactory,
                    cacheDataSourceFactory,
                    drmSessionManager
                )
            }
            MediaType.OTHER -> {
                DownloadHelper.forMediaItem(context, mediaItem)
            }
        }
    }.await()

    logger.trace {
        "prepared helper for ${downloadRequest.mediaURL}"
    }
    // Overwrites any earlier entry for the same URL without releasing it, which is why
    // prepareHelperAsync calls releaseDownloadHelper first.
    downloadHelpers[downloadRequest.mediaURL] = downloadHelper
    return downloadHelper
}

internal fun ExoDownloadManagerAdapter.releaseDownloadHelper(
    downloadRequest: DownloadRequest
) {
    // Does nothing when no helper is cached for this URL; otherwise the helper is released before
    // its map entry is dropped.
    downloadHelpers[downloadRequest.mediaURL]?.let {
        logger.trace {
            "disposing helper ${downloadRequest.mediaURL}"
        }
        it.release()
        downloadHelpers.remove(downloadRequest.mediaURL)
    }
}

internal fun ExoDownloadManagerAdapter.releaseHelperForRequest(
    downloadRequest: DownloadRequest
) {
    releaseDownloadHelper(downloadRequest)
}

internal suspend fun ExoDownloadManagerAdapter.prepareHelperAsync(
    context: Context,
    downloadRequest: DownloadRequest
): DownloadHelper {
    // Releasing before preparing frees the old helper for this URL before the map entry is
    // replaced; the body runs on IO while helper construction itself hops to Main.
    return withContext(Dispatchers.IO) {
        // release the helper first.
        releaseDownloadHelper(downloadRequest)

        // Prepare next one.
        prepareDownloadHelper(context, downloadRequest).awaitPrepare()
    }
}

/**
 * Turns the callback-based prepare into a suspension: onPrepared resumes with the helper,
 * onPrepareError rethrows the IOException to the caller, and cancelling the coroutine releases the
 * helper.
 */
@Throws(IOException::class)
internal suspend fun DownloadHelper.awaitPrepare(): DownloadHelper = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        release()
    }

    prepare(
        object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                continuation.resume(helper)
            }
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                continuation.resumeWithException(e)
            }
        }
    )
}

internal suspend fun ExoDownloadManagerAdapter.acquireLicense(
    downloadRequest: DownloadRequest,
    downloadHelper: DownloadHelper
): Result<ByteArray, Error> = withContext(Dispatchers.IO) {

    // The handler is chosen by media type and DRM scheme, so the same helper can be licensed
    // differently per scheme.
    val licenseHandler = licenseHandlerFactory.createLicenseHandler(
        downloadRequest.mediaType,
        downloadRequest.drmScheme
    )
    // Only DrmSessionException becomes a Failure with error code 8389125; any other exception
    // thrown by downloadLicense propagates out of this function.
    return@withContext try {
        Result.Success(licenseHandler.downloadLicense(downloadRequest, downloadHelper))
    } catch (error: DrmSession.DrmSessionException) {
        logger.trace { "license_failure" }
        Result.Failure(
            ErrorUtils.Error(
                8389125,
                "Unable to Obtain License for the Download Candidate",
                error
            )
        )
    }
}

/**
 * Order matters: existing selections on every period are cleared first so the default selection
 * made during preparation is not kept, then the video bitrate selection is added, then audio
 * languages, then text languages.
 */
internal fun ExoDownloadManagerAdapter.configureTrackSelection(context: Context, downloadRequest: DownloadRequest, downloadHelper: DownloadHelper) {
    logTrackInfo(downloadHelper)
    for (periodIndex in 0 until downloadHelper.periodCount) {
        downloadHelper.clearTrackSelections(periodIndex)
    }

    selectTracksForBitrate(context, downloadRequest, downloadHelper)
    addAudioLanguageSelection(downloadRequest, downloadHelper)
    addTextLanguageSelection(downloadRequest, downloadHelper)
}

/**
 * Caps the video bitrate near the preferred video variant (if one is set)
 * and adds the resulting track selection to every period.
 */
internal fun ExoDownloadManagerAdapter.selectTracksForBitrate(
    context: Context,
    downloadRequest: DownloadRequest,
    downloadHelper: DownloadHelper
) {
    val parameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
    val parametersBuilder = parameters.buildUpon()

    val preferredBitrate = downloadRequest.downloadStreamPreference.preferredVideoVariant.bitRate
    // A bitrate of -1 means no preferred variant, so no cap is set and the default parameters are
    // used unchanged.
    if (preferredBitrate != -1) {
        val maxBitrate = findPreferredBitrate(preferredBitrate, downloadHelper)
        logger.trace {
            "choosing max bitrate as $maxBitrate for preferred value $preferredBitrate"
        }
        // Adds 1024 to the matched track's bitrate so that track itself stays under the limit;
        // with a match at 1,500,000 the cap becomes 1,501,024.
        parametersBuilder.setMaxVideoBitrate(maxBitrate.plus(1024)) // fudge factor
    }

    // The same built parameters are applied to each period, even though the bitrate was matched
    // against period 0 only.
    for (periodIndex in 0 until downloadHelper.periodCount) {
        downloadHelper.addTrackSelection(
            periodIndex,
            parametersBuilder.build()
        )
    }
}

/**
 * Uses period 0 only and returns the closest bitrate from the first video renderer that has track
 * groups; renderers with no groups are skipped.
 */
internal fun ExoDownloadManagerAdapter.findPreferredBitrate(
    preferredBitrate: Int,
    downloadHelper: DownloadHelper
): Int {
    if (downloadHelper.periodCount > 0) {
        val mappedTrackInfo = downloadHelper.getMappedTrackInfo(0)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
            val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
            if (trackGroupArray.length == 0) {
                continue
            }
            when (rendererType) {
                C.TRACK_TYPE_VIDEO -> {
                    return findClosestBitrate(preferredBitrate, trackGroupArray)
                }
            }
        }
    }
    // Only the no-period case is logged; media with periods but no video renderer falls through
    // silently to the same return.
    if (downloadHelper.periodCount <= 0) {
        logger.trace {
            "no periods found, sending back the preferredBitrate"
        }
    }

    // No periods or no video tracks: fall back to the preferred bitrate.
    return preferredBitrate
}

/**
 * Scans every format in every group and keeps the one with the smallest absolute bitrate
 * difference; ties keep the earlier format because the comparison is strict. Example: preferred
 * 2,000,000 against 1,500,000, 2,500,000 and 3,000,000 gives differences of 500,000, 500,000 and
 * 1,000,000, so 1,500,000 wins. An empty array returns the preferred value.
 */
internal fun findClosestBitrate(preferredBitrate: Int, trackGroupArray: TrackGroupArray): Int {
    var closestBitrate = preferredBitrate
    var closestBitrateDiff = Int.MAX_VALUE
    for (trackGroupIndex in 0 until trackGroupArray.length) {
        val group = trackGroupArray[trackGroupIndex]
        for (formatIndex in 0 until group.length) {
            val supportedFormat = group.getFormat(formatIndex)
            // A format whose bitrate is unknown carries Format.NO_VALUE (-1) and is compared as
            // -1.
            val bitrateDiff = abs(supportedFormat.bitrate - preferredBitrate)
            if (bitrateDiff < closestBitrateDiff) {
                closestBitrate = supportedFormat.bitrate
                closestBitrateDiff = bitrateDiff
            }
        }
    }
    return closestBitrate
}

/**
 * Logs every format of each non-empty renderer in period 0, between start and end markers; the end
 * marker is skipped when there are no periods.
 */
internal fun ExoDownloadManagerAdapter.logTrackInfo(downloadHelper: DownloadHelper) {
    logger.trace { "===== stream_info ====" }

    if (downloadHelper.periodCount <= 0) {
        logger.trace { "media has no periods." }
        return
    }

    val mappedTrackInfo = downloadHelper.getMappedTrackInfo(0)
    for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {

        val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
        val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
        if (trackGroupArray.length == 0) {
            continue
        }

        val rendererName = getTrackTypeName(rendererType)
        logTrackGroups(rendererName, trackGroupArray)
    }
    logger.trace { "===== stream_info-end ====" }
}

/**
 * Maps ExoPlayer track-type constants to log labels; any other type logs a warning and is labelled
 * UNKNOWN.
 */
internal fun ExoDownloadManagerAdapter.getTrackTypeName(rendererType: Int): String {
    return when (rendererType) {
        C.TRACK_TYPE_AUDIO -> "AUDIO"
        C.TRACK_TYPE_DEFAULT -> "DEFAULT"
        C.TRACK_TYPE_TEXT -> "TEXT"
        C.TRACK_TYPE_VIDEO -> "VIDEO"
        else -> {
            logger.warn {
                "Unsupported Track Type $rendererType"
            }
            "UNKNOWN"
        }
    }
}

/**
 * Writes one trace line per format, prefixed with the renderer label.
 */
internal fun ExoDownloadManagerAdapter.logTrackGroups(trackLabel: String, trackGroupArray: TrackGroupArray) {
    if (trackGroupArray.isEmpty) {
        logger.trace { "$trackLabel: No Mapped Streams" }
        return
    }
    for (trackGroupIndex in 0 until trackGroupArray.length) {
        val group = trackGroupArray[trackGroupIndex]
        for (formatIndex in 0 until group.length) {
            val supportedFormat = group.getFormat(formatIndex)
            logger.trace {
                "$trackLabel: ${Format.toLogString(supportedFormat)}"
            }
        }
    }
}

internal fun addAudioLanguageSelection(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper) {
    // Spreads the language codes of the preferred audio variants as varargs, so all of them are
    // added to the selection in a single call.
    downloadHelper.addAudioLanguagesToSelection(*downloadRequest.downloadStreamPreference.preferredAudioVariants.map { it.languageCode }.toTypedArray())
}

internal fun addTextLanguageSelection(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper) {
    // The leading true asks the helper to select text tracks with an undetermined language in
    // addition to the listed codes.
    downloadHelper.addTextLanguagesToSelection(true,
        *downloadRequest.downloadStreamPreference.preferredTextVariants.map { it.languageCode }.toTypedArray())
}
