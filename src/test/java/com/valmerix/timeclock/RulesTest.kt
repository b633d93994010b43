/*
 * Checks single rules that the clock screen and the widget share: Hebrew numeral spelling in
 * MainFunc.FormatHebrew, a night that crosses midnight, the choice between automatic and picked
 * coordinates, the star-rise day type and carrying in TimeInc. Each test fixes place and zone
 * through placeAt, then reads MainActivity's views and, where a rule covers the widget too, a
 * newly created TimeWidgetWhite view.
 */
package com.valmerix.timeclock

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the clock and the widget rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : ClockTestBase() {

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Creating the widget has the shadow manager run its provider's update, so the returned view
     * already carries text for the stored place.
     */
    private fun widgetView() = shadowOf(AppWidgetManager.getInstance(app)).let {
        it.getViewFor(it.createWidget(TimeWidgetWhite::class.java, R.layout.time_widget_white))
    }

    @Test
    fun hebrewNumeralsSpellFifteenAndSixteenApartAndWrapAt400() {
        // Zero yields the placeholder --; 401 yields a single letter, as the count wraps at 400.
        assertEquals("--", MainFunc.FormatHebrew(0))
        assertEquals("כג", MainFunc.FormatHebrew(23))
        assertEquals("טו", MainFunc.FormatHebrew(15))
        assertEquals("קטז", MainFunc.FormatHebrew(116))
        assertEquals("א", MainFunc.FormatHebrew(401))
    }

    @Test
    fun nightThatWrapsPastMidnightIsHalfGoneAtMidnight() {
        // Local midnight on the zone's meridian lies near the middle of the night.
        placeAt(0)
        val activity = startMain()
        val widget = widgetView()

        assertEquals(app.getString(R.string.time_isnight), activity.text(R.id.time_suntime))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.moon_position).visibility)
        // The night runs from sunset to the next sunrise, so about 6.5 seasonal hours have passed
        // at midnight, on the clock and the widget alike.
        assertEquals(6.5, activity.clockSeconds() / 3600.0, 1.0)
        assertEquals(6.5, minutes(widget.findViewById<TextView>(R.id.main_text).text.toString()) / 60.0, 1.0)
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.moon_position).visibility)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.sun_position).visibility)
    }

    @Test
    fun autoCoordFalseChoosesPickedCoordinatesInClockAndWidget() {
        // The picked pair goes under the _str keys, at local noon.
        val picked = placeAt(12, "coord_lat_str", "coord_lon_str")
        // Automatic coordinates where it is evening, far north
        KeyValueDB.setStoreString(app, "coord_lat", "60.0")
        // 90 degrees further east is six hours ahead, so the automatic place is in its evening.
        KeyValueDB.setStoreString(app, "coord_lon", "${picked.longitude.toDouble() + 90}")
        KeyValueDB.setStoreString(app, "auto_coord", "false")
        val activity = startMain()

        // With auto_coord false, both readers must use the picked pair: sunrise, daytime and
        // widget all match it.
        assertEquals(sunTimes(picked).first, minutes(activity.text(R.id.time_sunrise)))
        assertEquals(app.getString(R.string.time_isday), activity.text(R.id.time_suntime))
        assertEquals(6.5, minutes(widgetView().findViewById<TextView>(R.id.main_text).text.toString()) / 60.0, 1.0)
    }

    @Test
    fun starRiseTypeMovesTheDaysEndButNotStarRise() {
        val (sunrise, sunset) = sunTimes(placeAt(12))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("timeclock_option_type", "1").commit()
        val activity = startMain()

        // Type 1 ends the day at star rise, so length is sunset + 72 - sunrise while star rise
        // itself stays sunset + 72.
        assertEquals(sunset + 72 - sunrise, minutes(activity.text(R.id.time_length)))
        assertEquals(sunset + 72, minutes(activity.text(R.id.time_starsrise)))
    }

    @Test
    fun anHourOfTicksAdvancesTheHourOnly() {
        placeAt(12)
        val activity = startMain()
        val before = activity.clockSeconds()

        // No looper idling here, so only these direct calls move the clock; 3600 seconds carry
        // through minutes into exactly one more hour, and a start near 6.5 hours keeps the sum
        // clear of any wrap.
        repeat(3600) { activity.TimeInc() }
        assertEquals(before + 3600, activity.clockSeconds())
    }
}
