package com.pelmelio.lfm2.presentation.viewmodel

/**
 * Model status for inference engine
 */
enum class ModelStatus {
    /**
     * The entries follow the import-then-load lifecycle. IDLE means no import has happened yet.
     */
    IDLE,                  // No model imported yet
    IMPORTING,             // Importing model file
    READY_TO_LOAD,         // Model imported but not loaded into RAM
    LOADING,               // Loading model into RAM
    LOADED,                // Model loaded and ready
    ERROR                  // Import/load failed
}
