/*
 * Drives a set of animated glass values and a focus position from configuration, interaction
 * signals and pointer input. Pointer events, InteractionSource interactions and layout changes
 * update tracked pointer and target state. The private onScrollEnd then turns that state into
 * signals, which retarget the five GlassAnimator instances, and into a focus position, which snaps
 * or springs velocityFlow. Animator completion calls back into responseCompleted, which may redo
 * the focus move and then notifies onChanged. Renderers read getSnapshot and state, and both
 * return their previous object when nothing changed; after dispose, every mutating entry point
 * returns early.
 */
package app.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Offset as e
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import app.glass.GlassAnimation as GlassAnimator
import app.glass.effect.ViewportHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KFunction0

// Orchestrates interaction flows for Glass by mapping configuration to animated state.
internal class ViewportController(host: ViewportHost, onChanged: (ViewportController) -> Unit) {
    // Host-derived scope and callbacks drive coroutine lifetimes.
    private val targetScope: CoroutineScope = host.coroutineScope
    /**
     * Flinging in onFocusChanged depends on this. Without a MonotonicFrameClock in the host scope's
     * context, every focus move takes the non-fling branch.
     */
    private val dispatchesFrames: Boolean = targetScope.coroutineContext.get(MonotonicFrameClock) != null
    /**
     * Reads host.size on every call, so focus refreshes triggered from the interaction collector
     * use the size current at that moment.
     */
    private val hostSize: () -> Size = { host.size }
    /**
     * Shared by every animator and by the focus coroutine to request a redraw.
     */
    private val scheduleDraw: KFunction0<Unit> = host::invalidateDraw
    /**
     * Invoked by responseCompleted with this controller, after any fling restart.
     */
    private val onStateChanged: (ViewportController) -> Unit = onChanged

    // Core animators and the animated focus offset.
    private val offsetXAnim = GlassAnimator(0f, targetScope, scheduleDraw, this::responseCompleted)
    /**
     * Every animator shares the host scope, draw invalidation and the responseCompleted callback;
     * offsetX and offsetY start at 0f, the other three at 1f.
     */
    private val scaleAnim = GlassAnimator(1f, targetScope, scheduleDraw, this::responseCompleted)
    private val offsetYAnim = GlassAnimator(0f, targetScope, scheduleDraw, this::responseCompleted)
    private val minScaleAnim = GlassAnimator(1f, targetScope, scheduleDraw, this::responseCompleted)
    private val maxScaleAnim = GlassAnimator(1f, targetScope, scheduleDraw, this::responseCompleted)
    /**
     * Holds the focus position; onFocusChanged animates or snaps it, and getSnapshot reports it as
     * the render position.
     */
    private val velocityFlow = Animatable(Offset.Zero, Offset.VectorConverter)

    // Configuration and state inputs from layout + interaction sources.
    private var configuration: GlassInteractionConfiguration =
        GlassInteractionConfiguration(GlassInteractionSlots(), GlassDefaults.offsetSpring, false, false)
    /**
     * Last signals accepted by setStatus; setLayout passes it as both the old and the new signals
     * because only the responses differ there.
     */
    private var environment: GlassInteractionSignals = GlassInteractionSignals()

    // Gesture tracking caches and flags.
    private var lastFocusTime: Long = Offset.Zero.packedValue
    /**
     * Stays false until the first onFocusChanged, so the first focus move can be neither skipped
     * as a duplicate nor flung; it always snaps.
     */
    private var hasLastAnimation: Boolean = false
    /**
     * Coroutine of the latest focus move; it is cancelled before each new move and on dispose.
     */
    private var animationJob: Job? = null
    /**
     * True when the latest focus move was launched as a spring; responseCompleted uses it to end a
     * spring that outlived the animators.
     */
    private var isFlinging: Boolean = false
    /**
     * Id of the pointer that went down and is followed until it lifts, leaves the bounds or is
     * consumed elsewhere.
     */
    private var pinchPointer: PointerId? = null
    /**
     * Receives pinchPointer from resetPinchState and keeps following that pointer until it lifts.
     */
    private var lastPointer: PointerId? = null
    /**
     * Set only from mouse or stylus positions inside the size, and cleared on Exit or by the
     * public onScrollEnd.
     */
    private var pointerHover: Boolean = false
    /**
     * Mirrors whether pinchPointer is held; distinctState reports it as rawPressed.
     */
    private var isPinching: Boolean = false
    /**
     * Set only by pinchTarget, so it always holds a clamped pointer position.
     */
    private var pendingAlignment: e? = null
    /**
     * Last in-bounds hover position; it survives when the pointer leaves, so hover fallbacks keep
     * aiming there.
     */
    private var rotationPivot: e? = null

    // Gesture sources and subscribed targets.
    private var source: InteractionSource? = null
    /**
     * Job collecting the current source's interactions; it is cancelled when the source changes or
     * on dispose.
     */
    private var gestureScope: Job? = null
    /**
     * Insertion-ordered, so lastOrNull in updateFocusPoint finds the latest press; Release and
     * Cancel remove their own Press instance.
     */
    private val pointerTargets = LinkedHashSet<PressInteraction.Press>()
    /**
     * Active drags, removed by the Start instance carried on Stop or Cancel.
     */
    private val scrollTargets = LinkedHashSet<DragInteraction.Start>()
    /**
     * Active hovers; a non-empty set reports sourceHovered.
     */
    private val transformTargets = LinkedHashSet<HoverInteraction.Enter>()
    /**
     * Active focuses; a non-empty set reports sourceFocused.
     */
    private val rotationTargets = LinkedHashSet<FocusInteraction.Focus>()
    /**
     * Position of the latest press with an accepted position, refreshed after every press change.
     */
    private var pendingTarget: e? = null
    /**
     * Set once by dispose and checked at the top of every mutating entry point and callback.
     */
    private var disposed: Boolean = false
    /**
     * Last object returned by getSnapshot, reused while all six values match.
     */
    private var snapshotCache: GlassInteractionRenderState = GlassInteractionRenderState(Offset.Zero)
    /**
     * Topology of the current responses; it is recomputed only when setLayout sees different
     * responses.
     */
    private var baseState = topologyFrom(configuration.responses)
    /**
     * Last topology returned by state, reused when nothing differs.
     */
    private var lastState = baseState

    // Exposes animation state derived from current flags and animator activity.
    val state: GlassInteractionTopology
        get() {
            // The state combines the configured topology with live animator activity.
            val current = baseState
            val last = lastState
            // While scaleAnim runs, the scale cannot fall below the previous value. With a base of
            // 1.2 and a last value of 1.5, the result stays 1.5 until the animator stops, then
            // drops to 1.2.
            val scale = if (scaleAnim.isRunning) maxOf(last.scale, current.scale) else current.scale
            // Optics stay reported while the scale or offsetY animators are engaged, even if the
            // responses no longer ask for them.
            val hasOptics = current.hasOptics || scaleAnim.isEngaged || offsetYAnim.isEngaged
            val hasLighting = current.hasLighting || offsetXAnim.isEngaged
            // An unchanged result returns the previous instance, so nothing new is allocated on
            // repeated reads.
            if (
                last.hasOptics == hasOptics &&
                last.hasLighting == hasLighting &&
                last.scale == scale
            ) {
                return last
            }
            // Caches the new topology so the next read can compare against it.
            return GlassInteractionTopology(hasOptics, hasLighting, scale).also { lastState = it }
        }

    // Reports if any animation is currently active.
    fun isAnimating(): Boolean {
        // Covers only the five GlassAnimators; the focus offset in velocityFlow is not included.
        return offsetXAnim.isRunning || scaleAnim.isRunning || offsetYAnim.isRunning ||
            minScaleAnim.isRunning || maxScaleAnim.isRunning
    }

    /**
     * onFocusChanged samples this to choose between a spring and a direct snap, and
     * responseCompleted uses it to detect a spring that outlived the animators.
     */
    fun isSettling(): Boolean {
        return offsetXAnim.isEngaged || scaleAnim.isEngaged || offsetYAnim.isEngaged ||
            minScaleAnim.isEngaged || maxScaleAnim.isEngaged
    }

    // Restarts a stalled fling and notifies the host callback.
    private fun responseCompleted() {
        // Completions that arrive after dispose are ignored and do not notify the host.
        if (disposed) return

        // Handles the case where a focus spring is still running but no animator is engaged any
        // more.
        if (isFlinging) {
            val currentJob = animationJob
            if (currentJob?.isActive == true && !isSettling()) {
                // The focus move is reissued at the same position. Because nothing is settling,
                // onFocusChanged cannot fling, so it cancels the spring and snaps to
                // lastFocusTime.
                onFocusChanged(fetchAt = lastFocusTime, animate = false, usePendingIntent = false)
            }
        }

        // The host is notified after every completion, whether or not a focus move was restarted.
        onStateChanged(this)
    }

    /**
     * Builds signals from tracked state: raw flags come from pointer tracking, and source flags
     * come from the interaction sets, with presses and drags both counting as pressed.
     */
    fun distinctState(): GlassInteractionSignals {
        return GlassInteractionSignals(
            rawHovered = pointerHover,
            sourceHovered = transformTargets.isNotEmpty(),
            sourceFocused = rotationTargets.isNotEmpty(),
            rawPressed = isPinching,
            sourcePressed = pointerTargets.isNotEmpty() || scrollTargets.isNotEmpty()
        )
    }

    /**
     * True only for a non-static configuration whose min or max scale, after effectiveScale,
     * differs from 1f.
     */
    fun isIdle(): Boolean {
        return !configuration.isStatic && (
            effectiveScale(minScaleAnim.value) != 1f ||
            effectiveScale(maxScaleAnim.value) != 1f
        )
    }

    /**
     * Samples the focus offset and the five animators for one render frame.
     */
    fun getSnapshot(): GlassInteractionRenderState {
        val pan = velocityFlow.value
        val velocityX = offsetXAnim.value
        val scale = scaleAnim.value
        val velocityY = offsetYAnim.value
        // A static configuration pins both scale values to 1f, whatever the animators hold.
        val minimum = if (configuration.isStatic) 1f else effectiveScale(minScaleAnim.value)
        val maximum = if (configuration.isStatic) 1f else effectiveScale(maxScaleAnim.value)
        val cached = snapshotCache
        // If all six values equal the cached ones, the cached instance is returned unchanged.
        if (
            cached.pan == pan &&
            cached.velocityX == velocityX &&
            cached.scale == scale &&
            cached.velocityY == velocityY &&
            cached.minScale == minimum &&
            cached.maxScale == maximum
        ) {
            return cached
        }
        // The animator values map onto render fields in the order given by the note at the end of
        // the file.
        return GlassInteractionRenderState(
            position = pan,
            lightingIntensity = velocityX,
            refractionMultiplier = scale,
            whitePointDelta = velocityY,
            scaleX = minimum,
            scaleY = maximum
        ).also { snapshotCache = it }
    }

    // Applies layout changes and re-triggers animations when required.
    fun setLayout(value: GlassInteractionConfiguration) {
        // Changes after dispose are dropped.
        if (disposed) return
        // An equal configuration changes nothing and triggers no retargeting.
        if (value == configuration) return

        val previous = configuration
        // Read for its side effect of caching the state of the outgoing configuration.
        state
        configuration = value
        // Responses are compared separately, so a change to a flag alone keeps the existing
        // baseState.
        if (previous.responses != value.responses) {
            baseState = topologyFrom(value.responses)
        }

        // Only a flip of ignoresMotionScale makes the retargeting below animate; other changes
        // pass animate = false.
        val configChanged = previous.ignoresMotionScale != value.ignoresMotionScale
        val animationPolicyChanged = previous.animationSpec != value.animationSpec

        // Retargets against the old and new responses with the signals unchanged.
        updateTargets(
            currentResponses = previous.responses,
            updatedResponses = value.responses,
            prevState = environment,
            newState = environment,
            animate = configChanged
        )

        // A focus move still in flight is reissued with animate = true, which bypasses the
        // duplicate check so the new spec and motion-scale context apply.
        if (configChanged || animationPolicyChanged) {
            animationJob?.let {
                if (it.isActive) {
                    onFocusChanged(fetchAt = lastFocusTime, animate = true, usePendingIntent = false)
                }
            }
        }

        // On entering static mode, the animators jump to their targets. The focus move is
        // reissued, and because static mode rules out a fling, it snaps.
        if (!previous.isStatic && value.isStatic) {
            applyLayoutAnimations()
            onFocusChanged(fetchAt = lastFocusTime, animate = true, usePendingIntent = false)
        }
    }

    // Updates interaction states and recalculates animated targets.
    fun setStatus(status: GlassInteractionSignals) {
        // Status changes after dispose are dropped.
        if (disposed) return
        // Equal signals are a no-op, which keeps repeated refreshes from retargeting.
        if (status == environment) return

        val previous = environment
        environment = status
        // Responses are unchanged; only the signals differ.
        updateTargets(
            currentResponses = configuration.responses,
            updatedResponses = configuration.responses,
            prevState = previous,
            newState = status,
            animate = false
        )
    }

    // Requests a coroutine-backed focus update for the specified position.
    fun onFocusChanged(position: Long) {
        // Requests after dispose are ignored.
        if (disposed) return
        // Both halves NaN marks an unspecified position.
        if ((position and 0x7FFFFFFF7FFFFFFFL) == 0x7FC000007FC00000L) return
        // Externally requested moves pass usePendingIntent = false, so they can spring while
        // animators are engaged.
        onFocusChanged(fetchAt = position, animate = false, usePendingIntent = false)
    }

    // Processes pointer input and updates pinch/scroll state.
    fun onPointerInput(event: PointerEvent, t: Long, longPressTimeout: Float) {
        // Input after dispose is ignored.
        if (disposed) return

        // Here t is a packed size. When it is unspecified, no focus positions are computed, but
        // pointer tracking still advances.
        val handleRequest = isSpecifiedSize(t)
        var focusChanged: e? = null
        // Finds this event's change for the pinch pointer, if one is held.
        val trackedZoom = pinchPointer?.let { pointer ->
            val pointerId = pointer
            event.changes.firstOrNull { it.id == pointerId }
        }
        // A moving pinch pointer that something else consumed is recorded one last time and then
        // handed off to lastPointer.
        if (trackedZoom != null && trackedZoom.isConsumed && trackedZoom.positionChangedIgnoreConsumed()) {
            if (handleRequest) {
                focusChanged = pinchTarget(trackedZoom.position.packedValue, t)
            }
            resetPinchState()
        }

        // Only Enter and Move events from a mouse or stylus update hover; findLast takes the last
        // such change.
        if (handleRequest && (event.type == PointerEventType.Enter || event.type == PointerEventType.Move)) {
            val modifierType = event.changes.findLast {
                it.type == PointerType.Mouse || it.type == PointerType.Stylus
            }
            if (modifierType != null) {
                // Positions that offsetOrNull rejects leave the hover state untouched.
                val anchor = offsetOrNull(modifierType.position.packedValue)
                if (anchor != null) {
                    val position = anchor.packedValue
                    // Width is in the high 32 bits of t and height in the low 32 bits, the same
                    // layout as the position.
                    val width = Float.fromBits((t shr 32).toInt())
                    val anchorX = Float.fromBits((position shr 32).toInt())
                    // Bounds are inclusive. In a 200x100 size, (200, 50) counts as hovering, while
                    // (201, 50) and (-1, 50) do not.
                    val pulseCheck = if (0f <= anchorX && anchorX <= width) {
                        val height = Float.fromBits((t and 0xFFFFFFFFL).toInt())
                        val anchorY = Float.fromBits((position and 0xFFFFFFFFL).toInt())
                        0f <= anchorY && anchorY <= height
                    } else {
                        false
                    }
                    // On leaving the bounds, hover clears but rotationPivot keeps the last inside
                    // position.
                    pointerHover = pulseCheck
                    if (pointerHover) {
                        rotationPivot = Offset(position)
                    }
                }
            }
        }

        // Exit clears hover even when the size is unspecified.
        if (event.type == PointerEventType.Exit) {
            pointerHover = false
        }

        // With no pinch held, a handed-off pointer still feeds focus while drags are active, and
        // it is dropped once it lifts.
        if (pinchPointer == null) {
            lastPointer?.let { last ->
                val lastId = last
                val tracked = event.changes.firstOrNull { it.id == lastId }
                if (tracked != null) {
                    if (handleRequest && scrollTargets.isNotEmpty()) {
                        focusChanged = pinchTarget(tracked.position.packedValue, t)
                    }
                    if (tracked.changedToUpIgnoreConsumed()) {
                        lastPointer = null
                    }
                }
            }

            // The first new down in the event starts a pinch and replaces any handed-off pointer;
            // its position overrides one taken from lastPointer.
            val zoomCandidate = event.changes.firstOrNull { it.changedToDownIgnoreConsumed() }
            if (zoomCandidate != null) {
                lastPointer = null
                pinchPointer = zoomCandidate.id
                isPinching = true
                if (handleRequest) {
                    focusChanged = pinchTarget(zoomCandidate.position.packedValue, t)
                }
            }
        } else {
            // While a pinch is held, every event with that pointer moves the focus.
            val trackedId = pinchPointer
            val target = event.changes.firstOrNull { it.id == trackedId }
            if (target != null) {
                if (handleRequest) {
                    focusChanged = pinchTarget(target.position.packedValue, t)
                }
                // Lifting ends the pinch without a handoff, while leaving the bounds by more than
                // the margin hands it off through resetPinchState.
                if (target.changedToUpIgnoreConsumed()) {
                    pinchPointer = null
                    isPinching = false
                } else if (handleRequest && isOutOfBounds(target.position.packedValue, t, longPressTimeout)) {
                    resetPinchState()
                }
            }
        }

        // Every event, including one that changed nothing, refreshes signals and focus, with the
        // latest computed position as the requested offset.
        onScrollEnd(frameTime = t, requestedOffset = focusChanged)
    }

    // Clears hover and tracked pointers, then refreshes the interaction state.
    fun onScrollEnd(t: Long) {
        // Resets pointer-derived state only; the interaction-source sets are kept.
        if (disposed) return

        // Clears hover, any pinch and its handed-off pointer before refreshing, so the signals
        // report no raw hover or press.
        pointerHover = false
        resetPinchState()
        lastPointer = null
        onScrollEnd(frameTime = t, requestedOffset = null)
    }

    // Swaps the gesture source and refreshes all pointer/target registration.
    fun setGestureSource(newSource: InteractionSource?, frameTime: Long) {
        // Calls after dispose are ignored.
        if (disposed) return
        // For the same source, only the focus is refreshed, without recomputing signals.
        if (newSource === source) {
            updateFocus(frameTime, null)
            return
        }

        // Stops collecting from the old source before its interactions are cleared.
        gestureScope?.cancel()
        gestureScope = null
        source = newSource

        // All source-derived sets and the press position are emptied, so nothing from the old
        // source carries over.
        pointerTargets.clear()
        scrollTargets.clear()
        transformTargets.clear()
        rotationTargets.clear()
        pendingTarget = null

        // Refreshes signals and focus for the emptied sets before any new interactions arrive.
        onScrollEnd(frameTime = frameTime, requestedOffset = null)

        if (newSource == null) return

        // The collector runs in the host scope; each interaction updates one set and is then
        // followed by a full refresh.
        gestureScope = targetScope.launch {
            newSource.interactions.collect { input ->
                when (input) {
                    is PressInteraction.Press -> {
                        pointerTargets.add(input)
                        // Presses also refresh pendingTarget, which press and pinch focus depend
                        // on.
                        updateFocusPoint()
                    }
                    is PressInteraction.Release -> {
                        pointerTargets.remove(input.press)
                        updateFocusPoint()
                    }
                    is PressInteraction.Cancel -> {
                        pointerTargets.remove(input.press)
                        updateFocusPoint()
                    }
                    is DragInteraction.Start -> scrollTargets.add(input)
                    is DragInteraction.Stop -> scrollTargets.remove(input.start)
                    is DragInteraction.Cancel -> scrollTargets.remove(input.start)
                    is HoverInteraction.Enter -> transformTargets.add(input)
                    is HoverInteraction.Exit -> transformTargets.remove(input.enter)
                    is FocusInteraction.Focus -> rotationTargets.add(input)
                    is FocusInteraction.Unfocus -> rotationTargets.remove(input.focus)
                }
                // The frameTime argument carries the host's packed size here, read when the
                // interaction arrives.
                onScrollEnd(frameTime = hostSize().packedValue, requestedOffset = null)
            }
        }
    }

    // Cancels in-flight gestures and animations to avoid leaks.
    fun dispose() {
        // Repeated calls do nothing.
        if (disposed) return
        // Set first, so animator callbacks triggered during teardown return at their own guard.
        disposed = true
        gestureScope?.cancel()
        gestureScope = null
        source = null

        pointerTargets.clear()
        scrollTargets.clear()
        transformTargets.clear()
        rotationTargets.clear()
        pendingTarget = null

        // Each animator is disposed; velocityFlow keeps its last value.
        offsetXAnim.dispose()
        scaleAnim.dispose()
        offsetYAnim.dispose()
        minScaleAnim.dispose()
        maxScaleAnim.dispose()
        // Cancels any focus move still in flight.
        animationJob?.cancel()
        animationJob = null
    }

    // Converts a pointer position to a focus point within the size, caching it.
    private fun pinchTarget(pos: Long, frameTime: Long): e? {
        // Returns null for positions offsetOrNull rejects and leaves pendingAlignment as it was.
        val pointer = offsetOrNull(pos) ?: return null
        val scaledPoint = Offset(coerceInSize(pointer.packedValue, frameTime))
        // The clamped position is cached for updateFocus, which prefers it during pinches and
        // drags.
        pendingAlignment = scaledPoint
        return scaledPoint
    }

    // Hands the pinch pointer over to the last pointer and stops pinching.
    private fun resetPinchState() {
        // The hand-off lets lastPointer keep reporting the pointer after the pinch ends.
        lastPointer = pinchPointer
        pinchPointer = null
        isPinching = false
    }

    // Caches the position of the latest press that has one.
    private fun updateFocusPoint() {
        // Skips presses whose position offsetOrNull rejects, and yields null when none remain.
        val latestPress = pointerTargets.lastOrNull { offsetOrNull(it.pressPosition.packedValue) != null }
        pendingTarget = latestPress?.let { offsetOrNull(it.pressPosition.packedValue) }
    }

    // Coalesces multiple sources and invokes focus updates.
    private fun onScrollEnd(frameTime: Long, requestedOffset: e?) {
        // Status is applied first so the animators are retargeted before updateFocus reaches
        // onFocusChanged, which samples isSettling to choose between flinging and a direct move.
        setStatus(distinctState())
        updateFocus(frameTime, requestedOffset)
    }

    // Computes the effective gesture offset for focus updates.
    private fun updateFocus(frameTime: Long, requestedOffset: e?) {
        // Nothing happens while the size is unspecified.
        if (!isSpecifiedSize(frameTime)) return

        // Branches are checked in priority order: pinch, drag, press, raw hover, source hover or
        // focus, a requested offset, then the fallback.
        when {
            // A pinch aims at the pointer, then the press, then the center. With a 200x100 size
            // and no cached positions, it aims at (100, 50).
            isPinching -> {
                val targetOffset = pendingAlignment?.packedValue
                    ?: (pendingTarget?.packedValue
                        ?: Size(frameTime).center.packedValue)
                onFocusChanged(
                    fetchAt = coerceInSize(targetOffset, frameTime),
                    animate = false,
                    usePendingIntent = pendingAlignment != null
                )
            }
            // Drags ignore press positions and fall back straight to the center.
            scrollTargets.isNotEmpty() -> {
                val targetOffset = pendingAlignment?.packedValue
                    ?: Size(frameTime).center.packedValue
                onFocusChanged(
                    fetchAt = coerceInSize(targetOffset, frameTime),
                    animate = false,
                    usePendingIntent = pendingAlignment != null
                )
            }
            // Presses prefer the press position. The public overload drops unspecified positions
            // and never marks the move as pointer-driven.
            pointerTargets.isNotEmpty() -> {
                val targetOffset = pendingTarget?.packedValue
                    ?: (pendingAlignment?.packedValue
                        ?: Size(frameTime).center.packedValue)
                onFocusChanged(coerceInSize(targetOffset, frameTime))
            }
            // Raw hover aims at this event's position, then the last in-bounds position, then the
            // center.
            pointerHover -> {
                val targetOffset = requestedOffset?.packedValue
                    ?: (rotationPivot?.packedValue
                        ?: Size(frameTime).center.packedValue)
                onFocusChanged(
                    fetchAt = coerceInSize(targetOffset, frameTime),
                    animate = false,
                    usePendingIntent = requestedOffset != null || rotationPivot != null
                )
            }
            // Hover or focus reported only by the source centers the focus.
            transformTargets.isNotEmpty() || rotationTargets.isNotEmpty() -> {
                onFocusChanged(Size(frameTime).center.packedValue)
            }
            // Any requested offset has already been clamped by pinchTarget.
            requestedOffset != null -> {
                onFocusChanged(fetchAt = requestedOffset.packedValue, animate = false, usePendingIntent = true)
            }
            else -> {
                // With no active interaction, the last hover position is preferred, then the last
                // pointer position, then the center.
                val fallback = rotationPivot?.packedValue
                    ?: (pendingAlignment?.packedValue
                        ?: Size(frameTime).center.packedValue)
                onFocusChanged(coerceInSize(fallback, frameTime))
            }
        }
    }

    // Animates each animator toward the targets resolved for the new state.
    private fun updateTargets(
        currentResponses: GlassInteractionSlots,
        updatedResponses: GlassInteractionSlots,
        prevState: GlassInteractionSignals,
        newState: GlassInteractionSignals,
        animate: Boolean
    ) {
        // Each animator receives both response sets, both signal sets and the current static and
        // motion-scale flags.
        fun retarget(animator: GlassAnimator, target: OwnedGlassResponseValue) {
            animator.animateTo(
                target,
                currentResponses,
                updatedResponses,
                prevState,
                newState,
                configuration.isStatic,
                configuration.ignoresMotionScale,
                animate
            )
        }

        // Targets come from the updated responses and the new signals.
        val targets = resolveTargets(updatedResponses, newState)
        retarget(offsetXAnim, targets.offsetX)
        retarget(scaleAnim, targets.scale)
        retarget(offsetYAnim, targets.offsetY)
        retarget(minScaleAnim, targets.minScale)
        retarget(maxScaleAnim, targets.maxScale)
    }

    // Snaps each animator to the targets resolved for the current state.
    private fun applyLayoutAnimations() {
        // Targets come from the current configuration and signals, applied without animation.
        val targets = resolveTargets(configuration.responses, environment)
        offsetXAnim.snapTo(targets.offsetX)
        scaleAnim.snapTo(targets.scale)
        offsetYAnim.snapTo(targets.offsetY)
        minScaleAnim.snapTo(targets.minScale)
        maxScaleAnim.snapTo(targets.maxScale)
    }

    // Moves the focus offset toward the position, springing while animators are engaged.
    private fun onFocusChanged(fetchAt: Long, animate: Boolean, usePendingIntent: Boolean) {
        // Reads animator state without registering a snapshot read.
        // The previous snapshot is restored even if isSettling throws.
        val wasSettling = Snapshot.withoutReadObservation {
            isSettling()
        }

        // A fling counts as stale when it is still flagged and running but no animator is settling
        // any more.
        val internalZoomFlightInFlight = !wasSettling && isFlinging && animationJob?.isActive == true
        // A repeated position is skipped unless the move is forced or ends a stale fling. A
        // pointer-driven repeat still runs while velocityFlow has not reached the target.
        if (hasLastAnimation && !animate && !internalZoomFlightInFlight && fetchAt == lastFocusTime) {
            if (!usePendingIntent || velocityFlow.value.packedValue == fetchAt) return
        }
        // A spring needs a previous move, engaged animators, a move that is not pointer-driven, a
        // non-static configuration and a frame clock; otherwise the position snaps.
        val shouldFling = hasLastAnimation && wasSettling && !usePendingIntent &&
            !configuration.isStatic && dispatchesFrames

        // The position and fling flag are recorded before launching, so responseCompleted and the
        // duplicate check see the new move.
        hasLastAnimation = true
        lastFocusTime = fetchAt
        animationJob?.cancel()
        isFlinging = shouldFling
        // With ignoresMotionScale set, the move runs in MotionScaleContext.unscaled.
        animationJob = targetScope.launch(
            if (configuration.ignoresMotionScale) MotionScaleContext.unscaled else EmptyCoroutineContext
        ) {
            if (shouldFling) {
                // The draw is invalidated on every animation frame.
                velocityFlow.animateTo(Offset(fetchAt), configuration.animationSpec) { scheduleDraw() }
            } else {
                // A snap redraws only when animators were settling.
                velocityFlow.snapTo(Offset(fetchAt))
                if (wasSettling) {
                    scheduleDraw()
                }
            }
        }
    }
}

// This file's names for the interaction helpers and fields it uses. The animators follow the
// render state's order: offsetX = lightingIntensity, scale = refractionMultiplier,
// offsetY = whitePointDelta, minScale = scaleX, maxScale = scaleY.
private fun offsetOrNull(packed: Long): Offset? = finiteOffsetOrNull(packed)

/**
 * The margin is the value onPointerInput receives as longPressTimeout.
 */
private fun isOutOfBounds(offset: Long, size: Long, margin: Float): Boolean = isOutsideBounds(offset, size, margin)

private fun effectiveScale(value: Float): Float = safePositive(value)

/**
 * False for Size.Unspecified, which makes updateFocus and pointer handling skip position work.
 */
private fun isSpecifiedSize(size: Long): Boolean = Size(size).isSpecified

// Clamps a packed offset into the packed size.
private fun coerceInSize(offset: Long, size: Long): Long = offset.coerceSize(size)

/**
 * Used by updateTargets and applyLayoutAnimations to turn responses and signals into the five
 * animator targets.
 */
private fun resolveTargets(slots: GlassInteractionSlots, signals: GlassInteractionSignals): GlassInteractionTargets =
    createLightingState(slots, signals)

/**
 * Used for baseState whenever the responses change.
 */
private fun topologyFrom(slots: GlassInteractionSlots): GlassInteractionTopology = GlassInteractionTopology.fromSlots(slots)

private val GlassInteractionTopology.scale: Float get() = maxRefractionMultiplier

/**
 * These read-only aliases let getSnapshot compare the cached render state field by field.
 */
private val GlassInteractionRenderState.pan: Offset get() = position
private val GlassInteractionRenderState.velocityX: Float get() = lightingIntensity
private val GlassInteractionRenderState.scale: Float get() = refractionMultiplier
private val GlassInteractionRenderState.velocityY: Float get() = whitePointDelta
private val GlassInteractionRenderState.minScale: Float get() = scaleX
private val GlassInteractionRenderState.maxScale: Float get() = scaleY

/**
 * These aliases pick each animator's target from the resolved targets.
 */
private val GlassInteractionTargets.offsetX: OwnedGlassResponseValue get() = lightingIntensity
private val GlassInteractionTargets.scale: OwnedGlassResponseValue get() = refractionMultiplier
private val GlassInteractionTargets.offsetY: OwnedGlassResponseValue get() = whitePointDelta
private val GlassInteractionTargets.minScale: OwnedGlassResponseValue get() = scaleX
private val GlassInteractionTargets.maxScale: OwnedGlassResponseValue get() = scaleY
