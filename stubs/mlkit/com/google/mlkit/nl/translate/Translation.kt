// Stand-in for ML Kit's on-device translation (not served, and no served package translates):
// the translator downloads its pair into the stand-in model manager and returns the text marked
// with the target language.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> {
        val manager = RemoteModelManager.getInstance()
        listOf(options.source, options.target).forEach {
            manager.download(TranslateRemoteModel.Builder(it).build(), conditions)
        }
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> = Tasks.forResult("[${options.target}] $text")

    fun close() {}
}
