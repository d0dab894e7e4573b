/*
 * Loads the device's tracking settings by GET from /trparam at the address in
 * DeviceSharedViewModel, shows them in a form and posts edits back to the same path. An address
 * observer starts a thread running fetchData, which fetches once unless forced and hands the
 * settings to setFormData on the UI thread. setFormData fills either the own-server fields,
 * splitting serverURL, or the service fields, by isOwnServer. Saving edits the kept settings
 * object, posts it and, on success, refetches with force; fetchData and the posting thread share
 * the fragment's monitor.
 */
package ru.ixverix.gnssme.ui.tracking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.databinding.FragmentTrackingBinding
import ru.ixverix.gnssme.databinding.RequiredViews.find
import ru.ixverix.gnssme.ui.DeviceSharedViewModel
import ru.ixverix.gnssme.ui.reportRequest
import ru.ixverix.gnssme.util.HTTPClient

/**
 * The device's tracking settings: loaded from and saved to the device at the address of its data.
 * By is_local, either the own-server view or the tracking service view shows.
 */
class TrackingFragment : Fragment() {
    /**
     * Null before onCreateView and after onDestroyView; setFormData returns early while it is
     * null.
     */
    var binding: FragmentTrackingBinding? = null

    /**
     * Outlives the view, so a recreated view is refilled from it, and the save handler edits this
     * same object before posting it.
     */
    var settings: TrackingSettings? = null
    /**
     * Set before the request is made, so later unforced calls, such as the observer firing again,
     * skip the fetch.
     */
    var fetched = false

    /**
     * Shares the fragment's monitor with the save handler, like WiFiListFragment.fetchData, and
     * like it runs off the UI thread.
     */
    @Synchronized
    fun fetchData(address: String, force: Boolean) {
        // A null context means the fragment has left its host by the time the thread runs, and
        // then no request is made.
        if ((!fetched || force) && context != null) {
            fetched = true
            val resp = HTTPClient.ClientHolder.INSTANCE.get("http://$address/trparam", TrackingSettings::class.java)
            if (reportRequest(resp, 0)) {
                // Views are touched only on the UI thread; with no activity nothing is shown, yet
                // the settings stay for the next onCreateView.
                settings = resp.data as TrackingSettings?
                activity?.runOnUiThread { setFormData(settings) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The root must be a ScrollView, as the binding's first argument casts it.
        val root = inflater.inflate(R.layout.fragment_tracking, container, false)
        val binding = FragmentTrackingBinding(
            root as ScrollView, find(root, R.id.buttonSave), find(root, R.id.menuFreq),
            find(root, R.id.menuFreqOurServer), find(root, R.id.settingsView),
            find(root, R.id.switchEnable), find(root, R.id.textBalance), find(root, R.id.textDeviceID),
            find(root, R.id.textLoading), find(root, R.id.textLogin), find(root, R.id.textPassword),
            find(root, R.id.textServerName), find(root, R.id.textServerPath),
            find(root, R.id.textServerPort), find(root, R.id.textTariff),
            find(root, R.id.textTrackingAppAddress), find(root, R.id.textValidTill),
            find(root, R.id.viewBalance), find(root, R.id.viewOurServer),
            find(root, R.id.viewOurServerParams), find(root, R.id.viewOwnServer), find(root, R.id.viewValidTill)
        )
        this.binding = binding
        binding.textLoading.visibility = View.VISIBLE
        binding.settingsView.visibility = View.GONE
        for (menu in arrayOf(binding.menuFreq, binding.menuFreqOurServer)) {
            (menu.editText as AutoCompleteTextView).setAdapter(
                ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                    resources.getStringArray(R.array.tracking_periods))
            )
        }

        val shared = ViewModelProvider(requireActivity())[DeviceSharedViewModel::class.java]
        // Fires with the current address and on each change; each non-empty one gets its own
        // thread, and fetched keeps repeats from refetching.
        shared.deviceAddress.observe(viewLifecycleOwner) { address: String? ->
            if (!address.isNullOrEmpty()) Thread { fetchData(address, false) }.start()
        }
        // When the view is recreated after a fetch, the kept settings fill it at once.
        if (settings != null) setFormData(settings)

        binding.buttonSave.setOnClickListener {
            val address = shared.deviceAddress.value
            val s = settings
            if (!address.isNullOrEmpty() && s != null) {
                s.isEnabled = binding.switchEnable.isChecked
                if (s.isOwnServer) {
                    // For name srv, port 8080 and path track this gives srv:8080/track; an empty
                    // port or path adds neither its colon nor its slash.
                    s.serverURL = text(binding.textServerName) +
                            text(binding.textServerPort).let { if (it.isEmpty()) "" else ":$it" } +
                            text(binding.textServerPath).let { if (it.isEmpty()) "" else "/$it" }
                    // A period that is not a whole number, blank included, keeps the previous
                    // value.
                    s.period = text(binding.menuFreq).toIntOrNull() ?: s.period
                } else {
                    s.token = text(binding.textDeviceID)
                    s.period = text(binding.menuFreqOurServer).toIntOrNull() ?: s.period
                }
                // The monitor keeps an observer's fetch from running between the post and the
                // forced fetch; fetchData takes the same monitor again, which the JVM allows for
                // the thread already holding it.
                Thread { synchronized(this@TrackingFragment) {
                    val resp = HTTPClient.ClientHolder.INSTANCE.post(s, "http://$address/trparam")
                    // Refetching with force shows what the device now holds.
                    if (reportRequest(resp, R.string.msg_request_tracking_sent)) fetchData(address, true)
                } }.start()
            }
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * A missing edit text counts as empty; surrounding spaces are dropped.
     */
    private fun text(layout: TextInputLayout) = layout.editText?.text?.toString()?.trim() ?: ""

    private fun setText(layout: TextInputLayout, text: String) {
        val edit = layout.editText
        // The false flag stops the menu from filtering and popping up its list when the value is
        // set.
        if (edit is AutoCompleteTextView) edit.setText(text, false) else edit?.setText(text)
    }

    /**
     * Does nothing until both the view and the settings exist.
     */
    fun setFormData(settings: TrackingSettings?) {
        val binding = binding ?: return
        if (settings == null) return
        binding.textLoading.visibility = View.GONE
        binding.settingsView.visibility = View.VISIBLE
        binding.switchEnable.isChecked = settings.isEnabled
        val own = settings.isOwnServer
        binding.viewOwnServer.visibility = if (own) View.VISIBLE else View.GONE
        binding.viewOurServer.visibility = if (own) View.GONE else View.VISIBLE
        val period = settings.period.toString()
        if (own) {
            // server URL: name[:port][/path]
            val url = settings.serverURL ?: ""
            // For srv:8080/track/x the first slash is at 8, so the host is srv:8080, the name srv,
            // the port 8080 and the path track/x; with no slash the path is empty.
            val slash = url.indexOf('/').let { if (it < 0) url.length else it }
            val host = url.substring(0, slash)
            // The last colon splits, so a:b:80 gives name a:b and port 80.
            val colon = host.lastIndexOf(':')
            setText(binding.textServerName, if (colon < 0) host else host.substring(0, colon))
            setText(binding.textServerPort, if (colon < 0) "" else host.substring(colon + 1))
            setText(binding.textServerPath, url.substring(slash).removePrefix("/"))
            setText(binding.menuFreq, period)
        } else {
            setText(binding.textDeviceID, settings.token ?: "")
            setText(binding.textLogin, settings.login ?: "")
            setText(binding.textPassword, settings.password ?: "")
            binding.textTariff.text = settings.tariff
            binding.textValidTill.text = settings.validTill
            // An expiry date that is null or empty hides the whole row.
            binding.viewValidTill.visibility = if (settings.validTill.isNullOrEmpty()) View.GONE else View.VISIBLE
            binding.textBalance.text = settings.balance.toString()
            binding.textTrackingAppAddress.text = settings.serverURL
            setText(binding.menuFreqOurServer, period)
        }
    }
}
