package com.pelmelio.lfm2.domain.models

/**
 * Information about a model.
 */
data class ModelInfo(
    val path: String,
    val name: String,
    val sizeBytes: Long,
    val quantization: String,
    val architecture: String,
    val tier: DeviceTier,
    val checksum: String,
    val isVerified: Boolean = false,
    val storageLocation: StorageLocation = StorageLocation.INTERNAL
)
