package com.ixletor.vstb7.player.internal.preview

import android.graphics.Bitmap
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which tile of a sprite a position shows: 3x2 tiles of 96x54 px, one a second, 12 s of media (two sprites). */
@RunWith(RobolectricTestRunner::class)
class ThumbnailPreviewImplTest {
    private val preview = ThumbnailPreviewImpl("sprite-~index~.png", 12000, 1, ThumbnailPreviewConfig(3, 2, 54, 96, 1000))

    private fun tile(positionMs: Long) = with(preview) { listOf(positionMs.getThumbnailLeft(), positionMs.getThumbnailTop()) }

    @Test
    fun positionPicksColumnAndRowWithinItsSprite() {
        assertEquals(listOf(0, 0), tile(0))
        assertEquals(listOf(192, 0), tile(2999))
        assertEquals(listOf(96, 54), tile(4500))
        assertEquals(listOf(0, 0), tile(6000)) // first tile of the second sprite
        assertEquals(listOf(192, 54), tile(12000)) // the end shows the last keyframe
    }

    @Test
    fun aSpriteThatFailedToLoadIsFetchedAgain() {
        val dir = Files.createTempDirectory("sprites").toFile()
        val preview = ThumbnailPreviewImpl(File(dir, "sprite-~index~.png").toURI().toString(), 12000, 1, ThumbnailPreviewConfig(3, 2, 54, 96, 1000))
        preview.getThumbnail(4500) {} // not there yet: the download fails
        Thread.sleep(500)
        File(dir, "sprite-1.png").outputStream().use { Bitmap.createBitmap(288, 108, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        var thumbnail: Bitmap? = null
        val end = System.currentTimeMillis() + 5000
        while (thumbnail == null && System.currentTimeMillis() < end) {
            preview.getThumbnail(4500) { thumbnail = it }
            Thread.sleep(50)
        }
        assertEquals(listOf(96, 54), thumbnail?.run { listOf(width, height) })
    }
}
