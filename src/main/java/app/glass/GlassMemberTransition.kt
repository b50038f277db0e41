/*
 * Tracks one member moving or leaving. source is the captured snapshot, animatable the progress,
 * and interpolate turns the two into a snapshot each frame. With a live snapshot it blends the
 * live and source frames; without one it keeps the source frame and fades its alpha. Each result
 * uses the transition itself as identity and is marked translationOnly.
 */
package app.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.Job

internal class GlassMemberTransition(
    val source: GlassMemberSnapshot,
    val startNode: GlassMemberNode?,
    val endNode: GlassMemberNode,
) {
    /**
     * Starts at 1, so before any animation runs the fading branch keeps source's full alpha.
     */
    val animatable = Animatable(
        initialValue = 1f,
    )
    var job: Job? = null

    /**
     * Blends [liveSnapshot] with [source] by the current animation value. Without a live
     * snapshot, the alpha of [source] is scaled by that value instead.
     */
    fun interpolate(liveSnapshot: GlassMemberSnapshot?): GlassMemberSnapshot {
        val sourceFrame = source.toGlassFrame()
        if (liveSnapshot != null) {
            val liveFrame = liveSnapshot.toGlassFrame()
            // The live frame goes first and the source frame second, with the raw animation value
            // as the fraction. Only the fading branch clamps the value.
            val interpolatedFrame = lerpFrame(liveFrame, sourceFrame, animatable.value)
            // Key and material come from the live snapshot, with colors and radii from the blended
            // frame. groupKey and shape stay the source's, link is startNode, and rect and
            // layoutRect both take the blended rect.
            return GlassMemberSnapshot(
                identity = this,
                rect = interpolatedFrame.rect,
                key = liveSnapshot.key,
                material = liveSnapshot.material.copy(
                    backgroundColor = interpolatedFrame.backgroundColor,
                    tint = interpolatedFrame.tint,
                    fallbackBaseColor = interpolatedFrame.fallbackBaseColor,
                    cornerRadii = interpolatedFrame.cornerRadii,
                ),
                translationOnly = true,
                layoutRect = interpolatedFrame.rect,
                sampleLayoutRect = interpolatedFrame.layoutRect,
                link = startNode,
                groupKey = source.groupKey,
                shape = source.shape,
            )
        }
        return GlassMemberSnapshot(
            identity = this,
            rect = sourceFrame.rect,
            key = source.key,
            material = source.material.copy(
                alpha = source.material.alpha * animatable.value.coerceIn(0f, 1f),
                cornerRadii = sourceFrame.cornerRadii,
            ),
            translationOnly = true,
            layoutRect = sourceFrame.rect,
            sampleLayoutRect = sourceFrame.layoutRect,
            fading = true,
            groupKey = source.groupKey,
            shape = source.shape,
        )
    }

    // The names GlassContainer (where this is its departing ghost) and GlassPlacementPlan use.
    val progress: Animatable<Float, AnimationVector1D> get() = animatable
    val placement: GlassMemberSnapshot get() = source
    val targetNode: GlassMemberNode get() = endNode
    val matchedNode: GlassMemberNode? get() = startNode
    val node: GlassMemberNode get() = endNode

    /**
     * Gives the same result as interpolate, under the name callers use.
     */
    fun resolve(liveSnapshot: GlassMemberSnapshot?): GlassMemberSnapshot = interpolate(liveSnapshot)
}

/**
 * Both helpers forward to GlassTransitions.
 */
private fun GlassMemberSnapshot.toGlassFrame(): GlassMergedMember = GlassTransitions.toGlassFrame(this)

private fun lerpFrame(from: GlassMergedMember, to: GlassMergedMember, fraction: Float): GlassMergedMember =
    GlassTransitions.lerpFrame(from, to, fraction)
