package ru.ixverix.gnssme

import androidx.work.impl.WorkManagerImpl
import java.net.DatagramPacket
import java.net.DatagramSocket
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowLooper

/**
 * Helpers shared by the tests. WorkManager and FileProvider keep static state, while every test
 * gets a new application (that initialises WorkManager again) and new files: reset clears it
 * after each test.
 */
object TestSupport {
    fun reset() {
        TestLocationManager.clear()
        // the dropped WorkManager's database is left open: no leak reports for it
        dalvik.system.CloseGuard.setEnabled(false)
        // FileProvider keeps the paths of the first context it saw: each test has its own files
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        for (name in arrayOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The intent of the latest start of the service (the application also starts RegisterReceivers). */
    fun lastStart(service: Class<*>): android.content.Intent =
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .allStartedServices.last { it.component?.className == service.name }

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

    /**
     * A device or update server on this machine: answer gives the status and body for the method,
     * path and body of each request; requests records them as "METHOD /path body".
     */
    class TestServer(private val answer: (String, String, String) -> Pair<Int, String>) : AutoCloseable {
        val requests = CopyOnWriteArrayList<String>()
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                requests.add("${exchange.requestMethod} ${exchange.requestURI} $body".trim())
                val (code, text) = answer(exchange.requestMethod, exchange.requestURI.path, body)
                val bytes = text.toByteArray()
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }

        /** host:port, as the app builds its URLs from the device's address. */
        val address get() = "127.0.0.1:${server.address.port}"

        override fun close() = server.stop(0)
    }
}
