/*
 * Runs the voice assistant as an Android foreground service. The companion's static helpers send
 * action intents, onStartCommand dispatches them on the main thread, and a dedicated
 * "hermes-listen" thread owns the microphone. That thread (listenLoop) opens a 16 kHz mono
 * AudioRecord, attaches an echo canceller when full duplex is allowed, builds a Silero VAD and
 * enters runPushToTalk. For each tap, runPushToTalk gathers one utterance through captureUtterance
 * and passes it to handlePttUtterance, which makes the bridge round-trip and speaks the reply.
 * Volatile flags (running, pttRecording, pendingPtt, pendingOneShot) carry requests from the main
 * thread to the listener thread. bringServiceUp must succeed before that thread is started.
 */
package ai.dorvevan.hermesvoice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * The service is started, never bound. Several actions return START_STICKY while running is true
 * and START_NOT_STICKY otherwise, so the system recreates the service only once it has actually
 * come up.
 */
class VoiceService : Service() {

    companion object {
        const val ACTION_CLOSE_CONVERSATION = "ai.example.hermesvoice.action.CLOSE_CONVERSATION"
        const val ACTION_ONESHOT = "ai.example.hermesvoice.action.ONESHOT"
        const val ACTION_PTT_TOGGLE = "ai.example.hermesvoice.action.PTT_TOGGLE"
        const val ACTION_PUSH_RESTART = "ai.example.hermesvoice.action.PUSH_RESTART"
        const val ACTION_QUIT = "ai.example.hermesvoice.QUIT"
        const val ACTION_SPEAK_TEXT = "ai.example.hermesvoice.action.SPEAK_TEXT"
        const val ACTION_START = "ai.example.hermesvoice.action.START"
        const val ACTION_STOP = "ai.example.hermesvoice.action.STOP"
        const val ACTION_STOP_SPEAK = "ai.example.hermesvoice.action.STOP_SPEAK"
        const val CHANNEL_ID = "hermes_voice"
        const val EXTRA_SPEAK_TEXT = "speak_text"
        private const val MAX_UTTERANCE_MS = 15000L
        const val NOTIF_ID = 42
        private const val NO_SPEECH_MS = 5000L
        const val SAMPLE_RATE = 16000
        private const val TAG = "HermesVoice"

        /**
         * Set true by listenLoop once the recorder has initialised, and back to false on every
         * stop path. updateNotification does nothing while this is false.
         */
        @Volatile var isListening = false

        /**
         * Written only inside the class. It becomes true in bringServiceUp once microphone
         * permission is confirmed. Every loop on the listener thread polls it to know when to
         * exit; it is volatile because the main thread writes it and the listener thread reads it.
         */
        @Volatile var running = false
            private set

        /**
         * A copy-on-write list, so emit can iterate it from the listener thread or the upload
         * threads while the UI adds or removes callbacks, without a concurrent-modification
         * failure.
         */
        private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

        fun isRunning(): Boolean = running

        fun addListener(l: (String) -> Unit) {
            listeners.add(l)
        }

        fun removeListener(l: (String) -> Unit) {
            listeners.remove(l)
        }

        /**
         * Fans one message out to logcat, the app Logger and every registered callback. Each
         * callback runs inside runCatching, so one that throws neither stops the rest nor breaks
         * the caller, which is often the listener thread.
         */
        fun emit(message: String) {
            Log.i(TAG, message)
            Logger.add(message)
            for (l in listeners) {
                runCatching { l(message) }
            }
        }

        /**
         * Asks the running service to run its quit path. startService can throw when the app may
         * not start services from the background; in that case the service is stopped directly and
         * false is returned, so the caller knows quitFromUser did not run.
         */
        fun quit(context: Context): Boolean {
            val intent = Intent(context, VoiceService::class.java).setAction(ACTION_QUIT)
            return runCatching {
                context.startService(intent)
                true
            }.getOrElse { err ->
                Logger.add("quit: startService refused (${err.javaClass.simpleName}: ${err.message}) — stopping the service directly instead")
                runCatching { context.stopService(Intent(context, VoiceService::class.java)) }
                false
            }
        }

        /**
         * ACTION_START has no branch of its own in onStartCommand, so it falls through to
         * bringServiceUp. That branch calls startForeground, which startForegroundService requires
         * soon after the call. quitByUser is cleared first so a user start undoes an earlier quit.
         */
        fun start(context: Context) {
            runCatching { Prefs(context).quitByUser = false }
            val intent = Intent(context, VoiceService::class.java).setAction(ACTION_START)
            Logger.add("service: start requested (auto-start / button)")
            VoiceStatus.update(VoiceStatus.State.PTT, "service up — the microphone is closed until you press record")
            context.startForegroundService(intent)
        }

        /**
         * A plain startService with all errors swallowed. If the service is not yet up, onCreate
         * still builds the speaker, so the text is spoken, but onStartCommand then returns
         * START_NOT_STICKY.
         */
        fun speakText(context: Context, text: String) {
            runCatching {
                context.startService(
                    Intent(context, VoiceService::class.java)
                        .setAction(ACTION_SPEAK_TEXT).putExtra(EXTRA_SPEAK_TEXT, text)
                )
            }
        }

        /**
         * Makes the service drop and rebuild its PushListener after settings change; failures to
         * start the service are ignored.
         */
        fun restartPush(context: Context) {
            runCatching {
                context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_PUSH_RESTART))
            }
        }

        /**
         * A startService failure propagates to the caller here. The Feedback result is shown
         * before the service has handled the intent.
         */
        fun closeConversation(context: Context) {
            context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_CLOSE_CONVERSATION))
            Feedback.result(
                context, "Conversation ended",
                "stopped speaking and closed the follow-up window — say \"OK Hermes\" for a new one"
            )
        }

        /**
         * Delivers ACTION_STOP, which runs stopListening: the listener thread is ended, the
         * effects are released and the service stops itself.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_STOP))
        }

        fun ptt(context: Context) {
            runCatching {
                context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_PTT_TOGGLE))
            }
        }

        /**
         * Delivers ACTION_STOP_SPEAK. The service only interrupts the speaker and leaves the
         * microphone state alone.
         */
        fun stopSpeaking(context: Context) {
            context.startService(Intent(context, VoiceService::class.java).setAction(ACTION_STOP_SPEAK))
        }

        /**
         * Starts in the foreground with ACTION_ONESHOT. onStartCommand then calls startListening
         * and sets pendingOneShot, which runPushToTalk turns into exactly one recording, as if the
         * user had tapped.
         */
        fun captureOnce(context: Context) {
            val intent = Intent(context, VoiceService::class.java).setAction(ACTION_ONESHOT)
            context.startForegroundService(intent)
        }
    }

    /**
     * The current listener thread. startMicThread checks isAlive on it so a second recorder thread
     * is never started while one runs.
     */
    private var thread: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var pushListener: PushListener? = null
    private lateinit var prefs: Prefs

    private var speaker: Speaker? = null
    /**
     * Epoch-millisecond deadline set by chime 1.5 s ahead. Until then mediaDetail reports no
     * media, so the app's own beep is not mistaken for playback.
     */
    @Volatile private var selfBeepUntil = 0L

    // True when the previous run of this app crashed: full duplex stays
    // off for this run.
    private var safeMode = false

    private val fullDuplexBuildEnabled = true

    // Last conversation id written to the log, so each new one is logged once.
    @Volatile private var loggedConversation = ""

    // One provisional transcript request in flight at a time.
    private val partialBusy = AtomicBoolean(false)

    @Volatile private var panelVisible = false
    // Deadline until which the status panel is kept up.
    @Volatile private var panelKeepUntil = 0L

    /**
     * Platform audio effects attached to the recorder's session in listenLoop. stopListening and
     * onDestroy release them and set them back to null.
     */
    private var aec: AcousticEchoCanceler? = null
    private var agc: AutomaticGainControl? = null
    private var ns: NoiseSuppressor? = null
    /**
     * The recorder currently in use. rebuildAudioSession swaps in a new one, and captureUtterance
     * and flushMic read this field before their record parameter, so they follow a rebuilt
     * session.
     */
    @Volatile private var audioRecord: AudioRecord? = null
    /**
     * Counts back-to-back failed reads in readBlock. It is reset by any successful read and when
     * the third failure triggers a rebuild.
     */
    private var consecutiveReadFails = 0
    @Volatile private var echoResidual = 0
    /**
     * Set true when a follow-up window opens and false when closeFollowUpWindow runs.
     */
    @Volatile private var followUpOpen = false
    /**
     * True when openFollowUpWindow was called while a reply was still playing, meaning the window
     * is owed once speech ends. It is cleared by startFollowUpNow and closeFollowUpWindow.
     */
    private var followUpPending = false
    /**
     * Epoch-millisecond end of the follow-up window; 0 means closed. inFollowUp compares the
     * current time against it.
     */
    @Volatile private var followUpUntil = 0L
    private var lastPartialMs = 0L
    @Volatile private var refPrevRef = 0
    @Volatile private var refStepUntil = 0L
    @Volatile private var aec3Gate = 70

    /**
     * Passed to captureUtterance as waitMs: a push-to-talk take with no speech for 15 000 ms ends
     * with null.
     */
    private val PTT_WAIT_MS = 15000
    /**
     * 600 000 ms, which is ten minutes. vadConfig uses it as both silence length and maximum
     * speech length in push-to-talk (600 s each), so the VAD effectively never closes a take by
     * itself.
     */
    private val PTT_MAX_RECORDING_MS = 600000
    private val CLIP_PEAK = 32000
    private val CLIP_ECHO_MAX = 4000
    private val BARGE_BLOCKS = 3
    /**
     * How long openMic waits for a reply that is still playing to end before recording: 2 500 ms,
     * polled every 50 ms.
     */
    private val SPEAK_GRACE_MS = 2500L
    private val SPEAK_TAIL_MS = 450L
    private val VAD_BARGE_FLOOR = 120
    private val AEC3_GATE = 70
    private val AEC3_GATE_MIN = 60
    private val AEC3_GATE_MAX = 600
    private val AEC3_GATE_MARGIN = 2.5
    private val REF_STEP_HOLD_MS = 400L
    private val REF_STEP_MIN = 600
    private val REF_STEP_RATIO = 2.5
    /**
     * The 20 s wait handleWakeUtterance allows for the request after a bare wake phrase.
     */
    private val FOLLOW_UP_WAIT_MS = 20000
    /**
     * Minimum gap between provisional transcript uploads during one take.
     */
    private val PARTIAL_EVERY_MS = 1200L
    private val wakeAccum = ArrayList<Short>(128000)
    private val OPEN_MIC_MIN = 650
    private val OPEN_MIC_GATE_BOOST_MAX = 4
    private val ECHO_SEED_MIN = 40
    private val ECHO_GATE_CEIL = 1500
    private val RUN_ALWAYS = 20
    private val PRE_ROLL_MAX = 24000
    private val OPEN_MIC_BLOCKS = 2
    private val OPEN_MIC_MAX_INTERRUPTS = 3
    /**
     * How long the status panel is kept up after a generic start: 60 000 ms added to the current
     * time.
     */
    private val PANEL_KEEP_MS = 60000L

    // Switch the audio mode to in-communication while the platform echo
    // canceller is attached; the previous mode is kept for leaveCommunicationMode.
    private fun enterCommunicationMode() {
        // Without an AudioManager nothing changes and nothing is saved to restore.
        val am = audioManager ?: return
        // The previous mode is recorded only on the first call. A repeat call would otherwise save
        // MODE_IN_COMMUNICATION as the mode to restore.
        if (audioModeBefore == null)
            audioModeBefore = runCatching { am.mode }.getOrNull()
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        emit(
            "full duplex: audio mode ${audioModeBefore} -> " +
                "${runCatching { am.mode }.getOrNull()}"
        )
    }

    /**
     * A no-op unless enterCommunicationMode saved a mode. Clearing audioModeBefore afterwards
     * makes the second call (stopListening and onDestroy both call it) do nothing.
     */
    private fun leaveCommunicationMode() {
        val am = audioManager ?: return
        val prev = audioModeBefore ?: return
        runCatching { am.mode = prev }
        emit("full duplex: audio mode restored to $prev")
        audioModeBefore = null
    }

    private val overlayHide = Handler(Looper.getMainLooper())
    private val hidePanel = Runnable {
        panelVisible = false
    }

    /**
     * Registered with VoiceStatus.listen in bringServiceUp and removed with VoiceStatus.forget. It
     * is held in a field because forget needs the same lambda instance. Every status change
     * refreshes the notification.
     */
    private val statusListener: (VoiceStatus.State, String) -> Unit = { _, _ ->
        updateNotification()
    }

    /**
     * Main-thread handler. listenLoop posts stopListening through it because stopListening joins
     * the listener thread, and that thread must not be the one waiting on itself.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Null means communication mode was not entered, or has already been restored.
     */
    private var audioModeBefore: Int? = null
    /**
     * Set after a one-shot start. runPushToTalk converts it into pttRecording = true and clears
     * it.
     */
    @Volatile private var pendingOneShot = false
    /**
     * True while a push-to-talk recording is wanted. A second tap clears it, which makes
     * captureUtterance's stopWhen return true on its next block so the take ends with what has
     * been heard.
     */
    @Volatile private var pttRecording = false
    /**
     * Set when the first tap had to start the service. runPushToTalk checks it once, when the loop
     * begins.
     */
    @Volatile private var pendingPtt = false

    // Media/playback detection, consulted by captureUtterance
    @Volatile private var mediaPlaying = false
    /**
     * Kept so onDestroy can unregister the exact callback it registered.
     */
    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null

    /**
     * Looked up lazily on first use; null if the system service is not an AudioManager.
     */
    private val audioManager: AudioManager? by lazy {
        getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * Detect whether any media/game playback is currently active and return a
     * readable detail for logging (which usage type). Returns null if no
     * relevant media.
     */
    private fun mediaDetail(configs: List<AudioPlaybackConfiguration>?): String? {
        // A null config list from the platform counts as "no media".
        if (configs == null) return null
        // Ignore while our own chime is audible.
        if (System.currentTimeMillis() < selfBeepUntil) return null
        // While this app speaks, the playing config is our own TTS stream,
        // not external media.
        if (speaker?.isSpeaking == true) return null
        // Only the MEDIA and GAME usages count. Notification, call or other sounds leave this
        // null, so they do not mark media as playing.
        val found = configs.firstOrNull {
            val u = it.audioAttributes.usage
            u == AudioAttributes.USAGE_MEDIA || u == AudioAttributes.USAGE_GAME
        } ?: return null
        return "usage=${found.audioAttributes.usage}"
    }

    /** Every playback config's usage, for the pause/resume log lines. */
    private fun mediaAll(configs: List<AudioPlaybackConfiguration>?): String =
        configs.orEmpty().joinToString(" ") { "u${it.audioAttributes.usage}" }

    // Register an AudioPlaybackCallback so mediaPlaying follows actual
    // playback state changes, and log every transition.
    private fun startWatchingMedia() {
        val am = audioManager ?: return
        val cb = object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>?) {
                val why = mediaDetail(configs)
                val playing = why != null
                // Acts only on transitions. Repeated callbacks with the same state neither re-log
                // nor interrupt the speaker again.
                if (playing == mediaPlaying) return
                mediaPlaying = playing
                // The mode is read at each callback, so a change in settings affects the very next
                // transition.
                val pushToTalk = prefs.mode == "ptt"
                if (playing) {
                    emit(
                        "media: playback detected ($why; all: ${mediaAll(configs)}; " +
                            "musicActive=${audioManager?.isMusicActive}) — " +
                            if (pushToTalk) "informational: push to talk is not affected"
                                else "not reacting until it stops"
                    )
                    // Outside push-to-talk, media that starts playing cuts off any reply being
                    // spoken.
                    if (!pushToTalk) speaker?.interrupt()
                } else {
                    emit("media: playback stopped — " +
                        if (pushToTalk) "ready when you press"
                        else "listening for \"OK Hermes\" again")
                }
            }
        }
        // Stored before registration so onDestroy can unregister it even if seeding below throws.
        playbackCallback = cb
        try {
            // Any failure while registering or seeding is swallowed. mediaPlaying then simply
            // stays false.
            am.registerAudioPlaybackCallback(cb, null)
            // Seed state from whatever is already playing.
            cb.onPlaybackConfigChanged(am.activePlaybackConfigurations)
        } catch (_: Throwable) { }
    }

    /**
     * Order matters. Prefs and Logger come first because emit and CrashGuard use them, and
     * CrashGuard is installed before the rest of bring-up can crash. safeMode is read from the
     * previous run before anything decides on full duplex.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        Logger.attach(applicationContext)
        CrashGuard.install(this)
        safeMode = CrashGuard.crashedLastRun(this)
        emit("service: onCreate")
        CrashGuard.stage(this, "service: onCreate entered")
        crashTraceOnStart()
        if (safeMode) {
            emit("safe mode: the PREVIOUS run of this app crashed — full duplex is off for this run. The trace was written to the app's files dir and is sent to the bridge on start.")
        }
        // After 60 s without a crash this run is marked healthy, so the next start will not be in
        // safe mode.
        Handler(Looper.getMainLooper()).postDelayed({
            if (safeMode) emit("safe mode: one minute without a crash — full duplex may be re-enabled")
            CrashGuard.markHealthy(applicationContext)
        }, 60_000)
        // Guarded bring-up: any failure is logged and the service stops.
        try {
            // The native canceller is used only outside safe mode and only when its library
            // loaded.
            val useAec3 = !safeMode && Aec3.available
            speaker = Speaker(applicationContext, useAec3) { emit(it) }
            startWatchingMedia()
            CrashGuard.stage(this, "service: speaker built")
            emit(
                "canceller: AEC3 native " +
                    (if (Aec3.available) "available" else "NOT available (${Aec3.lastError})") +
                    ", full duplex " +
                    if (!safeMode && Aec3.available)
                        "on (canceller attached, always on)"
                    else if (safeMode) "off (safe mode)" else "off (no native canceller)"
            )

            // The channel must exist before any notification is posted; bringServiceUp posts one
            // on the first start.
            createChannel()
            // Partial wake lock so the service keeps running with the screen off.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HermesVoice::listen")
            // Not reference counted, so the single release in onDestroy or quitFromUser frees the
            // lock however many times it was acquired.
            wl.setReferenceCounted(false)
            // 12 × 60 × 60 × 1000 = 43 200 000 ms. The platform drops the lock after that even if
            // nothing releases it.
            wl.acquire(12 * 60 * 60 * 1000L)   // 12h safety cap
            wakeLock = wl
            emit("service: ready (channel, speaker, wake lock)")
            CrashGuard.stage(this, "service: ready")
        } catch (err: Throwable) {
            // Any bring-up failure marks the service as not running and stops it. Actions that
            // later reach onStartCommand then see speaker as null or running as false.
            emit("service: FAILED to start — ${err.javaClass.name}: ${err.message}")
            running = false
            stopSelf()
        }
    }

    /**
     * If the previous run crashed, or a boot breadcrumb trail exists, both
     * are sent to the bridge through the uploadable log (BridgeClient.sendLog).
     */
    private fun crashTraceOnStart() {
        // Gathers up to two parts, a pending crash trace and the boot breadcrumb file. It returns
        // early when neither exists, so a clean start sends nothing.
        val crash = CrashGuard.takePendingTrace(this)
        val breadcrumbs = runCatching {
            // Prefers the first external media directory and falls back to internal files. A
            // missing file or a read error yields null rather than throwing.
            val dir = externalMediaDirs?.firstOrNull() ?: filesDir
            File(dir, "boot-trace.txt").takeIf { it.isFile }
        }.getOrNull()?.runCatching { readText() }?.getOrNull()
        if (crash == null && breadcrumbs == null) return
        val report = buildString {
            appendLine("=== Hermes Voice start report (auto) ===")
            if (crash != null) {
                appendLine("--- previous run crashed with ---")
                appendLine(crash)
            }
            if (breadcrumbs != null) {
                appendLine("--- boot breadcrumbs (how far the last start got) ---")
                // Keep the newest part when it runs long.
                appendLine(breadcrumbs.takeLast(4_000))
            }
        }
        // The upload is network work, so it runs on its own thread. Success or failure is recorded
        // only as a CrashGuard stage.
        Thread {
            runCatching {
                BridgeClient.sendLog(prefs.baseUrl, prefs.token, report)
            }.onSuccess {
                CrashGuard.stage(applicationContext, "start report uploaded")
            }.onFailure { uploadErr ->
                CrashGuard.stage(applicationContext, "start report upload FAILED: ${uploadErr.message}")
            }
        }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Breadcrumb: marks which intent each start came in with.
        CrashGuard.stage(this, "service: onStartCommand ${intent?.action ?: "(none)"}")

        // Each listed action returns early. Everything else, including ACTION_START and the null
        // intent the platform delivers when it recreates a sticky service, falls through to
        // bringServiceUp below.
        when (intent?.action) {
            ACTION_QUIT -> {
                quitFromUser()
                return START_NOT_STICKY
            }
            // The full teardown: the listener thread is ended, effects are released, foreground is
            // dropped and the service stops.
            ACTION_STOP -> { emit("stopping"); stopListening(); return START_NOT_STICKY }
            ACTION_STOP_SPEAK -> {
                // interrupt returns whether anything was playing; a missing speaker counts as
                // nothing stopped.
                val stopped = speaker?.interrupt() ?: false
                emit(if (stopped) "STOPPED speaking (requested)" else "nothing to stop")
                return if (running) START_STICKY else START_NOT_STICKY
            }
            ACTION_PTT_TOGGLE -> {
                // Tap to record, tap to send. The first tap while the
                // service is down starts it and records (see togglePushToTalk).
                togglePushToTalk()
                return if (running) START_STICKY else START_NOT_STICKY
            }
            ACTION_PUSH_RESTART -> {
                // Settings changed: rebuild the push listener now.
                pushListener?.stop()
                pushListener = PushListener(this) { emit(it) }
                if (prefs.pushOn) pushListener?.start()
                return if (running) START_STICKY else START_NOT_STICKY
            }
            ACTION_ONESHOT -> {
                // startListening runs first, so when it works the thread already exists before the
                // flag is raised. If permission is missing, the flag stays set for a later run.
                startListening(); pendingOneShot = true; return START_STICKY
            }
            ACTION_CLOSE_CONVERSATION -> {
                // The widget's X: stop talking now and close the follow-up window.
                closeConversation("X on the status widget")
                return if (running) START_STICKY else START_NOT_STICKY
            }
            ACTION_SPEAK_TEXT -> {
                // A missing extra becomes an empty string and is ignored, like blank text.
                val t = intent.getStringExtra(EXTRA_SPEAK_TEXT).orEmpty()
                if (t.isNotBlank()) speaker?.say(cleanForSpeech(t))
                return if (running) START_STICKY else START_NOT_STICKY
            }
        }
        // Any other start (launcher, tile, auto-start) keeps the status
        // panel up for PANEL_KEEP_MS and brings the service to the foreground.
        panelKeepUntil = System.currentTimeMillis() + PANEL_KEEP_MS
        // bringServiceUp is idempotent, so repeated generic starts only refresh the foreground
        // notification and status.
        bringServiceUp()
        return START_STICKY
    }

    /**
     * The push-to-talk gesture. If the service is down, the first tap starts
     * it and records; while recording, a tap sends; otherwise a tap stops any
     * reply playback and starts recording.
     */
    private fun togglePushToTalk() {
        // Three cases. If the service is down, it is started and pendingPtt is left for
        // runPushToTalk. If a recording is running, it is ended. Otherwise any reply is stopped
        // and a recording begins. If bringServiceUp refuses (no microphone permission), running
        // stays false and no thread starts.
        when {
            !running -> {
                startListening()
                pendingPtt = true
            }
            pttRecording -> {
                pttRecording = false
                emit("PTT: tapped — sending now")
            }
            else -> {
                speaker?.interrupt()
                // A no-op when the listener thread is still alive; its loop sees pttRecording on
                // its next 60 ms poll.
                startMicThread()
                pttRecording = true
                emit("PTT: tapped — recording (it sends when you stop talking)")
            }
        }
    }

    /**
     * Foreground bring-up, idempotent. Returns false (after logging) when
     * the microphone permission is missing — the caller must not touch
     * the audio pipeline in that case.
     */
    private fun bringServiceUp(): Boolean {
        // The text follows the saved mode, although listenLoop forces the mode to "ptt" before
        // recording.
        val initial = if (prefs.mode == "ptt")
            "Press to record" else "Listening for \"OK Hermes\" — the microphone is OPEN"
        val notif = buildNotification(initial)
        // Microphone use from a foreground service requires the microphone service type, and the
        // typed startForeground overload exists from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIF_ID, notif)

        // Permission is checked only after startForeground. A service started with
        // startForegroundService must call startForeground promptly even if it is about to stop
        // itself.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            emit("ERROR: microphone permission not granted — open the app and allow it")
            stopSelf(); return false
        }
        // Set before the listener thread starts, so the thread's loops see a live service from
        // their first check.
        running = true
        isListening = false
        VoiceStatus.update(VoiceStatus.State.PTT, "mic closed — tap to record")
        VoiceStatus.listen(statusListener)
        if (prefs.pushOn) {
            // The push listener is built once and reused. start is called on every bring-up while
            // push is on.
            if (pushListener == null) pushListener = PushListener(this) { emit(it) }
            pushListener?.start()
        }
        updateNotification()
        syncStatusPanel()
        return true
    }

    /** Starts the listener thread unless it is already running. */
    private fun startMicThread() {
        // Prevents a second recorder thread when taps or starts arrive while one is alive.
        if (thread?.isAlive == true) return
        val t = Thread({ listenLoop() }, "hermes-listen")
        t.start()
        thread = t
    }

    private fun startListening() {
        if (!bringServiceUp()) return
        startMicThread()
    }

    private fun stopListening() {
        // running is cleared first so every loop on the listener thread exits. The join then waits
        // up to 3 s for listenLoop's finally block to release the recorder before the effects on
        // its session are released.
        running = false
        VoiceStatus.forget(statusListener)
        pushListener?.stop()
        pushListener = null
        VoiceStatus.update(VoiceStatus.State.OFF)
        isListening = false
        thread?.join(3000)
        thread = null
        try { aec?.release() } catch (err: Throwable) { }
        try { ns?.release() } catch (err: Throwable) { }
        try { agc?.release() } catch (err: Throwable) { }
        // Closes the native canceller opened in listenLoop; errors here are ignored so teardown
        // continues.
        try { Aec3.close() } catch (err: Throwable) { }
        aec = null; ns = null; agc = null
        leaveCommunicationMode()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which repeats these releases. Each one is guarded and the
        // fields were set to null, so the repeat is harmless.
        stopSelf()
    }

    /**
     * Unlike stopListening, this also shuts down the speaker and releases the wake lock.
     */
    override fun onDestroy() {
        try {
            playbackCallback?.let { audioManager?.unregisterAudioPlaybackCallback(it) }
        } catch (_: Throwable) {}
        running = false
        isListening = false
        VoiceStatus.forget(statusListener)
        pushListener?.stop()
        pushListener = null
        speaker?.shutdown()
        speaker = null

        try { aec?.release() } catch (err: Throwable) { }
        try { ns?.release() } catch (err: Throwable) { }
        try { agc?.release() } catch (err: Throwable) { }
        try { Aec3.close() } catch (err: Throwable) { }
        aec = null; ns = null; agc = null
        leaveCommunicationMode()

        try { wakeLock?.release() } catch (err: Throwable) { }
        super.onDestroy()
    }

    /**
     * Case-insensitive, so "mic" and "MIC" both select MIC. Any other value, including an empty
     * one, selects VOICE_RECOGNITION.
     */
    private fun audioSourceId(): Int = when (prefs.audioSource.uppercase(Locale.ROOT)) {
        "MIC" -> MediaRecorder.AudioSource.MIC
        "UNPROCESSED" -> MediaRecorder.AudioSource.UNPROCESSED
        else -> MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

    /**
     * Reads one block. After three failed reads in a row the audio session
     * is rebuilt; a failed read returns 0.
     */
    private fun readBlock(record: AudioRecord, buf: ShortArray): Int {
        // Returns the number of samples read, or 0 after a failure. Example: three reads in a row
        // returning 0 or an error code log fail 1, 2 and 3 of 3; on the third the counter resets
        // and the session is rebuilt. Each failure sleeps 150 ms so the loop does not spin. The
        // caller's record is not replaced; only the audioRecord field points at the new recorder.
        val read = record.read(buf, 0, buf.size)
        if (read > 0) {
            consecutiveReadFails = 0
            return read
        }
        consecutiveReadFails++
        val state = runCatching { record.recordingState }.getOrDefault(-1)
        emit("mic read returned $read (recordingState=$state, fail $consecutiveReadFails of 3)")
        if (consecutiveReadFails >= 3) {
            consecutiveReadFails = 0
            rebuildAudioSession()
        }
        Thread.sleep(150)
        return 0
    }

    private fun rms(buf: ShortArray, n: Int): Int {
        if (n <= 0) return 0
        var sum = 0.0
        for (i in 0 until n) {
            val v = buf[i].toDouble()
            sum += v * v
        }
        return sqrt(sum / n).toInt()
    }

    private fun rmsOfPeakScale(v: Int): Int = maxOf(1, v / 4)

    private fun rebuildAudioSession(): AudioRecord? {
        val old = audioRecord
        runCatching { old?.stop() }
        runCatching { old?.release() }
        audioRecord = null
        // The buffer is at least 12 800 bytes, which at 16-bit mono and 16 000 Hz is 6 400
        // samples, or 400 ms of audio.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = AudioRecord(
            audioSourceId(), SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 12800)
        )
        // On failure the field stays null, so readers that fall back to their own record parameter
        // keep using the old one.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            emit("ERROR: could not reopen the microphone (state=${rec.state}) — check the mic permission")
            runCatching { rec.release() }
            return null
        }
        // A failed startRecording is swallowed, and the recorder is published anyway.
        runCatching { rec.startRecording() }
        audioRecord = rec
        emit("audio session reopened (source=${prefs.audioSource}) — listening again")
        return rec
    }

    private fun listenLoop() {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val source = audioSourceId()
        // Same format and minimum buffer as rebuildAudioSession, so a rebuilt session behaves like
        // the first one.
        val record = AudioRecord(
            source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 12800)
        )
        emit(
            "AudioRecord: source=${prefs.audioSource}" +
                (if (Aec3.available && !safeMode) " (full duplex: native canceller attached, always on)" else "") +
                " rate=$SAMPLE_RATE minBuf=$minBuf state=${record.state}"
        )
        // Without a working recorder the thread gives up. stopListening is posted to the main
        // thread so the teardown is not waiting on the thread doing the asking.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            emit("ERROR: AudioRecord failed to initialise (state=${record.state})")
            running = false
            runCatching { record.release() }
            ui.post { stopListening() }
            return
        }
        CrashGuard.stage(this, "service: AudioRecord initialised (${prefs.audioSource})")
        isListening = true

        // The native canceller is tried first. Both a false result and an exception count as "not
        // opened", and either leads to the platform-canceller path below.
        val aec3Open = if (!safeMode && Aec3.available) {
            val opened = runCatching { Aec3.open(false, gainControl = false) }.getOrElse { err ->
                emit("full duplex: AEC3 open threw ${err.javaClass.simpleName}: ${err.message} — falling back to the platform canceller")
                false
            }
            emit(
                if (opened) "full duplex: AEC3 canceller open (native, 16 kHz, reference from our own playback)"
                else "full duplex: AEC3 could not open (${Aec3.lastError}) — falling back to the platform canceller"
            )
            opened
        } else false

        // Precedence: AEC3 if it opened; otherwise the platform canceller if the device reports
        // one and create succeeds; otherwise half duplex. Communication mode is entered only when
        // the platform canceller reports itself enabled.
        if (!safeMode && Aec3.available) {
            if (aec3Open) {
                emit("full duplex: on — AEC3 attached, the microphone stays open while the reply plays")
            } else if (!runCatching { AcousticEchoCanceler.isAvailable() }.getOrDefault(false)) {
                emit("full duplex: this phone reports NO echo canceller — staying half duplex")
            } else {
                val canceller = runCatching { AcousticEchoCanceler.create(record.audioSessionId) }.getOrNull()
                if (canceller == null) {
                    emit("full duplex: the echo canceller could not be created (session ${record.audioSessionId}) — staying half duplex")
                } else {
                    canceller.setEnabled(true)
                    aec = canceller
                    val enabled = canceller.enabled
                    val controlling = runCatching { canceller.hasControl() }.getOrDefault(false)
                    emit(
                        "full duplex: echo canceller attached (session ${record.audioSessionId}, " +
                            "enabled=${canceller.enabled}, controlling=$controlling)"
                    )
                    if (enabled) enterCommunicationMode()
                }
            }
        } else {
            emit("full duplex: off — the microphone pauses while it speaks (interruptions decided by loudness)")
        }

        // Each effect is created only if the platform reports it available. A null or failing
        // create leaves the field null, and the log then says "unavailable".
        if (prefs.audioClean) {
            val session = record.audioSessionId
            ns = runCatching {
                if (NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(session)?.also { it.setEnabled(true) }
                else null
            }.getOrNull()
            agc = runCatching {
                if (AutomaticGainControl.isAvailable())
                    AutomaticGainControl.create(session)?.also { it.setEnabled(true) }
                else null
            }.getOrNull()
            val nsState = if (ns?.enabled == true) "ON" else "unavailable"
            val agcState = if (agc?.enabled == true) "ON" else "unavailable"
            val aecState = if (aec?.enabled == true) "ON" else "off"
            emit("audio effects (session $session): noise suppressor $nsState, automatic gain $agcState, echo canceller $aecState")
        } else {
            emit("audio effects: noise suppression and gain control are switched off in settings")
        }
        // Published only after the effects are attached, so rebuild and read paths see a fully
        // set-up recorder.
        audioRecord = record

        var vad: Vad? = null
        try {
            emit("Hermes Voice v${BuildConfig.VERSION_NAME} starting (mode=${prefs.mode}, source=${prefs.audioSource})")
            // The VAD config is built from the mode saved at this moment.
            val v = Vad(assets, vadConfig())
            vad = v
            emit(
                "VAD: threshold=${prefs.vadThreshold} silence=${prefs.silenceMs}ms minSpeech=" +
                    "${prefs.minSpeechMs}ms max=${prefs.maxUtterMs}ms waitStart=${prefs.noSpeechMs}ms"
            )
            // The mode is persisted as "ptt" before the loop starts, so later reads of prefs.mode
            // (media handling, captureUtterance, the next vadConfig) treat the service as
            // push-to-talk.
            if (prefs.mode != "ptt") {
                emit("mode was \"${prefs.mode}\" — forcing push to talk: the record button means the microphone stays closed until you press, nothing listens in the background")
                prefs.mode = "ptt"
            }
            runPushToTalk(record, v)
        } catch (err: Throwable) {
            emit("ERROR in listen loop: ${err.javaClass.simpleName}: ${err.message}")
            Log.e(TAG, "listen loop", err)
        } finally {
            runCatching { record.stop() }
            runCatching { record.release() }
            runCatching { vad?.release() }
            isListening = false
            emit("stopped listening")
        }
    }

    /**
     * Records one utterance, gated by the VAD. Returns the speech segment (with
     * [leading] in front) once the VAD closes it, null when nothing was said
     * within the wait time, media interrupted it, or the take was too short.
     */
    private fun captureUtterance(
        record: AudioRecord,
        vad: Vad,
        leading: ShortArray? = null,
        waitMs: Int = -1,
        stopWhen: (() -> Boolean)? = null
    ): ShortArray? {
        // Outside push-to-talk, media playback skips the take entirely. The 50 ms sleep keeps a
        // calling loop from spinning while media plays.
        if (mediaPlaying && prefs.mode != "ptt") {
            Thread.sleep(50)
            return null
        }
        if (mediaPlaying) {
            emit("PTT: media is playing (one of the phone's own sounds) — recording anyway, you pressed")
        }
        // 512 samples is 32 ms at 16 kHz, the same window size vadConfig gives the VAD.
        val buf = ShortArray(512)
        val captured = ArrayList<Short>(128000)
        val start = System.currentTimeMillis()
        // Clears VAD state left over from the previous take.
        vad.clear()
        val lead = leading?.takeIf { it.isNotEmpty() }
        var speech = false
        if (lead != null) {
            // Leading audio primes the VAD and counts as speech. Any segments it produces are
            // popped and discarded, so the take cannot end on the lead alone.
            vad.acceptWaveform(FloatArray(lead.size) { lead[it] / 32768.0f })
            while (!vad.empty()) vad.pop()
            for (s in lead) captured.add(s)
            speech = true
        }
        var lastPartial = 0L
        while (running && (stopWhen == null || !stopWhen())) {
            val elapsed = System.currentTimeMillis() - start
            // Hard cap from settings, checked before each read.
            if (elapsed > prefs.maxUtterMs) break
            // Prefers the current recorder in case readBlock or another path rebuilt the session.
            val read = (audioRecord ?: record).read(buf, 0, 512)
            if (read <= 0) {
                Thread.sleep(20)
                continue
            }
            val frame = FloatArray(read) { buf[it] / 32768.0f }
            // In hands-free mode, media starting mid-take drops the whole utterance.
            if (mediaPlaying && prefs.mode != "ptt") {
                emit("media: playback started while listening — dropping this utterance")
                return null
            }
            vad.acceptWaveform(frame)
            if (vad.isSpeechDetected()) speech = true
            // Samples are kept only from the block in which speech was first detected, so leading
            // silence is not sent. A take whose first 2 s are silent starts at the first voiced 32
            // ms block.
            if (speech) {
                for (i in 0 until read) captured.add(buf[i])
            }
            // A provisional transcript is requested at most every 1 200 ms, and only once more
            // than 4 000 samples (250 ms) are held.
            if (speech && System.currentTimeMillis() - lastPartial > PARTIAL_EVERY_MS && captured.size > 4000) {
                lastPartial = System.currentTimeMillis()
                sendPartial(if (lead != null) lead + captured.toShortArray() else captured.toShortArray())
            }
            // The first non-empty VAD segment ends the take, and the VAD's own samples are
            // returned, not the captured list. In push-to-talk the 600 s silence setting means
            // this rarely happens, and takes end through stopWhen or the time caps instead.
            while (!vad.empty()) {
                val segment = vad.front()
                vad.pop()
                if (speech && segment.samples.isNotEmpty()) {
                    val pcm = floatToPcm16(segment.samples)
                    return if (lead != null) lead + pcm else pcm
                }
            }
            // The no-speech limit is waitMs when positive, otherwise prefs.noSpeechMs.
            // Push-to-talk passes 15 000, so a silent tap ends with null after 15 s.
            if (!speech) {
                val limit = if (waitMs > 0) waitMs else prefs.noSpeechMs
                if (elapsed > limit) return null
            }
        }
        val all = captured.toShortArray()
        // The fallback when the loop ends without a VAD segment. At least 8 000 samples (0.5 s)
        // are needed, or 4 000 (0.25 s) with a lead. Example: a tap-to-send after 0.4 s of speech
        // holds 6 400 samples, which is not more than 8 000, so the result is null.
        val minSamples = if (lead == null) 8000 else 4000
        return if (speech && all.size > minSamples) all else null
    }

    /**
     * Send the audio so far to the bridge for a provisional transcript. One
     * request in flight at a time (a new one is dropped, not queued);
     * failures are only logged.
     */
    private fun sendPartial(pcm: ShortArray) {
        // If a request is already in flight, this call is dropped and not queued.
        if (!partialBusy.compareAndSet(false, true)) return
        // The upload thread works on its own copy while capture keeps appending.
        val samples = pcm.copyOf()
        Thread {
            try {
                // At 16 samples per millisecond, 19 200 samples are logged as 1 200 ms.
                emit("partial: sending ${samples.size} samples (${samples.size / 16} ms) for a provisional transcript")
                VoiceStatus.partial(BridgeClient.partial(prefs.baseUrl, prefs.token, BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)))
            } catch (err: Throwable) {
                emit("partial: ${err.javaClass.simpleName}: ${err.message} — no provisional text this time")
            } finally {
                // The busy flag is cleared on success and failure alike, so the next interval can
                // send again.
                partialBusy.set(false)
            }
        }.start()
    }

    /** A failed round-trip, phrased for speaking aloud. */
    private fun failureSpeech(t: Throwable): String {
        val msg = (t.message ?: "").trim()
        val low = msg.lowercase(Locale.ROOT)
        val cls = t.javaClass.simpleName
        // The first matching branch wins, so order decides. Example: a message "HTTP 503 Service
        // Unavailable" skips the 504 and unreachable checks, matches "503", and yields "That did
        // not work: the bridge was restarting — try again in a moment."
        val what = when {
            "504" in low || "took too long" in low -> "the agent took too long to answer"
            "unreachable" in low || "hermes-gateway" in low || "api server" in low ->
                "the bridge could not reach the agent"
            "restarting" in low || "502" in low || "503" in low ->
                "the bridge was restarting — try again in a moment"
            "401" in low || "403" in low -> "the bridge rejected my token"
            "400" in low -> "the bridge did not like that request"
            "UnknownHost" in cls || "unable to resolve" in low || "failed to connect" in low ||
                "ConnectException" in cls -> "I cannot reach the bridge — is the network up?"
            "Timeout" in cls || "timed out" in low -> "the bridge did not answer in time"
            // An exception with no message is described by its class name alone.
            msg.isBlank() -> "I got an error with no detail ($cls)"
            else -> msg.take(140)
        }
        return "That did not work: $what."
    }

    /**
     * An utterance heard while waiting for the wake phrase. The bridge decides
     * whether it was meant for us; inside a follow-up window it goes straight
     * to handleFollowUpAudio.
     */
    private fun handleWakeUtterance(record: AudioRecord, v: Vad, samples: ShortArray) {
        // Inside a follow-up window no wake phrase is needed, so the audio skips the wake check.
        if (inFollowUp()) {
            handleFollowUpAudio(samples)
            return
        }
        val wav = BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)
        try {
            val result = BridgeClient.wake(prefs.baseUrl, prefs.token, wav, prefs.clampSpoken)
            if (!result.wake) {
                emit("heard \"${result.transcript}\" (${result.sttMs}ms) — not for me, agent not called")
                VoiceStatus.update(
                    if (inFollowUp()) VoiceStatus.State.FOLLOW_UP else VoiceStatus.State.WAITING_WAKE
                )
                return
            }
            VoiceStatus.update(VoiceStatus.State.THINKING, "heard you — working on it")
            chime()
            // A bare wake phrase: the user is prompted, buffered audio is discarded, and up to 20
            // s is allowed for the actual request. That request goes through a second wake call
            // and requestFromWake before being answered as text.
            if (result.query.isBlank()) {
                emit("wake phrase only — listening for your request")
                if (prefs.speakReplies) speaker?.sayBlocking("Yes?") else chime()
                flushMic(record)
                val follow = captureUtterance(record, v, null, FOLLOW_UP_WAIT_MS)
                if (follow == null) {
                    emit("…nothing heard after the wake word")
                    return
                }
                val request = requestFromWake(
                    BridgeClient.wake(
                        prefs.baseUrl, prefs.token,
                        BridgeClient.wavFromPcm16(follow, SAMPLE_RATE), prefs.clampSpoken
                    ),
                    "follow-up"
                ) ?: return
                answerText(record, request)
                return
            }
            emit("you: ${result.query}")
            noteConversation(result.sessionId, result.conversationTurns)
            VoiceStatus.exchange(result.query, result.reply, result.sessionId, result.conversationTurns)
            // SPEAKING is set only when there is reply text to speak.
            if (result.reply.isNotBlank()) VoiceStatus.update(VoiceStatus.State.SPEAKING)
            val route = result.route.ifBlank { "agent" }
            val timing = if (result.agentMs > 0) " ${result.agentMs}ms" else " no agent"
            emit("hermes [$route$timing] : ${result.reply}")
            if (prefs.speakReplies) speaker?.say(cleanForSpeech(result.reply))
            // Opens now, or is deferred until the reply ends if it is still playing.
            openFollowUpWindow()
        } catch (err: Throwable) {
            emit("ERROR: ${err.javaClass.simpleName}: ${err.message}")
            if (prefs.speakReplies) speaker?.say(failureSpeech(err))
        }
    }

    /**
     * All three must hold: follow-up enabled, a positive length, and a deadline still ahead.
     */
    private fun inFollowUp(): Boolean =
        prefs.followUpOn && prefs.followUpSec > 0 && System.currentTimeMillis() < followUpUntil

    /** Opens the follow-up window now, or once the reply finishes playing. */
    private fun openFollowUpWindow() {
        // Disabled or zero-length follow-up never opens, and no pending flag is left behind.
        if (!prefs.followUpOn || prefs.followUpSec <= 0) return
        if (speaker?.isSpeaking == true) {
            followUpPending = true
            emit("follow-up window armed — it opens (${prefs.followUpSec}s) when the reply finishes")
            return
        }
        startFollowUpNow()
    }

    private fun startFollowUpNow() {
        if (!prefs.followUpOn || prefs.followUpSec <= 0) return
        followUpPending = false
        // Example: followUpSec = 8 gives a deadline of now + 8 000 ms. Calling this again moves
        // the deadline forward.
        followUpUntil = System.currentTimeMillis() + prefs.followUpSec * 1000L
        VoiceStatus.setFollowUp(followUpUntil)
        // Does not overwrite SPEAKING while a reply is still playing.
        if (speaker?.isSpeaking != true) VoiceStatus.update(VoiceStatus.State.FOLLOW_UP)
        followUpOpen = true
        emit("follow-up window open (${prefs.followUpSec}s) — keep talking, no \"OK Hermes\" needed")
    }

    private fun closeFollowUpWindow(reason: String) {
        // All three pieces of window state are cleared, so a deferred opening cannot bring the
        // window back later.
        followUpUntil = 0L
        followUpOpen = false
        followUpPending = false
        VoiceStatus.setFollowUp(0L)
        VoiceStatus.update(VoiceStatus.State.WAITING_WAKE, "conversation closed")
        emit("conversation closed ($reason) — say \"OK Hermes\" to start again")
    }

    /** The quit button: release everything and stop the service for good. */
    private fun quitFromUser() {
        emit("service: QUIT — microphone released, notifications gone; start it again from the app")
        // Each step is guarded on its own, so one failure does not skip the releases after it.
        // quitByUser stays set until start() clears it.
        runCatching {
            Feedback.result(
                this, "Hermes Voice ended",
                "the ⏻ in the panel stopped the app: microphone released, listening off. Start it again from the app or the Quick Settings tile."
            )
        }
        runCatching { prefs.quitByUser = true }
        runCatching { speaker?.interrupt() }
        runCatching { VoiceStatus.update(VoiceStatus.State.OFF) }
        runCatching { pushListener?.stop() }
        runCatching { stopListening() }
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        }
        // Releasing the wake lock here, unlike plain stop, leaves nothing holding the CPU awake
        // after a quit.
        runCatching {
            wakeLock?.release()
            wakeLock = null
        }
        // Called again even though stopListening already called it, in case that step threw.
        stopSelf()
    }

    private fun closeConversation(reason: String) {
        // Stops speech first, then closes the window. The log says whether anything was actually
        // playing.
        val stopped = speaker?.interrupt() ?: false
        closeFollowUpWindow(reason)
        emit("conversation ended ($reason)" + if (stopped) " — stopped speaking" else "")
    }

    /**
     * The push-to-talk loop: the recorder runs only while a recording is in
     * progress, and playback is muted while it records.
     */
    private fun runPushToTalk(record: AudioRecord, v: Vad) {
        emit("mode=ptt — nothing is recorded until you tap. One tap records; it sends when you stop talking.")
        VoiceStatus.update(VoiceStatus.State.PTT)
        // A tap that started the service is honoured here, once, at loop start.
        if (pendingPtt) {
            pttRecording = true
            pendingPtt = false
        }
        var micOpen = false

        // The speaker is muted first, then a reply still playing gets up to 2.5 s to finish. This
        // keeps the reply out of the recording. startRecording is called only when the mic is
        // closed, so repeat calls do not restart it.
        fun openMic() {
            speaker?.setMuted(true)
            // Give a reply that is still playing up to 2.5 s to stop.
            val until = System.currentTimeMillis() + SPEAK_GRACE_MS
            while (speaker?.isSpeaking == true && System.currentTimeMillis() < until) {
                Thread.sleep(50)
            }
            if (!micOpen) {
                runCatching { record.startRecording() }
                micOpen = true
                emit("PTT: microphone OPEN — nothing is spoken while it records")
            }
        }

        // Does nothing if already closed; otherwise stops the recorder and lets the speaker talk
        // again.
        fun closeMic(why: String) {
            if (!micOpen) return
            runCatching { record.stop() }
            micOpen = false
            speaker?.setMuted(false)
            emit("PTT: microphone CLOSED ($why) — the recorder runs only while you are recording")
        }

        while (running) {
            // A one-shot capture (the home-screen icon) counts as one tap.
            if (pendingOneShot) {
                pendingOneShot = false
                pttRecording = true
            }
            // While idle the recorder is stopped and the loop polls every 60 ms for a tap, a
            // one-shot, or running turning false.
            if (!pttRecording) {
                closeMic("idle")
                Thread.sleep(60)
                continue
            }
            openMic()
            VoiceStatus.update(VoiceStatus.State.LISTENING, "recording — tap to send now")
            // chime blocks for about 180 ms, and flushMic then reads and discards about 250 ms.
            // The beep and anything buffered before the take therefore stay out of the recording.
            chime()
            flushMic(record)
            val started = System.currentTimeMillis()
            // A second tap clears pttRecording, which ends the take through stopWhen.
            val pcm = captureUtterance(record, v, null, PTT_WAIT_MS) { !pttRecording }
            // Wall-clock seconds for the whole take, silence included. Example: 3 250 ms is logged
            // as "3.3s".
            val secs = (System.currentTimeMillis() - started) / 1000.0
            // Cleared whether the take ended by a tap, a timeout or silence, so the next pass goes
            // idle until the next tap.
            pttRecording = false
            closeMic("recording finished")
            if (pcm == null) {
                emit("PTT: nothing heard in %.1fs".format(secs))
                VoiceStatus.update(VoiceStatus.State.PTT)
                continue
            }
            emit("PTT: %.1fs recorded — sending to the bridge".format(secs))
            handlePttUtterance(pcm)
            VoiceStatus.update(VoiceStatus.State.PTT)
        }
        closeMic("service stopping")
    }

    private fun handlePttUtterance(samples: ShortArray) {
        val wav = BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)
        // Shows the last known conversation name while the request is in flight.
        if (prefs.lastConversationName.isNotBlank()) {
            VoiceStatus.setName(prefs.lastConversationName)
        }
        VoiceStatus.update(VoiceStatus.State.THINKING, "heard you — working on it")
        try {
            val result = BridgeClient.voice(prefs.baseUrl, prefs.token, wav, prefs.brief, prefs.clampSpoken)
            // A blank transcript ends the exchange without calling the speaker.
            if (result.transcript.isBlank()) {
                emit("PTT: the bridge heard nothing in that recording")
                return
            }
            emit("you: ${result.transcript}")
            noteConversation(result.sessionId, result.conversationTurns)
            VoiceStatus.exchange(result.transcript, result.reply, result.sessionId, result.conversationTurns)
            if (result.sessionName.isNotBlank()) {
                VoiceStatus.setName(result.sessionName)
                // Saved so the next push-to-talk request can show the name before the bridge
                // answers.
                prefs.lastConversationName = result.sessionName
            }
            val route = result.route.ifBlank { "agent" }
            val timing = if (result.agentMs > 0) " ${result.agentMs}ms" else " no agent"
            emit("hermes [$route$timing]: ${result.reply}")
            if (prefs.speakReplies) speaker?.say(cleanForSpeech(result.reply))
        } catch (err: Throwable) {
            emit("ERROR (push-to-talk): ${err.javaClass.simpleName}: ${err.message}")
            if (prefs.speakReplies) speaker?.say(failureSpeech(err))
        }
    }

    private fun handleFollowUpAudio(samples: ShortArray) {
        val wav = BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)
        try {
            val result = BridgeClient.voice(prefs.baseUrl, prefs.token, wav, prefs.brief, prefs.clampSpoken)
            // Reopening on a blank transcript moves the deadline forward, so the window stays
            // available.
            if (result.transcript.isBlank()) {
                emit("…nothing heard — window still open")
                openFollowUpWindow()
                return
            }
            emit("you: ${result.transcript}")
            noteConversation(result.sessionId, result.conversationTurns)
            VoiceStatus.exchange(result.transcript, result.reply, result.sessionId, result.conversationTurns)
            if (result.sessionName.isNotBlank()) {
                VoiceStatus.setName(result.sessionName)
                prefs.lastConversationName = result.sessionName
            }
            val route = result.route.ifBlank { "agent" }
            val timing = if (result.agentMs > 0) " ${result.agentMs}ms" else " no agent"
            emit("hermes [$route$timing] : ${result.reply}")
            if (prefs.speakReplies) speaker?.say(cleanForSpeech(result.reply))
            // A route starting with "control:close" ends the conversation. Any other route reopens
            // the window for another turn.
            if (result.route.startsWith("control:close")) {
                closeFollowUpWindow("you said we were done")
            } else {
                openFollowUpWindow()
            }
        } catch (err: Throwable) {
            emit("ERROR (follow-up): ${err.javaClass.simpleName}: ${err.message}")
            if (prefs.speakReplies) speaker?.say(failureSpeech(err))
            // Errors keep the conversation open so the user can try again without the wake phrase.
            openFollowUpWindow()
        }
    }

    private fun handleBargeIn(samples: ShortArray) {
        val wav = BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)
        try {
            val result = BridgeClient.wake(prefs.baseUrl, prefs.token, wav, prefs.clampSpoken)
            val request = requestFromWake(result, "interruption")
            if (request == null) {
                emit("heard \"${result.transcript}\" — stopped, listening again")
                return
            }
            answerText(audioRecord!!, request)
        } catch (err: Throwable) {
            emit("ERROR during interruption: ${err.javaClass.simpleName}: ${err.message}")
        }
    }

    /**
     * Turns a wake result into the request to send, or null for a stop word
     * (up to three words) or a bare filler / wake phrase.
     */
    private fun requestFromWake(w: WakeResult, label: String): String? {
        // Only trailing sentence punctuation is stripped. Example: "Okay stop." becomes ["okay",
        // "stop"]; that is two words containing "stop", so null is returned.
        val words = w.transcript.trim().trimEnd('.', '!', '?', ',').lowercase(Locale.ROOT)
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        val stopWords = setOf("stop", "quiet", "cancel", "silence", "halt", "enough", "shush", "wait")
        // Up to three words with any stop word mean "stop", so nothing is sent. A longer sentence
        // that contains "stop" still goes through.
        if (words.isNotEmpty() && words.size <= 3 && words.any { it in stopWords }) {
            emit("$label: stop word \"${w.transcript}\" — nothing sent")
            return null
        }
        val fillers = setOf("mm-hmm", "hmm", "uh-huh", "okay", "ok", "hey", "hermes", "yes", "yeah")
        val wakeOnly = w.wake && w.query.isBlank()
        // Example: "Hermes." becomes ["hermes"], a single filler, so null is returned. An empty
        // transcript is treated as filler too.
        val fillerOnly = words.isEmpty() || (words.size == 1 && words[0] in fillers)
        if (!wakeOnly && !fillerOnly) {
            // When a wake phrase was recognised, the query after it is sent; otherwise the whole
            // trimmed transcript is sent.
            return if (w.wake && w.query.isNotBlank()) w.query else w.transcript.trim()
        }
        emit("$label: only \"${w.transcript}\" — nothing to answer")
        return null
    }

    private fun answerText(record: AudioRecord, query: String) {
        emit("you: $query")
        emit("thinking… (the agent can take a few seconds)")
        VoiceStatus.update(VoiceStatus.State.THINKING, "heard you — working on it")
        // Exceptions from askText are not caught here and reach the caller's handler.
        val result = BridgeClient.askText(prefs.baseUrl, prefs.token, query, prefs.brief, prefs.clampSpoken)
        noteConversation(result.sessionId, result.conversationTurns)
        val route = result.route.ifBlank { "agent" }
        val timing = if (result.agentMs > 0) " ${result.agentMs}ms" else " no agent"
        emit("hermes [$route$timing] : ${result.reply}")
        VoiceStatus.exchange(query, result.reply, result.sessionId, result.conversationTurns)
        if (prefs.speakReplies && result.reply.isNotBlank()) {
            VoiceStatus.update(VoiceStatus.State.SPEAKING)
        }
        if (prefs.speakReplies) speaker?.say(cleanForSpeech(result.reply))
        openFollowUpWindow()
    }

    private fun handleUtterance(samples: ShortArray) {
        // Duration in milliseconds at 16 kHz. Example: 24 000 samples give 1 500 ms.
        val ms = samples.size * 1000 / SAMPLE_RATE
        val wav = BridgeClient.wavFromPcm16(samples, SAMPLE_RATE)
        emit("sending ${ms}ms of audio (${wav.size / 1024} KB)…")
        try {
            val result = BridgeClient.ask(prefs.baseUrl, prefs.token, wav, prefs.brief)
            emit("you: ${result.transcript}")
            emit("hermes (${result.sttMs}ms stt / ${result.agentMs}ms agent): ${result.reply}")
            if (prefs.speakReplies) speaker?.sayBlocking(cleanForSpeech(result.reply))
        } catch (err: Throwable) {
            emit("ERROR: ${err.javaClass.simpleName}: ${err.message}")
            if (prefs.speakReplies) speaker?.sayBlocking(failureSpeech(err))
        }
    }

    /**
     * Asset paths are relative to the app's assets. Score and threshold come from settings, so a
     * new value takes effect the next time this config is built.
     */
    private fun kwsConfig(): KeywordSpotterConfig {
        val feat = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80)
        val transducer = OnlineTransducerModelConfig(
            encoder = "kws/encoder.int8.onnx",
            decoder = "kws/decoder.onnx",
            joiner = "kws/joiner.int8.onnx"
        )
        val model = OnlineModelConfig(
            transducer = transducer,
            tokens = "kws/tokens.txt",
            numThreads = 2,
            provider = "cpu",
            modelType = "zipformer2"
        )
        return KeywordSpotterConfig(
            featConfig = feat,
            modelConfig = model,
            keywordsFile = "kws/keywords.txt",
            keywordsScore = prefs.kwsScore,
            keywordsThreshold = prefs.kwsThreshold,
            numTrailingBlanks = 1
        )
    }

    /**
     * Scales by 32 767 and clamps before truncating. Example: 0.5 gives 16 383, and 1.2 would give
     * 39 320 but is clamped to 32 767.
     */
    private fun floatToPcm16(samples: FloatArray): ShortArray =
        ShortArray(samples.size) {
            (samples[it] * 32767.0f).coerceIn(-32768.0f, 32767.0f).toInt().toShort()
        }

    /**
     * Thresholds are checked from low to high. Example: a peak of 450 fails "< 60" and passes "<
     * 500", giving "very quiet".
     */
    private fun levelVerdict(peak: Int): String = when {
        peak < 60 -> "near silence — mic blocked/muted, or wrong audio source"
        peak < 500 -> "very quiet — speak closer, or try source=MIC"
        peak < 3000 -> "speech-level signal (good)"
        else -> "loud/clipping"
    }

    // In push-to-talk the VAD must not end a recording on its own, so the
    // silence and maximum lengths are set to PTT_MAX_RECORDING_MS.
    private fun vadConfig(): VadModelConfig {
        // Settings are in milliseconds and the VAD takes seconds. Example: push-to-talk gives 600
        // 000 / 1000 = 600 s of silence, while a hands-free silenceMs of 800 gives 0.8 s.
        val silence = if (prefs.mode == "ptt") PTT_MAX_RECORDING_MS else prefs.silenceMs
        val max = if (prefs.mode == "ptt") PTT_MAX_RECORDING_MS else prefs.maxUtterMs
        // Arguments in order: model asset, speech threshold, minimum silence, minimum speech,
        // window size in samples (512, matching captureUtterance's buffer) and maximum speech
        // length.
        val silero = SileroVadModelConfig(
            "silero_vad.onnx",
            prefs.vadThreshold,
            silence / 1000.0f,
            prefs.minSpeechMs / 1000.0f,
            512,
            max / 1000.0f
        )
        return VadModelConfig(
            sileroVadModelConfig = silero,
            sampleRate = SAMPLE_RATE,
            numThreads = 1,
            provider = "cpu"
        )
    }

    private fun noteConversation(sessionId: String, turns: Int) {
        // A blank session id leaves the stored conversation untouched.
        if (sessionId.isBlank()) return
        prefs.lastConversation = sessionId
        prefs.lastTurns = turns
        VoiceStatus.setConversation(sessionId, turns)
        // The log line is written only when the id changes. Turn counts within the same
        // conversation update the prefs silently.
        if (sessionId != loggedConversation) {
            loggedConversation = sessionId
            emit("conversation $sessionId (turn $turns) — Hermes session for this voice chat")
        }
    }

    // Drain about 250 ms of buffered audio before a new recording.
    private fun flushMic(record: AudioRecord) {
        // Reads 1 600-sample (100 ms) blocks and discards them for about 250 ms. A read that
        // returns nothing or throws (mapped to -1) ends the drain early.
        val rec = audioRecord ?: record
        val buf = ShortArray(1600)
        val until = System.currentTimeMillis() + 250
        while (running && System.currentTimeMillis() < until) {
            if (runCatching { rec.read(buf, 0, 1600) }.getOrDefault(-1) <= 0) break
        }
    }

    private fun chime() {
        // With chimes off, nothing plays and selfBeepUntil is not moved.
        if (!prefs.chimeOnWake) return
        runCatching {
            // Keeps mediaDetail from treating our own beep as media.
            selfBeepUntil = System.currentTimeMillis() + 1500
            // Volume 70 on the music stream and a 120 ms beep. The 180 ms sleep lets the tone
            // finish before release, and it blocks the calling thread for that long.
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            Thread.sleep(180)
            tone.release()
        }
    }

    // Strip markdown (code blocks, emphasis marks, links) before speaking.
    private fun cleanForSpeech(text: String): String =
        text.replace(Regex("```[\\s\\S]*?```"), " ")
            .replace(Regex("[`*_#>|]"), "")
            .replace(Regex("\\[(.*?)]\\(.*?\\)"), "$1")
            .replace(Regex("\\s+"), " ")
            .trim()

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created only when missing. Low importance means the ongoing notification makes no sound.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID, "Hermes Voice", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Wake-word listener state"
            nm.createNotificationChannel(channel)
        }
    }

    private fun updateNotification() {
        // No updates are posted until listenLoop has initialised the recorder, even though status
        // changes arrive earlier.
        if (!isListening) return
        val headline = VoiceStatus.state.label +
            if (VoiceStatus.detail.isNotBlank()) " — ${VoiceStatus.detail}" else ""
        val lines = mutableListOf<String>()
        lines.add("app v${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})")
        // The countdown line appears only in the FOLLOW_UP state and only while seconds remain.
        if (VoiceStatus.state == VoiceStatus.State.FOLLOW_UP) {
            val left = VoiceStatus.followUpLeft()
            if (left > 0) lines.add("follow-up window: ${left}s left — keep talking, no \"OK Hermes\"")
        }
        if (VoiceStatus.conversation.isNotBlank()) {
            lines.add("conversation ${VoiceStatus.conversation} · turn ${VoiceStatus.turns}")
        }
        if (VoiceStatus.detail.isNotBlank()) lines.add(VoiceStatus.detail)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A failing notify is ignored so a status update never breaks the caller.
        runCatching { nm.notify(NOTIF_ID, buildNotification(headline, lines.joinToString("\n"))) }
        syncStatusPanel()
    }

    private fun buildNotification(text: String, bigText: String = ""): Notification {
        // An explicit mutability flag is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), piFlags)
        // Each button sends its own action to this service, so pressing it runs the matching
        // branch of onStartCommand.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, VoiceService::class.java).setAction(ACTION_STOP), piFlags
        )
        val close = PendingIntent.getService(
            this, 2, Intent(this, VoiceService::class.java).setAction(ACTION_CLOSE_CONVERSATION), piFlags
        )
        val quit = PendingIntent.getService(
            this, 3, Intent(this, VoiceService::class.java).setAction(ACTION_QUIT), piFlags
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Hermes Voice")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "✕ End conversation", close).build())
            .addAction(Notification.Action.Builder(null, "Stop listening", stop).build())
            .addAction(Notification.Action.Builder(null, "⏻ Quit", quit).build())
            .setOngoing(true)
        // The expanded text repeats the headline above the detail lines.
        if (bigText.isNotBlank()) {
            builder.setStyle(Notification.BigTextStyle().bigText("$text\n$bigText"))
        }
        if (prefs.liveUpdateOn) {
            LiveUpdate.promote(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, builder)
        }
        return builder.build()
    }

    private fun syncStatusPanel() {}

    /**
     * Started-only: binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
