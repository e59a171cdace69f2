package ai.dorvevan.hermesvoice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import kotlin.math.sqrt

/**
 * Measures, on THIS phone, how much of the speaker's own output the platform echo
 * canceller removes from the microphone.
 *
 * It speaks a sentence through [Speaker] while capturing the mic, and compares the mic
 * level while the phone is talking — once with AcousticEchoCanceler OFF, once ON.
 */
object AecProbe {
    private const val SAMPLE_RATE = 16_000
    private const val BLOCK = 320            // samples per read (20 ms @ 16 kHz)
    private const val MAX_MS = 25_000L       // hard stop for one measurement pass
    private const val SENTENCE =
        "This is the phone speaking. One, two, three, four, five, six, seven. Still speaking now."

    private data class Measurement(val aec: Boolean, val speakingRms: Int, val silentRms: Int, val blocks: Int)

    /**
     * Run the probe, logging each step through [log], and return one plain-language
     * verdict. Blocking and synchronous — the caller runs it off the main thread.
     */
    fun run(ctx: Context, log: (String) -> Unit): String {
        /**
         * Any exception from the query counts as no canceller.
         */
        val available = try { AcousticEchoCanceler.isAvailable() } catch (t: Throwable) { false }
        log("echo probe: android ${Build.VERSION.SDK_INT}, AEC available=$available")
        if (!available) {
            log("echo probe: this device reports no AcousticEchoCanceler — AEC must come from a software canceller (WebRTC AEC3), not the platform")
            return "This phone has no built-in echo canceller."
        }
        // The AEC can only be measured when a capture source carries audio WHILE the
        // phone speaks. Try the usual sources in order.
        val sources = listOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION to "VOICE_RECOGNITION",
            MediaRecorder.AudioSource.MIC to "MIC",
            MediaRecorder.AudioSource.VOICE_COMMUNICATION to "VOICE_COMMUNICATION",
        )
        var source = -1; var sourceLabel = ""; var speakScan: Measurement? = null
        for ((s, label) in sources) {
            val m = measure(ctx, aec = false, source = s, label = label, log = log) ?: continue
            // The first source averaging above 2 rms while the phone speaks is kept. The AEC-on
            // pass reuses that same source so the two levels are comparable.
            if (m.speakingRms > 2) { speakScan = m; source = s; sourceLabel = label; break }
            log("echo probe: source $label delivered no audio while the phone spoke (${m.speakingRms} rms) — trying the next source")
        }
        val without = speakScan ?: run {
            log("echo probe: NO source delivered audio while it spoke — this is a capture problem, not an echo-cancellation verdict; the canceller cannot be measured yet")
            return "No microphone source picked up any audio during the test, so the canceller cannot be measured yet."
        }
        log("echo probe: measuring the canceller on $sourceLabel (own voice ${without.speakingRms} rms)")
        val with = measure(ctx, aec = true, source = source, label = sourceLabel, log = log)
            ?: return "echo probe failed during the canceller pass — see the log"

        // How much of the phone's own voice the canceller removed. ≤1 rms baseline would
        // make the ratio meaningless (and is impossible now), so guard anyway.
        val removedPct = if (without.speakingRms <= 1) 0.0
            else 100.0 * (1.0 - with.speakingRms.toDouble() / without.speakingRms)

        /**
         * For example, 1000 rms with AEC off and 150 rms with AEC on gives 85% removed, which
         * falls in the "works well" band.
         */
        log("echo probe: own voice picked up by the mic — AEC off ${without.speakingRms} rms (${without.blocks} blocks), " +
            "AEC on ${with.speakingRms} rms (${with.blocks} blocks), source $sourceLabel")
        log("echo probe: quiet-room floor was ${without.silentRms} rms off / ${with.silentRms} rms on")
        log("echo probe: AcousticEchoCanceler removed %.0f%% of the phone's own voice".format(removedPct))
        val verdict = when {
            removedPct >= 80 -> "echo cancellation works well here"
            removedPct >= 50 -> "echo cancellation helps but leaves a noticeable echo"
            else -> "echo cancellation does almost nothing on this phone"
        }
        log("echo probe: verdict — $verdict")
        return "Echo cancellation removed ${removedPct.toInt()} percent of the phone's own voice, so $verdict."
    }

    /**
     * One measurement pass: open the mic on [source] with the canceller on or off, speak
     * [SENTENCE], and average the mic level while the phone talks and right after.
     * Stops at the MAX_MS deadline, or after 15 quiet blocks once speech has ended.
     */
    private fun measure(
        ctx: Context, aec: Boolean, source: Int, label: String, log: (String) -> Unit,
    ): Measurement? {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

        // Put the audio server in voice-call mode for the measurement. Save/restore so the
        // probe leaves the mode exactly as it found it.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val prevMode = try { am?.mode } catch (t: Throwable) { null }
        // A refused or failing mode change is swallowed. The mode is read back afterwards so the
        // log shows what actually applied.
        try { am?.mode = AudioManager.MODE_IN_COMMUNICATION } catch (t: Throwable) { }
        val applied = try { am?.mode } catch (t: Throwable) { null }
        log("echo probe: audio mode $prevMode -> $applied" +
            if (applied != AudioManager.MODE_IN_COMMUNICATION) " (the request was refused)" else "")

        // The buffer is at least 4 blocks of 320 samples × 2 bytes, which is 2560 bytes.
        val rec = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, BLOCK * 2 * 4))
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            log("echo probe: AudioRecord would not initialise (state=${rec.state}) with AEC=$aec, source=$label")
            rec.release()
            am?.let { a -> prevMode?.let { try { a.mode = it } catch (t: Throwable) { } } }
            return null
        }
        val canceler = if (aec) {
            // The effect attaches to this recorder's session, so it can only be created after the
            // recorder has initialised.
            val sid = rec.audioSessionId
            (try { AcousticEchoCanceler.create(sid) } catch (t: Throwable) { null })?.also { e ->
                e.enabled = true
                // Both the enabled state and control are read back because enabling can silently
                // fail to take effect.
                log("echo probe: AcousticEchoCanceler attached (session $sid), enabled=${e.enabled}, actually controlling the effect=${try { e.hasControl() } catch (t: Throwable) { false }}")
            }
        } else null

        val speaker = Speaker(ctx) { }
        val buf = ShortArray(BLOCK)

        val t0 = System.currentTimeMillis()
        var spkRmsSum = 0.0; var spkBlocks = 0
        var offRmsSum = 0.0; var offBlocks = 0
        var spoken = false

        // Each release step has its own try so that one failure cannot skip the rest. The audio
        // mode is restored only if the previous mode was read.
        fun cleanup() {
            try { rec.stop() } catch (t: Throwable) { }
            try { rec.release() } catch (t: Throwable) { }
            try { canceler?.release() } catch (t: Throwable) { }
            try { speaker.shutdown() } catch (t: Throwable) { }
            am?.let { a -> prevMode?.let { try { a.mode = it } catch (t: Throwable) { } } }
        }
        try {
            rec.startRecording()
            Thread.sleep(200) // let the recorder settle
            speaker.say(SENTENCE)

            while (true) {
                if (System.currentTimeMillis() - t0 >= MAX_MS) break
                val n = rec.read(buf, 0, BLOCK)
                // A read of 0 or a negative error code is skipped after a short sleep. The
                // deadline still bounds the loop.
                if (n <= 0) { Thread.sleep(20); continue }
                val rms = rms(buf, n)
                // Blocks captured before the speech engine reports speaking are counted in neither
                // average.
                if (speaker.isSpeaking) { spoken = true; spkRmsSum += rms; spkBlocks++ }
                else if (spoken) { offRmsSum += rms; offBlocks++; if (offBlocks >= 15) break } // ~300 ms quiet = talker finished
            }
        } catch (e: Throwable) {
            // The log call sits inside try so that cleanup in finally runs even if logging throws.
            try {
                log("echo probe: measurement failed (AEC=$aec): ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                cleanup()
            }
            return null
        }
        cleanup()
        // With no speaking blocks there is nothing to average, so the pass returns null instead of
        // dividing by zero.
        if (spkBlocks == 0) {
            log("echo probe: nothing was measured with AEC=$aec (the speech engine never reported speaking)")
            return null
        }
        // This is the mean of per-block RMS values, not one RMS over all samples.
        val speakingRms = (spkRmsSum / spkBlocks).toInt()
        // -1 marks that no quiet blocks were captured, for example when the deadline hit while the
        // phone was still speaking.
        val silentRms = if (offBlocks == 0) -1 else (offRmsSum / offBlocks).toInt()
        val m = Measurement(aec, speakingRms, silentRms, spkBlocks)
        log("echo probe: AEC=${if (aec) "on" else "off"}, source=$label — own voice ${m.speakingRms} rms over ${m.blocks} blocks, quiet ${m.silentRms} rms over $offBlocks blocks")
        return m
    }

    /**
     * n is the number of samples actually read, so a short read is averaged over those samples
     * only.
     */
    private fun rms(buf: ShortArray, n: Int): Int {
        if (n <= 0) return 0
        var s = 0.0
        for (i in 0 until n) s += buf[i].toDouble() * buf[i]
        return sqrt(s / n).toInt()
    }
}
