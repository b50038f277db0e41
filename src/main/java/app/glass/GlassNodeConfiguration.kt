package app.glass

import androidx.compose.foundation.interaction.InteractionSource
import app.PerformanceMode

/**
 * Parameters of a glass modifier node.
 *
 * [interactionSource], [member] and [surfaceSnapshot] are held as references.
 */
internal data class GlassNodeConfiguration(
    val style: GlassStyle,
    val performanceMode: PerformanceMode? = null,
    val interactionSource: InteractionSource?,
    val interactionTransformTarget: MaterialScope = MaterialScope.MaterialOnly,
    val interactionTransformPivot: AnchorMode = AnchorMode.Pointer,
    val interactionReducedMotionPolicy: MotionPreference = MotionPreference.System,
    val member: GlassMemberBinding? = null,
    val surfaceSnapshot: GlassSurfaceSnapshot? = null,
    val memberTransition: MemberPhase = MemberPhase.MatchedGeometry,
    val groupKey: Any? = null,
)
