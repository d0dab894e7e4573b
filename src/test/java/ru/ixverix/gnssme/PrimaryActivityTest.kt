/*
 * Checks PrimaryActivity's first screen, theme and navigation, both on the default phone
 * configuration and on an 800 by 600 dp screen.
 */
package ru.ixverix.gnssme

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PrimaryActivityTest {
    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun startsWithItsThemeOnTheDeviceScreen() {
        // setup runs the activity through create, start and resume, so the navigation graph has
        // already chosen its start destination.
        val activity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()
        assertEquals(R.id.nav_device, activity.navController.currentDestination?.id)
        assertNotNull(activity.findViewById(R.id.enableServiceSwitch))
        val colorPrimary = activity.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
        // With no stored colour scheme, colorPrimary resolves to light_main.
        assertEquals(activity.getColor(R.color.light_main), colorPrimary.getColor(0, 0))
        colorPrimary.recycle()
        assertEquals(activity.getString(R.string.text_not_connected),
            activity.findViewById<TextView>(R.id.textConStatus).text)
        // the phone layout reaches the other screens by the overflow menu
        activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.nav_info))
        // The navigation is posted to the main looper, so the looper must run before the
        // destination is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(R.id.nav_info, activity.navController.currentDestination?.id)
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideScreensNavigateByTheDrawer() {
        val activity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()
        assertNull(activity.binding.appBarPrimary.contentPrimary.bottomNavView)
        val menu = activity.binding.navView!!.menu
        assertEquals(7, menu.size())
        menu.performIdentifierAction(R.id.nav_wifi, 0)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(R.id.nav_wifi, activity.navController.currentDestination?.id)
    }
}
