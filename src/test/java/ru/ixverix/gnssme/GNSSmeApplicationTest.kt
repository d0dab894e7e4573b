/*
 * Starts PrimaryActivity through setup so it registers its message handlers, sends messages by
 * code to the application and reads the results from the application and the activity's view
 * models once the main looper idles.
 */
package ru.ixverix.gnssme

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixverix.gnssme.nmea.Info
import ru.ixverix.gnssme.ui.device.DeviceViewModel
import ru.ixverix.gnssme.ui.logs.LogsViewModel

/** The application's message codes, through PrimaryActivity as it registers its handlers. */
@RunWith(RobolectricTestRunner::class)
class GNSSmeApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    /**
     * setup takes the activity through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(PrimaryActivity::class.java).setup()
    private val models = ViewModelProvider(controller.get())

    @After
    fun tearDown() = TestSupport.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun logLinesFromABackgroundThreadReachTheLogOnTheMainThreadUntilUnregistered() {
        val logs = models[LogsViewModel::class.java]
        // LiveData.setValue in the handler throws off the main thread
        Thread { app.sendMessage(3, "\$GPGGA line") }.apply { start(); join() }
        idle()
        assertEquals(listOf("\$GPGGA line"), logs.log.value)
        // Once destroyed, the activity no longer receives code 3, so the log keeps one line.
        controller.pause().stop().destroy()
        app.sendMessage(3, "after")
        idle()
        assertEquals(listOf("\$GPGGA line"), logs.lines)
    }

    @Test
    fun infoSetsTheDeviceIdAndVersionAndItsSourceIsStored() {
        app.sendMessage(0, Info("192.168.4.1", "GNSS-7", "2.0.1", "", 1, "", "", -1, -1))
        // ID and version are set at once; the view model follows only after idle.
        assertEquals("GNSS-7", app.deviceID.get())
        assertEquals("2.0.1", app.deviceVersion.get())
        assertEquals("192.168.4.1", app.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            .getString("last_device_address", null))
        idle()
        assertEquals("GNSS-7", models[DeviceViewModel::class.java].id.value)
    }

    @Test
    fun code1SwitchesTheServiceState() {
        val device = models[DeviceViewModel::class.java]
        app.sendMessage(1, true)
        idle()
        assertTrue(app.nmeaServiceManager.started.get())
        assertEquals(true, device.serviceStatus.value)
        app.sendMessage(1, false)
        idle()
        assertEquals(false, device.serviceStatus.value)
    }
}
