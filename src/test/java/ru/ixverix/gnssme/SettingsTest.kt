/*
 * Exercises the settings screen through its dropdowns and switch, then starts new activities to
 * see whether the stored choices take effect. Each start builds PrimaryActivity through create,
 * start and resume. choose finds the SettingsFragment inside the navigation host, fires a dropdown
 * item click directly, then idles the main looper so the stored preference and any recreate are
 * applied. The stored values are read back from the app's default shared preferences.
 */
package ru.ixverix.gnssme

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ixverix.gnssme.ui.DropdownPreference
import ru.ixverix.gnssme.ui.SettingsFragment
import ru.ixverix.gnssme.util.PermissionManager

/** The settings screen: themes, colour schemes, the start screen and the quick restart row. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun tearDown() = TestSupport.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() = Robolectric.buildActivity(PrimaryActivity::class.java).setup()
    /**
     * Reads the theme's resolved colorPrimary, falling back to 0, and recycles the attribute array
     * before returning.
     */
    private fun colorPrimary(activity: PrimaryActivity): Int {
        val values = activity.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
        return values.getColor(0, 0).also { values.recycle() }
    }

    private fun openSettings(): org.robolectric.android.controller.ActivityController<PrimaryActivity> {
        val controller = start()
        controller.get().navController.navigate(R.id.nav_settings)
        idle()
        return controller
    }

    private fun choose(activity: PrimaryActivity, key: String, position: Int) {
        // The SettingsFragment is the primary navigation fragment of the nav host's child fragment
        // manager.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_primary)!!
            .childFragmentManager.primaryNavigationFragment as SettingsFragment
        val dropdown = fragment.findPreference<DropdownPreference>(key)!!.autoCompleteTextView
        // Calls the listener as a tap on a list row would, passing the position as the row id too.
        dropdown.onItemClickListener.onItemClick(null, dropdown, position, position.toLong())
        idle()
    }

    @Test
    fun theDarkThemeRecreatesOnTheSettingsScreenAndStaysForTheNextStart() {
        val controller = openSettings()
        val activity = controller.get()
        // Position 1 of the theme list stores MODE_NIGHT_YES. The change recreates the activity,
        // and the controller then holds the new instance.
        choose(activity, "theme", 1)
        assertEquals("MODE_NIGHT_YES", prefs.getString("theme", null))
        val recreated = controller.get()
        assertTrue(recreated !== activity)
        // In the dark theme, colorPrimary resolves to light_secondary.
        assertEquals(app.getColor(R.color.light_secondary), colorPrimary(recreated))
        // The recreated activity stays on settings. A later fresh start opens the device screen
        // again, still in the stored dark theme.
        assertEquals(R.id.nav_settings, recreated.navController.currentDestination!!.id)
        val next = start().get()
        assertEquals(app.getColor(R.color.light_secondary), colorPrimary(next))
        assertEquals(R.id.nav_device, next.navController.currentDestination!!.id)
    }

    @Test
    fun theDropdownsShowTheirDefaultsOnFirstOpen() {
        val controller = start()
        val activity = controller.get()
        activity.navController.navigate(R.id.nav_settings)
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_primary)!!
            .childFragmentManager.primaryNavigationFragment as SettingsFragment
        // The expected texts are the defaults of theme, colour scheme and start screen, each shown
        // before anything is chosen.
        assertEquals(listOf("Как в системе", "Красная", "Устройство"), listOf("theme", "color_scheme", "default_fragment")
            .map { fragment.findPreference<DropdownPreference>(it)!!.autoCompleteTextView.text.toString() })
        // Showing the defaults must not recreate the activity.
        assertSame(activity, controller.get())
    }

    @Test
    fun autoStartStartsTheServiceAtALaunchWithThePermissions() {
        // Only starts of NMEABackgroundService count, since the application also starts another
        // service.
        fun starts() = shadowOf(app).allStartedServices.filter { it.component?.className == NMEABackgroundService::class.java.name }
        shadowOf(app).grantPermissions(*PermissionManager.getRequiredPermissions())
        start()
        // Without auto_start, a launch with all required permissions starts nothing.
        assertTrue(starts().isEmpty())
        prefs.edit().putBoolean("auto_start", true).commit()
        val controller = start()
        // With auto_start set, the launch starts the service exactly once, with the start action.
        assertEquals(app.getString(R.string.start_service_intent), starts().single().action)
        // a recreate (a theme change) starts nothing
        controller.recreate()
        assertEquals(1, starts().size)
    }

    @Test
    fun theChosenStartScreenOpensNext() {
        // Position 1 of the start screen list is the satellites screen, which the next launch
        // opens.
        choose(openSettings().get(), "default_fragment", 1)
        assertEquals(R.id.nav_satellites, start().get().navController.currentDestination!!.id)
    }

    @Test
    fun theBlueSchemeAppliesItsStyle() {
        choose(openSettings().get(), "color_scheme", 1)
        // Position 1 of the colour schemes gives blue_main as colorPrimary on the next launch.
        assertEquals(app.getColor(R.color.blue_main), colorPrimary(start().get()))
    }

    @Test
    fun unknownStoredValuesFallBackToTheDeviceScreenAndTheBaseTheme() {
        // Values outside the lists fall back to the device screen and to light_main.
        prefs.edit().putString("default_fragment", "nav_unknown").putString("color_scheme", "green").commit()
        val activity = start().get()
        assertEquals(R.id.nav_device, activity.navController.currentDestination!!.id)
        assertEquals(app.getColor(R.color.light_main), colorPrimary(activity))
    }

    @Test
    fun theAutoStartSwitchAndTheQuickRestartDialogs() {
        val activity = openSettings().get()
        // The switch's grandparent is the preference row, and clicking it turns auto_start on.
        val switch = activity.findViewById<View>(R.id.switch_widget)
        (switch.parent.parent as View).performClick()
        assertTrue(prefs.getBoolean("auto_start", false))
        // The row's action button and info icon each open a dialog. The first dialog is dismissed
        // so the second one is the latest.
        activity.findViewById<Button>(R.id.action_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<View>(R.id.info_icon).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
