/*
 * Shows one day's events as a list. The fragment reads a day timestamp and an array of event ids
 * from its arguments, prints the date as a heading and hands the ids to an inner adapter. For each
 * row it binds, the adapter loads that event by id from the DAO session and fills in the period,
 * summary, address and a status icon. Tapping a row opens the Event activity for that id through
 * the host activity. The fragment must be created with arguments holding both keys.
 */
package by.selvono.mayachok.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import by.selvono.mayachok.R;
import by.selvono.mayachok.services.Services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventsPage extends Fragment {
    /**
     * Argument keys: DATE holds the day as epoch milliseconds, and EVENTS holds a long[] of event
     * ids whose order is the row order.
     */
    public static final String DATE = "DATE";
    public static final String EVENTS = "EVENTS";

    private static final SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    /**
     * Period strings are parsed with Events.INPUT_FORMAT and then re-rendered with this pattern as
     * year.month.day hour:minute.
     */
    private static final SimpleDateFormat EVENT_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());

    private static final String TAG = EventsPage.class.getSimpleName();

    private ListView events;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bundle.getLong returns 0 when DATE is absent, so the heading would then show the epoch
        // start.
        Date date = new Date(getArguments().getLong(DATE));

        ((TextView) view.findViewById(R.id.date)).setText(OUTPUT_FORMAT.format(date));

        events = view.findViewById(R.id.events);

        EventsAdapter adapter = new EventsAdapter(getArguments().getLongArray(EVENTS));
        events.setAdapter(adapter);

        events.setOnItemClickListener((parent, view1, position, id) -> {
            // getItem boxes the id from the array, so the cast gives back the event id. The
            // position alone is not the id.
            Long item = (Long) events.getAdapter().getItem(position);

            Intent intent = new Intent(getContext(), Event.class);
            intent.putExtra(Event.EVENT, item);
            // Started through the host activity, so the request code comes back to the activity's
            // onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, Events.EVENT_REQUEST_CODE);
        });
    }



    /**
     * Wraps the id array as given. The adapter holds only ids, and each event is loaded from the
     * database at bind time.
     */
    private class EventsAdapter extends BaseAdapter {
        private final long[] ids;



        EventsAdapter(long[] ids) {
            this.ids = ids;
        }



        @Override
        public int getCount() {
            return ids.length;
        }



        @Override
        public Object getItem(int position) {
            return ids[position];
        }



        @Override
        public long getItemId(int position) {
            // The row id is the position, not the event id, which is why the click handler reads
            // the id through getItem.
            return position;
        }



        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // ListView passes a recycled row when one is available. Its ViewHolder tag saves
            // repeating the findViewById lookups.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.event_item, null);

                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            by.selvono.mayachok.objects.Event event = Services.get(getContext()).session.getEventDao().load((Long) getItem(position));

            // If either period string fails to parse, the error is logged and the period text is
            // left as the reused view had it.
            try {
                holder.period.setText(getString(R.string.period,
                        EVENT_FORMAT.format(Events.INPUT_FORMAT.parse(event.getBeginOfPeriod())),
                        EVENT_FORMAT.format(Events.INPUT_FORMAT.parse(event.getEndOfPeriod()))));
            } catch (ParseException e) {
                Log.e(TAG, "getView: ", e);
            }

            holder.summary.setText(event.getSummary());

            // getLocation() must be non-null here for every listed event.
            holder.address.setText(event.getLocation().getAddress());

            // Any status other than 1 or 2 clears the icon, which a recycled row may still show.
            switch (event.getStatus()) {
                case 1:
                    holder.status.setImageResource(R.drawable.check);

                    break;
                case 2:
                    holder.status.setImageResource(R.drawable.close_circle);

                    break;
                default:
                    holder.status.setImageDrawable(null);
            }

            return view;
        }



        /**
         * Caches the four child views of one row, created once per inflated row.
         */
        class ViewHolder {
            final TextView period;
            final TextView summary;
            final TextView address;
            final ImageView status;



            ViewHolder(View view) {
                period = view.findViewById(R.id.period);
                summary = view.findViewById(R.id.summary);
                address = view.findViewById(R.id.address);
                status = view.findViewById(R.id.status);
            }
        }
    }
}
