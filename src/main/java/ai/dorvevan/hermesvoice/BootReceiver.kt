/*
 * Starts VoiceService after a reboot or an app update once a fixed chain of checks passes; the
 * first failing check logs its reason and ends the broadcast, so each skip leaves one log line.
 */
package ai.dorvevan.hermesvoice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored before preferences or the watchdog are touched.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = Prefs(context)
        // Re-arm the watchdog before any of the checks below.
        Watchdog.arm(context)

        if (prefs.quitByUser) {
            Logger.add("boot: not starting — you quit the app; press \"Start listening\" to bring it back")
            return
        }
        if (!prefs.autoStartOnBoot) { Logger.add("boot: not starting — auto-start after reboot is switched off"); return }
        if (prefs.token.isBlank()) { Logger.add("boot: not starting — the app has no token configured"); return }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Logger.add("boot: not starting — microphone permission is not granted"); return
        }
        // An already running service is left alone and only noted in the log.
        if (VoiceService.isRunning()) { Logger.add("boot: already listening"); return }
        Logger.add("boot: starting to listen (${intent.action})")
        // A failure to start is logged here instead of being thrown out of onReceive.
        try { VoiceService.start(context) } catch (t: Throwable) { Logger.add("boot: could not start listening — ${t.javaClass.simpleName}: ${t.message}") }
    }
}
