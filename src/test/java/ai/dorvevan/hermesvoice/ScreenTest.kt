/*
 * Drives MainActivity the way a user would: it finds views by their text or hint, taps them and
 * checks what reached Prefs, VoiceStatus, the log, the shortcut manager or the service. Under
 * Robolectric a tap that starts the service only queues a startService intent. Tests that need a
 * running service therefore build it with Host.service and call deliver after each tap, so the
 * queued intents run through it. Tests that need replies start a Host.Bridge inside use, so the
 * process stops even when an assertion fails.
 */
package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.deliver
import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.field
import ai.dorvevan.hermesvoice.Host.send
import ai.dorvevan.hermesvoice.Host.showing
import ai.dorvevan.hermesvoice.Host.tap
import android.content.Intent
import android.content.pm.ShortcutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Auto-start on open is switched off because otherwise opening the screen queues an
     * ACTION_START of its own, as the last test shows, and that intent would appear in
     * Host.started() or in deliver.
     */
    private fun quietPhone(bridge: Host.Bridge? = null, token: String? = bridge?.token) =
        Host.phone(bridge, token).apply { autoStartOnOpen = false }

    @Test fun urlAndTokenAreSavedThroughTheFields() {
        quietPhone()
        val screen = Host.screen()
        // The fields are found by their hint. The values reach Prefs only once Save is tapped.
        screen.field("bridge URL").text = "http://bridge.test:8646"
        screen.field("token").text = "tok-42"
        screen.tap("Save")
        assertEquals("http://bridge.test:8646", Prefs(Host.app).baseUrl)
        assertEquals("tok-42", Prefs(Host.app).token)
    }

    @Test fun startListeningStartsTheService() {
        quietPhone(token = "t")
        Host.screen().tap("Start listening")
        // Host.started drains the queue of started services, so exactly one ACTION_START shows
        // that the tap started the service once.
        assertEquals(listOf(VoiceService.ACTION_START), Host.started())
    }

    /**
     * The tone runs for 8 s after 0.4 s of quiet, and the microphone feeds it in real time. About
     * 1.5 s after the microphone opens, the take is still inside the tone, so it can only end
     * because of the second tap, which the log line "tapped — sending now" confirms.
     */
    @Test fun recordSendTogglesAPushToTalkTake() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        val svc = Host.service()
        Host.ttsReady()
        Host.mic(Host.voice(8.0))
        val screen = Host.screen()
        screen.tap("Record / send")
        svc.deliver()
        Host.waitFor("the recording") { Host.logged("PTT: microphone OPEN") }
        Thread.sleep(1500)
        screen.tap("Record / send")
        svc.deliver()
        Host.waitFor("the reply") { Host.logged("hermes [standin") }
        assertTrue(Host.logged("PTT: tapped — sending now"))
        svc.end()
    }

    @Test fun eachTakeAddsItsExchangeAfterTheOnesBefore() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        val svc = Host.service()
        Host.ttsReady()
        // A note first: push is connected, and what follows the note is this test's.
        bridge.push("""{"type": "note", "text": "push is up"}""")
        Host.waitFor("push") { VoiceStatus.transcriptLines.lastOrNull() == "push is up" }
        val screen = Host.screen()
        // Every take installs a new 2 s tone, because Host.mic starts its read position at 0 only
        // for a new array. The take counts as done once the latest reply ends with "Turn N.".
        fun take(turn: Int) {
            Host.mic(Host.voice(2.0))
            screen.tap("Record / send")
            svc.deliver()
            Host.waitFor("turn $turn") { VoiceStatus.lastHermes.endsWith("Turn $turn.") }
        }
        take(1)
        take(2)
        // Ending the conversation between the second and third takes must not remove the earlier
        // exchanges from the transcript.
        screen.tap("End conversation")
        svc.deliver()
        take(3)
        // Taking lines back to the note leaves only the exchanges from this test.
        val exchanges = VoiceStatus.transcriptLines.takeLastWhile { it != "push is up" }
        assertEquals(exchanges.toString(), 3, exchanges.size)
        exchanges.forEachIndexed { i, e -> assertTrue(e, e.matches(Regex("you: (\\[.+])\nhermes: I got \\1\\. .* Turn ${i + 1}\\."))) }
        // The conversation panel shows the exchanges joined by one blank line.
        Host.waitFor("the conversation panel") { screen.showing(exchanges.joinToString("\n\n")) != null }
        svc.end()
    }

    @Test fun statusConversationAndLogFollowLive() {
        quietPhone()
        val screen = Host.screen()
        // VoiceStatus is fed directly with no service running, to check only how the screen
        // renders it.
        VoiceStatus.update(VoiceStatus.State.THINKING, "checking the weather")
        VoiceStatus.exchange("will it rain", "not today", "session-0123456789ab", 3)
        VoiceStatus.lateAnswer("the bus is late")
        VoiceStatus.approval("s", "rm cache", "free space")
        Host.idle()
        // The conversation id "session-0123456789ab" is shown as "…456789ab", its last 8
        // characters, followed by the turn number.
        for (part in listOf("thinking — checking the weather", "Conversation: …456789ab · turn 3",
                "you: will it rain\nhermes: not today", "Late answer: the bus is late", "Approval needed: rm cache — free space"))
            assertTrue(part, screen.showing(part) != null)
        VoiceStatus.clearApproval()

        // With following on, 80 lines are more than the view holds, so the scroll view must have
        // moved down to the newest line.
        screen.tap("Follow the log")
        repeat(80) { VoiceService.emit("log line $it") }
        Host.idle()
        val log = screen.showing("log line 79")!!
        assertTrue((log.parent as QuietScrollView).scrollY > 0)
        screen.tap("Clear log")
        // Clear log empties the same text view that was found above.
        assertEquals("", log.text.toString())

        // A second tap turns following off. New lines are still added to the text, but the scroll
        // position set to the top stays at 0.
        screen.tap("Follow the log")
        (log.parent as QuietScrollView).scrollTo(0, 0)
        repeat(80) { VoiceService.emit("unfollowed line $it") }
        Host.idle()
        assertTrue(log.text.contains("unfollowed line 79"))
        assertEquals(0, (log.parent as QuietScrollView).scrollY)
    }

    @Test fun aSettingChangedOnTheScreenIsWhatTheServiceReads() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        // Speak replies is on by default, as the reset test in VaultTest shows, so this tap turns
        // it off before the service starts. The service must then read the setting from the screen
        // and say nothing aloud.
        Host.screen().tap("Speak replies")
        val svc = Host.service()
        Host.ttsReady()
        Host.mic(Host.voice(1.0))
        svc.send(VoiceService.ACTION_PTT_TOGGLE)
        Host.waitFor("the reply") { Host.logged("hermes [standin") }
        assertTrue(VoiceStatus.lastHermes.startsWith("I got"))
        assertTrue(Host.spoken().isEmpty())
        svc.end()
    }

    @Test fun pushSwitchedOffOnTheScreenStaysOff() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        val svc = Host.service()
        Host.waitFor("push") { PushListener.lastState == "connected" }
        Host.screen().tap("Push events from the bridge")
        svc.deliver()
        // The listener is stopped off the main looper, so real time is allowed for it to reach
        // "stopped".
        Thread.sleep(300)
        assertEquals("stopped", PushListener.lastState)
        svc.end()
    }

    @Test fun theControlButtonsReachTheService() {
        quietPhone(token = "t")
        val svc = Host.service()
        val screen = Host.screen()
        // Every button reaches the service through a queued startService, so each tap is followed
        // by deliver.
        screen.tap("End conversation")
        svc.deliver()
        assertTrue(Host.logged("conversation ended (X on the status widget)"))
        screen.tap("Stop speaking")
        svc.deliver()
        assertTrue(Host.logged("nothing to stop"))
        screen.tap("Stop listening")
        svc.deliver()
        assertFalse(VoiceService.isRunning())
        // Quit records quitByUser and finishes the screen. After that, the watchdog tick and the
        // boot broadcast must both log their refusal and queue no start.
        screen.tap("Quit")
        svc.deliver()
        assertTrue(Prefs(Host.app).quitByUser)
        assertTrue(screen.isFinishing)
        Watchdog.tick(Host.app)
        assertTrue(Host.logged("watchdog: staying out — you quit the app"))
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        assertTrue(Host.logged("boot: not starting — you quit the app"))
        assertTrue(Host.started().isEmpty())
        svc.end()
    }

    @Test fun addIconPinsTheShortcutAndTheLaunchersAnswerIsLogged() {
        quietPhone()
        Host.screen().tap("Add icon to home screen")
        val pinned = Host.app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts
        // Exactly one shortcut is pinned, with this id.
        assertEquals(listOf("hermes-voice-ok-hermes"), pinned.map { it.id })
        // The launcher's answer arrives asynchronously, so it is waited for rather than checked at
        // once.
        Host.waitFor("the launcher's answer") { Host.logged("home-screen icon: added by the launcher (hermes-voice-ok-hermes)") }
        assertTrue(Prefs(Host.app).iconOffered)
    }

    @Test fun openingFromTheShortcutCapturesOneTakeOnAStoppedService() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        assertFalse(VoiceService.isRunning())
        // Opening the screen with ACTION_CAPTURE queues an ACTION_ONESHOT. The service is then
        // built from that very intent instead of through Host.service, which would use
        // ACTION_START.
        Host.screen(Intent(Host.app, MainActivity::class.java).setAction(MainActivity.ACTION_CAPTURE))
        val capture = shadowOf(Host.app).nextStartedService
        assertEquals(VoiceService.ACTION_ONESHOT, capture.action)
        Host.mic(Host.voice(1.0))
        val svc = Robolectric.buildService(VoiceService::class.java, capture).create().startCommand(0, 1)
        Host.ttsReady()
        Host.waitFor("the reply") { Host.logged("hermes [standin") }
        // A one-shot capture opens the microphone once and no more.
        assertEquals(1, Logger.lines().count { "PTT: microphone OPEN" in it })
        svc.end()
    }

    @Test fun echoTestAndSendReportGiveTheirResult() = Host.Bridge().use { bridge ->
        quietPhone(bridge)
        val screen = Host.screen()
        screen.tap("Echo test")
        Host.waitFor("the verdict") { Host.logged("pressed: Echo test — This phone has no built-in echo canceller.") }
        // With no built-in echo canceller on this phone, the Aec3 delay statistic stays at 0.
        assertEquals(0, Aec3.stats()[Aec3.STAT_DELAY_MS])
        screen.tap("Send report")
        Host.waitFor("the report") { Host.logged("pressed: Send report — sent to the bridge") }
        // The bridge writes what it receives to its log file, so the report's header shows up
        // there.
        assertTrue(bridge.logFile.readText().contains("=== Hermes Voice report ==="))
    }

    @Test fun listeningStartsOnOpenUnlessTheUserQuit() {
        // Host.phone is used here instead of quietPhone, so auto-start on open keeps its default.
        val prefs = Host.phone(token = "t")
        Host.screen()
        assertEquals(listOf(VoiceService.ACTION_START), Host.started())
        prefs.quitByUser = true
        Host.screen()
        assertTrue(Host.started().isEmpty())
        assertNull(shadowOf(Host.app).nextStartedService)
    }
}
