package app.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.Job

/**
 * Animation state for one [GlassMemberNode].
 */
internal class GlassNodeAnimation(
    val node: GlassMemberNode?,
) {
    /**
     * The value starts at 0f, while GlassMemberTransition starts at 1f.
     */
    val animatable = Animatable(0f)
    var job: Job? = null

    // The names GlassContainer uses: the node the animation morphs from, and its progress.
    val source: GlassMemberNode? get() = node
    val progress: Animatable<Float, AnimationVector1D> get() = animatable
}
