/*
 * Posts a result notification for a user action on its own channel, creating the channel if it is
 * missing, then logs the action. Every call uses the same notification ID, so a new result
 * replaces the previous one instead of stacking.
 */
package ai.dorvevan.hermesvoice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Tells the user what happened after they pressed something: a short
 * notification with the result, plus a line in the log.
 */
object Feedback {

    private const val CHANNEL = "hermes_voice_feedback"
    private const val ID = 1001

    fun result(context: Context, what: String, detail: String) {
        // Without a NotificationManager the method returns before logging, so nothing at all is
        // recorded.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Failures while posting are ignored; the press is still logged below.
        runCatching {
            // The channel is created only on the first call; later calls find it and reuse it.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel(
                    CHANNEL, "Hermes Voice — button results",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "What happened after you pressed something"
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }.also(nm::createNotificationChannel)
            }

            // Tapping opens MainActivity; FLAG_UPDATE_CURRENT refreshes any existing PendingIntent
            // with request code 0.
            val tap = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // setOnlyAlertOnce keeps repeated posts under the same ID from alerting again, and
            // auto-cancel removes the notification once it is tapped.
            val note = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle(what)
                .setContentText(detail)
                .setStyle(Notification.BigTextStyle().bigText(detail))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(tap)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                // Removed automatically after three minutes.
                .setTimeoutAfter(3 * 60_000L)
                .build()

            nm.notify(ID, note)
        }

        Logger.add("pressed: $what — $detail")
    }
}
