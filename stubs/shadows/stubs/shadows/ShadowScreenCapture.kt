// Stand-in for the device's screen capture, which Robolectric doesn't provide: the capture
// consent gives a working MediaProjection, and the ImageReader it mirrors onto hands out, as the
// screen's frames, the PNG that the setting "stub.screen" names (drawn at the top left of a
// frame of the reader's size). No frame arrives while the setting is empty.
package stubs.shadows

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(MediaProjectionManager::class)
class ShadowConsentedProjection {
    /** A granted consent (RESULT_OK) gives a projection; anything else none. */
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? {
        if (resultCode != Activity.RESULT_OK) return null
        // The system side of the projection: every call is accepted and answers nothing.
        val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        return MediaProjection(RuntimeEnvironment.getApplication(), impl)
    }
}

@Implements(MediaProjection::class)
class ShadowMirroringProjection {
    /** A virtual display of the requested size on Robolectric's display manager. */
    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? = runCatching {
        RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
            .createVirtualDisplay(name, width, height, dpi, surface, flags)
    }.getOrNull()
}

@Implements(ImageReader::class)
class ShadowScreenImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    fun acquireLatestImage(): Image? {
        val path = System.getProperty("stub.screen").orEmpty()
        val png = BitmapFactory.decodeFile(path) ?: return null
        val frame = Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888)
        Canvas(frame).apply {
            drawColor(png.getPixel(0, 0))
            drawBitmap(png, 0f, 0f, null)
        }
        val buffer = ByteBuffer.allocateDirect(frame.byteCount)
        frame.copyPixelsToBuffer(buffer)
        buffer.rewind()
        return FrameImage(frame.width, frame.height, buffer)
    }

    /** One RGBA_8888 frame. */
    private class FrameImage(private val w: Int, private val h: Int, private val pixels: ByteBuffer) : Image() {
        override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = pixels
        })
        override fun close() {}
    }
}
