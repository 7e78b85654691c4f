/*
 * Opens the database provided by AppModule and uses raw SQL through openHelper to show both tables
 * exist with the columns used. It inserts and reads back one chat_sessions row and expects
 * chat_messages to be empty. The database is closed at the end.
 */
package com.pelmelio.lfm2.di

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * provideChatDatabase: the Room database opens with its sessions and messages tables.
 */
@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
    @Test
    fun chatDatabaseOpens() {
        val database = AppModule.provideChatDatabase(ApplicationProvider.getApplicationContext())
        val sql = database.openHelper.writableDatabase
        // taskType is bound and read as the text "HEALTH", so the column holds the enum's name.
        sql.execSQL(
            "INSERT INTO chat_sessions (title, taskType, createdAt) VALUES (?, ?, ?)",
            arrayOf<Any>("Clinic visit", "HEALTH", 1L)
        )
        sql.query("SELECT title, taskType FROM chat_sessions").use {
            it.moveToFirst()
            assertEquals("Clinic visit" to "HEALTH", it.getString(0) to it.getString(1))
        }
        sql.query("SELECT COUNT(*) FROM chat_messages").use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        database.close()
    }
}
