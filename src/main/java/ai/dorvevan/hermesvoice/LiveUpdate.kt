package ai.dorvevan.hermesvoice

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

/**
 * Requests promotion of an ongoing notification on Android 16 (API 36)
 * and records the outcome in [verdict].
 *
 * Both `NotificationManager.canPostPromotedNotifications()` and
 * `Notification.Builder.setRequestPromotedOngoing(boolean)` are reached
 * through reflection, and every failure is turned into a verdict string
 * rather than thrown.
 */
object LiveUpdate {

    /** SDK 36+ is required for any of this. */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= 36

    /** Result of the most recent promotion attempt. */
    @Volatile
    var verdict: String = "not tried yet"

    /**
     * Query the runtime gate. Returns null when the call fails or does not
     * return a Boolean.
     */
    private fun canPromote(mgr: NotificationManager): Boolean? =
        runCatching {
            // Looked up by name, so no compile-time reference to the API 36 method is needed.
            val method = NotificationManager::class.java.getMethod("canPostPromotedNotifications")
            // A result that is not a Boolean becomes null, the same as a failed call.
            method.invoke(mgr) as? Boolean
        }.getOrNull()

    /**
     * Requests promotion on [builder] (if possible) and records the outcome in
     * [verdict]. Returns the verdict string, never throwing.
     *
     * @param mgr      the [NotificationManager] used for the gate check.
     * @param builder  the [Notification.Builder] promotion is requested on.
     */
    fun promote(mgr: NotificationManager, builder: Notification.Builder): String {
        if (!supported()) {
            verdict = "not available (needs Android 16+)"
            return verdict
        }
        val canPost = canPromote(mgr)
        // Only an explicit false stops here; null (unknown) still goes on to request promotion.
        if (canPost == false) {
            verdict = "the system says this app may not post promoted notifications " +
                "(canPostPromotedNotifications=false)"
            return verdict
        }
        return runCatching {
            // java.lang.Boolean.TYPE matches the primitive boolean parameter; the boxed Boolean
            // class would not find the method.
            val m = Notification.Builder::class.java.getMethod(
                "setRequestPromotedOngoing", java.lang.Boolean.TYPE
            )
            // Any exception from the lookup or the call lands in getOrElse, so promote never
            // throws.
            m.invoke(builder, true)
            verdict = if (canPost == true) {
                "requested; the system allows promotion — look for the chip in the status bar"
            } else {
                "requested (the promotion check is unavailable on this build)"
            }
            verdict
        }.getOrElse { e ->
            verdict = "could not request promotion: ${e.javaClass.simpleName}: ${e.message}"
            verdict
        }
    }
}
