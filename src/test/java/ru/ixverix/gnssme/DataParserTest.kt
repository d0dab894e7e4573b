/*
 * Feeds NMEA sentences, built by TestSupport.nmea, to one DataParser and checks what it hands its
 * messageConsumer, collected in order in messages: coordinate and time parsing, fix status codes,
 * the drms extra, and how GSV, GSA and PUBX,03 sentences become Satellites messages.
 */
package ru.ixverix.gnssme

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixverix.gnssme.TestSupport.nmea
import ru.ixverix.gnssme.nmea.DataParser
import ru.ixverix.gnssme.nmea.LocationStatus
import ru.ixverix.gnssme.nmea.Message
import ru.ixverix.gnssme.nmea.Satellite
import ru.ixverix.gnssme.nmea.Satellites

/** The rules of DataParser that the service rests on. */
@RunWith(RobolectricTestRunner::class)
class DataParserTest {
    private val parser = DataParser()
    private val messages = mutableListOf<Message>()

    init {
        parser.messageConsumer = java.util.function.Consumer { messages.add(it) }
    }

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * Satellite entries of the latest Satellites message only.
     */
    private fun satellites() = messages.filterIsInstance<Satellites>().last().satellites.filterIsInstance<Satellite>()

    @Test
    fun coordinatesAreSignedDegrees() {
        // 4807.038 is 48 degrees and 7.038 minutes, so 48 + 7.038/60 = 48.1173; W turns 11 + 31/60
        // negative, and an empty hemisphere gives 0.
        assertEquals(48.1173, DataParser.parseCoordinate("4807.038", "N"), 1e-7)
        assertEquals(-11.5166667, DataParser.parseCoordinate("01131.000", "W"), 1e-7)
        assertEquals(0.0, DataParser.parseCoordinate("4807.038", ""), 0.0)
    }

    @Test
    fun aTimeOfDayMoreThan12HoursAwayIsTakenOnTheNeighbouringDay() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // 13 hours ahead of the phone's time of day
        val ahead = (now % day + 13 * 3_600_000L) % day
        val raw = String.format("%02d%02d%02d.000", ahead / 3_600_000, ahead / 60_000 % 60, ahead / 1000 % 60)
        val parsed = parser.parseNmeaTime(raw)
        // Dividing and multiplying by 1000 drops the milliseconds that raw cannot carry.
        assertEquals(ahead / 1000 * 1000, Math.floorMod(parsed, day))
        // At 05:00 now, ahead is 18:00; today's 18:00 lies 13 hours later, so the parse must yield
        // yesterday's, 11 hours earlier.
        assertTrue(Math.abs(now - parsed) <= 12 * 3_600_000L)
    }

    @Test
    fun statusCodesFollowTheFixState() {
        parser.dispatch(nmea("GPRMC,120000.00,V,,,,,,,171226,,,N"), "s")
        parser.dispatch(nmea("GPGGA,120000.00,,,,,0,00,99.9,,M,,M,,"), "s")
        parser.dispatch(nmea("GPGST,120000.00,1.2,1.5,1.1,45.0,3.0,4.0,3.1"), "s")
        parser.dispatch(nmea("GPRMC,120000.00,X,,,,,,,171226,,,N"), "s")
        assertEquals(listOf(1, 1, 2), messages.filterIsInstance<LocationStatus>().map { it.status })
        // The GST latitude and longitude errors 3 and 4 give the square root of 9 + 16, which is
        // 5.
        assertEquals(5f, parser.location.extras!!.getFloat("drms"), 1e-6f)
    }

    @Test
    fun aGsvSequencePublishesOnlyWithItsLastMessage() {
        parser.dispatch(nmea("GPGSV,2,1,5,01,40,90,45,02,30,180,40,03,20,270,35,04,10,0,30"), "s")
        // Part 1 of 2 publishes nothing.
        assertTrue(messages.isEmpty())
        parser.dispatch(nmea("GLGSV,1,1,1,65,40,90,0"), "s")
        // The GLGSV between the two parts does not break the GPS sequence.
        parser.dispatch(nmea("GPGSV,2,2,5,05,50,45,25"), "s")
        assertEquals((1..5).toSet(), satellites().map { it.id }.toSet())
        // a GSA inside the next sequence still sends the whole published list
        parser.dispatch(nmea("GPGSV,2,1,5,06,40,90,45"), "s")
        parser.dispatch(nmea("GPGSA,A,3,01,02,,,,,,,,,,,1.8,0.9,1.5"), "s")
        assertEquals((1..5).toSet(), satellites().map { it.id }.toSet())
        // a new sequence replaces the system's satellites
        parser.dispatch(nmea("GPGSV,1,1,1,07,40,90,45"), "s")
        assertEquals(listOf(7), satellites().map { it.id })
    }

    @Test
    fun pubx03SetsTheUsedInFixFlagsFromItsStatus() {
        parser.dispatch(nmea("PUBX,03,3,02,U,090,40,45,010,05,e,180,30,40,000,07,-,270,20,0,000"), "s")
        val byId = satellites().associateBy { it.id }
        // The satellite with status - is left out; U marks used in fix, e ephemeris only.
        assertEquals(setOf(2, 5), byId.keys)
        assertTrue(byId[2]!!.usedInFix)
        assertTrue(byId[5]!!.hasEphemeris && !byId[5]!!.usedInFix)
    }
}
