/*
 * Stand-in (stubs/) for Play services' fused location provider, which Robolectric lacks. It is a
 * Robolectric shadow of LocationServices: a test names it in @Config(shadows = LocationStandIn.class),
 * and LocationServices.getFusedLocationProviderClient then hands the app a client whose
 * requestLocationUpdates keeps the callback with its looper (the caller's looper when none is
 * given, as Play services does) and throws SecurityException without a location permission.
 * moveTo(latitude, longitude) puts the phone at a place: every kept callback gets a LocationResult
 * with it on its looper, and a callback that asks later gets the current place straight away.
 * removeLocationUpdates(callback) drops a kept callback; requests() counts those still kept.
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class LocationStandIn {
    private static final Map<LocationCallback, Looper> callbacks = new ConcurrentHashMap<>();
    private static volatile Location here;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new Client(context);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new Client(activity);
    }

    @Resetter
    public static void reset() {
        callbacks.clear();
        here = null;
    }

    /** How many callbacks still get updates (the provider stays on while any does). */
    public static int requests() {
        return callbacks.size();
    }

    /** The phone is now at this place; the callbacks get it when their loopers run. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        here = location;
        callbacks.forEach((callback, looper) -> deliver(callback, looper, location));
    }

    private static void deliver(LocationCallback callback, Looper looper, Location location) {
        new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(List.of(location))));
    }

    private static final class Client implements FusedLocationProviderClient {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Play services performs this same permission check and throws the same
            // SecurityException; nothing of the request itself (interval, priority) is stored
            // here, so every kept callback gets each moveTo place however often it asked for
            // updates.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
            }
            if (looper == null) {
                looper = Looper.myLooper();
                if (looper == null) {
                    throw new IllegalStateException("invalid null looper");
                }
            }
            callbacks.put(callback, looper);
            Location location = here;
            if (location != null) {
                deliver(callback, looper, location);
            }
            return Tasks.forResult(null);
        }

        private static <T> Task<T> unsupported() {
            return Tasks.forException(new UnsupportedOperationException("not part of the stand-in"));
        }

        /**
         * This throws, while the real client returns its API key.
         */
        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            throw new UnsupportedOperationException("not part of the stand-in");
        }

        @Override
        public Task<Void> flushLocations() {
            return unsupported();
        }

        @Override
        public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
            return unsupported();
        }

        @Override
        public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
            return unsupported();
        }

        @Override
        public Task<Location> getLastLocation() {
            return unsupported();
        }

        @Override
        public Task<Location> getLastLocation(LastLocationRequest request) {
            return unsupported();
        }

        @Override
        public Task<LocationAvailability> getLocationAvailability() {
            return unsupported();
        }

        @Override
        public Task<Void> removeLocationUpdates(PendingIntent intent) {
            return unsupported();
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            callbacks.remove(callback);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationListener listener) {
            return unsupported();
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
            return unsupported();
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
            return unsupported();
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
            return unsupported();
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) {
            return unsupported();
        }

        @Override
        public Task<Void> setMockLocation(Location location) {
            return unsupported();
        }

        @Override
        public Task<Void> setMockMode(boolean mockMode) {
            return unsupported();
        }
    }
}
