/*
 * Checks LocalizedFormatter's number, decimal, file size and relative time output across US,
 * German, French and Swahili locales. Each assertion compares a pair or a list, so one line covers
 * several inputs.
 */
package com.pelmelio.lfm2.util

import com.pelmelio.lfm2.util.LocalizedFormatter.formatFileSize
import com.pelmelio.lfm2.util.LocalizedFormatter.formatNumber
import com.pelmelio.lfm2.util.LocalizedFormatter.formatRelativeTime
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * LocalizedFormatter: numbers and decimals per locale, file sizes, and relative time.
 */
class LocalizedFormatterTest {
    @Test
    fun formatsPerLocale() {
        val us = Locale.US
        val de = Locale.GERMANY
        assertEquals("1,234,567" to "1.234.567", formatNumber(1234567, us) to formatNumber(1234567, de))
        assertEquals("3.50" to "3,46", formatNumber(3.5, 2, us) to formatNumber(3.456, 2, de))
        // Sizes step by 1024: 1536 gives 1.5 KB and 1500 / 1024 ≈ 1.4648 gives 1.465 KB, so at
        // most three decimals are kept without trailing zeros.
        assertEquals(
            listOf("512 B", "1.5 KB", "1.465 KB", "5 MB", "3 GB"),
            listOf(512L, 1536L, 1500L, 5L shl 20, 3L shl 30).map { formatFileSize(it, us) }
        )
        assertEquals("1,5 KB", formatFileSize(1536, de))

        // The extra 500 ms on each offset keeps the expected count even if a little time passes
        // before formatting.
        val now = System.currentTimeMillis()
        fun ago(millis: Long, locale: Locale) = formatRelativeTime(now - millis, locale)
        assertEquals("30 seconds ago", ago(30_500, us))
        assertEquals("5 minutes ago", ago(300_500, us))
        // Languages without their own text fall back to English.
        assertEquals("3 hours ago", ago(10_800_500, de))
        assertEquals("il y a 3 heures", ago(10_800_500, Locale.FRENCH))
        assertEquals("dakika 5 zilizopita", ago(300_500, Locale.forLanguageTag("sw-KE")))
        val twoDays = 2 * 86_400_000L
        // At two days the result is the locale's short date rather than relative text.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, us).format(Date(now - twoDays)), ago(twoDays, us))
    }
}
