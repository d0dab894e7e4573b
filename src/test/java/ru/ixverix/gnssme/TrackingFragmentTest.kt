/*
 * Tests the tracking screen against a TestServer standing in for the device. The app learns the
 * device's address from a LocationStatus whose source is the server, loads the settings JSON off
 * the UI thread, and posts changes back. The server returns stored for every request and replaces
 * it with the body of each POST, so a save followed by a reload returns what was saved. While a
 * latch is set, every answer waits until the test counts it down.
 */
package ru.ixverix.gnssme

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import ru.ixverix.gnssme.nmea.LocationStatus

/** The tracking settings screen, on a device served from this machine. */
@RunWith(RobolectricTestRunner::class)
class TrackingFragmentTest : ScreenTest() {
    /**
     * Starts as own-server settings; a test that needs the service view replaces it before opening
     * the screen.
     */
    private var stored = settings(true)
    /** While set, the device answers only once it is counted down. */
    @Volatile private var answer: CountDownLatch? = null
    private val device = TestSupport.TestServer { method, _, body ->
        answer?.await(10, TimeUnit.SECONDS)
        if (method == "POST") stored = body
        200 to stored
    }

    /**
     * is_local picks the view: true shows the own-server fields, false the service account.
     */
    private fun settings(local: Boolean) = """{"enabled":true,"user_name":"user","user_pass":"secret",""" +
        """"server_name":"tracker.local:5055/track","token_val":"GNSS-0001","period":30,""" +
        """"tariff_name":"Базовый","valid_till":"2027-12-31","balance":100.0,"is_local":$local}"""

    @After
    fun stopDevice() = device.close()

    private fun field(id: Int) = activity.findViewById<TextInputLayout>(id).editText!!
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun open(loaded: Boolean = true) {
        // The LocationStatus source gives the screen the device's host and port.
        app.sendMessage(0, LocationStatus(1, 0, device.address))
        idle()
        activity.navController.navigate(R.id.nav_tracking)
        idle()
        // the settings load off the UI thread
        if (loaded) TestSupport.waitFor { !visible(R.id.textLoading) || ShadowAlertDialog.getLatestAlertDialog() != null }
    }

    @Test
    fun theOwnServerSettingsLoadAndAChangedPeriodIsSaved() {
        open()
        assertTrue(visible(R.id.viewOwnServer) && !visible(R.id.viewOurServer))
        assertEquals("tracker.local", field(R.id.textServerName).text.toString())
        assertEquals("5055", field(R.id.textServerPort).text.toString())
        // The single server_name value is shown split at the colon and the slash into name, port
        // and path.
        assertEquals("track", field(R.id.textServerPath).text.toString())
        (field(R.id.menuFreq) as AutoCompleteTextView).setText("60", false)
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        // saved, then loaded again
        assertTrue(TestSupport.waitFor { device.requests.size == 3 })
        assertTrue(stored.contains("\"period\":60"))
        // The save joins the fields back into the same server_name.
        assertTrue(stored.contains("\"server_name\":\"tracker.local:5055/track\""))
        assertEquals("GET /trparam", device.requests.last())
    }

    @Test
    fun theServiceViewShowsTheAccount() {
        stored = settings(false)
        open()
        assertTrue(visible(R.id.viewOurServer) && !visible(R.id.viewOwnServer))
        assertEquals("GNSS-0001", field(R.id.textDeviceID).text.toString())
        assertEquals("Базовый", activity.findViewById<TextView>(R.id.textTariff).text.toString())
        assertEquals("30", field(R.id.menuFreqOurServer).text.toString())
    }

    @Test
    fun theScreenIsUpWhileTheDeviceIsStillAnswering() {
        // The latch holds the device's answer, so the screen is checked before any settings
        // arrive.
        val answered = CountDownLatch(1).also { answer = it }
        open(loaded = false)
        assertTrue(visible(R.id.textLoading))
        answered.countDown()
        assertTrue(TestSupport.waitFor { !visible(R.id.textLoading) })
    }

    @Test
    fun aFailedRequestIsShown() {
        // With the server stopped the load fails, so an alert is shown and the loading text stays
        // visible.
        device.close()
        open()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(visible(R.id.textLoading))
    }
}
