// Stand-in for Google Play services' AutocompleteFilter (the Play services app is absent here): the app
// passes none.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
