package ru.ixverix.gnssme

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrimaryActivityTest {
    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun startsWithItsThemeOnTheDeviceScreen() {
        val activity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()
        assertEquals(R.id.nav_device, activity.navController.currentDestination?.id)
        assertNotNull(activity.findViewById(R.id.enableServiceSwitch))
        val colorPrimary = activity.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
        assertEquals(activity.getColor(R.color.light_main), colorPrimary.getColor(0, 0))
        colorPrimary.recycle()
        assertEquals(activity.getString(R.string.text_not_connected),
            activity.findViewById<TextView>(R.id.textConStatus).text)
    }
}
