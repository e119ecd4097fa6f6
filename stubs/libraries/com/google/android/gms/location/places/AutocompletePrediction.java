// Stand-in for Google Play services' AutocompletePrediction (the Play services app is absent here): one
// address found for the typed text; its text is its place id too.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String text;

    AutocompletePrediction(String text) {
        this.text = text;
    }

    public String getPlaceId() {
        return text;
    }

    // The style, which marks the matched words, is not applied.
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return text;
    }
}
