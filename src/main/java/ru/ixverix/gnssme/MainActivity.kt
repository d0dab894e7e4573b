/*
 * Shows a screen with a switch and text views for the last location and a rolling log. The switch
 * stores the user's choice, walks the coarse-then-fine location permission requests, and starts or
 * stops the service through UDPGPSStartProc. Other code pushes updates in through the companion's
 * setUpdatedData, which reaches the screen only through the static instance set at the end of
 * onCreate and cleared in onDestroy. The switch listener and setUpdatedData share the
 * stopWithError flag, so an "error_quit" error turns the switch off without overwriting the stored
 * start preference.
 */
package ru.ixverix.gnssme

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import ru.ixverix.gnssme.IdNames.Companion.ERROR
import ru.ixverix.gnssme.IdNames.Companion.LOCATION
import ru.ixverix.gnssme.IdNames.Companion.LogLines
import ru.ixverix.gnssme.IdNames.Companion.SENTENCE
import ru.ixverix.gnssme.IdNames.Companion.SENTENCE_CLEAR
import ru.ixverix.gnssme.IdNames.Companion.StartService_key
import ru.ixverix.gnssme.IdNames.Companion.UPDATE_UI
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class MainActivity : Activity() {
    private var preferences: SharedPreferences? = null // SharedPreferences
    /**
     * Request codes that tell the two permission requests apart in onRequestPermissionsResult.
     */
    private val LOCATION_REQUEST_COARSE = 238472382
    private val LOCATION_REQUEST_FINE = 238472383

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)
        val i = Intent()
        val packageName: String = packageName
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // If the system still applies battery optimization to this package, this opens the
        // settings prompt asking the user to exempt it, and the activity keeps running underneath.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            i.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            i.data = Uri.parse("package:$packageName")
            startActivity(i)
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val serviceSwitchButton = findViewById<SwitchMaterial>(R.id.startServiceSwitch)
        serviceSwitchButton.setOnCheckedChangeListener { _, isChecked ->
            if (!stopWithError && preferences?.getBoolean(StartService_key, false) != isChecked) preferences?.edit()?.putBoolean(StartService_key, isChecked)?.apply()
            stopWithError = false
            // permission request
            if (isChecked) {
                // Coarse is checked first; if it is missing, onRequestPermissionsResult continues
                // with the fine check, so the service starts only once both are granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST_COARSE)
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_FINE)
                } else {
                    UDPGPSStartProc.startService(applicationContext, true)
                }
            } else {
                // Unchecking always stops the service, including the programmatic uncheck made by
                // setUpdatedData.
                UDPGPSStartProc.stopService(applicationContext)
            }
        }
        preferences?.let {
            // If the stored value differs from the switch's current state, this fires the listener
            // above, so a stored true runs the permission chain and starts the service when the
            // screen opens.
            serviceSwitchButton.isChecked = it.getBoolean(StartService_key, false)
        }

        // Set last, so setUpdatedData touches this activity only once its layout and listener
        // exist.
        instance = this
        prefs = preferences
        UDPGPSManager.sendMessageToThread(UPDATE_UI, "UPDATE_UI")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static reference to this activity, unless a newer one has taken its place.
        if (instance === this) instance = null
    }

    //Permission request
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A coarse result moves on to the fine check whether or not it was granted; the fine
        // request is made only if fine is still missing.
        if (requestCode == LOCATION_REQUEST_COARSE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_FINE)
            } else {
                UDPGPSStartProc.startService(applicationContext, true)
            }
        } else if (requestCode == LOCATION_REQUEST_FINE) {
            val serviceSwitch = findViewById<SwitchMaterial>(R.id.startServiceSwitch)
            // permissions[0] is the fine permission requested above. Its current state is read
            // back rather than grantResults. An interrupted request gives no permissions, which
            // counts as a denial.
            if (permissions.getOrNull(0)?.let {
                    ContextCompat.checkSelfPermission(applicationContext,
                        it
                    )
                } == PackageManager.PERMISSION_GRANTED) {
                UDPGPSStartProc.startService(applicationContext, true)
            } else {
                // Unchecking runs the switch listener, which stores false (unless stopWithError is
                // set) and stops the service.
                serviceSwitch.isChecked = false
                AlertDialog.Builder(this).setMessage(R.string.error_location_permission_required)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    companion object {
        /**
         * Set just before setUpdatedData unchecks the switch on "error_quit", and cleared by the
         * switch listener after it skips the preference write.
         */
        var stopWithError = false
        var prefs: SharedPreferences? = null
        /**
         * Kept in the companion, so the log survives the activity being recreated while the
         * process lives.
         */
        private val logLines = ArrayList<String>()

        var instance: MainActivity? = null
        /**
         * A null str adds nothing but still redraws the view. At the cap of 32, the oldest line is
         * dropped before the new one is added, so the 33rd line evicts the first and the size
         * stays 32. Trailing whitespace, such as a line ending, is trimmed before the lines are
         * rejoined with \r\n.
         */
        private fun updateLogSentence(str: String?, inst: MainActivity) {
            str?.let {
                if (logLines.size >= LogLines) logLines.removeAt(0)
                logLines.add(str.trimEnd())
            }
            inst.findViewById<TextView>(R.id.logText).text = logLines.joinToString(separator = "\r\n")
        }
        private fun clearLogSentence(inst: MainActivity) {
            logLines.clear()
            inst.findViewById<TextView>(R.id.logText).text = ""
        }

        /**
         * Every field defaults to N/A, and the sensor link to empty, so a null location resets the
         * screen. Extras supply the device address, used as both link target and text, and the
         * gnssme_id.
         */
        private fun updateLocationData(location: Location?, inst: MainActivity) {
            var devID = "N/A"
            var accuracy = "N/A"
            var latitude = "N/A"
            var longitude = "N/A"
            var altitude = "N/A"
            var speed = "N/A"
            var gpsTimeText = "N/A"
            var sensor_href = ""
            var gnssmeID = "N/A"
            location?.let {
                location.extras?.let {
                    sensor_href = it.getString("ip_address").toString()
                    devID = sensor_href
                }
                // Up to two decimals with trailing zeros dropped: 3.456 shows as 3.46 and 5.0 as
                // 5. Separators follow the default locale.
                accuracy = DecimalFormat("#.##").format(location.accuracy).toString()
                location.extras?.let {
                    gnssmeID = it.getString("gnssme_id").toString()
                }
                // Five decimals: 55.7558261 becomes 55.75583.
                val coordinateFormat = DecimalFormat("#.#####")
                latitude = coordinateFormat.format(location.latitude)
                longitude = coordinateFormat.format(location.longitude)
                altitude = location.altitude.toString()
                // Converts metres per second to km/h and rounds: 4.2 m/s times 3.6 is 15.12, shown
                // as 15.
                speed = ((location.speed*3.6).roundToInt()).toString()
                // Formatted in the device's default time zone. The single S prints milliseconds
                // unpadded, so 5 ms appears as .5 rather than .005.
                val timeFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.S", Locale.US)
                gpsTimeText = timeFormat.format(Date(location.time))
            }
            val resources = inst.resources
            inst.findViewById<TextView>(R.id.deviceHref).text = inst.resources.getString(R.string.device_href,sensor_href,devID)

            inst.findViewById<TextView>(R.id.gnssme_id).text =
                resources.getString(R.string.GNSSmeID_placeholder, gnssmeID)
            inst.findViewById<TextView>(R.id.accuracyText).text =
                resources.getString(R.string.accuracy_placeholder, accuracy, altitude)
            inst.findViewById<TextView>(R.id.locationText).text =
                resources.getString(R.string.location_placeholder, latitude, longitude)
            inst.findViewById<TextView>(R.id.timeText).text =
                resources.getString(R.string.gps_time_placeholder, gpsTimeText)
            inst.findViewById<TextView>(R.id.speedText).text =
                resources.getString(R.string.speed_placeholder, speed)
        }

        /**
         * With no live activity the update is dropped. Any exception from a cast or a view lookup
         * is swallowed, so a malformed message never reaches the caller.
         */
        fun setUpdatedData(what: Int, obj: Any?) {
            instance?.let {
                try {
                    when (what) {
                        // obj must be a Location or null; anything else fails the cast and is
                        // swallowed below.
                        LOCATION -> updateLocationData(obj as Location?, it)
                        SENTENCE -> {
                            if (obj is String) {
                                updateLogSentence(obj as String?, it)
                            }
                        }
                        SENTENCE_CLEAR -> {
                            // Clearing needs a String obj, though its text is not used.
                            if (obj is String) {
                                clearLogSentence(it)
                            }
                        }
                        // Only the error_quit text acts, and a non-String obj fails the cast. The
                        // flag is set before the uncheck so that the listener it triggers keeps
                        // the stored start preference.
                        ERROR -> if (obj as String == "error_quit") {
                            stopWithError = true
                            instance!!.findViewById<SwitchMaterial>(R.id.startServiceSwitch).isChecked = false
                        }
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }
}
