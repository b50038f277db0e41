package app.glass

import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.Job

/**
 * Animation state for one [GlassMemberNode].
 */
class GlassNodeAnimation(
    val node: GlassMemberNode?,
) {
    /**
     * The value starts at 0f, while GlassMemberTransition starts at 1f.
     */
    val animatable = Animatable(0f)
    var job: Job? = null
}
