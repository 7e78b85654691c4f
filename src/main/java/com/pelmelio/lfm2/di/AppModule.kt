/*
 * Builds the app's services by hand. Each provide function constructs a new object on every call,
 * and AppModule holds no state of its own. A caller that needs one shared instance must keep the
 * returned object itself. Providers can be called in any order because none depends on another.
 */
package com.pelmelio.lfm2.di

import android.content.Context

import androidx.room.Room

import com.pelmelio.lfm2.data.local.database.ChatDatabase
import com.pelmelio.lfm2.data.local.preferences.AppPreferences
import com.pelmelio.lfm2.data.remote.download.HttpDownloadManager
import com.pelmelio.lfm2.data.remote.download.ModelDownloadManager
import com.pelmelio.lfm2.domain.service.ContextCompactor
import com.pelmelio.lfm2.domain.service.InferenceForegroundService
import com.pelmelio.lfm2.domain.service.ModelManager
import com.pelmelio.lfm2.domain.service.SafetyPolicyLayer
import com.pelmelio.lfm2.domain.usecases.DeviceTierDetector

/**
 * Dependency Injection Module
 *
 * Simple manual DI for the app
 */
object AppModule {

    /**
     * Builds a Room database named chat_database. Each call creates a separate ChatDatabase object
     * over that same database, so repeated calls give distinct instances.
     */
    fun provideChatDatabase(context: Context): ChatDatabase {
        return Room.databaseBuilder(
            context,
            ChatDatabase::class.java,
            "chat_database"
        ).build()
    }

    fun provideAppPreferences(context: Context): AppPreferences {
        return AppPreferences(context)
    }

    fun provideDeviceTierDetector(context: Context): DeviceTierDetector {
        return DeviceTierDetector(context)
    }

    fun provideModelManager(context: Context): ModelManager {
        return ModelManager(context)
    }

    fun provideInferenceService(context: Context): InferenceForegroundService {
        return InferenceForegroundService()
    }

    fun provideContextCompactor(): ContextCompactor {
        return ContextCompactor()
    }

    fun provideSafetyPolicyLayer(): SafetyPolicyLayer {
        return SafetyPolicyLayer()
    }

    /**
     * Ties the download abstraction to HttpDownloadManager, so downloads obtained here get that
     * class's results.
     */
    fun provideDownloadManager(context: Context): ModelDownloadManager {
        return HttpDownloadManager(context)
    }
}
