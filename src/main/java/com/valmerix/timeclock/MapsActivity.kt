/*
 * Lets the user choose a location on a Google map and saves it as coord_lat_str/coord_lon_str.
 * When the map is ready, getCoordinates picks the start point and two markers are placed there:
 * one stays as the previous location, and the other follows the camera centre through
 * onCameraMove. locationSet stores the camera target and closes the screen, while locationWhereMe
 * jumps to the stored GPS fix. mMap and mMarkerPos stay null until onMapReady runs, so the button
 * handlers depend on it having run first.
 */
package com.valmerix.timeclock

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.collection.ArrayMap
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MapsActivity : FragmentActivity(), GoogleMap.OnCameraMoveListener, OnMapReadyCallback  {

    private  var mMap : GoogleMap? = null
    private  var mMarkerPos: Marker? = null
    /**
     * Returns the latitude under key "0" and the longitude under "1". Picked coordinates are used
     * only if both are stored; otherwise both come from coord_lat/coord_lon. Example:
     * coord_lat_str "32.1" and coord_lon_str "" with coord_lat "31.5" and coord_lon "34.8" gives
     * 31.5 and 34.8.
     */
    fun getCoordinates() : ArrayMap<String, String?> {
        val coordinates = ArrayMap<String,String?>()

        var coordLat = KeyValueDB.getStoreString(this, "coord_lat")
        val coordLong = KeyValueDB.getStoreString(this, "coord_lon")
        var coordLatNew = KeyValueDB.getStoreString(this, "coord_lat_str")
        var coordLongNew = KeyValueDB.getStoreString(this, "coord_lon_str")
        // Fall back to the GPS coordinates when no location was picked on the map
        var useGps = false
        // A missing picked latitude or longitude switches to the coord_lat/coord_lon values
        // written from the GPS fix.
        if (coordLatNew=="") {
            coordLatNew = "0.000000"
            useGps = true
        }
        if (coordLongNew=="") {
            coordLongNew = "0.000000"
            useGps = true
        }
        if (useGps) {
            if (coordLat=="0.0") {
                coordLat = "0.000000"
            }
            // In the GPS branch, coordLongNew is reused as the output longitude and takes
            // coord_lon, with "0.0" turned into "0.000000".
            coordLongNew = if (coordLong=="0.0") "0.000000" else coordLong
        } else {
            // In the picked branch, coordLongNew already holds the picked longitude, so only the
            // latitude is copied.
            coordLat = coordLatNew
        }
        // Covers coord_lat or coord_lon never having been written, so a never-set location opens
        // at 0,0.
        if (coordLat=="") {
            coordLat = "0.000000"
        }
        if (coordLongNew=="") {
            coordLongNew = "0.000000"
        }
        coordinates["0"] = coordLat
        coordinates["1"] = coordLongNew
        return coordinates;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        mMap = map
        val coordinates = getCoordinates();
        val  gLat: Double = coordinates["0"]!!.toDouble();
        val  gLon: Double = coordinates["1"]!!.toDouble();
        val  coord = LatLng(gLat, gLon);

        map.addMarker(    MarkerOptions()
            .position(coord)
            .title(this.getString(R.string.location_prev))
        )
        // The icon is the drawable marker_min, scaled to 62 by 120 pixels. This marker is the one
        // that onCameraMove and locationWhereMe move.
        mMarkerPos =map.addMarker(    MarkerOptions()
            .position(coord)
            .title(this.getString(R.string.select_location))
            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_min",62, 120)))
        )

        // The listener is registered after mMarkerPos is assigned, so onCameraMove runs only once
        // the moving marker exists.
        mMap!!.setOnCameraMoveListener(this)
        mMap!!.uiSettings.isMyLocationButtonEnabled = true
        mMap!!.uiSettings.isMapToolbarEnabled = true

        map.moveCamera(CameraUpdateFactory.newLatLng(coord))

    }

    /**
     * Finds the drawable by name at run time and scales it to the given size without filtering.
     */
    fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        val imageBitmap =
            BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", packageName))
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false)
    }

    override fun onCameraMove() {
        // Keep the selection marker at the camera centre
        val latlong = mMap!!.cameraPosition
        val lat_cur = latlong.target.latitude
        val lon_cur = latlong.target.longitude
        mMarkerPos!!.position = LatLng(lat_cur, lon_cur)
    }

    fun locationSet(v: View) {
        // The saved point is the camera target, which onCameraMove keeps equal to the moving
        // marker.
        val latlon = mMap!!.cameraPosition.target
        val lat_cur = latlon.latitude
        val lon_cur = latlon.longitude
        // getCoordinates prefers these picked keys next time, and SetLocationActivity shows them
        // on resume.
        KeyValueDB.setStoreString(this, "coord_lat_str", lat_cur.toString())
        KeyValueDB.setStoreString(this, "coord_lon_str", lon_cur.toString())
        Log.e("CAM COORD", "lat=$lat_cur lon=$lon_cur")
        finish()
    }

    fun locationWhereMe(v: View) {
        // With no GPS fix stored yet the map stays where it is.
        val coordLat = KeyValueDB.getStoreString(this, "coord_gps_lat").toString().toDoubleOrNull() ?: return;
        val coordLong = KeyValueDB.getStoreString(this, "coord_gps_lon").toString().toDoubleOrNull() ?: return;
        val  coord = LatLng(coordLat,coordLong)
        // coord_gps_lat/coord_gps_lon are written only by GetLocationAuto after a nonzero fix. A
        // null read becomes "null" through toString, fails to parse and returns early.
        mMarkerPos!!.position = LatLng(coordLat,coordLong)
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(coord));
        Log.e("GET MY","COORD = $coord")
    }

}
