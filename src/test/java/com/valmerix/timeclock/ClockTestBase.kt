package com.valmerix.timeclock

import android.app.Activity
import android.widget.TextView
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import org.junit.After
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The clock reads the real time: tests fix it with a zone on summer time all year and a longitude that fits. */
abstract class ClockTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    /** Stores coordinates at latitude 10 under [latKey]/[lonKey] whose local time is [hour]:xx. */
    protected fun placeAt(hour: Int, latKey: String = "coord_lat", lonKey: String = "coord_lon"): Location {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(SimpleTimeZone((offset - 1) * 3600000, "Summer", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 86400000))
        KeyValueDB.setStoreString(app, latKey, "10.0")
        KeyValueDB.setStoreString(app, lonKey, "${offset * 15}.0")
        return Location("10.0", "${offset * 15}.0")
    }

    /** Official sunrise and sunset in minutes after midnight, as SunriseSunsetCalculator gives them. */
    protected fun sunTimes(location: Location): Pair<Int, Int> {
        val calculator = SunriseSunsetCalculator(location, TimeZone.getDefault())
        return minutes(calculator.getOfficialSunriseForDate(Calendar.getInstance())) to
                minutes(calculator.getOfficialSunsetForDate(Calendar.getInstance()))
    }

    protected fun minutes(hhmm: String) = hhmm.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun MainActivity.clockSeconds() =
        text(R.id.time_h).toInt() * 3600 + text(R.id.time_m).toInt() * 60 + text(R.id.time_s).toInt()
}
