package app.glass

/**
 * Sample size, material origin and size, and scale factor of a glass material.
 */
data class GlassCoordinates(
    val sampleSize: androidx.compose.e.h.k,
    val materialOrigin: androidx.compose.e.h.e,
    val materialSize: androidx.compose.e.h.k,
    val scaleFactor: Float,
)
