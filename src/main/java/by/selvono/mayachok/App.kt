/*
 * Application subclass that, at startup, loads schedule items, registers one receiver for battery,
 * configuration, screen and time-tick broadcasts, and swaps the system serif typeface. Companion
 * helpers restart the location service picked by mode through a one-shot destroy listener on
 * Locations, and store log entries only when logging is enabled.
 */
package by.selvono.mayachok

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface

import by.selvono.mayachok.objects.Log
import by.selvono.mayachok.objects.ScheduleItem
import by.selvono.mayachok.receivers.AllBroadcasts
import by.selvono.mayachok.services.Beacon
import by.selvono.mayachok.services.Locations
import by.selvono.mayachok.services.Services
import by.selvono.mayachok.services.Tracker

import java.lang.reflect.Field

class App : Application() {

    companion object {
        /**
         * BEACON maps to Beacon and every other mode to Tracker; the class is returned so the
         * caller knows which service is being cycled.
         */
        fun restart(context: Context, mode: Preferences.Mode): Class<*> {
            val c: Class<*> = when (mode) {
                Preferences.Mode.BEACON -> Beacon::class.java
                else -> Tracker::class.java
            }

            // Start the service again once it has finished shutting down
            Locations.destroyListener = object : Locations.DestroyListener {
                override fun onDestroy() {
                    // Cleared first so the listener acts on one shutdown only.
                    Locations.destroyListener = null
                    // Skips the restart when monitoring is turned off or the class is already
                    // starting or started, so no duplicate start happens.
                    if (!Services.get(context).preferences.getBoolean(
                            "TURN_OFF_MONITORING",
                            false
                        ) && !Locations.starting.contains(c) && !Locations.started.contains(c)
                    ) {
                        // Marked as starting before startService so a repeated trigger sees it and
                        // skips.
                        Locations.starting.add(c)
                        context.startService(Intent(context, c))
                    }
                }
            }

            // Stopped only after the listener is set, so the callback is in place when the service
            // is destroyed.
            context.stopService(Intent(context, c))

            return c
        }

        fun log(context: Context, log: Log) {
            // LOGGING defaults to false, so nothing is stored until it is enabled.
            if (Services.get(context).preferences.getBoolean("LOGGING", false)) {
                val session = Services.get(context).session
                session.logDao.insert(log)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        ScheduleItem.fill(applicationContext)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_TIME_TICK)
        val all = AllBroadcasts()

        // Registered at runtime on the application, since TIME_TICK reaches only receivers
        // registered this way.
        registerReceiver(all, filter)

        overrideFont(applicationContext)
    }

    // Replaces the system serif typeface with the bundled sans font via reflection
    private fun overrideFont(context: Context) {
        // Any failure, such as a missing asset or a blocked field, is ignored and the default
        // serif stays.
        try {
            val customFontType = Typeface.createFromAsset(context.assets, "A1Sans-Regular.ttf")

            val field: Field = Typeface::class.java.getDeclaredField("SERIF")
            field.isAccessible = true
            field.set(null, customFontType)
        } catch (ignored: Exception) {
        }
    }
}
