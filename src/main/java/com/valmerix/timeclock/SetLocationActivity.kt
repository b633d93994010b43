/*
 * Shows the stored GPS and picked coordinates along with the auto_coord switch, and opens
 * MapsActivity to pick a new point. reCalc reloads everything from KeyValueDB on create and on
 * each resume, so values saved by MapsActivity appear once it finishes. Empty stored values are
 * shown as "0.0".
 */
package com.valmerix.timeclock

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

open class SetLocationActivity : AppCompatActivity() {

    /**
     * Guards the switch listener so that repeated reCalc calls attach it only once per activity
     * instance.
     */
    private var isActive = false
    private lateinit var mySwitch: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // Activate ActionBar if found
        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } catch (e: NullPointerException) {
        }

        reCalc()
    }

    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        reCalc()
    }

    private fun reCalc() {
            // read data
            var coordLat = KeyValueDB.getStoreString(this, "coord_lat")
            var coordLong = KeyValueDB.getStoreString(this, "coord_lon")
            var coordLatNew = KeyValueDB.getStoreString(this, "coord_lat_str")
            var coordLongNew = KeyValueDB.getStoreString(this, "coord_lon_str")

            if ( (coordLatNew=="") ) {
                coordLatNew = "0.0"
            }
        if (     (coordLongNew=="")           ) {
            coordLongNew = "0.0"
        }
            if (coordLat=="") {
                coordLat = "0.0"
            }
            if (coordLong=="") {
                coordLong = "0.0"
            }

            // apply data to the textviews
            findViewById<TextView>(R.id.location_lat).setText(coordLat)
            findViewById<TextView>(R.id.location_lon).setText(coordLong)
            findViewById<TextView>(R.id.location_lat_str).setText(coordLatNew)
            findViewById<TextView>(R.id.location_lon_str).setText(coordLongNew)

        // The switch starts checked when auto_coord was never saved (empty) or is "true"; only a
        // stored "false" leaves it off.
        mySwitch = findViewById(R.id.auto_coord) as Switch
        // read from DB
        mySwitch.isChecked = (KeyValueDB.getStoreString(this, "auto_coord")=="") ||
                (KeyValueDB.getStoreString(this, "auto_coord")=="true")
            // On the first call, isChecked is set before the listener exists, so loading the
            // stored state writes nothing back.
            if (!isActive) {
                // Attach the listener only once
                mySwitch.setOnCheckedChangeListener { _, isChecked ->
                    KeyValueDB.setStoreString(this.application, "auto_coord", if (isChecked) "true" else "false")
                }
                isActive = true
            }


    }

    /**
     * MapsActivity writes coord_lat_str/coord_lon_str, and onResume then displays them.
     */
    open fun locationDetect(v: View) {
        val intent = Intent(this, MapsActivity::class.java)
        startActivity(intent)
    }

}
