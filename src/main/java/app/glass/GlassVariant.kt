/*
 * Resolves a variant preset to one of four default styles by theme mode and hands it to
 * applyStyle, so a variant behaves as that preset style.
 */
package app.glass

/** Glass variant presets, each resolving to a default style per theme mode. */
enum class GlassVariant : GlassStyle {
    Regular,
    Clear;

    internal fun apply(
        values: GlassStyleValues,
        mode: ThemeMode,
    ) {
        val style =
            when (this) {
                // Only Dark, compared by identity, selects the dark preset; any other mode gets
                // the light one.
                Regular ->
                    if (mode === ThemeMode.Dark) {
                        GlassStyle.DEFAULT.darkRegular()
                    } else {
                        GlassStyle.DEFAULT.lightRegular()
                    }

                Clear ->
                    if (mode === ThemeMode.Dark) {
                        GlassStyle.DEFAULT.darkClear()
                    } else {
                        GlassStyle.DEFAULT.lightClear()
                    }
            }
        applyStyle(style, values, mode)
    }
}
