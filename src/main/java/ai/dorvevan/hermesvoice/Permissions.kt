package ai.dorvevan.hermesvoice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** What the app may do, as one line for the report. */
object Permissions {
    fun summary(ctx: Context): String {
        fun word(granted: Boolean) = if (granted) "granted" else "NOT granted"
        val mic = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Notifications need a runtime grant from Android 13 (API 33) on.
        val notify = Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return "microphone ${word(mic)}, notifications ${word(notify)}, " +
            "display over other apps ${word(Settings.canDrawOverlays(ctx))}"
    }
}
