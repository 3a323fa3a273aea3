/*
 * Stand-in for the device's media decoder, not Android's: a Robolectric shadow of
 * MediaMetadataRetriever (Robolectric's own decodes nothing) that reads MP4/H.264 files with JCodec.
 * Registered for the tests and the start by shadows= in robolectric.properties.
 */
package uts.sdk.stubs.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.jcodec.api.FrameGrab
import org.jcodec.common.DemuxerTrackMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * Decodes MP4/H.264 with JCodec for MediaMetadataRetriever calls: setDataSource keeps the open
 * channel, grab and track metadata, which the readers use until release clears them.
 */
@Implements(MediaMetadataRetriever::class)
class ShadowJCodecMediaMetadataRetriever {
    private var channel: SeekableByteChannel? = null
    private var grab: FrameGrab? = null
    private var meta: DemuxerTrackMeta? = null

    /** Throws IllegalArgumentException when the file is missing or holds no video JCodec can read. */
    @Implementation
    fun setDataSource(path: String?) {
        release()
        val file = File(path ?: "")
        require(file.isFile) { "No such file: $path" }
        val ch = NIOUtils.readableChannel(file)
        try {
            val g = FrameGrab.createFrameGrab(ch)
            grab = g
            meta = g.videoTrack.meta
            channel = ch
        } catch (e: Exception) {
            ch.close()
            throw IllegalArgumentException("Not a readable video: $path", e)
        }
    }

    @Implementation
    fun setDataSource(context: Context?, uri: Uri?) {
        require(uri != null && (uri.scheme == null || uri.scheme == "file")) { "Unsupported Uri: $uri" }
        setDataSource(uri.path)
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        val m = meta ?: return null
        // Only duration and rotation are answered; other keys give null, unlike Android, which
        // also reports width, height and more.
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (m.totalDuration * 1000).toLong().toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> when (m.orientation) {
                DemuxerTrackMeta.Orientation.D_90 -> "90"
                DemuxerTrackMeta.Orientation.D_180 -> "180"
                DemuxerTrackMeta.Orientation.D_270 -> "270"
                else -> "0"
            }
            else -> null
        }
    }

    /** The decoded frame at timeUs (the last one when timeUs is past the end), as an ARGB Bitmap. */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val g = grab ?: return null
        val m = meta ?: return null
        // option is ignored, unlike Android, where it picks a sync or the closest frame.
        val sec = (timeUs / 1_000_000.0).coerceIn(0.0, maxOf(0.0, m.totalDuration - 0.001))
        val pic = g.seekToSecondPrecise(sec).nativeFrame ?: return null
        return toBitmap(pic)
    }

    @Implementation
    fun release() {
        channel?.close()
        channel = null
        grab = null
        meta = null
    }

    private fun toBitmap(pic: Picture): Bitmap {
        val rgb = Picture.create(pic.width, pic.height, ColorSpace.RGB)
        ColorUtil.getTransform(pic.color, ColorSpace.RGB).transform(pic, rgb)
        val w = pic.croppedWidth
        val h = pic.croppedHeight
        val data = rgb.getPlaneData(0)
        val px = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = (y * pic.width + x) * 3
                px[y * w + x] = (0xFF shl 24) or ((data[i] + 128) shl 16) or ((data[i + 1] + 128) shl 8) or (data[i + 2] + 128)
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
