package com.pelmelio.lfm2.domain.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Service connection for binding to InferenceForegroundService.
 *
 * Exposes the service's binder while connected, or null when not connected.
 */
class InferenceServiceConnection : ServiceConnection {

    private val _binder = MutableStateFlow<InferenceForegroundService.InferenceBinder?>(null)
    val binder: StateFlow<InferenceForegroundService.InferenceBinder?> = _binder.asStateFlow()

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder of any other type becomes null, so collectors see it the same as being
        // disconnected.
        _binder.value = service as? InferenceForegroundService.InferenceBinder
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Clearing the binder stops collectors from using a binder whose service is gone.
        _binder.value = null
    }
}
