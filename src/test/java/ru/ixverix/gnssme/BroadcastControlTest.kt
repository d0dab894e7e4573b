/*
 * Drives the application's broadcast receivers under Robolectric and checks their effects: the
 * intents that reach NMEABackgroundService, and the GET requests sent to a local TestServer, which
 * is closed along with TestSupport's reset after each test.
 */
package ru.ixverix.gnssme

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.ixverix.gnssme.TestSupport.waitFor
import ru.ixverix.gnssme.nmea.LocationStatus

/** Control by broadcast: the service's start and stop, and the device's reboots. */
@RunWith(RobolectricTestRunner::class)
class BroadcastControlTest {
    private val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    /**
     * Answers every request with 200 and OK; its requests list records each one as method and
     * path.
     */
    private val device = TestSupport.TestServer { _, _, _ -> 200 to "OK" }

    @After
    fun tearDown() {
        device.close()
        TestSupport.reset()
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        // Receivers run on the main looper, so idling it makes them finish before the next
        // assertion.
        ShadowLooper.idleMainLooper()
    }

    /** The receivers that the application's RegisterReceivers registers. */
    private fun registerReceivers() {
        // Creating the service from the intent the application last started it with registers the
        // receivers.
        Robolectric.buildService(RegisterReceivers::class.java, TestSupport.lastStart(RegisterReceivers::class.java)).create()
    }

    @Test
    fun theStartAndStopBroadcastsStartAndStopTheService() {
        // a stopped service is not started by a stop
        broadcast(app.getString(R.string.stop_service_intent))
        // No intent for the service at all, not even the stop.
        assertTrue(org.robolectric.Shadows.shadowOf(app).allStartedServices.none { it.component?.className == NMEABackgroundService::class.java.name })
        broadcast(app.getString(R.string.start_service_intent))
        assertEquals(app.getString(R.string.start_service_intent), TestSupport.lastStart(NMEABackgroundService::class.java).action)
        // the service reports itself started
        app.sendMessage(1, true)
        broadcast(app.getString(R.string.stop_service_intent))
        // Once the application knows the service runs, the stop reaches it as a stop intent.
        assertEquals(app.getString(R.string.stop_service_intent), TestSupport.lastStart(NMEABackgroundService::class.java).action)
    }

    @Test
    @Config(shadows = [TestLocationManager::class])
    fun aStartWhileRunningLeavesTheServiceRunning() {
        val errors = mutableListOf<Any?>()
        // Whatever arrives with code 255 lands here and must stay empty.
        app.registerMessageHandler(255) { errors.add(it) }
        val start = app.getString(R.string.start_service_intent)
        broadcast(start)
        val service = Robolectric.buildService(NMEABackgroundService::class.java, TestSupport.lastStart(NMEABackgroundService::class.java))
            .create().startCommand(0, 1)
        // The flag may be set only later, hence waitFor.
        assertTrue(waitFor { app.nmeaServiceManager.started.get() })
        broadcast(start)
        broadcast(start)
        // every start that reaches the service is delivered to it
        org.robolectric.Shadows.shadowOf(app).allStartedServices.filter { it.component?.className == NMEABackgroundService::class.java.name }
            .drop(1).forEachIndexed { i, intent -> service.withIntent(intent).startCommand(0, i + 2) }
        ShadowLooper.idleMainLooper()
        assertTrue(app.nmeaServiceManager.started.get())
        assertTrue(errors.isEmpty())
        // the service's own server still holds the port
        assertThrows(java.net.BindException::class.java) { java.net.DatagramSocket(48999).close() }
        service.destroy()
    }

    @Test
    fun eachRebootBroadcastReachesTheLastDevice() {
        registerReceivers()
        // The status carries the TestServer's address, and the reboots below go there.
        app.sendMessage(0, LocationStatus(2, 0, device.address))
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_DEVICE")
        // The request runs off the main thread and its toast comes after the answer, so the test
        // waits.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Устройство перезагружается..." })
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_NAVI")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Модуль навигации перезагружен" })
        // One request per broadcast, in broadcast order.
        assertEquals(listOf("GET /reboot", "GET /rebootnav"), device.requests)
    }

    @Test
    fun withoutADeviceTheAddressIsMissing() {
        registerReceivers()
        // No message has named a device in this test, so no request goes out.
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_DEVICE")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Адрес устройства не найден"))
        assertTrue(device.requests.isEmpty())
    }
}
