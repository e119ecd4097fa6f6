/*
 * Fills an address drop-down from Places predictions for the typed text. The filter queries the
 * GeoDataApi on its background thread, copies the predictions into a list, then replaces the
 * adapter's items with them on the main thread. getView shows each prediction's full text, and
 * convertResultToString gives the same text back when a suggestion is picked. The GoogleApiClient
 * passed in is used for every query.
 */
package by.selvono.mayachok;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for an AutoCompleteTextView: the typed text is looked up with the Places
 * GeoDataApi and each prediction shows its full text.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private final GoogleApiClient googleApiClient;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient) {
        // The root of simple_dropdown_item_1line is a TextView, which is why getView can cast the
        // view it gets back.
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.googleApiClient = googleApiClient;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // No style is passed for the matched parts of the text, so the full text is shown plain.
        view.setText(getItem(position).getFullText(null));
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's background thread, so the lookup may block.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, such as a cleared field, leaves values null and count zero,
                // so publishResults clears the list.
                if (constraint != null) {
                    AutocompletePredictionBuffer buffer = Places.GeoDataApi
                            .getAutocompletePredictions(googleApiClient, constraint.toString(), null, null)
                            .await();
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    for (AutocompletePrediction prediction : buffer) {
                        predictions.add(prediction);
                    }
                    // The buffer is released only once all its items are in the list.
                    buffer.release();
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Turning off auto-notify stops clear and addAll from each refreshing the list.
                // The single notifyDataSetChanged at the end refreshes it once and turns
                // auto-notify back on.
                setNotifyOnChange(false);
                clear();
                if (results.values != null) {
                    addAll((List<AutocompletePrediction>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text put into the field when a suggestion is chosen.
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }
}
