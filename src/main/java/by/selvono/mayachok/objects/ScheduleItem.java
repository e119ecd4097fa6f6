package by.selvono.mayachok.objects;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import by.selvono.mayachok.R;
import by.selvono.mayachok.services.Services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class ScheduleItem {

    /**
     * Null until the entity is inserted; the DAO then writes the new row id here.
     */
    private Long id;

    public int n;
    public String day;
    public Date start;
    public Date end;
    public boolean enabled;

    /**
     * Only the time of day matters: parsing "08:00" gives 08:00 on 1 January 1970 in the default
     * time zone.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public ScheduleItem(int n, String day, Date start, Date end, boolean enabled) {
        this.n = n;
        this.day = day;
        this.start = start;
        this.end = end;
        this.enabled = enabled;
    }

    public ScheduleItem(Long id, int n, String day, Date start, Date end,
            boolean enabled) {
        this.id = id;
        this.n = n;
        this.day = day;
        this.start = start;
        this.end = end;
        this.enabled = enabled;
    }

    public ScheduleItem() {
    }

    /**
     * Fills the schedule with the default week (08:00-18:00, weekdays enabled) if it is empty.
     */
    public static void fill(Context context) {

        boolean itemExists;

        try {

            // A failed read counts as an empty table, so the defaults are still inserted.
            itemExists = Services.get(context).session.getScheduleItemDao().count() > 0;

        } catch (SQLiteException e) {
            itemExists = false;
        }

        // Needs at least seven entries. The first five get n 2 to 6 and are enabled; the sixth
        // gets 7 and the seventh gets 1, both disabled.
        String[] week = context.getResources().getStringArray(R.array.week);

        if (!itemExists) {

            try {

                // Rows are inserted one by one without a transaction; the literals match "HH:mm",
                // so the empty catch does not run.
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(2, week[0], format.parse("08:00"), format.parse("18:00"), true));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(3, week[1], format.parse("08:00"), format.parse("18:00"), true));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(4, week[2], format.parse("08:00"), format.parse("18:00"), true));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(5, week[3], format.parse("08:00"), format.parse("18:00"), true));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(6, week[4], format.parse("08:00"), format.parse("18:00"), true));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(7, week[5], format.parse("08:00"), format.parse("18:00"), false));
                Services.get(context).session.getScheduleItemDao().insert(new ScheduleItem(1, week[6], format.parse("08:00"), format.parse("18:00"), false));

            } catch (ParseException e) {
            }

        }

    }

    public int getN() {
        return this.n;
    }
    public void setN(int n) {
        this.n = n;
    }
    public String getDay() {
        return this.day;
    }
    public void setDay(String day) {
        this.day = day;
    }
    public Date getStart() {
        return this.start;
    }
    public void setStart(Date start) {
        this.start = start;
    }
    public Date getEnd() {
        return this.end;
    }
    public void setEnd(Date end) {
        this.end = end;
    }
    public boolean getEnabled() {
        return this.enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }


}
