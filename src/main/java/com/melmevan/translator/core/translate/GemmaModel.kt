package com.melmevan.translator.core.translate

import android.content.Context
import com.melmevan.translator.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The on-device Gemma 4 E2B model (LiteRT-LM): ~2.58 GB, downloaded on demand
 * and checked against its expected byte size before it is installed.
 */
object GemmaModel {
    private const val URL = BuildConfig.GEMMA_MODEL_URL

    val configured: Boolean = URL.isNotBlank()

    /** Expected byte size of gemma-4-E2B-it.litertlm. */
    private const val EXPECTED_BYTES = BuildConfig.GEMMA_MODEL_BYTES

    private val client = OkHttpClient.Builder()
        .callTimeout(0, TimeUnit.MILLISECONDS) // 2.58 GB — timeout scales with SPEED (readTimeout) only
        .readTimeout(60, TimeUnit.SECONDS) // no progress for 60s => genuinely dead, not slow
        .build()

    fun file(context: Context): File =
        File(context.filesDir, "gemma").apply { mkdirs() }.resolve("model.litertlm")

    fun isPresent(context: Context): Boolean {
        val f = file(context)
        return f.exists() && f.length() == EXPECTED_BYTES // a truncated file must not look installed
    }

    fun delete(context: Context) {
        file(context).delete()
    }

    /** @return true only if the finished file passed the size check. */
    suspend fun download(context: Context, onProgress: (Float) -> Unit = {}): Boolean =
        withContext(Dispatchers.IO) {
            if (!configured) return@withContext false
            val dest = file(context)
            val tmp = File(dest.parentFile, "model.litertlm.part")
            runCatching {
                val request = Request.Builder().url(URL).build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext false
                    val body = resp.body ?: return@withContext false
                    var written = 0L
                    body.byteStream().use { input ->
                        tmp.outputStream().use { output ->
                            val buf = ByteArray(1 shl 16)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                written += n
                                onProgress((written.toFloat() / EXPECTED_BYTES).coerceIn(0f, 1f))
                            }
                        }
                    }
                }
                if (tmp.length() != EXPECTED_BYTES) {
                    tmp.delete()
                    return@withContext false
                }
                dest.delete()
                if (!tmp.renameTo(dest)) {
                    tmp.delete()
                    return@withContext false
                }
                onProgress(1f)
            }.map { true }.getOrElse {
                tmp.delete()
                false
            }
        }
}
