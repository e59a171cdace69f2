/*
 * Exercises events pushed from the bridge into the running app. Each test starts its own bridge
 * process through Host.Bridge, points the phone's settings at it, starts VoiceService and waits
 * for PushListener to report "connected" before posting JSON events to the bridge. The events then
 * show up as speech, an overlay banner, VoiceStatus fields, a stored event id or log lines, which
 * the tests poll with Host.waitFor while it pumps the main looper. PushListener.lastState and
 * VoiceStatus are global objects that the tests both read and, for the reconnect case, write.
 */
package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.deliver
import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.send
import android.os.Looper
import android.view.WindowManagerGlobal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit builds a fresh instance of the class for each test, so each test gets its own bridge
     * process on its own port, and tearDown stops it.
     */
    private val bridge = Host.Bridge()

    @After fun tearDown() = bridge.close()

    /**
     * The phone must be set up before the service starts so that Prefs already hold the bridge URL
     * and token. Waiting for "connected" keeps events pushed afterwards from reaching the bridge
     * before anything is listening.
     */
    private fun listening() = Host.phone(bridge).let {
        Host.service().also { Host.waitFor("push") { PushListener.lastState == "connected" } }
    }

    @Test fun aSayEventIsSpoken() {
        val svc = listening()
        Host.ttsReady()
        // The asterisks are expected to be dropped before speaking, since the check below looks
        // for "The tea is ready".
        bridge.push("""{"type": "say", "text": "The *tea* is ready"}""")
        // deliver runs on every poll: any intent the app sends itself through startService only
        // reaches the service when it is replayed here.
        Host.waitFor("speech") { svc.deliver(); "The tea is ready" in Host.spoken() }
        svc.end()
    }

    @Test fun anAlarmPutsUpTheBannerAndItHidesAfterItsSeconds() {
        // Without the overlay permission the banner window could not be added.
        ShadowSettings.setCanDrawOverlays(true)
        val svc = listening()
        // Searches every root view that is attached to the window manager for a text view whose
        // text is exactly the warning mark plus the alarm's title.
        fun banner() = WindowManagerGlobal.getInstance().windowViews.any { Host.find(it) { v -> v.text.toString() == "⚠  Kettle" } != null }
        bridge.push("""{"type": "alarm", "title": "Kettle", "text": "boiling", "seconds": 1}""")
        Host.waitFor("the banner") { banner() }
        assertTrue(Host.logged("alarm banner shown: Kettle (auto-hides in 1s)"))
        // Moves both clocks past the alarm's 1 s lifetime: real time by the sleep, and the paused
        // main looper's time by the idleFor that follows.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(banner())
        svc.end()
    }

    @Test fun statusEventsShowInVoiceStatus() {
        val svc = listening()
        bridge.push("""{"type": "progress", "text": "reading the calendar"}""")
        bridge.push("""{"type": "heard", "text": "what is on today"}""")
        bridge.push("""{"type": "answer", "text": "two meetings"}""")
        bridge.push("""{"type": "approval", "session": "s1", "command": "rm old.txt", "description": "tidy up"}""")
        // Only the last event pushed, the approval, is waited for. The assertions after it rely on
        // the earlier three having been handled in push order.
        Host.waitFor("the approval") { VoiceStatus.pendingApproval != null }
        assertEquals(VoiceStatus.Approval("s1", "rm old.txt", "tidy up"), VoiceStatus.pendingApproval)
        assertEquals("reading the calendar", VoiceStatus.progressLines.last())
        // A heard event lands in the transcript with a "you: " prefix, while the answer goes to
        // lateAnswer and not into the transcript.
        assertEquals("you: what is on today", VoiceStatus.transcriptLines.last())
        assertEquals("two meetings", VoiceStatus.lateAnswer)
        bridge.push("""{"type": "approved"}""")
        bridge.push("""{"type": "note", "text": "note from the bridge"}""")
        // The note was pushed after "approved", so once the note has arrived the approval must
        // already be cleared.
        Host.waitFor("the note") { VoiceStatus.transcriptLines.lastOrNull() == "note from the bridge" }
        assertNull(VoiceStatus.pendingApproval)
        svc.end()
    }

    @Test fun afterAReconnectEventsAlreadySeenAreNotHandedOnTwice() {
        val svc = listening()
        bridge.push("""{"type": "note", "text": "seen once"}""")
        Host.waitFor("the first note") { VoiceStatus.transcriptLines.lastOrNull() == "seen once" }
        // Overwritten so that the wait below cannot pass on the "connected" left over from the
        // first connection.
        PushListener.lastState = "reconnecting"
        svc.send(VoiceService.ACTION_PUSH_RESTART)
        Host.waitFor("the reconnect") { PushListener.lastState == "connected" }
        bridge.push("""{"type": "note", "text": "after the reconnect"}""")
        Host.waitFor("the second note") { VoiceStatus.transcriptLines.lastOrNull() == "after the reconnect" }
        assertEquals(1, VoiceStatus.transcriptLines.count { it == "seen once" })
        // Two notes have been pushed, and the last event id stored is 2.
        assertEquals(2, Prefs(Host.app).pushLastEventId)
        svc.end()
    }

    @Test fun aServiceDestroyedWithoutAStopEndsItsPushListener() {
        // Ends the service with destroy alone, with no ACTION_STOP first, and the listener must
        // still end up "stopped".
        listening().destroy()
        assertEquals("stopped", PushListener.lastState)
    }

    @Test fun withTheBridgeDownTheReportSaysPushIsNotConnectedAndWhy() {
        bridge.close()
        // The closed bridge's URL and token are still saved, so the service keeps dialling a port
        // with nothing behind it, and the report shows the exception name after "NOT connected".
        val prefs = Host.phone(bridge)
        val svc = Host.service()
        Host.waitFor("a failed connection") { PushListener.lastState.startsWith("ConnectException") }
        assertTrue(Logger.report(Host.app, prefs).contains("push    : on, NOT connected — ConnectException"))
        svc.end()
    }
}
