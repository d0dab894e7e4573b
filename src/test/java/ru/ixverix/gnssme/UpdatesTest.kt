/*
 * Checks for app updates through the info screen, the app's checkForUpdate, the Updater worker and
 * UpdateActivity, all against a local TestServer whose answers depend on `newest`. A path ending
 * in .apk gets the body "APK <newest>". Any other path gets JSON with that version, a change log
 * and a URL back to the same server. The init block points the gnssme.updates property at the
 * server before any test runs. tearDown undoes that and the Updater lock, so each test starts from
 * the same state. Each test then waits for a started activity, an alert or a notification.
 */
package ru.ixverix.gnssme

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.ixverix.gnssme.TestSupport.waitFor
import ru.ixverix.gnssme.util.Updater

/** The info screen and app updates, against an update server on this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    private var newest = 53
    private val server = TestSupport.TestServer { _, path, _ ->
        if (path.endsWith(".apk")) 200 to "APK $newest"
        else 200 to """{"version":$newest,"change_log":"Новое","url":"http://$address/releases/$newest.apk"}"""
    }
    /**
     * A getter, so the handler reads the address when a request arrives, after `server` has been
     * assigned.
     */
    private val address: String get() = server.address

    init {
        // Runs after the `server` initializer, because initializers and init blocks run in
        // declaration order, so the address already exists here.
        System.setProperty("gnssme.updates", "http://${server.address}")
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("gnssme.updates")
        Updater.LOCKED.set(false)
        TestSupport.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The info screen's button, as a user checks for an update. */
    private fun check(): PrimaryActivity {
        val activity = Robolectric.buildActivity(PrimaryActivity::class.java).setup().get()
        activity.navController.navigate(R.id.nav_info)
        idle()
        // Confirms that the info screen is the one showing before its button is pressed.
        assertTrue(activity.findViewById<TextView>(R.id.textVersion).text.contains("0.4.07"))
        activity.findViewById<Button>(R.id.buttonCheckUpdates).performClick()
        return activity
    }

    /**
     * Yields null for a dismissed dialog, so each waitFor after a dismiss waits for the next alert
     * rather than the old one.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun aNewerVersionOpensTheUpdateScreen() {
        val activity = check()
        var started: Intent? = null
        assertTrue(waitFor(15000) {
            // nextStartedActivity consumes each intent, so `?: started` keeps an earlier match
            // when a later poll returns null.
            started = shadowOf(activity).nextStartedActivity ?: started
            started?.component?.className == UpdateActivity::class.java.name
        })
        assertEquals(53, started!!.getIntExtra("newVersion", 0))
        assertEquals("Новое", started!!.getStringExtra("changes"))
        assertTrue(server.requests.first().startsWith("GET /get_params/app.php?guid=&fw_ver=&app_ver=52"))
    }

    @Test
    fun noNewerVersionARunningCheckAndAFailureEachShowTheirAlert() {
        newest = 52
        check()
        assertTrue(waitFor { alert() != null })
        assertTrue(shadowOf(alert()).view.let { it as TextView }.text.contains(app.getString(R.string.warn_update_not_available)))
        alert()!!.dismiss()
        // Simulates a check already in progress.
        Updater.LOCKED.set(true)
        app.checkForUpdate()
        assertTrue(waitFor { alert() != null })
        assertTrue((shadowOf(alert()).view as TextView).text.contains(app.getString(R.string.warn_update_already_started)))
        alert()!!.dismiss()
        Updater.LOCKED.set(false)
        // With the server closed, the next connection is refused, which should bring up the
        // text_http_refused alert.
        server.close()
        app.checkForUpdate()
        assertTrue(waitFor { alert() != null })
        assertTrue((shadowOf(alert()).view as TextView).text.contains(app.getString(R.string.text_http_refused)))
    }

    @Test
    fun thePeriodicCheckDownloadsTheUpdateAndNotifies() {
        // Grants the permission so the worker's notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // the periodic request carries no input, so it takes the same path
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(Updater::class.java).build())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(waitFor(10000) { notifications.allNotifications.isNotEmpty() })
        // The worker stores the downloaded body at cacheDir/update.apk, where the server's "APK
        // 53" should now be.
        assertEquals("APK 53", File(app.cacheDir, "update.apk").readText())
        val intent = shadowOf(notifications.allNotifications.first().contentIntent).savedIntent
        assertEquals(UpdateActivity::class.java.name, intent.component!!.className)
        assertEquals("content", intent.data!!.scheme)
    }

    @Test
    fun theUpdateScreenDownloadsAndHandsTheApkToTheInstaller() {
        val intent = Intent(app, UpdateActivity::class.java)
            .putExtra("newVersion", 53).putExtra("changes", "Новое").putExtra("url", "http://$address/releases/53.apk")
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.textNewVersion).text.contains("53"))
        var installer: Intent? = null
        // `also` records the first started intent, which should be the installer.
        assertTrue(waitFor(15000) { shadowOf(activity).nextStartedActivity?.also { installer = it } != null })
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("APK 53", File(app.cacheDir, "update.apk").readText())
    }
}
