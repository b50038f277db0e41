/*
 * Groups packed colors, flags, a float, density, layout direction and resolved style and
 * interaction state into one private holder with read-only properties.
 */
package app.glass

private class GlassSurfaceSpec(
    val flags: Int,
    val startColor: Long,
    val endColor: Long,
    val outlineColor: Long,
    val lineHeight: Float,
    val fontFamily: androidx.compose.ui.unit.Density,
    val fontWeight: androidx.compose.ui.unit.LayoutDirection,
    val shadow: ResolvedGlassStyle?,
    val textAlign: GlassInteractionRenderState,
    val textDirection: GlassInteractionTopology,
)
