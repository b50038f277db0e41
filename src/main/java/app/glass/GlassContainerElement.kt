/*
 * Turns glass container parameters into a modifier node element. When recomposition brings changed
 * parameters, the existing container node receives the new values and is asked to lay out again.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Makes this layout a glass container: the glass elements inside it that come closer than
 * [mergeDistance] are drawn as one liquid surface, and elements that appear or go morph and fade
 * with [transitionSpec], following [motionPreference]. While [busyState] is true (for example
 * while a list scrolls) departing elements leave no ghosts.
 */
fun Modifier.glassContainer(
    mergeDistance: Dp = 16.dp,
    motionPreference: MotionPreference = MotionPreference.System,
    transitionSpec: FiniteAnimationSpec<Float> = spring(1f, 1500f),
    busyState: State<Boolean>? = null,
): Modifier = this then GlassContainerElement(mergeDistance, busyState, transitionSpec, motionPreference)

/**
 * Because this is a data class, equal parameters compare equal, so Compose calls update only when
 * at least one parameter differs.
 */
private data class GlassContainerElement(
    val mergeDistance: Dp,
    val busyState: State<Boolean>?,
    val transitionSpec: FiniteAnimationSpec<Float>,
    val motionPreference: MotionPreference,
) : ModifierNodeElement<GlassContainer>() {
    override fun create() = GlassContainer(mergeDistance, busyState, transitionSpec, motionPreference)

    override fun update(node: GlassContainer) {
        node.sizeDp = mergeDistance
        node.pendingState = busyState
        node.alphaAnimation = transitionSpec
        node.clockSource = motionPreference
        // Layout is invalidated only after all four values are set, so the next measure sees the
        // new merge distance and transition settings together.
        node.invalidateLayout()
    }
}
