/*
 * Shows the events that are not marked deleted, one day per page in a ViewPager, with arrow
 * buttons to step between days. refreshEvents runs on every resume and after the event screen
 * reports an add or delete. It reloads the events, groups their ids by start day, and sorts each
 * day by start time, then by summary. The pager adapter orders the days ascending and opens on the
 * latest day not after today. Each page fragment receives its day and its ordered ids as
 * arguments.
 */
package by.selvono.mayachok.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import by.selvono.mayachok.R;
import by.selvono.mayachok.objects.EventDao;
import by.selvono.mayachok.services.Services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Events extends Base {
	private static final String TAG = Events.class.getSimpleName();
	public static final SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
			Locale.getDefault());
	/**
	 * Formatting a timestamp with this pattern and parsing it back drops the time of day, giving
	 * local midnight as the grouping key.
	 */
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd",
			Locale.getDefault());
	/**
	 * Lookup by id, used by the day sort to reach each event's start and summary.
	 */
	private LongSparseArray<by.selvono.mayachok.objects.Event> eventsMap;
	private List<by.selvono.mayachok.objects.Event> events;
	public static final int EVENT_REQUEST_CODE = 23;
	private ViewPager eventsPager;
	private ImageView left;
	private ImageView right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events);
		setupToolbar();
		left = findViewById(R.id.left);
		right = findViewById(R.id.right);
		// Opened without an EVENT extra, so the event screen builds a new event.
		findViewById(R.id.add).setOnClickListener(v -> startActivityForResult(new Intent(Events.this, Event.class), EVENT_REQUEST_CODE));
		eventsPager = findViewById(R.id.events);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshEvents();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EVENT_REQUEST_CODE) {
			if (resultCode == Event.ADD_EVENT_RESULT_CODE || resultCode == Event.DELETE_EVENT_RESULT_CODE) {
				refreshEvents();
			}
		}
	}

	private void refreshEvents() {
		// Keys are day-start Dates from truncate; Date equality by time lets events on the same
		// day share one list.
		Map<Date, ArrayList<Long>> eventsByDay = new HashMap<>();
		events = Services.get(this).session.getEventDao().queryBuilder().where(EventDao.Properties.Deleted.eq(false)).list();
		eventsMap = new LongSparseArray<>();
		for (final by.selvono.mayachok.objects.Event event : events) {
			eventsMap.put(event.getId(), event);
			Date date = truncate(event.getBeginOfPeriod());
			ArrayList<Long> eventIds = eventsByDay.get(date);
			if (null == eventIds) {
				eventIds = new ArrayList<>();
				eventsByDay.put(date, eventIds);
			}
			eventIds.add(event.getId());
		}
		Set<Date> dates = eventsByDay.keySet();
		for (Date date : dates) {
			ArrayList<Long> ids = eventsByDay.get(date);
			// An earlier start sorts first, e.g. 09:00 before 10:00, because the difference is
			// negative; equal starts fall back to summary order, and an unparsable start counts as
			// equal.
			Collections.sort(ids, (o1, o2) -> {
				final by.selvono.mayachok.objects.Event p1 = eventsMap.get(o1);
				final by.selvono.mayachok.objects.Event p2 = eventsMap.get(o2);
				int result;
				try {
					result = (int) (INPUT_FORMAT.parse(p1.getBeginOfPeriod()).getTime()
							- INPUT_FORMAT.parse(p2.getBeginOfPeriod()).getTime());
					if (result == 0) {
						result = p1.getSummary().compareTo(p2.getSummary());
					}
				} catch (ParseException e) {
					result = 0;
				}
				return result;
			});
		}
		EventsPagerAdapter eventsPagerAdapter = new EventsPagerAdapter(getSupportFragmentManager(), eventsByDay);
		eventsPager.setAdapter(eventsPagerAdapter);
		int initialPosition = eventsPagerAdapter.getCurrentPosition();
		refreshArrows(initialPosition, eventsPagerAdapter);
		eventsPager.setCurrentItem(initialPosition);
		// The listener of an earlier refresh goes, so only this adapter's day count colors the arrows.
		eventsPager.clearOnPageChangeListeners();
		eventsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int position) {
				refreshArrows(position, eventsPagerAdapter);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
		left.setOnClickListener(v -> {
			if (eventsPager.getCurrentItem() > 0) {
				eventsPager.setCurrentItem(eventsPager.getCurrentItem() - 1);
			}
		});
		right.setOnClickListener(v -> {
			if (eventsPager.getCurrentItem() < events.size() - 1) {
				eventsPager.setCurrentItem(eventsPager.getCurrentItem() + 1);

			}
		});
	}

	/**
	 * Both arrows are grey by default, and they stay grey with one day or none. The first page
	 * lights only the right arrow, the last page only the left, and inner pages both; e.g. with
	 * three days, position 1 lights both.
	 */
	private void refreshArrows(int position, EventsPagerAdapter eventsPagerAdapter) {
		left.setColorFilter(ContextCompat.getColor(Events.this, R.color.transparentGray), PorterDuff.Mode.SRC_IN);
		right.setColorFilter(ContextCompat.getColor(Events.this, R.color.transparentGray), PorterDuff.Mode.SRC_IN);
		if (position == 0 && eventsPagerAdapter.dates.length > 1) {
			left.setColorFilter(ContextCompat.getColor(Events.this, R.color.transparentGray), PorterDuff.Mode.SRC_IN);
			right.setColorFilter(ContextCompat.getColor(Events.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
		}
		if (position == eventsPagerAdapter.dates.length - 1 && eventsPagerAdapter.dates.length > 1) {
			left.setColorFilter(ContextCompat.getColor(Events.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
			right.setColorFilter(ContextCompat.getColor(Events.this, R.color.transparentGray), PorterDuff.Mode.SRC_IN);
		}
		if (position > 0 && position < eventsPagerAdapter.dates.length - 1) {
			left.setColorFilter(ContextCompat.getColor(Events.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
			right.setColorFilter(ContextCompat.getColor(Events.this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
		}
	}

	private Date truncate(String date) {
		Date result;
		try {
			// Parses the full timestamp, formats only its day and parses that back, so any time on
			// a day maps to 00:00 of that day; a parse failure gives null.
			result = DAY_FORMAT.parse(DAY_FORMAT.format(INPUT_FORMAT.parse(date)));
		} catch (ParseException e) {
			Log.e(TAG, "truncate: ", e);
			result = null;
		}
		return result;
	}

	/**
	 * Builds a fresh page fragment for each position from the ascending day array.
	 */
	private class EventsPagerAdapter extends FragmentStatePagerAdapter {


		final private Map<Date, ArrayList<Long>> eventsByDay;
		final private Date[] dates;

		EventsPagerAdapter(FragmentManager fm, Map<Date, ArrayList<Long>> eventsByDay) {
			super(fm);
			this.eventsByDay = eventsByDay;
			dates = new Date[eventsByDay.size()];
			eventsByDay.keySet().toArray(dates);
			Arrays.sort(dates);
		}

		/**
		 * Days are ascending, so the distance from now shrinks at each step. The loop keeps the
		 * last day not after now and stops at the first later one. With days yesterday, today and
		 * tomorrow it returns 1; if every day is later it returns 0.
		 */
		int getCurrentPosition() {
			int position = 0;
			if (dates.length > 1) {
				Date today = new Date();
				long nearest = today.getTime() - dates[0].getTime();
				for (int i = 1; i < dates.length; i++) {
					long distance = today.getTime() - dates[i].getTime();
					if (distance < 0) {
						position = i - 1;
						break;
					}
					if (distance < nearest) {
						nearest = distance;
						position = i;
					}
				}
			}
			return position;
		}

		@Override
		public Fragment getItem(int position) {
			EventsPage eventsPage = new EventsPage();
			Bundle args = new Bundle();
			// Page arguments are the day's start in milliseconds and the ids copied into a
			// primitive array, kept in the order refreshEvents sorted them.
			args.putLong(EventsPage.DATE, dates[position].getTime());
			long[] ids = new long[eventsByDay.get(dates[position]).size()];
			ArrayList<Long> dayIds = eventsByDay.get(dates[position]);
			for (int i = 0; i < ids.length; i++) {
				ids[i] = dayIds.get(i);
			}
			args.putLongArray(EventsPage.EVENTS, ids);
			eventsPage.setArguments(args);
			return eventsPage;
		}

		@Override
		public int getCount() {
			// One page for each distinct day.
			return eventsByDay.size();
		}
	}
}
