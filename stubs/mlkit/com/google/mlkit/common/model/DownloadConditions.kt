// Stand-in for ML Kit's DownloadConditions: the stand-in downloads need none.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
