package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.send
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val bridge = Host.Bridge()

    @After fun tearDown() = bridge.close()

    /** One push-to-talk take of [pcm], until [until] is logged. */
    private fun take(prefs: Prefs, pcm: ShortArray, until: String) {
        val svc = Host.service()
        Host.ttsReady()
        Host.mic(pcm)
        svc.send(VoiceService.ACTION_PTT_TOGGLE)
        Host.waitFor(until) { Host.logged(until) }
        Host.waitFor("the service to settle") { VoiceStatus.state == VoiceStatus.State.PTT }
        svc.end()
    }

    @Test fun pushToTalkTakeReachesTheBridgeAndTheReplyIsSpoken() {
        take(Host.phone(bridge), Host.voice(1.0), "hermes [standin")
        assertEquals("[1.0 seconds of speech]", VoiceStatus.lastYou)
        assertTrue(VoiceStatus.lastHermes.startsWith("I got [1.0 seconds of speech]"))
        assertTrue(VoiceStatus.conversation.startsWith("standin-"))
        assertEquals(1, VoiceStatus.turns)
        assertEquals("Stand-in conversation", VoiceStatus.conversationName)
        assertTrue(Host.spoken().any { it.startsWith("I got [1.0 seconds of speech]") })
    }

    @Test fun aTakeWithoutSpeechEndsWithTheBridgeHearingNothing() {
        val prefs = Host.phone(bridge).apply { vadThreshold = 0.01f }
        // A hum loud enough for the phone's detector at this threshold, too quiet to be speech.
        take(prefs, Host.voice(1.0, level = 200), "PTT: the bridge heard nothing in that recording")
        assertTrue(Host.spoken().isEmpty())
    }

    @Test fun aWrongTokenIsSpokenAsRejected() {
        take(Host.phone(bridge, token = "wrong"), Host.voice(1.0), "ERROR (push-to-talk): IOException: HTTP 401")
        assertEquals(listOf("That did not work: the bridge rejected my token."), Host.spoken())
    }

    @Test fun theProvisionalTranscriptShowsWhileRecording() {
        val seen = mutableListOf<String>()
        val spy: (VoiceStatus.State, String) -> Unit = { _, _ -> seen += VoiceStatus.lastYou }
        VoiceStatus.listen(spy)
        take(Host.phone(bridge), Host.voice(2.0), "hermes [standin")
        VoiceStatus.forget(spy)
        assertTrue(seen.toString(), seen.any { it.matches(Regex("\\[\\d\\.\\d seconds of speech]…")) })
    }

    @Test fun aCrashOfThePreviousRunIsUploadedAtTheNextStart() {
        Host.phone(bridge)
        // What an earlier process's install left in the preferences.
        Host.app.getSharedPreferences("crash_guard", 0).edit().putBoolean("handler_installed", true).commit()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashGuard.install(Host.app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Thread.setDefaultUncaughtExceptionHandler(before)
        val svc = Host.service()
        Host.waitFor("the start report") { bridge.logFile.readText().contains("IllegalStateException: boom") }
        assertTrue(bridge.logFile.readText().contains("--- previous run crashed with ---"))
        svc.end()
    }
}
