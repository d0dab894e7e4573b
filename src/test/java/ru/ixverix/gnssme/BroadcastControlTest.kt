package ru.ixverix.gnssme

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.ixverix.gnssme.TestSupport.waitFor
import ru.ixverix.gnssme.nmea.LocationStatus

/** Control by broadcast: the service's start and stop, and the device's reboots. */
@RunWith(RobolectricTestRunner::class)
class BroadcastControlTest {
    private val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    private val device = TestSupport.TestServer { _, _, _ -> 200 to "OK" }

    @After
    fun tearDown() {
        device.close()
        TestSupport.reset()
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        ShadowLooper.idleMainLooper()
    }

    /** The receivers that the application's RegisterReceivers registers. */
    private fun registerReceivers() {
        Robolectric.buildService(RegisterReceivers::class.java, TestSupport.lastStart(RegisterReceivers::class.java)).create()
    }

    @Test
    fun theStartAndStopBroadcastsStartAndStopTheService() {
        // a stopped service is not started by a stop
        broadcast(app.getString(R.string.stop_service_intent))
        assertTrue(org.robolectric.Shadows.shadowOf(app).allStartedServices.none { it.component?.className == NMEABackgroundService::class.java.name })
        broadcast(app.getString(R.string.start_service_intent))
        assertEquals(app.getString(R.string.start_service_intent), TestSupport.lastStart(NMEABackgroundService::class.java).action)
        // the service reports itself started
        app.sendMessage(1, true)
        broadcast(app.getString(R.string.stop_service_intent))
        assertEquals(app.getString(R.string.stop_service_intent), TestSupport.lastStart(NMEABackgroundService::class.java).action)
    }

    @Test
    fun eachRebootBroadcastReachesTheLastDevice() {
        registerReceivers()
        app.sendMessage(0, LocationStatus(2, 0, device.address))
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_DEVICE")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Устройство перезагружается..." })
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_NAVI")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Модуль навигации перезагружен" })
        assertEquals(listOf("GET /reboot", "GET /rebootnav"), device.requests)
    }

    @Test
    fun withoutADeviceTheAddressIsMissing() {
        registerReceivers()
        broadcast("ru.ixverix.gnssme.ACTION_REBOOT_DEVICE")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Адрес устройства не найден"))
        assertTrue(device.requests.isEmpty())
    }
}
