/*
 * Launches MainActivity under Robolectric after AppHost has registered the real service for
 * binding. It then checks the task router's first screen, that the activity's connection holds
 * that same service instance, and that the service posted its notification. The RuleChain runs
 * host before compose starts the activity, which lets bindService find the binder.
 */
package com.pelmelio.lfm2

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelmelio.lfm2.domain.service.InferenceServiceConnection
import com.pelmelio.lfm2.presentation.ui.MainActivity
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: MainActivity comes up with the inference service bound and shows the task router.
 * The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun startsWithTaskRouterAndBoundService() {
        // These are the English string resources as rendered, so changing their text breaks the
        // test.
        compose.onNodeWithText("Choose a task").assertIsDisplayed()
        compose.onNodeWithText("General chat").assertIsDisplayed()
        compose.onNodeWithText("No model imported").assertIsDisplayed()
        // The connection is read by reflection from the activity's private field. assertSame
        // proves the binder came from AppHost's service instance, not from a separately created
        // one.
        val field = MainActivity::class.java.getDeclaredField("inferenceServiceConnection")
        field.isAccessible = true
        val connection = field.get(compose.activity) as InferenceServiceConnection
        assertSame(host.service, connection.binder.value?.getService())
    }

    @Test
    fun postsServiceNotification() {
        // The notification is expected as soon as the activity is up, with no waiting.
        val manager = compose.activity.getSystemService(NotificationManager::class.java)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(titles.toString(), "LFM2 inference service running" in titles)
    }
}
