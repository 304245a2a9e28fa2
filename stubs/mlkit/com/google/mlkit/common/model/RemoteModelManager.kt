// Stand-in for ML Kit's model manager: keeps which language packs this process has downloaded
// (a pack is absent until downloaded, then present). Nothing is fetched.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class RemoteModelManager private constructor() {
    private val downloaded = ConcurrentHashMap.newKeySet<String>()

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.language in downloaded)

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        downloaded.add(model.language)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
