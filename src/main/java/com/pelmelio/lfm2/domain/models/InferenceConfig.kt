package com.pelmelio.lfm2.domain.models

import com.pelmelio.lfm2.data.local.preferences.ResponseLength

/**
 * Configuration for LFM2 inference optimized for different device tiers.
 */
data class InferenceConfig(
    val maxContextTokens: Int,        // Max tokens in conversation history
    val kvCacheBudgetMB: Int,         // KV cache memory budget in MB
    val maxBatchTokens: Int,          // Max tokens to process in one batch
    val maxGenTokens: Int,            // Max tokens (standard mode)
    val temperature: Float = 0.3f,
    val minP: Float = 0.15f,
    val repetitionPenalty: Float = 1.25f,
    val threadCount: Int = 2,         // Number of CPU threads for generation
    val yieldFrequency: Int = 10      // Yield every N tokens
) {
    companion object {
        /**
         * Get optimized configuration for a device tier.
         */
        fun forTier(tier: DeviceTier): InferenceConfig = when (tier) {
            // Lowest tier uses one thread and yields every 5 tokens; ecoMode keeps threadCount at
            // 1 through maxOf and halves yieldFrequency to 2.
            DeviceTier.TIER_0 -> InferenceConfig(
                maxContextTokens = 512,
                kvCacheBudgetMB = 256,
                maxBatchTokens = 64,
                maxGenTokens = 100,
                threadCount = 1,
                yieldFrequency = 5
            )
            DeviceTier.TIER_1 -> InferenceConfig(
                maxContextTokens = 1024,
                kvCacheBudgetMB = 512,
                maxBatchTokens = 128,
                maxGenTokens = 200,
                threadCount = 2,
                yieldFrequency = 10
            )
            // Across tiers kvCacheBudgetMB stays at half of maxContextTokens and maxBatchTokens at
            // one eighth, e.g. 2048 tokens gives 1024 MB and a 256 batch.
            DeviceTier.TIER_2 -> InferenceConfig(
                maxContextTokens = 2048,
                kvCacheBudgetMB = 1024,
                maxBatchTokens = 256,
                maxGenTokens = 500,
                threadCount = 4,
                yieldFrequency = 10
            )
        }

        /**
         * Create a reduced configuration.
         */
        fun liteMode(base: InferenceConfig): InferenceConfig =
            base.copy(
                maxContextTokens = (base.maxContextTokens * 0.5).toInt(),
                maxBatchTokens = (base.maxBatchTokens * 0.75).toInt(),
                maxGenTokens = (base.maxGenTokens * 0.4).toInt()
            )

        /**
         * Create an eco mode configuration.
         */
        fun ecoMode(base: InferenceConfig): InferenceConfig =
            base.copy(
                maxBatchTokens = (base.maxBatchTokens * 0.9).toInt(),
                threadCount = maxOf(1, base.threadCount - 1),
                yieldFrequency = maxOf(1, base.yieldFrequency / 2)
            )

        /**
         * Create a config adjusted for a specific response length preference.
         */
        fun forResponseLength(base: InferenceConfig, responseLength: ResponseLength): InferenceConfig {
            // Only maxGenTokens is scaled: TIER_1's 200 becomes 100 for BRIEF and 400 for
            // DETAILED.
            val multiplier = when (responseLength) {
                ResponseLength.BRIEF -> 0.5f
                ResponseLength.STANDARD -> 1.0f
                ResponseLength.DETAILED -> 2.0f
            }
            // toInt() drops any fraction, and a base of 0 stays 0 for every length.
            return base.copy(
                maxGenTokens = (base.maxGenTokens * multiplier).toInt()
            )
        }
    }
}
