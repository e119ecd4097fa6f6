// Stand-in for Google Play services' GeoDataApi (the Play services app is absent here): predictions and
// places come from Android's Geocoder; an address's text serves as its place id.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {
    // Bounds and filter are not applied.
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer await() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    // Unlike Play services, which asks Google's Places service, predictions here
                    // are at most five Geocoder matches, each its address lines joined by commas.
                    for (Address address : new Geocoder(client.getContext()).getFromLocationName(query, 5)) {
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                        }
                        predictions.add(new AutocompletePrediction(text.toString()));
                    }
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(new Status(CommonStatusCodes.NETWORK_ERROR), predictions);
                }
                return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            public PlaceBuffer await() {
                List<Place> places = new ArrayList<>();
                try {
                    for (String placeId : placeIds) {
                        // Unlike Play services, each id is geocoded again and only its first match
                        // is kept.
                        for (Address address : new Geocoder(client.getContext()).getFromLocationName(placeId, 1)) {
                            places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
                        }
                    }
                } catch (IOException e) {
                    return new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR), places);
                }
                return new PlaceBuffer(places.isEmpty() ? new Status(CommonStatusCodes.ERROR) : Status.RESULT_SUCCESS, places);
            }
        };
    }
}
