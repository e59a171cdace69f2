package ai.dorvevan.hermesvoice

import android.os.Build
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Thin Kotlin-side loader for the JNI wrapper (hermesaec3) around
 * webrtc-audio-processing. If either library fails to load, available=false.
 */
object Aec3 {
    /**
     * Zero means no native canceller is open. Every native call is guarded by a nonzero check, so
     * calls made while closed do nothing.
     */
    @Volatile private var handle = 0L

    private fun rmsOf(frame: ShortArray): Int {
        if (frame.isEmpty()) return 0
        var s = 0.0
        for (v in frame) s += v.toDouble() * v
        return Math.sqrt(s / frame.size).toInt()
    }

    /**
     * RMS of the last reference frame handed to [processReverse]. 0 means the reference
     * was empty/silent — i.e. AEC3 has nothing to cancel the speaker against.
     */
    @Volatile var lastRefRms: Int = 0
        private set

    /** True once the native lib + deps loaded. Checked lazily at first call. */
    val available: Boolean by lazy {
        // On x86 / x86_64 the native library is not loaded at all; the platform
        // canceller is used instead.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: Build.CPU_ABI
        if (abi.startsWith("x86")) { lastError = "not loaded on $abi: the bundled AEC3 native library has no working x86_64 path (it segfaults), so the platform canceller is used instead"; false }
        else try {
            System.loadLibrary("hermesaec3")
            System.loadLibrary("webrtc-audio-processing-2")
            true
        } catch (t: Throwable) {
            lastError = "${t.javaClass.simpleName}: ${t.message}"; false
        }
    }

    /** Why the canceller isn't available, when it isn't. */
    @Volatile var lastError: String? = null
        private set

    fun open(noiseSuppression: Boolean = true, gainControl: Boolean = false, linear: Boolean = false): Boolean {
        if (!available) return false
        // A second open() reuses the existing instance and ignores the options passed this time.
        if (handle != 0L) return true
        handle = nativeCreate(noiseSuppression, gainControl)
        if (handle == 0L) { lastError = "nativeCreate returned 0 — the canceller could not be built"; return false }
        // Linear mode is set only here, right after creation, so changing it requires close() and
        // then open().
        nativeSetLinearMode(handle, linear)
        return true
    }

    /** Hand one 160-sample (10 ms) mono 16-bit reference (render/far-end) frame to the canceller. */
    fun processReverse(frame: ShortArray) {
        // The RMS is recorded for frames of any size, including ones that are not forwarded. For
        // example, 160 samples all equal to 1000 give 1000.
        lastRefRms = rmsOf(frame)
        if (handle != 0L && frame.size == FRAME_SAMPLES) nativeProcessReverse(handle, frame)
    }

    /** Hand one 160-sample (10 ms) mono 16-bit capture (near-end) frame; the cleaned frame is written back in place.
     * Frames of any other size are ignored. */
    fun processStream(frame: ShortArray) {
        if (handle != 0L && frame.size == FRAME_SAMPLES) nativeProcessStream(handle, frame)
    }

    fun processReverse(buf: ByteBuffer, len: Int) {
        // 320 bytes are 160 little-endian 16-bit samples, one 10 ms frame. The short view reads
        // from the buffer's current position.
        if (handle != 0L && len == FRAME_BYTES) {
            val ss = ShortArray(FRAME_SAMPLES)
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
            nativeProcessReverse(handle, ss)
        }
    }

    fun processStream(buf: ByteBuffer, len: Int) {
        if (handle != 0L && len == FRAME_BYTES) {
            val ss = ShortArray(FRAME_SAMPLES)
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
            nativeProcessStream(handle, ss)
            // A fresh view writes the cleaned samples over the same bytes that were read, so the
            // caller's buffer ends up holding the output.
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(ss)
        }
    }

    fun isConverged(): Boolean = handle != 0L && nativeIsConverged(handle)

    /** [erl, erle, divergent, residual_echo, delay_ms], indexed by the STAT_* constants. */
    fun stats(): IntArray = if (handle == 0L) IntArray(5) else nativeStats(handle)

    /** Raw double-precision diagnostics; empty when closed or when the native call fails. */
    fun echoStats(): DoubleArray = if (handle == 0L) DoubleArray(0) else try { nativeEchoStats(handle) } catch (t: Throwable) { DoubleArray(0) }
    const val STAT_ERL = 0; const val STAT_ERLE = 1; const val STAT_DELAY_MS = 4
    const val STAT_RESIDUAL_ECHO = 3; const val STAT_DIVERGENT = 2

    /**
     * Resetting the handle to 0 turns later calls into no-ops and lets open() build a new
     * instance.
     */
    fun close() { if (handle != 0L) { nativeDestroy(handle); handle = 0L } }

    const val SAMPLE_RATE = 16000
    const val FRAME_SAMPLES = 160
    /**
     * 160 samples at 16000 Hz is 10 ms, and at 2 bytes per sample that is 320 bytes.
     */
    const val FRAME_BYTES = FRAME_SAMPLES * 2

    // JNI natives
    private external fun nativeCreate(noiseSuppression: Boolean, gainControl: Boolean): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeProcessReverse(handle: Long, frame: ShortArray)
    private external fun nativeProcessStream(handle: Long, frame: ShortArray)
    private external fun nativeIsConverged(handle: Long): Boolean
    private external fun nativeSetLinearMode(handle: Long, linear: Boolean)
    private external fun nativeStats(handle: Long): IntArray
    private external fun nativeEchoStats(handle: Long): DoubleArray
}
