/*
 * Declares four task categories with no data or behavior attached.
 */
package com.pelmelio.lfm2.domain.models

/**
 * Task classification.
 */
enum class TaskType { 
    HEALTH, 
    TRANSLATION, 
    FORMS, 
    GENERAL_CHAT 
}
