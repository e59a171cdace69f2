package ai.dorvevan.hermesvoice

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A default uncaught-exception handler that records the crash.
 *
 * The trace is written to files and kept in preferences together with a
 * "crashed last run" flag, so the next start can read and report it.
 */
object CrashGuard {

    private const val PREFS = "crash_guard"
    private const val KEY_CRASHED = "crashed_last_run"
    private const val KEY_PENDING = "pending_trace"
    private const val KEY_LAST_FILE = "last_crash_file"

    /**
     * The application the handler was installed for. There is one per process, so each new process
     * installs the handler again.
     */
    @Volatile private var installedFor: Context? = null

    fun install(context: Context): Boolean {
        val appCtx = context.applicationContext
        val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A second call in the same process returns false without setting another handler.
        if (installedFor === appCtx) return false
        // Kept so the crash still reaches the handler that was in place before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
            val record = buildString {
                appendLine("=== Hermes Voice crash ===")
                appendLine("when   : ${stamp()}")
                appendLine("thread : ${thread.name}")
                appendLine(
                    "device : ${Build.MANUFACTURER} ${Build.MODEL} / " +
                        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
                )
                appendLine("version: ${versionName(appCtx)}")
                appendLine("error  : ${error.javaClass.name}: ${error.message}")
                appendLine("--- stack ---")
                append(trace)
            }
            // The files first, then the preferences.
            runCatching { writeFiles(appCtx, record, sp) }
            // Kept apart from the file write, so a failed file write still leaves the pending
            // trace and flag.
            runCatching {
                sp.edit()
                    .putString(KEY_PENDING, record)
                    .putBoolean(KEY_CRASHED, true)
                    .commit()
            }
            // Hand over to the previous handler so the process still ends as usual.
            previous?.uncaughtException(thread, error)
        }
        installedFor = appCtx
        return true
    }

    fun crashedLastRun(context: Context): Boolean {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val crashed = sp.getBoolean(KEY_CRASHED, false)
        // Reading clears the flag, so it reports true only once per crash.
        if (crashed) sp.edit().putBoolean(KEY_CRASHED, false).apply()
        return crashed
    }

    fun takePendingTrace(context: Context): String? {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each trace is handed out at most once; returns null when none is pending.
        val trace = sp.getString(KEY_PENDING, null) ?: return null
        sp.edit().remove(KEY_PENDING).apply()
        return trace
    }

    /** Clears the crash flag and any pending trace. */
    fun markHealthy(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CRASHED, false)
            .remove(KEY_PENDING)
            .apply()
    }

    /**
     * Path of the newest timestamped file, not the fixed-name copies; null until a crash file has
     * been written.
     */
    fun lastCrashFile(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_FILE, null)

    /**
     * Appends a timestamped marker line to boot-trace.txt; failures are ignored.
     */
    @Synchronized
    fun stage(context: Context, name: String) {
        runCatching {
            val appCtx = context.applicationContext
            // If externalMediaDirs is null or empty, the file goes into internal filesDir.
            val dir = appCtx.externalMediaDirs?.firstOrNull() ?: appCtx.filesDir
            dir.mkdirs()
            // @Synchronized keeps concurrent appends from this process from interleaving.
            File(dir, "boot-trace.txt").appendText("${stamp()}  $name\n")
        }
    }

    private fun writeFiles(app: Context, trace: String, sp: SharedPreferences) {
        // Tries the first media dir, then the app's external files dir, then internal storage.
        val shared = app.externalMediaDirs?.firstOrNull()
            ?: app.getExternalFilesDir(null) ?: app.filesDir

        // Named after the timestamp, so each crash keeps its own file.
        val numbered = File(shared, "crash-${stamp().replace(Regex("[^0-9]"), "")}.txt")
            .apply { parentFile?.mkdirs(); writeText(trace) }

        // Fixed names as well, always holding the latest crash.
        File(app.filesDir, "last-crash.txt").writeText(trace)
        File(shared, "crash-latest.txt").writeText(trace)

        // Written separately from the pending trace, so the path is kept even if the later
        // preference edit fails. commit, not apply: the process is about to end.
        sp.edit().putString(KEY_LAST_FILE, numbered.absolutePath).commit()
    }

    /**
     * Local time. Reduced to digits it has 14 characters, so two crashes in the same second share
     * one numbered file.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(Date())

    private fun versionName(app: Context): String =
        try {
            // A null versionName is also shown as "?".
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
}
