/*
 * Shows a clock that splits the current daytime or night into twelve equal hours and ticks through
 * them on screen. TimeGet reads stored coordinates and preferences and computes sunrise and sunset
 * with SunriseSunsetCalculator. From these it works out how far the current period has run, then
 * sets the hour, minute and second fields and the tick interval time_out. The incUpd runnable then
 * calls TimeInc on the main-looper handler every time_out milliseconds, from onStart until onStop.
 * TimeGet runs again on resume, and whenever GetLocation reports a result after a permission grant
 * or a Play Services connection.
 */
package com.valmerix.timeclock

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity(), ConnectionCallbacks, OnConnectionFailedListener {

	/**
	 * Created in onCreate; onStart, onStop and incUpd use it through `!!`, so they rely on
	 * onCreate having run first.
	 */
	private var mHandler: Handler? = null

	private var isHebrew: Boolean = false
	private var time_h: TextView? = null
	private var time_m: TextView? = null
	private var time_s: TextView? = null
	/**
	 * Displayed counter position, seeded by TimeGet and advanced by TimeInc; hours run 0..11,
	 * minutes and seconds 0..59.
	 */
	private var time_hh: Int = 0
	private var time_mm: Int = 0
	private var time_ss: Int = 0
	/**
	 * Real milliseconds per displayed second, recomputed by TimeGet from the period length; 1000
	 * corresponds to a 720-minute period.
	 */
	private var time_out: Int = 1000
	/**
	 * Flips each time TimeInc wraps the counter past twelve hours.
	 */
	private var time_lv: Boolean = false
	/**
	 * Minutes added to sunset to get the starsrise time, read from the sunset preference (default
	 * "72").
	 */
	private var suntostar: Int = 0
	internal var googleApiClient: GoogleApiClient? = null
	private var imagev: ImageView? = null
	/**
	 * Clock type preference value; "1" makes the day end at sunset plus suntostar instead of at
	 * sunset.
	 */
	private var isLong = "0"
	/**
	 * While true, TimeGet reloads the type label, long mode and offset, and repositions the
	 * sun/moon icon; onResume sets it.
	 */
	private var ifNeedUpd = true

	/**
	 * Coordinates last used by TimeGet, kept as the stored strings.
	 */
	private var coord_lat_str: String? = ""
	private var coord_lon_str: String? = ""

	/// inc timer (update)
	internal var incUpd: Runnable = object : Runnable {
		// Each run advances one displayed second and reschedules with the current time_out, so an
		// interval changed by TimeGet applies from the next posting.
		override fun run() {
			TimeInc()
			mHandler!!.postDelayed(this, time_out.toLong())
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// need api at higher levels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21+ an already granted permission skips GetLocation here, leaving onConnected
			// to start the location path; a refusal or grant arrives in
			// onRequestPermissionsResult.
			val permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
						PERMISSION_ACCESS_FINE_LOCATION)
			}
		} else {
			GetLocation()
		}


		// connect to location
		googleApiClient = GoogleApiClient.Builder(this,
				this, this)
				.addApi(LocationServices.API)
				.build()

		// create layout
		setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

		// init handler
		mHandler = Handler(Looper.getMainLooper())

		// Must follow setContentView, because it binds the TextViews that TimeGet and TimeUpd
		// write through `!!`.
		InitTime()

		GetLocationAuto.currentActivity = this
	}

	/**
	 * Uses the same request code that onRequestPermissionsResult matches.
	 */
	fun reqPerm() {
		ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_ACCESS_FINE_LOCATION)
	}

	// location
	override fun onRequestPermissionsResult(requestCode: Int,
										   permissions: Array<String>,
										   grantResults: IntArray) {
		when (requestCode) {
			PERMISSION_ACCESS_FINE_LOCATION -> {
				// An empty grantResults, as from a cancelled request, is treated as a refusal and
				// only shows the toast.
				if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					GetLocation()
				} else {
					Toast.makeText(this, "Need your location!", Toast.LENGTH_SHORT).show()
				}
			}
		}

	}

	fun GetLocation() {
		// The clock is recomputed only when GetLocationAutoGet returns true.
		if(GetLocationAuto.GetLocationAutoGet()) {
			TimeGet()
		}
	}

	override fun onStart() {
		super.onStart()
		// Starts the tick loop; onStop removes this same runnable.
		mHandler!!.postDelayed(incUpd, time_out.toLong())

		googleApiClient?.connect()
		// widget
		val appWidgetManager = AppWidgetManager.getInstance(this)
		// Broadcasts the standard widget update with the ids of every TimeWidgetWhite instance, so
		// placed widgets refresh whenever the activity starts.
		val ids = appWidgetManager.getAppWidgetIds(ComponentName(this, TimeWidgetWhite::class.java))
		val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
		sendBroadcast(updateIntent)
	}

	/**
	 * Binds the counter views, resets the counter to 0:00:00 with a 1000 ms tick, then lets
	 * TimeGet compute the real position.
	 */
	fun InitTime() {
		// create obtects
		time_h = findViewById(R.id.time_h) as TextView
		time_m = findViewById(R.id.time_m) as TextView
		time_s = findViewById(R.id.time_s) as TextView

		time_hh = 0
		time_mm = 0
		time_ss = 0
		time_out = 1000
		time_lv = false
		TimeGet() // get num
	}

	/**
	 * Recomputes everything shown: coordinates, labels, sunrise and sunset, period and hour
	 * lengths, counter position and tick interval, then renders the counter through TimeUpd.
	 */
	fun TimeGet() {
		// latitude - широта (-90.0 <-> 90.0)
		// longitude - долгота (-180.0 <-> 180.0)

		var coord_lat: String
		var coord_lon: String

		/// local values
		val cc: Context = this
		// Only the exact value "false" selects the manually stored *_str coordinates; any other
		// value takes the automatic branch.
		val stat = KeyValueDB.getStoreString(cc, "auto_coord")
		if(stat == "false"){
			coord_lat_str = KeyValueDB.getStoreString(cc, "coord_lat_str")
			coord_lon_str = KeyValueDB.getStoreString(cc, "coord_lon_str")
			coord_lat = coord_lat_str.toString()
			coord_lon = coord_lon_str.toString()
		}
		else {
			// With ifNeedUpd false and cached fields present, the *_str keys are reread; otherwise
			// the automatic keys are read and mirrored into the fields.
			if(!ifNeedUpd && coord_lat_str != null && coord_lon_str != null) {
				coord_lat_str = KeyValueDB.getStoreString(cc, "coord_lat_str")
				coord_lon_str = KeyValueDB.getStoreString(cc, "coord_lon_str")
				coord_lat = coord_lat_str.toString()
				coord_lon = coord_lon_str.toString()
			}
			else {
				coord_lat = KeyValueDB.getStoreString(cc, "coord_lat").toString()
				coord_lon = KeyValueDB.getStoreString(cc, "coord_lon").toString()

				coord_lat_str = coord_lat
				coord_lon_str = coord_lon
			}
		}
		/// -- local values

		/// settings
		val settings = PreferenceManager.getDefaultSharedPreferences(cc)

		if (ifNeedUpd) {
			// Long view
			val clock_type = settings.getString("timeclock_option_type", "0")
			val time_type = findViewById(R.id.time_type) as TextView
			var id_type: Int = R.string.time_type_0
			if (clock_type == "1") {
				id_type = R.string.time_type_1
			}
			time_type.text = getString(id_type)
			if (clock_type != null) {
				isLong = clock_type
			}

			//Sunset Time
			val suntostar_s = settings.getString("timeclock_option_sunset", "72")
			// parseInt throws NumberFormatException if the stored offset is not an integer string.
			suntostar = Integer.parseInt(suntostar_s!!)
		}

		// clock language
		val dayslang = settings.getBoolean("timeclock_option_clang", false)
		val mainlay = findViewById(R.id.timeclocklayout) as LinearLayout
		this.isHebrew = dayslang
		// Hebrew mode gives the seconds field a fixed 70dp width and lays the clock out right to
		// left; layoutDirection needs API 17.
		if (this.isHebrew) {
			// fixed width for the seconds field
			val density = resources.displayMetrics.density;
			val time_s_param = this.time_s!!.layoutParams
			time_s_param.width = (70 * density).toInt()
			this.time_s!!.layoutParams = time_s_param

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mainlay.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL // RTL
				}
			} catch (e: Exception) {
			}

		} else {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mainlay.layoutDirection = LinearLayout.LAYOUT_DIRECTION_LTR // LTR
				}
			} catch (e: Exception) {
			}

		}
		/// -- settings


		/// get time
		// set invalid location
		if ((coord_lat == "" || coord_lon == "")) {
			// Missing coordinates become 0.0/0.0, which raises the indefinite snackbar below; the
			// calculation still proceeds with them.
			coord_lat = "0.0"
			coord_lon = "0.0"
		}
		if ((coord_lat == "0.0" && coord_lon == "0.0")) {
			val mainview = findViewById(R.id.content_main) as ScrollView?
			if (mainview != null) {
				Snackbar.make(mainview, getString(R.string.setLocationError), Snackbar.LENGTH_INDEFINITE)
						.setAction(R.string.setLocation, SetLocationEvent()).show()
			}
		}

		val location = Location(coord_lat, coord_lon)

		val timezone = TimeZone.getDefault()
		// The time zone itself is passed, so its daylight saving time is applied.
		val calculator = SunriseSunsetCalculator(location, timezone)

		val officialSunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance())
		val officialSunset = calculator.getOfficialSunsetForDate(Calendar.getInstance())

		val tmp_sunset_view = findViewById(R.id.time_sunset) as TextView
		val tmp_sunrise_view = findViewById(R.id.time_sunrise) as TextView
		tmp_sunset_view.text = TimeStringToString(officialSunset)
		tmp_sunrise_view.text = TimeStringToString(officialSunrise)

		Log.e("officialSunrise", "ee = " + officialSunrise)
		Log.e("officialSunset", "ee = " + officialSunset)
		Log.e("TIMEZONE", timezone.getDisplayName(false, TimeZone.SHORT) + "; LONG: " + timezone.getDisplayName(false, TimeZone.LONG))

		// The calculator strings are split on ":" and turned into minutes since midnight, e.g.
		// "06:30" gives 6 × 60 + 30 = 390.
		val time_official_sunrise = officialSunrise.split(":".toRegex())
				.dropLastWhile { it.isEmpty() }.toTypedArray()
		val time_official_sunset = officialSunset.split(":".toRegex())
				.dropLastWhile { it.isEmpty() }.toTypedArray()
		// wake 24 hours clock
		val time_int_sunrise = Integer.parseInt(time_official_sunrise[0]) * 60 + Integer.parseInt(time_official_sunrise[1])
		var time_int_sunset = Integer.parseInt(time_official_sunset[0]) * 60 + Integer.parseInt(time_official_sunset[1])
		// Taken before the long-mode adjustment, so starsrise never carries the offset twice.
		val time_starsrise = time_int_sunset + suntostar
		// In long mode the day ends at starsrise, e.g. sunset 1140 plus 72 gives 1212, and the
		// night shrinks by the same 72 minutes.
		if (isLong == "1") {
			time_int_sunset += suntostar
		}

		/// === get current time
		var date_format = SimpleDateFormat("HH:mm:ss", Locale("en"))
		var currtime = date_format.format(Date())
		val date_time = currtime.split(":".toRegex())
				.dropLastWhile { it.isEmpty() }.toTypedArray()

		Log.e("NOW TIME", date_format.format(Date()))

		val time_hour = Integer.parseInt(date_time[0])
		val time_min = Integer.parseInt(date_time[1])
		val time_sec = Integer.parseInt(date_time[2])


		val time_int_now = time_hour * 60 + time_min
		// Minutes choose the period; seconds measure the elapsed time within it.
		val time_int_now_secs = time_hour * 60 * 60 + time_min * 60 + time_sec
		/// === get current time -- end


		/// Calculate suntime
		var daytimer = 0
		var suntime_out: Int

		// Day means sunrise ≤ now < sunset; night is the rest of 1440 minutes, e.g. sunrise 360
		// and sunset 1200 give day 840 and night 600.
		if (time_int_now >= time_int_sunrise && time_int_now < time_int_sunset) {
			daytimer = 1
			suntime_out = time_int_sunset - time_int_sunrise
		} else {
			daytimer = 0
			suntime_out = 1440 - (time_int_sunset - time_int_sunrise)
		}

		/// set suntime
		val suntime_hour = suntime_out / 12

		var tmp_view = findViewById(R.id.time_length) as TextView
		tmp_view.text = TimeToString(suntime_out)
		tmp_view = findViewById(R.id.time_hour) as TextView
		tmp_view.text = TimeToString(suntime_hour)
		tmp_view = findViewById(R.id.time_starsrise) as TextView
		tmp_view.text = TimeToString(time_starsrise)

		// Seconds in twelve displayed hours: 3600 × 12 = 43200.
		val time_sec_st_one = 43200 / 12
		val time_sec_full = time_sec_st_one * 12


		/// get passed time
		val tmp_suntime = findViewById(R.id.time_suntime) as TextView
		var time_start = 0   // start
		val time_end = suntime_out  // end
		var time_pass_ss = 0


		// get end & start
		if (daytimer == 1) {
			time_start = time_int_sunrise * 60 // get passed sec
			time_pass_ss = Math.abs(time_start - time_int_now_secs)
			tmp_suntime.text = getString(R.string.time_isday)
		} else {
			tmp_suntime.text = getString(R.string.time_isnight)

			// Before sunrise the night spans midnight, e.g. sunset 1080 (64800 s) at 02:00 (7200
			// s) gives 86400 − 64800 + 7200 = 28800 s elapsed.
			if (time_int_now < time_int_sunrise){
				time_start = time_int_sunset * 60
				time_pass_ss = 86400 - time_start + time_int_now_secs
			}
			else {
				time_start = time_int_sunset * 60
				time_pass_ss = time_int_now_secs - time_start
			}
		}
		// Fraction of the period that has passed
		val time_prc = (time_pass_ss / (time_end * 60.0 / 100.0) / 100.0)

		// set counter
		val suntime_new = (time_sec_full * time_prc).toInt()
		// Scales the fraction to displayed seconds and splits them, e.g. 0.25 × 43200 = 10800 →
		// 3:00:00.
		time_hh = suntime_new / 60 / 60
		time_mm = (suntime_new - time_hh * 60 * 60) / 60
		time_ss = suntime_new - time_hh * 60 * 60 - time_mm * 60
		// Real ms per displayed second is period minutes × 60000 / 43200, e.g. 840 minutes gives
		// 1166 after truncation.
		time_out = (suntime_out / 720.0 * 1000.0).toInt()

		// sun/moon image is refreshed on a full update or at the start of a minute
		val needImageUpd = time_ss == 0 || ifNeedUpd
		if (needImageUpd) {
			// parse and update timer
			if (daytimer == 1) {
				// Only the icon for the current period stays visible, and imagev ends on it for
				// the margin set below.
				imagev = findViewById(R.id.moon_position) as ImageView
				this.imagev!!.visibility = View.GONE
				// append sun
				imagev = findViewById(R.id.sun_position) as ImageView
				this.imagev!!.visibility = View.VISIBLE
			} else {
				imagev = findViewById(R.id.sun_position) as ImageView
				this.imagev!!.visibility = View.GONE
				imagev = findViewById(R.id.moon_position) as ImageView
				this.imagev!!.visibility = View.VISIBLE
			}


			// update position
			val d = resources.displayMetrics.density

			val pointSize = Point()
			windowManager.defaultDisplay.getSize(pointSize)
			// The icon is offset by time_prc of the screen width less 80dp, e.g. 0.25 × 1000 px =
			// 250 px.
			val width = pointSize.x - (80 * d).toInt()

			val iconSize = (48 * d).toInt()
			val params = RelativeLayout.LayoutParams(iconSize, iconSize);
			val config = resources.configuration
			// #mloc# - make this direction
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					&& config.layoutDirection == View.LAYOUT_DIRECTION_RTL){
				// Under a right-to-left configuration the offset is a right margin, so the icon
				// moves in from the right edge.
				params.setMargins(0, 0, (time_prc * width).toInt(), 0);
			}
			else {
				params.setMargins((time_prc * width).toInt(), 0, 0, 0);
			}
			imagev!!.layoutParams = params
		}

		/// Update timer
		TimeUpd()
	}

	/**
	 * Turns a minute count into hours:minutes, e.g. 75 → "1:15"; in Hebrew mode both parts go
	 * through MainFunc.FormatHebrew.
	 */
	fun TimeToString(add_time: Int): String {
		var tmp_val = add_time
		val hourd = tmp_val / 60
		tmp_val -= hourd * 60
		if (isHebrew) {
			return MainFunc.FormatHebrew(hourd) + ":" + MainFunc.FormatHebrew(tmp_val)
		} else {
			return hourd.toString() + ":" + (if (tmp_val < 10) "0" else "") + tmp_val
		}
	}

	/**
	 * Reformats an "H:M" string without the hour's leading zero, e.g. "06:05" → "6:05".
	 */
	fun TimeStringToString(add_time: String): String {
		val time = add_time.split(":".toRegex())
				.dropLastWhile { it.isEmpty() }.toTypedArray()

		val time_hour = Integer.parseInt(time[0])
		val time_min = Integer.parseInt(time[1])

		if (isHebrew) {
			return MainFunc.FormatHebrew(time_hour) + ":" + MainFunc.FormatHebrew(time_min)
		} else {
			return time_hour.toString() + ":" + (if (time_min < 10) "0" else "") + time_min
		}
	}

	/**
	 * Carries seconds into minutes and minutes into hours; reaching hour 12 resets to 0:00:00 and
	 * flips time_lv.
	 */
	fun TimeInc() {
		// inc sec
		time_ss++
		if (time_ss >= 60) {
			time_ss = 0

			// inc min
			time_mm++
			if (time_mm >= 60) {
				time_mm = 0
				time_hh++
				// inc hour
				if (time_hh >= 12) {
					time_hh = 0
					time_mm = 0
					time_ss = 0
					time_lv = !time_lv
				}
			}
		}
		TimeUpd()
	}

	/**
	 * Hebrew mode renders each field through MainFunc.FormatHebrew without padding; otherwise
	 * fields are zero-padded, e.g. 7 → "07".
	 */
	fun TimeUpd() {
		if (isHebrew) {
			// transform num to char
			time_h!!.text = MainFunc.FormatHebrew(time_hh)
			time_m!!.text = MainFunc.FormatHebrew(time_mm)
			time_s!!.text = MainFunc.FormatHebrew(time_ss)
			return
		}

		// out
		val num_out_hh = (if (time_hh < 10) "0" else "") + time_hh.toString()
		val num_out_mm = (if (time_mm < 10) "0" else "") + time_mm.toString()
		val num_out_ss = (if (time_ss < 10) "0" else "") + time_ss.toString()

		// print
		time_h!!.text = num_out_hh
		time_m!!.text = num_out_mm
		time_s!!.text = num_out_ss
	}

	override fun onStop() {
		// Stops the tick loop before disconnecting; the `!!` relies on onCreate having built the
		// client.
		mHandler!!.removeCallbacks(incUpd)

		googleApiClient!!.disconnect()
		super.onStop()
	}

	override fun onConnected(bundle: Bundle?) {
		// On API 21+ with permission already granted, this is where GetLocation first runs.
		Log.i(MainActivity::class.java.simpleName, "Connected to Google Play Services!")
		// need location
		GetLocation()
	}

	override fun onConnectionSuspended(i: Int) {

	}

	override fun onResume() {
		super.onResume()
		// Forces the full refresh path in TimeGet, so settings changed elsewhere show on return.
		ifNeedUpd = true
		TimeGet()
	}

	override fun onConnectionFailed(connectionResult: ConnectionResult) {
		Log.i(MainActivity::class.java.simpleName, "Can't connect to Google Play Services!")
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		val id = item.itemId

		// Handled items still fall through to the superclass result.
		if (id == R.id.action_settings) {
			StartSettings()
		} else if (id == R.id.action_about) {
			StartAbout()
		}

		return super.onOptionsItemSelected(item)
	}

	fun StartSettings() {
		val intent = Intent(this, SettingsActivity::class.java)
		startActivity(intent)
	}

	fun StartAbout() {
		val intent = Intent(this, AboutActivity::class.java)
		startActivity(intent)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

	companion object {
		/**
		 * Request code linking requestPermissions calls to onRequestPermissionsResult.
		 */
		private const val PERMISSION_ACCESS_FINE_LOCATION: Int = 1
	}
}
