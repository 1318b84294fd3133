package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST a cropped screenshot to the server as a highlight image. Creates a new
 * image-highlight when [updateId] is absent, otherwise replaces the image of the
 * existing highlight. Returns true on success.
 */
internal suspend fun uploadScreenshot(file: File, updateId: String?, articleId: String): Boolean =
    runCatching {
        val part = MultipartBody.Part.createFormData(
            "image", "screenshot.jpg", file.readBytes().toRequestBody("image/jpeg".toMediaTypeOrNull())
        )
        val pocketService = PocketApp.get().api.pocket
        // Any exception thrown while reading the file or making the call becomes false. A non-null
        // updateId always takes precedence over articleId.
        if (updateId != null) pocketService.updateHighlightImage(updateId, part)
        else pocketService.uploadHighlightImage(articleId, part)
    }.isSuccess
