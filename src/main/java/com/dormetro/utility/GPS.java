/*
 * Gives one shared object that reports whether a location can be read and supplies the device's
 * position. sharedInstance must be called first: it stores the calling activity, fetches the
 * location manager and refreshes the provider and permission flags, all held in static fields
 * shared by every caller. getLastKnownLocation then registers the object for updates and reads a
 * cached fix, while onLocationChanged keeps later fixes and passes them on to a
 * ChatSendMapActivity. stopUsingGPS ends the updates and drops the manager, so sharedInstance has
 * to run again before the next read.
 */
package com.dormetro.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dormetro.ChatSendMapActivity;
import com.dormetro.R;

public final class GPS extends AppCompatActivity
             implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Created once when the class loads. Each sharedInstance call returns this same object but
     * replaces the stored activity, so callbacks and dialogs go to the most recent caller.
     */
    private static GPS _instance=new GPS();
    private static Activity _activity;
    private static LocationManager _locationManager;
    private static boolean _isGPSEnabled=false;
    private static boolean _isNetworkEnabled=false;
    private static boolean _canGetLocation=false;
    private static  boolean _isPermissionEnabled=false;
    private Location _location;
    private double _latitude;
    private double _longitude;

    private  static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; //1 m
    private  static final long MIN_TIME_BW_UPDATES = 1; //1 ms

    private GPS()
    {

    }

    public static GPS sharedInstance(Activity activity)
    {
        _activity=activity;

        _locationManager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        _isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        _isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(_isGPSEnabled || _isNetworkEnabled)
        {
            _canGetLocation=true;
        }
        else
        {
            _canGetLocation=false;
        }


        // Below API 23 runtime permission checks do not exist, so permission is taken as granted.
        if (Build.VERSION.SDK_INT >= 23 &&
                ActivityCompat.checkSelfPermission(_activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            _isPermissionEnabled=false;
        }
        else
        {
            _isPermissionEnabled=true;
        }

        return _instance;
    }

    @Override
    protected void onDestroy() {

        stopUsingGPS();
        super.onDestroy();
    }

    public Location getLastKnownLocation()
    {
        // When permission is missing, no updates are requested and the method returns whatever
        // location an earlier call or callback left, which can be null.
        if (Build.VERSION.SDK_INT >= 23 &&
                ActivityCompat.checkSelfPermission(_activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            _isPermissionEnabled=false;
        }
        else if(_canGetLocation)
        {
            // The network provider is tried first, and GPS only when no location is held
            // afterwards. If the network provider is off, a location left by an earlier call also
            // skips GPS.
            if (_isNetworkEnabled)
            {
                // Registers this object as listener with 1 ms and 1 m thresholds; new fixes then
                // arrive through onLocationChanged rather than through this return value.
                _locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                if (_locationManager != null)
                {
                    _location = _locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (_location != null)
                    {
                        _latitude = _location.getLatitude();
                        _longitude = _location.getLongitude();
                    }
                }
            }

            if (_isGPSEnabled && _location==null)
            {
                _locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                if (_locationManager != null)
                {
                    _location = _locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (_location != null)
                    {
                        _latitude = _location.getLatitude();
                        _longitude = _location.getLongitude();
                    }
                }
            }
        }

        return _location;
    }

    public  void stopUsingGPS()
    {
        if(_locationManager != null)
        {
            // Updates are removed and the manager dropped only while fine location permission is
            // granted; otherwise both stay as they are.
            if (ActivityCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
            {
                _locationManager.removeUpdates(this);
                _locationManager=null;
            }
        }
    }

    public boolean canGetLocation()
    {
        return _canGetLocation;
    }

    public boolean isPermissionEnabled()
    {
        return _isPermissionEnabled;
    }

    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);

        alertDialog.setTitle(_activity.getResources().getString(R.string.dialog_gps_setting_title));
        alertDialog.setMessage(_activity.getResources().getString(R.string.dialog_gps_setting_desp));

        alertDialog.setPositiveButton(_activity.getResources().getString(R.string.dialog_gps_setting_setting),
            new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog,int which)
                {
                    // Opens the system location settings. The flags are not refreshed on return,
                    // so sharedInstance has to be called again to see a change.
                    Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    _activity.startActivity(intent);
                }
            }
        );

        alertDialog.setNegativeButton(_activity.getResources().getString(R.string.dialog_msg_cancel),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }
        );

        alertDialog.show();
    }

    public void requestLocationPermission()
    {
        // Request code 103 is the one onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(_activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                103);
    }


    //-------------------------------------------------------
    // LocationListener
    public void onLocationChanged(Location location)
    {
        _location=location;

        // Every fix is stored, but it is forwarded only when the stored activity is a
        // ChatSendMapActivity.
        if(_activity instanceof ChatSendMapActivity)
        {
            ChatSendMapActivity activity=(ChatSendMapActivity)_activity;
            activity.GPSUpdate(location);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("-->", "onRequestPermissionsResult");

        if (requestCode == 103)
        {
            // Only the first result is read, and a denial leaves the flag unchanged instead of
            // setting it false.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                _isPermissionEnabled=true;
            }
        }
    }


}
