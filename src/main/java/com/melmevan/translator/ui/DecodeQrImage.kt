package com.melmevan.translator.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

/**
 * Fetches the QR image that checkout points at: the bitmap to show and the bytes to save.
 * Throws when it can't be fetched or decoded; the caller shows its generic error then.
 */
internal suspend fun decodeQrImage(uri: String): Pair<ImageBitmap, ByteArray> = withContext(Dispatchers.IO) {
    val bytes = http.newCall(Request.Builder().url(uri).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalStateException()
        resp.body?.bytes() ?: throw IllegalStateException()
    }
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalStateException()
    bitmap.asImageBitmap() to bytes
}
