// Stand-in for Google Play services' fused location provider, which a Robolectric "device" lacks:
// a Robolectric shadow of LocationServices whose client forwards to the platform LocationManager's
// GPS provider. It makes up no fixes: they come from what a run feeds that provider (for example
// ShadowLocationManager.simulateLocation). Registered in src/test/resources/robolectric.properties.
package stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val listeners = mutableMapOf<LocationCallback, LocationListener>()

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the members the app calls; any other throws.
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, args ->
                when {
                    method.name == "requestLocationUpdates" && args.size == 3 && args[1] is LocationCallback -> {
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        synchronized(listeners) { listeners.put(callback, listener) }?.let(manager::removeUpdates)
                        // Only the GPS provider and the request's interval are used here. The
                        // request's priority, minimum update distance and other settings are
                        // ignored, and each fix arrives as its own one-location result, whereas
                        // Play services fuses sources and honours those settings.
                        manager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, args[2] as Looper,
                        )
                        Tasks.forResult(null)
                    }
                    method.name == "removeLocationUpdates" && args?.singleOrNull() is LocationCallback -> {
                        synchronized(listeners) { listeners.remove(args[0]) }?.let(manager::removeUpdates)
                        Tasks.forResult(null)
                    }
                    method.name == "toString" -> "FusedLocationStandIn"
                    else -> throw UnsupportedOperationException("${method.name} is not in the stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
