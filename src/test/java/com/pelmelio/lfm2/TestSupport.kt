package com.pelmelio.lfm2

import android.content.Context
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until condition holds, so that work handed to other threads (IO, the
 * engine) can come back to it; fails after 20 seconds.
 */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

/** The app's single preferences DataStore, behind the file-private Context.dataStore. */
@Suppress("UNCHECKED_CAST")
fun appDataStore(context: Context): DataStore<Preferences> =
    Class.forName("com.pelmelio.lfm2.data.local.preferences.AppPreferencesKt")
        .getDeclaredMethod("getDataStore", Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>

/**
 * Empties the preferences, which outlive each test in this JVM. DataStore runs each edit in its
 * caller's context, so the main looper keeps running until writes queued from view models are done.
 */
fun clearPreferences(context: Context) {
    val cleared = CoroutineScope(Dispatchers.IO).async { appDataStore(context).edit { it.clear() } }
    idleUntil { cleared.isCompleted }
}
