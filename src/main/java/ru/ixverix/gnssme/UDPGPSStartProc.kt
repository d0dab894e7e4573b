/*
 * Static entry points for starting and stopping UDPGPSService, plus the serviceStarted flag that
 * the service keeps in sync.
 */
package ru.ixverix.gnssme

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import ru.ixverix.gnssme.IdNames.Companion.StartService_key

class UDPGPSStartProc {
    companion object {
        var serviceStarted = false
        var bootStartService = false;

        fun startService(context: Context?, override: Boolean) {
            val preferences = if (context != null) PreferenceManager.getDefaultSharedPreferences(context) else null
            // With override the saved setting is ignored; otherwise StartService_key decides, and
            // a null context gives null, so nothing starts.
            val needStart = if (!override) preferences?.getBoolean(StartService_key, false) else true

            if ((needStart == true) && (context != null) && !serviceStarted) {
                val intent = Intent(context, UDPGPSService::class.java)
                context.startForegroundService(intent)
            }
        }

        fun stopService(context: Context?) {
            // Stopping goes through startService with the STOP_SERVICE action, so the service
            // handles it in onStartCommand.
            context?.startService(Intent(context, UDPGPSService::class.java).setAction("STOP_SERVICE"))
        }
    }
}
