/*
 * Reads the device's last known location through the fused location provider and saves it as
 * strings in KeyValueDB. currentActivity must be assigned before GetLocationAutoGet is called,
 * because it supplies both the context and the permission request. When fine location is granted,
 * the call starts an asynchronous lookup and returns true at once. The listener later writes both
 * coord_lat/coord_lon and coord_gps_lat/coord_gps_lon, which MapsActivity and SetLocationActivity
 * read.
 */
package com.valmerix.timeclock

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class GetLocationAuto {
    companion object {

        private var mFusedLocationClient: FusedLocationProviderClient? = null
        /**
         * Being lateinit, reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentActivity: MainActivity

        @SuppressLint("LongLogTag")
        fun GetLocationAutoGet(): Boolean {
            var permitted = true;
            // The permission check runs only on API 21 and up; below that, permitted stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ContextCompat.checkSelfPermission(
                        currentActivity.application,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // This call does not wait for the user's answer; it reports false and fetches
                    // nothing.
                    currentActivity.reqPerm()
                    permitted = false
                }
            }
            if (permitted) {
                mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(currentActivity)
                // lastLocation can deliver null when the device holds no cached fix.
                mFusedLocationClient!!.lastLocation.addOnSuccessListener { location ->
                    // Got last known location
                    // Prevent the NULL crash
                    if (location == null) {
                        Log.e("NULL", "LOCATION NULL")
                    } else {
                        Log.e("LOCATION", location.latitude.toString())
                    }

                    if (location != null) {
                        val lat = location.latitude
                        val long = location.longitude
                        Log.e("LOCATON", "$lat = $long")
                        // Only mind non-0 values
                        if (lat != 0.0 && long != 0.0) {
                            // Both pairs get the same values. coord_gps_lat/coord_gps_lon keep the
                            // last real fix for MapsActivity.locationWhereMe, and
                            // coord_lat/coord_lon feed getCoordinates and SetLocationActivity.
                            KeyValueDB.setStoreString(
                                currentActivity.application,
                                "coord_lat",
                                lat.toString()
                            )
                            KeyValueDB.setStoreString(
                                currentActivity.application,
                                "coord_lon",
                                long.toString()
                            )
                            KeyValueDB.setStoreString(
                                currentActivity.application,
                                "coord_gps_lat",
                                lat.toString()
                            )
                            KeyValueDB.setStoreString(
                                currentActivity.application,
                                "coord_gps_lon",
                                long.toString()
                            )
                            Log.i("GET & SET LatLon", "lat: $lat lon: $long")
                        } else {
                            Log.e("GET LatLon", "lat: $lat lon: $long")
                        }
                    }
                }
                // True means the lookup was started, not that coordinates were stored yet.
                return true
            } else {
                Log.e("LOCATION", "FALSE!!!")
                return false
            }
        }
    }
}
