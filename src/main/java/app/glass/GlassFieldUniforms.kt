package app.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import app.ShaderBuilder

/**
 * Every edge is multiplied, so the rect scales about the origin, not about its own center.
 */
internal fun scaleRect(rect: Rect, factor: Float): Rect =
    scaleRectImpl(rect, factor)

/** Uploads the field's per-member uniforms to [builder]; the flags gate the optional groups. */
fun applyFieldUniforms(
    builder: ShaderBuilder,
    field: GlassMergedField,
    anyNonDefaultTints: Boolean = false,
    anyNonDefaultBackgroundColor: Boolean = false,
    anyNonDefaultLightKind12: Boolean = false,
    anyOpticalNonDefault: Boolean = false,
    pool: BufferPool = BufferPool()
) {
    // 16 floats hold four slots of four values each. Slots past members.size are not written by
    // the loop below.
    val flatRects = pool.floats(0, 16)
    val flatLayoutRects = pool.floats(1, 16)
    val radii = pool.floats(2, 16)

    for ((index, m) in field.members.withIndex()) {
        // Stride of 4 per member. Rects go out as left, top, width, height, not as right and
        // bottom.
        val i = index * 4
        flatRects[i] = m.rect.left; flatRects[i+1] = m.rect.top
        flatRects[i+2] = m.rect.right - m.rect.left
        flatRects[i+3] = m.rect.bottom - m.rect.top
        flatLayoutRects[i] = m.layoutRect.left; flatLayoutRects[i+1] = m.layoutRect.top
        flatLayoutRects[i+2] = m.layoutRect.right - m.layoutRect.left
        flatLayoutRects[i+3] = m.layoutRect.bottom - m.layoutRect.top
        // Corners run clockwise from top-left; the shader side must read them in the same order.
        radii[i] = m.cornerRadii.topLeft
        radii[i+1] = m.cornerRadii.topRight
        radii[i+2] = m.cornerRadii.bottomRight
        radii[i+3] = m.cornerRadii.bottomLeft
    }
    builder.setFloats("memberRects", flatRects)
    builder.setFloats("memberLayoutRects", flatLayoutRects)
    builder.setFloats("memberRadii", radii)
    // Smoothing is padded to four entries to fill the fixed-size array.
    builder.setFloats("memberSmoothing", pool.floatsFrom(3, field.computeSmoothing(), 4))

    // Sent as a float, so the shader receives the count as a float value, not an integer.
    builder.setFloat("memberCount", field.members.size.toFloat())

    // Per-member light (kinds 1-2) — gated by anyNonDefaultLightKind12.
    if (anyNonDefaultLightKind12) {
        // Two floats (x, y) per member, so eight for four slots.
        val lightWorldOffsets = pool.floats(4, 8)
        val lightRadii = pool.floats(5, 4)
        val lightIntensities = pool.floats(6, 4)
        for ((index, m) in field.members.withIndex()) {
            lightWorldOffsets[index*2] = m.lightPosition.x
            lightWorldOffsets[index*2+1] = m.lightPosition.y
            lightRadii[index] = m.lightRadius
            lightIntensities[index] = m.lightIntensity
        }
        builder.setFloats("memberLightPositions", lightWorldOffsets)
        builder.setFloats("memberLightRadii", lightRadii)
        builder.setFloats("memberLightIntensities", lightIntensities)
    }

    // Standalone-shader per-member optical data + standalone weights — gated by anyOpticalNonDefault.
    if (anyOpticalNonDefault) {
        val opticalOffsets = pool.floats(7, 8)
        val opticalRadiiArr = pool.floats(8, 4)
        // Default 1f matches the neutral refraction multiplier that stripOpticalOffsets writes.
        val rgArr = pool.floats(9, 4, 1f)
        val whitePointDeltasArr = pool.floats(10, 4)
        for ((index, m) in field.members.withIndex()) {
            opticalOffsets[index*2] = m.opticalPosition.x
            opticalOffsets[index*2+1] = m.opticalPosition.y
            opticalRadiiArr[index] = m.opticalRadius
            rgArr[index] = m.refractionMultiplier
            whitePointDeltasArr[index] = m.whitePointDelta
        }
        // The standalone weights are computed only when the optical group is sent.
        builder.setFloats("memberStandaloneWeights", pool.floatsFrom(11, field.computeSmoothStepWeights(), 4))
        builder.setFloats("memberOpticalPositions", opticalOffsets)
        builder.setFloats("memberOpticalRadii", opticalRadiiArr)
        builder.setFloats("memberRefractionMultipliers", rgArr)
        builder.setFloats("memberWhitePointDeltas", whitePointDeltasArr)
    }

    // Colors go out for all four slots; slots without a member get the default color.
    for (i in 0 until 4) {
        // getOrNull yields null past the last member, so empty slots take Color.Transparent.
        val member = field.members.getOrNull(i)
        if (anyNonDefaultTints) {
            builder.setColor("memberTint$i", member?.tint ?: Color.Transparent)
        }
        if (anyNonDefaultBackgroundColor) {
            builder.setColor("memberBackground$i", member?.backgroundColor ?: Color.Transparent)
        }
    }
}

private fun scaleRectImpl(rect: Rect, factor: Float): Rect =
    Rect(rect.left * factor, rect.top * factor, rect.right * factor, rect.bottom * factor)

/**
 * [applyFieldUniforms] as the effect writers call it: [includeOptical] sends the member tints,
 * [includeBackground] the member backgrounds, [includeLighting] the member lights and
 * [includeRefraction] the member optical data.
 */
@JvmName("applyFieldUniformsTo")
internal fun ShaderBuilder.applyFieldUniforms(
    field: GlassMergedField,
    includeOptical: Boolean = false,
    includeBackground: Boolean = false,
    includeLighting: Boolean = false,
    includeRefraction: Boolean = false,
    pool: BufferPool = BufferPool(),
) = applyFieldUniforms(this, field, includeOptical, includeBackground, includeLighting, includeRefraction, pool)

/**
 * [applyFieldUniforms] under the argument names the background mask shader (RuntimeBlurShader)
 * passes: the tint, background, light and optical groups in that order; a null optical source
 * sends no optical group.
 */
internal fun applyFieldUniforms(
    uniforms: ShaderBuilder,
    mergedField: GlassMergedField,
    bindEvaluator: Boolean,
    controlProfile: Boolean,
    materialProfile: Boolean,
    materialEvaluatorSource: Boolean?,
) = applyFieldUniforms(
    uniforms, mergedField, bindEvaluator, controlProfile, materialProfile, materialEvaluatorSource == true, BufferPool(),
)
