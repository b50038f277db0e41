/*
 * Keeps the glass member nodes registered below this container, works out where each one sits, and
 * draws them through one graphics layer. Member nodes join through addComponent and leave through
 * removeComponent; a removed or hidden node may leave a DepartingGlass ghost in its slot in
 * children, and that ghost animates toward a merge target. Invalidation only sets pendingRecluster
 * and requests a draw. The actual work runs in recluster, at the start of draw and from the
 * drawGlassLayer callback. Recluster syncs hidden nodes and starts appear animations, reads bounds
 * from each node's source and blends animated placements toward their source node. It then either
 * shifts the previous GlassClusterModel to the new positions or builds a new one. The bounds and
 * measure caches exist only during a recluster, and onDetach resets all shared state and releases
 * the layer.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect as g
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import app.GlassInputHost
import app.GlassLog
import app.glass.GlassLayerHandle as GlassSource
import app.ui.glass.GlassSourceListener
import app.GlassBounds as RenderTransform
import app.ui.glass.drawGlassLayer
import androidx.compose.ui.graphics.GraphicsContext
// The container's names for the classes it works with.
import app.glass.EmptyValue as GlassNodeKey
import app.glass.GlassClusterOverflow as CapOverflow
import app.glass.GlassLayer as GlassRenderer
import app.glass.GlassMemberNode as GlassNode
import app.glass.GlassMemberTransition as DepartingGlass
import app.glass.GlassSingleton as GlassContainerKey
import app.glass.MemberPhase as TransitionStyle
import app.glass.MotionPreference as MotionMode
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Container node that collects the glass nodes attached below it, clusters their placements and
 * draws them through a single graphics layer.
 */
internal class GlassContainer(
  var sizeDp: Dp,
  var pendingState: State<Boolean>?,
  var alphaAnimation: FiniteAnimationSpec<Float>,
  var clockSource: MotionMode,
) : Modifier.Node(),
  LayoutAwareModifierNode,
  TraversableNode,
  DrawModifierNode,
  GlassSourceListener {
  /**
   * Set on placement, or at attach if the node is already measured with a non-zero size; cleared
   * on detach. While it is null, scheduleRecluster and recluster do nothing.
   */
  var layoutResult: LayoutCoordinates? = null
    private set
  /**
   * Holds GlassNode members and DepartingGlass ghosts in render order. A ghost takes the slot of
   * the node it replaces, so the drawing order is kept.
   */
  private val children = mutableListOf<Any>()
  /**
   * Nodes waiting for an appear animation. startPendingAnimations removes an entry only once the
   * node has a placement.
   */
  private val pendingAdds = mutableSetOf<GlassNode>()
  /**
   * Nodes already handled as hidden, so syncPendingComponents reacts only when a node goes from
   * shown to hidden or back.
   */
  private val pendingRemovals = mutableSetOf<GlassNode>()
  /**
   * A null source means a reveal, whose progress drives revealProgress. A non-null source means
   * the placement is blended from that node's placement.
   */
  private val animations = mutableMapOf<GlassNode, GlassNodeAnimation>()
  /**
   * Last resolved snapshot per node or ghost. It gives the retained geometry that ghosts start
   * from and that placementOf prefers during matched animations.
   */
  private val placements = mutableMapOf<Any?, GlassMemberSnapshot>()
  /**
   * When true, no ghosts or appear animations are created. flushPendingState and onDetach set it,
   * and each draw clears it again.
   */
  private var disposed = false
  private var drawHandle: GraphicsLayer? = null
  private var listenerRegistered = false
  /**
   * Guards against re-entry; scheduleRecluster drops requests made while a pass runs.
   */
  private var reclusterRunning = false
  /**
   * True only while layoutTracker.snapshot runs in draw, so source callbacks fired by it do not
   * schedule another pass.
   */
  private var suppressInvalidation = false
  /**
   * Set when a non-rebuild pass keeps an animation it would otherwise retire; it forces a rebuild
   * pass on the next draw.
   */
  private var needsRecluster = false
  private var pendingRecluster = false
  /**
   * While false and isSingleGroup holds, a rebuild pass may take the tryPlaceWithoutRecluster
   * shortcut.
   */
  private var placementDirty = false
  private var isSingleGroup = false
  /**
   * Non-null only right after a shortcut placement; every recluster clears it first.
   */
  var previousCluster: GlassClusterModel? = null
    private set
  /**
   * How far the shortcut moved the group, taken from the first placement.
   */
  var containerDistance: Offset = Offset.Zero
    private set
  private var glassGeneration = 0
  /**
   * Last overflow list seen, so overflows are logged only when the list changes.
   */
  private var glasses: List<CapOverflow> = emptyList()
  private val layoutTracker = RegionTracker()
  var currentCluster: GlassClusterModel = GlassClusterModel(emptyList(), null, emptyList())
    private set
  private var lastPlacements: List<GlassMemberSnapshot> = emptyList()
  /**
   * NaN never equals any Float, so the first pass cannot translate the old cluster and must build
   * one.
   */
  private var lastClusterSize = Float.NaN
  private var clusterCount = 0
  private var mergeCount = 0

  // Only set while a recluster runs; outside of it lookups go straight to the sources.
  private var densityCache: HashMap<GlassSource, g?>? = null
  /**
   * Keyed by renderer; a hit also needs the same target size, otherwise measure runs again and the
   * entry is replaced.
   */
  private var sizeCache: HashMap<GlassRenderer, Pair<Size, RenderTransform>>? = null

  /** Turns [currentCluster] into the items drawGlassLayer draws. */
  internal val reconciler = GlassContainerReconciler(this)

  override val traverseKey: Any
    get() = GlassContainerKey

  private fun glassNodes(): List<GlassNode> = children.filterIsInstance<GlassNode>()

  /**
   * Only the System clock is checked. It counts as disabled when the coroutine context's
   * MotionDurationScale is exactly 0, and as enabled when no scale is present.
   */
  private fun isMotionDisabled(): Boolean {
    if (clockSource == MotionMode.System) {
      if (coroutineScope.coroutineContext[MotionDurationScale]?.scaleFactor == 0f) return true
    }
    return false
  }

  /**
   * The state is read without read observation, so calling this from draw or recluster does not
   * subscribe to it. Once the state is true, the container is marked disposed and every ghost is
   * dropped.
   */
  private fun flushPendingState() {
    if (disposed) return
    val state = pendingState ?: return
    val finished = Snapshot.withoutReadObservation { state.value }
    if (finished) {
      disposed = true
      removeGhosts { true }
    }
  }

  /**
   * sizeDp in pixels, used as the merge distance and the reach threshold. For example, 8.dp at
   * density 2.5 gives 20f.
   */
  val densityScale: Float
    get() = with(requireDensity()) { sizeDp.toPx() }

  override fun onAttach() {
    drawHandle = requireGraphicsContext().createGraphicsLayer()
    val measuredLayout = requireLayoutCoordinates()
    if (measuredLayout.isAttached && measuredLayout.size != IntSize.Zero) {
      layoutResult = measuredLayout
    }
  }

  /**
   * Descendant nodes are told about the first placement after each attach only; onDetach resets
   * listenerRegistered.
   */
  override fun onPlaced(coordinates: LayoutCoordinates) {
    layoutResult = coordinates
    if (!listenerRegistered) {
      listenerRegistered = true
      traverseDescendants(GlassNodeKey) {
        (it as GlassNode).onContainerPlaced()
        TraverseDescendantsAction.ContinueTraversal
      }
    }
    scheduleRecluster()
  }

  /**
   * A repeated add only invalidates. A non-physical add, or an add while disposed, never queues an
   * appear animation.
   */
  fun addComponent(component: GlassNode, physical: Boolean) {
    if (component !in children) {
      children.add(component)
      flushPendingState()
      if (physical && !disposed) pendingAdds.add(component)
    }
    invalidateLayout()
  }

  fun removeComponent(component: GlassNode, physical: Boolean = true) {
    flushPendingState()
    // A pending recluster runs first as a non-rebuild pass, so the placement captured for the
    // ghost below reflects the latest state.
    if (physical && pendingRecluster && !disposed && !isMotionDisabled()) recluster(rebuild = false)
    layoutTracker.forget(component)
    reconciler.removeEntriesContaining(component)
    pendingAdds.remove(component)
    pendingRemovals.remove(component)
    animations.remove(component)?.job?.cancel()
    // Animations that blend from this node lose their source; retireAnimation turns the ones that
    // never started into reveals.
    val dependentAnimations =
      animations
        .filterValues { it.source === component }
        .keys
    dependentAnimations.forEach { retireAnimation(it) }
    removeGhosts { it.targetNode === component }
    // The renderer is reset to its standalone state, since the container no longer sizes or
    // reveals it.
    val visualTransaction = component.state.renderer
    if (visualTransaction != null) {
      visualTransaction.containerSize = null
      visualTransaction.revealProgress = 1f
    }
    val removedPlacement = placements.remove(component)
    val index = children.indexOf(component)
    if (index >= 0) {
      // The ghost replaces the node in the same slot. A non-physical removal, or a node without a
      // placement, is simply removed.
      val replacement =
        removedPlacement
          ?.takeIf { physical }
          ?.let { createGhost(component, it) }
      if (replacement != null) children[index] = replacement else children.removeAt(index)
    }
    invalidateLayout()
  }

  /**
   * Only slots held by traversed nodes are rewritten, so ghosts keep their positions. For example,
   * children [A, ghost, B] with traversal [B, A] gives indices [0, 2] and the result [B, ghost,
   * A], and placementDirty becomes true.
   */
  private fun reorderComponents() {
    val (indices, orderedComponents) = computeReorder()
    orderedComponents.forEachIndexed { orderedIndex, component ->
      if (children[indices[orderedIndex]] !== component) placementDirty = true
      children[indices[orderedIndex]] = component
    }
  }

  /**
   * Same computation as reorderComponents but without writing; it is checked on every draw.
   */
  private fun hasOrderChanged(): Boolean {
    val (indices, orderedComponents) = computeReorder()
    return indices.indices.any { index -> children[indices[index]] !== orderedComponents[index] }
  }

  /** Child indices in [children] and the nodes that belong there, in traversal order. */
  private fun computeReorder(): Pair<List<Int>, List<GlassNode>> {
    val traversalOrder = mutableListOf<GlassNode>()
    traverseDescendants(GlassNodeKey) {
      // Only nodes bound to this container count, so nodes of other containers inside the subtree
      // are skipped.
      if ((it as GlassNode).container === this) traversalOrder.add(it)
      TraverseDescendantsAction.ContinueTraversal
    }
    val childSet = children.toHashSet()
    val filtered = traversalOrder.filter { it in childSet }
    val filteredSet = filtered.toHashSet()
    val indices = children.indices.filter { children[it] in filteredSet }
    return indices to filtered
  }

  /**
   * Reacts to hide and show changes: hiding cancels the node's animation and may insert a ghost,
   * and showing drops its ghosts and queues an appear.
   */
  private fun syncPendingComponents() {
    for (component in glassNodes()) {
      if (component.isHidden) {
        if (pendingRemovals.add(component)) {
          pendingAdds.remove(component)
          animations.remove(component)?.job?.cancel()
          val retained = placements.remove(component) ?: continue
          val ghost = createGhost(component, retained)
          // The ghost is inserted at the node's index, so it draws just before the node's slot.
          if (ghost != null) children.add(children.indexOf(component), ghost)
        }
        continue
      }
      if (pendingRemovals.remove(component)) {
        removeGhosts { it.placement.owner === component }
        flushPendingState()
        if (!disposed) pendingAdds.add(component)
      }
    }
  }

  /**
   * Cancelling each ghost's job stops its completion callback from running later.
   */
  private fun removeGhosts(predicate: (DepartingGlass) -> Boolean) {
    val stale =
      children
        .filterIsInstance<DepartingGlass>()
        .filter(predicate)
    if (stale.isNotEmpty()) placementDirty = true
    stale.forEach {
      it.job?.cancel()
      placements.remove(it)
    }
    children.removeAll(stale)
  }

  private fun createGhost(
    component: GlassNode,
    retained: GlassMemberSnapshot,
  ): DepartingGlass? {
    // No ghost is made when motion is off, the transition is None, the retained placement is
    // unstable or invalid, or the input is Static.
    if (!isAttached ||
      disposed ||
      isMotionDisabled() ||
      component.transition == TransitionStyle.None ||
      !retained.isStable ||
      !isValidFrame(retained.bounds) ||
      !isValidFrame(retained.frame) ||
      retained.key.input is GlassInputHost.Static
    ) {
      return null
    }

    val retainedKeys =
      collectPlacements()
        .filterValues { isValidFrame(it.bounds) && isValidFrame(it.frame) }
        .keys
    // The removed node is replaced by its retained snapshot and ghosts by their stored placements.
    // Placements owned by GlassNodes are kept only if their frames are valid, while ghost
    // placements are always kept.
    val retainedInRenderOrder =
      children
        .mapNotNull { sibling -> if (sibling === component) retained else placements[sibling] }
        .filter { it.owner === component || it.owner !is GlassNode || it.owner in retainedKeys }
    val matched =
      if (component.transition == TransitionStyle.MatchedGeometry) {
        findMatchedSource(retained, retainedInRenderOrder, densityScale)
      } else {
        null
      }
    // A matched source takes priority, then the closest compatible placement; with neither, the
    // node leaves without a ghost.
    val endpoint =
      matched
        ?: pickMergeTarget(retained, retainedInRenderOrder.filter { canMergeInto(it, retained) })
        ?: return null
    val ghost = DepartingGlass(retained, matched?.owner as GlassNode?, endpoint.owner!! as GlassNode)
    // Progress runs down to 0, and the ghost then removes itself and its placement.
    ghost.job =
      animate(ghost.progress, 0f) {
        children.remove(ghost)
        placements.remove(ghost)
      }
    return ghost
  }

  private fun animate(
    animatable: Animatable<Float, AnimationVector1D>,
    animationTarget: Float,
    onCompletion: () -> Unit,
  ): Job {
    val animationScale = coroutineScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    // The frame-clock context is used whenever animations are ignored or a main frame is needed;
    // otherwise the node's own scope context applies.
    val (ignoreAnimations, requiresMainFrame) = animationFlags(clockSource, animationScale)
    return coroutineScope.launch(
      if (!ignoreAnimations && !requiresMainFrame) EmptyCoroutineContext else GlassFrameClock,
    ) {
      animatable.animateTo(animationTarget, animationSpecFor(alphaAnimation, ignoreAnimations)) {
        invalidateLayout()
      }
      // Runs only after a normal finish, since cancelling the job ends animateTo with an
      // exception.
      onCompletion()
      invalidateLayout()
    }
  }

  /**
   * Unlike scheduleRecluster, this also marks placements dirty, which rules out the shortcut on
   * the next pass.
   */
  fun invalidateLayout() {
    placementDirty = true
    scheduleRecluster()
  }

  /**
   * Only records the request and asks for a draw; draw performs the pass.
   */
  private fun scheduleRecluster() {
    if (isAttached && !reclusterRunning && layoutResult != null) {
      flushPendingState()
      pendingRecluster = true
      invalidateDraw()
      return
    }
  }

  /**
   * draw calls this with rebuild true. removeComponent calls it with rebuild false, which skips
   * reordering and the shortcut and defers animation retirement through needsRecluster.
   */
  private fun recluster(rebuild: Boolean) {
    traceSection("HazeGlass.containerRecluster") {
      if (isAttached && !reclusterRunning && layoutResult != null) {
        pendingRecluster = false
        previousCluster = null
        glassGeneration++
        if (rebuild) needsRecluster = false
        reclusterRunning = true
        densityCache = HashMap()
        sizeCache = HashMap()
        try {
          // Reads made during the pass are not recorded by snapshot observers, so state read here
          // does not invalidate the calling draw.
          Snapshot.withoutReadObservation {
            syncPendingComponents()
            if (rebuild) reorderComponents()

            // An unchanged single group can be moved as a whole without clustering again.
            if (rebuild &&
              !placementDirty &&
              traceSection("HazeGlass.containerPlacement") { tryPlaceWithoutRecluster() }
            ) {
              return@withoutReadObservation
            }

            if (pendingAdds.isNotEmpty()) startPendingAnimations(collectPlacements())
            val componentList = glassNodes()
            // The combined group size is passed to every renderer as containerSize.
            val boundsSize = combinedSize(groupSizes(componentList))
            for (glass in componentList) {
              val placeable = glass.state.renderer ?: continue
              // A reveal's progress clamped to 0..1, and 1 for any other case. For example, a
              // reveal at 0.4 sets revealProgress to 0.4.
              val burstScale =
                animations[glass]
                  ?.takeIf { it.source == null }
                  ?.progress
                  ?.value
                  ?.coerceIn(0f, 1f) ?: 1f
              // Unchanged renderers are skipped, so they are not invalidated on every pass.
              if (placeable.containerSize == boundsSize && placeable.revealProgress == burstScale) continue
              placeable.containerSize = boundsSize
              placeable.revealProgress = burstScale
              placeable.invalidate()
            }
            var currentPlacements = collectPlacements()
            // A node without a placement whose source reports no bounds also loses its retained
            // placement.
            for (component in componentList) {
              if (component in currentPlacements) continue
              if (component.state.source?.let { cachedBounds(it) == null } == true) {
                placements.remove(component)
              }
            }
            // Lazy, so the frame map is built only if some animation reaches the reach check.
            val currentLayoutSize by lazy { frameMap(orderedPlacements(currentPlacements)) }
            // An animation is retired when its source has no placement or is incompatible. An
            // out-of-reach source retires it only on a rebuild pass; a non-rebuild pass defers
            // that by setting needsRecluster.
            val retiredAnimations =
              animations.filter { (component, animation) ->
                val ancestor = animation.source ?: return@filter false
                val placement = currentPlacements[component] ?: return@filter false
                val ancestorPlacement = currentPlacements[ancestor] ?: return@filter true
                when {
                  !isCompatible(placement, ancestorPlacement) -> true
                  isWithinReach(placement, ancestor, currentPlacements, currentLayoutSize) -> false
                  !rebuild -> {
                    needsRecluster = true
                    false
                  }
                  else -> true
                }
              }
            val structuralClusterChanged = retiredAnimations.keys.map { retireAnimation(it) }
            // Placements are collected again only when some retirement started a reveal.
            if (structuralClusterChanged.any { it }) currentPlacements = collectPlacements()
            val newLayoutSize by lazy { frameMap(orderedPlacements(currentPlacements)) }
            // A ghost is dropped when its target is gone or invalid, or when merge keys, input or
            // expandLayerBounds differ. A matched ghost is also dropped when its match becomes
            // incompatible or out of reach.
            removeGhosts { ghost ->
              val placement = currentPlacements[ghost.targetNode]
              placement == null ||
                !isValidFrame(placement.bounds) ||
                !isValidFrame(placement.frame) ||
                !canMergeInto(placement, ghost.placement) ||
                placement.key.input != ghost.placement.key.input ||
                placement.key.expandLayerBounds != ghost.placement.key.expandLayerBounds ||
                ghost.matchedNode != null &&
                (
                  !isCompatible(ghost.placement, placement) ||
                    !isWithinReach(ghost.placement, ghost.targetNode, currentPlacements, newLayoutSize)
                )
            }

            // Repeats until no member's mergeTarget sits outside its own cluster; each round
            // retires the animations of those members or drops their ghosts.
            while (true) {
              // Lets a later child use an earlier child's already blended placement as its
              // ancestor.
              val resolved = mutableMapOf<Any, GlassMemberSnapshot>()
              val seenPlacements =
                children.mapNotNull { child ->
                  val newPlacement =
                    when (child) {
                      is GlassNode ->
                        currentPlacements[child]?.let { placement ->
                          val animation = animations[child]
                          val ancestor = animation?.source
                          when {
                            animation == null -> placement
                            ancestor == null -> placement.copy(fading = true)
                            else -> {
                              // The ancestor's placement comes from this round if already
                              // resolved, otherwise from placementOf.
                              val ancestorPlacement =
                                resolved[ancestor] ?: placementOf(ancestor, currentPlacements)
                              if (ancestorPlacement == null) {
                                placement
                              } else {
                                val (interpolated, shape) =
                                  interpolate(placement, ancestorPlacement, animation.progress.value)
                                buildPlacement(
                                  child,
                                  interpolated,
                                  placement.key,
                                  shape,
                                  ancestorPlacement.owner,
                                ).copy(sourceSelection = placement.sourceSelection)
                              }
                            }
                          }
                        }
                      is DepartingGlass ->
                        child.resolve(
                          child.matchedNode?.let { matched ->
                            resolved[matched] ?: checkNotNull(placementOf(matched, currentPlacements))
                          },
                        )
                      else -> null
                    }
                  newPlacement?.also { resolved[child] = it }
                }
              for (placement in seenPlacements) placements[placement.owner] = placement
              val globalBounds = combinedSize(groupSizes(currentPlacements.keys))
              val newDensityScale = densityScale
              traceSection("HazeGlass.containerTranslate") {
                // The old cluster is shifted only when the density scale is unchanged; if
                // translateLayout returns null, a full build runs.
                currentCluster =
                  currentCluster
                    .takeIf { newDensityScale == lastClusterSize }
                    ?.let { translateLayout(it, lastPlacements, seenPlacements, globalBounds) }
                    ?: traceSection("HazeGlass.containerCluster") {
                      buildLayout(seenPlacements, newDensityScale, globalBounds).also { clusterCount++ }
                    }
              }
              lastPlacements = seenPlacements
              lastClusterSize = newDensityScale

              // Members whose merge target ended up in another cluster.
              val discarded =
                currentCluster.clusters
                  .flatMap { region ->
                    region.members.filter { member ->
                      member.mergeTarget != null && region.members.none { it.owner === member.mergeTarget }
                    }
                  }.map { it.owner }
              if (discarded.isEmpty()) break
              val restarted = discarded.filterIsInstance<GlassNode>().map { retireAnimation(it) }
              if (restarted.any { it }) currentPlacements = collectPlacements()
              removeGhosts { it in discarded }
            }
            // The shortcut is allowed only for stable, untransformed nodes with no pending adds,
            // animations, ghosts or merge targets.
            isSingleGroup =
              pendingAdds.isEmpty() &&
              animations.isEmpty() &&
              children.none { it is DepartingGlass } &&
              lastPlacements.isNotEmpty() &&
              lastPlacements.all {
                it.owner is GlassNode &&
                  it.isStable &&
                  it.mergeTarget == null &&
                  !it.isAppearing &&
                  it.frame == it.bounds &&
                  it.contentFrame == it.bounds
              }
            placementDirty = false
            if (currentCluster.overflows != glasses) {
              glasses = currentCluster.overflows
              for (glass in glasses) {
                if (GlassLog.isEnabled) {
                  GlassLog.log("GlassContainer", null) { "Glass component exceeds cap 4 by ${glass.excess}" }
                }
              }
            }
          }
        } finally {
          reclusterRunning = false
          densityCache = null
          sizeCache = null
        }
      }
    }
  }

  /**
   * Every placement is re-read from its source bounds. Any missing or invalid bounds returns false
   * before anything is committed.
   */
  private fun tryPlaceWithoutRecluster(): Boolean {
    if (!isSingleGroup || densityScale != lastClusterSize) return false
    val provisional = ArrayList<GlassMemberSnapshot>(lastPlacements.size)
    for (placement in lastPlacements) {
      val transaction = (placement.owner!! as GlassNode).state.source ?: return false
      val bounds = cachedBounds(transaction)?.takeIf { isValidFrame(it) } ?: return false
      provisional.add(
        placement.copy(
          layoutRect = bounds,
          rect = bounds,
          sampleLayoutRect = bounds,
        ),
      )
    }
    val nextCluster =
      translateLayout(currentCluster, lastPlacements, provisional, currentCluster.bounds) ?: return false
    previousCluster = currentCluster
    // The difference between the new and previous frames of the first placement, computed from their top-left corners.
    containerDistance = provisional.first().frame.topLeft - lastPlacements.first().frame.topLeft
    provisional.forEach { placements[it.owner] = it }
    lastPlacements = provisional
    currentCluster = nextCluster
    mergeCount++
    return true
  }

  /**
   * Without a pass-scoped cache this measures directly on every call.
   */
  private fun measureCached(
    transaction: GlassRenderer,
    targetSize: Size,
  ): RenderTransform {
    val cache = sizeCache ?: return transaction.measure(targetSize)
    val cached = cache[transaction]?.takeIf { it.first == targetSize }
    if (cached != null) return cached.second
    return transaction.measure(targetSize).also { cache[transaction] = targetSize to it }
  }

  private fun cachedBounds(transaction: GlassSource): g? {
    // containsKey is used so a cached null is returned without querying the source again.
    val cache = densityCache ?: return transaction.currentBounds()
    return if (cache.containsKey(transaction)) {
      cache[transaction]
    } else {
      transaction.currentBounds().also { cache[transaction] = it }
    }
  }

  /** Drops the animation of [component]; a matched animation that never started becomes a reveal. */
  private fun retireAnimation(component: GlassNode): Boolean {
    val animation = animations.remove(component) ?: return false
    animation.job?.cancel()
    // Only a matched animation still at progress 0, with motion on, is restarted as a reveal from
    // 0. Only that case returns true.
    if (animation.source != null && animation.progress.value == 0f && !disposed && !isMotionDisabled()) {
      val reveal = GlassNodeAnimation(null)
      animations[component] = reveal
      reveal.job = animate(reveal.progress, 1f) { animations.remove(component) }
      val visuals = component.state.renderer
      if (visuals != null) {
        visuals.revealProgress = 0f
        visuals.invalidate()
      }
      return true
    }
    return false
  }

  /**
   * Null when the node is detached or hidden, has no valid source bounds, or its transform maps
   * them to an invalid frame. Otherwise the node's own layout size is returned.
   */
  private fun drawnSize(component: GlassNode): Size? {
    if (!component.isAttached || component.isHidden) return null
    val frame = component.state.source?.let { cachedBounds(it) }?.takeIf { isValidFrame(it) } ?: return null
    val transform = component.state.renderer?.let { measureCached(it, frame.size) }
    if (transform != null && !isValidFrame(mapRect(frame, transform))) return null
    return component.requireLayoutCoordinates().size.toSize()
  }

  /**
   * Sizes of the given nodes. Consecutive nodes that share a group key and can merge report the
   * size of their combined bounds instead.
   */
  private fun groupSizes(collection: Collection<GlassNode>): List<Size> {
    val relationshipTarget = layoutResult
    val sizes = mutableListOf<Size>()
    var previousKey: Any? = null
    var previousNode: GlassNode? = null
    var mergedFrame: g? = null
    // For example, A at (0,0,10,10) and B at (20,0,30,10) with the same key give a single 30x10
    // entry; a node without a surface area ends the run.
    for (component in collection) {
      val drawnSize = drawnSize(component) ?: continue
      val surfaceKey = component.groupKey
      val surfaceArea =
        if (surfaceKey != null && relationshipTarget != null && component.isInside(relationshipTarget)) {
          component.state.source?.let { cachedBounds(it) }
        } else {
          null
        }
      val oldMerge = mergedFrame
      if (surfaceArea == null) {
        previousKey = null
        previousNode = null
        mergedFrame = null
        sizes.add(drawnSize)
        continue
      }
      if (oldMerge != null && surfaceKey == previousKey) {
        // Each node is compared with the first node of the run, since previousNode changes only
        // when a new run starts.
        if (canMerge(component, checkNotNull(previousNode))) {
          val merged = union(listOf(oldMerge, surfaceArea))
          mergedFrame = merged
          sizes[sizes.lastIndex] = merged.size
          continue
        }
      }
      previousKey = surfaceKey
      previousNode = component
      mergedFrame = surfaceArea
      sizes.add(drawnSize)
    }
    return sizes
  }

  /**
   * True only when both renderers exist and the merge group, merge level, style and layer all
   * match.
   */
  private fun canMerge(
    component: GlassNode,
    other: GlassNode,
  ): Boolean {
    val oldFrame = component.state.renderer
    val newFrame = other.state.renderer
    return oldFrame != null &&
      newFrame != null &&
      component.state.mergeGroup == other.state.mergeGroup &&
      component.state.mergeLevel == other.state.mergeLevel &&
      oldFrame.style == newFrame.style &&
      oldFrame.layer == newFrame.layer
  }

  /**
   * Hidden nodes are skipped, as are nodes missing source bounds, material or layer params; each
   * placement carries the source snapshot.
   */
  private fun collectPlacements(): Map<GlassNode, GlassMemberSnapshot> =
    glassNodes()
      .mapNotNull pair@{ component ->
        if (component.isHidden) return@pair null
        val visuals = component.state
        val frame = visuals.source?.let { cachedBounds(it) } ?: return@pair null
        val visualGeometry = visuals.material ?: return@pair null
        val templateBounds = visuals.layerParams ?: return@pair null
        val compositedGeometry = buildPlacement(component, frame, visualGeometry, templateBounds)
        val transaction = checkNotNull(visuals.source)
        component to compositedGeometry.copy(sourceSelection = transaction.snapshot)
      }.toMap()

  private fun buildPlacement(
    component: GlassNode,
    frame: g,
    visualGeometry: GlassMergeKey,
    templateBounds: ResolvedGlassStyle,
    mergeTarget: Any? = null,
  ): GlassMemberSnapshot {
    val coordinates = checkNotNull(layoutResult)
    val transform = component.state.renderer?.let { measureCached(it, frame.size) }
    val baseFrame = transform?.let { mapRect(frame, it) ?: frame } ?: frame
    // A transform that scales unevenly keeps the placement from counting as stable.
    val uniform = transform == null || abs(transform.scaleX - transform.scaleY) < 0.0001f
    val isStable = uniform && component.isInside(coordinates)
    val surfaceKey = component.groupKey
    val physicsTransaction = component.state.renderer
    return GlassMemberSnapshot(
      component,
      baseFrame,
      visualGeometry,
      templateBounds,
      isStable,
      frame,
      mergeTarget,
      groupKey = surfaceKey,
      shape = physicsTransaction?.shape,
    )
  }

  /**
   * True if the two placements overlap. Otherwise the smaller distance to the ancestor's layout
   * frame or its structural bounds must be below densityScale; for example, a 12px gap against 20f
   * is within reach.
   */
  private fun isWithinReach(
    component: GlassMemberSnapshot,
    ancestorKey: GlassNode,
    byNode: Map<GlassNode, GlassMemberSnapshot>,
    layoutSizes: Map<Any, g>,
  ): Boolean {
    val ancestor = placementOf(ancestorKey, byNode) ?: return false
    if (overlaps(component, ancestor)) return true
    val ancestorFrame = layoutSizes[ancestorKey] ?: ancestor.bounds
    return min(
      distance(component.bounds, ancestorFrame),
      distance(component.bounds, byNode.getValue(ancestorKey).bounds),
    ) < densityScale
  }

  private fun orderedPlacements(byNode: Map<GlassNode, GlassMemberSnapshot>): List<GlassMemberSnapshot> =
    children
      .mapNotNull { sibling -> if (sibling is GlassNode) placementOf(sibling, byNode) else placements[sibling] }

  /**
   * During a matched animation the last resolved, blended placement is preferred, so others see
   * the node where it is drawn.
   */
  private fun placementOf(
    component: GlassNode,
    byNode: Map<GlassNode, GlassMemberSnapshot>,
  ): GlassMemberSnapshot? {
    val structural = byNode[component] ?: return null
    val retained =
      placements[component]?.takeIf {
        animations[component]?.source != null
      }
    return retained ?: structural
  }

  /**
   * Nodes without a placement stay queued. Nodes still in pendingAdds are passed as excluded
   * identities to the match search.
   */
  private fun startPendingAnimations(byNode: Map<GlassNode, GlassMemberSnapshot>) {
    val retainedPlacements = orderedPlacements(byNode)
    val retainedVisuals = pendingAdds.toSet()
    for (component in pendingAdds.toList()) {
      val structural = byNode[component] ?: continue
      pendingAdds.remove(component)
      if (!disposed && !isMotionDisabled() && component.transition != TransitionStyle.None) {
        val endpoint =
          if (component.transition == TransitionStyle.MatchedGeometry) {
            findMatchedSource(structural, retainedPlacements, densityScale, retainedVisuals)
          } else {
            null
          }
        val animation = GlassNodeAnimation(endpoint?.owner as GlassNode?)
        animations[component] = animation
        animation.job = animate(animation.progress, 1f) { animations.remove(component) }
      }
    }
  }

  override fun onItemAttached(item: GlassSource) {
    if (!suppressInvalidation) invalidateLayout()
  }

  /**
   * A detach only schedules a pass and leaves placementDirty unchanged.
   */
  override fun onItemDetached(item: GlassSource) {
    if (!suppressInvalidation) scheduleRecluster()
  }

  override fun onItemChanged(item: GlassSource) {
    if (!suppressInvalidation) invalidateLayout()
  }

  override fun resolveBounds(current: g): Boolean = layoutTracker.hitTest(current)

  override fun ContentDrawScope.draw() {
    // Reclusters before drawing if a pass was requested or deferred, or if the traversal order has
    // changed.
    if (pendingRecluster || needsRecluster || layoutResult != null && hasOrderChanged()) recluster(rebuild = true)
    val handle = drawHandle ?: return
    drawGlassLayer(
      this@GlassContainer,
      {
        if (pendingRecluster) recluster(rebuild = true)
        suppressInvalidation = true
        try {
          layoutTracker.snapshot()
        } finally {
          suppressInvalidation = false
        }
      },
      handle,
    )
    disposed = false
  }

  /**
   * Renderers go back to their standalone state and source listeners are cleared before all shared
   * state is reset and the layer is released.
   */
  override fun onDetach() {
    layoutResult = null
    listenerRegistered = false
    layoutTracker.reset()
    reconciler.reset()
    glassNodes().forEach { component ->
      component.state.source?.listener = null
      component.state.renderer?.containerSize = null
      component.state.renderer?.revealProgress = 1f
    }
    children.clear()
    pendingAdds.clear()
    pendingRemovals.clear()
    animations.clear()
    placements.clear()
    pendingRecluster = false
    placementDirty = true
    isSingleGroup = false
    previousCluster = null
    currentCluster = GlassClusterModel(emptyList(), null, emptyList())
    lastPlacements = emptyList()
    lastClusterSize = Float.NaN
    disposed = true
    drawHandle?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
    drawHandle = null
  }

  // GlassHost (through GlassSourceListener): the container hosts the merged layers the
  // reconciler creates.
  override val graphicsContext: GraphicsContext
    get() = requireGraphicsContext()

  /**
   * The cast picks the DrawModifierNode extension rather than this override, which would call
   * itself.
   */
  override fun invalidateDraw() = (this as DrawModifierNode).invalidateDraw()
}

// The container's names for the placement, merge and transition helpers.
private fun isValidFrame(rect: g): Boolean = rect.isRenderablePolicySize

/**
 * Nodes listed in excludedIdentities are never chosen as a match.
 */
private fun findMatchedSource(
  placement: GlassMemberSnapshot,
  placements: List<GlassMemberSnapshot>,
  distanceThreshold: Float,
  excludedIdentities: Set<Any> = emptySet(),
): GlassMemberSnapshot? = GlassTransitions.findBestMatch(placement, placements, distanceThreshold, excludedIdentities)

private fun pickMergeTarget(placement: GlassMemberSnapshot, placements: List<GlassMemberSnapshot>): GlassMemberSnapshot? =
  GlassTransitions.findClosestMatch(placement, placements)

private fun canMergeInto(placement: GlassMemberSnapshot, match: GlassMemberSnapshot): Boolean =
  GlassTransitions.hasCompatibleKey(placement, match)

private fun isCompatible(placement: GlassMemberSnapshot, candidate: GlassMemberSnapshot): Boolean =
  GlassTransitions.isMatchable(placement, candidate)

private fun interpolate(
  placement: GlassMemberSnapshot,
  ancestor: GlassMemberSnapshot,
  fraction: Float,
): Pair<g, ResolvedGlassStyle> = GlassTransitions.interpolateMatchedPair(placement, ancestor, fraction)

private fun animationFlags(clockSource: MotionMode, animationScale: Float): Pair<Boolean, Boolean> =
  resolveMotionFlags(clockSource, animationScale)

private fun animationSpecFor(spec: FiniteAnimationSpec<Float>, ignoreAnimations: Boolean): FiniteAnimationSpec<Float> =
  GlassTransitions.applySpringOverride(spec, ignoreAnimations)

private fun combinedSize(sizes: List<Size>): Size? = largestSize(sizes)

private fun frameMap(placements: List<GlassMemberSnapshot>): Map<Any, g> = boundsByKey(placements)

private fun union(rects: List<g>): g = unionBounds(rects)

private fun overlaps(placement: GlassMemberSnapshot, other: GlassMemberSnapshot): Boolean = haveSameKey(placement, other)

private fun distance(rect: g, other: g): Float = rect.distanceTo(other)

private fun mapRect(rect: g, transform: RenderTransform): g = transformRect(rect, transform)

private fun buildLayout(placements: List<GlassMemberSnapshot>, mergeDistancePx: Float, maxRadius: Size?): GlassClusterModel =
  mergeItems(placements, mergeDistancePx, maxRadius)

/**
 * Returns null when the old layout cannot be remapped, and recluster then builds a new one.
 */
private fun translateLayout(
  layout: GlassClusterModel,
  previous: List<GlassMemberSnapshot>,
  current: List<GlassMemberSnapshot>,
  maxRadius: Size?,
): GlassClusterModel? = remapItems(layout, previous, current, maxRadius)
