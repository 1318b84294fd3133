package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.TtsVoice

/** Fetches the available TTS voices; any failure is captured in the result. */
internal suspend fun loadTtsVoices(): Result<List<TtsVoice>?> = runCatching {
    // Uses the app singleton; a success may still carry a null list.
    PocketApp.get().api.pocket.ttsVoices()
}
