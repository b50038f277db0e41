package app.glass

import androidx.compose.ui.graphics.Color
import app.OffsetDrawable

/** The frame planning of BlurInvalidation.kt under the names WrappedRenderer calls it by. */
internal object FramePlanner {
    /** [reuseOrCreate]: the stage inputs of this frame, the previous ones when unchanged. */
    fun frameKey(
        previous: GlassStageInputs?,
        blur: GlassBlurEffectKey?,
        progress: Float,
        optical: GlassOpticalEffectKey,
        interaction: GlassInteractionUniforms?,
        detail: RefractionDetailKey?,
        rim: GlassRimEffectKey?,
    ): GlassStageInputs = reuseOrCreate(previous, blur, progress, optical, interaction, detail, rim)

    /** [resolveBlur]: whether the backdrop is captured again, and under which snapshot. */
    fun captureDecision(
        node: OffsetDrawable,
        scale: Float,
        tint: Color,
        previous: GlassRuntimeSourceSnapshot?,
        shape: GlassMergedField?,
    ): GlassRuntimeSourceState = resolveBlur(node, scale, tint, previous, shape)

    /** [diffInvalidationWithConfig]: a fresh capture invalidates every stage fed by the source. */
    fun plan(
        previous: GlassStageInputs?,
        frame: GlassStageInputs,
        capture: Boolean,
        validity: GlassStageAvailability,
    ): GlassStageInvalidation = diffInvalidationWithConfig(previous, frame, capture, validity)

    /** [reuseOrCreateKey]: the interaction lighting key. */
    fun resolveLighting(
        previous: GlassInteractionLightingKey?,
        coordinates: GlassCoordinates,
        edgeSoftnessPx: Float,
        cornerRadii: CornerRadii,
        mergedField: GlassMergedField?,
    ): GlassInteractionLightingKey = reuseOrCreateKey(previous, coordinates, edgeSoftnessPx, cornerRadii, mergedField)
}
