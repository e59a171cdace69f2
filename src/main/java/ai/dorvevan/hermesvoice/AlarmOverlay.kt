package ai.dorvevan.hermesvoice

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A red warning banner drawn over other apps at the top of the screen.
 * It needs the "display over other apps" permission and hides itself
 * after a number of seconds, or when dismissed or tapped.
 */
class AlarmOverlay(private val ctx: Context) {

    /**
     * show() and hide() both post to the main looper, so root, params and hideAt are only read or
     * written on that thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var root: View? = null
    private var params: WindowManager.LayoutParams? = null

    /** Wall-clock time the banner should be hidden, epoch millis. 0 = not scheduled. */
    private var hideAt = 0L

    /**
     * Polls once a second against the wall clock and re-posts itself until the banner is gone or
     * hideAt has passed.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            // Ends the loop once the banner has been removed, so no tick outlives it.
            if (root == null) return
            if (hideAt > 0 && System.currentTimeMillis() >= hideAt) {
                hide()
            } else {
                main.postDelayed(this, 1000)
            }
        }
    }

    /** Whether the overlay permission has actually been granted. */
    fun canShow(): Boolean = Settings.canDrawOverlays(ctx)

    /**
     * Put the banner up for about [seconds] seconds, after which it hides
     * on its own. Returns false when the overlay permission is missing.
     */
    fun show(
        title: String,
        text: String,
        seconds: Int = 30,
    ): Boolean {
        if (!canShow()) return false
        // The true returned below only means the work was posted; if addView fails, that is only
        // logged.
        main.post {
            removeNow()                       // one banner, not a stack of them
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val pad = dp(14)

            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat()
                    setColor(Color.parseColor("#F2B3261E"))   // red, mostly opaque
                    setStroke(dp(2), Color.parseColor("#FFD7D2"))
                }
            }

            val head = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            head.addView(TextView(ctx).apply {
                this.text = "⚠  $title"
                setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 0, dp(10), 0)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            head.addView(TextView(ctx).apply {
                this.text = "✕"; setTextColor(Color.WHITE); textSize = 18f
                setPadding(dp(12), 0, dp(4), 0)
                setOnClickListener { hide() }
            })
            card.addView(head)

            card.addView(TextView(ctx).apply {
                this.text = text
                setTextColor(Color.WHITE); textSize = 14f
                setPadding(0, dp(6), 0, dp(2))
                // Tapping the text hides the banner and opens the app.
                setOnClickListener {
                    hide()
                    try {
                        // NEW_TASK is needed because ctx need not be an Activity; any failure to
                        // start is ignored.
                        ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Throwable) {}
                }
            })
            card.addView(TextView(ctx).apply {
                this.text = "Hermes Voice — tap to open, ✕ to dismiss"
                setTextColor(Color.parseColor("#FFE0DC")); textSize = 10f
            })

            // TYPE_APPLICATION_OVERLAY needs the permission that canShow() checks.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,        // full width
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // Never takes focus, and is shown over the lock screen.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP
                // With TOP gravity, y moves the banner 60 dp down from the top edge.
                y = dp(60)
            }

            try {
                wm.addView(card, lp)
            } catch (t: Throwable) {
                Logger.add("alarm banner could not be added: " + t.javaClass.simpleName + ": " + t.message)
                return@post
            }
            root = card; params = lp
            // For example, seconds = 30 gives now + 30000 ms; the banner goes on the first tick at
            // or after that, so up to about a second late.
            hideAt = System.currentTimeMillis() + seconds * 1000L
            main.postDelayed(ticker, 1000)
            Logger.add("alarm banner shown: $title (auto-hides in ${seconds}s)")
        }
        return true
    }

    fun hide() {
        main.post { removeNow() }
    }

    /** Takes the banner down at once; runs on the main looper. */
    private fun removeNow() {
        val v = root ?: return
        // Setting hideAt to 0 marks "not scheduled"; a second hide() finds root null and does
        // nothing.
        root = null; hideAt = 0
        main.removeCallbacks(ticker)
        try { (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Throwable) {}
    }

    /**
     * Truncates; for example, density 2.75 makes dp(14) = 38.5, stored as 38.
     */
    private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
