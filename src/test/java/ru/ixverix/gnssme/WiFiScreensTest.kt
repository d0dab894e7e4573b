/*
 * Tests the Wi-Fi screens against a TestServer that stands in for the device and keeps its JSON
 * settings in `stored`. A POST replaces `stored`, and every request gets it back. open() gives the
 * app the server's address, opens nav_wifi and waits until rows or an error dialog appear. The
 * `answer` latch lets a test hold back the device's reply. Tests use the list and edit form
 * inherited through ScreenTest's activity, then check what the device ends up storing.
 */
package ru.ixverix.gnssme

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.ixverix.gnssme.nmea.LocationStatus

/** The device's Wi-Fi screens, on a device served from this machine. */
@RunWith(RobolectricTestRunner::class)
class WiFiScreensTest : ScreenTest() {
    private var stored = """{"delay":true,"strength":2,"0":{"ssid":"Home","pass":"password1"},"1":{"ssid":"Work","pass":"password2"}}"""
    /** While set, the device answers only once it is counted down. */
    @Volatile private var answer: CountDownLatch? = null
    private val device = TestSupport.TestServer { method, _, body ->
        answer?.await(10, TimeUnit.SECONDS)
        // Replaces the whole state, so `stored` shows exactly what the app sent.
        if (method == "POST") stored = body
        200 to stored
    }

    @After
    fun stopDevice() = device.close()

    private fun list() = activity.findViewById<RecyclerView>(R.id.viewItems)
    /**
     * Reads the SSIDs of the laid-out child rows in screen order.
     */
    private fun ssids() = (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.textSSID).text.toString() }
    private fun field(id: Int) = activity.findViewById<TextInputLayout>(id)

    /**
     * loaded=false skips the wait, for a test that holds the reply and checks the loading state.
     */
    private fun open(loaded: Boolean = true) {
        // Passes the server's address to the app in a LocationStatus and idles to deliver it
        // before the Wi-Fi screen is opened.
        app.sendMessage(0, LocationStatus(1, 0, device.address))
        idle()
        activity.navController.navigate(R.id.nav_wifi)
        idle()
        // the settings load off the UI thread
        if (loaded) TestSupport.waitFor { ssids().isNotEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null }
    }

    /** The callback of the list's one ItemTouchHelper. */
    private fun touchCallback(): ItemTouchHelper.Callback {
        // single() fails if the list carries no ItemTouchHelper or more than one.
        val helper = (0 until list().itemDecorationCount).map { list().getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reads the private mCallback field by reflection, because the helper does not expose its
        // callback.
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

    /**
     * A null ssid leaves the SSID field alone, as when editing a network whose SSID field is
     * disabled.
     */
    private fun edit(ssid: String?, password: String) {
        if (ssid != null) field(R.id.textSSID).editText!!.setText(ssid)
        field(R.id.textPassword).editText!!.setText(password)
        activity.findViewById<Button>(R.id.button_save).performClick()
        idle()
    }

    @Test
    fun theListShowsTheDevicesNetworks() {
        open()
        assertEquals(listOf("Home", "Work"), ssids())
        assertEquals(activity.getString(R.string.text_pwr_high), field(R.id.menuPower).editText!!.text.toString())
    }

    @Test
    fun theScreenIsUpWhileTheDeviceIsStillAnswering() {
        // Installed before open() so that the first request waits.
        val answered = CountDownLatch(1).also { answer = it }
        open(loaded = false)
        assertTrue(activity.findViewById<TextView>(R.id.textLoading).isShown)
        answered.countDown()
        assertTrue(TestSupport.waitFor { ssids() == listOf("Home", "Work") })
    }

    @Test
    fun anAddedNetworkIsSavedToTheDevice() {
        open()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        idle()
        edit("Cafe", "password3")
        assertEquals(listOf("Home", "Work", "Cafe"), ssids())
        val adapter = list().adapter
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        // then loaded again from the device, which fills the list anew
        assertTrue(TestSupport.waitFor { list().adapter !== adapter })
        assertTrue(stored.contains("\"ssid\":\"Cafe\",\"pass\":\"password3\""))
        assertEquals(activity.getString(R.string.msg_request_wifi_sent), ShadowToast.getTextOfLatestToast())
        // The save is followed by a GET that reads the settings back.
        assertEquals("GET /wlparam", device.requests.last())
        // still with one touch helper
        assertEquals(1, (0 until list().itemDecorationCount).count { list().getItemDecorationAt(it) is ItemTouchHelper })
    }

    @Test
    fun theEditFormOpensAgainAfterASave() {
        open()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        idle()
        edit("Cafe", "password3")
        // A successful save returns to the list.
        assertEquals(R.id.nav_wifi, activity.navController.currentDestination!!.id)
        list().getChildAt(0).performClick()
        idle()
        assertEquals("Home", field(R.id.textSSID).editText!!.text.toString())
    }

    @Test
    fun editingKeepsTheSsidAndChangesThePassword() {
        open()
        list().getChildAt(1).performClick()
        idle()
        assertEquals("Work", field(R.id.textSSID).editText!!.text.toString())
        // The SSID of an existing network cannot be changed.
        assertFalse(field(R.id.textSSID).editText!!.isEnabled)
        assertEquals("password2", field(R.id.textPassword).editText!!.text.toString())
        edit(null, "changed-password")
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertTrue(TestSupport.waitFor { stored.contains("\"ssid\":\"Work\",\"pass\":\"changed-password\"") })
    }

    @Test
    fun aDeletedNetworkIsNotSaved() {
        open()
        list().getChildAt(0).findViewById<android.view.View>(R.id.buttonDelete).performClick()
        idle()
        assertEquals(listOf("Work"), ssids())
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertTrue(TestSupport.waitFor { !stored.contains("Home") })
    }

    @Test
    fun aDraggedRowDeletesItsOwnNetworkAndTheLastRowIsNotSwipedAway() {
        open()
        val callback = touchCallback()
        // Moves Home from row 0 to row 1, so Home is then found by its text, not its position, to
        // check that delete removes the moved network.
        callback.onMove(list(), list().findViewHolderForAdapterPosition(0)!!, list().findViewHolderForAdapterPosition(1)!!)
        idle()
        val home = (0 until list().childCount).map { list().getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.textSSID).text == "Home" }
        home.findViewById<android.view.View>(R.id.buttonDelete).performClick()
        idle()
        assertEquals(listOf("Work"), ssids())
        // a swipe of the last row is refused, and the row comes back
        val last = list().findViewHolderForAdapterPosition(0)!!
        last.itemView.translationX = list().width.toFloat()
        callback.onSwiped(last, ItemTouchHelper.END)
        idle()
        assertEquals(listOf("Work"), ssids())
        assertEquals(0f, list().findViewHolderForAdapterPosition(0)!!.itemView.translationX)
    }

    @Test
    fun theEditFormRefusesAnEmptySsidAndAShortPassword() {
        open()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        idle()
        edit("", "password3")
        assertEquals(activity.getString(R.string.err_value_not_provided), field(R.id.textSSID).error)
        edit("Cafe", "1234567")
        assertEquals(activity.getString(R.string.err_value_too_short), field(R.id.textPassword).error)
        assertEquals(R.id.nav_wifi_edit, activity.navController.currentDestination!!.id)
    }

    @Test
    fun noMoreThanFiveNetworks() {
        // Five networks, the most allowed, so Add must be disabled and a click must stay on
        // nav_wifi.
        stored = """{"0":{"ssid":"A","pass":"password"},"1":{"ssid":"B","pass":"password"},"2":{"ssid":"C","pass":"password"},"3":{"ssid":"D","pass":"password"},"4":{"ssid":"E","pass":"password"}}"""
        open()
        val add = activity.findViewById<Button>(R.id.buttonAdd)
        assertFalse(add.isEnabled)
        add.performClick()
        idle()
        assertEquals(R.id.nav_wifi, activity.navController.currentDestination!!.id)
    }

    @Test
    fun aFailedRequestIsShownAndLogged() {
        // Closing the server first makes the request fail, with a ConnectException expected in the
        // logs.
        device.close()
        open()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // the failure is logged
        idle()
        // The ViewModel is scoped to the activity, so this reads the same log lines the screens
        // write to.
        assertTrue(androidx.lifecycle.ViewModelProvider(activity)[ru.ixverix.gnssme.ui.logs.LogsViewModel::class.java].lines.any { "ConnectException" in it })
        // The loading text stays up after the failure.
        assertTrue(activity.findViewById<TextView>(R.id.textLoading).isShown)
    }
}
