package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Sample size, material origin and size, and scale factor of a glass material.
 */
data class GlassCoordinates(
    val sampleSize: Size,
    val materialOrigin: Offset,
    val materialSize: Size,
    val scaleFactor: Float,
)
