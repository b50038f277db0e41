/*
 * Combines glass styles into one that applies each in list order, later entries after earlier
 * ones; two lists are equal when their styles are.
 */
package app.glass

internal class GlassStyleList(
    val styles: List<GlassStyle>,
) : GlassStyle {
    fun apply(
        values: GlassStyleValues,
        mode: ThemeMode,
    ) = styles.forEach { applyStyle(it, values, mode) }

    override fun equals(other: Any?): Boolean = this === other || (other is GlassStyleList && styles == other.styles)

    override fun hashCode(): Int = styles.hashCode()

    fun applyAll(values: GlassStyleValues, mode: ThemeMode) = apply(values, mode)
}
