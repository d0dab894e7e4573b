/*
 * Reads the new version number, the change text and either a ready APK URI or a download URL from
 * the launching intent. A background thread downloads the package through Updater and posts each
 * progress step and the result to the UI thread. An UpdateException becomes an error dialog. Once
 * an APK URI is known, ready() fills the bar, enables the install button and opens the installer
 * at once, so the button only repeats the install.
 */
package ru.ixverix.gnssme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ru.ixverix.gnssme.util.Updater

/**
 * Shows the new version and its changes. Without a downloaded APK in the intent's data it
 * downloads it first, showing the progress; then it hands the APK to the system installer.
 */
class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        findViewById<TextView>(R.id.textNewVersion).text =
            getString(R.string.text_update_version, intent.getIntExtra("newVersion", 0))
        findViewById<TextView>(R.id.textChanges).text = intent.getStringExtra("changes")
        val apk = intent.data
        if (apk != null) {
            ready(apk)
            return
        }
        val progress = findViewById<ProgressBar>(R.id.progressDownload)
        val progressText = findViewById<TextView>(R.id.textProgress)
        val url = intent.getStringExtra("url")
        // The download blocks, so it runs on a plain thread, and views are touched only inside
        // runOnUiThread.
        Thread {
            try {
                // -1 means the length is unknown
                val downloaded = Updater.downloadUpdate(application as GNSSmeApplication, url) { percent ->
                    runOnUiThread {
                        // A negative percent makes the bar indeterminate and leaves the text
                        // unchanged; 42 sets the bar to 42 and puts 42 in the text.
                        progress.isIndeterminate = percent < 0
                        if (percent >= 0) {
                            progress.progress = percent
                            progressText.text = getString(R.string.text_update_downloading, percent)
                        }
                    }
                }
                // A null result does not call ready, so the install button is not enabled here.
                runOnUiThread { if (downloaded != null) ready(downloaded) }
            } catch (e: Updater.UpdateException) {
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(e.result.getErrorString(this))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }.start()
    }

    private fun ready(apk: Uri) {
        // The bar is filled even when the APK came in the intent and no download ran.
        findViewById<ProgressBar>(R.id.progressDownload).progress = 100
        val button = findViewById<Button>(R.id.buttonInstall)
        button.isEnabled = true
        button.setOnClickListener { install(apk) }
        install(apk)
    }

    private fun install(apk: Uri) {
        // The read-URI grant lets the installer open the content URI that this app holds.
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
