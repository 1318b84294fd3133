/*
 * Stand-in for ML Kit's model management (ML Kit is not served here): the stand-in recogniser's
 * model is built in, so it is always downloaded and a download has nothing to do.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class RemoteModel

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(true)

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> = Tasks.forResult(null)

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
