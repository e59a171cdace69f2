package ai.dorvevan.hermesvoice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Speaks through the system TextToSpeech engine. Text said before the engine is ready waits and is
 * spoken once it is. While muted nothing is spoken: text said meanwhile is dropped. With [useAec3]
 * every chunk the engine renders is handed to [Aec3] as the canceller's reference, 10 ms at a time.
 */
class Speaker(ctx: Context, private val useAec3: Boolean = false, private val log: (String) -> Unit) {

    @Volatile private var ready = false
    @Volatile private var muted = false
    private val waiting = mutableListOf<String>()
    private val done = ConcurrentHashMap<String, CountDownLatch>()
    private val ids = AtomicInteger()

    /** True from the start of an utterance to its end. */
    @Volatile var isSpeaking = false
        private set

    private val tts: TextToSpeech = TextToSpeech(ctx) { status ->
        if (status != TextToSpeech.SUCCESS) {
            log("speech: the text-to-speech engine failed to start (status $status)")
            return@TextToSpeech
        }
        log("speech: engine ready")
        val queued = synchronized(waiting) { ready = true; waiting.toList().also { waiting.clear() } }
        queued.forEach { speak(it) }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { isSpeaking = true }
            override fun onDone(utteranceId: String) = finished(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finished(utteranceId)
            override fun onStop(utteranceId: String, interrupted: Boolean) = finished(utteranceId)
            override fun onAudioAvailable(utteranceId: String, audio: ByteArray) {
                if (!useAec3) return
                var off = 0
                while (off + Aec3.FRAME_BYTES <= audio.size) {
                    Aec3.processReverse(ByteBuffer.wrap(audio, off, Aec3.FRAME_BYTES).slice(), Aec3.FRAME_BYTES)
                    off += Aec3.FRAME_BYTES
                }
            }
        })
    }

    private fun finished(id: String) {
        isSpeaking = false
        done.remove(id)?.countDown()
    }

    fun say(text: String) { speak(text) }

    /** Speaks [text] and returns when it has been said, or after a bound that grows with its length. */
    fun sayBlocking(text: String) {
        val latch = speak(text)?.let { done[it] } ?: return
        latch.await(10_000L + 120L * text.length, TimeUnit.MILLISECONDS)
    }

    /** The utterance id, or null when nothing was handed to the engine. */
    private fun speak(text: String): String? {
        if (text.isBlank()) return null
        if (muted) {
            log("speech: muted while recording — not saying \"${text.take(80)}\"")
            return null
        }
        synchronized(waiting) {
            if (!ready) { waiting.add(text); return null }
        }
        val id = "hermes-${ids.incrementAndGet()}"
        done[id] = CountDownLatch(1)
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
            done.remove(id)
            log("speech: the engine refused \"${text.take(80)}\"")
            return null
        }
        return id
    }

    /** Stops playback and drops what waits; true when something was playing. */
    fun interrupt(): Boolean {
        val was = isSpeaking
        synchronized(waiting) { waiting.clear() }
        runCatching { tts.stop() }
        isSpeaking = false
        done.values.forEach { it.countDown() }
        done.clear()
        return was
    }

    fun setMuted(m: Boolean) { muted = m }

    fun shutdown() {
        interrupt()
        runCatching { tts.shutdown() }
    }
}
