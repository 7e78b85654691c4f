/*
 * Groups a device's tier, RAM, storage speed and core count, and whether a model can load.
 */
package com.pelmelio.lfm2.domain.models

data class DeviceCapabilities(
    val tier: DeviceTier,
    val totalRamMB: Long,
    val availableRamMB: Long,
    val storageSpeedMBps: Float,
    val cpuCores: Int,
    val canLoadModel: Boolean
)
