// Stand-in for Google Maps' LatLngBounds (the maps library is not served): the app passes none.
package com.google.android.gms.maps.model;

public class LatLngBounds {
}
