package ru.ixverix.gnssme

import androidx.work.impl.WorkManagerImpl
import org.robolectric.shadows.ShadowLooper

/**
 * Helpers shared by the tests. WorkManager keeps its instance in static fields, while every test
 * gets a new application that initialises it again: reset clears them after each test.
 */
object TestSupport {
    fun reset() {
        for (name in arrayOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    fun waitFor(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
