/*
 * Turns dates, numbers, byte counts, ratios and elapsed times into display strings for a locale
 * the caller supplies. Each function builds a new java.text formatter on every call, so no
 * formatter state is shared between calls. formatRelativeTime picks seconds, minutes or hours by
 * how far back the timestamp lies, and from one day on it falls back to formatDate.
 * formatTimestamp hands its work to formatDateTime.
 */
package com.pelmelio.lfm2.util

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper functions for formatting numbers, dates, and text according to locale
 */
object LocalizedFormatter {

    /**
     * Format a date for the given locale
     */
    fun formatDate(date: Date, locale: Locale): String {
        val formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale)
        return formatter.format(date)
    }

    /**
     * Format a date and time for the given locale
     */
    fun formatDateTime(date: Date, locale: Locale): String {
        val formatter = SimpleDateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            locale
        )
        return formatter.format(date)
    }

    /**
     * Format a number for the given locale
     */
    fun formatNumber(number: Number, locale: Locale): String {
        val formatter = NumberFormat.getNumberInstance(locale)
        return formatter.format(number)
    }

    /**
     * Format a number with specific decimal places
     */
    fun formatNumber(number: Number, decimals: Int, locale: Locale): String {
        val formatter = NumberFormat.getNumberInstance(locale)
        // Setting the minimum and maximum to the same value fixes the digit count, so with
        // decimals = 2 in an English locale, 3 gives "3.00" and 3.14159 gives "3.14".
        formatter.minimumFractionDigits = decimals
        formatter.maximumFractionDigits = decimals
        return formatter.format(number)
    }

    /**
     * Format a file size in bytes to human-readable format
     */
    fun formatFileSize(bytes: Long, locale: Locale): String {
        // The default number instance keeps up to three fraction digits, so 1536 bytes becomes 1.5
        // and is shown as "1.5 KB".
        val formatter = NumberFormat.getNumberInstance(locale)

        // Thresholds are binary multiples of 1024, and negative sizes fall into the bytes branch.
        return when {
            bytes < 1024 -> "${formatter.format(bytes)} B"
            bytes < 1024 * 1024 -> "${formatter.format(bytes / 1024.0)} KB"
            bytes < 1024 * 1024 * 1024 -> "${formatter.format(bytes / (1024.0 * 1024))} MB"
            else -> "${formatter.format(bytes / (1024.0 * 1024 * 1024))} GB"
        }
    }

    /**
     * Format a percentage
     */
    fun formatPercentage(value: Double, locale: Locale): String {
        // The percent instance multiplies by 100, so 0.25 is shown as "25%" in an English locale.
        val formatter = NumberFormat.getPercentInstance(locale)
        return formatter.format(value)
    }

    /**
     * Format a timestamp as relative time (e.g., "2 hours ago")
     */
    fun formatRelativeTime(timestamp: Long, locale: Locale): String {
        val now = System.currentTimeMillis()
        // A timestamp in the future makes diff negative, so it lands in the seconds branch with a
        // zero or negative count.
        val diff = now - timestamp

        return when {
            diff < 60_000 -> { // Less than 1 minute
                // Integer division truncates, so 59,999 ms gives 59 seconds.
                val seconds = diff / 1000
                // Only the bare language code is matched, so a regional locale uses its language's
                // text, and any language not listed gets English.
                when (locale.language) {
                    "ar" -> "\u0645\u0646\u0630 $seconds \u062b\u0627\u0646\u064a\u0629"
                    "uk" -> "$seconds \u0441\u0435\u043a\u0443\u043d\u0434 \u0442\u043e\u043c\u0443"
                    "fr" -> "il y a $seconds secondes"
                    "am" -> "\u12a8$seconds \u1230\u12a8\u1295\u12f5 \u1260\u134a\u1275"
                    "ps" -> "$seconds \u062b\u0627\u0646\u06cc\u06d0 \u062f\u0645\u062e\u0647"
                    "sw" -> "sekunde $seconds zilizopita"
                    else -> "$seconds seconds ago"
                }
            }
            diff < 3600_000 -> { // Less than 1 hour
                // For example, 150,000 ms gives 2 minutes.
                val minutes = diff / 60_000
                when (locale.language) {
                    "ar" -> "\u0645\u0646\u0630 $minutes \u062f\u0642\u064a\u0642\u0629"
                    "uk" -> "$minutes \u0445\u0432\u0438\u043b\u0438\u043d \u0442\u043e\u043c\u0443"
                    "fr" -> "il y a $minutes minutes"
                    "am" -> "\u12a8$minutes \u12f0\u1242\u1243 \u1260\u134a\u1275"
                    "ps" -> "$minutes \u062f\u0642\u064a\u0642\u06d0 \u062f\u0645\u062e\u0647"
                    "sw" -> "dakika $minutes zilizopita"
                    else -> "$minutes minutes ago"
                }
            }
            diff < 86400_000 -> { // Less than 1 day
                // For example, 7,200,000 ms gives 2 hours, and anything from 86,400,000 ms on goes
                // to the short date below.
                val hours = diff / 3600_000
                when (locale.language) {
                    "ar" -> "\u0645\u0646\u0630 $hours \u0633\u0627\u0639\u0629"
                    "uk" -> "$hours \u0433\u043e\u0434\u0438\u043d \u0442\u043e\u043c\u0443"
                    "fr" -> "il y a $hours heures"
                    "am" -> "\u12a8$hours \u1230\u12d3\u1275 \u1260\u134a\u1275"
                    "ps" -> "$hours \u0633\u0627\u0639\u062a\u0647 \u062f\u0645\u062e\u0647"
                    "sw" -> "saa $hours zilizopita"
                    else -> "$hours hours ago"
                }
            }
            else -> formatDate(Date(timestamp), locale)
        }
    }

    /**
     * Format a timestamp to readable date-time
     */
    fun formatTimestamp(timestamp: Long, locale: Locale): String {
        return formatDateTime(Date(timestamp), locale)
    }
}
