/*
 * Turns NMEA text that arrives as UDP datagrams into mock GPS fixes and status messages for the
 * UI. Constructing UDPGPSManager hands the parser the LocationManager, enables its mock provider
 * and starts a worker thread. That thread binds the data socket and broadcasts a timestamp ping at
 * most once a second. It also splits each datagram into sentences for NmeaParser and posts the
 * resulting fixes and sentence times to the handler passed in. Shutdown is cooperative: destroy()
 * raises needToStop, which the loop reads at the top of each pass.
 */
package ru.ixverix.gnssme

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import androidx.preference.PreferenceManager
import ru.ixverix.gnssme.IdNames.Companion.ERROR
import ru.ixverix.gnssme.IdNames.Companion.LOCATION
import ru.ixverix.gnssme.IdNames.Companion.SENTENCE
import ru.ixverix.gnssme.IdNames.Companion.SENTENCE_CLEAR
import ru.ixverix.gnssme.IdNames.Companion.UDPPacketMaxSize
import ru.ixverix.gnssme.IdNames.Companion.UDPPort
import ru.ixverix.gnssme.IdNames.Companion.UDPPortIP
import ru.ixverix.gnssme.IdNames.Companion.UPDATE_UI
import ru.ixverix.gnssme.udp.Pinger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class UDPGPSManager(applicationContext: Context, cs: Service, handler: Handler?) {
    private var threadWithRunnable: Thread? = null
    private var context: Context = applicationContext
    /**
     * Set by destroy() from the service's thread and read by the worker at the top of each loop
     * pass; the worker resets it to false once it has finished.
     */
    private var needToStop = AtomicBoolean(false)
    /**
     * Starts true, so the first pass sends one null location to the UI; an UPDATE_UI message sets
     * it again, and the worker clears it before sending.
     */
    internal var needToUpdateData = AtomicBoolean(true)
    private var parser = NmeaParser(10.0f, null)
    private var handlerFromThread: Handler? = handler
    private var callingService: Service = cs

    init {
        parser.setLocationManager(callingService.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        parser.enableMockLocationProvider(LocationManager.GPS_PROVIDER, true)

        threadWithRunnable = Thread(UdpGpsThread())
        threadWithRunnable?.priority = Thread.NORM_PRIORITY + 3
        threadWithRunnable?.start()
    }

    fun destroy() {
        if (threadWithRunnable != null) {
            // The thread stops by itself on its next pass; the caller (the service's main thread)
            // does not wait for it, as that could take up to the 17 s start delay.
            needToStop.set(true)
            threadWithRunnable = null
        }
        parser.disableMockLocationProvider()
    }

    inner class UdpGpsThread : Runnable {
        private var ht: HandlerThread? = null
        private var preferences: SharedPreferences? = null

        @Synchronized
        fun sendMessageToUI(what: Int, s: String) {
            if (handlerFromThread != null) {
                val msg = handlerFromThread?.obtainMessage()
                msg?.what = what
                msg?.obj = s
                handlerFromThread?.sendMessage(msg!!)
            }
        }

        private fun sendLocationToUI(location: Location?) {
            if (handlerFromThread != null) {
                val msg = handlerFromThread?.obtainMessage()
                msg?.what = LOCATION
                msg?.obj = location
                handlerFromThread?.sendMessage(msg!!)
            }
        }

        private fun ipToString(addr: Int): String {
            return (addr and 0xFF).toString() + "." +
                    (addr shr 8 and 0xFF) + "." +
                    (addr shr 16 and 0xFF) + "." +
                    (addr shr 24 and 0xFF)
        }

        override fun run() {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (preferences == null) {
                sendMessageToUI(ERROR, "error_quit")
                return
            }
            // Wait until 17 s after boot, but at least 100 ms
            val delta = SystemClock.uptimeMillis()
            // At an uptime of 5000 ms the thread sleeps 12000 ms; at 20000 ms it sleeps the 100 ms
            // minimum.
            Thread.sleep((if (delta < (17 * 1000)) (17 * 1000 - delta) else 100L).coerceAtLeast(100L))

            if (ht == null) {
                ht = HandlerThread("USBGPSHandlerThread")
                ht?.start()
            }
            // Bound to the main looper, not to the HandlerThread above. An UPDATE_UI message makes
            // the loop resend a null location on its next pass, and other codes are ignored.
            handleToThread = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == UPDATE_UI) {
                        needToUpdateData.set(true)
                    }
                }
            }

            var lastPingTime = System.currentTimeMillis()

            var dataSocket : DatagramSocket? = null
            var pingSocket : DatagramSocket? = null
            var lastReceivedSentence : String = ""
            
            while (true) {
                try {
                    if (needToStop.get()) break
                    // Bound lazily, so a socket dropped after an error is rebound on a later pass;
                    // the timeout keeps receive() from blocking indefinitely and so lets the stop
                    // check and ping run.
                    if (dataSocket == null) {
                        dataSocket = DatagramSocket(UDPPort)
                        dataSocket.soTimeout = 1000
                    }
                    if (needToUpdateData.get()) {
                        needToUpdateData.set(false)
                        sendLocationToUI(null)
                    }
                    // Once a second, broadcast the current time on port 48998
                    if (System.currentTimeMillis() - lastPingTime >= 1000) {
                        lastPingTime = System.currentTimeMillis()
                        try {
                            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val wifiInfo = wifiManager.getConnectionInfo()
                            // The ping socket is bound to the Wi-Fi address on every ping; any
                            // failure while building or sending it is swallowed below and tried
                            // again a second later.
                            val localAddress = ipToString(wifiInfo.getIpAddress())
                            val message = System.currentTimeMillis().toString()

                            pingSocket = DatagramSocket(InetSocketAddress(localAddress, UDPPortIP)).apply {
                                broadcast = true
                                reuseAddress = true
                            }
                            // From the first ping on, the receive timeout is 2 s, and only
                            // rebinding restores 1 s, so with no incoming data one pass, and with
                            // it the ping gap and stop check, can take up to 2 s.
                            dataSocket.soTimeout = 2000
                            val messageBytes = message.toByteArray()
                            val packet = DatagramPacket(messageBytes, messageBytes.size, InetSocketAddress(Pinger.ALL_V4_ADDRESS, UDPPortIP))
                            pingSocket.send(packet)
                            pingSocket.close()
                        } catch (e: Exception) {
                            if (pingSocket != null) {
                                try { pingSocket.close() } catch (e: Exception) {}
                            }
                        }
                    }

                    val receivedData = ByteArray(UDPPacketMaxSize)
                    val packet = DatagramPacket(receivedData, receivedData.size)
                    try {
                        dataSocket.receive(packet)
                    } catch (e: Exception) {
                        // A timeout only means no datagram arrived; the loop restarts so the stop
                        // flag and ping timer are checked again.
                        if (e is SocketTimeoutException) {
                            continue
                        }
                        // Any other receive error discards the socket; the next pass binds a new
                        // one after this pause.
                        try { dataSocket.close() } catch (e: Exception) {}
                        dataSocket = null
                        Thread.sleep(100)
                        continue
                    }
                    val data = packet.data.copyOfRange(0, packet.length).toString(Charsets.US_ASCII)
                    // The lookahead splits before each '$' and keeps it, so "$GPGGA,...$GPRMC,..."
                    // yields "$GPGGA,..." and "$GPRMC,..."; a payload starting with '$' also
                    // yields an empty first piece, which the length check skips.
                    val strings: Iterator<String> = data.split(Regex("(?=[\$])")).iterator()
                    while (strings.hasNext()) {
                        val s = strings.next()
                        if (s.length <= 0) continue
                        // Only a piece equal to the one just before it is skipped, and that piece
                        // is remembered across datagrams, so a sentence repeated in consecutive
                        // packets is forwarded once.
                        if (lastReceivedSentence != s) {
                            lastReceivedSentence = s
                            notifyNmeaSentence(
                                "$s\r\n",
                                packet.address.hostAddress
                            )
                        }
                    }
                    Thread.sleep(5)
                } catch (e: Exception) {
                    try { dataSocket?.close() } catch (e: Exception) {}
                    try { if (pingSocket != null) { pingSocket.close() }} catch (e: Exception) {}
                    dataSocket = null
                    // A port that can't be bound is tried again after a pause, not in a busy loop
                    Thread.sleep(100)
                }
            }

            try { dataSocket?.close() } catch (e: Exception) {}
            try { if (pingSocket != null) { pingSocket.close() }} catch (e: Exception) {}

            sendMessageToUI(SENTENCE_CLEAR, "" )
            sendMessageToUI(ERROR, if (needToStop.get()) "quit" else "error_quit")
            needToStop.set(false)

            if (ht != null) {
                ht?.quit()
                ht = null
            }
            // Only messages whose what is 0 are removed; others already queued on the main looper
            // still run.
            handleToThread?.removeMessages(0)
            return
        }

        /**
         * Feeds one sentence to the parser. A non-null result is treated as its time: every fix
         * the parser has queued is then sent to the UI tagged with the sender's IP, followed by
         * the time as a SENTENCE message. Returns true only then, and run() ignores the result.
         */
        private fun notifyNmeaSentence(nmeaSentence: String, ipAddrStr: String): Boolean {
            var time: String? = null
            try {
                time = parser.parseNmeaSentence(nmeaSentence)
            } catch (e: SecurityException) {
                return false
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (time != null) {
                // Forward every pending fix to the UI
                while (true) {
                    val location = parser.pullNotifyFix()
                    if (location == null)
                        break

                    val extras = location.extras ?: Bundle()
                    extras.putString("ip_address", ipAddrStr)
                    location.extras = extras

                    sendLocationToUI(location)
                }
                sendMessageToUI(SENTENCE, time)
                return true
            }
            return false
        }

    }

    companion object {
        /**
         * Static, so it is shared by every instance and each run() overwrites it; it stays null
         * until a worker passes its start delay, and until then sendMessageToThread does nothing.
         */
        var handleToThread: Handler? = null
        fun sendMessageToThread(what: Int, s: String) {
            if (handleToThread != null) {
                val msg = handleToThread?.obtainMessage()
                msg?.what = what
                msg?.obj = s
                handleToThread?.sendMessage(msg!!)
            }
        }
    }
}
