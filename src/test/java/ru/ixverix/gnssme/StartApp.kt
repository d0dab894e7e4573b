/*
 * Runs the app against a device stub process without asserting anything. The stub runs on the same
 * Java installation in source-file mode. The NMEA service is switched on from the device screen
 * and built from the recorded intent. Once the device model shows an id and a nonzero latitude,
 * the device and satellites screens are drawn to PNG files, with NATIVE graphics mode producing
 * real pixels.
 */
package ru.ixverix.gnssme

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ixverix.gnssme.ui.device.DeviceViewModel

/**
 * Not a test: the README's start command. Starts the app under Robolectric, its host, with the
 * device stand-in of stubs/ sending to it; switches the NMEA service on from the device screen
 * and saves screenshots of the device and satellites screens under target/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestLocationManager::class], qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The stub's output and errors go to a single log file under target/.
        val device = ProcessBuilder(java, "stubs/DeviceStub.java", "--http", "0")
            .redirectErrorStream(true).redirectOutput(File("target/device-stub.log")).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            val activity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.enableServiceSwitch).performClick()
            // Robolectric only records the start from the switch, so the service is built from
            // that intent and started here.
            val service = Robolectric.buildService(NMEABackgroundService::class.java,
                TestSupport.lastStart(NMEABackgroundService::class.java)).create().startCommand(0, 1)
            val model = ViewModelProvider(activity)[DeviceViewModel::class.java]
            // Waits up to 30 seconds for the stub's device id and a fix to reach the device model.
            TestSupport.waitFor(30000) { model.id.value!!.isNotEmpty() && model.latitude.value != 0.0 }
            // A condition that never holds just keeps the main looper running for 2 seconds,
            // letting the views settle before the shot.
            TestSupport.waitFor(2000) { false }
            screenshot(activity.window.decorView, "target/screen-device.png")
            activity.navController.navigate(R.id.nav_satellites)
            TestSupport.waitFor(2000) { false }
            screenshot(activity.window.decorView, "target/screen-satellites.png")
            service.destroy()
        } finally {
            // The stub process is killed even when a wait or a screenshot throws.
            device.destroy()
        }
    }

    private fun screenshot(view: View, path: String) {
        // Draws the laid-out view into a bitmap of its own size and writes it as PNG, a lossless
        // format that ignores the quality argument.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }
}
