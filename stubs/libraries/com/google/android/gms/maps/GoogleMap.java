// Stand-in for Google Maps' GoogleMap (the maps library is not served; no map renderer is rebuilt): keeps
// the markers and the camera of its MapView and turns a tap on it into a LatLng. The projection is linear,
// 256 pixels for the whole world's 360 degrees at zoom 0, twice as many at each next level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener onMapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    // dx and dy: pixels from the middle of the view, right and down.
    void tap(float dx, float dy) {
        if (onMapClickListener != null) {
            double degrees = degreesPerPixel(camera.zoom);
            onMapClickListener.onMapClick(new LatLng(camera.target.latitude - dy * degrees, camera.target.longitude + dx * degrees));
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
