package com.melmevan.translator.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.delay

/** Mirrors the screen onto an ImageReader through a VirtualDisplay and takes single frames. */
class ScreenShooter(context: Context, private val projection: MediaProjection) {
    private val metrics = context.resources.displayMetrics
    private val width = metrics.widthPixels
    private val height = metrics.heightPixels
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    private val display: VirtualDisplay?
    private var released = false

    init {
        val handler = Handler(Looper.getMainLooper())
        // Android 14 wants a callback before the display; the capture ends with the projection.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = release()
        }, handler)
        display = projection.createVirtualDisplay(
            "overlay-capture", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
        )
    }

    /** The newest frame as a bitmap, or null when none arrives in about a second. */
    suspend fun captureOnce(): Bitmap? {
        repeat(20) {
            if (released) return null
            val image = reader.acquireLatestImage()
            if (image != null) {
                return image.use {
                    val plane = it.planes[0]
                    // Rows may be padded past the width; the padding is cropped off below.
                    val rowWidth = plane.rowStride / plane.pixelStride
                    val padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888)
                    padded.copyPixelsFromBuffer(plane.buffer)
                    if (rowWidth == width) padded else Bitmap.createBitmap(padded, 0, 0, width, height).also { padded.recycle() }
                }
            }
            delay(50)
        }
        return null
    }

    fun release() {
        if (released) return
        released = true
        display?.release()
        reader.close()
        projection.stop()
    }
}
