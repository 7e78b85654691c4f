/*
 * Three device tiers, declared in ordinal order TIER_0, TIER_1, TIER_2.
 */
package com.pelmelio.lfm2.domain.models

enum class DeviceTier {
    TIER_0,
    TIER_1,
    TIER_2
}
