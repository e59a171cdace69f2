/*
 * Wraps one private SharedPreferences file as typed properties: each getter supplies its default
 * when the key is absent, and each setter writes through with apply(). Constructing a Prefs runs a
 * chain of one-time migrations in init before any property can be read, and each migration is
 * guarded by its own marker key so it runs once per install. Several properties are fixed. Their
 * getters return a constant, and their setters either do nothing or still store a value the getter
 * ignores. reset() wipes the file but carries the base URL and token across.
 */
package ai.dorvevan.hermesvoice

import android.content.Context
import android.content.SharedPreferences

/**
 * Instances are cheap and may be created anywhere, as ShortcutPinReceiver does per broadcast.
 * Every instance reads and writes the same named file, so a value set through one is seen by the
 * next.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("hermes_voice", Context.MODE_PRIVATE)

    // One-time migrations, each guarded by its own marker key.
    init {
        // Order matters: this block runs before the full-duplex block below. apply() updates the
        // in-memory map at once, so later reads in this init see this write. A stored true on an
        // install with neither marker is switched off here and then back on further down, and both
        // messages are logged.
        if (!sp.getBoolean(KEY_OPEN_MIC_OFF_MIGRATED, false)) {
            if (sp.getBoolean(KEY_OPEN_MIC, false)) {
                sp.edit().putBoolean(KEY_OPEN_MIC, false).apply()
                Logger.add("settings: full duplex switched OFF — measured, the reply's own echo (rms 2134-4544) overlaps your normal speech (2984-9300), so the microphone open during speech kept interrupting the reply with its own audio")
            }
            sp.edit().putBoolean(KEY_OPEN_MIC_OFF_MIGRATED, true).apply()
        }
        // Only an explicit stored true is changed. A missing key reads false and stays absent,
        // which is harmless because audioClean's getter is fixed at false.
        if (!sp.getBoolean(KEY_AUDIO_CLEAN_MIGRATED, false)) {
            if (sp.getBoolean(KEY_AUDIO_CLEAN, false)) {
                sp.edit().putBoolean(KEY_AUDIO_CLEAN, false).apply()
                Logger.add("settings: noise suppression + gain control switched OFF — measured, they made the phone's own reply louder in the microphone and broke interruptions (echo baseline 3 -> thousands)")
            }
            sp.edit().putBoolean(KEY_AUDIO_CLEAN_MIGRATED, true).apply()
        }
        if (!sp.getBoolean(KEY_OPEN_MIC_MIGRATED, false)) {
            // The default of true means a missing key counts as already on and nothing is written.
            // Only an explicit stored false is flipped.
            if (!sp.getBoolean(KEY_OPEN_MIC, true)) {
                sp.edit().putBoolean(KEY_OPEN_MIC, true).apply()
                Logger.add("settings: full duplex turned ON (the old default was off) — untick nothing, it is always on: the echo canceller decides interruptions")
            }
            sp.edit().putBoolean(KEY_OPEN_MIC_MIGRATED, true).apply()
        }
        if (!sp.getBoolean(KEY_PREFS_MIGRATED, false)) {
            val raised = mutableListOf<String>()
            // Only the exact old defaults are raised, so a user's own value such as 800 is kept. A
            // missing key reads 0, so nothing is written and the getters' defaults of 1400 and
            // 25000 apply.
            if (sp.getInt(KEY_SILENCE_MS, 0) == 600) {
                sp.edit().putInt(KEY_SILENCE_MS, 1400).apply()
                raised.add("silence 600 -> 1400 ms")
            }
            if (sp.getInt(KEY_MAX_UTTER_MS, 0) == 15000) {
                sp.edit().putInt(KEY_MAX_UTTER_MS, 25000).apply()
                raised.add("max utterance 15 -> 25 s")
            }
            // The marker is set even when nothing changed, so the check never repeats. The log
            // line appears only if at least one value was raised.
            sp.edit().putBoolean(KEY_PREFS_MIGRATED, true).apply()
            if (raised.isNotEmpty()) {
                Logger.add("settings: raised old defaults — " + raised.joinToString(", ") + " (change them in Settings if you prefer)")
            }
        }
    }

    /**
     * Falls back to DEFAULT_URL both when the key is missing and when getString yields null. The
     * setter trims, so a padded entry is stored without its surrounding spaces.
     */
    var baseUrl: String
        get() = sp.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(v) = sp.edit().putString(KEY_URL, v.trim()).apply()

    // Stored sealed by TokenVault.
    var token: String
        get() = TokenVault.open(sp.getString(KEY_TOKEN, "") ?: "")
        set(v) = sp.edit().putString(KEY_TOKEN, TokenVault.seal(v.trim())).apply()

    var speakReplies: Boolean
        get() = sp.getBoolean(KEY_SPEAK, true)
        set(v) = sp.edit().putBoolean(KEY_SPEAK, v).apply()

    var brief: Boolean
        get() = sp.getBoolean(KEY_BRIEF, true)
        set(v) = sp.edit().putBoolean(KEY_BRIEF, v).apply()

    var chimeOnWake: Boolean
        get() = sp.getBoolean(KEY_CHIME, true)
        set(v) = sp.edit().putBoolean(KEY_CHIME, v).apply()

    // How the microphone is opened. There is exactly ONE mode now —
    // VOICE_RECOGNITION; the setter does nothing.
    var audioSource: String get() = "VOICE_RECOGNITION"; set(_) {}

    var kwsThreshold: Float
        get() = sp.getFloat(KEY_THRESHOLD, 0.15f)
        set(v) = sp.edit().putFloat(KEY_THRESHOLD, v).apply()

    var kwsScore: Float
        get() = sp.getFloat(KEY_SCORE, 3.0f)
        set(v) = sp.edit().putFloat(KEY_SCORE, v).apply()

    var followLog: Boolean
        get() = sp.getBoolean(KEY_FOLLOW, false)
        set(v) = sp.edit().putBoolean(KEY_FOLLOW, v).apply()

    /**
     * This default equals the value the migration raises 600 to, so fresh and migrated installs
     * agree.
     */
    var silenceMs: Int
        get() = sp.getInt(KEY_SILENCE_MS, 1400)
        set(v) = sp.edit().putInt(KEY_SILENCE_MS, v).apply()

    var minSpeechMs: Int
        get() = sp.getInt(KEY_MIN_SPEECH_MS, 300)
        set(v) = sp.edit().putInt(KEY_MIN_SPEECH_MS, v).apply()

    var noSpeechMs: Int
        get() = sp.getInt(KEY_NO_SPEECH_MS, 5000)
        set(v) = sp.edit().putInt(KEY_NO_SPEECH_MS, v).apply()

    /**
     * This default equals the migrated value of 15000, in milliseconds like the other *Ms fields.
     */
    var maxUtterMs: Int
        get() = sp.getInt(KEY_MAX_UTTER_MS, 25000)
        set(v) = sp.edit().putInt(KEY_MAX_UTTER_MS, v).apply()

    var vadThreshold: Float
        get() = sp.getFloat(KEY_VAD_THRESHOLD, 0.35f)
        set(v) = sp.edit().putFloat(KEY_VAD_THRESHOLD, v).apply()

    var clampSpoken: Boolean
        get() = sp.getBoolean(KEY_CLAMP, false)
        set(v) = sp.edit().putBoolean(KEY_CLAMP, v).apply()

    var followUpOn: Boolean
        get() = sp.getBoolean(KEY_FOLLOWUP, true)
        set(v) = sp.edit().putBoolean(KEY_FOLLOWUP, v).apply()

    /**
     * Measured in seconds, unlike the millisecond fields above.
     */
    var followUpSec: Int
        get() = sp.getInt(KEY_FOLLOWUP_SEC, 20)
        set(v) = sp.edit().putInt(KEY_FOLLOWUP_SEC, v).apply()

    // Always reads false; the setter still stores the value.
    var overlayOn: Boolean
        get() = false
        set(v) = sp.edit().putBoolean(KEY_OVERLAY, v).apply()

    /**
     * Reads 0 until a value has been stored.
     */
    var pushLastEventId: Int
        get() = sp.getInt(KEY_PUSH_LAST, 0)
        set(v) = sp.edit().putInt(KEY_PUSH_LAST, v).apply()

    var liveUpdateOn: Boolean
        get() = sp.getBoolean(KEY_LIVE, true)
        set(v) = sp.edit().putBoolean(KEY_LIVE, v).apply()

    var pushOn: Boolean
        get() = sp.getBoolean(KEY_PUSH, true)
        set(v) = sp.edit().putBoolean(KEY_PUSH, v).apply()

    var autoStartOnOpen: Boolean
        get() = sp.getBoolean(KEY_AUTO_START_OPEN, true)
        set(v) = sp.edit().putBoolean(KEY_AUTO_START_OPEN, v).apply()

    /**
     * Stored independently of the two auto-start flags; this class never combines them.
     */
    var quitByUser: Boolean
        get() = sp.getBoolean(KEY_QUIT_BY_USER, false)
        set(v) = sp.edit().putBoolean(KEY_QUIT_BY_USER, v).apply()

    var autoStartOnBoot: Boolean
        get() = sp.getBoolean(KEY_AUTO_START_BOOT, true)
        set(v) = sp.edit().putBoolean(KEY_AUTO_START_BOOT, v).apply()

    var lastConversationName: String
        get() = sp.getString(KEY_LAST_CONV_NAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_CONV_NAME, v).apply()

    // Always reads false; the setter still stores the value.
    var overlayIdleHide: Boolean
        get() = false
        set(v) = sp.edit().putBoolean(KEY_OVERLAY_IDLE_HIDE, v).apply()

    // Always reads false; the setter still stores the value.
    var bubbleOn: Boolean
        get() = false
        set(v) = sp.edit().putBoolean(KEY_BUBBLE, v).apply()

    // Panel position, persisted so it stays where you put it.
    var overlayX: Int
        get() = sp.getInt(KEY_OVERLAY_X, 24)
        set(v) = sp.edit().putInt(KEY_OVERLAY_X, v).apply()
    /**
     * Defaults to 24 for X and 260 for Y when no position has been saved.
     */
    var overlayY: Int
        get() = sp.getInt(KEY_OVERLAY_Y, 260)
        set(v) = sp.edit().putInt(KEY_OVERLAY_Y, v).apply()

    /**
     * Clamped to 8..20 on both write and read. Writing 30 stores 20, and an out-of-range value
     * such as 5 already in the file still reads as 8.
     */
    var panelFontSp: Int
        get() = sp.getInt(KEY_PANEL_FONT, 11).coerceIn(8, 20)
        set(v) = sp.edit().putInt(KEY_PANEL_FONT, v.coerceIn(8, 20)).apply()
    /**
     * Clamped the same way to 1..12: writing 0 stores 1.
     */
    var panelLines: Int
        get() = sp.getInt(KEY_PANEL_LINES, 3).coerceIn(1, 12)
        set(v) = sp.edit().putInt(KEY_PANEL_LINES, v.coerceIn(1, 12)).apply()

    // Last installed versionCode.
    var lastVersionCode: Int
        get() = sp.getInt(KEY_LAST_VC, 0)
        set(v) = sp.edit().putInt(KEY_LAST_VC, v).apply()

    /**
     * The block-bodied setter has the same effect as the others. ShortcutPinReceiver sets this to
     * true for both a successful and a failed launcher result.
     */
    var iconOffered: Boolean
        get() = sp.getBoolean(KEY_ICON_OFFERED, false)
        set(v) { sp.edit().putBoolean(KEY_ICON_OFFERED, v).apply() }

    /**
     * The name and the turn count are separate keys written by separate apply() calls. A read
     * between the two writes can see a new conversation paired with the old count.
     */
    var lastConversation: String
        get() = sp.getString(KEY_CONVERSATION, "") ?: ""
        set(v) = sp.edit().putString(KEY_CONVERSATION, v).apply()
    var lastTurns: Int
        get() = sp.getInt(KEY_CONVERSATION_TURNS, 0)
        set(v) = sp.edit().putInt(KEY_CONVERSATION_TURNS, v).apply()

    /**
     * The server code and name are also written independently. The code reads 0 and the name reads
     * empty until first stored.
     */
    var serverVersionCode: Int
        get() = sp.getInt(KEY_SERVER_CODE, 0)
        set(v) = sp.edit().putInt(KEY_SERVER_CODE, v).apply()
    var serverVersionName: String
        get() = sp.getString(KEY_SERVER_NAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_SERVER_NAME, v).apply()

    var lanUrl: String
        get() = sp.getString(KEY_LAN, DEFAULT_LAN) ?: DEFAULT_LAN
        set(v) = sp.edit().putString(KEY_LAN, v.trim()).apply()

    /**
     * These key strings are the on-disk schema. Renaming one orphans its stored value and reverts
     * that setting to its default.
     */
    companion object {
        const val DEFAULT_URL = "https://hermes-voice.example"
        const val DEFAULT_LAN = "http://192.168.2.124:8646"

        private const val KEY_URL = "base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_SPEAK = "speak"
        private const val KEY_BRIEF = "brief"
        private const val KEY_CHIME = "chime"
        private const val KEY_THRESHOLD = "kws_threshold"
        private const val KEY_SCORE = "kws_score"
        private const val KEY_FOLLOW = "follow_log"
        private const val KEY_SILENCE_MS = "silence_ms"
        private const val KEY_MIN_SPEECH_MS = "min_speech_ms"
        private const val KEY_SOURCE = "audio_source"
        private const val KEY_NO_SPEECH_MS = "no_speech_ms"
        private const val KEY_MAX_UTTER_MS = "max_utter_ms"
        private const val KEY_VAD_THRESHOLD = "vad_threshold"
        private const val KEY_CLAMP = "clamp_spoken"
        private const val KEY_FOLLOWUP = "follow_up"
        private const val KEY_FOLLOWUP_SEC = "follow_up_sec"
        private const val KEY_OVERLAY = "status_overlay"
        private const val KEY_LIVE = "live_update"
        private const val KEY_PUSH = "push_enabled"
        private const val KEY_AUTO_START_OPEN = "auto_start_on_open"
        private const val KEY_QUIT_BY_USER = "quit_by_user"
        private const val KEY_AUTO_START_BOOT = "auto_start_on_boot"
        private const val KEY_LAST_CONV_NAME = "last_conversation_name"
        private const val KEY_OVERLAY_IDLE_HIDE = "status_overlay_idle_hide"
        private const val KEY_BUBBLE = "status_bubble"
        private const val KEY_OVERLAY_X = "status_overlay_x"
        private const val KEY_OVERLAY_Y = "status_overlay_y"
        private const val KEY_PANEL_FONT = "status_panel_font_sp"
        private const val KEY_PANEL_LINES = "status_panel_lines"
        private const val KEY_ICON_OFFERED = "icon_offered"
        private const val KEY_LAST_VC = "last_version_code"
        private const val KEY_CONVERSATION = "last_conversation"
        private const val KEY_CONVERSATION_TURNS = "last_conversation_turns"
        private const val KEY_PUSH_LAST = "push_last_event_id"
        private const val KEY_SERVER_CODE = "server_version_code"
        private const val KEY_SERVER_NAME = "server_version_name"
        private const val KEY_LAN = ""
        private const val KEY_DEBUG = "debug_levels"

        // One-time migration marker: raises the old silence and max-utterance defaults.
        private const val KEY_PREFS_MIGRATED = "prefs_migrated_v1"

        // Read and written only by the init migrations.
        private const val KEY_OPEN_MIC = "open_mic_full_duplex"
        private const val KEY_OPEN_MIC_MIGRATED = "open_mic_migrated_v1"

        private const val KEY_BARGE = "barge_in"
        private const val KEY_BARGE_PEAK = "barge_in_peak"
        private const val KEY_AUDIO_CLEAN = "audio_clean"
        private const val KEY_AUDIO_CLEAN_MIGRATED = "audio_clean_migrated_v1"
        private const val KEY_OPEN_MIC_OFF_MIGRATED = "open_mic_off_migrated_v1"
        private const val KEY_MODE = "gate_mode"

    }

    /**
     * Clear every setting but KEEP the backend URL and the token.
     */
    fun reset() {
        // Both values are read before clear(). The token passes through TokenVault.open here and
        // is sealed again by its setter, and both setters trim again.
        val url = baseUrl
        val tok = token
        // clear() also removes every migration marker. The next Prefs construction reruns all four
        // blocks, but on the emptied file each finds nothing to change and only rewrites its
        // marker.
        sp.edit().clear().apply()
        // Each setter issues its own apply() after the clear's, and edits apply to memory in call
        // order, so the restored URL and token survive the wipe.
        baseUrl = url
        token = tok
    }

    /** Fixed at 2500; the setter does nothing. */
    var bargeInPeak: Int get() = 2500; set(_) {}
    /** Always empty; the setter does nothing. */
    var mode: String get() = ""; set(_) {}
    /** Always off; the setter does nothing. */
    var audioClean: Boolean get() = false; set(_) {}
    /** Always off; the setter does nothing. */
    var debugLevels: Boolean get() = false; set(_) {}
}
