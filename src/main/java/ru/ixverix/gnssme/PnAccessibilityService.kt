/*
 * Accessibility service that, on connecting, asks for every event type, marks itself started and
 * starts the service through UDPGPSStartProc unless bootStartService is already set.
 */
package ru.ixverix.gnssme

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.view.accessibility.AccessibilityEvent

class PnAccessibilityService : AccessibilityService() {
    private val info = AccessibilityServiceInfo()

    companion object {
        var accessibilityStarted = false
    }

    override fun onAccessibilityEvent(accessibilityEvent: AccessibilityEvent) {

    }

    override fun onServiceConnected() {

        // -0x1 sets every bit, requesting every event type and feedback type.
        info.eventTypes = -0x1
        info.feedbackType = -0x1
        info.notificationTimeout = 100
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        accessibilityStarted = true

        this.serviceInfo = info
        // Setting the flag first makes later reconnections skip the start call.
        if (!UDPGPSStartProc.bootStartService) {
            UDPGPSStartProc.bootStartService = true
            UDPGPSStartProc.startService( applicationContext, false)
        }
    }
    override fun onInterrupt() {
    }
}
