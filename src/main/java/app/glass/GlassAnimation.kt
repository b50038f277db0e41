/*
 * Animates one float from an identity value toward targets that callers send through animateTo, or
 * jumps straight to them through snapTo. Each start cancels the previous job, bumps a generation
 * counter and launches a new coroutine in the given scope. That coroutine either snaps or animates
 * the Animatable, calling invalidateDraw on each change. Only the newest job may clear the
 * animating flag and call onCompleted, and dispose retires any job that is still pending.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Animation primitive for the interaction-driven path.
 *
 * Wraps an Animatable together with the Job that drives it.
 */
internal class GlassAnimation(
    private val identity: Float,
    private val scope: CoroutineScope,
    private val invalidateDraw: () -> Unit,
    private val onCompleted: () -> Unit
) {
    // Without this context element the value snaps instead of animating.
    private val hasContext = scope.coroutineContext[MonotonicFrameClock] != null
    private val animatable = Animatable(identity)
    /**
     * Starts from a value built around identity, so the first animateTo with different targets
     * resolves its spec against this baseline.
     */
    private var targets = OwnedGlassResponseValue(null, null, null, identity)
    /**
     * Reused when equal targets restart a running animation; null after snapTo, which makes such a
     * restart snap.
     */
    private var currentSpec: FiniteAnimationSpec<Float>? = null
    private var job: Job? = null
    /**
     * Incremented on every start and on dispose; a job finishes its bookkeeping only if no newer
     * start happened meanwhile.
     */
    private var generation = 0L
    private var isAnimating = false

    val value: Float get() = animatable.value

    /** True while an animation job is pending or the animatable is running. */
    val isRunning: Boolean get() = isAnimating || animatable.isRunning

    /**
     * False only at rest on identity; for example, with identity 1f, a value of 1f and no pending
     * job, nothing is engaged.
     */
    val isEngaged: Boolean get() = isRunning || value != identity

    fun animateTo(
        targetValue: OwnedGlassResponseValue,
        pressProgress: GlassInteractionSlots,
        releaseProgress: GlassInteractionSlots,
        dragVelocity: GlassInteractionSignals,
        coupleVelocity: GlassInteractionSignals,
        instant: Boolean,
        underMotionClock: Boolean,
        hasTargetPathChanged: Boolean
    ) {
        // Equal targets skip spec resolution, so the spec already chosen keeps driving the
        // animation.
        if (targetValue == targets) {
            // Same targets: restart only a running animation, and only when asked to.
            if (hasTargetPathChanged && job?.isActive == true) {
                startAnimation(
                    targetValue = targetValue.resolvedIdentity,
                    spec = currentSpec,
                    instant = instant,
                    underMotionClock = underMotionClock
                )
            }
            return
        }
        // The old targets are kept because resolveSpec picks the spec from the transition between
        // them and the new ones.
        val previousTargets = targets
        targets = targetValue
        val spec = GlassLighting.resolveSpec(
            previousTargets,
            targetValue,
            pressProgress = pressProgress,
            releaseProgress = releaseProgress,
            dragVelocity = dragVelocity,
            coupleVelocity = coupleVelocity
        )
        currentSpec = spec
        startAnimation(
            targetValue = targetValue.resolvedIdentity,
            spec = spec,
            instant = instant,
            underMotionClock = underMotionClock
        )
    }

    private fun startAnimation(
        targetValue: Float,
        spec: FiniteAnimationSpec<Float>?,
        instant: Boolean,
        underMotionClock: Boolean
    ) {
        // The captured generation lets this job tell whether a later start or dispose has replaced
        // it.
        val currentGeneration = ++generation
        job?.cancel()
        // Set before launching so isRunning already reports true before the coroutine's first
        // frame.
        isAnimating = true
        val context: CoroutineContext = if (underMotionClock) {
            GlassMotionClock
        } else {
            EmptyCoroutineContext
        }
        job = scope.launch(context) {
            // Snaps when asked for an instant change, when there is no spec, or when the scope has
            // no frame clock.
            if (instant || spec == null || !hasContext) {
                animatable.snapTo(targetValue)
                invalidateDraw()
            } else {
                animatable.animateTo(
                    targetValue = targetValue,
                    animationSpec = spec
                ) { invalidateDraw() }
            }
            // A superseded job must not clear isAnimating or call onCompleted for the animation
            // that replaced it.
            if (currentGeneration == generation) {
                isAnimating = false
                onCompleted()
            }
        }
    }

    /** Jumps to the given targets without animating. */
    fun snapTo(identity: OwnedGlassResponseValue) {
        targets = identity
        currentSpec = null
        startAnimation(
            targetValue = identity.resolvedIdentity,
            spec = null,
            instant = true,
            underMotionClock = false
        )
    }

    /** Cancels the running animation. */
    fun dispose() {
        // Bumping the generation stops any job that is still finishing from calling onCompleted
        // after disposal.
        ++generation
        isAnimating = false
        job?.cancel()
        job = null
    }
}
