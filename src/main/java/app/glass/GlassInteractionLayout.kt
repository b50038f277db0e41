/*
 * Turns the focused, hovered and pressed interaction responses into a small render patch around
 * the interaction point. fromSlots condenses those responses into a topology: whether any optics
 * or lighting change is present, and the largest refraction multiplier. computeLayout then takes
 * that topology and the uniforms and sizes a texture from the radius plus blur padding. It keeps
 * the texture inside the sampled area, builds a separate composite rect, and rebases coordinates
 * onto the texture's top-left corner.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal fun fromSlots(slots: GlassInteractionSlots): GlassInteractionTopology {
    // Null slots are dropped, so with no slots every flag is false and the multiplier falls back
    // to 1.
    val responses = listOfNotNull(
        slots.focused?.response,
        slots.hovered?.response,
        slots.pressed?.response,
    )
    return GlassInteractionTopology(
        hasOptics = responses.any { response ->
            response.refractionMultiplier?.value != null &&
                response.refractionMultiplier.value != 1f ||
                response.whitePointDelta?.value != null &&
                response.whitePointDelta.value != 0f
        },
        hasLighting = responses.any { response ->
            (response.lightingIntensity?.value ?: 0f) > 0f
        },
        maxRefractionMultiplier = max(1f, responses.maxOfOrNull { response ->
            response.refractionMultiplier?.value ?: 1f
        } ?: 1f),
    )
}

/**
 * Side length is 2 × (radius in px + blur padding) + 1, rounded up and capped per axis. For
 * example, width 200, relative radius 0.1 and padding 4.3 give ceil(48.6) + 1 = 50, and a 40×100
 * sample area yields 40×50.
 */
internal fun computeTextureSize(
    params: GlassRenderParams,
    relativeRadius: Float,
    topology: GlassInteractionTopology,
): IntSize {
    if (!topology.hasAnyEffect || !relativeRadius.isFinite() || relativeRadius <= 0f) {
        return IntSize.Zero
    }
    val width = params.coordinates.materialSize.width
    val scaledRadius = width * relativeRadius
    // A non-finite scaled radius counts as 0, so only the padding remains.
    val expansion = ((scaledRadius.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f) +
        computeBlurPadding(params, topology)) * 2f
    // A huge expansion saturates toInt at Int.MAX_VALUE, and the +1 then wraps negative, so the
    // clamp turns it into 0.
    val samples = (ceil(expansion).toInt() + 1).coerceAtLeast(0)
    val sampleSize = params.coordinates.sampleSize

    // Never larger than the sampled area on either axis.
    return IntSize(
        min(samples, sampleSize.width.toInt().coerceAtLeast(0)),
        min(samples, sampleSize.height.toInt().coerceAtLeast(0)),
    )
}

/**
 * Quarter of the radius, but not below minRadius: with minRadius 16, radius 40 gives 16 and radius
 * 100 gives 25.
 */
internal fun clampMinRadius(radius: Float, minRadius: Float): Float {
    return max(minRadius, radius * 0.25f)
}

/**
 * Returns null when any input is non-finite or non-positive, or when either resulting rect is
 * empty.
 */
internal fun computeLayout(
    params: GlassRenderParams,
    uniforms: GlassInteractionUniforms,
    topology: GlassInteractionTopology,
): GlassInteractionPatch? {
    if (!topology.hasAnyEffect || !uniforms.radiusPx.isFinite() || uniforms.radiusPx <= 0f) {
        return null
    }
    val position = uniforms.position
    if (!position.x.isFinite() || !position.y.isFinite()) {
        return null
    }
    val size = params.coordinates.sampleSize
    if (!isValidSize(size)) {
        return null
    }
    // Dividing by the material width and multiplying back in computeTextureSize restores radiusPx.
    // A zero width gives infinity, hence a zero texture and a null result below.
    val textureSize = computeTextureSize(params, uniforms.radiusPx / params.coordinates.materialSize.width, topology)
    val textureBounds = computeBoundsRect(
        center = position,
        textureSize = textureSize,
        viewportSize = size,
    )
    // Padded by the radius alone, without blur padding, so this rect can be smaller than the
    // texture bounds.
    val dirtyBounds = computeExpandedRect(
        center = position,
        paddingPx = uniforms.radiusPx,
        viewportSize = size,
    )
    if (!textureBounds.width.let { width -> width > 0 && textureBounds.height > 0 } ||
        !dirtyBounds.width.let { width -> width > 0 && dirtyBounds.height > 0 }
    ) {
        return null
    }
    val textureOrigin = Offset(
        textureBounds.left.toFloat(),
        textureBounds.top.toFloat(),
    )
    // Coordinates are re-expressed relative to the top-left corner of the texture.
    return GlassInteractionPatch(
        bounds = textureBounds,
        compositeBounds = dirtyBounds,
        coordinates = params.coordinates.copy(
            sampleSize = Size(
                width = textureBounds.width.toFloat(),
                height = textureBounds.height.toFloat(),
            ),
            materialOrigin = params.coordinates.materialOrigin - textureOrigin,
        ),
        uniforms = uniforms.copy(
            position = uniforms.position - textureOrigin,
            refractionMultiplier = uniforms.refractionMultiplier.coerceIn(
                minimumValue = 0f,
                maximumValue = topology.maxRefractionMultiplier.coerceAtLeast(0f),
            ),
        ),
    )
}

/**
 * Centres the texture on the point: x = 100.3 with width 50 gives floor(100.3 − 24.5) = 75, so the
 * span is 75 to 125.
 */
private fun computeBoundsRect(
    center: Offset,
    textureSize: IntSize,
    viewportSize: Size,
): IntRect {
    // Stays non-negative only because computeTextureSize caps the texture at this same sample
    // size; coerceIn throws on an empty range.
    val maxLeft = viewportSize.width.toInt() - textureSize.width
    val maxTop = viewportSize.height.toInt() - textureSize.height
    val exactLeft = center.x - ((textureSize.width - 1) / 2f)
    val exactTop = center.y - ((textureSize.height - 1) / 2f)
    val left = floor(exactLeft).toInt().coerceIn(0, maxLeft)
    val top = floor(exactTop).toInt().coerceIn(0, maxTop)
    return IntRect(
        left = left,
        top = top,
        right = left + textureSize.width,
        bottom = top + textureSize.height,
    )
}

/**
 * Rounds outward (floor for left and top, ceil for right and bottom), then clamps each edge into
 * the viewport. Centre (10, 10) with padding 30 in 100×100 gives left 0 and right 40; a centre far
 * off-screen collapses to zero width.
 */
private fun computeExpandedRect(
    center: Offset,
    paddingPx: Float,
    viewportSize: Size,
): IntRect {
    val maxRight = viewportSize.width.toInt()
    val maxBottom = viewportSize.height.toInt()
    val maxLeft = 0
    val maxTop = 0
    val left = floor(center.x - paddingPx).toInt().coerceIn(maxLeft, maxRight)
    val top = floor(center.y - paddingPx).toInt().coerceIn(maxTop, maxBottom)
    val right = ceil(center.x + paddingPx).toInt().coerceIn(maxLeft, maxRight)
    val bottom = ceil(center.y + paddingPx).toInt().coerceIn(maxTop, maxBottom)
    return IntRect(left = left, top = top, right = right, bottom = bottom)
}

/**
 * Example: scale 10, strength 0.5, multiplier 1.5 and chromatic 0.4 give 7.5 × 1.2 = 9, plus
 * max(edge 2, step 1) = 11.
 */
private fun computeBlurPadding(
    params: GlassRenderParams,
    topology: GlassInteractionTopology,
): Float {
    if (!topology.hasOptics) {
        return 0f
    }
    val paddingPx = params.refractionScalePx *
        params.refractionStrength *
        topology.maxRefractionMultiplier *
        (1f + 0.5f * params.chromaticAberrationStrength) +
        max(params.edgeSoftnessPx, params.sampleStepPx)
    // NaN, infinite or negative padding becomes 0.
    return paddingPx.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f
}

// Both sides finite and positive.
private fun isValidSize(size: Size): Boolean =
    size.width.isFinite() && size.height.isFinite() && size.width > 0f && size.height > 0f
