/*
 * Full-screen map for the host Event activity. In onCreate it casts the activity to Event, then
 * reads that activity's event, its smaller map and its address view. When the map is ready, a
 * stored location with both coordinates beyond 0.0001 in absolute value gets a marker and the
 * camera zooms to it. For events whose status is neither 1 nor 2, tapping the map moves the marker
 * on both maps and reverse-geocodes the point. The resulting address and coordinates are written
 * into the event and the activity's address view. The MapView lifecycle is forwarded from the
 * fragment's callbacks.
 */
package by.selvono.mayachok.activities;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.R;
import by.selvono.mayachok.objects.Coords;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FullscreenMap extends Fragment {
    private static final String TAG = FullscreenMap.class.getSimpleName();

    private MapView mapView;
    private Event event;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an Event activity, or this cast throws ClassCastException.
        event = (Event) getActivity();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fullscreen_map, container, false);
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Collapse returns to the previous screen by popping this fragment off the back stack.
        view.findViewById(R.id.collapse).setOnClickListener(view1 -> getFragmentManager().popBackStack());

        mapView = view.findViewById(R.id.fullscreen_map);

        mapView.getMapAsync(map -> {
            // Coordinates near zero are treated as not set
            if (event.event.location != null && Math.abs(event.event.location.getLat()) > 0.0001 && Math.abs(event.event.location.getLon()) > 0.0001) {
                LatLng latLng = new LatLng(event.event.location.getLat(), event.event.location.getLon());

                MarkerOptions options = new MarkerOptions().position(latLng);
                map.addMarker(options);

                // Zoom 10.0f is the same level used after a tap, so both paths frame the point
                // alike.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 10.0f);
                map.moveCamera(update);
            }

            // Status 1 or 2 makes the map read-only. These are the same values EventsPage shows
            // with check and close icons.
            if (event.event.getStatus() != 1 && event.event.getStatus() != 2) {
                map.setOnMapClickListener(latLng -> {
                    try {
                        // Clearing first leaves exactly one marker, and the same is done on the
                        // activity's map so both show the same point.
                        map.clear();

                        MarkerOptions options = new MarkerOptions().position(latLng);
                        map.addMarker(options);

                        event.googleMap.clear();
                        options = new MarkerOptions().position(latLng);
                        event.googleMap.addMarker(options);

                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 10.0f);
                        event.googleMap.moveCamera(update);

                        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                        // Only the first geocoder match is used. The stored lat/lon comes from
                        // that Address, not the tapped point, so they can differ. With no match
                        // the event's location is not updated.
                        List<Address> found = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        if (found == null || found.isEmpty()) {
                            return;
                        }
                        Address address = found.get(0);

                        // The same string goes to the address view and to the stored location, so
                        // they match.
                        String value = Preferences.getAddress(address);

                        event.address.setText(value);
                        // Creates a Coords object for an event that had no location yet.
                        if (event.event.location == null) {
                            event.event.setLocation(new Coords());
                        }
                        event.event.location.setAddress(value);
                        event.event.location.setLat(address.getLatitude());
                        event.event.location.setLon(address.getLongitude());
                    } catch (IOException e) {
                        Log.e(TAG, "onViewCreated: ", e);
                    }
                });
            }
        });

        mapView.onCreate(savedInstanceState);
    }



    @Override
    public void onResume() {
        // MapView needs its host's lifecycle calls forwarded. Without them the map does not render
        // or release its resources.
        mapView.onResume();

        super.onResume();
    }



    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();
    }
}
