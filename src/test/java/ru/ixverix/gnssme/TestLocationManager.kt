package ru.ixverix.gnssme

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The platform's test (mock) providers, which Robolectric does not model: a location set on a
 * test provider becomes its last known location. With refuse set, adding one fails as it does
 * for an app that is not the mock location app.
 */
@Implements(LocationManager::class)
class TestLocationManager : ShadowLocationManager() {
    @Implementation
    protected fun addTestProvider(name: String, requiresNetwork: Boolean, requiresSatellite: Boolean,
                                  requiresCell: Boolean, hasMonetaryCost: Boolean, supportsAltitude: Boolean,
                                  supportsSpeed: Boolean, supportsBearing: Boolean, powerUsage: Int, accuracy: Int) {
        if (refuse) throw SecurityException("not allowed to perform MOCK_LOCATION")
        testProviders.add(name)
    }

    @Implementation
    protected fun setTestProviderEnabled(name: String, enabled: Boolean) {
        require(name in testProviders) { "provider $name is not a test provider" }
        setProviderEnabled(name, enabled)
    }

    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) {
        require(name in testProviders) { "provider $name is not a test provider" }
        require(location.isComplete) { "incomplete location object" }
        setLastKnownLocation(name, location)
    }

    @Implementation
    protected fun removeTestProvider(name: String) {
        require(testProviders.remove(name)) { "provider $name is not a test provider" }
        setLastKnownLocation(name, null)
    }

    companion object {
        @JvmStatic
        var refuse = false
        val testProviders: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        fun clear() {
            refuse = false
            testProviders.clear()
        }
    }
}
