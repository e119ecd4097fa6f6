/*
 * Loads the asset file matching a Font as a new Typeface on each call, without caching.
 */
package by.selvono.mayachok

import android.content.Context
import android.graphics.Typeface

fun Context.font(font: Font): Typeface = when (font) {
    Font.SANS_REGULAR -> Typeface.createFromAsset(assets, "A1Sans-Regular.ttf")
    Font.SERIF_REGULAR -> Typeface.createFromAsset(assets, "A1Serif-Regular.ttf")
}
