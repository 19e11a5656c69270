/*
 * Tests the keep-alive foreground service. The list screen starts it when the keepLive preference
 * is on, and switches that preference off when notifications are blocked. Without keepLive, the
 * service stops itself after 20 seconds. Services are created and started directly through
 * Robolectric, and a TestScheduler takes the place of the Rx computation scheduler wherever time
 * matters.
 */
package xp.print.printservice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xp.print.printservice.service.KeepLiveService

class KeepLiveServiceTest : AppTestBase() {

    /**
     * Creates the service and delivers one start command with start id 1 for the given intent.
     */
    private fun startService(intent: Intent = Intent(app, KeepLiveService::class.java)) =
        Robolectric.buildService(KeepLiveService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun listScreenStartsTheServiceInTheForegroundWhenKeepLiveIsOn() {
        prefs.edit().putBoolean("keepLive", true).commit()
        launchList()
        val intent = shadowOf(app).nextStartedService
        assertEquals(KeepLiveService::class.java.name, intent.component!!.className)
        val service = startService(intent)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.runing_click_close), shadowOf(notification).contentText)
        // With keepLive on, no self-stop subscription is held, so the service stays up.
        assertNull(service.subscription)
    }

    @Test
    fun withoutKeepLiveAStartStopsItselfAfter20Seconds() {
        val clock = TestScheduler()
        // The service's 20-second timer runs on the computation scheduler, so the TestScheduler
        // lets the test move time by hand. AppTestBase resets the handler after each test.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val service = startService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        clock.advanceTimeBy(19, TimeUnit.SECONDS)
        assertFalse(shadowOf(service).isStoppedBySelf)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
    }

    @Test
    fun tappingTheNotificationStopsTheService() {
        prefs.edit().putBoolean("keepLive", true).commit()
        val service = startService()
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        var stopped: Intent? = null
        // The stop arrives through the notification's PendingIntent on the main looper, so the
        // test loops until the stop is recorded.
        waitFor { stopped = shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(KeepLiveService::class.java.name, stopped!!.component!!.className)
    }

    @Test
    fun withNotificationsOffTheListScreenSwitchesKeepLiveOff() {
        prefs.edit().putBoolean("keepLive", true).commit()
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        launchList()
        assertFalse(prefs.getBoolean("keepLive", true))
        assertNull(shadowOf(app).nextStartedService)
    }
}
