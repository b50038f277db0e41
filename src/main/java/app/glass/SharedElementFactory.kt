package app.glass

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import app.GlassClusterResult
import app.GlassInputHost
import app.PerformanceMode
import app.placeGlassMember

// MARK: - Shared Element Factory

/**
 * Adds a glass shared element for [response] to this modifier, using
 * [GlassRendererFactory] as the cluster result.
 */
fun Modifier.glassSharedElement(
    response: GlassInputHost,
    style: GlassStyle = GlassStyle.DEFAULT,
    performanceMode: PerformanceMode? = null,
    enabled: Boolean = true,
    interactionSource: InteractionSource? = null,
    materialScope: MaterialScope = MaterialScope.MaterialOnly,
    anchorMode: AnchorMode = AnchorMode.Pointer,
    motionPreference: MotionPreference = MotionPreference.System,
    memberPhase: MemberPhase = MemberPhase.MatchedGeometry,
    groupKey: Any? = null,
): Modifier = glassSharedElementInCluster(
    GlassRendererFactory,
    response, style, performanceMode, enabled, interactionSource,
    materialScope, anchorMode, motionPreference, memberPhase, groupKey,
)

/**
 * Adds a glass shared element for [response] within [clusterResult]: binds the
 * response, attaches the member element and places it in the cluster.
 */
internal fun Modifier.glassSharedElementInCluster(
    clusterResult: GlassClusterResult<GlassNodeConfiguration>,
    response: GlassInputHost,
    style: GlassStyle,
    performanceMode: PerformanceMode?,
    enabled: Boolean,
    interactionSource: InteractionSource?,
    materialScope: MaterialScope,
    anchorMode: AnchorMode,
    motionPreference: MotionPreference,
    memberPhase: MemberPhase,
    groupKey: Any?,
): Modifier {
    // One binding instance goes into both the configuration and the member element, so both see
    // the same response and enabled flag.
    val binding = GlassMemberBinding(response, enabled)
    // memberPhase and groupKey are passed by name, so the positional arguments before them must
    // stay in constructor order.
    val config = GlassNodeConfiguration(
        style, performanceMode, interactionSource,
        materialScope, anchorMode, motionPreference,
        binding, memberTransition = memberPhase, groupKey = groupKey,
    )
    val membershipMarker = GlassMemberElement(
        binding = binding,
        configuration = config,
        factory = clusterResult,
    )
    // The membership marker is chained before placement, so it precedes whatever placeGlassMember
    // adds to this modifier.
    return then(membershipMarker).placeGlassMember(
        clusterResult, response, config, enabled = enabled,
    )
}
