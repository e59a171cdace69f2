package ai.dorvevan.hermesvoice

/**
 * Live, process-local status of the voice loop, shared between the code that updates it and the UI
 * that subscribes to it. Kept dead simple: set a state and an optional detail string. Also carries
 * the last exchange (what you said, what Hermes answered) so the screen can show the running
 * conversation.
 */
object VoiceStatus {

    enum class State(val label: String) {
        OFF("stopped"),
        WAITING_WAKE("waiting for \"OK Hermes\""),
        PTT("one tap records — tap again to send it"),
        LISTENING("listening"),
        THINKING("thinking"),
        SPEAKING("speaking"),
        // The reply played and the mic is held open: the next utterance is taken without the wake word.
        FOLLOW_UP("follow-up — no wake word needed"),
        // A dialog just closed; the next wake starts a fresh conversation.
        CLOSED("conversation closed"),
    }

    @Volatile var state: State = State.OFF
        private set

    @Volatile var detail: String = ""
        private set

    /** The last thing the user said (STT output) — for the screen's conversation panel. */
    @Volatile var lastYou: String = ""
        private set

    /** Hermes's last answer — for the screen's conversation panel. */
    @Volatile var lastHermes: String = ""
        private set

    /** The id Hermes reports for the current conversation. */
    @Volatile var conversation: String = ""
        private set

    /** The title Hermes has given that conversation. Blank until one is known. */
    @Volatile var conversationName: String = ""

    /** The thinking-out-loud transcript shown on the status screen. */
    @Volatile var progressLines: List<String> = emptyList()

    /**
     * The rolling "what did we say" window: every you→hermes exchange and note, in order, appended
     * live each turn. Capped so it stays cheap to hold and redraw.
     */
    @Volatile var transcriptLines: List<String> = emptyList()

    private const val TRANSCRIPT_CAP = 60

    /**
     * Guarded by its own lock. notifyListeners copies it under that lock, so a callback can call
     * listen or forget without breaking the iteration.
     */
    private val listeners = mutableListOf<(State, String) -> Unit>()

    /** A live status line the user sees: the current action and any progress events Hermes reports
     *  for this turn, so a long turn doesn't look frozen. Kept in RAM, capped to the last 120. */
    fun progress(line: String) {
        if (line.isBlank()) return
        // Keeps only the newest 120 lines. The new line also becomes [detail], so a subscriber
        // sees the latest event without reading the list.
        progressLines = (progressLines + line).takeLast(120)
        detail = line
        // An event arriving while idle or stopped shows as THINKING. Any other state is left as it
        // is, so SPEAKING or LISTENING is not overwritten.
        if (state == State.WAITING_WAKE || state == State.OFF) state = State.THINKING
        changedAt = System.currentTimeMillis()
        notifyListeners()
    }

    fun listen(listener: (State, String) -> Unit) {
        synchronized(listeners) { listeners += listener }
        // Pull the current value once so a freshly-opened screen shows it immediately.
        runCatching { listener(state, detail) }
    }

    fun forget(listener: (State, String) -> Unit) {
        synchronized(listeners) { listeners -= listener }
    }

    fun update(newState: State, newDetail: String = "") {
        // Compared before the assignments below. Only a real change is logged, but listeners are
        // told every time and [changedAt] always moves.
        val changed = newState != state || newDetail != detail
        state = newState
        detail = newDetail
        changedAt = System.currentTimeMillis()
        if (changed) Logger.add("state: ${newState.label}${if (newDetail.isNotBlank()) " — $newDetail" else ""}")
        notifyListeners()
    }

    fun setName(name: String) {
        val n = name.trim()
        if (n.isBlank() || n == conversationName) return
        conversationName = n
        Logger.add("session: $n")
        notifyListeners()
    }

    /** Record one you→hermes turn for the conversation panel + transcript. */
    fun exchange(you: String, hermes: String, sessionId: String, turnCount: Int) {
        val y = you.trim()
        val h = hermes.trim()
        // If the last entry is this same question, complete it in place with the answer.
        val lastEntry = transcriptLines.lastOrNull()
        // Completes the plain entry that said() wrote for this same question. A "…" partial entry
        // does not match, so it falls to the next branch.
        if (y.isNotBlank() && lastEntry == "you: $y") {
            // Example: last entry "you: hi", then exchange("hi", "hello") turns that entry into
            // "you: hi\nhermes: hello".
            transcriptLines = (transcriptLines.dropLast(1) + "you: $y\nhermes: $h").takeLast(TRANSCRIPT_CAP)
        } else if (y.isNotBlank()) {
            transcriptLines = (transcriptLines +
                ("you: $y" + if (h.isNotBlank()) "\nhermes: $h" else "")).takeLast(TRANSCRIPT_CAP)
        } else if (h.isNotBlank()) {
            transcriptLines = (transcriptLines + "hermes: $h").takeLast(TRANSCRIPT_CAP)
        }
        // These keep the untrimmed text, while the transcript above stores the trimmed form.
        lastYou = you
        lastHermes = hermes
        // Switching to a DIFFERENT conversation drops the old name so "Conversation:" never shows the
        // last one with the new turn count.
        if (sessionId.isNotBlank() && sessionId != conversation) conversationName = ""
        if (sessionId.isNotBlank()) conversation = sessionId
        // A turn count of zero or less keeps the previous value.
        if (turnCount > 0) turns = turnCount
        notifyListeners()
    }

    fun note(text: String) {
        if (text.isBlank()) {
            return
        }
        transcriptLines = (transcriptLines + text).takeLast(TRANSCRIPT_CAP)
        lastHermes = text
        changedAt = System.currentTimeMillis()
        Logger.add("note: ${text.take(160)}")
        notifyListeners()
    }

    fun said(text: String) {
        if (text.isBlank()) {
            return
        }
        lastYou = text
        val line = "you: $text"
        val lastEntry = transcriptLines.lastOrNull()
        // A trailing question with no answer yet, such as a provisional partial, is replaced
        // rather than followed by a second question. An answered exchange stays.
        transcriptLines = if (lastEntry != null && lastEntry.startsWith("you: ") && "\nhermes: " !in lastEntry) {
            (transcriptLines.dropLast(1) + line).takeLast(TRANSCRIPT_CAP)
        } else {
            (transcriptLines + line).takeLast(TRANSCRIPT_CAP)
        }
        // Speaking clears the late answer here without calling clearLateAnswer, so nothing is
        // logged for it.
        lateAnswer = null
        changedAt = System.currentTimeMillis()
        notifyListeners()
    }

    /**
     * A partial-transcript update: the words recognised so far, WHILE still listening, so the
     * question shows growing as the user speaks. Kept in [lastYou] and in the last transcript line;
     * a trailing "…" marks it as provisional.
     */
    fun partial(text: String) {
        if (text.isBlank()) return
        val p = "$text…"
        // The same partial twice in a row changes nothing and is not redrawn.
        if (p == lastYou) return
        lastYou = p
        val line = "you: $p"
        val lastEntry = transcriptLines.lastOrNull()
        transcriptLines = if (lastEntry != null && lastEntry.startsWith("you: ") && "\nhermes: " !in lastEntry) {
            (transcriptLines.dropLast(1) + line).takeLast(TRANSCRIPT_CAP)
        } else {
            (transcriptLines + line).takeLast(TRANSCRIPT_CAP)
        }
        changedAt = System.currentTimeMillis()
        notifyListeners()
    }

    /**
     * When the status last changed (ms clock) — lets the screen show elapsed time and reset its
     * processing timer when it notices a new turn.
     */
    @Volatile var changedAt: Long = 0L
        private set

    /** Turn count Hermes reports for the current conversation. */
    @Volatile var turns: Int = 0
        private set

    fun setConversation(sessionId: String, turnCount: Int) {
        // Follows the same rules as exchange: a new, non-blank id drops the old name, and a
        // non-positive count is ignored.
        if (sessionId.isNotBlank() && sessionId != conversation) conversationName = ""
        if (sessionId.isNotBlank()) conversation = sessionId
        if (turnCount > 0) turns = turnCount
        notifyListeners()
    }

    /** Hermes's pending command-approval prompt, or null when there is none. */
    @Volatile var pendingApproval: Approval? = null
        private set

    data class Approval(val session: String, val command: String, val description: String)

    fun approval(session: String, command: String, description: String) {
        pendingApproval = Approval(session, command, description)
        Logger.add("approval needed: $command")
        notifyListeners()
    }

    fun clearApproval() {
        // Nothing pending means nothing is logged or redrawn.
        if (pendingApproval == null) return
        pendingApproval = null
        Logger.add("approval answered")
        notifyListeners()
    }

    /**
     * An answer that did not belong to the turn being waited for — shown at the top of the in-app
     * chat. Cleared the moment the user speaks.
     */
    @Volatile var lateAnswer: String? = null
        private set

    fun lateAnswer(text: String) {
        if (text.isBlank()) return
        lateAnswer = text
        Logger.add("late answer shown at the top: ${text.take(120)}")
        notifyListeners()
    }

    fun clearLateAnswer() {
        if (lateAnswer == null) return
        lateAnswer = null
        notifyListeners()
    }

    /**
     * The instant (ms clock) the open conversation stops expecting a follow-up — shown as a
     * countdown on screen, so it is obvious when the mic is still open and how long.
     */
    @Volatile var followUpUntil: Long = 0L
        private set

    fun setFollowUp(until: Long) { followUpUntil = until; notifyListeners() }

    /** Whole seconds of follow-up left (rounded up), 0 once the window has passed. */
    fun followUpLeft(): Int {
        val left = followUpUntil - System.currentTimeMillis()
        // Any leftover fraction shows as a full second: 1 ms left shows 1, and 1500 ms shows 2.
        return if (left <= 0) 0 else ((left + 999) / 1000).toInt()
    }

    /**
     * The conversation label shown on screen: Hermes's own NAME for it when it has one, otherwise
     * the tail of its id with the turn count.
     */
    fun shortConversation(): String {
        if (conversationName.isNotBlank()) return conversationName
        // A local copy, so the blank check and the formatting read the same value of the volatile
        // field.
        val conversation = conversation
        return when {
            conversation.isBlank() -> "no conversation yet"
            else -> (if (conversation.length > 12) "…" + conversation.takeLast(8) else conversation) +
                " · turn $turns"
        }
    }

    private fun notifyListeners() {
        val snapshot = synchronized(listeners) { listeners.toList() }
        // Each listener is isolated, so one that throws does not stop the others from being
        // called.
        snapshot.forEach { runCatching { it(state, detail) } }
    }
}
