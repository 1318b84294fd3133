package app.welmevo.pocket.ui.reader

import android.widget.Toast
import app.welmevo.pocket.R
import app.welmevo.pocket.data.api.TtsWordMark

/**
 * Reads the article aloud with [TtsService], from the server's audio: the speech button plays,
 * pauses and resumes, a word tapped while speech is on starts it from there, and the word being
 * spoken is marked on the page (`pocketTtsHighlight`). The service calls back from IO threads;
 * everything here runs on the UI thread.
 */
class ReaderSpeech(private val activity: ReaderActivity) {
    val tts = TtsService(activity)

    /** The page's text (`AndroidTts.setText`); its word spans carry offsets into it. */
    @Volatile var text = ""

    /** What is spoken, with whitespace made single as TtsService speaks it, and where each of its characters stands in [text]. */
    private var spoken = ""
    private var offsets = IntArray(0)

    /** Each chunk's start in [spoken], found as the chunks start, in order. */
    private val chunkStarts = mutableMapOf<Int, Int>()
    private var searchFrom = 0

    /** The chunk and word marked last: the page is told only of a new one. */
    private var marked: Pair<Int, Int>? = null

    init {
        tts.onStateChange = { s -> activity.runOnUiThread { show(s) } }
        tts.onChunkStart = { idx, chunk ->
            activity.runOnUiThread {
                chunkStarts.getOrPut(idx) { spoken.indexOf(chunk, searchFrom).also { if (it >= 0) searchFrom = it + chunk.length } }
            }
        }
        tts.onChunkProgress = { idx, posMs, words -> activity.runOnUiThread { mark(idx, posMs, words) } }
        tts.onError = { msg -> activity.runOnUiThread { Toast.makeText(activity, "Couldn't read aloud: $msg", Toast.LENGTH_SHORT).show() } }
    }

    /** The speech button: start, pause, resume, or give up waiting for the audio. */
    fun toggle() {
        when (tts.state) {
            TtsService.State.IDLE -> start(0)
            TtsService.State.PLAYING -> tts.pause()
            TtsService.State.PAUSED -> tts.resume()
            TtsService.State.PREPARING -> tts.stop()
        }
    }

    /** A word tapped at [offset] of [text]: every tap reports one, so only speech that is on moves there. */
    fun speakFrom(offset: Int) {
        if (tts.state != TtsService.State.IDLE) start(offset)
    }

    private fun start(from: Int) {
        val rest = text.substring(minOf(from, text.length))
        val out = StringBuilder()
        val at = ArrayList<Int>(rest.length)
        var gap = -1
        rest.forEachIndexed { i, c ->
            // The whitespace of Java's \s, which TtsService collapses.
            if (c in " \t\n\u000B\u000C\r") {
                if (gap < 0 && out.isNotEmpty()) gap = i
            } else {
                if (gap >= 0) { out.append(' '); at += from + gap; gap = -1 }
                out.append(c)
                at += from + i
            }
        }
        spoken = out.toString()
        offsets = at.toIntArray()
        chunkStarts.clear()
        searchFrom = 0
        tts.start(text, activity.prefs.voice, from)
    }

    private fun show(s: TtsService.State) {
        activity.binding.readerTtsButton.setImageResource(
            when (s) {
                TtsService.State.PREPARING -> R.drawable.ic_tts_loading
                TtsService.State.PLAYING -> R.drawable.ic_tts_pause
                else -> R.drawable.ic_tts_play
            },
        )
        if (s == TtsService.State.IDLE) {
            marked = null
            activity.binding.readerWebview.evaluateJavascript("pocketTtsClear()", null)
        }
    }

    /**
     * Marks the word spoken at [posMs]: the page finds it as the n-th word equal to it (as the
     * page compares words) from the chunk's start, so n counts the chunk's equal words before it.
     */
    private fun mark(idx: Int, posMs: Int, words: List<TtsWordMark>) {
        val i = words.indexOfLast { it.start <= posMs }
        val start = chunkStarts[idx] ?: return
        if (i < 0 || start < 0 || marked == idx to i) return
        marked = idx to i
        val word = words[i].text
        val nth = words.take(i).count { it.text == word || bare(it.text) == bare(word) }
        activity.binding.readerWebview.evaluateJavascript(
            "pocketTtsHighlight(${offsets[start]}, $nth, ${ReaderActivity.jsString(word)})",
            null,
        )
    }

    /** A word without what the page ignores when it compares words. */
    private fun bare(w: String) = w.replace(Regex("[^a-zA-Z0-9']"), "")
}
