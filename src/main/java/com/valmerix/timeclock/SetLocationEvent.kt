/*
 * Click handler that starts SetLocationActivity from the context of whichever view was clicked.
 */
package com.valmerix.timeclock

import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class SetLocationEvent : AppCompatActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(v.context, SetLocationActivity::class.java)
        v.context.startActivity(intent)
    }
}
