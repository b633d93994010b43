/*
 * Drives each user-facing job end to end under Robolectric, building every screen from the intent
 * the app itself fired, so each test follows the path a user takes from MainActivity to settings,
 * about, location, map and the home-screen widget. placeAt from ClockTestBase stores a place whose
 * local time is a chosen hour and ties the default zone to it, and sunTimes then gives the
 * expected sunrise and sunset. Play-services classes are replaced with Mockito mocks, static ones
 * only inside use blocks, so the location and map code runs without Google services. Results are
 * read back from views, the KeyValueDB store and started intents.
 */
package com.valmerix.timeclock

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** One test a job of ../shared/JOBS.md, each started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : ClockTestBase() {

    /**
     * setup() runs create, start, resume and visible, so the clock has drawn its first values and
     * made its start-up requests before any assertion.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Pops the oldest started intent not yet inspected, so each call consumes one; it is called
     * right after the click that should start an activity.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun clockShowsSunTimesForStoredCoordinatesAndTicks() {
        // placeAt(12) puts local time at 12:xx on the zone's meridian, so solar noon falls near
        // 12:00 and the sun is up.
        val (sunrise, sunset) = sunTimes(placeAt(12))
        val activity = startMain().get()

        assertEquals(sunrise, minutes(activity.text(R.id.time_sunrise)))
        assertEquals(sunset, minutes(activity.text(R.id.time_sunset)))
        // Star rise is expected 72 minutes after sunset, e.g. a sunset at 1095 (18:15) gives 1167
        // (19:27).
        assertEquals(sunset + 72, minutes(activity.text(R.id.time_starsrise)))
        assertEquals(sunset - sunrise, minutes(activity.text(R.id.time_length)))
        // The seasonal hour is a twelfth of daylight in whole minutes by integer division, so 720
        // minutes of day and 730 both give 60.
        assertEquals((sunset - sunrise) / 12, minutes(activity.text(R.id.time_hour)))
        assertEquals(app.getString(R.string.time_isday), activity.text(R.id.time_suntime))
        assertEquals(app.getString(R.string.time_type_0), activity.text(R.id.time_type))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sun_position).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.moon_position).visibility)
        // Just after local noon about half the day has passed: six to seven seasonal hours
        val before = activity.clockSeconds()
        // The clock counts seasonal time from sunrise; a delta of 1.0 accepts 5.5 to 7.5 hours.
        assertEquals(6.5, before / 3600.0, 1.0)

        // A day of 11 to 13 hours ticks every 0.9 to 1.1 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Counted from the reading, ticks of 0.9 to 1.1 s fit once in 1.5 s but never twice, since
        // two need at least 1.8 s.
        assertEquals(before + 1, activity.clockSeconds())
    }

    @Test
    fun missingLocationSnackbarOpensSetLocation() {
        val activity = startMain().get()
        // No coordinates are stored in this test; idling the main looper lets the snackbar appear
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.setLocationError), activity.text(R.id.snackbar_text))
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        // The snackbar action must send the user to SetLocationActivity.
        assertEquals(SetLocationActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun settingsChangedOnTheirScreenReachClockAndWidgetOnReturn() {
        placeAt(12)
        // The widget exists before MainActivity starts, so the refresh on returning from settings
        // must reach it too.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(TimeWidgetWhite::class.java, R.layout.time_widget_white)
        val main = startMain()
        shadowOf(main.get()).clickMenuItem(R.id.action_settings)
        // Built from the intent the menu item fired, which also checks that the menu leads to
        // SettingsActivity.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, nextStarted()).setup().get()
        // fragments[0] is the SettingsFragment that onCreate put in android.R.id.content on a
        // first start.
        val screen = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat

        // Setting values through the preference objects writes them to the default shared
        // preferences that the clock and widget read.
        screen.findPreference<ListPreference>("timeclock_option_type")!!.value = "1"
        screen.findPreference<EditTextPreference>("timeclock_option_sunset")!!.text = "60"
        screen.findPreference<SwitchPreferenceCompat>("timeclock_option_clang")!!.isChecked = true
        // Up goes through onSupportNavigateUp, which finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
        // Pause, stop, restart and resume mimic coming back from settings; the new options must be
        // picked up on this path, not only in onCreate.
        main.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()

        val activity = main.get()
        assertEquals(app.getString(R.string.time_type_1), activity.text(R.id.time_type))
        // With the clang option on, the clock layout turns right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.findViewById<LinearLayout>(R.id.timeclocklayout).layoutDirection)
        for (text in listOf(activity.text(R.id.time_h), activity.text(R.id.time_sunset),
                widgets.getViewFor(widget).findViewById<TextView>(R.id.main_text).text.toString())) {
            // Clock hour, sunset and widget text must each be non-empty yet hold no digit
            // character; the text also serves as the failure message.
            assertTrue(text, text.isNotEmpty() && text.none { it.isDigit() })
        }
    }

    @Test
    fun aboutShowsVersionOpensDeveloperPageAndGoesUp() {
        val main = startMain().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = Robolectric.buildActivity(AboutActivity::class.java, nextStarted()).setup().get()

        // The about screen must show the version name 1.0.
        assertEquals("1.0", about.text(R.id.about_version_data))
        about.findViewById<View>(R.id.open_developer).performClick()
        val browser = nextStarted()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Only the action and the https scheme are checked, not the address.
        assertEquals("https", browser.data!!.scheme)
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    @Test
    fun automaticLocationStoresLastFixWhenGrantedAndToastsWhenRefused() {
        val activity = startMain().get()
        // MainActivity asks for fine location as it starts; the request code and permissions are
        // echoed back below to answer it.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // A refusal must show exactly this toast.
        assertEquals("Need your location!", ShadowToast.getTextOfLatestToast())

        // Granting on the shadow application makes later permission checks pass, as a real grant
        // would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = android.location.Location("gps").apply { latitude = 48.5; longitude = 2.25 }
        val client = mock(FusedLocationProviderClient::class.java)
        Mockito.`when`(client.lastLocation).thenReturn(Tasks.forResult(fix))
        // LocationServices is stubbed only inside this block, so the grant is answered here for
        // the activity to receive the mock client.
        Mockito.mockStatic(LocationServices::class.java).use { services ->
            services.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(activity) }
                    .thenReturn(client)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Idles so the success listener on the already completed task runs before the store is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One fix fills both the active pair and the GPS pair, each written as the Double's string
        // form.
        assertEquals(listOf("48.5", "2.25", "48.5", "2.25"),
                listOf("coord_lat", "coord_lon", "coord_gps_lat", "coord_gps_lon").map { KeyValueDB.getStoreString(app, it) })
    }

    @Test
    fun setLocationShowsBothPairsTogglesAutoAndOpensMap() {
        // Only the active pair is stored; the picked _str pair is left empty and must show as 0.0.
        KeyValueDB.setStoreString(app, "coord_lat", "31.5")
        KeyValueDB.setStoreString(app, "coord_lon", "35.0")
        val screen = Robolectric.buildActivity(SetLocationActivity::class.java).setup().get()

        assertEquals(listOf("31.5", "35.0", "0.0", "0.0"), listOf(R.id.location_lat, R.id.location_lon,
                R.id.location_lat_str, R.id.location_lon_str).map { screen.text(it) })
        val auto = screen.findViewById<Switch>(R.id.auto_coord)
        // With auto_coord never stored, the switch starts on.
        assertTrue(auto.isChecked)
        auto.performClick()
        // Each click flips the switch and stores its state as the text false or true.
        assertEquals("false", KeyValueDB.getStoreString(app, "auto_coord"))
        auto.performClick()
        assertEquals("true", KeyValueDB.getStoreString(app, "auto_coord"))
        screen.findViewById<View>(R.id.location_detect).performClick()
        // The detect button opens the map picker.
        assertEquals(MapsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun mapPickerMarksStoredPlaceFollowsCameraAndStoresItsCentre() {
        KeyValueDB.setStoreString(app, "coord_lat", "31.5")
        KeyValueDB.setStoreString(app, "coord_lon", "35.0")
        val maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // RETURNS_MOCKS makes any other GoogleMap call the activity makes return a mock rather
        // than null.
        val map = mock(GoogleMap::class.java, Mockito.RETURNS_MOCKS)
        val selection = mock(Marker::class.java)
        // The first added marker gets a throwaway mock and the second gets selection, the one the
        // test follows.
        Mockito.`when`(map.addMarker(Mockito.any())).thenReturn(mock(Marker::class.java), selection)
        Mockito.`when`(map.cameraPosition).thenReturn(CameraPosition(LatLng(40.25, -3.75), 10f, 0f, 0f))

        // Icon and camera-update factories are mocked only within this scope, where their calls
        // return null instead of reaching the real factories.
        Mockito.mockStatic(BitmapDescriptorFactory::class.java).use {
            Mockito.mockStatic(CameraUpdateFactory::class.java).use { camera ->
                maps.onMapReady(map)
                val markers = ArgumentCaptor.forClass(MarkerOptions::class.java)
                verify(map, Mockito.times(2)).addMarker(markers.capture())
                // Both markers start at the stored active coordinates.
                assertEquals(listOf(LatLng(31.5, 35.0), LatLng(31.5, 35.0)), markers.allValues.map { it.position })

                val listener = ArgumentCaptor.forClass(GoogleMap.OnCameraMoveListener::class.java)
                verify(map).setOnCameraMoveListener(listener.capture())
                listener.value.onCameraMove()
                // A camera move puts the selection marker on the camera's centre.
                verify(selection).position = LatLng(40.25, -3.75)

                // No GPS fix stored yet: the map stays where it is
                maps.findViewById<View>(R.id.location_where_me).performClick()
                KeyValueDB.setStoreString(app, "coord_gps_lat", "32.0")
                KeyValueDB.setStoreString(app, "coord_gps_lon", "34.5")
                maps.findViewById<View>(R.id.location_where_me).performClick()
                // Once a GPS fix is stored, the button moves selection to it and pans the camera
                // there.
                verify(selection).position = LatLng(32.0, 34.5)
                camera.verify { CameraUpdateFactory.newLatLng(LatLng(32.0, 34.5)) }
            }
        }
        // Set stores the camera's centre, not the GPS point, because the mocked cameraPosition
        // still returns 40.25, -3.75.
        maps.findViewById<View>(R.id.location_set).performClick()
        // The centre lands in the picked _str pair, and the screen finishes.
        assertEquals("40.25", KeyValueDB.getStoreString(app, "coord_lat_str"))
        assertEquals("-3.75", KeyValueDB.getStoreString(app, "coord_lon_str"))
        assertTrue(maps.isFinishing)
    }

    @Test
    fun widgetShowsSeasonalTimeSizedToItMovesTheSunAndOpensClock() {
        val (sunrise, sunset) = sunTimes(placeAt(12))
        val manager = AppWidgetManager.getInstance(app)
        val widgets = shadowOf(manager)
        val widget = widgets.createWidget(TimeWidgetWhite::class.java, R.layout.time_widget_white)
        // 250 dp wide and at most 110 dp high; these options set the text size and the sun's track
        // checked below.
        manager.updateAppWidgetOptions(widget, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110)
        })
        // Starting MainActivity and idling is what refreshes the widget here.
        startMain()
        shadowOf(Looper.getMainLooper()).idle()

        val view = widgets.getViewFor(widget)
        val text = view.findViewById<TextView>(R.id.main_text)
        val now = Calendar.getInstance()
        val seconds = now[Calendar.HOUR_OF_DAY] * 3600 + now[Calendar.MINUTE] * 60 + now[Calendar.SECOND]
        // main_text reads h:mm in seasonal time, with seconds since sunrise scaled so daylight
        // spans 12 hours; e.g. 21600 s after sunrise in a 720-minute day gives 360 minutes, shown
        // 6:00, checked within 2.
        assertEquals((seconds - sunrise * 60) * 12.0 / (sunset - sunrise), minutes(text.text.toString()).toDouble(), 2.0)
        val metrics = app.resources.displayMetrics
        // At these options the text must be 80 sp.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80f, metrics), text.textSize, 0.5f)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.sun_position).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.moon_position).visibility)
        // About half of the 250dp - 80dp track
        assertEquals(0.5, view.findViewById<View>(R.id.position).paddingLeft / (170 * metrics.density.toDouble()), 0.15)

        text.performClick()
        // Tapping the widget text opens MainActivity.
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }
}
