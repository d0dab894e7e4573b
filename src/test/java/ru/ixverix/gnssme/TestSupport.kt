package ru.ixverix.gnssme

import androidx.work.impl.WorkManagerImpl
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.robolectric.shadows.ShadowLooper

/**
 * Helpers shared by the tests. WorkManager keeps its instance in static fields, while every test
 * gets a new application that initialises it again: reset clears them after each test.
 */
object TestSupport {
    fun reset() {
        TestLocationManager.clear()
        for (name in arrayOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** A sentence with its checksum. */
    fun nmea(body: String): String = "$" + body + "*" + String.format("%02X", body.fold(0) { sum, c -> sum xor c.code })

    /** Sends each sentence as one datagram to the NMEA port, as the device does. */
    fun sendToService(vararg sentences: String) {
        DatagramSocket().use { socket ->
            for (sentence in sentences) {
                val data = (sentence + "\r\n").toByteArray()
                socket.send(DatagramPacket(data, data.size, InetSocketAddress("127.0.0.1", 48999)))
                Thread.sleep(10)
            }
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
