/*
 * Declares the thumbnail-lookup contract and a builder that gathers sprite-sheet geometry before
 * creating ThumbnailPreviewImpl. The builder's defaults describe a 10 by 10 grid of 192 by 108
 * tiles, one per 6000 ms. Each setter returns the same builder for chaining. Each build call
 * creates a separate implementation with its own cache.
 */
package com.ixletor.vstb7.player.internal.preview

import android.graphics.Bitmap
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

interface ThumbnailPreview {

    /**
     * In ThumbnailPreviewImpl the handler runs only when the sprite is already cached; on a miss,
     * a download starts and the handler is not called.
     */
    fun getThumbnail(positionMs: Long, thumbnailHandler: (bitmap: Bitmap) -> Unit)
    fun clearCacheValues()

    /**
     * The sprite URL, the duration and the concurrency limit are required, while the grid geometry
     * can be overridden.
     */
    class Builder(private val spriteURL: String,
                  private val duration: Long,
                  private val maxConcurrentThumbnailDownloads: Int) {

        private var noOfColumns = 10
        private var noOfRows = 10
        private var thumbnailHeight = 108
        private var thumbnailWidth = 192
        private var keyframeDurationMs: Long = 6000

        fun keyframeDuration(keyframeDurationMs: Long) = apply { this.keyframeDurationMs = keyframeDurationMs }

        fun noOfColumns(noOfColumns: Int) = apply { this.noOfColumns = noOfColumns }

        fun noOfRows(noOfRows: Int) = apply { this.noOfRows = noOfRows }

        fun thumbnailHeight(thumbnailHeight: Int) = apply { this.thumbnailHeight = thumbnailHeight }

        fun thumbnailWidth(thumbnailWidth: Int) = apply { this.thumbnailWidth = thumbnailWidth }

        fun build(): ThumbnailPreview {
            return ThumbnailPreviewImpl(spriteURL, duration, maxConcurrentThumbnailDownloads,
                ThumbnailPreviewConfig(noOfColumns, noOfRows, thumbnailHeight, thumbnailWidth, keyframeDurationMs))
        }
    }
}
