package ai.dorvevan.hermesvoice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the launcher's answer to a pinned home-screen shortcut request.
 */
class ShortcutPinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
        val ok = intent.action == ACTION_PIN_RESULT && id != null
        Logger.add(
            if (ok) "home-screen icon: added by the launcher ($id)"
            else "home-screen icon: the launcher did not add it — drag it out of the app drawer, or tap \"Add icon to home screen\" again"
        )
        // Either outcome marks the icon as offered.
        Prefs(context).iconOffered = true
    }

    companion object {
        const val ACTION_PIN_RESULT = "ai.dorvevan.hermesvoice.PIN_RESULT"
    }
}
