/*
 * Plain holder of style, layout, material, topology and enabled flag; compared by identity.
 */
package app.glass

internal class GlassRenderState(
    val style: ResolvedGlassStyle,
    val layout: GlassCoordinates,
    val material: ResolvedGlassInteraction,
    val topology: GlassInteractionTopology,
    val enabled: Boolean,
)
