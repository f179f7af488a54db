/*
 * Keeps a best-known device location in a process-wide singleton. startRequestingLocationUpdates
 * seeds the fix from the best enabled provider's last known location and subscribes to
 * network-provider updates. Each onLocationChanged fix replaces the current one only if
 * isBetterLocation prefers it. stopRequestingLocationUpdates unsubscribes, and
 * getLastKnownLocation formats the fix as "lat,lon" text. mIsRequestingLocationUpdates makes
 * repeated start or stop calls do nothing.
 */
package br.com.obroro.nomad.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

public class LocationUtil implements LocationListener
{
    /**
     * This is 600000 ms. It serves both as the minimum interval between updates and as the age
     * threshold in isBetterLocation.
     */
    private static final int TEN_MINUTES = 1000 * 60 * 10;

    private static LocationUtil sInstance = null;

    private boolean mIsRequestingLocationUpdates = false;
    private Location mLastKnownLocation = null;

    private LocationUtil()
    {
    }

    /**
     * The single instance is also the registered listener, so start and stop always refer to the
     * same listener object.
     */
    public static LocationUtil getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LocationUtil();
        }
        return sInstance;
    }

    public void startRequestingLocationUpdates(Context ctx)
    {
        if (!mIsRequestingLocationUpdates)
        {
            LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

            // With an empty Criteria and enabledOnly true, getBestProvider returns any enabled
            // provider, or null when none is enabled.
            String locationProvider = locationManager.getBestProvider(new Criteria(), true);

            boolean locationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (locationPermission)
            {
                // Register the listener with the Location Manager to receive location updates
                if (locationProvider != null)
                {
                    // Seeding overwrites any previous fix without comparing the two.
                    mLastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                }

                // Updates come only from the network provider. If it is disabled the flag stays
                // false, so a later start call tries again.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) // Check if the NETWORK_PROVIDER is active
                {
                    // Updates arrive at most every ten minutes and only after at least 100 m of
                    // movement.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TEN_MINUTES, 100, this);
                    mIsRequestingLocationUpdates = true;
                }
            }
        }
    }

    public void stopRequestingLocationUpdates(Context ctx)
    {
        if (mIsRequestingLocationUpdates)
        {
            LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
            // removeUpdates must receive the same listener instance that registered, which the
            // singleton provides.
            locationManager.removeUpdates(this);
            mIsRequestingLocationUpdates = false;
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return choice
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean choice;

        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            choice = true;
        }
        else
        {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a new fix taken 11 minutes after the current one has timeDelta 660000 >
            // 600000, so it wins regardless of accuracy. One taken 11 minutes before the current
            // fix loses.
            boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than ten minutes since the current location, use the new location because the user has likely moved
            if (isSignificantlyNewer)
            {
                choice = true;
            }
            // If the new location is more than ten minutes older, it must be worse
            else if (isSignificantlyOlder)
            {
                choice = false;
            }
            else
            {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                choice = isMoreAccurate ||
                        isNewer && !isLessAccurate ||
                        isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }

        return choice;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2)
    {
        boolean sameProvider;

        // Two null providers count as the same provider.
        if (provider1 == null)
        {
            sameProvider = provider2 == null;
        }
        else
        {
            sameProvider = provider1.equals(provider2);
        }

        return sameProvider;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // This runs only while updates are registered, and the stored fix changes only when the
        // new one is preferred.
        if (isBetterLocation(location, mLastKnownLocation))
        {
            mLastKnownLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    public String getLastKnownLocation()
    {
        String location = "";

        if (mLastKnownLocation != null)
        {
            // Locale.US forces a dot as the decimal separator, so the comma only separates
            // latitude from longitude, e.g. "12.500000,-3.250000". The result is an empty string
            // until a fix exists.
            location = String.format(Locale.US, "%f,%f", mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        }

        return location;
    }
}
