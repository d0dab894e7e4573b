/*
 * Runs the older MainActivity with UDPGPSService under Robolectric and TestLocationManager: the
 * start switch, the fix and log shown from sentences sent to the service's port, the start delay,
 * stopping while the port is taken, a denied permission, and starting from PnAccessibilityService.
 * tearDown destroys any service left, waits for port 48999 to come free and clears the static
 * state the tests touch, so each test starts alike.
 */
package ru.ixverix.gnssme

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import java.net.DatagramSocket
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import ru.ixverix.gnssme.TestSupport.nmea
import ru.ixverix.gnssme.TestSupport.sendToService
import ru.ixverix.gnssme.TestSupport.waitFor

/** The older main screen, its UDPGPSService and the accessibility start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestLocationManager::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Held so tearDown can destroy a service a test left running; tests that destroy it themselves
     * set it to null.
     */
    private var service: ServiceController<UDPGPSService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        // a stopped service's worker lets the port go on its next pass
        TestSupport.waitFor { runCatching { DatagramSocket(48999).close() }.isSuccess }
        // Static fields outlive a test, so they are cleared here.
        MainActivity.instance = null
        UDPGPSStartProc.bootStartService = false
        TestSupport.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Switches on and runs the service that the switch started, after its start delay unless told. */
    private fun switchOn(afterDelay: Boolean = true): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<SwitchMaterial>(R.id.startServiceSwitch).performClick()
        // the service waits until 17 s after boot
        if (afterDelay) ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // The service is built from the intent the switch sent, then created and given start id 1.
        service = Robolectric.buildService(UDPGPSService::class.java, TestSupport.lastStart(UDPGPSService::class.java))
            .create().startCommand(0, 1)
        return activity
    }

    @Test
    fun theSwitchStartsTheServiceWhichShowsTheDevicesFix() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = switchOn()
        assertTrue(prefs.getBoolean("StartService", false))
        // Gives the worker time to bind its port before the sentences arrive.
        Thread.sleep(300)
        // The GNSSM sentence carries the device ID checked below.
        sendToService(
            nmea("GNSSM,1,GNSS-0001,1.0.0,100,2,,2026-12-17,12,35"),
            nmea("GPGGA,120000.00,5545.3480,N,03737.0380,E,1,08,0.9,150.0,M,14.0,M,,"),
            nmea("GPRMC,120000.00,A,5545.3480,N,03737.0380,E,0.0,0.0,171226,,,A"),
            nmea("GPGGA,120001.00,5545.3480,N,03737.0380,E,1,08,0.9,150.0,M,14.0,M,,"),
            nmea("GPRMC,120001.00,A,5545.3480,N,03737.0380,E,0.0,0.0,171226,,,A")
        )
        val location = activity.findViewById<TextView>(R.id.locationText)
        // 5545.3480 N is 55 + 45.348/60 = 55.7558, and 03737.0380 E is 37 + 37.038/60 = 37.6173.
        assertTrue(waitFor { location.text.contains("55.7558") })
        assertTrue(location.text.contains("37.6173"))
        assertEquals(app.getString(R.string.GNSSmeID_placeholder, "GNSS-0001"), activity.findViewById<TextView>(R.id.gnssme_id).text)
        // The device link must hold the loopback address.
        assertTrue(activity.findViewById<TextView>(R.id.deviceHref).text.contains("127.0.0.1"))
    }

    @Test
    fun theLogKeepsTheLast32Sentences() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = switchOn()
        Thread.sleep(300)
        // Forty sentences stamped 120000.00 to 120039.00, one second apart.
        sendToService(*Array(40) { nmea("GPGST,1200%02d.00,1.2,1.5,1.1,45.0,3.0,4.0,3.1".format(it)) })
        val log = activity.findViewById<TextView>(R.id.logText)
        // The last sentence showing means all have been logged.
        assertTrue(waitFor { log.text.contains("120039.00") })
        val lines = log.text.split("\r\n")
        assertEquals(32, lines.size)
        // 40 - 32 = 8 are dropped, so the oldest kept is 120008.00.
        assertTrue(lines.first().startsWith("\$GPGST,120008.00"))
    }

    @Test
    fun aStopDuringTheStartDelayReturnsAtOnce() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the clock advance the service is still inside its start delay.
        switchOn(afterDelay = false)
        val start = System.currentTimeMillis()
        service!!.destroy()
        service = null
        // Stopping must not wait out the delay; 2 s is the bound.
        assertTrue(System.currentTimeMillis() - start < 2000)
    }

    @Test
    fun aStoppedServiceEndsItsWorkerWhileThePortIsTaken() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The test holds the port itself, so the worker never binds it.
        DatagramSocket(48999).use {
            switchOn()
            // Both fields are private, so reflection reaches the worker thread.
            val manager = UDPGPSService::class.java.getDeclaredField("udpGpsManager").apply { isAccessible = true }.get(service!!.get())
            val worker = UDPGPSManager::class.java.getDeclaredField("threadWithRunnable").apply { isAccessible = true }.get(manager) as Thread
            Thread.sleep(300)
            service!!.destroy()
            service = null
            worker.join(3000)
            // The worker must end within 3 s of the stop even though it never had the port.
            assertFalse(worker.isAlive)
        }
    }

    @Test
    fun aDeniedFinePermissionTurnsTheSwitchOff() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.startServiceSwitch)
        switch.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Coarse is granted, so only fine location is asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The denial unchecks the switch and shows a dialog.
        assertFalse(switch.isChecked)
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // an interrupted request gives no permissions at all: a denial too
        switch.performClick()
        val interrupted = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(interrupted.requestCode, arrayOf(), intArrayOf())
        idle()
        assertFalse(switch.isChecked)
    }

    private fun connectAccessibility() {
        val accessibility = Robolectric.buildService(PnAccessibilityService::class.java).create().get()
        // onServiceConnected is not public, so reflection calls it the way the system would on
        // connecting.
        PnAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(accessibility)
    }

    @Test
    fun theAccessibilityServiceStartsTheServiceWhenChosen() {
        // commit writes at once, before the service reads the setting.
        prefs.edit().putBoolean("StartService", true).commit()
        connectAccessibility()
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == UDPGPSService::class.java.name })
    }

    @Test
    fun theAccessibilityServiceLeavesTheServiceOffWhenNotChosen() {
        connectAccessibility()
        // Without StartService set, no start reaches UDPGPSService.
        assertTrue(shadowOf(app).allStartedServices.none { it.component?.className == UDPGPSService::class.java.name })
    }
}
