package me.twig.twigme.receivers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import me.twig.twigme.activities.MainActivity;

/**
 * Location listener of MainActivity: each fix goes to MainActivity.setCurrentLocation, which keeps
 * it (and, after a first fix, removes this listener).
 */
public class LocationReceiver implements LocationListener
{
    private final MainActivity activity;

    public LocationReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (location != null)
        {
            activity.setCurrentLocation(location);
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
}
