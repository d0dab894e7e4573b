/*
 * Base class for screen tests. Each test instance gets the running application and a freshly
 * set-up PrimaryActivity, and shared static state is cleared after every test. idle runs the main
 * looper's pending tasks, such as posted navigation and handler messages.
 */
package ru.ixverix.gnssme

import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A test of a screen of PrimaryActivity, started as the app starts it. */
abstract class ScreenTest {
    protected val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    protected val activity: PrimaryActivity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()

    @After
    fun resetSharedState() = TestSupport.reset()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
    protected fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
}
