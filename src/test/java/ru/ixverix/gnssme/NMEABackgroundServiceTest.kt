/*
 * Drives the NMEA background service end to end under Robolectric. Each test starts the service
 * through the app's service manager, hands Robolectric the recorded start intent, then sends real
 * UDP sentences to it and watches what comes back. Everything the service reports passes through
 * the application's message handlers into received as code and payload pairs. Code 0 carries
 * parsed objects, 1 the started flag, 2 a disconnect, 3 log lines and 255 errors. Fixes are read
 * from the TestLocationManager shadow, whose static state TestSupport.reset clears after each
 * test.
 */
package ru.ixverix.gnssme

import android.content.Context
import android.location.LocationManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import ru.ixverix.gnssme.TestSupport.nmea
import ru.ixverix.gnssme.TestSupport.sendToService
import ru.ixverix.gnssme.TestSupport.waitFor
import ru.ixverix.gnssme.constants.MessageType
import ru.ixverix.gnssme.nmea.Info
import ru.ixverix.gnssme.nmea.Location
import ru.ixverix.gnssme.nmea.LocationStatus
import ru.ixverix.gnssme.nmea.Satellites

/** The service as the app starts it, fed by datagrams on 127.0.0.1:48999. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestLocationManager::class])
class NMEABackgroundServiceTest {
    private val app = RuntimeEnvironment.getApplication() as GNSSmeApplication
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Handlers append here while waitFor conditions read it, so a copy-on-write list gives each
     * read a consistent snapshot.
     */
    private val received = CopyOnWriteArrayList<Pair<Int, Any?>>()
    private var controller: ServiceController<NMEABackgroundService>? = null

    @Before
    fun listen() {
        // The handlers are registered before the service starts, so no early message is missed,
        // and each one tags its payload with its code.
        for (code in intArrayOf(0, 1, 2, 3, 255)) app.registerMessageHandler(code) { received.add(code to it) }
    }

    @After
    fun tearDown() {
        // Null when a test never started the service or already destroyed it itself.
        controller?.destroy()
        TestSupport.reset()
    }

    /**
     * Robolectric only records startService, so the service is built from that recorded intent and
     * put through create and onStartCommand with flags 0 and start id 1, as the system would.
     */
    private fun start() {
        app.nmeaServiceManager.startService()
        controller = Robolectric.buildService(NMEABackgroundService::class.java, TestSupport.lastStart(NMEABackgroundService::class.java))
            .create().startCommand(0, 1)
    }

    /**
     * Only code 0 carries parsed objects, and the reified type picks one kind of them.
     */
    private inline fun <reified T> messages() = received.filter { it.first == 0 }.map { it.second }.filterIsInstance<T>()

    @Test
    fun ggaAndRmcSetTheFixOnTheTestProvider() {
        start()
        // Sentences go out only after the service reports true on code 1, with its mock provider
        // in place.
        waitFor { received.contains(1 to true) }
        sendToService(
            nmea("GPGGA,120000.00,5545.3480,N,03737.0380,E,1,08,0.9,150.0,M,14.0,M,,"),
            nmea("GPRMC,120000.00,A,5545.3480,N,03737.0380,E,10.0,90.0,171226,,,A"),
            nmea("GPGGA,120001.00,5545.3480,N,03737.0380,E,1,08,0.9,150.0,M,14.0,M,,"),
            nmea("GPRMC,120001.00,A,5545.3480,N,03737.0380,E,10.0,90.0,171226,,,A")
        )
        assertTrue(waitFor { messages<Location>().isNotEmpty() })
        val fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!
        // 5545.3480 is 55 degrees plus 45.348 minutes, and 45.348 / 60 = 0.7558, giving 55.7558.
        // The longitude 03737.0380 gives 37 + 37.038 / 60 = 37.6173.
        assertEquals(55.7558, fix.latitude, 1e-6)
        assertEquals(37.6173, fix.longitude, 1e-6)
        // The altitude of 150.0 comes from the GGA sentences, since RMC carries none.
        assertEquals(150.0, fix.altitude, 1e-6)
        assertEquals(55.7558, messages<Location>().first().latitude, 1e-6)
        // every logged sentence reaches the log
        assertTrue(received.any { it.first == 3 && (it.second as String).startsWith("\$GPRMC,120001.00") })
    }

    @Test
    fun aSentenceWithAWrongChecksumIsDropped() {
        start()
        val ssm = nmea("GNSSM,1,GNSS-0001,1.0.0,100,1,,2026-12-17,12,35")
        // The SSM is sent with its two checksum digits set to 00. The intact GST after it acts as
        // a marker: once its LocationStatus arrives, the SSM has been handled and must not have
        // produced Info.
        sendToService(ssm.dropLast(2) + "00", nmea("GPGST,120000.00,1.2,1.5,1.1,45.0,3.0,4.0,3.1"))
        assertTrue(waitFor { messages<LocationStatus>().isNotEmpty() })
        assertTrue(messages<Info>().isEmpty())
    }

    @Test
    fun gsvAndGsaYieldSatellitesWithTheUsedInFixFlags() {
        start()
        // GSA lists satellites 02 and 05 as used in the fix, and GSV then describes 02, 05 and 07,
        // so only 2 and 5 may carry the flag.
        sendToService(
            nmea("GPGSA,A,3,02,05,,,,,,,,,,,1.6,0.9,1.3"),
            nmea("GPGSV,1,1,3,02,40,90,45,05,30,180,40,07,20,270,35")
        )
        // Waits for the Satellites message that holds all three.
        assertTrue(waitFor { messages<Satellites>().any { it.satellites.size == 3 } })
        val satellites = messages<Satellites>().last().satellites.filterIsInstance<ru.ixverix.gnssme.nmea.Satellite>()
        assertEquals(setOf(2, 5), satellites.filter { it.usedInFix }.map { it.id }.toSet())
    }

    @Test
    fun ssmYieldsTheDeviceInfo() {
        start()
        // The values checked below are the device id, the offered firmware version 1.1.0 and the
        // final field 35 as the time to location.
        sendToService(nmea("GNSSM,1,GNSS-0001,1.0.0,100,2,1.1.0,2026-12-17,12,35"))
        assertTrue(waitFor { messages<Info>().isNotEmpty() })
        val info = messages<Info>().first()
        assertEquals("GNSS-0001", info.id)
        assertEquals("1.1.0", info.fwNewVersion)
        assertEquals(35, info.timeToLocation)
        // The source matches the address the datagram came from.
        assertEquals("127.0.0.1", info.source)
    }

    @Test
    fun theTimePingCarriesTheCurrentTime() {
        // Port 48998 is bound on loopback before the service starts, so its first time ping is
        // caught. soTimeout makes receive throw after 3 seconds if nothing arrives.
        java.net.DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.soTimeout = 3000
            socket.bind(java.net.InetSocketAddress("127.0.0.1", 48998))
            start()
            val packet = java.net.DatagramPacket(ByteArray(64), 64)
            socket.receive(packet)
            // The payload is decimal epoch milliseconds and must lie within 5 seconds of the
            // test's own clock.
            val sent = String(packet.data, 0, packet.length).toLong()
            assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000)
        }
    }

    @Test
    fun aRefusedMockProviderSendsError1() {
        // With refuse set, the service cannot add its GPS test provider. It must report error
        // reason 1 on code 255 and never report started.
        TestLocationManager.refuse = true
        start()
        assertTrue(waitFor { received.any { it.first == 255 } })
        assertEquals(1, (received.first { it.first == 255 }.second as MessageType.Error).reason)
        assertFalse(received.contains(1 to true))
    }

    @Test
    fun noDataForAWhileSendsDisconnected() {
        start()
        // No sentence is sent, so a code 2 message must arrive by itself. The wait is 8 seconds
        // rather than the default 5.
        assertTrue(waitFor(8000) { received.any { it.first == 2 } })
    }

    @Test
    fun stoppingRemovesTheProviderAndReportsStopped() {
        start()
        assertTrue(TestLocationManager.testProviders.contains(LocationManager.GPS_PROVIDER))
        app.nmeaServiceManager.stopService()
        // Delivers the stop intent as start id 2 and destroys the service. The controller is
        // cleared so tearDown does not destroy the service a second time.
        controller!!.withIntent(TestSupport.lastStart(NMEABackgroundService::class.java)).startCommand(0, 2).destroy()
        controller = null
        // Stopping reports false on code 1 and sends a code 2 message. The provider and its last
        // fix must then be gone, and the manager's started flag reset.
        assertTrue(waitFor { received.contains(1 to false) && received.any { it.first == 2 } })
        assertFalse(TestLocationManager.testProviders.contains(LocationManager.GPS_PROVIDER))
        assertNull(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        assertFalse(app.nmeaServiceManager.started.get())
    }
}
