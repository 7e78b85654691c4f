/*
 * Names the two storage places for a ModelInfo, which defaults to INTERNAL.
 */
package com.pelmelio.lfm2.domain.models

enum class StorageLocation {
    INTERNAL,
    SD_CARD
}
