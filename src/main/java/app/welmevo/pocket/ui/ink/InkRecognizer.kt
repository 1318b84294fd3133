package app.welmevo.pocket.ui.ink

import android.content.Context
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchNotePageRequest
import app.welmevo.pocket.ink.InkSurface
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Converts ink to text with the on-device ML Kit Digital Ink (strokes -> characters).
 *
 * The model is downloaded once if it isn't present yet, after which recognition is local.
 */
object InkRecognizer {
  private const val LANGUAGE_TAG = "en-US"
  /**
   * Created on first use and reused by every later call.
   */
  private var recognizer: DigitalInkRecognizer? = null

  /**
   * Recognize the ink, store the text on [pageId]'s ink document, and return it.
   */
  suspend fun recognize(context: Context, pageId: String, surface: InkSurface): String =
      withContext(Dispatchers.IO) {
        val doc = surface.document
        val client = client()
        val inkBuilder = Ink.builder()
        for (layer in doc.layers) {
          // Hidden layers are skipped, so their strokes never reach the recognizer.
          if (!layer.visible) continue
          for (s in layer.strokes) {
            val sb = Ink.Stroke.builder()
            for (p in s.points) sb.addPoint(Ink.Point.create(p.x, p.y, p.t.toLong()))
            inkBuilder.addStroke(sb.build())
          }
        }
        val result = client.recognize(inkBuilder.build()).await()
        // Only the top candidate is kept; with no candidates the text is empty, and that empty
        // text is still saved.
        val text = result.candidates.firstOrNull()?.text ?: ""

        // Persist into the ink doc and hand it back.
        val updated = doc.copy(recognizedText = text)
        // Sends the whole ink document with its new text, re-parsed from its encoded form into a
        // JSON element.
        PocketApp.get().api.pocket.patchNotePage(
            pageId, PatchNotePageRequest(content = Json.parseToJsonElement(updated.encode())))
        text
      }

  // Held while the client is made, so two first calls at once share one client.
  private val clientLock = Mutex()

  private suspend fun client(): DigitalInkRecognizer = clientLock.withLock {
    recognizer?.let { return it }
    // fromLanguageTag returns null for an unsupported tag, and error() then throws
    // IllegalStateException.
    val id =
        DigitalInkRecognitionModelIdentifier.fromLanguageTag(LANGUAGE_TAG)
            ?: error("Handwriting recognition is not available for $LANGUAGE_TAG")
    val model = DigitalInkRecognitionModel.builder(id).build()
    val manager = RemoteModelManager.getInstance()
    // Downloads only when the model is missing; default conditions add no Wi-Fi or charging
    // requirement.
    if (!manager.isModelDownloaded(model).await()) {
      manager.download(model, DownloadConditions.Builder().build()).await()
    }
    return DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(model).build()).also {
      recognizer = it
    }
  }

  // Task -> suspending.
  private suspend fun <T> Task<T>.await(): T =
      suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        // A failed Task resumes with its exception, so recognize() throws it.
        addOnFailureListener { cont.resumeWithException(it) }
      }
}
