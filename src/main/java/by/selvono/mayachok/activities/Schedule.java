/*
 * Weekly monitoring schedule screen, plus the alarm logic that other code can call statically. The
 * activity lists one ScheduleItem per weekday number n, each with start and end times and an
 * enabled box, under a master switch saved as SCHEDULE_ENABLED. Any change saves the item through
 * the DAO and calls refresh. refresh starts or stops the Beacon or Tracker service for the stored
 * MODE, then calls init to re-arm or cancel each day's Starter and Stopper alarms. isEnabled
 * reports whether the current time falls inside today's window. The shared Locations.starting and
 * started sets keep a service from being started twice.
 */
package by.selvono.mayachok.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.R;
import by.selvono.mayachok.objects.ScheduleItem;
import by.selvono.mayachok.objects.ScheduleItemDao;
import by.selvono.mayachok.services.Beacon;
import by.selvono.mayachok.services.Locations;
import by.selvono.mayachok.services.Services;
import by.selvono.mayachok.services.Starter;
import by.selvono.mayachok.services.Stopper;
import by.selvono.mayachok.services.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Schedule extends Base {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long WEEK = 604800000;

    /**
     * Zero-padded times compare correctly as strings and ignore the date part, so "08:30:00.000"
     * sorts before "17:00:00.000".
     */
    private static final DateFormat TIME_OF_DAY = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    private SwitchCompat scheduleSwitch;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule);

        setupToolbar();

        ListView schedule = findViewById(R.id.schedule);
        schedule.setAdapter(new ScheduleAdapter());

        scheduleSwitch = findViewById(R.id.schedule_enabled);
        scheduleSwitch.setChecked(preferences.getBoolean("SCHEDULE_ENABLED", false));

        scheduleSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("SCHEDULE_ENABLED", checked);
            editor.apply();

            refresh(checked);
        });
    }



    private void refresh(boolean schedule) {
        // MODE is stored as an ordinal index into Mode.values(). Reordering the enum constants
        // would change what stored values mean.
        Preferences.Mode mode = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];

        // With the schedule on, the service for the current mode runs only inside today's window
        // while TURN_OFF_MONITORING is false. Otherwise it is stopped. With the schedule off, this
        // only starts a service and never stops one.
        if (schedule) {
            if (Schedule.isEnabled(this) && !preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                if (mode == Preferences.Mode.BEACON) {
                    // The class goes into starting before startService, so a repeated refresh
                    // finds it in starting and does not start it a second time.
                    if (!Locations.starting.contains(Beacon.class) && !Locations.started.contains(Beacon.class)) {
                        Locations.starting.add(Beacon.class);

                        startService(new Intent(this, Beacon.class));
                    }
                } else if (!Locations.starting.contains(Tracker.class) && !Locations.started.contains(Tracker.class)) {
                    Locations.starting.add(Tracker.class);

                    startService(new Intent(this, Tracker.class));
                }
            } else {
                if (mode == Preferences.Mode.BEACON) {
                    stopService(new Intent(this, Beacon.class));
                } else {
                    stopService(new Intent(this, Tracker.class));
                }
            }
        } else {
            if (!preferences.getBoolean("TURN_OFF_MONITORING", false)) {
                if (mode == Preferences.Mode.BEACON) {
                    if (!Locations.starting.contains(Beacon.class) && !Locations.started.contains(Beacon.class)) {
                        Locations.starting.add(Beacon.class);

                        startService(new Intent(this, Beacon.class));
                    }
                } else if (!Locations.starting.contains(Tracker.class) && !Locations.started.contains(Tracker.class)) {
                    Locations.starting.add(Tracker.class);

                    startService(new Intent(this, Tracker.class));
                }
            }
        }

        // init runs on every refresh, so alarms follow the latest item and switch state.
        init(this);
    }



    /**
     * Gets or creates one Starter and one Stopper PendingIntent per day number, caching them in
     * Services. It then arms both as exact weekly wakeups, or cancels them when the item or the
     * master switch is off.
     */
    public static void init(Context context) {
        List<ScheduleItem> items = Services.get(context).session.getScheduleItemDao().loadAll();
        PendingIntent starter;
        PendingIntent stopper;

        for (ScheduleItem item : items) {
            starter = Services.get(context).starters.get(item.n);
            if (starter == null) {
                Intent intent = new Intent(context, Starter.class);
                // The action differs per day and per type, for example "3start" versus "3stop".
                // Intent matching compares actions, so these PendingIntents stay distinct even
                // though all use request code 0.
                intent.setAction(Integer.toString(item.n) + "start");

                starter = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Services.get(context).starters.put(item.n, starter);
            }

            stopper = Services.get(context).stoppers.get(item.n);
            if (stopper == null) {
                Intent intent = new Intent(context, Stopper.class);
                intent.setAction(Integer.toString(item.n) + "stop");

                stopper = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Services.get(context).stoppers.put(item.n, stopper);
            }

            if (item.enabled && Services.get(context).preferences.getBoolean("SCHEDULE_ENABLED", false)) {
                Calendar calendar = Calendar.getInstance();
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                start.setTime(item.start);
                end.setTime(item.end);

                // The calendar starts at now, and only hour, minute and day of week are replaced,
                // so seconds and milliseconds stay as now. For example, at Wednesday 10:00 an item
                // with n = Calendar.MONDAY and start 09:00 gives that calendar week's Monday at
                // 09:00. That time has passed, so WEEK is added.
                calendar.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
                calendar.set(Calendar.DAY_OF_WEEK, item.n);

                Date date = calendar.getTime();

                // Already passed this week, schedule for the next one
                if (date.getTime() < System.currentTimeMillis()) {
                    date.setTime(date.getTime() + WEEK);
                }

                // From KitKat on, set may be deferred by the system, so setExact keeps the wakeup
                // at the chosen minute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Services.get(context).alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), starter);
                } else {
                    Services.get(context).alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), starter);
                }

                // The end is moved forward on its own. If the start has passed but the end has
                // not, the stopper fires this week while the starter waits for next week.
                calendar.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
                calendar.set(Calendar.DAY_OF_WEEK, item.n);

                date = calendar.getTime();

                if (date.getTime() < System.currentTimeMillis()) {
                    date.setTime(date.getTime() + WEEK);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Services.get(context).alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), stopper);
                } else {
                    Services.get(context).alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), stopper);
                }
            } else {
                // The PendingIntents were created above, so cancelling always has a non-null
                // target, even for a day never armed.
                Services.get(context).alarmManager.cancel(starter);
                Services.get(context).alarmManager.cancel(stopper);
            }
        }
    }



    /**
     * Returns true only when today's item is enabled and the current time of day is strictly
     * between its start and end. For example, with start 08:00, end 17:00 and now 12:30, both
     * comparisons are positive. At exactly 08:00:00.000 the result is false. At least one schedule
     * item must exist.
     */
    public static boolean isEnabled(Context context) {
        Date time = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        // Falls back to the first item when no item matches today's day of week
        ScheduleItem item = Services.get(context).session.getScheduleItemDao().queryBuilder().orderAsc(ScheduleItemDao.Properties.Id).limit(1).unique();

        for (ScheduleItem i : Services.get(context).session.getScheduleItemDao().loadAll()) {
            if (i.n == calendar.get(Calendar.DAY_OF_WEEK)) {
                item = i;

                break;
            }
        }

        int afterStart = TIME_OF_DAY.format(time).compareTo(TIME_OF_DAY.format(item.start));
        int beforeEnd = TIME_OF_DAY.format(item.end).compareTo(TIME_OF_DAY.format(time));

        return item.enabled && afterStart > 0 && beforeEnd > 0;
    }



    private class ScheduleAdapter extends BaseAdapter {
        private final List<ScheduleItem> items;



        ScheduleAdapter() {
            // Items are loaded once. Edits change these objects in place and save them, so the
            // list needs no reload.
            items = Services.get(Schedule.this).session.getScheduleItemDao().loadAll();
        }



        @Override
        public int getCount() {
            return items.size();
        }



        @Override
        public Object getItem(int position) {
            return items.get(position);
        }



        @Override
        public long getItemId(int position) {
            return position;
        }



        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = View.inflate(Schedule.this, R.layout.schedule_item, null);

                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ScheduleItem item = items.get(position);
            holder.day.setText(item.day);
            holder.start.setText(ScheduleItem.format.format(item.start));

            holder.start.setOnClickListener(view1 -> {
                // A 24-hour picker. The deprecated setters change only hour and minute and keep
                // the item's stored date part, which matters because processTime compares full
                // epoch times.
                TimePickerDialog dialog = new TimePickerDialog(Schedule.this, (picker, hourOfDay, minute) -> {
                    Date date = new Date();
                    date.setTime(item.start.getTime());
                    date.setHours(hourOfDay);
                    date.setMinutes(minute);

                    processTime(item, date, null);
                }, item.start.getHours(), item.start.getMinutes(), true);

                dialog.show();
            });

            holder.end.setText(ScheduleItem.format.format(item.end));

            holder.end.setOnClickListener(view1 -> {
                TimePickerDialog dialog = new TimePickerDialog(Schedule.this, (picker, hourOfDay, minute) -> {
                    Date date = new Date();
                    date.setTime(item.end.getTime());
                    date.setHours(hourOfDay);
                    date.setMinutes(minute);

                    processTime(item, null, date);
                }, item.end.getHours(), item.end.getMinutes(), true);

                dialog.show();
            });

            holder.enabled.setChecked(item.enabled);

            holder.enabled.setOnClickListener(view1 -> {
                // The checkbox state is saved as soon as it is tapped, and refresh then applies it
                // to the services and alarms.
                item.enabled = holder.enabled.isChecked();

                Services.get(Schedule.this).session.getScheduleItemDao().update(item);

                refresh(scheduleSwitch.isChecked());
            });

            return view;
        }



        /**
         * Exactly one of start or end, the new time, is non-null. A new start must be before the
         * item's end, and a new end after its start, compared as full epoch times. Otherwise a
         * toast is shown and nothing is saved.
         */
        private void processTime(ScheduleItem item, Date start, Date end) {
            if (((start != null && start.getTime() < item.end.getTime()) || (end != null && item.start.getTime() < end.getTime()))) {
                if (start != null) {
                    // The existing Date object is changed in place, so the adapter's list shows
                    // the new value without a reload.
                    item.start.setTime(start.getTime());
                } else {
                    item.end.setTime(end.getTime());
                }

                Services.get(Schedule.this).session.getScheduleItemDao().update(item);

                notifyDataSetChanged();

                // Re-evaluates the services and re-arms the alarms with the new time.
                refresh(scheduleSwitch.isChecked());
            } else {
                Toast.makeText(Schedule.this, getString(R.string.time_notice), Toast.LENGTH_LONG).show();
            }

        }



        /**
         * Caches the four child views of one schedule row.
         */
        class ViewHolder {
            final TextView day;
            final TextView start;
            final TextView end;
            final CheckBox enabled;



            ViewHolder(View view) {
                day = view.findViewById(R.id.day);
                start = view.findViewById(R.id.start);
                end = view.findViewById(R.id.end);
                enabled = view.findViewById(R.id.enabled);
            }
        }
    }
}
