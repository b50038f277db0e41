/*
 * Bundles render-param checks and projections used while drawing. It pairs a frame-validity test
 * on sample size and capture scale with forwards to the tint, highlight-mask and rim-key
 * resolvers.
 */
package app.glass

import androidx.compose.ui.graphics.Color

/** The render-param readings WrappedRenderer makes, as GlassRenderResolution.kt defines them. */
internal object GlassParams {
    /** The sample frame is drawable: a finite positive sample size and capture scale. */
    fun isValidBounds(coordinates: GlassCoordinates): Boolean {
        // isFinite together with the positive tests rejects NaN, infinities, zero and negatives on
        // both sides and on the scale.
        val size = coordinates.sampleSize
        return size.width.isFinite() && size.height.isFinite() && size.width > 0f && size.height > 0f &&
            coordinates.scaleFactor.isFinite() && coordinates.scaleFactor > 0f
    }

    /** [resolveTint]: the tint drawn over the capture. */
    fun tintColor(params: GlassRenderParams): Color = params.resolveTint()

    /** [resolveHighlight]: the merged field whose per-member backgrounds mask the capture. */
    fun maskShape(params: GlassRenderParams): GlassMergedField? = params.resolveHighlight()

    /** [createEffect]: the rim key when the prepared render has none. */
    fun defaultRim(params: GlassRenderParams): GlassRimEffectKey = params.createEffect()
}
