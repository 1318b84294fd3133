package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.LookupRequest
import app.welmevo.pocket.data.api.LookupResponse

/**
 * Server leg of the word lookup; any failure is returned inside the [Result].
 */
internal suspend fun lookupResult(
    text: String,
    context: String,
    mode: String,
    targetLang: String,
): Result<LookupResponse> = runCatching {
    // Any exception from the call is captured in the Result rather than thrown to the caller.
    PocketApp.get().api.pocket.lookup(LookupRequest(text, context, mode, targetLang))
}
