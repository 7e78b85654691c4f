package com.pelmelio.lfm2.util

import android.util.Log

/**
 * Detects repetitive patterns in model responses
 *
 * Handles both:
 * - Character-level repetition
 * - Word/sentence-level repetition
 */
object RepetitionDetector {

    /**
     * Detects excessive repetition in a string by looking for repeating SEQUENCES
     * Returns position where repetition starts, or -1 if no excessive repetition found
     */
    fun detectRepetition(text: String): Int {
        if (text.length < 20) return -1

        // Normalize the text for analysis
        val normalized = text.replace(Regex("\\s+"), " ").trim()
        // Collapsing whitespace can shrink the text below 20 characters. Every returned position
        // indexes this normalized text, not the input.
        if (normalized.length < 20) return -1

        // Try to find repeating sequences of various lengths (character-based)
        for (seqLen in 3..10) {
            // There must be room for five back-to-back copies of the sequence.
            if (normalized.length < seqLen * 5) continue

            // Sliding window approach: try each starting position that leaves room for five copies
            for (startPos in 0..normalized.length - seqLen * 5) {
                val sequence = normalized.substring(startPos, startPos + seqLen)

                // Count how many times this sequence repeats consecutively
                var repeats = 1
                var pos = startPos + seqLen

                while (pos + seqLen <= normalized.length) {
                    val nextSequence = normalized.substring(pos, pos + seqLen)
                    if (nextSequence == sequence) {
                        repeats++
                        pos += seqLen
                    } else {
                        break
                    }
                }

                // If we found five repetitions, we have a problem
                if (repeats >= 5) {
                    Log.w("RepetitionDetector",
                        "Detected excessive repetition: '$sequence' repeated $repeats times")
                    return startPos
                }
            }
        }

        // Try word-level repetition (for word-based patterns like sentence repetition)
        val words = normalized.split(" ").filter { it.isNotBlank() }
        if (words.size >= 15) {
            for (seqLen in 2..4) {
                if (words.size < seqLen * 5) continue

                // Every start with room left for five copies is tried.
                for (startIdx in 0..words.size - seqLen * 5) {
                    val sequence = words.subList(startIdx, startIdx + seqLen).joinToString(" ")

                    var repeats = 1
                    var idx = startIdx + seqLen

                    while (idx + seqLen <= words.size) {
                        val nextSequence = words.subList(idx, idx + seqLen).joinToString(" ")
                        if (nextSequence == sequence) {
                            repeats++
                            idx += seqLen
                        } else {
                            break
                        }
                    }

                    if (repeats >= 5) {
                        // Find character position
                        val beforeWords = words.subList(0, startIdx).joinToString(" ")
                        // Normalized text has single spaces and no edge whitespace, so joined
                        // words match its layout. With words ["ab", "cd", "x"] and startIdx 2, the
                        // prefix "ab cd" has length 5, plus 1 gives offset 6.
                        val charPos = beforeWords.length + (if (startIdx > 0) 1 else 0)

                        if (charPos in 0 until normalized.length) {
                            Log.w("RepetitionDetector",
                                "Detected excessive word repetition: '$sequence' repeated $repeats times")
                            return charPos
                        }
                    }
                }
            }

            // Also check for single repeated words
            if (words.size >= 10) {
                // Every word with room left for eight copies is checked as the start of a run.
                for (startIdx in 0..words.size - 8) {
                    val word = words[startIdx]
                    var repeats = 1
                    var idx = startIdx + 1

                    while (idx < words.size && words[idx] == word) {
                        repeats++
                        idx++
                    }

                    // This needs eight consecutive identical words, counting the first.
                    if (repeats >= 8) { // Higher threshold for single words
                        val beforeWords = words.subList(0, startIdx).joinToString(" ")
                        val charPos = beforeWords.length + (if (startIdx > 0) 1 else 0)

                        if (charPos in 0 until normalized.length) {
                            Log.w("RepetitionDetector",
                                "Detected excessive single word repetition: '$word' repeated $repeats times")
                            return charPos
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Truncates a string at the point where excessive repetition begins
     * Returns the cleaned text, or original if no repetition found
     */
    fun truncateAtRepetition(text: String): String {
        val normalizedStart = detectRepetition(text)
        // That position indexes the whitespace-collapsed text, which keeps the non-whitespace
        // characters in order: the start here is the one with as many of them before it.
        val repetitionStart = if (normalizedStart <= 0) normalizedStart else {
            val normalized = text.replace(Regex("\\s+"), " ").trim()
            val nonSpaceBefore = normalized.take(normalizedStart).count { !it.isWhitespace() }
            text.indices.filter { !text[it].isWhitespace() }.getOrElse(nonSpaceBefore) { text.length }
        }

        // A start of 0 means repetition from the beginning; that text is returned unchanged.
        if (repetitionStart > 0 && repetitionStart < text.length) {
            // Keep a bit more context
            val cutoff = minOf(text.length, maxOf(50, repetitionStart - 10))

            return text.substring(0, cutoff).trim()
        }

        return text
    }
}
