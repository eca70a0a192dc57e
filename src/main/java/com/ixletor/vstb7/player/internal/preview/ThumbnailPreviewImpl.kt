/*
 * Turns playback positions into thumbnail bitmaps cut from sprite-sheet images. The images are
 * fetched from a URL template and kept in an LruCache keyed by that URL. getThumbnail floors the
 * position to a keyframe, builds the sprite URL and, on a cache hit, crops the tile and hands it
 * to the caller synchronously. On a miss it starts at most one background download per URL, capped
 * by maxConcurrentDownloads, and returns without calling the handler, so callers must ask again
 * later. Download coroutines and the caller share the cache and loadingKeys. Failures are only
 * logged.
 */
package com.ixletor.vstb7.player.internal.preview

import android.graphics.Bitmap
import android.util.LruCache
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.ixletor.vstb7.player.internal.CoreLogger
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import java.net.URL
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ThumbnailPreviewImpl(private val endpointURL: String,
                                    private val durationMs: Long,
                                    private val maxConcurrentDownloads: Int,
                                    private val config: ThumbnailPreviewConfig?) : ThumbnailPreview {

    /**
     * These fallbacks apply only when config is null, and they match the Builder's defaults.
     */
    private val noOfColumns = config?.noOfColumns ?: 10
    private val noOfRows = config?.noOfRows ?: 10
    private val thumbnailHeight = config?.thumbnailHeight ?: 108
    private val thumbnailWidth = config?.thumbnailWidth ?: 192
    private val keyframeDurationMs = config?.keyframeDurationMs ?: 6000L
    /**
     * The milliseconds one sprite covers: 6000 * (10 * 10) = 600000.
     */
    private val spriteDurationMs = keyframeDurationMs * (noOfColumns * noOfRows)
    /**
     * Each job is paired with its sprite URL so that a cancelled download can also release its
     * entry in loadingKeys.
     */
    private var pendingJobs: MutableList<Pair<Job, String>> = ArrayList()
    private val logger = CoreLogger.getLogger()
    /**
     * Sized in kilobytes of bitmap memory, up to an eighth of the heap.
     */
    private val cache = object : LruCache<Any, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: Any, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * Synchronized because download coroutines remove keys on IO threads while getThumbnail checks
     * and adds them.
     */
    private val loadingKeys: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val exceptionHandler = ThumbnailExceptionHandler(CoroutineExceptionHandler)
    /**
     * The SupervisorJob keeps one failed download from cancelling the scope or the other
     * downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + exceptionHandler)

    override fun clearCacheValues() {
        cache.evictAll()
    }

    override fun getThumbnail(position: Long, thumbnailHandler: (bitmap: Bitmap) -> Unit) {

        // Floors the position to a keyframe boundary: 13500 ms with 6000 ms keyframes becomes
        // 12000.
        val pos = position - (position % keyframeDurationMs)
        val key = buildSpriteUrl(pos)
        val tile = cache[key]

        if (tile == null) { // fetch and cache the sprite if it's not cached yet
            // Completed jobs, whether finished, failed or cancelled, are dropped first so that
            // they do not count against the limit.
            val finishedJobs = pendingJobs.filter {
                it.first.isCompleted
            }

            pendingJobs.removeAll(finishedJobs)


            // At the limit, the oldest download is cancelled to make room for the newest request.
            if (pendingJobs.size >= maxConcurrentDownloads) {
                pendingJobs[0].first.cancel()
                val cancelledJob = pendingJobs.removeAt(0)
                loadingKeys.remove(cancelledJob.second)
            }

            // Skips a URL that is already downloading, so repeated calls for one sprite start one
            // fetch.
            if (!loadingKeys.contains(key)) {
                loadingKeys.add(key)
                val job = scope.launch(Dispatchers.IO) {
                    try {
                        val image = fetchThumbnail(key)
                        cache.put(key, image)
                    } finally {
                        loadingKeys.remove(key)
                    }
                }

                pendingJobs.add(Pair(job, key))
            }

        } else {
            val top = pos.getThumbnailTop()
            val left = pos.getThumbnailLeft()
            // Bitmap.createBitmap throws IllegalArgumentException if the tile rectangle extends
            // past the sprite, so the grid and tile sizes must match the served image.
            val thumbnail = Bitmap.createBitmap(tile,
                left, top, thumbnailWidth, thumbnailHeight)
            thumbnailHandler(thumbnail)
        }
    }


    /**
     * Supplies the log text lazily, as the logger's trace call expects a message function.
     */
    private object ThumbnailErrorMessage : () -> String {
        override fun invoke(): String {
            return "Error occurred in getting thumbnail"
        }
    }

    /**
     * Sprite numbering is 1-based: 648000 ms / 600000 gives 1, so "~index~" becomes "2"; without
     * that placeholder, every position shares one URL and one cache key.
     */
    private fun buildSpriteUrl(position: Long): String {
        val spriteIndex = ((position / spriteDurationMs) + 1).toString()
        return endpointURL.replace("~index~", spriteIndex)
    }

    /**
     * Finds the tile's row within its sprite: 690000 ms gives keyframe 115, minus 100 for the
     * earlier sprite, so index 15 and row 1, giving top 108.
     */
    fun Long.getThumbnailTop(): Int {
        // At exactly the end of the content, stepping back 10 ms keeps the tile inside the grid: a
        // 600000 ms end becomes index 99, top 972.
        val adjustedPosition = if (this == durationMs) this - 10 else this
        val keyframeIndex = (adjustedPosition / keyframeDurationMs)
        val index = ((adjustedPosition - ((keyframeIndex/noOfColumns/noOfRows)
                .toInt() * spriteDurationMs)) / keyframeDurationMs).toInt()
        return (index / noOfColumns) * thumbnailHeight
    }


    /**
     * Uses the same index as getThumbnailTop but takes the column: index 15 gives column 5, so
     * left is 5 * 192 = 960.
     */
    fun Long.getThumbnailLeft(): Int {
        val adjustedPosition = if (this == durationMs) this - 10 else this
        val keyframeIndex = (adjustedPosition / keyframeDurationMs)
        val index = ((adjustedPosition - ((keyframeIndex/noOfColumns/noOfRows)
                .toInt() * spriteDurationMs)) / keyframeDurationMs).toInt()
        return (index % noOfColumns) * thumbnailWidth
    }

    private suspend fun fetchThumbnail(url: String): Bitmap {
        return withContext(Dispatchers.IO) {
            // use closes the stream even if decoding throws, and the exception then ends the job
            // and reaches the exception handler.
            URL(url).openStream().use { stream -> BitmapFactoryInstrumentation.decodeStream(stream) }
        }
    }

    /**
     * Registered under CoroutineExceptionHandler's key so the scope routes uncaught download
     * exceptions here, where only a fixed message is traced.
     */
    private inner class ThumbnailExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.trace(ThumbnailErrorMessage)
        }

    }
}
