/*
 * Exercises AppPreferences against the app's real DataStore, reached through appDataStore so tests
 * can also write raw keys. all() reads the first value of twelve flows in a fixed order, and every
 * expected list mirrors that order position by position. Preferences are cleared before and after
 * each test because the store persists across tests in one JVM. The last test writes through one
 * SettingsViewModel and reads back through a second one.
 */
package com.pelmelio.lfm2.data.local.preferences

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.appDataStore
import com.pelmelio.lfm2.clearPreferences
import com.pelmelio.lfm2.domain.models.DeviceTier
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.idleUntil
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModelFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Preferences round trip: defaults, out-of-range stored ordinals, each setter's value coming back
 * through the Flow/collector classes, and settings surviving a new SettingsViewModel.
 */
@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * prefs and store work on the same DataStore, so raw writes through store show up in prefs'
     * flows.
     */
    private val prefs = AppPreferences(app)
    private val store = appDataStore(app)

    /**
     * Each call takes one snapshot: runBlocking waits for first() on each flow in turn.
     */
    private fun all() = runBlocking {
        listOf(
            prefs.fontSize.first(), prefs.themeMode.first(), prefs.layoutDensity.first(),
            prefs.responseLength.first(), prefs.locale.first(), prefs.highContrast.first(),
            prefs.quickPrompts.first(), prefs.deviceTier.first(), prefs.liteMode.first(),
            prefs.ecoMode.first(), prefs.autoScroll.first(), prefs.currentModelPath.first()
        )
    }

    // Each test starts and leaves the preferences empty.
    @Before
    @After
    fun clear() = clearPreferences(app)

    @Test
    fun defaultsAndOutOfRangeOrdinals() {
        // Positions after the four enums: null locale, no high contrast, no quick prompts, TIER_1,
        // lite and eco off, auto-scroll on, no model path.
        val defaults = listOf(
            FontSize.NORMAL, ThemeMode.SYSTEM, LayoutDensity.COMFORTABLE, ResponseLength.STANDARD,
            null, false, emptySet<String>(), DeviceTier.TIER_1, false, false, true, null
        )
        assertEquals(defaults, all())
        runBlocking {
            store.edit {
                // These ordinals fall outside their enums; for example, 3 is one past FontSize's
                // three entries and -1 is negative. Each must read back as its default, which the
                // second assertEquals checks.
                it[AppPreferences.FONT_SIZE_KEY] = 3
                it[AppPreferences.THEME_MODE_KEY] = 7
                it[AppPreferences.LAYOUT_DENSITY_KEY] = -1
                it[AppPreferences.RESPONSE_LENGTH_KEY] = 3
            }
        }
        assertEquals(defaults, all())
    }

    @Test
    fun settersComeBackAndBlankLocaleRemovesKey() {
        runBlocking {
            // Every setter suspends until its write is stored, so all() afterwards sees all of
            // them.
            prefs.setFontSize(FontSize.LARGE)
            prefs.setThemeMode(ThemeMode.DARK)
            prefs.setLayoutDensity(LayoutDensity.COMPACT)
            prefs.setResponseLength(ResponseLength.BRIEF)
            prefs.setLocale("sw")
            prefs.setHighContrast(true)
            // Adding "a" and "b" then removing "a" must leave setOf("b"), so removal touches only
            // the named prompt.
            prefs.addQuickPrompt("a")
            prefs.addQuickPrompt("b")
            prefs.removeQuickPrompt("a")
            prefs.setDeviceTier(DeviceTier.TIER_2)
            prefs.setLiteMode(true)
            prefs.setEcoMode(true)
            prefs.setAutoScroll(false)
            prefs.setCurrentModelPath("/m.gguf")
        }
        assertEquals(
            listOf(
                FontSize.LARGE, ThemeMode.DARK, LayoutDensity.COMPACT, ResponseLength.BRIEF, "sw",
                true, setOf("b"), DeviceTier.TIER_2, true, true, false, "/m.gguf"
            ),
            all()
        )
        runBlocking {
            // Both a blank string and null must remove the key rather than store it. "fr" is set
            // first so that null has an existing key to remove.
            prefs.setLocale(" ")
            assertFalse(store.data.first().contains(AppPreferences.LOCALE_KEY))
            prefs.setLocale("fr")
            prefs.setLocale(null)
            assertFalse(store.data.first().contains(AppPreferences.LOCALE_KEY))
        }
    }

    @Test
    fun settingsSurviveRestart() {
        // Each call builds a new view model with its own connection, standing in for an app
        // restart.
        fun settings() = SettingsViewModelFactory(app, InferenceServiceConnection())
            .create(SettingsViewModel::class.java)
        val first = settings()
        first.setFontSize(FontSize.LARGE)
        first.setThemeMode(ThemeMode.LIGHT)
        first.setLocale("sw")
        first.setHighContrast(true)
        first.addQuickPrompt("Hi")
        first.setLayoutDensity(LayoutDensity.COMPACT)
        first.setResponseLength(ResponseLength.DETAILED)
        first.setLiteMode(true)
        first.setEcoMode(true)
        first.setAutoScroll(false)
        // DeviceTier and the model path are not set here, so they stay at TIER_1 and null.
        val expected = listOf(
            FontSize.LARGE, ThemeMode.LIGHT, LayoutDensity.COMPACT, ResponseLength.DETAILED, "sw",
            true, setOf("Hi"), DeviceTier.TIER_1, true, true, false, null
        )
        // The writes are launched, not awaited, so wait until they are stored.
        idleUntil { all() == expected }

        val second = settings()
        // autoScroll is the last preference the view model loads.
        idleUntil { !second.autoScroll.value }
        // Only the ten values set above are compared on the second view model.
        assertEquals(
            listOf(
                FontSize.LARGE, ThemeMode.LIGHT, LayoutDensity.COMPACT, ResponseLength.DETAILED, "sw",
                true, setOf("Hi"), true, true, false
            ),
            listOf(
                second.fontSize.value, second.themeMode.value, second.layoutDensity.value,
                second.responseLength.value, second.locale.value, second.highContrast.value,
                second.quickPrompts.value, second.liteMode.value, second.ecoMode.value,
                second.autoScroll.value
            )
        )
    }
}
