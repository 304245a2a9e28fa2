package com.melmevan.translator.core.translate

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

/**
 * Target languages and their ML Kit translation language packs.
 */
object LanguagePacks {

    /** Languages the app can translate into. Thai first, the fallback for [byCode]. */
    val targets = listOf(
        Lang("th", "Thai", "ไทย"),
        Lang("en", "English", "English"),
        Lang("ja", "Japanese", "日本語"),
        Lang("zh", "Chinese", "中文"),
        Lang("ko", "Korean", "한국어"),
        Lang("vi", "Vietnamese", "Tiếng Việt"),
        Lang("id", "Indonesian", "Indonesia"),
        Lang("es", "Spanish", "Español"),
        Lang("fr", "French", "Français"),
        Lang("de", "German", "Deutsch"),
        Lang("ru", "Russian", "Русский"),
        Lang("pt", "Portuguese", "Português"),
    )

    /** Falls back to the first target when [code] is unknown. */
    fun byCode(code: String) = targets.firstOrNull { it.code == code } ?: targets.first()

    private val manager = RemoteModelManager.getInstance()

    /**
     * The code goes straight to ML Kit, so every code in targets must be one ML Kit can translate.
     */
    private fun model(code: String) = TranslateRemoteModel.Builder(code).build()

    /**
     * A failed check counts as not installed, so callers may offer the download again.
     */
    suspend fun isInstalled(code: String): Boolean =
        runCatching { manager.isModelDownloaded(model(code)).await() }.getOrDefault(false)

    /** Downloads a target's language pack; returns whether the download succeeded. */
    suspend fun install(code: String): Boolean =
        runCatching {
            // Default conditions set no Wi-Fi or charging requirement, so the download may start
            // on any network.
            manager.download(model(code), DownloadConditions.Builder().build()).await()
        }.isSuccess
}
