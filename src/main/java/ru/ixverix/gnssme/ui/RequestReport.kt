package ru.ixverix.gnssme.ui

import android.app.AlertDialog
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ru.ixverix.gnssme.GNSSmeApplication
import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.util.HTTPClient

/**
 * Tells the user the outcome of a request to the device: the sent text on success (0 shows
 * nothing); otherwise the error is logged (code 3) and shown. Returns whether it succeeded.
 * Requests run off the UI thread, so what it shows is posted there.
 */
fun Fragment.reportRequest(resp: HTTPClient.Result, @StringRes sent: Int): Boolean {
    val context = context ?: return resp.success
    if (resp.success) {
        if (sent != 0) activity?.runOnUiThread { Toast.makeText(context, sent, Toast.LENGTH_LONG).show() }
    } else {
        val app = context.applicationContext as GNSSmeApplication
        app.sendMessage(3, resp.message)
        activity?.runOnUiThread {
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_error)
                .setMessage(resp.getErrorString(app))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
    return resp.success
}
