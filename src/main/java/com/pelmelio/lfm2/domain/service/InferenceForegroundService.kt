/*
 * Runs a native language model inside an Android foreground service that in-process clients bind
 * to and call directly. loadModel checks the file, swaps the native handle under modelLock and
 * publishes the result through isModelLoaded. generate holds the same lock for the whole blocking
 * native call and relays each token through an unbounded channel to a Main-thread consumer, then
 * returns the joined text. Because load, unload and generate share modelLock, a model is never
 * freed or replaced while native generation runs. The foreground notification shows a loading
 * message during loadModel and is removed on load failure, on unload and on destroy.
 */
package com.pelmelio.lfm2.domain.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.domain.models.InferenceConfig
import com.pelmelio.lfm2.native_.LlamaJNI
import com.pelmelio.lfm2.presentation.ui.MainActivity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Foreground service for running LFM2 inference
 */
class InferenceForegroundService : Service() {

    /**
     * Returned from onBind, so a client in the same process gets the service object itself and
     * calls its suspend methods with no IPC.
     */
    inner class InferenceBinder : Binder() {
        fun getService(): InferenceForegroundService = this@InferenceForegroundService
    }

    private val binder = InferenceBinder()
    /**
     * Cancelled in onDestroy after the model has been unloaded.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * -1 is the sentinel for "no model"; every check in this class compares against -1L.
     */
    private var modelHandle: Long = -1
    /**
     * Held while native code uses modelHandle, so no unload or load frees the model under a
     * running generation.
     */
    private val modelLock = Any()
    /**
     * Set true only after a native load returns a real handle, and set false on every load failure
     * and on unload; generate requires both this flag and a valid handle.
     */
    private val _isModelLoaded = MutableStateFlow(false)
    val isModelLoaded: StateFlow<Boolean> = _isModelLoaded.asStateFlow()

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The channel has to exist before startForeground posts a notification on it, so the order of
     * these two calls matters.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForegroundTask(getString(R.string.notification_service_running))
    }

    /**
     * START_NOT_STICKY means the system will not recreate the service after killing it, and the
     * loaded model is gone in that case anyway.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundTask(getString(R.string.notification_service_running))
        return START_NOT_STICKY
    }

    /**
     * Every call reuses NOTIFICATION_ID, so calling this again only replaces the text of the one
     * notification. If startForeground throws, the error is logged and the service keeps running
     * without foreground status.
     */
    private fun startForegroundTask(message: String) {
        try {
            val notification = createNotification(message)
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e("InferenceService", "Failed to start foreground: ${e.message}", e)
        }
    }

    /**
     * Removes the notification and foreground status; a bound service still keeps running after
     * this.
     */
    private fun stopForegroundTask() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Runs on Dispatchers.IO because both the file checks and the native load block.
     */
    suspend fun loadModel(modelPath: String, useMmap: Boolean = true): Result<Unit> = withContext(Dispatchers.IO) {
        startForegroundTask(getString(R.string.notification_model_loading))

        try {
            // Validate model file exists and is readable
            val modelFile = File(modelPath)
            // The checks run in order: exists, readable, non-empty. Each failed check removes the
            // notification and clears the loaded flag before returning its own message.
            if (!modelFile.exists()) {
                stopForegroundTask()
                _isModelLoaded.value = false
                return@withContext Result.failure(Exception("Model file does not exist: $modelPath"))
            }
            if (!modelFile.canRead()) {
                stopForegroundTask()
                _isModelLoaded.value = false
                return@withContext Result.failure(Exception("Model file is not readable: $modelPath"))
            }
            if (modelFile.length() == 0L) {
                stopForegroundTask()
                _isModelLoaded.value = false
                return@withContext Result.failure(Exception("Model file is empty: $modelPath"))
            }

            Log.d("InferenceService", "Loading model: $modelPath (size: ${modelFile.length()} bytes, mmap: $useMmap)")

            // The swap happens under modelLock, so a running generation finishes before its model
            // is freed. The old model is unloaded before the new one loads, so if the new load
            // fails no model is left at all.
            synchronized(modelLock) {
                // Unload previous model if any
                if (modelHandle != -1L) {
                    Log.d("InferenceService", "Unloading previous model")
                    LlamaJNI.unloadModel(modelHandle)
                    modelHandle = -1
                }

                Log.d("InferenceService", "Calling LlamaJNI.loadModel")
                modelHandle = LlamaJNI.loadModel(modelPath, useMmap)
            }

            // A native load failure shows up as a -1 handle rather than as an exception.
            if (modelHandle == -1L) {
                Log.e("InferenceService", "Model loading failed - check logcat for native errors")
                stopForegroundTask()
                _isModelLoaded.value = false
                return@withContext Result.failure(Exception("Failed to load model. Check logcat (tag: LlamaJNI) for details. Possible causes: invalid GGUF file, insufficient memory, or corrupted file."))
            }

            Log.d("InferenceService", "Model loaded successfully, handle: $modelHandle")
            _isModelLoaded.value = true
            // Replaces the loading message with the normal running text.
            startForegroundTask(getString(R.string.notification_service_running))
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("InferenceService", "Exception during model loading", e)
            stopForegroundTask()
            _isModelLoaded.value = false
            Result.failure(e)
        }
    }

    /**
     * Calling it again is harmless: with the handle already at -1, no native call is made. The
     * flag and the notification are still cleared every time.
     */
    fun unloadModel() {
        // Waits for a running generation to end before the model is freed.
        synchronized(modelLock) {
            if (modelHandle != -1L) {
                LlamaJNI.unloadModel(modelHandle)
                modelHandle = -1
            }
        }
        _isModelLoaded.value = false
        stopForegroundTask()
    }

    /**
     * Generate text from prompt with token streaming
     * @param prompt The input prompt
     * @param config Inference configuration
     * @param onToken Callback invoked on main thread for each generated token
     * @return Full generated text or error
     */
    suspend fun generate(
        prompt: String,
        config: InferenceConfig,
        onToken: (String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        // This check is only a quick early exit without the lock; the handle is checked again
        // inside the lock before native use.
        if (modelHandle == -1L || !_isModelLoaded.value) {
            return@withContext Result.failure(Exception("Model not loaded"))
        }

        try {
            val configJson = configToJson(config)
            val outputBuilder = StringBuilder()
            var error: Exception? = null

            // Use a channel to safely pass tokens from JNI thread to callback thread
            val tokenChannel = Channel<String>(Channel.UNLIMITED)

            // Launch a coroutine to consume tokens and call the callback on the correct thread
            val tokenConsumer = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                // The for loop ends once the channel is closed and every buffered token has been
                // delivered.
                try {
                    for (token in tokenChannel) {
                        try {
                            // Runs on Main, so onToken can touch UI state; an exception from it is
                            // logged and the next token is still delivered.
                            onToken(token)
                        } catch (e: Exception) {
                            Log.e("InferenceService", "Error in token callback: ${e.message}", e)
                            // Don't propagate to avoid crashing JNI
                        }
                    }
                } catch (e: CancellationException) {
                    Log.d("InferenceService", "Token consumer cancelled")
                    // Rethrowing lets the coroutine end as cancelled rather than as a consumer
                    // failure.
                    throw e // Rethrow to properly handle cancellation
                } catch (e: Exception) {
                    Log.e("InferenceService", "Error in token consumer: ${e.message}", e)
                    // Written on Main and read after join, so the caller sees a consumer failure
                    // only once generation has completed.
                    error = e
                }
            }

            try {
                Log.d("InferenceService", "Starting JNI generate")

                // Call JNI with safe callback
                try {
                    // This call blocks until native generation finishes. The lambda may be invoked
                    // on a thread other than Main, which is why tokens go through the channel.
                    // The handle is read again under the lock, as an unload may have come first.
                    synchronized(modelLock) {
                        check(modelHandle != -1L) { "Model not loaded" }
                        // The lock is held until native generation returns, so an unloadModel call
                        // from the main thread will block that thread for the rest of the
                        // generation.
                        LlamaJNI.generate(modelHandle, prompt, configJson) { token ->
                            try {
                                // Send token to channel instead of calling callback directly
                                // This prevents any exception from crashing the JNI thread
                                val result = tokenChannel.trySend(token)
                                // With an UNLIMITED channel, trySend fails only once the channel
                                // is closed. A token is appended to the result only when it was
                                // queued. The builder is synchronized because the callback may run
                                // on a native thread.
                                if (result.isSuccess) {
                                    synchronized(outputBuilder) {
                                        outputBuilder.append(token)
                                    }
                                } else {
                                    Log.w("InferenceService", "Failed to send token to channel")
                                }
                            } catch (e: Throwable) {
                                // Catch ALL exceptions including Error to prevent JNI crash
                                Log.e("InferenceService", "Error in callback: ${e.message}", e)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Rethrown to the outer handler, which closes the channel and cancels the
                    // consumer.
                    Log.e("InferenceService", "JNI generate threw exception: ${e.message}", e)
                    Log.e("InferenceService", "Stack trace: ${e.stackTraceToString()}")
                    throw e
                }

                Log.d("InferenceService", "JNI generate completed, closing channel")

                // Close the channel to signal end of generation
                tokenChannel.close()

                // Wait for consumer to finish processing all tokens (with timeout)
                try {
                    // Waits at most 10000 ms for the Main thread to drain the queued tokens. On
                    // timeout the consumer is cancelled and the leftover tokens are never passed
                    // to onToken, yet they remain in the returned text.
                    withTimeout(10000) { // 10 second timeout
                        tokenConsumer.join()
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.w("InferenceService", "Timeout waiting for token consumer")
                    tokenConsumer.cancel()
                }

            } catch (e: Throwable) {
                // Catch ALL exceptions/errors from JNI to prevent app crash
                Log.e("InferenceService", "Exception in generate: ${e.message}", e)
                Log.e("InferenceService", "Stack trace: ${e.stackTraceToString()}")
                tokenChannel.close()
                tokenConsumer.cancel()
                // Any Throwable, including an Error from native code, becomes an ordinary failed
                // Result carrying the cause.
                return@withContext Result.failure(Exception("Generation failed: ${e.message}", e))
            }

            // Only failures inside the consumer land here; exceptions from onToken itself are
            // caught earlier and never set error.
            error?.let {
                Log.e("InferenceService", "Generation error: ${it.message}")
                return@withContext Result.failure(it)
            }

            Log.d("InferenceService", "Generation successful")
            // Holds every token that was queued, in the order the native callback produced them.
            Result.success(outputBuilder.toString())
        } catch (e: Exception) {
            Log.e("InferenceService", "Exception during generation", e)
            Result.failure(e)
        }
    }

    /**
     * Frees native memory when the service is torn down, then cancels the scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        unloadModel()
        serviceScope.cancel()
    }

    /**
     * IMPORTANCE_LOW shows the notification without sound. Creating a channel whose ID already
     * exists does not make a second channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Builds the JSON by string interpolation: each value goes in through its toString with no
     * quoting or escaping.
     */
    private fun configToJson(config: InferenceConfig): String {
        return """
        {
            "max_context_tokens": ${config.maxContextTokens},
            "kv_cache_budget_mb": ${config.kvCacheBudgetMB},
            "max_batch_tokens": ${config.maxBatchTokens},
            "max_gen_tokens": ${config.maxGenTokens},
            "temperature": ${config.temperature},
            "min_p": ${config.minP},
            "repetition_penalty": ${config.repetitionPenalty},
            "thread_count": ${config.threadCount},
            "yield_frequency": ${config.yieldFrequency}
        }
        """.trimIndent()
    }

    /**
     * All notification updates share one ID, so at most one notification from this service is
     * shown at a time.
     */
    companion object {
        private const val CHANNEL_ID = "inference_channel"
        private const val NOTIFICATION_ID = 1
    }
}
