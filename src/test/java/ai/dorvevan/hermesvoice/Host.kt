package ai.dorvevan.hermesvoice

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import standin.keystore.AndroidKeyStoreProvider
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security
import java.time.Duration
import kotlin.math.sin

/** The host's part for the tests: what the phone, the user's voice and the bridge would do. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** stubs/bridge.py on a free 127.0.0.1 port. */
    class Bridge(val token: String = "secret-token") : Closeable {
        val logFile: File = File.createTempFile("bridge-log", ".txt")
        private val proc = ProcessBuilder("python3", "stubs/bridge.py", "--port", "0", "--token", token,
            "--log-file", logFile.path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val url = "http://127.0.0.1:" + proc.inputStream.bufferedReader().readLine().removePrefix("port ")

        fun push(event: String) {
            val c = URL("$url/push").openConnection() as HttpURLConnection
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $token")
            c.outputStream.use { it.write(event.toByteArray()) }
            check(c.responseCode == 200)
        }

        override fun close() { proc.destroy(); proc.waitFor() }
    }

    /** The keystore, the permissions and the bridge setup a user would have. */
    fun phone(bridge: Bridge? = null, token: String? = bridge?.token): Prefs {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Logger.clear()
        return Prefs(app).apply {
            if (bridge != null) baseUrl = bridge.url
            if (token != null) this.token = token
        }
    }

    /** [silent] s of quiet, [speech] s of a loud tone, then quiet: 16 kHz mono. */
    fun voice(speech: Double, silent: Double = 0.4, level: Int = 6000): ShortArray {
        val from = (silent * 16000).toInt()
        val to = from + (speech * 16000).toInt()
        return ShortArray(to + 16000) { if (it in from until to) (level * sin(it * 0.12)).toInt().toShort() else 0 }
    }

    /** The microphone hears [pcm] in real time once read, then silence. */
    fun mic(pcm: ShortArray) {
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size / 16L)
                    for (i in 0 until size) buf[off + i] = if (pos < pcm.size) pcm[pos++] else 0
                    return size
                }
            }
        }
    }

    fun intent(action: String) = Intent(app, VoiceService::class.java).setAction(action)

    /** What Android does with a startService: runs the service with the intent. */
    fun service(action: String = VoiceService.ACTION_START): ServiceController<VoiceService> =
        Robolectric.buildService(VoiceService::class.java, intent(action)).create().startCommand(0, 1)

    fun ServiceController<VoiceService>.send(action: String) = withIntent(intent(action)).startCommand(0, 1)

    /** Runs every intent the app started with startService through this service. */
    fun ServiceController<VoiceService>.deliver() {
        while (true) withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 1)
    }

    fun ServiceController<VoiceService>.end() {
        send(VoiceService.ACTION_STOP).destroy()
        ShadowAudioRecord.clearSource()
    }

    /** The speech engine finishes starting. */
    fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun logged(text: String) = Logger.lines().any { text in it }

    /** The actions of the services the app asked Android to start since the last call. */
    fun started(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    fun screen(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The text view under [root] that [match] picks. */
    fun find(root: View, match: (TextView) -> Boolean): TextView? = when {
        root is TextView && match(root) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
        else -> null
    }

    /** The text view whose text or hint is [label]. */
    fun MainActivity.field(label: String) =
        find(window.decorView) { it.text.toString() == label || it.hint?.toString() == label }!!

    fun MainActivity.tap(label: String) {
        field(label).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text view on the screen that holds [part]. */
    fun MainActivity.showing(part: String) = find(window.decorView) { part in it.text.toString() }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun waitFor(what: String, ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + Logger.tail(40) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
