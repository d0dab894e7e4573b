/*
 * Shows a satellite sky view, a per-satellite signal chart and fix-quality figures, all fed by a
 * view model shared across the activity. onCreateView looks up every child view by hand, builds
 * the binding, then subscribes to four live values. The satellite list and compass angle push data
 * into the two custom views and then go through refreshViews, which redraws them at most about
 * once a second and otherwise posts a delayed retry. HDOP and DRMS only set text. Info icons and a
 * tap on the signal chart open explanatory dialogs. The binding is nulled in onDestroyView, and
 * every callback checks it, and that the fragment is attached, before touching views.
 */
package ru.ixverix.gnssme.ui.satellites

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings

import java.text.DecimalFormat

import kotlin.math.abs

import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.databinding.FragmentSatellitesBinding

class SatellitesFragment: Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; each observer, click handler and
     * refreshViews reads it into a local once and returns early while it is null.
     */
    var binding: FragmentSatellitesBinding? = null
    /**
     * Lock held while intFormat writes the three count and SNR texts, since DecimalFormat
     * instances are not thread-safe.
     */
    val fmtSync = Object()
    /**
     * Has no fraction digits, so values are rounded to whole numbers with DecimalFormat's default
     * half-even rounding: 31.67 shows as 32 and 2.5 as 2.
     */
    val intFormat = DecimalFormat("#")
    /**
     * Allows up to two fraction digits and drops trailing zeros: 1.234 shows as 1.23 and 2.0 as 2;
     * used for HDOP and DRMS.
     */
    val shortFloatFormat = DecimalFormat("#.##")

    /**
     * Resolves a colour attribute against the activity theme, falling back to red when the
     * fragment is detached, the lookup throws, or the attribute holds no colour.
     */
    fun getColorFromTheme(attr: Int): Int {
        return try {
            if (isAdded && activity != null) {
                val typedArray = requireActivity().theme.obtainStyledAttributes(intArrayOf(attr))
                val color = typedArray.getColor(0, Color.RED)
                // The styled-attribute array is recycled once its colour has been read, since
                // TypedArray instances are pooled.
                typedArray.recycle()
                color
            } else {
                Color.RED
            }
        } catch (e: Exception) {
            Color.RED
        }
    }

    /**
     * Names the absent view by its resource name, so a layout mismatch fails with a readable
     * message.
     */
    private fun missingView(root: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false, so the view is returned for the fragment manager to attach to the
        // container.
        val root: View = inflater.inflate(R.layout.fragment_satellites, container, false)

        // Все view обязательны: при отсутствии любой из них выбрасывается исключение с именем ресурса
        val compassView = ViewBindings.findChildViewById<SatellitesCompassView>(root, R.id.compassView)
            ?: throw missingView(root, R.id.compassView)
        val snrView = ViewBindings.findChildViewById<SatellitesSNRView>(root, R.id.snrView)
            ?: throw missingView(root, R.id.snrView)
        val textAvgSnr = ViewBindings.findChildViewById<TextView>(root, R.id.textAvgSNR)
            ?: throw missingView(root, R.id.textAvgSNR)
        val textDrms = ViewBindings.findChildViewById<TextView>(root, R.id.textDRMS)
            ?: throw missingView(root, R.id.textDRMS)
        val drmsInfoIcon = ViewBindings.findChildViewById<ImageView>(root, R.id.textDrmsInfoSatellites)
            ?: throw missingView(root, R.id.textDrmsInfoSatellites)
        val textHdop = ViewBindings.findChildViewById<TextView>(root, R.id.textHDOP)
            ?: throw missingView(root, R.id.textHDOP)
        val hdopInfoIcon = ViewBindings.findChildViewById<ImageView>(root, R.id.textHdopInfoSatellites)
            ?: throw missingView(root, R.id.textHdopInfoSatellites)
        val textSatellitesActive = ViewBindings.findChildViewById<TextView>(root, R.id.textSatellitesActive)
            ?: throw missingView(root, R.id.textSatellitesActive)
        val textSatellitesCount = ViewBindings.findChildViewById<TextView>(root, R.id.textSatellitesCount)
            ?: throw missingView(root, R.id.textSatellitesCount)
        val snrInfoIcon = ViewBindings.findChildViewById<ImageView>(root, R.id.textSnrInfoSatellites)
            ?: throw missingView(root, R.id.textSnrInfoSatellites)

        // Each view's field is set by its argument position.
        val binding = FragmentSatellitesBinding(
            root, compassView, snrView, textAvgSnr, textDrms, drmsInfoIcon,
            textHdop, hdopInfoIcon, textSatellitesActive, textSatellitesCount, snrInfoIcon
        )
        // Stored on the fragment so observers, click handlers and refreshViews can reach the
        // views; the local shadows it for the rest of this method.
        this.binding = binding

        // Scoped to the activity, so the instance and its last values outlive this view and are
        // shared with anything else that asks the activity for it.
        val viewModel = ViewModelProvider(requireActivity())[SatellitesViewModel::class.java]

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and a
        // fresh one is added each time the view is recreated.
        viewModel.satellites.observe(viewLifecycleOwner) {
            val binding = this@SatellitesFragment.binding
            // Updates arriving while detached or after the binding was cleared are dropped, not
            // queued.
            if (!isAdded || activity == null || binding == null) {
                Log.d("SatellitesFragment", "Fragment not added or binding null, skipping update")
                return@observe
            }
            
            try {
                // Sorts a copy rather than the observed list itself. Both views get the same
                // order, by system and then id, as the SNR view draws one label per system run.
                val list = ArrayList(it)
                list.sortWith(compareBy({ it.system.ordinal }, { it.id }))
                binding.compassView.setSatellites(list)
                binding.snrView.setSatellites(list)
                // Counts satellites used in the fix and averages signal-to-noise over all
                // satellites in view, used or not. With SNRs 30, 25 and 40 the sum is 95, the
                // average 31.67 and the shown text 32.
                var usedInFix = 0
                var avgSnrInView = 0f
                // Skipping the loop for an empty list avoids dividing by zero, so an empty sky
                // shows 0 active, 0 total and an average of 0.
                if (list.isNotEmpty()) {
                    for (satellite in list) {
                        if (satellite.usedInFix) usedInFix++
                        avgSnrInView += satellite.signalNoiseRatio
                    }
                    avgSnrInView /= list.size
                }
                synchronized(fmtSync) {
                    binding.textSatellitesActive.text = intFormat.format(usedInFix)
                    binding.textSatellitesCount.text = intFormat.format(list.size)
                    binding.textAvgSNR.text = intFormat.format(avgSnrInView)
                }
                // The views were given new data above; refreshViews decides whether they redraw
                // now or after a delay.
                refreshViews()
            } catch (e: Exception) {
                Log.e("SatellitesFragment", "Error updating satellites", e)
            }
        }

        viewModel.angle.observe(viewLifecycleOwner) {
            val binding = this@SatellitesFragment.binding
            if (!isAdded || activity == null || binding == null) return@observe
            
            try {
                // A compass orientation change also goes through the throttled refresh rather than
                // invalidating directly.
                binding.compassView.setOrientation(it)
                refreshViews()
            } catch (e: Exception) {
                Log.e("SatellitesFragment", "Error updating angle", e)
            }
        }

        viewModel.hdop.observe(viewLifecycleOwner) {
            val binding = this@SatellitesFragment.binding
            if (!isAdded || activity == null || binding == null) return@observe
            
            try {
                // HDOP and DRMS only set text, so they are written immediately, outside the
                // refresh throttle and the format lock.
                binding.textHDOP.text = shortFloatFormat.format(it)
            } catch (e: Exception) {
                Log.e("SatellitesFragment", "Error updating HDOP", e)
            }
        }

        viewModel.drms.observe(viewLifecycleOwner) {
            val binding = this@SatellitesFragment.binding
            if (!isAdded || activity == null || binding == null) return@observe
            
            try {
                binding.textDRMS.text = shortFloatFormat.format(it)
            } catch (e: Exception) {
                Log.e("SatellitesFragment", "Error updating DRMS", e)
            }
        }

        // Настройка информационных пиктограмм
        binding.textHdopInfoSatellites.setOnClickListener { 
            // Each click handler checks attachment again, because getString and the dialog need
            // the activity.
            if (isAdded && activity != null) {
                showInfoDialog(getString(R.string.hdop_info_title), getString(R.string.hdop_info_description))
            }
        }
        
        binding.textDrmsInfoSatellites.setOnClickListener { 
            if (isAdded && activity != null) {
                showInfoDialog(getString(R.string.drms_info_title), getString(R.string.drms_info_description))
            }
        }

        binding.textSnrInfoSatellites.setOnClickListener { 
            if (isAdded && activity != null) {
                showInfoDialog(getString(R.string.snr_info_title), getString(R.string.snr_info_description))
            }
        }

        // Настройка диалога с легендой спутников
        binding.snrView.isClickable = true
        binding.snrView.isFocusable = true
        // Tapping the chart opens a legend that highlights the first occurrence of each of the two
        // status words in the legend string; a word absent from the string is left unstyled.
        binding.snrView.setOnClickListener {
            if (!isAdded || activity == null) return@setOnClickListener
            
            try {
                // Создаем SpannableString с выделением цветом и жирным шрифтом
                val fullText = getString(R.string.satellites_legend_description)
                val spannableText = SpannableString(fullText)
                
                // Найдем позиции слов "Активный" и "Неактивный"
                val activeIndex = fullText.indexOf("Активный")
                // indexOf is case-sensitive, so the capitalised word searched first is not found
                // inside this longer word.
                val inactiveIndex = fullText.indexOf("Неактивный")
                
                // Получаем цвет из темы программно
                val primaryColor = getColorFromTheme(R.attr.colorPrimary)
                
                // Создаем полупрозрачный вариант цвета primary
                val lightPrimaryColor = Color.argb(
                    128, // 50% прозрачность
                    Color.red(primaryColor),
                    Color.green(primaryColor),
                    Color.blue(primaryColor)
                )
                
                // Выделяем "Активный" цветом и жирным
                if (activeIndex != -1) {
                    // Colour and bold are two separate spans over the same range;
                    // exclusive-exclusive keeps text inserted at either edge outside them.
                    spannableText.setSpan(
                        ForegroundColorSpan(primaryColor),
                        activeIndex,
                        activeIndex + "Активный".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        activeIndex,
                        activeIndex + "Активный".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                
                // Выделяем "Неактивный" жирным и полупрозрачным цветом
                if (inactiveIndex != -1) {
                    // Alpha 128 of 255 keeps the primary hue at about half opacity.
                    spannableText.setSpan(
                        ForegroundColorSpan(lightPrimaryColor),
                        inactiveIndex,
                        inactiveIndex + "Неактивный".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        inactiveIndex,
                        inactiveIndex + "Неактивный".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                
                // Заголовок с иконкой
                val headerLayout = LinearLayout(requireActivity()).apply {
                    // Header row: an icon tinted with colorSecondary, then a bold title. The
                    // paddings and the icon margin are in raw pixels, while the icon size is
                    // scaled by display density.
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(40, 40, 40, 20)
                }
                
                val iconView = ImageView(requireActivity()).apply {
                    setImageResource(R.drawable.icon_info)
                    setColorFilter(
                        getColorFromTheme(R.attr.colorSecondary),
                        android.graphics.PorterDuff.Mode.SRC_IN
                    )
                    // Converts 48dp to pixels: at a density of 2.0 the icon is 96 by 96 pixels.
                    val size = (48 * resources.displayMetrics.density).toInt()
                    layoutParams = LinearLayout.LayoutParams(size, size).apply {
                        rightMargin = 30
                    }
                }
                
                val titleView = TextView(requireActivity()).apply {
                    text = getString(R.string.satellites_legend_title)
                    textSize = 26f
                    setTypeface(typeface, Typeface.BOLD)
                }
                
                headerLayout.addView(iconView)
                headerLayout.addView(titleView)
                
                // Создаем основной текст диалога
                val messageTextView = TextView(requireActivity()).apply {
                    text = spannableText
                    setPadding(60, 30, 60, 40)
                    textSize = 24f
                }
                
                // The dialog is created without being shown, so the show listener can be attached
                // before it appears.
                val dialog = AlertDialog.Builder(requireActivity())
                    .setCustomTitle(headerLayout)
                    .setView(messageTextView)
                    .setPositiveButton("ПОНЯТНО") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .create()
                
                // Устанавливаем цвет кнопки "ПОНЯТНО" как colorPrimary и стилизуем окно
                dialog.setOnShowListener {
                    try {
                        // getButton returns the button only after the dialog is shown, which is
                        // why this styling runs in the show listener.
                        val positiveButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                        positiveButton.setTextColor(getColorFromTheme(R.attr.colorPrimary))
                        
                        // Скругленный фон окна диалога
                        dialog.window?.decorView?.let { decorView ->
                            val radius = 8f * resources.displayMetrics.density
                            // Системный цвет фона
                            val backgroundColor = getColorFromTheme(android.R.attr.colorBackground)
                            
                            // Replaces the window background with a rounded rectangle in the theme
                            // background colour; at a density of 2.0 the corner radius is 16
                            // pixels.
                            val gd = GradientDrawable().apply {
                                cornerRadius = radius
                                setColor(backgroundColor)
                            }
                            decorView.background = gd
                            
                            // Ищем контейнер с кнопками (ButtonBarLayout)
                            fun findButtonBarLayout(view: View?): View? {
                                // Depth-first search that returns the first view whose class
                                // simple name matches, so the match ignores the package.
                                if (view == null) return null
                                if (view::class.java.simpleName == "ButtonBarLayout") return view
                                if (view is ViewGroup) {
                                    for (i in 0 until view.childCount) {
                                        val result = findButtonBarLayout(view.getChildAt(i))
                                        if (result != null) return result
                                    }
                                }
                                return null
                            }

                            val buttonBar = findButtonBarLayout(decorView)
                            // Clearing its background lets the rounded window background show
                            // behind the buttons; if no such view is found, nothing changes.
                            buttonBar?.setBackgroundColor(Color.TRANSPARENT)
                        }
                    } catch (_: Exception) {
                        // Игнорируем ошибки стилизации
                    }
                }
                
                dialog.show()
            } catch (e: Exception) {
                Log.e("SatellitesFragment", "Error showing satellites legend", e)
            }
        }

        return root
    }

    /**
     * After this, a pending refreshLater or a late observer callback finds the binding null and
     * returns without touching views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Очищаем binding при уничтожении view
        binding = null
    }

    /**
     * Synchronized on the fragment, so one caller's time check and its write of updated are not
     * interleaved with another's.
     */
    @Synchronized
    fun refreshViews() {
        val binding = binding
        if (!isAdded || activity == null || binding == null) return
        
        try {
            val currentTime = System.currentTimeMillis()
            // abs also treats a clock step backwards of more than a second as elapsed, and updated
            // starts at 0, so the first call always redraws. Example: after a pass at t=0, calls
            // at 400 and 900 each repost the retry, leaving one due at 1900; then 1900 minus 0
            // exceeds 1000 and the pass runs.
            if (abs(currentTime - updated) > 1000) {
                binding.compassView.run {
                    // Inside run, updated resolves to the view's own member, not this fragment's
                    // Long; getAndSet(false) reads and clears that flag, so a view is redrawn only
                    // if it was marked since its last redraw.
                    if (updated.getAndSet(false)) invalidate()
                }
                binding.snrView.run {
                    if (updated.getAndSet(false)) invalidate()
                }
                // Reset only when a pass ran. A call within the window leaves the view flags set
                // for a later call, which is posted in case no new data comes.
                updated = currentTime
            } else {
                // Removing before posting keeps at most one retry queued on the root view.
                binding.root.removeCallbacks(refreshLater)
                binding.root.postDelayed(refreshLater, 1000)
            }
        } catch (e: Exception) {
            Log.e("SatellitesFragment", "Error refreshing views", e)
        }
    }

    /**
     * Time in milliseconds of the last redraw pass, written only by refreshViews.
     */
    var updated = 0L

    /**
     * Created once with the fragment, so removeCallbacks can find and drop this same instance
     * before it is posted again.
     */
    private val refreshLater = Runnable { refreshViews() }

    /**
     * Builds a dialog with the same icon-and-title header as the legend but a plain description,
     * without the legend's button colour or rounded background.
     */
    fun showInfoDialog(title: String, description: String) {
        if (!isAdded || activity == null) return
        
        try {
            // Заголовок с иконкой
            val headerLayout = LinearLayout(requireActivity()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(40, 40, 40, 20)
            }
            
            val iconView = ImageView(requireActivity()).apply {
                setImageResource(R.drawable.icon_info)
                setColorFilter(
                    getColorFromTheme(R.attr.colorSecondary),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
                val size = (48 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    rightMargin = 30
                }
            }
            
            val titleView = TextView(requireActivity()).apply {
                text = title
                textSize = 26f
                setTypeface(typeface, Typeface.BOLD)
            }
            
            headerLayout.addView(iconView)
            headerLayout.addView(titleView)
            
            // Создаем основной текст диалога
            val messageTextView = TextView(requireActivity()).apply {
                text = description
                setPadding(60, 30, 60, 40)
                textSize = 24f
            }
            
            // show() creates and displays the dialog in one call; the dialog is not kept, and its
            // only button dismisses it.
            AlertDialog.Builder(requireActivity())
                .setCustomTitle(headerLayout)
                .setView(messageTextView)
                .setPositiveButton("ПОНЯТНО") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } catch (e: Exception) {
            Log.e("SatellitesFragment", "Error showing info dialog", e)
        }
    }
}
