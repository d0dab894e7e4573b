/*
 * Builds FragmentDeviceBinding by hand from fragment_device, looking up every view through
 * RequiredViews.find. Each LiveData of the activity-scoped DeviceViewModel is tied to its view by
 * the show helper, which observes on the view lifecycle. The service switch reads
 * NMEAServiceManager through the application and drives it. The device commands take the device
 * address from the model and run on new threads, through RebootTask or through an HTTP post
 * reported by reportRequest. The binding is held from onCreateView until onDestroyView clears it.
 */
package ru.ixverix.gnssme.ui.device

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.ixverix.gnssme.GNSSmeApplication
import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.databinding.FragmentDeviceBinding
import ru.ixverix.gnssme.databinding.RequiredViews.find
import ru.ixverix.gnssme.receivers.RebootTask
import ru.ixverix.gnssme.ui.DeviceSharedViewModel
import ru.ixverix.gnssme.ui.reportRequest
import ru.ixverix.gnssme.util.HTTPClient

/**
 * The device screen: what the device reports, the NMEA service switch and the device's commands,
 * on the activity-scoped DeviceViewModel that PrimaryActivity feeds.
 */
class DeviceFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the observers and listeners capture
     * the local binding instead.
     */
    var binding: FragmentDeviceBinding? = null
    /**
     * Up to seven decimals with trailing zeros dropped, so 55.75 prints as 55.75 rather than
     * 55.7500000. The DecimalFormats use the default locale for their separator.
     */
    val coordinateFormat = DecimalFormat("#.#######")
    val shortFloatFormat = DecimalFormat("#.##")
    val intFormat = DecimalFormat("#")
    /**
     * Locale.US fixes the digits of the time, whatever the device locale.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment manager attaches the view, so inflation passes false. The cast below throws
        // if the root is not a ScrollView.
        val root = inflater.inflate(R.layout.fragment_device, container, false)
        val binding = FragmentDeviceBinding(
            root as ScrollView, find(root, R.id.buttonInstall), find(root, R.id.buttonReboot),
            find(root, R.id.buttonRequestParams), find(root, R.id.buttonRestart),
            find(root, R.id.enableServiceSwitch), find(root, R.id.imageConStatusInfo),
            find(root, R.id.textAGPS), find(root, R.id.textAltitude), find(root, R.id.textAvgSNR),
            find(root, R.id.textConStatus), find(root, R.id.textDRMS), find(root, R.id.textFirmware),
            find(root, R.id.textHDOP), find(root, R.id.textID), find(root, R.id.textLatitude),
            find(root, R.id.textLocationConsumed), find(root, R.id.textLongitude),
            find(root, R.id.textManage), find(root, R.id.textSatellitesActive),
            find(root, R.id.textSatellitesCount), find(root, R.id.textSatellitesTime),
            find(root, R.id.textSpeed), find(root, R.id.textStatus), find(root, R.id.textUpdate),
            find(root, R.id.textWiFiConsumed), find(root, R.id.updateContainer),
            find(root, R.id.viewLocationConsumed), find(root, R.id.viewWiFiConsumed)
        )
        this.binding = binding
        val app = requireContext().applicationContext as GNSSmeApplication
        // Scoping to the activity gives this fragment the same model instance the activity feeds,
        // and that instance outlives the fragment's view.
        val model = ViewModelProvider(requireActivity())[DeviceViewModel::class.java]

        show(model.id, binding.textID) { it }
        show(model.version, binding.textFirmware) { it }
        show(model.aGPS, binding.textAGPS) { it }
        show(model.latitude, binding.textLatitude) { coordinateFormat.format(it) }
        show(model.longitude, binding.textLongitude) { coordinateFormat.format(it) }
        show(model.altitude, binding.textAltitude) { shortFloatFormat.format(it) }
        // m/s to km/h
        show(model.speed, binding.textSpeed) { shortFloatFormat.format(it * 3.6f) }
        show(model.hdop, binding.textHDOP) { shortFloatFormat.format(it) }
        show(model.drms, binding.textDRMS) { shortFloatFormat.format(it) }
        // Positive values are epoch milliseconds, shown as HH:mm:ss in the default time zone; 0 or
        // less shows a dash.
        show(model.time, binding.textSatellitesTime) { if (it > 0) timeFormat.format(Date(it)) else "—" }
        show(model.timeToWiFi, binding.textWiFiConsumed) { it.toString() }
        show(model.timeToLocation, binding.textLocationConsumed) { it.toString() }
        // A status code with a string resource shows that string; a code for which
        // getStatusResourceString returns 0 shows as its number.
        show(model.status, binding.textStatus) {
            val res = DeviceSharedViewModel.getStatusResourceString(it)
            if (res != 0) getString(res) else it.toString()
        }
        show(model.connectionStatus, binding.textConStatus) {
            getString(if (it) R.string.text_connected else R.string.text_not_connected)
        }
        // The text is set even for an empty version, but the container is then hidden, so only a
        // non-empty version is visible.
        model.nextVersion.observe(viewLifecycleOwner) {
            binding.textUpdate.text = getString(R.string.text_update_version_fw, it)
            binding.updateContainer.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // unknown times (below 1 s) hide their rows
        model.timeToWiFi.observe(viewLifecycleOwner) {
            binding.viewWiFiConsumed.visibility = if (it > 0) View.VISIBLE else View.GONE
        }
        model.timeToLocation.observe(viewLifecycleOwner) {
            binding.viewLocationConsumed.visibility = if (it > 0) View.VISIBLE else View.GONE
        }
        model.satellites.observe(viewLifecycleOwner) { satellites ->
            val used = satellites.count { it.usedInFix }
            // The average covers all listed satellites, used or not, and an empty list gives 0.
            // SNRs of 30, 40 and 45 average 38.33, which the "#" format shows as 38.
            val avgSnr = if (satellites.isEmpty()) 0f else satellites.map { it.signalNoiseRatio }.average().toFloat()
            binding.textSatellitesCount.text = intFormat.format(satellites.size)
            binding.textSatellitesActive.text = intFormat.format(used)
            binding.textAvgSNR.text = intFormat.format(avgSnr)
        }

        // A null state maps to unchecked.
        model.serviceStatus.observe(viewLifecycleOwner) {
            binding.enableServiceSwitch.isChecked = it == true
        }
        // Acts only when the switch differs from the service state, so showing that state starts
        // or stops nothing. A change made here is kept as the auto_start preference.
        binding.enableServiceSwitch.setOnCheckedChangeListener { _, isChecked ->
            val manager = app.nmeaServiceManager
            if (isChecked != manager.started.get()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("auto_start", isChecked)
                    .apply()
                // started changes only when the service reports code 1. Until that report arrives,
                // the manager's own checks still see the old state.
                if (isChecked) manager.startService() else manager.stopService()
            }
        }

        binding.imageConStatusInfo.setOnClickListener {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.con_status_info_title)
                .setMessage(R.string.con_status_info_description)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        binding.buttonReboot.setOnClickListener { reboot(model, 0) }
        binding.buttonRestart.setOnClickListener { reboot(model, 1) }
        binding.buttonRequestParams.setOnClickListener { request(model, "getparam") }
        binding.buttonInstall.setOnClickListener { request(model, "fwupdate") }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The views die with the fragment's view, while the fragment itself may live on, so the
        // reference is dropped here.
        binding = null
    }

    private fun <T> show(data: LiveData<T>, view: TextView, format: (T) -> String) {
        // LiveData removes the observer when the view lifecycle is destroyed, so the captured
        // TextView is not written after that.
        data.observe(viewLifecycleOwner) { view.text = format(it) }
    }

    /** Kind 0 reboots the device, kind 1 restarts its navigation module. */
    private fun reboot(model: DeviceViewModel, kind: Int) {
        // A missing or empty address makes the button do nothing.
        val address = model.deviceAddress.value
        if (!address.isNullOrEmpty()) Thread(RebootTask(kind, requireContext(), address)).start()
    }

    private fun request(model: DeviceViewModel, path: String) {
        val address = model.deviceAddress.value
        if (!address.isNullOrEmpty()) {
            Thread { reportRequest(HTTPClient.ClientHolder.INSTANCE.post(0, "http://$address/$path"), R.string.msg_request_sent) }.start()
        }
    }
}
