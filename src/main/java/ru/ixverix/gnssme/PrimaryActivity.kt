/*
 * Hosts the app's single screen: it picks a theme before inflating, then builds the navigation
 * graph with a start screen chosen from preferences. onCreate registers callbacks with the
 * application object under integer codes; these push NMEA data, connection state, logs, errors and
 * update notices into activity-scoped view models, and onDestroy clears every one. The permission
 * result sets off one-time warnings about disabled location, power saving and battery
 * optimization, with settings shortcuts chosen per manufacturer. Theme changes store the choice in
 * two preference files, set a flag, and recreate the activity so it reopens on the settings
 * screen.
 */
package ru.ixverix.gnssme

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import android.preference.PreferenceManager

import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.Arrays
import java.util.HashSet
import java.util.Locale

import ru.ixverix.gnssme.constants.MessageType
import ru.ixverix.gnssme.databinding.ActivityPrimaryBinding
import ru.ixverix.gnssme.nmea.Info
import ru.ixverix.gnssme.nmea.Location
import ru.ixverix.gnssme.nmea.Message
import ru.ixverix.gnssme.nmea.Satellites
import ru.ixverix.gnssme.ui.DeviceSharedViewModel
import ru.ixverix.gnssme.ui.device.DeviceViewModel
import ru.ixverix.gnssme.ui.logs.LogsViewModel
import ru.ixverix.gnssme.ui.satellites.SatellitesViewModel
import ru.ixverix.gnssme.util.PermissionManager
import ru.ixverix.gnssme.util.Updater

class PrimaryActivity : AppCompatActivity() {

    lateinit var binding: ActivityPrimaryBinding
    /**
     * Set in onCreate from whichever navigation view the layout provides; when both exist, the
     * bottom-navigation configuration replaces the drawer one. onSupportNavigateUp reads it.
     */
    lateinit var mAppBarConfiguration: AppBarConfiguration
    lateinit var navController: NavHostController

    /**
     * Theme selection runs before super.onCreate and setContentView so that the inflated views
     * take the chosen style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Values in app_theme_prefs win over the settings store; the color scheme defaults to
        // "red" when nothing is saved.
        val themePrefs = getSharedPreferences("app_theme_prefs", MODE_PRIVATE)
        val savedTheme = themePrefs.getString("current_theme", null)
        val savedColorScheme = themePrefs.getString("current_color_scheme", "red")

        if (savedTheme != null) {
            setThemeBasedOnValue(savedTheme, savedColorScheme)
        } else {
            // Fallback when no theme was ever applied: the settings screen's "theme" and
            // "color_scheme" keys, defaulting to following the system.
            val prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE)
            val mode = prefs.getString("theme", "MODE_NIGHT_FOLLOW_SYSTEM")
            val colorScheme = prefs.getString("color_scheme", "red")
            setThemeBasedOnValue(mode, colorScheme)
        }

        super.onCreate(savedInstanceState)
        binding = ActivityPrimaryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.appBarPrimary.toolbar)
        navController = (supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_primary) as NavHostFragment).navController as NavHostController

        // Set by applyNewThemeImmediately just before recreate(), so the rebuilt activity opens on
        // settings instead of the usual start screen.
        val shouldRestoreSettings = getSharedPreferences("app_theme_prefs", MODE_PRIVATE)
            .getBoolean("should_restore_settings", false)

        val startDestination = if (shouldRestoreSettings) {
            R.id.nav_settings
        } else {
            val prefs = applicationContext.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(this.applicationContext),
                Context.MODE_PRIVATE
            )
            // The saved id is looked up by position in settings_default_fragment_ids and that
            // position indexes FRAGMENTS. For example, matching the second entry gives index 1,
            // which is nav_satellites. An empty or unknown value gives -1, which falls back to
            // nav_device.
            val defId = prefs.getString("default_fragment", "")
            val ids = resources.getStringArray(R.array.settings_default_fragment_ids)
            val index = ids.indexOf(defId)
            if (index >= 0) FRAGMENTS[index] else FRAGMENTS[0]
        }

        val navInflater = navController.navInflater
        val navGraph = navInflater.inflate(R.xml.mobile_navigation)
        // The start destination must be on the graph before setGraph, because the controller
        // navigates to it at that point.
        navGraph.setStartDestination(startDestination)
        navController.setGraph(navGraph, null)

        // Cleared once used, so the next normal launch goes back to default_fragment.
        if (shouldRestoreSettings) {
            getSharedPreferences("app_theme_prefs", MODE_PRIVATE).edit()
                .remove("should_restore_settings")
                .apply()
        }

        // The drawer exists only in some layouts. The seven destinations listed are top-level, so
        // on them the toolbar shows the drawer toggle rather than an up arrow.
        val navView = binding.navView
        if (navView != null) {
            mAppBarConfiguration = AppBarConfiguration.Builder(
                R.id.nav_device, R.id.nav_satellites, R.id.nav_logs,
                R.id.nav_tracking,
                R.id.nav_wifi,
                R.id.nav_settings, R.id.nav_info
            )
                .setOpenableLayout(binding.drawerLayout)
                .build()
            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration)
            NavigationUI.setupWithNavController(navView, navController)
        }

        val bottomNavView = binding.appBarPrimary.contentPrimary.bottomNavView
        // Bottom-navigation layouts treat only device, satellites and logs as top-level. The set
        // is built by hand from the int array for the Builder overload that takes a Set.
        if (bottomNavView != null) {
            val topLevelDestinations = intArrayOf(R.id.nav_device,
                R.id.nav_satellites, R.id.nav_logs
            )
            val destinations = HashSet<Int>()
            for (destination in topLevelDestinations) {
                destinations.add(destination)
            }
            mAppBarConfiguration = AppBarConfiguration.Builder(destinations).build()

            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration)
            NavigationUI.setupWithNavController(bottomNavView, navController)
        }

        // Handlers are keyed by message code: 0 NMEA data, 1 service state, 2 disconnect, 3 log
        // line, 4 update, 255 error. onDestroy registers null for each of these codes.
        val app = applicationContext as GNSSmeApplication

        // 255: error reports
        app.registerMessageHandler(255) { o ->
            val error = o as MessageType.Error
            // Reason 1 offers a shortcut to developer settings. Reasons 2 and 3 show fixed
            // strings, and any other reason shows the error's own message.
            when (error.reason) {
                1 ->
                    showAlert(
                        app.getString(R.string.err_provider),
                        PermissionManager.makeSystemIntent(this, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    )

                2 ->
                    showAlert(app.getString(R.string.err_udp_ping), null)

                3 ->
                    showAlert(app.getString(R.string.err_udp_server), null)

                else ->
                    showAlert(error.message, null)
            }
        }

        // 4: update available
        app.registerMessageHandler(4) { o ->
            if (o is Updater.Response) {
                // Only an Updater.Response payload opens the update screen; other payloads under
                // code 4 are ignored.
                startActivity(Updater.createUpdateIntent(app, o))
            }
        }


        // Providers scoped to this activity keep the same model instances across recreate(), so
        // logs and readings survive a theme change.
        val models = ViewModelProvider(this)
        val deviceModel = models[DeviceViewModel::class.java]
        val logsModel = models[LogsViewModel::class.java]
        val satellitesModel = models[SatellitesViewModel::class.java]
        val sharedModel = models[DeviceSharedViewModel::class.java]
        val connectionModel = models[ConnectionStatusViewModel::class.java]

        // Seeds the switch state from the manager's current flag, because a code-1 message arrives
        // only on the next start or stop.
        deviceModel.serviceStatus.value = app.nmeaServiceManager.started.get()

        // 1: service started (true) or stopped (false)
        app.registerMessageHandler(1) { o -> deviceModel.serviceStatus.value = o as Boolean }

        // 3: a log line
        app.registerMessageHandler(3) { o ->
            logsModel.lines.add(o as String)
            // The same list is set again so that observers are notified after each line is
            // appended.
            logsModel.log.value = logsModel.lines
        }


        // 0: NMEA data
        app.registerMessageHandler(0) { o ->
            if (connectionModel.status.value == null || !(connectionModel.status.value)!!) connectionModel.status.postValue(
                true
            )
            // Each message's source is posted as the device address, separately from the subtype
            // dispatch below.
            if (o is Message) {
                sharedModel.deviceAddress.postValue(o.source)
            }
            if (o is Location) {
                deviceModel.updateLocation(o)
                satellitesModel.updateLocation(o)
            } else if (o is Satellites) {
                // A satellites message with an empty list is dropped, so the models keep the last
                // non-empty list.
                if (!o.satellites.isEmpty()) {
                    deviceModel.updateSatellites(o)
                    satellitesModel.updateSatellites(o)
                }
            } else if (o is Info) {
                deviceModel.updateInfo(o)
            }
        }
        // 2: disconnected
        app.registerMessageHandler(2) {
            // On disconnect the tracking and Wi-Fi items are hidden and passing null clears the
            // satellite screen's location and list.
            connectionModel.status.postValue(false)
            deviceModel.resetConnectionStatus()
            satellitesModel.updateLocation(null)
            satellitesModel.updateSatellites(null)
        }

        // Status starts with no value, so this observer first runs on the first NMEA or disconnect
        // message. Until then the two items keep the visibility set in the menu resource.
        connectionModel.status.observe(this
        ) { isConnected: Boolean ->
            binding.navView?.let { navView ->
                val menu = navView.menu
                menu.findItem(R.id.nav_tracking)?.isVisible = isConnected
                menu.findItem(R.id.nav_wifi)?.isVisible = isConnected
            }
        }

        if (binding.appBarPrimary.textStatus != null) {
            deviceModel.status.observe(this
            ) { code: Int? ->
                val resText = DeviceSharedViewModel.getStatusResourceString(code!!)
                // A resource id of 0 means the code has no text, and the previous status text
                // stays on screen.
                if (resText != 0) binding.appBarPrimary.textStatus?.setText(resText)
            }
        }

        // Request code 1 is not checked in onRequestPermissionsResult, which matches the
        // permission array instead. With the permissions already granted, a launch (not a
        // recreate) starts the service when auto_start is set, as the permission answer does.
        if (!PermissionManager.haveAllPermissions(applicationContext)) requestPermissions(
            PermissionManager.getRequiredPermissions(),
            1
        ) else if (savedInstanceState == null && getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE)
                .getBoolean("auto_start", false)) app.nmeaServiceManager.startService()
    }

    /**
     * Dropping the handlers stops the application from calling lambdas that hold this destroyed
     * activity and its view models; recreate() registers them again in the new onCreate.
     */
    override fun onDestroy() {
        val app = applicationContext as GNSSmeApplication
        app.registerMessageHandler(1, null)
        app.registerMessageHandler(3, null)
        app.registerMessageHandler(0, null)
        app.registerMessageHandler(2, null)
        app.registerMessageHandler(255, null)
        app.registerMessageHandler(4, null)
        super.onDestroy()
    }

    /**
     * Null until the first NMEA message (true) or disconnect (false).
     */
    class ConnectionStatusViewModel : ViewModel() {
        val status = MutableLiveData<Boolean>()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        // The overflow menu is inflated only when there is no drawer, so that tracking, Wi-Fi,
        // settings and info can be reached from the toolbar.
        if (findViewById<View?>(R.id.nav_view) == null) menuInflater.inflate(
            R.menu.overflow,
            menu
        )
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            // These ids navigate directly; the call still returns super's result, which does not
            // affect the navigation.
            R.id.nav_tracking,
            R.id.nav_wifi,
            R.id.nav_settings,
            R.id.nav_info ->                 // handle fragment view change on NavController
                Navigation.findNavController(this, R.id.nav_host_fragment_content_primary).navigate(itemId)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val context = applicationContext
        // Matches on the exact permission array, order included, rather than the request code; a
        // result for any other permission set skips every warning below.
        if (Arrays.equals(permissions, PermissionManager.getRequiredPermissions())) {
            val lm = context.getSystemService(LOCATION_SERVICE) as LocationManager
            // The shared flag is set by the first display, so while it stays set later permission
            // results skip this dialog.
            if (!lm.isLocationEnabled) if (!PermissionManager.locationNotified.getAndSet(true)) {
                val alert = AlertDialog.Builder(this)
                alert.setMessage(R.string.warn_location_disabled)
                alert.setNegativeButton(android.R.string.cancel, null)
                val intent = PermissionManager.makeSystemIntent(
                    context,
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                )
                // The OK button is added only when a location settings intent is available;
                // otherwise the dialog offers Cancel only.
                if (intent != null) alert.setPositiveButton(
                    android.R.string.ok
                ) { x, y -> startActivity(intent) }
                alert.show()
            }

            val manufacturer = Build.MANUFACTURER
            val raiseWarning: Boolean

            // Xiaomi and Huawei are judged by their own system setting compared with a fixed
            // value. A missing setting reads -1, never matches, and raises no warning. Other
            // vendors use PowerManager's power-save flag.
            if ("XIAOMI".equals(manufacturer, ignoreCase = true)) raiseWarning =
                Settings.System.getInt(context.contentResolver, "POWER_SAVE_MODE_OPEN", -1) == 1
            else if ("HUAWEI".equals(manufacturer, ignoreCase = true)) raiseWarning =
                Settings.System.getInt(context.contentResolver, "SmartModeStatus", -1) == 4
            else {
                val pm = context.getSystemService(POWER_SERVICE) as PowerManager?
                raiseWarning = pm != null && pm.isPowerSaveMode
            }

            if (raiseWarning) {
                val prefs = context.getSharedPreferences("internal", MODE_PRIVATE)
                val warnedAlready = prefs.getBoolean("power_save_notified", false)
                // The flag is saved before the dialog is shown, so the power-save warning appears
                // at most once while the app data is kept.
                if (!warnedAlready) {
                    val editor = prefs.edit()
                    editor.putBoolean("power_save_notified", true)
                    editor.apply()
                    editor.commit()
                }

                if (!warnedAlready) {
                    val alert = AlertDialog.Builder(this)
                    alert.setMessage(R.string.warn_power_save)
                    alert.setNegativeButton(android.R.string.cancel, null)
                    var intent: Intent? = null

                    // Chooses the first resolvable target: Xiaomi tries its security-center power
                    // screen, then battery-saver settings. Huawei tries the power usage summary,
                    // then battery-saver settings. Other vendors go straight to battery-saver
                    // settings. If none resolves, the dialog has Cancel only.
                    if ("XIAOMI".equals(manufacturer, ignoreCase = true)
                    ) {
                        val xiaomiIntent = Intent()
                        xiaomiIntent.setComponent(
                            ComponentName(
                                "com.miui.securitycenter",
                                "com.miui.powercenter.PowerMainActivity"
                            )
                        )
                        if (PermissionManager.isIntentSupported(context, xiaomiIntent)) intent =
                            xiaomiIntent
                        else {
                            val battSaverIntent =
                                Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                            if (PermissionManager.isIntentSupported(context, battSaverIntent)) intent =
                                battSaverIntent
                        }
                    } else if ("HUAWEI".equals(manufacturer, ignoreCase = true)
                    ) {
                        val huaweiIntent =
                            Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                        if (PermissionManager.isIntentSupported(context, huaweiIntent)) intent =
                            huaweiIntent
                        else {
                            val battSaverIntent =
                                Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                            if (PermissionManager.isIntentSupported(context, battSaverIntent)) intent =
                                battSaverIntent
                        }
                    } else {
                        val battSaverIntent =
                            Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                        if (PermissionManager.isIntentSupported(context, battSaverIntent)) intent =
                            battSaverIntent
                    }
                    if (intent != null) {
                        // The settings screen is opened outside this task's history and recents,
                        // so returning lands back in the app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        alert.setPositiveButton(
                            android.R.string.ok
                        ) { x, y -> startActivity(intent) }
                    }
                    alert.show()
                }
            }

            val packageName = PermissionManager.getPackage(context)
            // An empty package name or a missing PowerManager counts as already exempt, so no
            // dialog is shown.
            val pm =
                if (packageName.isEmpty()) null else context.getSystemService(POWER_SERVICE) as PowerManager?

            val ignoring =
                (packageName.isEmpty() || pm == null || pm.isIgnoringBatteryOptimizations(
                    packageName
                ))
            if (!ignoring) {
                val prefs = context.getSharedPreferences("internal", MODE_PRIVATE)
                val warnedAlready = prefs.getBoolean(
                    "battery_optimization_notified",
                    false
                )

                // Saved before showing, as with the power-save warning, so this request is made at
                // most once.
                if (!warnedAlready) {
                    val editor = prefs.edit()
                    editor.putBoolean("battery_optimization_notified", true)
                    editor.apply()
                    editor.commit()
                }

                if (!warnedAlready) {
                    val alert = AlertDialog.Builder(this)
                    alert.setMessage(R.string.warn_power_save)

                    val intent = Intent()
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

                    val packageName = PermissionManager.getPackage(context)
                    if (!packageName.isEmpty()) intent.setData(
                        Uri.fromParts(
                            "package",
                            packageName,
                            null
                        )
                    )

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                    // When the exemption request cannot be resolved, the dialog keeps a single OK
                    // button that only dismisses it.
                    if (PermissionManager.isIntentSupported(context, intent)) {
                        alert.setNegativeButton(android.R.string.cancel, null)
                        alert.setPositiveButton(
                            android.R.string.ok
                        ) { x, y -> startActivity(intent) }
                    } else alert.setNegativeButton(android.R.string.ok, null)
                    alert.show()
                }
            }

            // the switch only exists while the device screen is shown
            findViewById<SwitchMaterial?>(R.id.enableServiceSwitch)?.setChecked(
                PermissionManager.haveAllPermissions(context) && context.getSharedPreferences(
                    PreferenceManager.getDefaultSharedPreferencesName(context),
                    MODE_PRIVATE
                )
                    .getBoolean("auto_start", false)
            )
        }
    }

    /**
     * With the top-level sets in mAppBarConfiguration, up on a top-level screen opens the drawer,
     * and on other screens it pops the back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_primary)
        val result =
            NavigationUI.navigateUp(navController, mAppBarConfiguration)
        return result || super.onSupportNavigateUp()
    }

    /**
     * Unknown or null values get the base Theme.GNSSme. applyColorScheme may then call setTheme
     * again with a combined style, which replaces the base style before any view is inflated.
     */
    fun setThemeBasedOnValue(themeValue: String?, colorScheme: String?) {
        Log.d("PrimaryActivity", "setThemeBasedOnValue: theme=$themeValue, colorScheme=$colorScheme")
        
        when (themeValue) {
            "MODE_NIGHT_NO" -> setTheme(R.style.Theme_GNSSme_Light)
            "MODE_NIGHT_YES" -> setTheme(R.style.Theme_GNSSme_Dark)
            "MODE_NIGHT_FOLLOW_SYSTEM" -> setTheme(R.style.Theme_GNSSme)
            else -> setTheme(R.style.Theme_GNSSme)
        }
        
        applyColorScheme(colorScheme)
    }

    /**
     * "red" and "custom" leave the base style set by the caller; only the else branch looks up a
     * combined style.
     */
    private fun applyColorScheme(colorScheme: String?) {
        Log.d("PrimaryActivity", "applyColorScheme: $colorScheme")

        when (colorScheme) {
            "red" -> {
                Log.d("PrimaryActivity", "Using default red color scheme")
            }
            "custom" -> {
                Log.d("PrimaryActivity", "Applying custom theme style")
                val prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE)
                // Each color falls back to a fixed default when unset; the values are only written
                // to the log here.
                val lightMain = prefs.getInt("custom_light_main", "#F44336".toColorInt())
                val darkMain = prefs.getInt("custom_dark_main", "#D32F2F".toColorInt())
                val lightSecondary = prefs.getInt("custom_light_secondary", "#FF5252".toColorInt())
                
                Log.d("PrimaryActivity", "Custom colors: lightMain=${String.format("#%06X", lightMain)}, " +
                      "darkMain=${String.format("#%06X", darkMain)}, " +
                      "lightSecondary=${String.format("#%06X", lightSecondary)}")
            }
            else -> {
                // The style name is built from current_theme in app_theme_prefs, or with none
                // saved from the "theme" setting, as onCreate chooses the base theme. Example:
                // MODE_NIGHT_YES and scheme "blue" give "Theme.GNSSme.Dark.Blue".
                val currentTheme = getCurrentThemeName()
                Log.d("PrimaryActivity", "Base theme: $currentTheme, Color scheme: $colorScheme")
                
                // The first character is uppercased with the device locale. A null or empty scheme
                // passes through unchanged, which builds a name that resolves to no style.
                val colorSchemeName = if (!colorScheme.isNullOrEmpty()) {
                    colorScheme.substring(0, 1).uppercase(Locale.getDefault()) + colorScheme.substring(1)
                } else {
                    colorScheme
                }
                
                val themeName = "$currentTheme.$colorSchemeName"
                // getIdentifier returns 0 when no style of that name exists, and the base style
                // from setThemeBasedOnValue then stays.
                val themeId = resources.getIdentifier(themeName, "style", packageName)
                
                if (themeId != 0) {
                    Log.d("PrimaryActivity", "Found theme: $themeName (ID: $themeId)")
                    setTheme(themeId)
                } else {
                    Log.w("PrimaryActivity", "Theme not found: $themeName, using default")
                }
            }
        }
    }
    
    /**
     * Repeats onCreate's preference lookup and setThemeBasedOnValue's mapping, giving the style
     * name instead of the resource; all three need to change together.
     */
    fun getCurrentThemeName(): String {
        val themePrefs = getSharedPreferences("app_theme_prefs", MODE_PRIVATE)
        val savedTheme = themePrefs.getString("current_theme", null)
            ?: getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE)
                .getString("theme", "MODE_NIGHT_FOLLOW_SYSTEM")
        
        return when (savedTheme) {
            "MODE_NIGHT_NO" -> "Theme.GNSSme.Light"
            "MODE_NIGHT_YES" -> "Theme.GNSSme.Dark"
            "MODE_NIGHT_FOLLOW_SYSTEM" -> "Theme.GNSSme"
            else -> "Theme.GNSSme"
        }
    }

    /**
     * The in-memory SharedPreferences update from apply() is visible immediately, so the onCreate
     * run by recreate() already reads the new theme, scheme and restore flag.
     */
    fun applyNewThemeImmediately(themeMode: String, colorScheme: String) {
        try {
            Log.d("PrimaryActivity", "applyNewThemeImmediately: $themeMode, $colorScheme")

            getSharedPreferences("app_theme_prefs", MODE_PRIVATE).edit()
                .putBoolean("should_restore_settings", true)
                .apply()

            getSharedPreferences("app_theme_prefs", MODE_PRIVATE).edit()
                .putString("current_theme", themeMode)
                .putString("current_color_scheme", colorScheme)
                .apply()

            // Also written to the settings store, so the settings screen shows the same choice and
            // the onCreate fallback agrees with app_theme_prefs.
            getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE).edit()
                .putString("theme", themeMode)
                .putString("color_scheme", colorScheme)
                .apply()

            setThemeBasedOnValue(themeMode, colorScheme)

            recreate()

        } catch (e: Exception) {
            // Any failure while saving or recreating is logged and reported with a short toast;
            // the activity stays as it was.
            Log.e("PrimaryActivity", "Ошибка при смене темы/цвета", e)
            Toast.makeText(this, "Ошибка при смене темы", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A TextView is used as the dialog body to get large, padded text. With an intent, OK opens it
     * and Cancel dismisses the dialog; without one, OK only dismisses.
     */
    fun showAlert(message: String?, settingsIntent: Intent?) {
        try {
            val tv = TextView(this)
            tv.setText(message)
            tv.textSize = 24f
            tv.setPadding(60, 40, 60, 40)

            val alert = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_error)
                .setView(tv)

            if (settingsIntent != null)
                alert
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { x, y ->
                        startActivity(settingsIntent)
                        Log.d(PrimaryActivity::class.java.name, "requested dev settings")
                    }
            else
                alert.setPositiveButton(android.R.string.ok, null)
            alert.show()
        } catch (e: Exception) {
            // If building or showing the dialog throws, the message is shown as a long toast
            // instead.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Matched by position with settings_default_fragment_ids; index 0 is the fallback start
         * screen.
         */
        @JvmField
        val FRAGMENTS =
            intArrayOf(R.id.nav_device, R.id.nav_satellites)
    }
}
