package app.welmevo.pocket.ui.reader

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import android.util.Log
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.TtsRequest
import app.welmevo.pocket.data.api.TtsWordMark
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads text aloud via the pocket TTS API.
 *
 * Flow:
 *  1. [start] splits the text into segments of at most 800 chars and starts playback
 *     of the first one.
 *  2. Each segment is fetched, written to a temporary MP3 file and played.
 *  3. On MediaPlayer completion, advance to the next chunk.
 *
 * Emits:
 *  - [onChunkStart] — chunk index and text when a chunk starts preparing.
 *  - [onChunkProgress] — chunk index, playback position and word marks while playing.
 *  - [onStateChange] — IDLE / PREPARING / PLAYING / PAUSED.
 *  - [onError] — a message when fetching or playback fails.
 */
class TtsService(private val context: Context) {

    enum class State { IDLE, PREPARING, PLAYING, PAUSED }

    var onStateChange: ((State) -> Unit)? = null
    /** chunkIndex, playback position (ms), word marks of the current chunk */
    var onChunkProgress: ((Int, Int, List<TtsWordMark>) -> Unit)? = null
    /** Fired once per chunk when it starts preparing. */
    var onChunkStart: ((Int, String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var player: MediaPlayer? = null
    private var progressJob: Job? = null
    // Read by the fetch itself on an IO thread, to tell whether it is still the current one.
    @Volatile
    private var fetchJob: Job? = null

    private val queue = mutableListOf<String>()
    private var queueIndex: Int = 0
    private val cachedFiles: MutableList<File> = mutableListOf()

    /**
     * Read by the polling coroutine on an IO thread.
     */
    @Volatile
    var state: State = State.IDLE
        private set

    private var currentVoice: String = DEFAULT_VOICE
    private var currentWords: List<TtsWordMark> = emptyList()

    fun setVoice(voiceKey: String) {
        currentVoice = voiceKey
    }

    fun voice(): String = currentVoice

    fun start(text: String, voiceKey: String? = null, startAtCharOffset: Int = 0) {
        // Stop first so an earlier fetch, player and temp files never overlap the new queue.
        stop()
        if (voiceKey != null) currentVoice = voiceKey
        // An offset past the end yields empty text, so start returns with state IDLE.
        val effective = text.substring(minOf(startAtCharOffset, text.length))
        queue.clear()
        queue += chunkText(effective)
        queueIndex = 0
        // Empty or whitespace-only text makes no chunks and never leaves IDLE.
        if (queue.isEmpty()) return
        setState(State.PREPARING)
        playNextChunk()
    }

    fun pause() {
        val p = player ?: return
        if (state == State.PLAYING) { p.pause(); setState(State.PAUSED) }
    }

    fun resume() {
        val p = player ?: return
        // The word progress polling ended with the pause, so it starts again.
        if (state == State.PAUSED) { p.start(); setState(State.PLAYING); startProgressPolling() }
    }

    fun stop() {
        fetchJob?.cancel()
        try { player?.release() } catch (_: Exception) {}
        player = null
        queue.clear()
        queueIndex = 0
        cleanupTempFiles()
        if (state != State.IDLE) setState(State.IDLE)
    }

    fun next() {
        if (queueIndex < queue.size - 1) { queueIndex++; playCurrentChunk() }
    }
    fun prev() {
        if (queueIndex > 0) { queueIndex--; playCurrentChunk() }
    }

    private fun playNextChunk() {
        playCurrentChunk()
    }

    private fun playCurrentChunk() {
        if (queueIndex >= queue.size) { stop(); return }
        val text = queue[queueIndex]
        setState(State.PREPARING)
        onChunkStart?.invoke(queueIndex, text)
        // A chunk still being fetched is dropped: next() and prev() move on before it lands.
        fetchJob?.cancel()
        fetchJob = scope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    PocketApp.get().api.pocket.tts(
                        TtsRequest(text, currentVoice)
                    )
                }
                val bytes = Base64.decode(resp.audio, Base64.DEFAULT)
                val tmp = File.createTempFile("pocket-tts-", ".mp3", context.cacheDir)
                tmp.writeBytes(bytes)
                // Every chunk file is kept until stop(), so prev() fetches its chunk again.
                cachedFiles += tmp
                currentWords = resp.words
                // stop() cancels fetchJob, so audio fetched after stopping is not played, nor a
                // chunk that another has replaced.
                if (!isCurrentFetch(coroutineContext.job)) return@launch
                playFile(tmp)
            } catch (e: CancellationException) {
                // Stopped or replaced: not an error, and the queue now belongs to what came next.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "tts fetch failed", e)
                onError?.invoke(e.message ?: "TTS failed")
                stop()
            }
        }
    }

    private fun isCurrentFetch(job: Job) = fetchJob === job && job.isActive

    private fun playFile(file: File) {
        try { player?.release() } catch (_: Exception) {}
        val p = MediaPlayer()
        p.setDataSource(file.absolutePath)
        p.setOnPreparedListener {
            it.start()
            setState(State.PLAYING)
            startProgressPolling()
        }
        p.setOnCompletionListener {
            progressJob?.cancel()
            // Past the last chunk, stop() releases the player and deletes all temp files.
            queueIndex++
            if (queueIndex < queue.size) playCurrentChunk() else stop()
        }
        p.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "MediaPlayer error $what / $extra")
            onError?.invoke("Playback error $what")
            stop()
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        p.prepareAsync()
        player = p
    }

    private fun setState(s: State) { state = s; onStateChange?.invoke(s) }

    private fun startProgressPolling() {
        progressJob?.cancel()
        progressJob = scope.launch {
            try {
                // Polling ends once state leaves PLAYING, such as on pause or stop.
                while (state == State.PLAYING) {
                    // currentPosition can throw once the player is released, so this reports 0
                    // instead.
                    val pos = try { player?.currentPosition ?: 0 } catch (_: Exception) { 0 }
                    val idx = queueIndex
                    val words = currentWords
                    // Progress is sent only when the chunk has word marks.
                    if (words.isNotEmpty()) onChunkProgress?.invoke(idx, pos, words)
                    delay(90)
                }
            } catch (_: Exception) {}
        }
    }

    private fun cleanupTempFiles() {
        cachedFiles.forEach { f -> try { f.delete() } catch (_: Exception) {} }
        cachedFiles.clear()
    }

    private fun chunkText(text: String): List<String> {
        // Collapses whitespace runs, so "a\n\n  b" becomes "a b".
        val cleaned = text.replace(Regex("\\s+"), " ").trim()
        if (cleaned.isEmpty()) return emptyList()
        val maxLen = 800
        if (cleaned.length <= maxLen) return listOf(cleaned)
        val out = mutableListOf<String>()
        var current = StringBuilder()
        // A sentence is a run of non-terminators followed by terminators; text after the last
        // terminator is handled as the tail.
        val sentenceRegex = Regex("([^.!?]+[.!?]+)\\s*")
        var idx = 0
        sentenceRegex.findAll(cleaned).forEach { m ->
            idx = m.range.last + 1
            val s = m.value.trim()
            // The +1 counts the joining space; a non-empty check keeps an oversized first sentence
            // as its own chunk.
            if (current.length + s.length + 1 > maxLen && current.isNotEmpty()) {
                out += current.toString().trim()
                current = StringBuilder()
            }
            current.append(s).append(' ')
        }
        if (idx < cleaned.length) {
            val tail = cleaned.substring(idx).trim()
            if (tail.isNotEmpty()) {
                if (current.length + tail.length > maxLen && current.isNotEmpty()) {
                    out += current.toString().trim(); current = StringBuilder()
                }
                current.append(tail)
            }
        }
        if (current.isNotEmpty()) out += current.toString().trim()
        // Chunks over 800 are cut hard, possibly mid-word: a 1900-char sentence gives 800, 800 and
        // 300.
        return out.flatMap { chunk ->
            if (chunk.length <= maxLen) listOf(chunk) else chunk.chunked(maxLen)
        }
    }

    companion object {
        private const val TAG = "TtsService"
        const val DEFAULT_VOICE = "steffan"
    }
}
