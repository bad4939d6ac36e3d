/*
 * Tests video thumbnails through Robolectric: frame() has the MediaMetadataRetriever shadow serve
 * a blank bitmap plus rotation and size metadata for a dummy file, and each check decodes the
 * resulting JPEG to compare its dimensions.
 */
package com.peldatro.code

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.bratetra.native_util.VideoThumbnailHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoThumbnailHelperTest {
    private val dart = DartSide()
    private val video = File(dart.activity.cacheDir, "v.mp4").apply { writeText("video") }

    /** Robolectric's retriever serves this frame and metadata for the video file. */
    private fun frame(width: Int, height: Int, rotation: Int, metaWidth: Int = 0, metaHeight: Int = 0) {
        // Maps any file descriptor to the video path, so opening by descriptor or by path reaches
        // the same shadow data.
        DataSource.setFileDescriptorTransform { _, _ -> video.path }
        val source = DataSource.toDataSource(video.path)
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$metaWidth")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$metaHeight")
    }

    private fun size(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height }

    @Test
    fun videoThumbnailDataAnswersTheTurnedAndShrunkFrameAsJpeg() {
        frame(400, 200, 90)
        val jpeg = dart.send("videoThumbnailData", mapOf("path" to video.path, "maxWidth" to 100)).await().value as ByteArray
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        // A 400x200 frame turned 90 degrees is 200x400, and maxWidth 100 halves that to 100x200.
        assertEquals(100 to 200, size(jpeg))
        assertEquals("bad_args", dart.send("videoThumbnailData", mapOf("maxWidth" to 100)).code)
    }

    @Test
    fun thumbnailRulesOfScaleAndRotation() {
        fun thumbnail(maxWidth: Int, maxHeight: Int) = size(VideoThumbnailHelper.buildJpeg(video.path, maxWidth, maxHeight, 0, 75)!!)
        frame(100, 50, 0)
        assertEquals("never upscales", 100 to 50, thumbnail(200, 200))
        frame(400, 200, 0)
        // Only maxHeight 50 applies: taking 200 down to 50 is a factor of 0.25, which gives
        // 100x50.
        assertEquals("one limit alone", 100 to 50, thumbnail(0, 50))
        // Width 100 needs a factor of 0.25 and height 100 only 0.5, so the smaller factor wins.
        assertEquals("the tighter of two limits", 100 to 50, thumbnail(100, 100))
        frame(400, 200, 100)
        // These cases expect rotation to snap to the nearest right angle: 100 swaps the sides, and
        // 350 keeps them.
        assertEquals("100 degrees turn as 90", 200 to 400, thumbnail(0, 0))
        frame(400, 200, 350)
        assertEquals("350 degrees as none", 400 to 200, thumbnail(0, 0))
        // The bitmap is already 200x400 while the metadata says 400x200 at 90 degrees, so it is
        // expected not to be turned again.
        frame(200, 400, 90, 400, 200)
        assertEquals("a frame already turned", 200 to 400, thumbnail(0, 0))
    }
}
