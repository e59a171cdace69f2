// Stand-in for sherpa-onnx's voice-activity detector (com.k2fsa.sherpa.onnx.Vad): the real one runs
// the Silero model in native code that a JVM here can't load. This one decides by energy: a window
// of windowSize samples is speech when its RMS (full scale = 1.0) reaches threshold / 10. A segment
// opens after minSpeechDuration of speech, closes after minSilenceDuration of silence or at
// maxSpeechDuration, and is queued for front() / pop().
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val window = silero.windowSize
    private val level = silero.threshold / 10f
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toInt()
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toInt()
    private val maxSpeech = (silero.maxSpeechDuration * config.sampleRate).toInt()

    private val pendingInput = ArrayList<Float>()
    private val segments = ArrayDeque<SpeechSegment>()
    private val current = ArrayList<Float>()
    private var consumed = 0
    private var speechRun = 0
    private var silenceRun = 0
    private var open = false
    private var start = 0

    fun acceptWaveform(samples: FloatArray) {
        for (s in samples) pendingInput.add(s)
        while (pendingInput.size >= window) {
            val frame = FloatArray(window) { pendingInput[it] }
            pendingInput.subList(0, window).clear()
            step(frame)
            consumed += window
        }
    }

    private fun step(frame: FloatArray) {
        var sum = 0.0
        for (v in frame) sum += v.toDouble() * v
        val speech = sqrt(sum / frame.size) >= level
        if (!open) {
            if (!speech) { speechRun = 0; current.clear(); return }
            if (speechRun == 0) start = consumed
            speechRun += frame.size
            frame.forEach { current.add(it) }
            if (speechRun >= minSpeech) { open = true; silenceRun = 0 }
            return
        }
        frame.forEach { current.add(it) }
        silenceRun = if (speech) 0 else silenceRun + frame.size
        if (silenceRun >= minSilence) close(current.size - silenceRun)
        else if (current.size >= maxSpeech) close(current.size)
    }

    private fun close(keep: Int) {
        segments.addLast(SpeechSegment(start, FloatArray(keep) { current[it] }))
        current.clear(); open = false; speechRun = 0; silenceRun = 0
    }

    fun isSpeechDetected(): Boolean = open

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() { segments.removeFirstOrNull() }

    fun clear() {
        pendingInput.clear(); segments.clear(); current.clear()
        open = false; speechRun = 0; silenceRun = 0
    }

    fun release() {}
}
