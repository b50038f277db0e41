/*
 * Single-method callback that turns a Long bounds value and a GlassMergedField into a Shader, or
 * null.
 */
package app.glass

internal fun interface GlassMeasurer {
    fun measure(bounds: Long, field: GlassMergedField): androidx.compose.ui.graphics.Shader?
}
