/*
 * Covers the ways Android starts or describes the service without the screen: the watchdog alarm,
 * the boot broadcast, the ongoing notification and the diagnostic report. Each start check reads
 * Host.started(), which drains the queue of started services, so every call sees only what was
 * queued since the call before.
 */
package ai.dorvevan.hermesvoice

import ai.dorvevan.hermesvoice.Host.end
import ai.dorvevan.hermesvoice.Host.send
import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class WiringTest {

    @Test fun theWatchdogAlarmStartsAStoppedServiceButNotWithoutAToken() {
        val prefs = Host.phone(token = "t")
        Watchdog.arm(Host.app)
        // Takes the PendingIntent that Watchdog.arm scheduled. Firing the same alarm twice shows
        // that the watchdog reads the token at firing time.
        val alarm = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!
        alarm.send()
        Host.idle()
        assertTrue(Host.logged("watchdog: the service was not running — starting it"))
        assertEquals(listOf(VoiceService.ACTION_START), Host.started())
        // The same alarm, fired with the token now empty, must log a refusal and queue nothing.
        prefs.token = ""
        alarm.send()
        Host.idle()
        assertTrue(Host.logged("watchdog: no url or token saved yet — nothing to restart for"))
        assertTrue(Host.started().isEmpty())
    }

    /**
     * The boot checks run in order. Auto-start after reboot is checked first, then the microphone
     * permission, and only the third boot, with both allowed, queues ACTION_START.
     */
    @Test fun afterBootListeningStartsOnlyWhenEverythingAllowsIt() {
        val prefs = Host.phone(token = "t")
        fun boot() { Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); Host.idle() }
        prefs.autoStartOnBoot = false
        boot()
        assertTrue(Host.logged("boot: not starting — auto-start after reboot is switched off"))
        prefs.autoStartOnBoot = true
        // Host.phone granted the microphone, so it is taken away here to reach the permission
        // check.
        shadowOf(Host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        boot()
        assertTrue(Host.logged("boot: not starting — microphone permission is not granted"))
        // Neither refused boot queued a start.
        assertTrue(Host.started().isEmpty())
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        boot()
        assertTrue(Host.logged("boot: starting to listen (android.intent.action.BOOT_COMPLETED)"))
        assertEquals(listOf(VoiceService.ACTION_START), Host.started())
    }

    @Test fun theOngoingNotificationFollowsTheState() = Host.Bridge().use { bridge ->
        Host.phone(bridge)
        val svc = Host.service()
        Host.ttsReady()
        Host.mic(Host.voice(1.0))
        val nm = shadowOf(svc.get().getSystemService(NotificationManager::class.java))
        fun text(key: String) = nm.getNotification(VoiceService.NOTIF_ID)?.extras?.getCharSequence(key).toString()
        val seen = mutableListOf<String>()
        // The spy runs on every VoiceStatus update and records the notification text at that
        // moment. It is removed after the reply so it does not keep running.
        val spy: (VoiceStatus.State, String) -> Unit = { _, _ -> seen += text(Notification.EXTRA_TEXT) }
        VoiceStatus.listen(spy)
        svc.send(VoiceService.ACTION_PTT_TOGGLE)
        Host.waitFor("the reply") { Host.logged("hermes [standin") }
        VoiceStatus.forget(spy)
        assertTrue(seen.toString(), "listening — recording — tap to send now" in seen)
        assertTrue(seen.toString(), "thinking — heard you — working on it" in seen)
        // The notification's expanded text names the conversation and its turn.
        assertTrue(Regex("conversation standin-\\w+ · turn 1").containsMatchIn(text(Notification.EXTRA_BIG_TEXT)))
        svc.end()
    }

    @Test fun theReportHoldsPermissionsPushAndTokenLengthButNeverTheToken() {
        // Without the overlay permission, the report's perms line must say "NOT granted".
        ShadowSettings.setCanDrawOverlays(false)
        val prefs = Host.phone(token = "secret-token-123")
        val report = Logger.report(Host.app, prefs)
        assertTrue(report, report.contains("perms   : microphone granted, notifications granted, display over other apps NOT granted"))
        assertTrue(report.contains("push    : on"))
        // "secret-token-123" is 16 characters long. The report gives only that length, never the
        // token itself.
        assertTrue(report.contains("token   : set (16 chars)"))
        assertFalse(report.contains("secret-token-123"))
    }
}
