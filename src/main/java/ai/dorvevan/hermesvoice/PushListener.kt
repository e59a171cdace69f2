package ai.dorvevan.hermesvoice

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the bridge's event stream (`GET /events`, server-sent events) on its own thread and hands
 * each event on by its type. Each event id is stored, and sent back as Last-Event-ID, so a
 * reconnect resumes after the last event seen. A failure is retried after a pause until [stop].
 */
class PushListener(private val ctx: Context, private val log: (String) -> Unit) {

    companion object {
        private const val RETRY_MS = 5_000L
        private const val READ_MS = 90_000

        /** "connected", or why not. */
        @Volatile var lastState: String = "not started"
    }

    @Volatile private var stopped = false
    @Volatile private var conn: HttpURLConnection? = null
    private var thread: Thread? = null

    fun start() {
        if (thread?.isAlive == true) return
        stopped = false
        thread = Thread({ loop() }, "hermes-push").also { it.start() }
    }

    fun stop() {
        stopped = true
        thread?.interrupt()
        runCatching { conn?.disconnect() }
        thread = null
        lastState = "stopped"
    }

    private fun loop() {
        while (!stopped) {
            val why = try {
                listen()
                "the bridge closed the event stream"
            } catch (t: Throwable) {
                "${t.javaClass.simpleName}: ${t.message}"
            }
            if (stopped) break
            lastState = why
            log("push: $why — reconnecting in ${RETRY_MS / 1000}s")
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { }
        }
    }

    private fun listen() {
        val prefs = Prefs(ctx)
        val c = URL(prefs.baseUrl.trimEnd('/') + "/events").openConnection() as HttpURLConnection
        conn = c
        try {
            c.connectTimeout = 10_000
            // The bridge sends a comment line now and then, so a silent stream means a dead link.
            c.readTimeout = READ_MS
            c.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            c.setRequestProperty("Accept", "text/event-stream")
            c.setRequestProperty("Last-Event-ID", prefs.pushLastEventId.toString())
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            lastState = "connected"
            log("push: connected (after event #${prefs.pushLastEventId})")
            c.inputStream.bufferedReader().use { reader ->
                var id = 0
                val data = StringBuilder()
                while (!stopped) {
                    val line = reader.readLine() ?: return
                    when {
                        line.startsWith("id:") -> id = line.substring(3).trim().toIntOrNull() ?: id
                        line.startsWith("data:") -> data.append(line.substring(5).trim())
                        line.isEmpty() && data.isNotEmpty() -> {
                            if (id > 0) prefs.pushLastEventId = id
                            handle(JSONObject(data.toString()))
                            data.setLength(0)
                        }
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    private fun handle(ev: JSONObject) {
        val text = ev.optString("text")
        when (val type = ev.optString("type")) {
            "say" -> VoiceService.speakText(ctx, text)
            "alarm" -> AlarmOverlay(ctx).show(ev.optString("title", "Hermes"), text, ev.optInt("seconds", 30))
            "progress" -> VoiceStatus.progress(text)
            "heard" -> VoiceStatus.said(text)
            "answer" -> VoiceStatus.lateAnswer(text)
            "approval" -> VoiceStatus.approval(ev.optString("session"), ev.optString("command"), ev.optString("description"))
            "approved" -> VoiceStatus.clearApproval()
            "note" -> VoiceStatus.note(text)
            else -> log("push: ignored an event of type \"$type\"")
        }
    }
}
