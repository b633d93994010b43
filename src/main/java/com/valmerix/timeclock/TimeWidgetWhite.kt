/*
 * Draws a home-screen widget that maps the current time onto a 12-hour dial stretched over the
 * current daylight or night period, running from 0:00 at sunrise toward 12:00 at sunset and again
 * from sunset toward the next sunrise. TimeWidgetWhite passes each widget id to updateAppWidget.
 * That function reads coordinates from KeyValueDB and options from the default shared preferences,
 * then computes today's sunrise and sunset with SunriseSunsetCalculator. From those it derives the
 * elapsed fraction of the current period, which sets both the text and the offset of a sun or moon
 * icon.
 */
package com.valmerix.timeclock

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

/**
 * Implementation of App Widget functionality.
 */
class TimeWidgetWhite : AppWidgetProvider() {
    /**
     * Rebuilds every requested widget id independently, so one broadcast refreshes all placed
     * instances.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
    override fun onEnabled(context: Context) {
    }
    override fun onDisabled(context: Context) {
    }
}

/**
 * Takes the elapsed fraction of the current period and scales it onto 43200 seconds to get the
 * shown time. The same fraction also positions the indicator icon.
 */
internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    Log.e("WIDGET UPDATE", appWidgetId.toString())
    val lat:String
    val lon:String
    // Manually entered coordinates are used only when auto_coord is exactly "false"; any other
    // stored value selects the automatically saved ones.
    if (KeyValueDB.getStoreString(context, "auto_coord") == "false") {
        lat = KeyValueDB.getStoreString(context, "coord_lat_str").toString()
        lon = KeyValueDB.getStoreString(context, "coord_lon_str").toString()
    } else {
        lat = KeyValueDB.getStoreString(context, "coord_lat").toString()
        lon = KeyValueDB.getStoreString(context, "coord_lon").toString()
    }
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val typeOption = prefs.getString("timeclock_option_type", "0")
    // The value is the number of minutes added to sunset when typeOption is "1", and it defaults
    // to 72. A stored value that is not an integer makes toInt throw.
    val sunsetOption = prefs.getString("timeclock_option_sunset", "72")!!.toInt()
    val clangOption = prefs.getBoolean("timeclock_option_clang", false)

    val geoLocation:com.luckycatlabs.sunrisesunset.dto.Location
    // Missing coordinates fall back to latitude and longitude 0,0, so a result is still computed.
    if (lat=="" || lon=="") {
        geoLocation = com.luckycatlabs.sunrisesunset.dto.Location("0.0", "0.0")
    } else {
        geoLocation = com.luckycatlabs.sunrisesunset.dto.Location(lat, lon)
    }

    val tz = java.util.TimeZone.getDefault()
    val calculator = SunriseSunsetCalculator(geoLocation, tz)
    val sunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance())
    val sunset = calculator.getOfficialSunsetForDate(Calendar.getInstance())
    // Splits the sunrise string on colons into minutes since midnight, so 06:15 gives 375.
    val parts = sunrise.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val sunriseTime = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    val parts2 = sunset.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    var sunsetTime = Integer.parseInt(parts2[0]) * 60 + Integer.parseInt(parts2[1]);
    var isDayTime:Boolean;
    var dayDelta:Int;
    // Moves sunset later, which lengthens the day period and shortens the night by the same
    // amount.
    if (typeOption == "1")
        sunsetTime+=sunsetOption;

    val time = SimpleDateFormat("HH:mm:ss", Locale("en")).format(Date())
    val parts3 = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val timeNow = Integer.parseInt(parts3[0]) * 60 + Integer.parseInt(parts3[1]);
    val timeNowSeconds = Integer.parseInt(parts3[0]) * 60 * 60 + Integer.parseInt(parts3[1]) * 60 + Integer.parseInt(parts3[2]);
    // The window is half-open: the exact sunrise minute counts as day, and the adjusted sunset
    // minute counts as night.
    if (timeNow >= sunriseTime && timeNow < sunsetTime) { // DAY
        dayDelta  = sunsetTime - sunriseTime;
        isDayTime = true;
    } else { // NIGHT
        // Night length is the rest of the 1440-minute day. Sunrise 360 and sunset 1080 give 720.
        dayDelta  = 1440 - (sunsetTime - sunriseTime);
        isDayTime = false;
    }
    var time2ClockPos:Double;
    if (isDayTime)
        // Day case: seconds since sunrise.
        time2ClockPos = abs(sunriseTime*60 - timeNowSeconds).toDouble();
    else
        if (timeNow < sunriseTime)
            // After midnight, the count runs from the previous sunset, taken to fall at today's
            // sunset time.
            time2ClockPos = ((60*60*24) - (sunsetTime*60) + timeNowSeconds).toDouble();
        else
            time2ClockPos = (timeNowSeconds - (sunsetTime*60)).toDouble();

    // The two divisions by 100 cancel, leaving elapsed seconds over period seconds, a fraction
    // from 0 up to but below 1.
    val time2ClockPosProc = ((time2ClockPos/((dayDelta.toDouble()*60)/100))/100);
    val clockTime = ((60*60*12)*time2ClockPosProc).toInt();
    // Traced example: sunrise 5:00, sunset 19:00, now 12:00. That gives 25200 of 50400 seconds, a
    // fraction of 0.5, so clockTime is 21600. mHrs is then 6, and the later steps add 0 minutes.
    val mHrs = clockTime/60/60;
    var clockTimeHH = (mHrs)*60

    // Adds the leftover whole minutes, making clockTimeHH total dial minutes, for example 3h25m
    // gives 205.
    val remainSekunds = clockTime - clockTimeHH*60;
    clockTimeHH += remainSekunds/60;

    // Converts dial minutes to hours and minutes. The minutes are zero-padded in the plain form,
    // for example 65 becomes "1:05". The Hebrew option passes both parts through
    // MainFunc.FormatHebrew instead.
    val formatTime:(Int) -> String = {
        val mHrs = (it/60);
        val mMin = it - mHrs*60;
        if (clangOption) {
            "${MainFunc.FormatHebrew(mHrs)}:${MainFunc.FormatHebrew(mMin)}"
        } else {
            "${mHrs}:${if (mMin<10) "0" else ""}${mMin}"
        }
    }
    val widgetText = formatTime(clockTimeHH)
    // Construct the RemoteViews object
    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
    // The same key is written on every update, so it holds only the most recently updated widget
    // id.
    KeyValueDB.setStoreString(context.applicationContext, "widget_id", appWidgetId.toString());
    val views = RemoteViews(context.packageName, R.layout.time_widget_white)
    views.setTextViewText(R.id.main_text, widgetText);
    val scale = context.resources.displayMetrics.density
    var pos:Int;
    // Portrait is min width by max height and landscape max width by min height.
    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // Uses the landscape width in dp, converted to pixels, as the track length. Text size
        // depends on the landscape size bounds.
        pos = (maxWidth * scale).toInt()
        try {
            if (minHeight >= 100 && maxWidth >= 200) {
                views.setTextViewTextSize(R.id.main_text, TypedValue.COMPLEX_UNIT_SP, 60f);
            } else {
                views.setTextViewTextSize(R.id.main_text, TypedValue.COMPLEX_UNIT_SP, 40f);
            }
        } catch (e: Exception) { }
    } else {
        pos = (minWidth * scale).toInt()
        try {
            if (maxHeight >= 100 && minWidth >= 200) {
                views.setTextViewTextSize(R.id.main_text, TypedValue.COMPLEX_UNIT_SP, 80f);
            } else {
                views.setTextViewTextSize(R.id.main_text, TypedValue.COMPLEX_UNIT_SP, 60f);
            }
        } catch (e: Exception) { }
    }
    // Reserves 80dp of the track so the icon stays inside the widget at fraction near 1.
    pos -= (80 * scale).toInt();

    val configuration = context.resources.configuration
    // Before API 17 there is no layout direction, so left-to-right is assumed.
    val isRTL = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL else false
    // Padding on the start side pushes the indicator along in proportion to the fraction. RTL uses
    // right padding so it moves the other way.
    if (isDayTime) {
        if (isRTL)
            views.setViewPadding(R.id.position, 0, 0, (pos * time2ClockPosProc).toInt(), 0)
        else
            views.setViewPadding(R.id.position, (pos * time2ClockPosProc).toInt(), 0, 0, 0)

        views.setViewVisibility(R.id.sun_position, View.VISIBLE)
        views.setViewVisibility(R.id.moon_position, View.GONE)
    } else {
        if (isRTL)
            views.setViewPadding(R.id.position, 0, 0, (pos * time2ClockPosProc).toInt(), 0)
        else
            views.setViewPadding(R.id.position, (pos * time2ClockPosProc).toInt(), 0, 0, 0)

        views.setViewVisibility(R.id.sun_position, View.GONE)
        views.setViewVisibility(R.id.moon_position, View.VISIBLE)
    }
    // Request code 1 and action "update" let MainActivity tell this tap apart.
    views.setOnClickPendingIntent(R.id.main_text, createUpdatePendingIntent(context, 1))

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * The action doubles as the request code, so each action value gets its own PendingIntent rather
 * than replacing another.
 */
private fun createUpdatePendingIntent(context: Context, action: Int): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
    intent.action = "update"
    intent.putExtra("action", action)
    return PendingIntent.getActivity(context, action, intent, 0)
}
