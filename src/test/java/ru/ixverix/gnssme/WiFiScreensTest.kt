package ru.ixverix.gnssme

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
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
    private val device = TestSupport.TestServer { method, _, body ->
        if (method == "POST") stored = body
        200 to stored
    }

    @After
    fun stopDevice() = device.close()

    private fun list() = activity.findViewById<RecyclerView>(R.id.viewItems)
    private fun ssids() = (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.textSSID).text.toString() }
    private fun field(id: Int) = activity.findViewById<TextInputLayout>(id)

    private fun open() {
        app.sendMessage(0, LocationStatus(1, 0, device.address))
        idle()
        activity.navController.navigate(R.id.nav_wifi)
        idle()
    }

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
    fun anAddedNetworkIsSavedToTheDevice() {
        open()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        idle()
        edit("Cafe", "password3")
        assertEquals(listOf("Home", "Work", "Cafe"), ssids())
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        idle()
        assertTrue(stored.contains("\"ssid\":\"Cafe\",\"pass\":\"password3\""))
        assertEquals(activity.getString(R.string.msg_request_wifi_sent), ShadowToast.getTextOfLatestToast())
        // then loaded again from the device
        assertEquals("GET /wlparam", device.requests.last())
    }

    @Test
    fun theEditFormOpensAgainAfterASave() {
        open()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        idle()
        edit("Cafe", "password3")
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
        assertFalse(field(R.id.textSSID).editText!!.isEnabled)
        assertEquals("password2", field(R.id.textPassword).editText!!.text.toString())
        edit(null, "changed-password")
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertTrue(stored.contains("\"ssid\":\"Work\",\"pass\":\"changed-password\""))
    }

    @Test
    fun aDeletedNetworkIsNotSaved() {
        open()
        list().getChildAt(0).findViewById<android.view.View>(R.id.buttonDelete).performClick()
        idle()
        assertEquals(listOf("Work"), ssids())
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertFalse(stored.contains("Home"))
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
        device.close()
        open()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // the failure is logged
        idle()
        assertTrue(androidx.lifecycle.ViewModelProvider(activity)[ru.ixverix.gnssme.ui.logs.LogsViewModel::class.java].lines.any { "ConnectException" in it })
        assertTrue(activity.findViewById<TextView>(R.id.textLoading).isShown)
    }
}
