package ai.dorvevan.hermesvoice

/**
 * A wake-word server response: [wake] — was the wake word actually heard; [transcript] — what was
 * recognised; [query] — the utterance with the wake phrase stripped; [reply] — Hermes's answer;
 * [sttMs] / [agentMs] — server-side latency breakdown, for the screen.
 */
data class WakeResult(
    val wake: Boolean,
    val transcript: String,
    val query: String,
    val reply: String,
    val sttMs: Int,
    val agentMs: Int,
    val route: String = "",
    val sessionId: String = "",
    val conversationTurns: Int = 0,
    /** Human name the server has for this session; blank if none. */
    val sessionName: String = "",
)
