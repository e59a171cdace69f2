/*
 * Logger keeps the most recent timestamped lines in memory, capped at 800, and after attach also
 * appends each new line to one log file per process. Every method that touches the buffer or file
 * holds the object's lock, so add, clear and the readers run one at a time. firstIndex and
 * generation are counters that let a caller with an earlier snapshot see how many lines have left
 * the front and whether clear has run. report is not locked itself; it calls the locked accessors
 * one by one, then builds a text summary of settings and system state and ends it with the whole
 * buffer.
 */
package ai.dorvevan.hermesvoice

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ShortcutManager
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory ring buffer for on-device diagnostics.
 *
 * Once attached, every line is also appended to a file under getExternalFilesDir(null)
 * (or filesDir when that is unavailable).
 */
object Logger {
    private val buffer = ArrayDeque<String>()
    /**
     * Shared formatter, used only inside add while the object lock is held.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)
    private const val MAX_LINES = 800
    private var file: File? = null
    private var startedAt: String = ""
    private var dropped = 0  // lines evicted off the front
    private var generation = 0  // bumped on clear()

    /** Number of lines evicted off the front so far. */
    @Synchronized fun firstIndex(): Int = dropped
    /** Bumps on [clear]. */
    @Synchronized fun generation(): Int = generation
    /** Snapshot of the lines currently held. */
    @Synchronized fun lines(): List<String> = buffer.toList()

    /** Call once with a Context to start mirroring to a file. */
    @Synchronized fun attach(ctx: Context) {
        // Only the first attach takes effect, so the session keeps a single file name even if
        // attach is called from several places.
        if (file != null) return
        startedAt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // getExternalFilesDir returns null when shared storage is unavailable, so the log falls
        // back to internal storage.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        file = File(dir, "hermes-voice-$startedAt.log")
        // A failed write is ignored and file stays set, so later add calls keep trying to append
        // to the same path.
        runCatching { file?.appendText("=== Hermes Voice log started $startedAt ===\n") }
    }

    @Synchronized fun add(message: String) {
        // A line looks like "14:03:07  message", with two spaces after the time of day.
        val line = "${stamp.format(Date())}  $message"
        buffer.addLast(line)
        // When the buffer already holds 800 lines, adding one more removes the oldest and raises
        // dropped by one. clear never resets dropped, so it counts every eviction since the
        // process started.
        while (buffer.size > MAX_LINES) { buffer.removeFirst(); dropped++ }
        // The file receives every line, including ones later evicted from memory.
        runCatching { file?.appendText(line + "\n") }
    }

    @Synchronized fun dump(): String = buffer.joinToString("\n")
    /** Last N lines only. */
    @Synchronized fun tail(n: Int): String = buffer.toList().takeLast(n).joinToString("\n")
    @Synchronized fun size(): Int = buffer.size
    /**
     * Only the memory buffer is emptied; the file and the dropped count stay as they are.
     */
    @Synchronized fun clear() { buffer.clear(); generation++ }
    @Synchronized fun path(): String? = file?.absolutePath

    /**
     * A text snapshot of the app's state, followed by the buffered log.
     */
    fun report(ctx: Context, prefs: Prefs): String {
        val sdk = Build.VERSION.SDK_INT
        val logPath = path()
        // length() gives 0 for a missing file, so existence is checked separately before the size
        // is reported.
        val logBytes = if (logPath != null) File(logPath).length() else 0L
        val logLine = if (logPath != null && File(logPath).exists()) "file: $logPath ($logBytes bytes)"
                      else "no log file"
        val shortcuts = ctx.getSystemService(ShortcutManager::class.java)
        val canPin = shortcuts?.isRequestPinShortcutSupported == true
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The API-level check comes before areBubblesAllowed, which only exists from Android 10.
        val bubbleLine = if (!prefs.bubbleOn) "off"
            else if (sdk < Build.VERSION_CODES.Q) "unsupported (needs Android 10+)"
            else if (nm?.areBubblesAllowed() == true) "on — system allows bubbles" else "on, but the system does NOT allow bubbles for this app yet"
        val liveLine = if (!prefs.liveUpdateOn) "off"
            else LiveUpdate.verdict
        val pushLine = if (!prefs.pushOn) "off"
            else if (PushListener.lastState == "connected")
                "on, connected (last event #${prefs.pushLastEventId})"
            else "on, NOT connected — ${PushListener.lastState}"
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val musicVol = audio?.getStreamVolume(AudioManager.STREAM_MUSIC)
        val musicMax = audio?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return buildString {
            appendLine("=== Hermes Voice report ===")
            appendLine("version : ${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})")
            appendLine("mode    : ${prefs.mode}   source: ${prefs.audioSource}")
            appendLine("speak   : speakReplies=${prefs.speakReplies} brief=${prefs.brief} clamp=${prefs.clampSpoken} duplex=always-on")
            appendLine("convo   : ${if (prefs.lastConversation.isBlank()) "none yet (opens on your first request)" else prefs.lastConversation + " (turn ${prefs.lastTurns})"}")
            appendLine("followUp: ${if (prefs.followUpOn && prefs.followUpSec > 0) "on, ${prefs.followUpSec}s — then \"OK Hermes\" again" else "off (wake word every turn)"}")
            appendLine("status  : widget ${if (!prefs.overlayOn) "off" else if (Settings.canDrawOverlays(ctx)) "on (overlay permission granted)" else "on, but \"display over other apps\" is NOT granted — it cannot appear"}")
            appendLine("perms   : ${Permissions.summary(ctx)}")
            appendLine("live    : $liveLine")
            appendLine("push    : $pushLine")
            appendLine("bubble  : $bubbleLine")
            appendLine("icon    : home-screen pinning ${if (canPin) "supported" else "NOT supported by this launcher"}, offered=${prefs.iconOffered}")
            appendLine("capture : silence=${prefs.silenceMs}ms minSpeech=${prefs.minSpeechMs}ms waitStart=${prefs.noSpeechMs}ms max=${prefs.maxUtterMs}ms vadThr=${prefs.vadThreshold}")
            appendLine("mediaVol: $musicVol/$musicMax  (0 = silent)")
            appendLine("baseUrl : ${prefs.baseUrl}")
            // Only the token's length is printed, never its value.
            appendLine("token   : ${if (prefs.token.isBlank()) "MISSING" else "set (${prefs.token.length} chars)"}")
            appendLine("android : ${Build.VERSION.RELEASE} (API $sdk), ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine(logLine)
            appendLine("--- log (${size()} lines) ---")
            append(dump())
        }
    }
}
