package com.valmerix.timeclock

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // versionStr is assigned in the try and again in the catch, so it is a var. Any failure
        // while reading package info shows the fallback text instead.
        var versionStr : String
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionStr = pInfo.versionName
        } catch (e: Exception) {
            versionStr = "data not found"
        }
        val verData = findViewById<TextView>(R.id.about_version_data)
        verData.text = versionStr

        // Activate ActionBar if found
        try {
            // With no action bar, ?. skips the call. The catch only covers an exception thrown
            // inside setDisplayHomeAsUpEnabled.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } catch (e: NullPointerException) {
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * This is public and takes a View so it matches the signature a layout onClick attribute binds
     * to.
     */
    fun openDeveloper (v: View) {
        // Open default browser and navigate to the developer's site
        val browserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://developer.example/profile"))
        startActivity(browserIntent)
    }
}
