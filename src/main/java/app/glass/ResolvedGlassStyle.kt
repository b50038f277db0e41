package app.glass

/**
 * Data class, so equality and copy() cover all fields. The nullable mergedField and
 * fallbackBaseColor take part in equality too, with null equal to null.
 */
internal data class ResolvedGlassStyle(
    val resolvedOptics: ResolvedGlassOptics,
    val specularIntensity: Float,
    val edgeShadow: androidx.compose.e.i.o,
    val ambientResponse: Float,
    val backgroundColor: androidx.compose.e.i.o,
    val tint: androidx.compose.e.i.o,
    val edgeSoftnessPx: Float,
    val lightPosition: androidx.compose.e.h.e,
    val chromaticAberrationStrength: Float,
    val surfaceProfile: Float,
    val chromaticAberrationMode: Float,
    val alpha: Float,
    val contrast: Float,
    val whitePoint: Float,
    val chromaMultiplier: Float,
    val contentNormalBlend: Float,
    val specularExponent: Float,
    val fresnelExponent: Float,
    val cornerRadii: CornerRadii,
    val mergedField: GlassMergedField?,
    val fallbackBaseColor: androidx.compose.e.i.o?,
)
