// Stand-in for the sherpa-onnx Android library's configuration classes (com.k2fsa.sherpa.onnx):
// the real library is native code for phones and is not served here. Only the fields that
// Hermes Voice sets are kept.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val keywordsFile: String = "",
    val keywordsScore: Float = 1.5f,
    val keywordsThreshold: Float = 0.25f,
    val numTrailingBlanks: Int = 1,
)

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
    val provider: String = "cpu",
)
