package ru.ixverix.gnssme

import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import ru.ixverix.gnssme.nmea.DataParser
import ru.ixverix.gnssme.nmea.Info
import ru.ixverix.gnssme.nmea.Message

/**
 * The parser of UDPGPSManager: DataParser's checks and parsing, the mock provider of
 * NMEABackgroundService, and a queue of the fixes, each with the device's id (gnssme_id).
 */
class NmeaParser(accuracy: Float, logConsumer: Consumer<String>?) {
    private val parser = DataParser()
    private val fixes = ConcurrentLinkedQueue<Location>()
    private val provider = ServicePart()
    @Volatile
    private var deviceId = ""

    init {
        parser.accuracy = accuracy
        if (logConsumer != null) parser.logConsumer = logConsumer
        provider.active = AtomicBoolean()
        provider.worker = parser
    }

    fun setLocationManager(lm: LocationManager) {
        provider.backend = lm
        val locationConsumer = MockLocationConsumer(provider, lm)
        provider.output = locationConsumer
        parser.messageConsumer = locationConsumer.andThen { message ->
            if (message is Info) deviceId = message.id
            if (message is ru.ixverix.gnssme.nmea.Location) {
                val extras = message.extras ?: Bundle()
                extras.putString("gnssme_id", deviceId)
                message.extras = extras
                fixes.add(message)
            }
        } as Consumer<Message>
    }

    /** The name is always the GPS provider, which is the only one the app replaces. */
    fun enableMockLocationProvider(name: String, force: Boolean) = provider.enable()

    fun disableMockLocationProvider() = provider.disable()

    /** Returns the sentence when it passed the checks, else null. */
    fun parseNmeaSentence(sentence: String): String? =
        if (parser.dispatch(sentence, "")) sentence.trim() else null

    fun pullNotifyFix(): Location? = fixes.poll()
}
