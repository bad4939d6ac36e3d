/*
 * Turns one video frame into JPEG bytes: buildJpeg opens the source, takes the frame nearest the
 * requested time, rotates it when the rotation metadata shows it is not yet upright, scales it
 * down to fit the bounds and compresses it. Any failure returns null instead of throwing, and the
 * retriever is released in every case. Each intermediate bitmap is recycled once a new one
 * replaces it.
 */
package com.bratetra.native_util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

/** Blocking native thumbnail; call from a background thread. */
object VideoThumbnailHelper {

    fun buildJpeg(
        path: String,
        maxWidth: Int,
        maxHeight: Int,
        timeMs: Int,
        quality: Int,
    ): ByteArray? {
        val retriever = MediaMetadataRetriever()
        try {
            setDataSource(path, retriever)
            val rotationMetadata =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // A missing or non-numeric rotation counts as 0.
            val extracted = rotationMetadata?.toIntOrNull() ?: 0
            val rotation = normalizeRotation90(extracted)
            // Missing or non-positive sizes become null, so shouldRotateBitmap falls back to the
            // frame's own size.
            val vw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()?.takeIf { it > 0 }
            val vh = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()?.takeIf { it > 0 }
            // getFrameAtTime takes microseconds, so 1500 ms becomes 1,500,000 µs; OPTION_CLOSEST
            // picks the nearest frame rather than the nearest key frame.
            val raw = retriever.getFrameAtTime(
                timeMs * 1000L,
                MediaMetadataRetriever.OPTION_CLOSEST,
            ) ?: return null
            val oriented = if (rotation == 0 || !shouldRotateBitmap(raw, rotation, vw, vh)) {
                raw
            } else {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
                // createBitmap may return the same object, so the source is recycled only when a
                // new bitmap was made.
                if (rotated != raw) raw.recycle()
                rotated
            }
            val scaled = scaleToMax(oriented, maxWidth, maxHeight) ?: return null
            val out = ByteArrayOutputStream()
            val ok = scaled.compress(
                Bitmap.CompressFormat.JPEG,
                quality.coerceIn(1, 100),
                out,
            )
            scaled.recycle()
            return if (ok) out.toByteArray() else null
        } catch (_: Exception) {
            return null
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun normalizeRotation90(degrees: Int): Int {
        var d = degrees % 360
        if (d < 0) d += 360
        if (d == 0 || d == 90 || d == 180 || d == 270) return d
        // Rounds to the nearest quarter turn: 100 gives (145 / 90) * 90 = 90, and 315 gives 360 %
        // 360 = 0.
        return ((d + 45) / 90) * 90 % 360
    }

    /**
     * For 90 or 270, a frame that already matches the swapped metadata size is taken as upright,
     * e.g. metadata 1920x1080 with a 1080x1920 frame gives false; 180 always rotates.
     */
    private fun shouldRotateBitmap(
        bmp: Bitmap,
        rotation: Int,
        vw: Int?,
        vh: Int?,
    ): Boolean {
        val w = vw ?: bmp.width
        val h = vh ?: bmp.height
        return when (rotation) {
            0 -> false
            90 -> {
                if (bmp.width == h && bmp.height == w) false
                else true
            }
            180 -> true
            270 -> {
                if (bmp.width == h && bmp.height == w) false
                else true
            }
            else -> true
        }
    }

    private fun setDataSource(video: String, retriever: MediaMetadataRetriever) {
        val path = if (video.startsWith("file://")) video.substring(7) else video
        if (path.startsWith("/")) {
            FileInputStream(File(path).absolutePath).use { retriever.setDataSource(it.fd) }
        } else {
            retriever.setDataSource(video)
        }
    }

    private fun scaleToMax(bmp: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap? {
        // With no positive bound, the frame is kept at full size.
        if (maxWidth <= 0 && maxHeight <= 0) return bmp
        val w = bmp.width
        val h = bmp.height
        if (w <= 0 || h <= 0) {
            bmp.recycle()
            return null
        }
        val scale = when {
            // With both bounds the smaller ratio wins, so 1920x1080 into 320x320 scales by about
            // 0.167 to 320x180.
            maxWidth > 0 && maxHeight > 0 -> minOf(maxWidth.toFloat() / w, maxHeight.toFloat() / h)
            maxWidth > 0 -> maxWidth.toFloat() / w
            else -> maxHeight.toFloat() / h
        }
        // Frames are never enlarged.
        if (scale >= 1f) return bmp
        // Each side keeps at least one pixel.
        val nw = maxOf(1, (w * scale).roundToInt())
        val nh = maxOf(1, (h * scale).roundToInt())
        val scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true)
        if (scaled != bmp) bmp.recycle()
        return scaled
    }
}
