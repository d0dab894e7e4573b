/*
 * Drives PrimaryActivity's device screen, set up by ScreenTest, which also supplies activity, app,
 * idle and text, by sending application messages with codes 0 and 1, then reads the views.
 * Handlers post to the main looper, so each check follows idle or a wait; the buttons test records
 * requests on a local TestServer.
 */
package ru.ixverix.gnssme

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.ixverix.gnssme.nmea.Info
import ru.ixverix.gnssme.nmea.Location
import ru.ixverix.gnssme.nmea.Satellite
import ru.ixverix.gnssme.nmea.Satellites

/** The device screen, the start screen of PrimaryActivity, fed through its handlers. */
@RunWith(RobolectricTestRunner::class)
class DeviceFragmentTest : ScreenTest() {

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /**
     * Only the source address, the new firmware and the Wi-Fi time vary; the other fields stay
     * fixed.
     */
    private fun info(source: String, newFirmware: String, timeToWiFi: Int) =
        Info(source, "GNSS-0001", "1.0.0", "100", 2, newFirmware, "2026-12-17", timeToWiFi, 35)

    @Test
    fun theScreenFillsFromTheDevicesMessages() {
        val fix = Location("gps").apply {
            latitude = 55.7558; longitude = 37.6173; altitude = 150.0; speed = 10f; accuracy = 0.9f
            extras = Bundle().apply { putFloat("drms", 3f) }
        }
        val satellites = HashSet<Satellite>()
        for ((id, snr) in listOf(2 to 40f, 5 to 30f, 7 to 20f)) {
            satellites.add(Satellite(id).apply { signalNoiseRatio = snr; usedInFix = id != 7 })
        }
        app.sendMessage(0, info("127.0.0.1", "", 12))
        app.sendMessage(0, fix)
        app.sendMessage(0, Satellites("127.0.0.1", satellites))
        idle()
        assertEquals("GNSS-0001", text(R.id.textID))
        assertEquals("1.0.0", text(R.id.textFirmware))
        assertEquals("55.7558", text(R.id.textLatitude))
        assertEquals("37.6173", text(R.id.textLongitude))
        // 10 m/s times 3.6 gives 36, so speed is shown in km/h.
        assertEquals("36", text(R.id.textSpeed))
        assertEquals("3", text(R.id.textSatellitesCount))
        // Satellite 7 is not used in the fix, so 2 of the 3 count as active.
        assertEquals("2", text(R.id.textSatellitesActive))
        // (40 + 30 + 20) / 3 = 30.
        assertEquals("30", text(R.id.textAvgSNR))
        assertEquals(activity.getString(R.string.text_con_satellites), text(R.id.textStatus))
        assertEquals(activity.getString(R.string.text_connected), text(R.id.textConStatus))
        // the device's status in the app bar too
        assertEquals(activity.getString(R.string.text_con_satellites),
            activity.binding.appBarPrimary.textStatus!!.text.toString())
    }

    @Test
    fun unknownTimesAndNoNewFirmwareHideTheirRows() {
        // A Wi-Fi time of -1 and an empty new firmware hide those two rows; the location row
        // stays.
        app.sendMessage(0, info("127.0.0.1", "", -1))
        idle()
        assertEquals(View.GONE, visibility(R.id.updateContainer))
        assertEquals(View.GONE, visibility(R.id.viewWiFiConsumed))
        assertEquals(View.VISIBLE, visibility(R.id.viewLocationConsumed))
        // A new firmware and a known time bring both rows back.
        app.sendMessage(0, info("127.0.0.1", "1.1.0", 12))
        idle()
        assertEquals(View.VISIBLE, visibility(R.id.updateContainer))
        assertEquals(View.VISIBLE, visibility(R.id.viewWiFiConsumed))
    }

    @Test
    fun theSwitchStartsAndStopsTheServiceAndIsKeptAsAutoStart() {
        val switch = activity.findViewById<SwitchMaterial>(R.id.enableServiceSwitch)
        switch.performClick()
        val start = TestSupport.lastStart(NMEABackgroundService::class.java)
        assertEquals(app.getString(R.string.start_service_intent), start.action)
        // The click also stores auto_start as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_start", false))
        // Code 1 with true marks the service started, so the next click stops it.
        app.sendMessage(1, true)
        idle()
        switch.performClick()
        assertEquals(app.getString(R.string.stop_service_intent), TestSupport.lastStart(NMEABackgroundService::class.java).action)
    }

    @Test
    fun theButtonsSendTheirRequestsAndAFailureIsShown() {
        val answered = CountDownLatch(1)
        // The server holds /getparam for up to 10 s until the latch opens, and fails /fwupdate
        // with 500.
        TestSupport.TestServer { _, path, _ ->
            if (path == "/getparam") answered.await(10, TimeUnit.SECONDS)
            (if (path == "/fwupdate") 500 else 200) to "OK"
        }.use { device ->
            app.sendMessage(0, info(device.address, "1.1.0", 12))
            idle()
            activity.findViewById<Button>(R.id.buttonRequestParams).performClick()
            // the screen is not held while the device answers
            answered.countDown()
            assertTrue(TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.msg_request_sent) })
            assertEquals("POST /getparam 0", device.requests.last())
            activity.findViewById<Button>(R.id.buttonReboot).performClick()
            assertTrue(TestSupport.waitFor { device.requests.contains("GET /reboot") })
            activity.findViewById<Button>(R.id.buttonInstall).performClick()
            // The 500 from /fwupdate surfaces as an alert dialog.
            assertTrue(TestSupport.waitFor { ShadowAlertDialog.getLatestDialog()?.isShowing == true })
            assertEquals("POST /fwupdate 0", device.requests.last())
        }
    }
}
