package com.pelmelio.lfm2

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelmelio.lfm2.domain.service.InferenceForegroundService
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part before MainActivity starts: creates the real InferenceForegroundService
 * and hands its binder to the activity's bindService, as Android would.
 */
class AppHost : ExternalResource() {
    lateinit var service: InferenceForegroundService

    override fun before() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(application, InferenceForegroundService::class.java)
        service = Robolectric.buildService(InferenceForegroundService::class.java, intent).create().get()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent,
            ComponentName(application, InferenceForegroundService::class.java),
            service.onBind(intent)
        )
    }
}

/** Writes a file that starts with the GGUF magic, as the engine stand-in expects of a model. */
fun writeGguf(file: File): File {
    file.parentFile?.mkdirs()
    file.writeBytes("GGUF".toByteArray() + ByteArray(16))
    return file
}
