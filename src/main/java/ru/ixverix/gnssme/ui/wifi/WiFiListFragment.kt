/*
 * This fragment loads a device's Wi-Fi parameters over HTTP from the address published in the
 * activity-scoped DeviceSharedViewModel. It shows them as a power menu, a delay switch and a
 * reorderable list of connections, and posts the edited settings back to the device. The
 * `settings` object is the one model that everything edits: swipes, drags, delete buttons and
 * results from the edit screen all change its connections list in place, and setFormData rebuilds
 * the adapter and touch helper over it. Loading and saving run on worker threads that share the
 * fragment's monitor and move all view work to the main thread with runOnUiThread.
 */
package ru.ixverix.gnssme.ui.wifi

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

import ru.ixverix.gnssme.GNSSmeApplication
import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.databinding.FragmentWifiItemBinding
import ru.ixverix.gnssme.databinding.FragmentWifiListBinding
import ru.ixverix.gnssme.ui.DeviceSharedViewModel
import ru.ixverix.gnssme.util.HTTPClient

class WiFiListFragment : Fragment() {
    /**
     * Null between onDestroyView and the next onCreateView, so every background callback checks it
     * before touching views.
     */
    var binding: FragmentWifiListBinding? = null

    /**
     * Null until the first successful load; it lives on the fragment rather than the view, so it
     * outlasts view recreation and refills the form in onCreateView.
     */
    var settings: WiFiSettings? = null
    /**
     * Set before the request is made, so a failed first load also counts, and later non-forced
     * calls do nothing.
     */
    var fetched = false
    /**
     * The item order fixes the mapping from the dropdown to WiFiSettings.power: index 0 low, 1
     * mid, 2 high.
     */
    var pwrAdapter: ArrayAdapter<String>? = null
    var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Blocks on the network and holds the fragment's monitor, so it must be called off the main
     * thread. It fetches only when nothing has been loaded yet or when forced. On success it
     * replaces `settings` and refills the form; on failure it reports the message to the
     * application and shows an error dialog.
     */
    @Synchronized
    fun fetchData(address: String, force: Boolean) {
        // A detached fragment skips the call without setting `fetched`, so a later call can still
        // load.
        if ((!fetched || force) && context != null) {
            fetched = true
            // The HashMap class is the target type for parsing the body, which is why `data` is
            // then cast to a Map.
            val resp = HTTPClient.ClientHolder.INSTANCE.get(
                "http://$address/wlparam",
                HashMap<String, Any>().javaClass
            )
            if (resp.success) {
                val respSettings = resp.data as Map<String, Any>?
                if (respSettings != null) {
                    // The whole object is replaced, so any list edits that were not saved are
                    // dropped when a load finishes.
                    settings = WiFiSettings.fromMap(respSettings)
                    // The thread can finish after the fragment is detached, and requireActivity
                    // would throw then.
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            setFormData(settings)
                        }
                    }
                }
            } else if (context != null) {
                val app = (requireContext().applicationContext as GNSSmeApplication)
                app.sendMessage(3, resp.message)
                activity?.runOnUiThread {
                    val tv = TextView(requireActivity())
                    tv.text = resp.getErrorString(app)
                    tv.textSize = 24F
                    tv.setPadding(60, 40, 60, 40)
                    AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.dialog_title_error)
                        .setView(tv)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate with the fragment as lifecycle owner, so the listener outlasts
        // view recreation and results wait until the fragment is started.
        parentFragmentManager.setFragmentResultListener(
            "wifi_result",
            this
        ) { _, result ->
            // The edit screen's entry replaces the password of the connection with its SSID, or
            // is added as a new connection.
            val connections = settings?.connections
            if (connections != null) {
                val ssid = result.getString("ssid")
                // Example: with connections [A, B], a result for "B" updates B's password, while a
                // result for "C" appends C and the size becomes 3.
                val connection = connections.firstOrNull { it.ssid == ssid }
                    ?: WiFiSettings.Connection().also { it.setSSID(ssid); connections.add(it) }
                connection.setPassword(result.getString("password"))
                // Five connections is the limit enforced across this screen; reaching it disables
                // the add button.
                binding?.buttonAdd?.isEnabled = connections.size < 5
            }
            // The list is refreshed in full because the entry may be new or changed.
            binding?.viewItems?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = FragmentWifiListBinding.inflate(inflater, container, false)
        // The loading text stays up until setFormData swaps the two visibilities.
        binding!!.textLoading.visibility = View.VISIBLE
        binding!!.settingsView.visibility = View.GONE

        val items = arrayOf(
            getString(R.string.text_pwr_low),
            getString(R.string.text_pwr_mid),
            getString(R.string.text_pwr_high)
        )
        pwrAdapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            items
        )
        val pwrMenu = binding!!.menuPower.editText
        // The adapter is attached only to an AutoCompleteTextView; setFormData later casts the
        // field to that type.
        if (pwrMenu is AutoCompleteTextView) {
            pwrMenu.setAdapter(pwrAdapter)
        }

        // Scoped to the activity, so the address is shared with other screens of the same
        // activity.
        val shared = ViewModelProvider(requireActivity())[DeviceSharedViewModel::class.java]

        shared.deviceAddress.observe(
            viewLifecycleOwner
        ) { address: String? ->
            if (address != null && address.isNotEmpty()) {
                // Loads only once per fragment. Later address emissions are ignored because force
                // is false. The request waits for the device, so it runs off the UI thread.
                Thread { fetchData(address, false) }.start()
            }
        }
        // After the view is recreated nothing reloads, because `fetched` is already true, so the
        // form is refilled here from the kept settings.
        if (settings != null) {
            setFormData(settings)
        }
        binding!!.buttonAdd.setOnClickListener {
            val s = settings
            // A tap before the settings have loaded also shows the limit toast.
            if (s == null || s.connections!!.size >= 5) {
                Toast.makeText(context, "Достигнут лимит сетей", Toast.LENGTH_SHORT).show()
            } else {
                binding!!.viewItems.findNavController().navigate(R.id.wifi_edit_open, Bundle(), null)
            }
        }
        binding!!.buttonSave.setOnClickListener {
            val address = shared.deviceAddress.value
            if (!address.isNullOrEmpty() && binding!!.menuPower.editText != null) {
                // getPosition returns -1 for text that matches no item, such as an empty field;
                // max then turns -1 into 0, the low setting.
                val power = pwrAdapter!!.getPosition(binding!!.menuPower.editText?.text.toString())
                val s = settings
                if (s != null) {
                    s.power = max(power, 0)
                    s.startDelay = binding!!.switchDelay.isChecked
                    // Shares the monitor with fetchData, so the post cannot run during a load. Like
                    // the load, it runs off the UI thread and posts what it shows there.
                    Thread { synchronized(this@WiFiListFragment) {
                        // Rechecked inside the monitor because the fragment may have been detached
                        // while this thread waited.
                        if (settings != null && context != null) {
                            val resp = HTTPClient.ClientHolder.INSTANCE.post(
                                settings!!.toMap(),
                                "http://$address/wlparam"
                            )
                            if (resp.success) {
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        activity,
                                        R.string.msg_request_wifi_sent,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // Pulls back what the device now holds. The nested call takes the
                                // same monitor again, which JVM monitors allow for the owning
                                // thread, so it does not deadlock.
                                fetchData(address, true)
                            } else if (context != null) {
                                val app = (requireContext().applicationContext as GNSSmeApplication)
                                app.sendMessage(3, resp.message)
                                activity?.runOnUiThread {
                                    val tv = TextView(requireActivity())
                                    tv.text = resp.getErrorString(app)
                                    tv.textSize = 24F
                                    tv.setPadding(60, 40, 60, 40)
                                    AlertDialog.Builder(requireActivity())
                                        .setTitle(R.string.dialog_title_error)
                                        .setView(tv)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show()
                                }
                            }
                        }
                    } }.start()
                }
            }
        }
        // After confirmation, POSTs the body 0 to the reset path on a worker thread; the response
        // is ignored.
        binding!!.buttonReboot.setOnClickListener {
            val address = shared.deviceAddress.value
            if (!address.isNullOrEmpty() && activity != null) {
                val tv = TextView(requireActivity())
                tv.text = getString(R.string.msg_reboot_confirm)
                tv.textSize = 24F
                tv.setPadding(60, 40, 60, 40)
                AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.dialog_title_confirm)
                    .setView(tv)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        Thread {
                            HTTPClient.ClientHolder.INSTANCE.post(
                                0,
                                "http://$address/reset"
                            )
                        }.start()
                    }.show()
            }
        }

        binding!!.powerInfoIcon.setOnClickListener {
            showInfoDialog(
                getString(R.string.wifi_power_info_title),
                getString(R.string.wifi_power_info_description)
            )
        }

        binding!!.delayInfoIcon.setOnClickListener {
            showInfoDialog(
                getString(R.string.wifi_delay_info_title),
                getString(R.string.wifi_delay_info_description)
            )
        }

        return binding!!.root
    }

    /**
     * Builds a dialog whose custom title is a row of a tinted info icon and bold text, with the
     * description as its body.
     */
    fun showInfoDialog(title: String, description: String) {
        if (isAdded && activity != null) {
            val titleLayout = LinearLayout(requireActivity())
            titleLayout.orientation = LinearLayout.HORIZONTAL
            titleLayout.gravity = Gravity.CENTER_VERTICAL
            titleLayout.setPadding(40, 40, 40, 20)

            val icon = ImageView(requireActivity())
            icon.setImageResource(R.drawable.icon_info)
            val color = if (isAdded && activity != null) {
                val typedArray = requireActivity().theme.obtainStyledAttributes(
                    intArrayOf(R.attr.colorSecondary)
                )
                // Red is used when the theme does not define colorSecondary.
                val themeColor = typedArray.getColor(0, Color.RED)
                // TypedArray must be recycled after use.
                typedArray.recycle()
                themeColor
            } else {
                Color.RED // Значение по умолчанию
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            // Устанавливаем размеры: 48dp x 48dp
            val sizeInPx = (48 * resources.displayMetrics.density).toInt()
            val layoutParams = LinearLayout.LayoutParams(sizeInPx, sizeInPx)
            layoutParams.setMargins(0, 0, 30, 0)
            icon.layoutParams = layoutParams

            // Создание заголовка
            val titleTextView = TextView(requireActivity())
            titleTextView.text = title
            titleTextView.textSize = 26f
            titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)

            // Добавление иконки и текста в локляйаут заголовка
            titleLayout.addView(icon)
            titleLayout.addView(titleTextView)

            // Устанавливаем детальное описание в тело диалога
            val infoTextView = TextView(requireActivity())
            infoTextView.text = description
            infoTextView.setPadding(60, 30, 60, 40)
            infoTextView.textSize = 24F

            // Создаем AlertDialog
            AlertDialog.Builder(requireActivity())
                .setCustomTitle(titleLayout)
                .setView(infoTextView)
                .setPositiveButton("Понятно") { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view reference is dropped; `settings` and `fetched` survive until the fragment
        // itself is destroyed.
        binding = null
    }

    /**
     * Does nothing without a view, settings or context. Each call makes a new layout manager,
     * adapter and touch helper, so calling it again after a reload is safe for the list.
     */
    fun setFormData(settings: WiFiSettings?) {
        if (binding != null && settings != null && context != null) {
            binding!!.textLoading.visibility = View.GONE
            binding!!.settingsView.visibility = View.VISIBLE
            binding!!.switchDelay.isChecked = settings.startDelay
            // A power value outside the menu's range leaves the menu text unchanged.
            if (binding!!.menuPower.editText != null && settings.power >=0 && settings.power < pwrAdapter!!.count) {
                (binding!!.menuPower.editText as AutoCompleteTextView).setText(pwrAdapter!!.getItem(settings.power), false)
            }
            binding!!.viewItems.isNestedScrollingEnabled = false
            // This layout manager never scrolls the list itself.
            binding!!.viewItems.layoutManager = object : LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            ) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            val wiFiViewAdapter = WiFiViewAdapter()
            binding!!.viewItems.adapter = wiFiViewAdapter
            binding!!.buttonAdd.isEnabled = settings.connections!!.size < 5

            // Привязываем helper
            val itemTouchHelper = ItemTouchHelper(object: ItemTouchHelper.Callback() {
                private var originalBackground: Drawable? = null
                private val dragColor = Color.argb(50, 150, 150, 150)  // Полупрозрачный
                override fun getMovementFlags(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // Rows can be dragged up and down and swiped only toward the end edge.
                    return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                        ItemTouchHelper.END)
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    var i = viewHolder.absoluteAdapterPosition
                    // A swipe deletes only while more than one connection remains.
                    if (direction == ItemTouchHelper.END && i >=0 && settings.connections!!.size > 1) {
                        settings.connections!!.removeAt(i)
                        binding!!.viewItems.adapter!!.notifyItemRemoved(i)
                        // Rebinds the rows that follow so the divider rule is applied again.
                        // Example: with 4 rows, removing index 1 leaves 3, so indices 1 and 2 are
                        // rebound and the new last row loses its divider.
                        binding!!.viewItems.adapter!!.notifyItemRangeChanged(i, settings.connections!!.size - i)
                        // Enable add button when item count falls below 5
                        binding!!.buttonAdd.isEnabled = settings.connections?.size?.let { it < 5 } == true
                    } else if (i >= 0) {
                        // A refused swipe rebinds the row, which brings it back into view.
                        binding!!.viewItems.adapter!!.notifyItemChanged(i)
                    }
                }

                override fun onMove(
                    recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
                ): Boolean {
                    val recIndex = viewHolder.absoluteAdapterPosition
                    val targetPosition = target.absoluteAdapterPosition

                    // Moves by removing and then inserting. Example: [A, B, C] moved from 0 to 2
                    // becomes [B, C] after removal and [B, C, A] after insertion.
                    if (recIndex < settings.connections!!.size && recIndex >= 0 && targetPosition < settings.connections!!.size && targetPosition >=0) {
                        val rec = settings.connections!!.removeAt(recIndex)
                        settings.connections!!.add(targetPosition, rec)
                        binding!!.viewItems.adapter!!.notifyItemMoved(recIndex, targetPosition)
                        return true
                    }

                    return false
                }

                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    // The translations are reset so a row reused after a drag or swipe is not left
                    // offset.
                    viewHolder.itemView.translationY = 0F
                    viewHolder.itemView.translationX = 0F
                    if (originalBackground != null) {
                        viewHolder.itemView.background = originalBackground
                    }
                }

                override fun isLongPressDragEnabled(): Boolean {
                    return true
                }

                override fun isItemViewSwipeEnabled(): Boolean {
                    return true
                }

                override fun getAnimationDuration(
                    recyclerView: RecyclerView, animationType: Int, animateDx: Float, animateDy: Float
                ): Long {
                    // A cancelled swipe slides back in 500 ms; every other animation keeps the
                    // default duration.
                    return if (animationType == ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL) {
                        500
                    } else super.getAnimationDuration(
                        recyclerView, animationType, animateDx, animateDy
                    )
                }
            })
            // The helper of an earlier fill is detached, so the list keeps only one.
            this.itemTouchHelper?.attachToRecyclerView(null)
            this.itemTouchHelper = itemTouchHelper
            itemTouchHelper.attachToRecyclerView(binding!!.viewItems)
        }
    }

    /**
     * Holds the views of one row, inflated from the item binding.
     */
    private class ViewHolder(
        parent: LinearLayout, val ssid: TextView, val del: ImageButton, val bottomDivider: View
    ) : RecyclerView.ViewHolder(parent)

    /**
     * An inner class, so it reads the fragment's current `settings` and `binding` each time it
     * binds.
     */
    private inner class WiFiViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = FragmentWifiItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(
                binding.root,
                binding.textSSID,
                binding.buttonDelete,
                binding.bottomDivider
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            if (settings != null) {
                val connection = settings!!.connections!![position]
                val ssid = connection.ssid
                // The SSID is stored in the row's tag.
                holder.itemView.tag = ssid
                holder.ssid.text = connection.ssid
                holder.del.setOnClickListener {
                    // The position is read at the tap, since a drag moves rows without rebinding
                    // them. -1 means the row is no longer bound.
                    val position = holder.absoluteAdapterPosition
                    if (position < 0) return@setOnClickListener
                    settings!!.connections!!.removeAt(position)
                    binding!!.viewItems.adapter!!.notifyItemRemoved(position)
                    binding!!.viewItems.adapter!!.notifyItemRangeChanged(position, settings!!.connections!!.size - position)
                    // Enable add button when item count falls below 5
                    binding!!.buttonAdd.isEnabled = settings!!.connections?.size?.let { it < 5 } == true
                }
                // Passes the connection object itself to the edit screen through
                // WiFiEditFragment.editItem.
                holder.itemView.setOnClickListener {
                    it.findNavController().navigate(R.id.wifi_edit_open, Bundle(), null)
                    WiFiEditFragment.editItem = connection
                }
                val endPosition = itemCount - 1
                // Only the last row hides its divider, which is why removals also rebind the rows
                // after them.
                if (position == endPosition) {
                    holder.bottomDivider.visibility = View.GONE
                } else {
                    holder.bottomDivider.visibility = View.VISIBLE
                }
            }
        }

        override fun getItemCount(): Int {
            // Shows zero rows until the settings are loaded.
            return if (settings?.connections != null) {
                settings!!.connections!!.size
            } else {
                0
            }
        }
    }
}
