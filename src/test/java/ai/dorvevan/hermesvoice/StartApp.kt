package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.deliver
import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.field
import ai.dorvevan.hermesvoice.Host.showing
import ai.dorvevan.hermesvoice.Host.tap
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The start: `mvn -B test -Dtest=StartApp [-Dwav=FILE]` (16 kHz mono 16-bit WAV; without one, a
 * generated tone). Robolectric is the phone here; this does the host's part and no more: the
 * bridge stand-in, the keystore stand-in, permissions, the service Android would run, the speech
 * engine's start and a microphone fed in real time. Every other step is a tap on the app's screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun readWav(file: File): ShortArray {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        while (b.getInt(pos) != 0x61746164) pos += 8 + b.getInt(pos + 4) // the "data" chunk
        val n = minOf(b.getInt(pos + 4), b.limit() - pos - 8) / 2
        return ShortArray(n) { b.getShort(pos + 8 + it * 2) }
    }

    @Test fun start() = Host.Bridge().use { bridge ->
        Host.phone()
        val screen = Host.screen()
        screen.field("bridge URL").text = bridge.url
        screen.field("token").text = bridge.token
        screen.tap("Save")
        screen.tap("Start listening")
        val svc = Robolectric.buildService(VoiceService::class.java, shadowOf(Host.app).nextStartedService).create().startCommand(0, 1)
        Host.ttsReady()
        Host.mic(System.getProperty("wav")?.let { readWav(File(it)) } ?: Host.voice(1.5))
        screen.tap("Record / send")
        svc.deliver()
        Host.waitFor("Hermes's reply", 120_000) { Host.logged("hermes [") || Host.logged("PTT: nothing heard") }
        Host.waitFor("the end of the turn") { VoiceStatus.state == VoiceStatus.State.PTT }
        Host.idle()

        val root = screen.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\n=== Hermes Voice: one exchange with the stand-in bridge ===")
        println("status:\n" + screen.showing("Conversation:")?.text)
        println("\nconversation:\n" + VoiceStatus.transcriptLines.joinToString("\n"))
        println("\nlog (tail):\n" + Logger.tail(12))
        println("\nscreen written to target/screen.png\n")
        svc.end()
    }
}
