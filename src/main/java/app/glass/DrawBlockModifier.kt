/*
 * Runs the stored block against a GlassStyleScope built from supplied values.
 */
package app.glass

internal class DrawBlockModifier(
    private val block: GlassStyleScope.() -> Unit,
) : GlassStyle {

    fun drawWith(values: GlassStyleValues) {
        block(GlassStyleScope(values))
    }
}
