/*
 * Enumerates the two roles a message can have: user or assistant.
 */
package com.pelmelio.lfm2.domain.models

enum class MessageRole { USER, ASSISTANT }
