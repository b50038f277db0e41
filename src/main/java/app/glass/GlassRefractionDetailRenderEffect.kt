/*
 * Pairs a refraction detail key with its main and coverage filters.
 */
package app.glass

import org.jetbrains.skia.ImageFilter

internal data class GlassRefractionDetailRenderEffect(
    val key: RefractionDetailKey,
    val effect: ImageFilter,
    val coverageEffect: ImageFilter
)
