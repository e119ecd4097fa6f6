/*
 * Main screen of the app: it gates startup on runtime permissions, a one-time agreement, the
 * Google Play services version and GPS, then starts either the Beacon or the Tracker service
 * according to the stored mode. Every startService call here is first checked against the shared
 * sets Locations.starting and Locations.started, and the class is added to starting before the
 * call, so a service that is already starting or running is not launched twice. Before stopService
 * the code installs Locations.destroyListener, so that title changes and follow-up starts wait
 * until the service reports its destruction. A press-and-hold alert button, a one-shot beacon
 * button with a ring progress, two optional extra alert buttons and a drawer with
 * password-protected entries complete the screen.
 */
package by.selvono.mayachok.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import by.selvono.mayachok.Preferences
import by.selvono.mayachok.R
import by.selvono.mayachok.dialogs.Agreement
import by.selvono.mayachok.networking.Server
import by.selvono.mayachok.services.Beacon
import by.selvono.mayachok.services.Button1Alert
import by.selvono.mayachok.services.Button2Alert
import by.selvono.mayachok.services.Locations
import by.selvono.mayachok.services.LocationsTransmitter
import by.selvono.mayachok.services.OnceBeacon
import by.selvono.mayachok.services.RedAlert
import by.selvono.mayachok.services.Services
import by.selvono.mayachok.services.Tracker

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import io.netopen.hotbitmapgg.library.view.RingProgressBar

import java.util.HashSet

import kotlin.math.roundToInt

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu

/**
 * Activity state is spread over the fields below and the static Locations sets; onCreate wires
 * views and listeners once, while onResume reloads mode and visibility on every return to the
 * screen.
 */
class Main : AppCompatActivity() {

    companion object {
        private val TAG = Main::class.java.simpleName

        /**
         * Request code shared by every permission request; grants are not read from a result
         * callback but re-checked on each onResume.
         */
        private const val PERMISSIONS_REQUEST = 12

        /**
         * Hold time of the alert button in seconds; it sets the vibration length, the delay before
         * RedAlert starts and the scale of the ring progress (3 s = 3000 ms).
         */
        private const val ALERT_SECONDS = 3
    }

    /**
     * Permissions whose rationale dialog is open right now. It keeps repeated onResume calls from
     * stacking dialogs, and while it is not empty no direct permission request is made for any
     * other permission.
     */
    val explanationDialogs = mutableSetOf<String>()
    /**
     * Permission name to explanation text; filled in onCreate so the texts exist before onResume
     * shows a rationale.
     */
    private val explanations: MutableMap<String, String> = mutableMapOf()

    private lateinit var vibrator: Vibrator

    /**
     * One prompt serves both the Settings and the Schedule drawer entries; passwordDialogClass,
     * set just before show(), picks the activity opened on a match.
     */
    private lateinit var passwordDialog: AlertDialog
    private lateinit var monitoringOnOff: FloatingActionButton
    private lateinit var switchMode: FloatingActionButton
    private lateinit var button1: FloatingActionButton
    private lateinit var button2: FloatingActionButton
    private lateinit var alertButton: View
    private lateinit var monitoringMenu: FloatingActionsMenu
    private lateinit var plusActions: FloatingActionsMenu
    private lateinit var alertProgress: RingProgressBar
    private lateinit var onceBeaconProgress: RingProgressBar
    /**
     * Created in onCreate, so it posts to the main thread's looper, where the runnables below
     * touch views.
     */
    private lateinit var handler: Handler
    /**
     * Stays null until initDrawer runs; onBackPressed checks it before use.
     */
    private var drawer: Drawer? = null
    /**
     * Moment of ACTION_DOWN on the alert button in milliseconds; read by alertProgressSetter and
     * by the release check that decides whether to cancel the vibration.
     */
    private var time: Long = 0
    /**
     * Reloaded from the MODE preference in every onResume; the mode switch button changes it,
     * sometimes only once the old service has been destroyed.
     */
    lateinit var mode: Preferences.Mode
    lateinit var preferences: SharedPreferences
    /**
     * Target of the password prompt; defaults to Settings and is reassigned by drawer positions 3
     * and 4.
     */
    private var passwordDialogClass: Class<*> = Settings::class.java
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Posted on ACTION_DOWN with a delay of ALERT_SECONDS and removed on release, so it only runs
     * when the button is held the full time. Adding RedAlert to starting before startService makes
     * a second trigger a no-op until the service leaves both sets.
     */
    private val alertTimeout = Runnable {
        if (!Locations.starting.contains(RedAlert::class.java) && !Locations.started.contains(RedAlert::class.java)) {
            Locations.starting.add(RedAlert::class.java)
            startService(Intent(this@Main, RedAlert::class.java))
        }
    }

    /**
     * Posted at once on ACTION_DOWN. It keeps reposting after ALERT_SECONDS have passed, so a hold
     * of 4500 ms gives 150.
     */
    private val alertProgressSetter = object : Runnable {
        override fun run() {
            val delta = System.currentTimeMillis() - time
            // Percent of the hold time elapsed, from milliseconds: after 1500 ms this is 1500 /
            // 1000 / 3 * 100 = 50. It reposts itself every 10 ms until ACTION_UP or ACTION_CANCEL
            // removes it.
            alertProgress.progress = (delta.toDouble() / 1000.0 / ALERT_SECONDS.toDouble() * 100.0).toInt()
            handler.postDelayed(this, 10)
        }
    }

    /**
     * Wall-clock start of the one-shot beacon, paired with onceBeaconPeriod to compute the second
     * ring's progress.
     */
    private var onceBeaconStarted: Long = 0
    /**
     * Timeout of the one-shot beacon in milliseconds, set on each click; the default of 30 seconds
     * gives 30000.0.
     */
    private var onceBeaconPeriod = 0.0
    private val onceBeaconProgressSetter = object : Runnable {
        override fun run() {
            val delta = System.currentTimeMillis() - onceBeaconStarted
            // Elapsed share of the timeout as a percent: 12000 ms into a 30000 ms period gives 40.
            // The runnable stops only when imHereReceiver removes it.
            val p = (delta.toDouble() / onceBeaconPeriod * 100.0).roundToInt()
            onceBeaconProgress.progress = p
            handler.postDelayed(this, 10)
        }
    }

    /**
     * Builds the password dialog, binds views, reads preferences, makes the drawer and attaches
     * every click listener; none of the listeners can run before this method ends, so they may use
     * preferences and the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs first so the explanation texts are ready before onResume can show a rationale
        // dialog.
        initPermissionsExplanations()

        broadcastManager = LocalBroadcastManager.getInstance(this)
        handler = Handler()

        // The preferences field is still unset here, but the OK lambda reads it only when clicked,
        // after onCreate has assigned it.
        passwordDialog = AlertDialog.Builder(this)
            .setView(R.layout.password_prompt)
            .setPositiveButton(android.R.string.ok, { dialogInterface, i ->
                val passwordField = passwordDialog.findViewById<EditText>(R.id.password_field)
                // The entered text is checked against the stored PASSWORD preference, with a
                // built-in default when none is stored; on a match the chosen activity opens. The
                // field is cleared either way, so the next show() starts empty.
                if (passwordField != null) {
                    val password = passwordField.text.toString()
                    val pass = preferences.getString("PASSWORD", "crystal")
                    if (password == pass) {
                        startActivity(Intent(this@Main, passwordDialogClass))
                    }
                    passwordField.text = null
                }
            })
            .create()
        // Asks for the soft keyboard to be shown when the prompt appears.
        passwordDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        setContentView(R.layout.main)

        monitoringOnOff = findViewById(R.id.monitoring_on_off)
        switchMode = findViewById(R.id.mode)
        button1 = findViewById(R.id.button_1)
        button2 = findViewById(R.id.button_2)
        monitoringMenu = findViewById(R.id.monitoring_menu)
        plusActions = findViewById(R.id.plus_actions)

        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeButtonEnabled(true)

        // Taken from the Services holder; the ADMIN check below and all later listeners and
        // lifecycle methods read this instance.
        preferences = Services.get(this).preferences
        initDrawer()

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val deviceAdmin = ComponentName(this, DeviceAdminReceiver::class.java)
        // With the ADMIN preference on and the app not yet an active admin, the system screen that
        // asks for device admin activation opens, naming the platform DeviceAdminReceiver class as
        // the component. It runs on every onCreate until activation succeeds.
        if (preferences.getBoolean("ADMIN", false)) {
            if (!dpm.isAdminActive(deviceAdmin)) {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin)
                startActivity(intent)
            }
        }

        // The receiver is registered before the service starts so the result broadcast on the
        // OnceBeacon action cannot be missed; it unregisters itself after one message.
        findViewById<View>(R.id.beacon_once).setOnClickListener {
            if (!Locations.starting.contains(OnceBeacon::class.java) && !Locations.started.contains(OnceBeacon::class.java)) {
                broadcastManager.registerReceiver(imHereReceiver, IntentFilter(OnceBeacon::class.java.name))

                Locations.starting.add(OnceBeacon::class.java)
                startService(Intent(this@Main, OnceBeacon::class.java))

                onceBeaconStarted = System.currentTimeMillis()
                // Timeout read from BEACON_ONCE_TIMEOUT_IN_SECONDS and turned into milliseconds,
                // used as the denominator of the progress percentage.
                onceBeaconPeriod = (1000 * Services.get(this@Main).preferences.getInt("BEACON_ONCE_TIMEOUT_IN_SECONDS", 30)).toDouble()
                handler.postDelayed(onceBeaconProgressSetter, 10)
            }
        }

        alertButton = findViewById(R.id.alert_button_view)
        alertProgress = findViewById(R.id.alert_button_sos_progress)
        onceBeaconProgress = findViewById(R.id.im_here_button_progress)

        // On Android M and later the user is asked to exempt the app from battery optimizations
        // unless it already is; on older versions, or when no activity handles the request, a
        // snackbar is shown.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            } else {
                Snackbar.make(findViewById(R.id.root), R.string.battery_saving, Snackbar.LENGTH_LONG).show()
            }
        } catch (ex: ActivityNotFoundException) {
            Log.e(Main.TAG, "onCreate: ", ex)
            Snackbar.make(findViewById(R.id.root), R.string.battery_saving, Snackbar.LENGTH_LONG).show()
        }

        // Toggles monitoring. When Beacon or Tracker runs, TURN_OFF_MONITORING is stored as true
        // so init and the mode switch will not start it again, and the service for the current
        // mode is stopped. Otherwise, if neither is starting, the flag is cleared and the service
        // for the mode starts.
        monitoringOnOff.setOnClickListener {
            if (Locations.started.contains(Beacon::class.java) || Locations.started.contains(Tracker::class.java)) {

                // The title changes back only when the service reports destruction; the listener
                // clears itself, so it acts once.
                Locations.destroyListener = object : Locations.DestroyListener {
                    override fun onDestroy() {
                        Locations.destroyListener = null
                        monitoringOnOff.title = getString(R.string.on_monitoring)
                    }
                }

                // Only the service that matches the current mode is stopped.
                if (mode == Preferences.Mode.BEACON) {
                    if (Locations.started.contains(Beacon::class.java)) {
                        preferences.edit().putBoolean("TURN_OFF_MONITORING", true).apply()
                        stopService(Intent(this@Main, Beacon::class.java))
                    }
                } else {
                    if (Locations.started.contains(Tracker::class.java)) {
                        preferences.edit().putBoolean("TURN_OFF_MONITORING", true).apply()
                        stopService(Intent(this@Main, Tracker::class.java))
                    }
                }
            } else if (!Locations.starting.contains(Beacon::class.java) && !Locations.starting.contains(Tracker::class.java)) {
                // When nothing is running and nothing is starting, the title flips at once, before
                // the service reports that it has started.
                monitoringOnOff.title = getString(R.string.off_monitoring)
                preferences.edit().putBoolean("TURN_OFF_MONITORING", false).apply()

                if (mode == Preferences.Mode.BEACON) {
                    Locations.starting.add(Beacon::class.java)
                    startService(Intent(this@Main, Beacon::class.java))
                } else {
                    Locations.starting.add(Tracker::class.java)
                    startService(Intent(this@Main, Tracker::class.java))
                }
            }
        }

        // Switches between BEACON and TRACKER. If the old service runs, it is stopped and the new
        // one starts from destroyListener, so both never run together. The new one starts only
        // when the schedule allows and monitoring was not turned off. With nothing running, only
        // mode and title change.
        switchMode.setOnClickListener {
            if (mode == Preferences.Mode.BEACON) {
                if (Locations.started.contains(Beacon::class.java)) {
                    Locations.destroyListener = object : Locations.DestroyListener {
                        override fun onDestroy() {
                            Locations.destroyListener = null
                            switchMode.title = getString(R.string.switch_to_beacon)
                            // Same schedule and TURN_OFF_MONITORING conditions that init uses for
                            // automatic start.
                            if (!preferences.getBoolean("SCHEDULE_ENABLED", false) || Schedule.isEnabled(this@Main)) {
                                if (!preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                                    if (!Locations.starting.contains(Tracker::class.java) && !Locations.started.contains(Tracker::class.java)) {
                                        Locations.starting.add(Tracker::class.java)
                                        startService(Intent(this@Main, Tracker::class.java))
                                        // mode changes inside the listener, so until the Beacon
                                        // service is gone, mode still reads BEACON.
                                        mode = Preferences.Mode.TRACKER
                                    }
                                }
                            }
                        }
                    }
                    stopService(Intent(this@Main, Beacon::class.java))
                } else {
                    switchMode.title = getString(R.string.switch_to_beacon)
                    mode = Preferences.Mode.TRACKER
                }
                // Stored as an ordinal and read back by index into Mode.values() in onResume, so
                // reordering the enum changes what stored values mean.
                preferences.edit().putInt("MODE", Preferences.Mode.TRACKER.ordinal).apply()
            } else {
                if (Locations.started.contains(Tracker::class.java)) {
                    Locations.destroyListener = object : Locations.DestroyListener {
                        override fun onDestroy() {
                            Locations.destroyListener = null
                            switchMode.title = getString(R.string.switch_to_tracker)
                            if (!preferences.getBoolean("SCHEDULE_ENABLED", false) || Schedule.isEnabled(this@Main)) {
                                if (!preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                                    if (!Locations.starting.contains(Beacon::class.java) && !Locations.started.contains(Beacon::class.java)) {
                                        Locations.starting.add(Beacon::class.java)
                                        startService(Intent(this@Main, Beacon::class.java))
                                        mode = Preferences.Mode.BEACON
                                    }
                                }
                            }
                        }
                    }
                    stopService(Intent(this@Main, Tracker::class.java))
                } else {
                    switchMode.title = getString(R.string.switch_to_tracker)
                    mode = Preferences.Mode.BEACON
                }
                preferences.edit().putInt("MODE", Preferences.Mode.BEACON.ordinal).apply()
            }
        }

        // Collapses the menu, then starts Button1Alert once; imHereReceiver is registered on the
        // OnceBeacon action beforehand.
        button1.setOnClickListener {
            plusActions.collapse()
            if (!Locations.starting.contains(Button1Alert::class.java) && !Locations.started.contains(Button1Alert::class.java)) {
                broadcastManager.registerReceiver(imHereReceiver, IntentFilter(OnceBeacon::class.java.name))

                Locations.starting.add(Button1Alert::class.java)
                startService(Intent(this@Main, Button1Alert::class.java))
            }
        }

        // Same flow as button1, for Button2Alert.
        button2.setOnClickListener {
            plusActions.collapse()
            if (!Locations.starting.contains(Button2Alert::class.java) && !Locations.started.contains(Button2Alert::class.java)) {
                broadcastManager.registerReceiver(imHereReceiver, IntentFilter(OnceBeacon::class.java.name))

                Locations.starting.add(Button2Alert::class.java)
                startService(Intent(this@Main, Button2Alert::class.java))
            }
        }

        // The two menus exclude each other: expanding one collapses the other if it is open.
        monitoringMenu.setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
            override fun onMenuExpanded() {
                if (plusActions.isExpanded) {
                    plusActions.collapse()
                }
            }

            override fun onMenuCollapsed() {
                // Not used
            }
        })

        plusActions.setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

            override fun onMenuExpanded() {
                if (monitoringMenu.isExpanded) {
                    monitoringMenu.collapse()
                }
            }

            override fun onMenuCollapsed() {
                // Not used
            }

        })
    }

    /**
     * Both location permissions share one text; the battery optimization entry is added only on
     * Android M and later.
     */
    private fun initPermissionsExplanations() {
        explanations[Manifest.permission.READ_PHONE_STATE] = getString(R.string.read_phone_state)
        explanations[Manifest.permission.WRITE_EXTERNAL_STORAGE] = getString(R.string.write_external_storage)
        explanations[Manifest.permission.ACCESS_FINE_LOCATION] = getString(R.string.access_location)
        explanations[Manifest.permission.ACCESS_COARSE_LOCATION] = getString(R.string.access_location)
        explanations[Manifest.permission.SEND_SMS] = getString(R.string.send_sms)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            explanations[Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS] = getString(R.string.request_ignore_battery_optimizations)
        }
    }

    /**
     * transmitReceiver listens only while the activity is visible; onStop unregisters it, so the
     * two calls must stay paired.
     */
    override fun onStart() {
        super.onStart()
        broadcastManager.registerReceiver(transmitReceiver, IntentFilter(LocationsTransmitter::class.java.name))
    }

    override fun onStop() {
        super.onStop()
        broadcastManager.unregisterReceiver(transmitReceiver)
    }

    /**
     * Reloads the mode, checks permissions, then rebuilds button visibility from preferences on
     * every resume, so changes made in Settings show once the user returns.
     */
    override fun onResume() {
        super.onResume()

        mode = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal)]

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var pass = true
            val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // For each missing permission, a non-cancelable rationale dialog is shown if the
            // system asks for one and none is open for it; its OK button makes the request.
            // Otherwise the permission is requested directly, but only while no rationale dialog
            // is open. Any missing permission blocks resumeInit for this pass.
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        if (!explanationDialogs.contains(permission)) {
                            AlertDialog.Builder(this)
                                .setMessage(explanations[permission])
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, { dialogInterface, i ->
                                    explanationDialogs.remove(permission)
                                    ActivityCompat.requestPermissions(this@Main, arrayOf(permission), PERMISSIONS_REQUEST)
                                    println("ActivityCompat.requestPermissions $permission")
                                })
                                .show()
                            // Added after show() and removed in the OK handler, so a dialog for
                            // the same permission is not shown twice.
                            explanationDialogs.add(permission)
                        }
                        println("ActivityCompat.shouldShowRequestPermissionRationale $permission")
                    } else if (explanationDialogs.isEmpty()) {
                        ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSIONS_REQUEST)
                        println("ActivityCompat.requestPermissions $permission")
                    }
                    pass = false
                }
            }

            // resumeInit runs only when every permission is granted; after the user answers a
            // system permission dialog the activity resumes again and the loop re-checks.
            if (pass) {
                resumeInit()
            }
        } else {
            resumeInit()
        }

        // ALERT_BUTTON defaults to true. The touch listener is set again on every resume and
        // replaces the previous one.
        if (preferences.getBoolean("ALERT_BUTTON", true)) {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            alertButton.visibility = View.VISIBLE
            alertButton.setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // Press: vibrate for the hold time, note the time, schedule alertTimeout and
                    // start the ring. Returning true keeps the later events of the gesture coming
                    // to this listener.
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        vibrator.vibrate(1000L * ALERT_SECONDS)
                        time = System.currentTimeMillis()
                        handler.postDelayed(alertTimeout, 1000L * ALERT_SECONDS)
                        handler.post(alertProgressSetter)
                        return true
                    } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        if (System.currentTimeMillis() - time < 1000L * ALERT_SECONDS) {
                            vibrator.cancel()
                        }
                        alertProgress.progress = 0
                        handler.removeCallbacks(alertTimeout)
                        handler.removeCallbacks(alertProgressSetter)
                        return true
                    }
                    // Other actions, such as moves, are left unhandled.
                    return false
                }
            })
        } else {
            alertButton.visibility = View.GONE
        }

        // The extra-button menu is hidden when neither BUTTON_1 nor BUTTON_2 is enabled; otherwise
        // each button shows its stored text, or a default string, or is hidden.
        if (!preferences.getBoolean("BUTTON_1", false) && !preferences.getBoolean("BUTTON_2", false)) {
            plusActions.visibility = View.GONE
        } else {
            plusActions.visibility = View.VISIBLE

            if (preferences.getBoolean("BUTTON_1", false)) {
                button1.title = preferences.getString("BUTTON_1_TEXT", getString(R.string.alert))
                button1.visibility = View.VISIBLE
            } else {
                button1.visibility = View.GONE
            }

            if (preferences.getBoolean("BUTTON_2", false)) {
                button2.title = preferences.getString("BUTTON_2_TEXT", getString(R.string.attending_not_taken))
                button2.visibility = View.VISIBLE
            } else {
                button2.visibility = View.GONE
            }
        }

        // Same pattern for the monitoring menu and its two buttons.
        if (!preferences.getBoolean("TURN_OFF_MONITORING_BUTTON", false) && !preferences.getBoolean("SWITCH_MODE_BUTTON", false)) {
            monitoringMenu.visibility = View.GONE
        } else {
            monitoringMenu.visibility = View.VISIBLE

            if (preferences.getBoolean("TURN_OFF_MONITORING_BUTTON", false)) {
                monitoringOnOff.visibility = View.VISIBLE
            } else {
                monitoringOnOff.visibility = View.GONE
            }

            if (preferences.getBoolean("SWITCH_MODE_BUTTON", false)) {
                switchMode.visibility = View.VISIBLE
            } else {
                switchMode.visibility = View.GONE
            }
        }
    }

    /**
     * The agreement gate. The answer is stored in AGREEMENT_ACCEPTED, so the dialog appears until
     * the user accepts; a refusal closes the activity.
     */
    private fun resumeInit() {
        if (preferences.getBoolean("AGREEMENT_ACCEPTED", false)) {
            init()
        } else {
            Agreement.show(supportFragmentManager, object : Agreement.Listener {
                override fun agreement(agreed: Boolean) {
                    preferences.edit().putBoolean("AGREEMENT_ACCEPTED", agreed).apply()
                    if (agreed) {
                        this@Main.init()
                    } else {
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Runs on each resume after all gates pass. Order: Firebase, Play services check, GPS check,
     * push token upload, device id, automatic service start, button titles, server requests. A
     * failing Play services or GPS check returns early, so later steps wait for a later resume.
     */
    private fun init() {
        FirebaseApp.initializeApp(this@Main)
        try {
            val version = packageManager.getPackageInfo("com.google.android.gms", 0).versionName
            // Major version from the dotted version name: "14.7.99" splits into 14, 7 and 99, and
            // 14 is taken. A major below 14 or any availability error shows a dialog and stops
            // init. If the package is missing, the error is only logged and init goes on.
            val parts = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val major = Integer.parseInt(parts[0])
            val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this@Main)
            if (major < 14 || availability != ConnectionResult.SUCCESS) {
                // Shows the system's own error code when there is one; otherwise it asks for an
                // update with SERVICE_VERSION_UPDATE_REQUIRED.
                GoogleApiAvailability.getInstance().getErrorDialog(this@Main, if (availability != ConnectionResult.SUCCESS) availability else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 0).show()
                return
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.e(Main.TAG, "init: ", ex)
        }

        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS off, a dialog whose OK opens the location settings screen appears, and init
        // stops; it runs again on the next resume.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val alertDialog = AlertDialog.Builder(this@Main).create()
            alertDialog.setTitle(R.string.attention)
            alertDialog.setMessage(resources.getString(R.string.gps_alert))
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, which ->
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            alertDialog.show()
            return
        }

        // Runs only until one upload succeeds. It needs a non-empty IMEI preference, which is
        // written further down in this method, so on the very first run the upload waits for a
        // later init.
        if (!preferences.getBoolean("PUSH_TOKEN_REGISTERED", false)) {
            if (!TextUtils.isEmpty(preferences.getString("IMEI", ""))) {
                Server.get(this@Main).savePushToken(preferences.getString("PUSH_TOKEN", ""), object : Server.Callback {
                    override fun onComplete(error: String?) {
                        if (error == null) {
                            preferences.edit().putBoolean("PUSH_TOKEN_REGISTERED", true).apply()
                        }
                    }
                })
            }
        }

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val imeiStr = getImei(telephonyManager)

        // A fixed text is stored when no id is found, so the IMEI preference is never left empty
        // once init has reached this point.
        val imei = imeiStr ?: "not received"
        preferences.edit().putString("IMEI", imei).apply()
        val imeiView = findViewById<TextView>(R.id.imei)
        imeiView.text = getString(R.string.imei, imei)

        // Automatic start happens when the schedule is off or allows the current moment, and the
        // user has not turned monitoring off; only the service for the current mode is started.
        if (!preferences.getBoolean("SCHEDULE_ENABLED", false) || Schedule.isEnabled(this@Main)) {
            if (!preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                if (mode == Preferences.Mode.BEACON) {
                    if (!Locations.starting.contains(Beacon::class.java) && !Locations.started.contains(Beacon::class.java)) {
                        Locations.starting.add(Beacon::class.java)
                        startService(Intent(this@Main, Beacon::class.java))
                    }
                } else {
                    if (!Locations.starting.contains(Tracker::class.java) && !Locations.started.contains(Tracker::class.java)) {
                        Locations.starting.add(Tracker::class.java)
                        startService(Intent(this@Main, Tracker::class.java))
                    }
                }
            }
        }

        // The title counts a service that is only starting as on, matching the button's own
        // checks.
        if (Locations.starting.contains(Beacon::class.java) || Locations.started.contains(Beacon::class.java) ||
            Locations.starting.contains(Tracker::class.java) || Locations.started.contains(Tracker::class.java)) {
            monitoringOnOff.title = getString(R.string.off_monitoring)
        } else {
            monitoringOnOff.title = getString(R.string.on_monitoring)
        }

        if (mode == Preferences.Mode.BEACON) {
            switchMode.title = getString(R.string.switch_to_tracker)
        } else {
            switchMode.title = getString(R.string.switch_to_beacon)
        }

        // A non-null callback result is shown as a toast; a message with a host resolution error
        // is replaced by the network-unavailable text. getSettings is requested right after,
        // without waiting for the events.
        val server = Server.get(this@Main)
        server.getEvents(object : Server.Callback {
            override fun onComplete(result: String?) {
                if (result != null) {
                    if (result.contains("Unable to resolve host")) {
                        Toast.makeText(this@Main, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@Main, result, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, null, this@Main)
        Server.get(this@Main).getSettings(this@Main)
    }

    /**
     * Starts from the default device id. It returns that id at once when the device reports a
     * single SIM, first via SubscriptionManager on 5.1 and later, then via a reflected
     * getSimCount. Otherwise it collects per-slot ids through reflection and keeps the smallest.
     */
    private fun getImei(telephonyManager: TelephonyManager): String? {
        var imeiSIM1: String? = telephonyManager.deviceId

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val subMgr = SubscriptionManager.from(this)
            // The safe call gives null if no manager is returned; null is not 1, so the reflection
            // checks below run.
            val count = subMgr?.activeSubscriptionInfoCountMax
            if (count == 1) {
                return imeiSIM1
            }
        }

        var methods = telephonyManager.javaClass.methods
        for (method in methods) {
            if (method.name == "getSimCount") {
                try {
                    // Any reflection failure is logged and the search goes on with the next steps.
                    val count = method.invoke(telephonyManager) as Int
                    if (count == 1) {
                        return imeiSIM1
                    }
                } catch (ex: Exception) {
                    Log.e(Main.TAG, "getImei: ", ex)
                }
            }
        }

        val slotImeis = HashSet<String>()

        methods = telephonyManager.javaClass.methods
        for (method in methods) {
            // The first overload with parameters is invoked for slots 0, 1 and 2; break runs only
            // if all three calls succeed. An exception, for instance a null result cast to String,
            // moves on to the next matching method, while ids already added stay in the set.
            if (method.name == "getDeviceIdGemini" || method.name == "getDeviceId" || method.name == "getImei") {
                if (method.parameterTypes.size != 0) {
                    try {
                        slotImeis.add(method.invoke(telephonyManager, 0) as String)
                        slotImeis.add(method.invoke(telephonyManager, 1) as String)
                        slotImeis.add(method.invoke(telephonyManager, 2) as String)
                        break
                    } catch (ex: Exception) {
                        Log.e(Main.TAG, "getImei: ", ex)
                    }
                }
            }
        }

        // On multi-SIM devices the lexicographically smallest IMEI is used
        for (imei in slotImeis) {
            // Only runs when the default id is non-null, so a null default id stays null even when
            // slots returned ids.
            if (imeiSIM1 != null && imei < imeiSIM1) {
                imeiSIM1 = imei
            }
        }

        return imeiSIM1
    }

    /**
     * Back first closes an open drawer; only a closed drawer lets the default back handling run.
     */
    public override fun onBackPressed() {
        val drawer = drawer
        if (drawer != null && drawer.isDrawerOpen) {
            drawer.closeDrawer()
            return
        }

        super.onBackPressed()
    }

    /**
     * Builds a drawer with nothing selected. Click positions follow the order of the added items:
     * 0 statistics, 1 attendances, 2 the divider (no action), 3 settings and 4 schedule (both
     * behind the password prompt), 5 about.
     */
    private fun initDrawer() {
        drawer = DrawerBuilder(this)
                .withRootView(R.id.container)
                .withToolbar(findViewById<Toolbar>(R.id.toolbar))
                .withDisplayBelowStatusBar(false)
                .withActionBarDrawerToggleAnimated(true)
                .withSelectedItem(-1)
                .addDrawerItems(
                        PrimaryDrawerItem().withName(getString(R.string.statistic)).withIcon(GoogleMaterial.Icon.gmd_info_outline),
                        PrimaryDrawerItem().withName(getString(R.string.attendances)).withIcon(GoogleMaterial.Icon.gmd_place),
                        DividerDrawerItem(),
                        PrimaryDrawerItem().withName(getString(R.string.settings)).withIcon(GoogleMaterial.Icon.gmd_settings),
                        PrimaryDrawerItem().withName(getString(R.string.schedule)).withIcon(GoogleMaterial.Icon.gmd_event),
                        PrimaryDrawerItem().withName(getString(R.string.about)).withIcon(FontAwesome.Icon.faw_question)
                ).withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                    override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*>): Boolean {
                        // Clears the highlight on each click, so no entry stays selected.
                        drawer!!.setSelection(-1)
                        when (position) {
                            0 -> startActivity(Intent(this@Main, Statistics::class.java))
                            1 -> startActivity(Intent(this@Main, Events::class.java))
                            3 -> {
                                passwordDialogClass = Settings::class.java
                                passwordDialog.show()
                            }
                            4 -> {
                                passwordDialogClass = Schedule::class.java
                                passwordDialog.show()
                            }
                            5 -> startActivity(Intent(this@Main, About::class.java))
                        }

                        return true
                    }
                })
                .withOnDrawerListener(object : Drawer.OnDrawerListener {

                    // While the drawer slides, the superclass back handling is called for each
                    // slide event while the fragment back stack has entries, bypassing this
                    // class's drawer check.
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                        val manager = supportFragmentManager
                        if (manager.backStackEntryCount > 0) {
                            super@Main.onBackPressed()
                        }
                    }

                    override fun onDrawerOpened(drawerView: View) {
                        // Not used
                    }

                    override fun onDrawerClosed(drawerView: View) {
                        // Not used
                    }

                })
                .build()
    }

    /**
     * Stops and resets the once-beacon ring, shows success or failure from the SUCCESS extra
     * (nothing without extras), then unregisters itself, so each click registers one fresh
     * listener.
     */
    private val imHereReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handler.removeCallbacks(onceBeaconProgressSetter)
            onceBeaconProgress.progress = 0
            intent.extras?.run {
                if (getBoolean("SUCCESS")) {
                    Toast.makeText(this@Main, getString(R.string.im_here_received), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@Main, getString(R.string.im_here_unsuccessful), Toast.LENGTH_LONG).show()
                }
            }
            broadcastManager.unregisterReceiver(this)
        }
    }

    /**
     * Shows a toast when a LocationsTransmitter broadcast carries the STATUS value IM_HERE; other
     * statuses are ignored.
     */
    private val transmitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.getString("STATUS")?.let { status ->
                if ("IM_HERE" == status) {
                    Toast.makeText(this@Main, getString(R.string.im_here_sent), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
