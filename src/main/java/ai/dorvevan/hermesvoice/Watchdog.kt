package ai.dorvevan.hermesvoice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Foreground-service watchdog. A repeating AlarmManager alarm periodically checks whether
 * [VoiceService] is still running and starts it again if it is not.
 */
object Watchdog {

    const val ACTION = "ai.dorvevan.hermesvoice.action.WATCHDOG"

    private const val INTERVAL_MS: Long = 15 * 60 * 1000L

    /**
     * Same request code and action every time, so the PendingIntent built by disarm matches the
     * one arm set and cancel finds it.
     */
    private fun pending(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            0,
            Intent(ctx, WatchdogReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun arm(ctx: Context) {
        val alarms = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: run {
            Logger.add("watchdog: no alarm service on this device — cannot watch the service")
            return
        }
        // The first check comes one interval after arming, not immediately.
        val first = SystemClock.elapsedRealtime() + INTERVAL_MS
        runCatching {
            // Inexact, so the system may shift and batch the checks. ELAPSED_REALTIME_WAKEUP wakes
            // the device and ignores wall-clock changes.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, INTERVAL_MS, pending(ctx))
        }.onSuccess {
            Logger.add("watchdog: armed, checking every 15 min")
        }.onFailure { e ->
            Logger.add("watchdog: could not arm the alarm — ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun disarm(ctx: Context) {
        val alarms = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarms.cancel(pending(ctx)) }
        Logger.add("watchdog: disarmed")
    }

    /** One check. Called by [WatchdogReceiver]. */
    fun tick(ctx: Context) {
        val prefs = Prefs(ctx)
        // This is checked first, so a deliberate quit wins even when setup is complete.
        if (prefs.quitByUser) {
            // The user closed the app on purpose — that must hold against us too.
            Logger.add("watchdog: staying out — you quit the app")
            return
        }
        if (prefs.baseUrl.isBlank() || prefs.token.isBlank()) {
            // Nothing to connect to until setup is done.
            Logger.add("watchdog: no url or token saved yet — nothing to restart for")
            return
        }
        if (!VoiceService.isRunning()) {
            Logger.add("watchdog: the service was not running — starting it")
            runCatching {
                VoiceService.start(ctx)
            }.onFailure { e ->
                // Android may refuse the foreground start; say so.
                Logger.add("watchdog: restart refused — ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }
}
