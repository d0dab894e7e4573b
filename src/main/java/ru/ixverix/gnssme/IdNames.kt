/*
 * Holds shared constants: the negative message codes setUpdatedData dispatches on, the 32-line log
 * cap, UDP ports, the packet size and a preference key.
 */
package ru.ixverix.gnssme

class IdNames {
    companion object {
        const val ERROR = -1
        const val UPDATE_UI = -3
        const val LOCATION = -4
        const val SENTENCE = -5
        const val SENTENCE_CLEAR = -6
        const val LogLines = 32

        const val UDPPort = 48999
        const val UDPPortIP = 48998
        const val UDPPacketMaxSize = 5*1024
        const val StartService_key = "StartService"
    }
}
