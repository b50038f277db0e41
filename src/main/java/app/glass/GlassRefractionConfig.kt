package app.glass

/** Immutable optical configuration. */
internal class GlassRefractionConfig(
    val source: ResolvedGlassStyle,
    val scale: Float,
    val packedSize: Long,
    val packedBounds: Long,
    val topology: GlassInteractionTopology,
    val refractionScale: Float,
    val enabled: Boolean
)
