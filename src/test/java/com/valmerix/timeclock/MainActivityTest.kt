package com.valmerix.timeclock

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    /** Stores coordinates at latitude 10 whose local time, in a fixed-offset zone, is [hour]:xx. */
    private fun placeAt(hour: Int): Location {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)))
        KeyValueDB.setStoreString(app, "coord_lat", "10.0")
        KeyValueDB.setStoreString(app, "coord_lon", "${offset * 15}.0")
        return Location("10.0", "${offset * 15}.0")
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun minutes(hhmm: String) = hhmm.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    private fun MainActivity.clockSeconds() =
        text(R.id.time_h).toInt() * 3600 + text(R.id.time_m).toInt() * 60 + text(R.id.time_s).toInt()

    @Test
    fun clockShowsSunTimesForStoredCoordinatesAndTicks() {
        val location = placeAt(12)
        val calculator = SunriseSunsetCalculator(location, TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT))
        val sunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance())
        val sunset = calculator.getOfficialSunsetForDate(Calendar.getInstance())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(minutes(sunrise), minutes(activity.text(R.id.time_sunrise)))
        assertEquals(minutes(sunset), minutes(activity.text(R.id.time_sunset)))
        assertEquals(minutes(sunset) + 72, minutes(activity.text(R.id.time_starsrise)))
        assertEquals(minutes(sunset) - minutes(sunrise), minutes(activity.text(R.id.time_length)))
        assertEquals((minutes(sunset) - minutes(sunrise)) / 12, minutes(activity.text(R.id.time_hour)))
        assertEquals(app.getString(R.string.time_isday), activity.text(R.id.time_suntime))
        assertEquals(app.getString(R.string.time_type_0), activity.text(R.id.time_type))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sun_position).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.moon_position).visibility)
        // Near local noon about half the day has passed: about six seasonal hours
        val before = activity.clockSeconds()
        assertEquals(6.0, before / 3600.0, 1.0)

        // A day of 11 to 13 hours ticks every 0.9 to 1.1 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(before + 1, activity.clockSeconds())
    }
}
