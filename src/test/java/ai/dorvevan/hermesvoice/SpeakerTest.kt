/*
 * Covers how VoiceService speaks. Text given to VoiceService.speakText becomes an intent that
 * deliver runs through the service, and the speech engine's shadow records what was said. The
 * tests check text held until the engine is ready, stopping speech, and muting while the
 * microphone records.
 */
package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.deliver
import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeakerTest {

    @Test fun textSaidBeforeTheEngineIsReadyIsSpokenOnceItIs() {
        Host.phone(token = "t")
        val svc = Host.service()
        // Sent before ttsReady, so the engine has not started and the text must wait. The bold
        // markers are expected to be removed before speaking.
        VoiceService.speakText(Host.app, "**Hello** there")
        svc.deliver()
        assertTrue(Host.spoken().isEmpty())
        Host.ttsReady()
        VoiceService.speakText(Host.app, "Again")
        svc.deliver()
        // The text held back is spoken first, when the engine becomes ready, and the later text
        // follows it.
        assertEquals(listOf("Hello there", "Again"), Host.spoken())
        svc.end()
    }

    @Test fun stopSpeakingInterruptsOrSaysThereIsNothingToStop() {
        Host.phone(token = "t")
        val svc = Host.service()
        Host.ttsReady()
        // Straight to onStartCommand: the controller would let the utterance run to its end.
        svc.get().onStartCommand(Host.intent(VoiceService.ACTION_SPEAK_TEXT).putExtra(VoiceService.EXTRA_SPEAK_TEXT, "A long answer"), 0, 2)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onStart("hermes-1") // the engine starts
        svc.get().onStartCommand(Host.intent(VoiceService.ACTION_STOP_SPEAK), 0, 3)
        assertTrue(Host.logged("STOPPED speaking (requested)"))
        // The first stop ended the utterance, so this second stop, delivered through the
        // controller, finds nothing to stop.
        svc.send(VoiceService.ACTION_STOP_SPEAK)
        assertTrue(Host.logged("nothing to stop"))
        svc.end()
    }

    @Test fun nothingIsSpokenWhileARecordingRuns() {
        Host.phone(token = "t")
        val svc = Host.service()
        Host.ttsReady()
        // A 5 s tone keeps the recording running while the text arrives, so the text is logged as
        // muted and never spoken.
        Host.mic(Host.voice(5.0))
        svc.send(VoiceService.ACTION_PTT_TOGGLE)
        Host.waitFor("the microphone") { Host.logged("PTT: microphone OPEN") }
        VoiceService.speakText(Host.app, "Not now")
        svc.deliver()
        assertTrue(Host.logged("speech: muted while recording — not saying \"Not now\""))
        assertFalse("Not now" in Host.spoken())
        svc.end()
    }
}
