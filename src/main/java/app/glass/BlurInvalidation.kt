/*
 * Works out which glass render stages must be redone between frames, and keeps the per-frame input
 * objects stable so that this check stays cheap. reuseOrCreate and reuseOrCreateKey return the
 * previous object when every field still matches. diffInvalidation turns differences in the inputs
 * into per-stage flags, and diffInvalidationWithConfig also forces stages that are not configured.
 * Blur, depth and optical form a chain: a blur change invalidates depth, and a depth change
 * invalidates optical.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import app.InputSnapshot
import app.OffsetDrawable
import app.glass.GlassBlurEffectKey as BlurShaderParams
import app.glass.GlassOpticalEffectKey as OpticalShaderParams
import app.glass.GlassRefractionDetailEffectKey as DetailShaderParams
import app.glass.GlassRimEffectKey as RimEffectParams

/**
 * Diffs [previous] and [next] stage inputs into per-stage invalidation.
 */
internal fun diffInvalidation(
    previous: GlassStageInputs?,
    next: GlassStageInputs,
    topologyChanged: Boolean,
): GlassStageInvalidation {
    // With no previous inputs this is true only when next.blur is non-null, because null is being
    // compared with it.
    val blurChanged = previous?.blur != next.blur
    // A topology change invalidates blur, depth, optical and detail; otherwise
    // only the stages whose inputs changed are invalidated.
    val blur = next.blur != null && (topologyChanged || blurChanged)
    // When previous is null, null is compared with a Float, so depth is always invalidated on the
    // first diff; removing blur (A to null) also lands here, even though blur itself stays
    // unflagged.
    val depth = topologyChanged || blurChanged || previous?.depth != next.depth
    // Optical follows depth, so any blur or depth change reaches it; rim ignores topologyChanged
    // and is never flagged when next.rim is null.
    return invalidationOf(
        blur = blur,
        depth = depth,
        optical = previous == null || depth ||
            previous.optical != next.optical ||
            previous.opticalInteraction != next.opticalInteraction,
        detail = next.detail != null && (topologyChanged || previous?.detail != next.detail),
        rim = next.rim != null && previous?.rim != next.rim,
    )
}

/**
 * Extends [diffInvalidation] with the configured stages: a stage that is not
 * configured is invalidated as well.
 */
internal fun diffInvalidationWithConfig(
    previous: GlassStageInputs?,
    next: GlassStageInputs,
    topologyChanged: Boolean,
    configured: GlassStageAvailability,
): GlassStageInvalidation {
    val authored = diffInvalidation(previous, next, topologyChanged)
    // A stage whose input exists but which is not configured is forced even when its input is
    // unchanged; for example, unchanged blur inputs with configured.blur false still give blur =
    // true.
    val blur = authored.blur || (next.blur != null && !configured.blur)
    // The chain is applied again after forcing, so a forced blur also forces depth and optical; an
    // unconfigured depth or optical stage is forced whatever the inputs.
    val depth = authored.depth || blur || !configured.depth
    return invalidationOf(
        blur = blur,
        depth = depth,
        optical = authored.optical || depth || !configured.optical,
        detail = authored.detail || (next.detail != null && !configured.detail),
        rim = authored.rim || (next.rim != null && !configured.rim),
    )
}

private fun invalidationOf(
    blur: Boolean,
    depth: Boolean,
    optical: Boolean,
    detail: Boolean,
    rim: Boolean,
): GlassStageInvalidation =
    // A no-change diff reuses EMPTY without allocating.
    if (blur || depth || optical || detail || rim) {
        GlassStageInvalidation(blur = blur, depth = depth, optical = optical, detail = detail, rim = rim)
    } else {
        GlassStageInvalidation.EMPTY
    }

/**
 * Resolves the source state for [drawable], reusing [previous] when its
 * inputs still match.
 */
internal fun resolveBlur(
    drawable: OffsetDrawable,
    captureScale: Float,
    composedColor: Color,
    previous: GlassRuntimeSourceSnapshot?,
    mergedField: GlassMergedField?,
): GlassRuntimeSourceState =
    resolveBlurResult(
        captureScale = captureScale,
        layerSize = drawable.layerSize,
        layerOffset = drawable.offset,
        historyChanged = drawable.historyChanged(),
        input = drawable.input(),
        composedColor = composedColor,
        previous = previous,
        mergedField = mergedField,
    )

/**
 * Checks run in this order: unchanged history gives an empty state, a missing input gives an empty
 * state with a drawable, a matching previous snapshot is reused, and only after that is a new
 * snapshot built.
 */
internal fun resolveBlurResult(
    captureScale: Float,
    layerSize: Size,
    layerOffset: Offset,
    historyChanged: Boolean,
    input: InputSnapshot?,
    composedColor: Color,
    previous: GlassRuntimeSourceSnapshot?,
    mergedField: GlassMergedField?,
): GlassRuntimeSourceState {
    if (!historyChanged) return GlassRuntimeSourceState.empty()
    if (input == null) return GlassRuntimeSourceState.emptyWithDrawable()
    // The == true test treats a null previous as a mismatch; all six values, including the merged
    // background, must match before the cached state is reused.
    if (previous?.matchesSnapshot(
            captureScale = captureScale,
            layerSize = layerSize,
            layerOffset = layerOffset,
            inputSnapshot = input,
            backgroundColor = composedColor,
            mergedBackground = mergedField,
        ) == true
    ) {
        return previous.sourceState
    }
    return GlassRuntimeSourceSnapshot(
        captureScale = captureScale,
        layerSize = layerSize,
        layerOffset = layerOffset,
        inputSnapshot = input,
        backgroundColor = composedColor,
        mergedBackground = mergedField,
    ).sourceState
}

/**
 * Returns [previous] when every stage input is unchanged, otherwise new
 * [GlassStageInputs].
 */
internal fun reuseOrCreate(
    previous: GlassStageInputs?,
    blur: BlurShaderParams?,
    opticalValueRevision: Float,
    optical: OpticalShaderParams,
    opticalInteraction: GlassInteractionUniforms?,
    detail: DetailShaderParams?,
    rim: RimEffectParams?,
): GlassStageInputs =
    if (
        previous != null &&
        previous.blur == blur &&
        previous.depth == opticalValueRevision &&
        previous.optical == optical &&
        previous.opticalInteraction == opticalInteraction &&
        previous.detail == detail &&
        previous.rim == rim
    ) {
        // Returning the same instance means a later diffInvalidation finds every field equal, so
        // without a topology change it yields EMPTY.
        previous
    } else {
        // opticalValueRevision is stored as depth, so a change in the revision alone invalidates
        // depth and optical.
        GlassStageInputs(
            blur = blur,
            depth = opticalValueRevision,
            optical = optical,
            opticalInteraction = opticalInteraction,
            detail = detail,
            rim = rim,
        )
    }

/** Same reuse rule as [reuseOrCreate], for the lighting key. */
internal fun reuseOrCreateKey(
    previous: GlassInteractionLightingKey?,
    coordinates: GlassCoordinates,
    edgeSoftnessPx: Float,
    cornerRadii: CornerRadii,
    mergedField: GlassMergedField?,
): GlassInteractionLightingKey {
    // The key stores and compares the withoutOptical() form of the field, so any difference that
    // this call removes keeps the previous key; a null field maps to null.
    val maskTopology = mergedField?.withoutOptical()
    return if (
        previous != null &&
        previous.coordinates == coordinates &&
        previous.edgeSoftnessPx == edgeSoftnessPx &&
        previous.cornerRadii == cornerRadii &&
        previous.mergedField == maskTopology
    ) {
        previous
    } else {
        GlassInteractionLightingKey(
            coordinates = coordinates,
            edgeSoftnessPx = edgeSoftnessPx,
            cornerRadii = cornerRadii,
            mergedField = maskTopology,
        )
    }
}
