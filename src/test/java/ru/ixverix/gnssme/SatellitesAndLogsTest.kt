/*
 * Feeds the satellites and logs screens through the application's message handlers, as the service
 * would, and reads back what their views show. Satellite sets are built in the test. The SNR chart
 * is drawn on a recording canvas to see which labels it writes.
 */
package ru.ixverix.gnssme

import android.widget.TextView
import java.util.HashSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.ixverix.gnssme.nmea.Satellite
import ru.ixverix.gnssme.nmea.Satellites
import ru.ixverix.gnssme.ui.satellites.SatellitesCompassView
import ru.ixverix.gnssme.ui.satellites.SatellitesSNRView

/** The satellites and logs screens, fed through PrimaryActivity's handlers. */
@RunWith(RobolectricTestRunner::class)
class SatellitesAndLogsTest : ScreenTest() {


    /**
     * Builds one satellite per SNR value with ids from 1 upward and marks even indices as used in
     * the fix. For four values, indices 0 and 2 are used, hence 2 active.
     */
    private fun satellites(vararg snr: Float) = Satellites("127.0.0.1", HashSet<Satellite>().apply {
        snr.forEachIndexed { i, value -> add(Satellite(i + 1).apply { signalNoiseRatio = value; usedInFix = i % 2 == 0 }) }
    })

    @Test
    fun theSatellitesScreenShowsTheDevicesSatellitesAndKeepsThemOnAnEmptyList() {
        activity.navController.navigate(R.id.nav_satellites)
        idle()
        // The four values give count 4, active 2 and an average SNR of (30 + 25 + 40 + 20) / 4 =
        // 28.75.
        app.sendMessage(0, satellites(30f, 25f, 40f, 20f))
        idle()
        assertEquals(4, activity.findViewById<SatellitesCompassView>(R.id.compassView).satellites.size)
        assertEquals("4", text(R.id.textSatellitesCount))
        assertEquals("2", text(R.id.textSatellitesActive))
        // 28.75 is shown without its fraction
        assertEquals("29", text(R.id.textAvgSNR))
        // An empty set leaves the previous satellites on screen, so the count stays 4.
        app.sendMessage(0, satellites())
        idle()
        assertEquals("4", text(R.id.textSatellitesCount))
    }

    @Test
    fun theSnrChartLabelsEachSystemOnce() {
        activity.navController.navigate(R.id.nav_satellites)
        idle()
        // Galileo's ids overlap GPS's (NMEA 4.10)
        app.sendMessage(0, Satellites("127.0.0.1", HashSet<Satellite>().apply {
            // Ids 1 to 3 under both GPS and Galileo give six satellites, so the chart meets each
            // system three times yet must label it once.
            for (id in 1..3) for (system in arrayOf(Satellite.System.GPS, Satellite.System.Galileo)) add(Satellite(id, system))
        }))
        idle()
        val systems = activity.resources.getStringArray(R.array.text_satellite_system)
        val labels = mutableListOf<String>()
        // The subclass records, in draw order, only the drawText calls whose text is a system
        // name.
        val canvas = object : android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) {
                if (text in systems) labels.add(text)
            }
        }
        // onDraw is called directly, so the view need not be attached or redrawn.
        activity.findViewById<SatellitesSNRView>(R.id.snrView).onDraw(canvas)
        assertEquals(listOf("GPS", "Galileo"), labels)
    }

    @Test
    fun aTapOnTheChartOpensTheLegend() {
        activity.navController.navigate(R.id.nav_satellites)
        idle()
        // Clicking the chart shows a dialog, and its texts are gathered by walking the decor
        // view's tree recursively.
        activity.findViewById<android.view.View>(R.id.snrView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(dialog.window!!.decorView)
        // The legend must name both the active and the inactive state within one text.
        assertTrue(texts.any { "Активный" in it && "Неактивный" in it })
    }

    @Test
    fun theLogsScreenListsTheReceivedLines() {
        activity.navController.navigate(R.id.nav_logs)
        idle()
        // Lines arrive on code 3 and are appended in arrival order, each ending in a newline.
        app.sendMessage(3, "\$GPGGA,1")
        idle()
        Thread.sleep(250)
        app.sendMessage(3, "\$GPRMC,2")
        idle()
        assertEquals("\$GPGGA,1\n\$GPRMC,2\n", text(R.id.textLog))
    }
}
