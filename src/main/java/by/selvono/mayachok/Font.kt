/*
 * Names the two bundled typefaces that Context.font maps to asset files.
 */
package by.selvono.mayachok

enum class Font {
    SANS_REGULAR, SERIF_REGULAR
}
