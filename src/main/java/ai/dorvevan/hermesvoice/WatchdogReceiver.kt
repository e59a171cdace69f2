package ai.dorvevan.hermesvoice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The watchdog alarm's receiver: one [Watchdog.tick] per alarm. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Watchdog.ACTION) Watchdog.tick(context)
    }
}
